/*
 * Builds and submits change records for the bills in one operation. The begin-transaction step
 * keeps only bills whose affrecord is positive, assembles their change records and stores the
 * id-to-record map through ChgRecordOpHelper, where other plugins in the same operation, such as
 * the termination common plugin, read and extend it. The end-transaction step submits that map,
 * reloads the records from hpfs_chgrecord, stores them back and throws if the submit failed. The
 * map is cleared only when the whole operation returns.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.domain.perchg.ChgRecordService;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;

/**
 * <p>人员异动模板-更新事务变动记录插件</p>
 */
public final class PerChgTplUpdateChgRecordOp extends HRDataBaseOp {

    /**
     * Logger
     */
    private static final Log LOG = LogFactory.getLog(PerChgTplUpdateChgRecordOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Every field of the bill entity is requested, so that assembling change records can read
        // any bill value.
        List<String> fieldKeys = evt.getFieldKeys();
        Map<String, IDataEntityProperty> allFields = this.billEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] items = args.getDataEntities();
        int entitySize = items.length;
        String billName = this.billEntityType.getName();
        // 筛选需要处理的单据
        DynamicObject[] dys = Arrays.stream(items)
                .filter(item -> item.getLong("affrecord") > 0)
                .collect(Collectors.toList()).toArray(new DynamicObject[] {});
        // Bills with affrecord 0 or below are left out. For example, a batch of 5 where 2 carry a
        // record gives size 5 and updateSize 2.
        int updateSize = dys.length;

        LOG.info("PerChgTplUpdateChgRecordOp begin process chg record with bill[name:{}, size:{}, updateSize:{}].", billName, entitySize, updateSize);
        // With no qualifying bill nothing is stored here. endOperationTransaction then returns
        // early if the helper yields null or an empty map.
        if (updateSize > 0) {
            // 组装事务变动记录
            Map<Long, DynamicObject> chgRecordMap = ChgRecordService.getInstance().assembleChgRecordForSubmit(dys);
            // 设置临时变量
            ChgRecordOpHelper.setChgRecords(chgRecordMap);
        }

        LOG.info("PerChgTplUpdateChgRecordOp bills success.with bill[name:{}, size:{}, updateSize:{}].", billName, entitySize, updateSize);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // This is the map stored in beginOperationTransaction, including any entries other plugins
        // added to its records in between.
        Map<Long, DynamicObject> chgRecordMap = ChgRecordOpHelper.getChgRecords();
        if (chgRecordMap == null || chgRecordMap.isEmpty()) {
            return;
        }

        // Submission runs after the main transaction, so a failure here is reported by the
        // exception below rather than stopping the change records from being built.
        OperationResult chgRecordOperationResult = ChgRecordService.getInstance().submitBills(chgRecordMap);
        LOG.info("Got submit bills chgRecordOperationResult: {}.", chgRecordOperationResult.isSuccess());

        // 重新加载数据
        chgRecordMap = Arrays.stream(new HRBaseServiceHelper("hpfs_chgrecord")
                        .loadDynamicObjectArray(chgRecordMap.keySet().toArray(new Long[0])))
                .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
        // The map is stored again before the success check, so later readers see the reloaded
        // records even when the exception is thrown. Ids that fail to load drop out of the map,
        // and for a repeated id the first record is kept.
        ChgRecordOpHelper.setChgRecords(chgRecordMap);

        // 不成功则报错
        if (!chgRecordOperationResult.isSuccess()) {
            //提交过程存在异常，抛出对应异常
            String operationErrorMsg = chgRecordOperationResult.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage)
                    .reduce((acc, it) -> acc + ";" + it)
                    .orElse("");

            // Messages are joined with ";", for example "A;B". An empty string fills the
            // placeholder when the result carries no info.
            String errorMsg = ResManager.loadKDString("当前批次单据的事务变动记录保存失败，异常信息: %1$s。", "PerChgTplSubmitOp_1", "hr-hpfs-opplugin", operationErrorMsg);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * The map is cleared only here, so it lives across both transaction steps of this operation.
     */
    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        // 本次操作全流程结束后清除临时变量
        ChgRecordOpHelper.clearChgRecords();
    }

}
