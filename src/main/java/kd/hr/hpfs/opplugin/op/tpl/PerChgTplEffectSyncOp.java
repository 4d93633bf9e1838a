/*
 * Runs the synchronous effect step for personnel change template bills. beginOperationTransaction
 * picks the bills not yet marked successful whose effective date is missing, today or past, or
 * whose org allows future effect. It builds their change records and stores them, along with their
 * ids, in ChgRecordOpHelper. afterExecuteOperationTransaction reads that shared state back, saves
 * the records, marks the bills in progress, runs syneffect and synaftereffect on hpfs_chgrecord,
 * maps record failures back to bill statuses and errors, and finally runs aftereffect on the
 * bills. onReturnOperation clears the shared state so it does not carry into a later operation.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.hr.hpfs.business.domain.perchg.ChgRecordService;
import kd.hr.hpfs.opplugin.validators.OnbrdRevokedValidator;
import kd.hr.hpfs.opplugin.validators.PerChgTplCrossValidator;
import kd.hr.hpfs.opplugin.validators.PerChgTplRetryValidator;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;
import kd.sdk.hr.hpfs.business.utils.AttachmentUtils;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

public final class PerChgTplEffectSyncOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgTplEffectSyncOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Every field of the bill entity plus errmsg_tag is loaded, because later steps read and
        // write dates, org, affrecord, status fields and the error-message tag.
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        final Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
        fieldKeys.add("errmsg_tag");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OnbrdRevokedValidator());
        args.getValidators().add(new PerChgTplRetryValidator());
        args.addValidator(new PerChgTplCrossValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        // The option defaults to "false", and only that exact string lets the loop set billstatus
        // to C; any other value, such as "true", leaves billstatus as it was.
        final String skipSetStatus = this.getOption().getVariableValue("skipSetStatus", "false");
        List<DynamicObject> effectDynamicObjects = new ArrayList<>();
        // Maps org id to whether future-dated bills of that org may take effect now; each bill
        // looks up its own org.id here.
        Map<Long, Boolean> futureEffectConfigMap =
            PerChgNewBillUtils.getFutureEffectConfigMap(args.getDataEntities());
        for (final DynamicObject dataEntity : args.getDataEntities()) {
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(dataEntity);
            // A bill whose status list already holds the SUCCESS code is skipped entirely: it is
            // not re-effected and its errmsg_tag and billstatus are not changed.
            if (!perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode())) {
                // 对未成功的单据进行初始化状态的操作
                dataEntity.set("errmsg_tag", null);
                // 对于尚未成功的
                if (dataEntity.getDate("b_effectivedate") == null
                    || HRDateTimeUtils.isBeforeOrEqualNow(dataEntity.getDate("b_effectivedate"))
                    || futureEffectConfigMap.get(dataEntity.getLong("org.id"))) {
                    // Any one of the three conditions admits the bill. For example, a bill dated
                    // tomorrow is still collected if its org maps to true; otherwise it is left
                    // out of effect but still gets billstatus C below.
                    effectDynamicObjects.add(dataEntity);
                    // 如果状态为空, 则设置状态为未执行。
                    if (CollectionUtils.isEmpty(perChgStatusList)) {
                        PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.UNEXECUTED, true);
                    }
                }
                // This runs for every not-yet-successful bill, whether or not it was collected for
                // effect.
                if (HRStringUtils.equals("false", skipSetStatus)) {
                    dataEntity.set("billstatus", BillStatusEnum.STATUS_PASS.getCode());
                }
            }
        }

        LOG.info("Star beginOperationTransaction effectDynamicObjects size: {} with skipSetStatus: {}.",
                effectDynamicObjects.size(), skipSetStatus);
        if (!effectDynamicObjects.isEmpty()) {
            // Records are assembled against the default records held by ChgRecordOpHelper and then
            // stored back there. The effect ids are the keys of that map, and
            // afterExecuteOperationTransaction depends on both being set here.
            final Map<Long, DynamicObject> defaultChgRecordMap = ChgRecordOpHelper.getChgRecords();
            final Map<Long, DynamicObject> chgRecordMap = ChgRecordService.getInstance()
                .assembleChgRecord(effectDynamicObjects.toArray(new DynamicObject[0]), defaultChgRecordMap);
            ChgRecordOpHelper.setChgRecords(chgRecordMap);
            Set<Long> effectChgRecordIds = chgRecordMap.keySet();
            ChgRecordOpHelper.setEffectChgRecordIds(effectChgRecordIds);
            LOG.info("effectChgRecordIds:{}", effectChgRecordIds);
        } else {
            LOG.info("Ignore all bills because of miss match effective date.");
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs args) {
        // Bills are keyed by affrecord id, and the first bill wins when two share one. The bills
        // kept are those the begin step admits: a missing or non-future effective date, or an org
        // whose future-effect config allows it.
        Map<Long, Boolean> futureEffectConfigMap =
            PerChgNewBillUtils.getFutureEffectConfigMap(args.getDataEntities());
        final Map<Long, DynamicObject> bills = Arrays.stream(args.getDataEntities())
            .filter(it -> it.getDate("b_effectivedate") == null
                || HRDateTimeUtils.isBeforeOrEqualNow(it.getDate("b_effectivedate"))
                || futureEffectConfigMap.get(it.getLong("org.id")))
            .collect(Collectors.toMap(it -> it.getLong("affrecord"), it -> it, (oldValue, newValue) -> oldValue));
        final Set<Long> effectChgRecordIds = ChgRecordOpHelper.getEffectChgRecordIds();
        // When the begin step collected nothing, the method returns here, so no records are saved,
        // no sync operations run and aftereffect is not invoked either.
        if (CollectionUtils.isEmpty(effectChgRecordIds)) {
            LOG.warn("effectChgRecordIds is empty");
            return;
        }
        LOG.info("effectChgRecordIds:{}", effectChgRecordIds);
        final Map<Long, DynamicObject> chgRecords = ChgRecordOpHelper.getChgRecords();
        final DynamicObject[] toBeEffectedChgRecords = chgRecords.values().toArray(new DynamicObject[0]);
        // The sync operations below receive only record ids, so the assembled records are
        // persisted first.
        ChgRecordRepository.save(toBeEffectedChgRecords);

        DynamicObject[] dataEntities = args.getDataEntities();

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            long affRecordId = dataEntity.getLong("affrecord");
            // Only bills whose affrecord is among the effect ids get PROGRESS, but the save below
            // writes the whole batch under the first bill's entity name.
            if (effectChgRecordIds.contains(affRecordId)) {
                PerChgStatusUtils.setStatusAndMsgByEnum(dataEntity, PerChgStatusEnum.PROGRESS, true);
            }
        });
        new HRBaseServiceHelper(dataEntities[0].getDataEntityType().getName()).save(dataEntities);

        // 执行同步生效操作
        OperationResult chgRecordSynEffectResult = ChgUtils.executeOperate(effectChgRecordIds.toArray(), "hpfs_chgrecord", "syneffect");
        LOG.info("chgRecordSynEffectResult#chgRecordIds : {},isSuccess : {}", effectChgRecordIds, chgRecordSynEffectResult.isSuccess());

        // 执行生效后插件
        OperationResult chgRecordSynAfterEffectResult = ChgUtils.executeOperate(effectChgRecordIds.toArray(), "hpfs_chgrecord", "synaftereffect");
        LOG.info("chgRecordSynAfterEffectResult#chgRecordIds : {},isSuccess : {}", effectChgRecordIds, chgRecordSynAfterEffectResult.isSuccess());

        // On failure the whole operation is marked unsuccessful and each effect record is
        // classified. Records in syneffect's success pk set move their bill to SMALLEST_SUCCESS.
        // All others move to SMALLEST_FAIL, add a fatal error, and drop the bill id from the
        // operation's success list.
        if (!chgRecordSynEffectResult.isSuccess()) {
            this.getOperationResult().setSuccess(false);
            Set<Long> successChgRecordIds = chgRecordSynEffectResult.getSuccessPkIds().stream()
                .map(it -> (Long)it).collect(Collectors.toSet());
            LOG.info("Got toBeEffectedChgRecordIds: {} and successChgRecordIds: {}.", effectChgRecordIds,
                successChgRecordIds);
            final List<DynamicObject> items = new ArrayList<>(bills.size());
            for (final Long chgRecordId : effectChgRecordIds) {
                if (!successChgRecordIds.isEmpty() && successChgRecordIds.contains(chgRecordId)) {
                    PerChgStatusUtils.setStatusAndMsgByEnum(bills.get(chgRecordId), PerChgStatusEnum.SMALLEST_SUCCESS, true);
                    items.add(bills.get(chgRecordId));
                    continue;
                }
                PerChgStatusUtils.setStatusAndMsgByEnum(bills.get(chgRecordId), PerChgStatusEnum.SMALLEST_FAIL, true);
                items.add(bills.get(chgRecordId));
                DynamicObject bill = bills.get(chgRecordId);
                // "-" is used when no bill in the map matches the record id.
                final String billNo = Optional.ofNullable(bill).map(it -> it.getString("billno")).orElse("-");
                String errorMsg = ResManager.loadKDString("%1$s： 单据事务变动记录生效失败，请查看事务变动记录。",
                    "PerChgTplEffectOp_1", "hr-hpfs-opplugin", billNo);
                final OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.FatalError, 0L);
                error.setMessage(errorMsg);
                this.getOperationResult().getAllErrorInfo().add(error);
                LOG.info("Bill[{}], ChgRecord[id:{}] fail.", billNo, chgRecordId);
                if (null != bill) {
                    // Removing the bill id keeps the caller from reporting a bill as succeeded
                    // when its change record failed to take effect.
                    this.getOperationResult().getSuccessPkIds().removeIf(it -> (long)it == bill.getLong("id"));
                }
            }
            // Only the bills classified in the loop are written back, carrying their new
            // SMALLEST_SUCCESS or SMALLEST_FAIL status.
            new HRBaseServiceHelper(billEntityType.getName()).update(items.toArray(new DynamicObject[0]));
        } else {
            LOG.info("PerChgTplEffectOp#chgRecordSynEffectResult#Success");
        }

        // aftereffect runs on every bill in the batch, whatever the sync results were, provided
        // effect ids were present.
        Object[] billIds = Arrays.stream(dataEntities).map(item -> item.getLong("id")).toArray();
        ChgUtils.executeOperate(billIds, dataEntities[0].getDataEntityType().getName(), "aftereffect");
    }

    @Override
    public void onReturnOperation(final ReturnOperationArgs args) {
        // Clearing the records, effect ids and attachment panel map here means the next operation
        // starts with empty shared state.
        ChgRecordOpHelper.clearChgRecords();
        ChgRecordOpHelper.clearEffectChgRecordIds();
        AttachmentUtils.clearAttachmentPanelMap();
    }
}
