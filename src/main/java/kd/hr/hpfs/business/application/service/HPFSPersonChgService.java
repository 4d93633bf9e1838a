/*
 * The personnel change service of this product (registered as hpfs.IHPFSPersonChgService for the
 * HR micro-service helper). crossValidateBatch checks bills against the cross-validation rules
 * (hpfs_chgcrossvalid): for a bill's change action (the rule's source action), every live change
 * record of the same employee, pending or changed and not rolled back, of the rule's target action
 * in another bill is reported with the rule's result and notice codes.
 */
package kd.hr.hpfs.business.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;
import kd.sdk.hr.hpfs.utils.ChgUtils;

/**
 * 人员异动服务
 */
public class HPFSPersonChgService {
    private static final HRBaseServiceHelper CROSS_VALID_HELPER = new HRBaseServiceHelper("hpfs_chgcrossvalid");

    /**
     * Takes one map per bill (actionId, employeeId, assignmentId, effectTime, billNo) and answers
     * success and data: employee id to the conflicts found, each with actionName, billNo,
     * crossValidRes and crossValidNoti.
     */
    public Map<String, Object> crossValidateBatch(List<Map<String, Object>> params) {
        Map<Long, List<Map<String, String>>> data = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            Map<Long, DynamicObject> rules = Arrays.stream(CROSS_VALID_HELPER.query("targetaction,crossvalidres,crossvalidnoti",
                            new QFilter[]{new QFilter("sourceaction", "=", param.get("actionId"))}))
                    .collect(Collectors.toMap(rule -> rule.getLong("targetaction.id"), rule -> rule, (v1, v2) -> v1));
            if (rules.isEmpty()) {
                continue;
            }
            long employeeId = Long.parseLong(param.get("employeeId").toString());
            DynamicObject[] chgRecords = ChgRecordRepository.load(new QFilter[]{new QFilter("employee", "=", employeeId),
                    new QFilter("chgaction", "in", rules.keySet()), new QFilter("datastatus", "in", new String[]{"0", "1"}),
                    new QFilter("billno", "!=", param.get("billNo"))});
            List<Map<String, String>> conflicts = new ArrayList<>();
            for (DynamicObject chgRecord : ChgUtils.filterRollBackChgRecords(chgRecords)) {
                DynamicObject rule = rules.get(chgRecord.getLong("chgaction.id"));
                Map<String, String> conflict = new HashMap<>(8);
                conflict.put("actionName", chgRecord.getString("chgaction.name"));
                conflict.put("billNo", chgRecord.getString("billno"));
                conflict.put("crossValidRes", rule.getString("crossvalidres"));
                conflict.put("crossValidNoti", rule.getString("crossvalidnoti"));
                conflicts.add(conflict);
            }
            if (!conflicts.isEmpty()) {
                data.put(employeeId, conflicts);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
