/*
 * Runs the follow-up synchronisation after a termination change takes effect. Bills not wholly
 * successful are locked, and those at SMALLEST_SUCCESS status are split by which component is
 * still unsynced. Locked bills missing the man-bill success status go to a handler calling hdm
 * services, and those missing the sign success status go to a handler calling the hlcm contract
 * service. Each handler writes a success or failure status onto every bill it gets. Runtime option
 * variables turn each group of calls on or off, and the locks are always released in a finally
 * block.
 */
package kd.hr.hpfs.opplugin.op.tpl.termination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.domain.utils.PerChgTplTerminationUtils;
import kd.sdk.hr.hpfs.business.internal.AbstractSyncPerChgHandler;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgDLockUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 人员异动模板-离职异动生效后插件
 */
public final class PerChgTplTerminationAfterEffectOp extends HRDataBaseOp {
    /**
     * Logger
     */
    private static final Log LOG = LogFactory.getLog(PerChgTplTerminationAfterEffectOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // All entity fields are loaded, and errmsg_tag is added separately because the status
        // helpers may write it.
        args.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
        // 异常标记字段
        args.getFieldKeys().add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        int length = dataEntities.length;
        LOG.info("QuitApplyAfterEffectOp beginOperationTransaction start dataEntities.length：{}", length);

        // An empty batch takes no locks and calls no service.
        if (length == 0) {
            return;
        }
        // 人事业务单据尚未同步成功的单据
        List<DynamicObject> hrBizBillUnSuccessBills = new ArrayList<>(length);
        // 合同尚未同步成功的单据
        List<DynamicObject> contractUnSuccessBills = new ArrayList<>(length);
        // 单据状态为: 失败、部分成功的单据
        List<DynamicObject> unSuccessBills = new ArrayList<>(length);

        // Example: a bill whose status list holds SMALLEST_SUCCESS and SYNC_MAN_BILL_S but not
        // SYNC_SIGN_S goes into unSuccessBills and contractUnSuccessBills only.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 当前单据状态和结果
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            if (perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                // 整单成功
                return;
            }
            // Every non-success bill is locked, even one without SMALLEST_SUCCESS, but such a bill
            // reaches neither handler list.
            unSuccessBills.add(dataEntity);
            // 最小同步的组件部分成功，筛选出哪些组件已成功，哪些组件还需继续同步
            if (perChgStatusList.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_MAN_BILL_S.getCode())) {
                    hrBizBillUnSuccessBills.add(dataEntity);
                }
                if (!perChgStatusList.contains(PerChgStatusEnum.SYNC_SIGN_S.getCode())) {
                    contractUnSuccessBills.add(dataEntity);
                }
            }
        });
        if (CollectionUtils.isEmpty(unSuccessBills)) {
            LOG.warn("unSuccessBills is empty dataEntities.length：{}", length);
            return;
        }

        // 加锁
        Map<Long, DLock> dLockMap = ChgDLockUtils.lock(unSuccessBills);
        // If no bill could be locked, neither handler runs and nothing is synchronised in this
        // call.
        if (dLockMap.isEmpty()) {
            LOG.warn("dLockMap is empty dataEntities.length：{}", length);
            return;
        }
        // 已加锁变动单ID列表
        Set<Long> lockIds = dLockMap.keySet();
        LOG.info("lockIds:{}", lockIds);

        // The try/finally releases every acquired lock even when a handler or service call throws.
        try {
            // 各同步开关，运行时参数未设为 false 时启用
            boolean tplRegStatus = this.getOptVariableIsSync("tplregstatus");
            boolean tplBillStatus = this.getOptVariableIsSync("tplbillstatus");
            // Each handler gets only the bills of its list that were actually locked. The flags
            // are passed as varargs in a fixed order that customBizSync reads by index, so
            // reordering them changes which switch controls which call.
            boolean tplContractStatus = this.getOptVariableIsSync("tplcontractstatus");

            // 人事业务单据同步
            // 拿取最终还需要进行同步的单据
            new HrBizBillSyncPerChgHandler().sync(
                    ChgDLockUtils.getLockedBills(hrBizBillUnSuccessBills, lockIds), tplRegStatus, tplBillStatus);
            // 合同同步
            // 拿取最终还需要进行同步的单据
            new ContractSyncPerChgHandler().sync(
                    ChgDLockUtils.getLockedBills(contractUnSuccessBills, lockIds), tplContractStatus);

        } finally {
            // 释放锁
            ChgDLockUtils.unlock(dLockMap);
        }
        LOG.info("QuitApplyAfterEffectOp beginOperationTransaction end dataEntities.length：{}", length);
    }

    /**
     * 人事业务单据同步
     */
    private static class HrBizBillSyncPerChgHandler extends AbstractSyncPerChgHandler {

        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_MAN_BILL_S;
        }

        @Override
        public boolean isSetSuccessStatus() {
            return false;
        }

        @Override
        public void customBizSync(List<DynamicObject> dataEntities, Object... objects) {
            // objects[0] is tplRegStatus and objects[1] is tplBillStatus, matching the order
            // passed by beginOperationTransaction.
            boolean tplRegStatus = (boolean) objects[0];
            boolean tplBillStatus = (boolean) objects[1];
            dataEntities.forEach(dataEntity -> {
                // 构造参数
                Map<String, Object> params = PerChgTplTerminationUtils.buildBillParams(dataEntity);
                // With both switches off, no hdm service is called and the bill is still marked
                // SYNC_MAN_BILL_S as successful.
                if (!tplRegStatus && !tplBillStatus) {
                    // 两个开关均未启用则跳过处理
                    PerChgTplTerminationAfterEffectOp.LOG.warn("tplRegStatus and tplBillStatus is false");
                    // 更新单据状态
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_MAN_BILL_S, true);
                    return;
                }

                // 已启用的各服务调用结果决定同步是否成功
                boolean callBillSuccess = true;
                // regRes starts as true, so leaving tplRegStatus off never counts as a failure.
                boolean regRes = true;
                if (tplRegStatus) {
                    // 调用 IRegBillService 处理离职生效
                    regRes = PerChgTplTerminationUtils.callBizService("hdm", "IRegBillService",
                            "executePersonQuitEffect", params);
                }

                if (tplBillStatus) {
                    // 调用 IPartBillService 离职通知
                    boolean partRes = PerChgTplTerminationUtils.callBizService("hdm", "IPartBillService",
                            "quitNotice", params);
                    // 调用 ITransferService 处理人员离职
                    boolean transRes = PerChgTplTerminationUtils.callBizService("hdm", "ITransferService",
                            "dealPersonQuit", params);
                    // 所有服务返回结果均为true
                    callBillSuccess = regRes && partRes && transRes;
                }
                // Any false result among the calls made marks the bill SYNC_MAN_BILL_F with a
                // false flag.
                if (!regRes || !callBillSuccess) {
                    // 更新单据状态
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_MAN_BILL_F, false);
                } else {
                    // 更新单据状态
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_MAN_BILL_S, true);
                }
            });
        }
    }

    /**
     * 合同同步生效
     */
    private static class ContractSyncPerChgHandler extends AbstractSyncPerChgHandler {

        @Override
        public PerChgStatusEnum getPerChgStatusEnum() {
            return PerChgStatusEnum.SYNC_SIGN_S;
        }

        @Override
        public boolean isSetSuccessStatus() {
            return false;
        }

        @Override
        public void customBizSync(List<DynamicObject> dataEntities, Object... objects) {
            // objects[0] is the contract switch passed as the only extra argument by
            // beginOperationTransaction.
            boolean tplContractStatus = (boolean) objects[0];
            dataEntities.forEach(dataEntity -> {
                // With the contract switch off, no hlcm call is made and the bill is marked
                // SYNC_SIGN_S as successful.
                if (!tplContractStatus) {
                    // 未启用合同跳过处理
                    PerChgTplTerminationAfterEffectOp.LOG.warn("tplContractStatus is false");
                    // 更新单据状态
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_SIGN_S, true);
                    return;
                }
                // 构造参数
                Map<String, Object> params = PerChgTplTerminationUtils.buildBillParams(dataEntity);
                // 调用合同服务：离职作废合同
                boolean billRes = PerChgTplTerminationUtils.callBizService("hlcm", "IHLCMService",
                        "quitInvalidContract", params);
                // 调用合同服务：终止签署流程
                Map<String, Object> paramsMap = PerChgTplTerminationUtils.buildContractParams(dataEntity);
                // The sign-process call is made even when quitInvalidContract returned false. Both
                // results must be true for SYNC_SIGN_S, otherwise the bill gets SYNC_SIGN_F.
                boolean signRes = PerChgTplTerminationUtils.callBizService("hlcm", "IHLCMService",
                        "abandonSignProcess", paramsMap);
                if (billRes && signRes) {
                    // 更新单据状态
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_SIGN_S, true);
                } else {
                    // 更新单据状态
                    PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.SYNC_SIGN_F, false);
                }
            });
        }
    }

    /**
     * 获取运行时参数是否启用同步
     *
     * @param opeKey 变量key
     * @return 变量未设为 false 时为 true
     */
    private boolean getOptVariableIsSync(String opeKey) {
        // 运行时参数
        Map<String, String> variables = this.getOption().getVariables();
        // Only the value "false" disables a sync. A missing key gives null, which keeps the sync
        // enabled.
        return !HRStringUtils.equals("false", variables.get(opeKey));
    }

}
