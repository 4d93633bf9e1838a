/*
 * Takes change records into effect (the syneffect operation of hpfs_chgrecord). In the
 * transaction each record's entries are checked first: an update entry (mode "1") whose row is no
 * longer stored fails the record. A record that passes has each entry's after-row stored, becomes
 * changed (datastatus "1") and marks its bill SMALLEST_SUCCESS. A failed record gets datastatus
 * "2", its error and the errors of its entries, marks its bill SMALLEST_FAIL, and is taken out of
 * the operation's success ids afterwards. The operation's save stores the records themselves.
 */
package kd.hr.hpfs.opplugin.op.chgrecord;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 事务变动记录同步生效
 */
public final class ChgRecordSynEffectOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ChgRecordSynEffectOp.class);

    /**
     * The error of each record that failed, by record id.
     */
    private final Map<Long, String> failures = new LinkedHashMap<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        for (DynamicObject chgRecord : args.getDataEntities()) {
            DynamicObjectCollection entries = chgRecord.getDynamicObjectCollection("paramentry");
            for (DynamicObject entry : entries) {
                boolean missing = "1".equals(entry.getString("paramchgmode")) && !QueryServiceHelper.exists(
                        entry.getString("paramchgentity.id"), new QFilter[]{new QFilter("id", "=", entry.getLong("paramdataid"))});
                entry.set("paramerrormsg", missing ? ResManager.loadKDString("“%1$s”的数据%2$s已不存在，无法变更。",
                        "ChgRecordSynEffectOp_0", "hr-hpfs-opplugin", entry.getString("paramchgentity.name"),
                        entry.getLong("paramdataid")) : null);
            }
            String error = entries.stream().map(entry -> entry.getString("paramerrormsg")).filter(Objects::nonNull)
                    .collect(Collectors.joining(";"));
            boolean success = error.isEmpty();
            if (success) {
                for (DynamicObject entry : entries) {
                    String entityNumber = entry.getString("paramchgentity.id");
                    new HRBaseServiceHelper(entityNumber).saveOne(CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(
                            chgRecord, entry.getString("paramdataafter_tag"), entityNumber));
                }
            } else {
                failures.put(chgRecord.getLong("id"), error);
            }
            chgRecord.set("datastatus", success ? "1" : "2");
            chgRecord.set("errormsg", success ? null : ResManager.loadKDString("单据编号：“%s”，事务变动记录生效失败。",
                    "ChgRecordSynEffectOp_1", "hr-hpfs-opplugin", chgRecord.getString("billno")));
            markBill(chgRecord, success);
            LOG.info("chgRecord:{} effect success:{}", chgRecord.getPkValue(), success);
        }
    }

    private void markBill(DynamicObject chgRecord, boolean success) {
        String billEntity = chgRecord.getString("billentity");
        if (HRStringUtils.isEmpty(billEntity)) {
            return;
        }
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper(billEntity);
        for (DynamicObject bill : billHelper.loadDynamicObjectArray(new Object[]{chgRecord.getLong("billid")})) {
            PerChgStatusUtils.setStatusAndMsgByEnum(bill, success ? PerChgStatusEnum.SMALLEST_SUCCESS : PerChgStatusEnum.SMALLEST_FAIL, success);
            billHelper.saveOne(bill);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        if (failures.isEmpty()) {
            return;
        }
        getOperationResult().setSuccess(false);
        getOperationResult().getSuccessPkIds().removeAll(failures.keySet());
        failures.forEach((id, error) -> getOperationResult().getAllErrorInfo().add(new OperateErrorInfo(error, ErrorLevel.Error, id)));
    }
}
