/*
 * Writes a candidate's data into the change record of an onboarding bill. The bill's change action
 * names a file mapping; each of its candidate groups (entryentity_c) maps a candidate source
 * entity onto a person entity field by field (subentryentity_c, the rows that write person
 * information). Each source row of the bill's candidate becomes a target row in the record: it
 * updates the person's existing row at the same position (rows of the bill's employee, or of its
 * assignment, by the entity's employee model), or else is new.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

/**
 * 人员异动候选人工具
 */
public final class PerChgCandidateUtils {
    private PerChgCandidateUtils() {
    }

    public static void processCandidate(DynamicObject bill, DynamicObject chgRecord, Map<Long, DynamicObject> fileMappingItemMap,
                                        Map<String, Map<Long, List<DynamicObject>>> sourceEntityMap,
                                        Map<String, Map<String, Object>> entityModelConfigMap,
                                        Map<String, DynamicObject[]> candidateRelTargetEntityDysMap,
                                        Map<String, String> timelineModelTypeMap, String privacyPropJson) {
        DynamicObject fileMappingItem = fileMappingItemMap.get(bill.getLong("affaction.filemapping.id"));
        if (chgRecord == null || fileMappingItem == null) {
            return;
        }
        long candidateId = bill.getLong("candidate.id");
        long employeeId = bill.getLong("bb_em_tid.id") != 0 ? bill.getLong("bb_em_tid.id") : bill.getLong("ba_em_tid");
        long assignmentId = bill.getLong("bb_a_tid.id") != 0 ? bill.getLong("bb_a_tid.id") : bill.getLong("ba_a_tid");
        for (DynamicObject mapping : fileMappingItem.getDynamicObjectCollection("entryentity_c")) {
            String targetEntity = mapping.getString("targetentity_c.number");
            List<DynamicObject> sourceRows = sourceEntityMap.getOrDefault(mapping.getString("sourceentity_c.number"), Collections.emptyMap())
                    .getOrDefault(candidateId, Collections.emptyList());
            if (targetEntity == null || sourceRows.isEmpty()) {
                continue;
            }
            Map<String, Object> modelConfig = entityModelConfigMap.getOrDefault(targetEntity, Collections.emptyMap());
            String employeeModel = (String) modelConfig.get("employeeModel");
            boolean employeeAttach = EmployeeModelConfigTypeEnum.EMPLOYEE_ATTACH_MODEL.getCode().equals(employeeModel);
            long personId = employeeAttach ? employeeId : assignmentId;
            List<DynamicObject> personRows = Arrays.stream(candidateRelTargetEntityDysMap.getOrDefault(targetEntity, new DynamicObject[0]))
                    .filter(row -> row.getLong((employeeAttach ? "employee" : "assignment") + ".id") == personId).collect(Collectors.toList());
            HRBaseServiceHelper targetHelper = new HRBaseServiceHelper(targetEntity);
            for (int i = 0; i < sourceRows.size(); i++) {
                DynamicObject before = i < personRows.size() ? personRows.get(i) : null;
                DynamicObject after = targetHelper.generateEmptyDynamicObject();
                if (before != null) {
                    HRDynamicObjectUtils.copy(before, after);
                } else {
                    after.set("id", ORM.create().genLongId(targetEntity));
                    after.set(employeeAttach ? "employee" : "assignment", personId);
                }
                for (DynamicObject field : mapping.getDynamicObjectCollection("subentryentity_c")) {
                    if (field.getDynamicObject("targetfieldnew_c") != null && field.getBoolean("writepersoninfo_c")) {
                        after.set(field.getString("targetfieldnew_c.number"), sourceRows.get(i).get(field.getString("sourcefieldtag_c")));
                    }
                }
                ChgUtils.buildChgRecordEntry(chgRecord.getDynamicObjectCollection("paramentry").addNew(), before == null ? "0" : "1",
                        targetEntity, before, after, null, employeeModel, timelineModelTypeMap.get(targetEntity), privacyPropJson);
            }
        }
    }
}
