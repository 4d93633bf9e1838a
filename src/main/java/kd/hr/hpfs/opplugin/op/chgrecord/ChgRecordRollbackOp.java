/*
 * Rolls back change records (the rollback operation of hpfs_chgrecord). It registers the status
 * check and the check of the employee's later changes, which, when the rollback is forced,
 * collects the later information changes to roll back with each record. In the transaction every
 * record, the collected ones first, that took effect puts back the before-row of each update entry
 * and deletes the row of each new-row entry, last entry first; each is then marked revoked.
 */
package kd.hr.hpfs.opplugin.op.chgrecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.hr.hpfs.opplugin.validators.ChgRollbackOtherChgRecordValidator;
import kd.hr.hpfs.opplugin.validators.ChgRollbackStatusValidator;

/**
 * 事务变动记录撤回
 */
public final class ChgRecordRollbackOp extends HRDataBaseOp {

    /**
     * The later records to roll back with each record, by its id; the validator fills it.
     */
    private final Map<Long, List<DynamicObject>> otherChgRecordMap = new HashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ChgRollbackStatusValidator());
        args.addValidator(new ChgRollbackOtherChgRecordValidator(otherChgRecordMap));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        Map<Long, DynamicObject> chgRecords = new LinkedHashMap<>();
        for (DynamicObject chgRecord : args.getDataEntities()) {
            otherChgRecordMap.getOrDefault(chgRecord.getLong("id"), Collections.emptyList())
                    .forEach(other -> chgRecords.putIfAbsent(other.getLong("id"), other));
            chgRecords.putIfAbsent(chgRecord.getLong("id"), chgRecord);
        }
        for (DynamicObject chgRecord : chgRecords.values()) {
            List<DynamicObject> entries = new ArrayList<>(chgRecord.getDynamicObjectCollection("paramentry"));
            Collections.reverse(entries);
            for (DynamicObject entry : "1".equals(chgRecord.getString("datastatus")) ? entries : Collections.<DynamicObject>emptyList()) {
                String entityNumber = entry.getString("paramchgentity.id");
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                if ("0".equals(entry.getString("paramchgmode"))) {
                    helper.deleteByFilter(new QFilter[]{new QFilter("id", "=", entry.getLong("paramdataid"))});
                } else {
                    helper.saveOne(CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord,
                            entry.getString("paramdatabefore_tag"), entityNumber));
                }
            }
            chgRecord.set("recordrevoked", Boolean.TRUE);
        }
        ChgRecordRepository.save(chgRecords.values().toArray(new DynamicObject[0]));
    }
}
