/*
 * Builds one parameter map per data entity from its action, employee, assignment, effective time
 * and bill number. All complete maps go to the crossValidateBatch service in a single call.
 * Conflicts come back keyed by employee id and are mapped back to the entities through itemMap.
 * Entities with any missing parameter are never sent and so pass. A response whose "success" flag
 * is false adds no errors.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 人员业务申请单交叉校验验证器
 */
public class PerChgTplCrossValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(PerChgTplCrossValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] items = this.getDataEntities();
        // 组装单据校验参数
        List<Map<String, Object>> params = new ArrayList<>();
        Map<String, ExtendedDataEntity> itemMap = new HashMap<>();
        for (ExtendedDataEntity item : items) {
            // 单据参数
            String actionId = item.getDataEntity().getString("affaction.id");
            // Uses "bb_em_tid.id" when present and otherwise falls back to "ba_em_tid", so the
            // employee can come from either field.
            String employeeId = HRStringUtils.isEmpty(item.getDataEntity().getString("bb_em_tid.id"))
                    ? item.getDataEntity().getString("ba_em_tid") : item.getDataEntity().getString("bb_em_tid.id");
            String assignmentId = item.getDataEntity().getString("bb_a_tid.id");
            // A missing effective date becomes 0, which the completeness check below treats the
            // same as an absent value.
            long effectTime = Optional.ofNullable(item.getDataEntity().getDate("b_effectivedate"))
                    .map(Date::getTime).orElse(0L);
            String billNo = item.getDataEntity().getString("billno");
            LOG.debug("Got bill params actionId: {}, employeeId: {}, assignmentId: {}, effectTime: {}, billNo: {}.",
                    actionId, employeeId, assignmentId, effectTime, billNo);
            // An employee id of "0" counts as no employee, so that entity is left out of the call.
            if (HRStringUtils.isNotEmpty(actionId) && HRStringUtils.isNotEmpty(employeeId)
                    && !HRStringUtils.equals("0", employeeId) && HRStringUtils.isNotEmpty(assignmentId)
                    && 0L != effectTime && HRStringUtils.isNotEmpty(billNo)) {
                Map<String, Object> param = new HashMap<>();
                param.put("actionId", actionId);
                param.put("employeeId", employeeId);
                param.put("assignmentId", assignmentId);
                param.put("effectTime", effectTime);
                param.put("billNo", billNo);
                params.add(param);
                // With two entities for the same employee, the later one replaces the earlier one
                // here and receives that employee's errors.
                itemMap.put(employeeId, item);
            }
        }
        // 调用通用批量校验接口
        if (!params.isEmpty()) {
            LOG.info("Got cross validate params: {}.", params);
            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService(
                    "hr", "hpfs", "IHPFSPersonChgService", "crossValidateBatch", new Object[]{params});
            LOG.info("Got cross validate result: {}.", result);
            // 校验单据错误信息
            if ((boolean) result.get("success")) {
                Map<Long, List<Map<String, String>>> data = (Map<Long, List<Map<String, String>>>) result.get("data");
                if (null != data && !data.isEmpty()) {
                    for (Map.Entry<Long, List<Map<String, String>>> entry : data.entrySet()) {
                        // Response keys are Long, so they are turned into strings to match
                        // itemMap; for example, key 1001L looks up "1001".
                        String employeeId = String.valueOf(entry.getKey());
                        ExtendedDataEntity item = itemMap.get(employeeId);
                        String employeeName = item.getDataEntity().getString("bb_em_tid.name");
                        String sourceActionName = item.getDataEntity().getString("affaction.name");
                        for (Map<String, String> entryMap : entry.getValue()) {
                            String targetActionName = entryMap.get("actionName");
                            String targetBillNo = entryMap.get("billNo");
                            // Only entries with crossValidRes "1" and crossValidNoti "3" block the
                            // bill. Any other combination adds nothing.
                            if (HRStringUtils.equals("1", entryMap.get("crossValidRes"))
                                    && HRStringUtils.equals("3", entryMap.get("crossValidNoti"))) {
                                addErrorMessage(item, ResManager.loadKDString(
                                        "检测到“%1$s”已发生%2$s（%3$s），不可发起%4$s。", "PerChgTplCrossValidator_1",
                                        "hr-hpfs-opplugin", employeeName, targetActionName, targetBillNo, sourceActionName));
                            }
                        }
                    }
                }
            }
        } else {
            // Reached only when no entity had a complete parameter set, so no service call is
            // made.
            LOG.info("All bills cross validate success. items.size:{}", items.length);
        }
    }
}
