/*
 * Blocks rolling back a change record while the same employee has later change records that must
 * be rolled back or terminated first. When a forced rollback is requested, it collects the later
 * info-change records to roll back together. The validator loads every record of the batch's
 * employees with datastatus 1, 0 or 2, filters them through ChgUtils, and splits them by employee
 * into status "1" and all other statuses. Each row is checked against both groups. A later record
 * outside the info-change category raises a fatal error; otherwise, if forced, the later records
 * are stored in the map given to the constructor.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.sdk.hr.hpfs.utils.ChgUtils;

/**
 * @describe 校验员工在本单之后是否存在其他需先撤回或需同步撤回的异动记录
 */
public class ChgRollbackOtherChgRecordValidator extends AbstractValidator {
    /**
     * Owned by the caller, keyed by the id of the record being rolled back. This validator only
     * adds to it, and a key can receive entries from both status groups.
     */
    private Map<Long, List<DynamicObject>> otherChgRecordMap;
    /**
     * Key of the operation option variable that asks for a forced rollback.
     */
    private static final String FORCE_ROLLBACK = "force";

    public ChgRollbackOtherChgRecordValidator(Map<Long, List<DynamicObject>> otherChgRecordMap) {
        this.otherChgRecordMap = otherChgRecordMap;
    }

    @Override
    public void validate() {
        validateOtherChgRecord(this.dataEntities);
    }

    // 校验有没有需要先撤回的信息数据
    private void validateOtherChgRecord(ExtendedDataEntity[] extendedDataEntities) {
        if (HRArrayUtils.isEmpty(extendedDataEntities)) {
            return;
        }
        // Employee ids for the batch. Repeats are possible and only widen the same IN filter.
        List<Long> employeeIds = Arrays.stream(extendedDataEntities).map(extendedDataEntity -> {
            DynamicObject chgRecord = extendedDataEntity.getDataEntity();
            return chgRecord.getLong("employee.id");
        }).collect(Collectors.toList());
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);

        List<String> chgRecordStatusList = getValidateChgRecordStatusList();
        QFilter dataStatusFilter = new QFilter("datastatus", "in", chgRecordStatusList);
        DynamicObject[] chgRecords = ChgRecordRepository.load(new QFilter[]{employeeFilter, dataStatusFilter});
        List<DynamicObject> chgRecordList = ChgUtils.filterRollBackChgRecords(chgRecords);
        // When no candidate records remain, no row can have later records, so the whole check ends
        // early.
        if (chgRecordList.isEmpty()) {
            return;
        }
        //已变更状态的人员异动
        Map<Long, List<DynamicObject>> employeeChgRecordModMap = chgRecordList.stream().filter(chgRecord -> HRStringUtils.equals(chgRecord.getString("datastatus"), "1")).collect(Collectors.groupingBy(chgRecord -> chgRecord.getLong("employee.id")));
        //未变更等其他状态的人员异动
        Map<Long, List<DynamicObject>> employeeChgRecordNoModMap = chgRecordList.stream().filter(chgRecord -> !HRStringUtils.equals(chgRecord.getString("datastatus"), "1")).collect(Collectors.groupingBy(chgRecord -> chgRecord.getLong("employee.id")));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject chgRecord = extendedDataEntity.getDataEntity();
            List<DynamicObject> modChgRecords = employeeChgRecordModMap.get(chgRecord.getLong("employee.id"));
            List<DynamicObject> noModChgRecords = employeeChgRecordNoModMap.get(chgRecord.getLong("employee.id"));
            if (HRCollUtil.isEmpty(modChgRecords) && HRCollUtil.isEmpty(noModChgRecords)) {
                continue;
            }
            //已变更状态
            validateChgRecord(extendedDataEntity, modChgRecords, "1");
            //除已变更状态的其他状态
            validateChgRecord(extendedDataEntity, noModChgRecords, "");
        }
    }

    private void validateChgRecord(ExtendedDataEntity extendedDataEntity, List<DynamicObject> employeeChgRecords, String chgRecordDataStatus) {
        if (HRCollUtil.isEmpty(employeeChgRecords)) {
            return;
        }
        DynamicObject chgRecord = extendedDataEntity.getDataEntity();
        //后面数据
        List<DynamicObject> otherChgRecords = employeeChgRecords.stream().filter(dy -> dy.getDate("modifytime").after(chgRecord.getDate("modifytime"))).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(otherChgRecords)) {
            return;
        }
        // 取需要同步撤回的信息变更数据
        List<DynamicObject> infoChanges = otherChgRecords.stream().filter(otherChgRecord -> !HRObjectUtils.isEmpty(otherChgRecord.getDynamicObject("chgcategory"))).filter(otherChgRecord -> 1120L == otherChgRecord.getDynamicObject("chgcategory").getLong("chgevent_id")).sorted(Comparator.comparing(dy -> dy.getDate("modifytime"), Comparator.reverseOrder())).collect(Collectors.toList());
        // 后续存在非信息变更的异动时，需先撤回或终止对应单据
        if (otherChgRecords.size() != infoChanges.size()) {
            addFatalErrorMessage(extendedDataEntity, buildErrorMsg(chgRecord, otherChgRecords, chgRecordDataStatus));
            return;
        }

        //强制撤回时记录需要一并撤回的数据
        Map<String, String> variables = getOption().getVariables();
        String force = variables.get(FORCE_ROLLBACK);
        // A missing variable parses as false, so without the option nothing is collected.
        boolean isForce = Boolean.parseBoolean(force);
        if (isForce) {
            // The second call for the same record, from the other status group, appends to the
            // list the first call stored.
            List<DynamicObject> otherChgRecordList = otherChgRecordMap.get(chgRecord.getLong("id"));
            if (null == otherChgRecordList) {
                otherChgRecordMap.put(chgRecord.getLong("id"), infoChanges);
            } else {
                otherChgRecordList.addAll(infoChanges);
            }
        }
    }

    /**
     * Statuses loaded for the check; "1" is the changed status the rollback applies to.
     */
    private List<String> getValidateChgRecordStatusList() {
        List<String> chgRecordStatusList = new ArrayList<>(3);
        chgRecordStatusList.add("1");
        chgRecordStatusList.add("0");
        chgRecordStatusList.add("2");
        return chgRecordStatusList;
    }

    private String buildErrorMsg(DynamicObject chgRecord, List<DynamicObject> otherChgRecords, String chgRecordDataStatus) {
        StringBuilder sb = new StringBuilder();
        // Action names are joined with commas and the trailing comma is dropped; for example,
        // "A,B," becomes "A,B".
        otherChgRecords.forEach(dy -> sb.append(dy.getString("chgaction.name")).append(","));
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        if (HRStringUtils.equals(chgRecordDataStatus, "1")) {
            return ResManager.loadKDString("单据编号：“%1$s”，员工“%2$s”存在生效的“%3$s”业务，请按照顺序依次撤回。", "ChgRollbackValidator_1", "hr-hpfs-opplugin", chgRecord.getString("billno"), chgRecord.getString("employee.name"), sb.toString());
        } else {
            return ResManager.loadKDString("单据编号：“%1$s”，员工“%2$s”存在进行中的“%3$s”业务，请终止单据后再撤回。", "ChgRollbackValidator_2", "hr-hpfs-opplugin", chgRecord.getString("billno"), chgRecord.getString("employee.name"), sb.toString());
        }
    }
}
