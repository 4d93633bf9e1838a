/*
 * Blocks records of change type "2" whose effective date falls before the latest start date among
 * the primary records for the referenced assignment. It picks the effective-date field key, keeps
 * only the candidates that have an assignment id and an effective date, and queries
 * AssignmentRepository once for all their assignment ids. It reduces the results to the latest
 * start date per assignment and compares each candidate against that date. Candidates with no
 * matching primary record pass. The field's display label comes from form metadata and names the
 * field in the error message.
 */
package kd.hr.hpfs.opplugin.validators;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hpfs.business.infrastructure.client.hrpi.AssignmentRepository;

public class NewAssignmentAppendValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(NewAssignmentAppendValidator.class);

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // Only the first entity's type is read, so the field key and label chosen here apply to
        // the whole batch.
        String entityName = dataEntities[0].getDataEntity().getDynamicObjectType().getName();

        // 生效日期属性标识优先级：option 参数未配置或无效时使用默认值 b_effectivedate
        String paramFieldKey = getOption() != null ? getOption().getVariableValue("effective_date_field_key", null) : null;
        // The option value is used only when it is non-empty and the first entity's type declares
        // a property with that key; an option naming a field that type lacks falls back to
        // "b_effectivedate".
        boolean paramFieldExists = paramFieldKey != null && !paramFieldKey.isEmpty()
                && dataEntities[0].getDataEntity().getDynamicObjectType().getProperties().get(paramFieldKey) != null;
        String effectiveDateKey = paramFieldExists ? paramFieldKey : "b_effectivedate";
        LOG.info("NewAssignmentAppendValidator: effectiveDateKey={}, paramFieldKey={}, entityName={}", effectiveDateKey, paramFieldKey, entityName);

        // 生效日期字段中文描述，通过实体元数据动态获取
        String effectiveDateLabel = getFieldDisplayName(entityName, effectiveDateKey);

        // 收集所有 chgType=2 的数据
        List<ExtendedDataEntity> toValidate = new ArrayList<>();
        List<Long> assignmentIds = new ArrayList<>();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            String chgType = dy.getString("ba_a_chgtype");
            if (!"2".equals(chgType)) {
                continue;
            }
            // A null or zero id means no assignment is referenced, so the record is never queried
            // or checked.
            Long assignmentId = dy.getLong("bb_a_tid.id");
            if (assignmentId == null || assignmentId == 0L) {
                LOG.debug("NewAssignmentAppendValidator: bb_a_tid is empty, skip. id={}", dy.get("id"));
                continue;
            }
            // A record without an effective date has nothing to compare and passes.
            Date effectiveDate = dy.getDate(effectiveDateKey);
            if (effectiveDate == null) {
                LOG.warn("NewAssignmentAppendValidator: effectiveDateKey={} is empty, skip. id={}", effectiveDateKey, dy.get("id"));
                continue;
            }
            toValidate.add(extendedDataEntity);
            // The two lists grow in step, and an id can appear more than once when several records
            // share an assignment.
            assignmentIds.add(assignmentId);
        }

        if (toValidate.isEmpty()) {
            return;
        }

        // 批量查询所有 assignmentId 下的最新主任职信息
        DynamicObject[] empposorgrels = AssignmentRepository.getInstance().getLatestPrimaryEmpposorgrel(assignmentIds);

        // 将结果转换为 Map：assignmentId -> 最新主任职开始日期（startdate 最晚的）
        Map<Long, Date> assignmentMaxStartDateMap = new HashMap<>();
        if (empposorgrels != null) {
            for (DynamicObject empposorgrel : empposorgrels) {
                Long asgId = empposorgrel.getLong("assignment.id");
                Date startDate = empposorgrel.getDate("startdate");
                if (asgId == null || startDate == null) {
                    LOG.warn("NewAssignmentAppendValidator: empposorgrel 数据异常，assignment.id 或 startdate 为空，skip. empposorgrelId={}, asgId={}, startdate={}",
                            empposorgrel.get("id"), asgId, startDate);
                    continue;
                }
                // Keeps the latest start date per assignment; for example, rows for one assignment
                // starting on day 10 and day 40 leave day 40 in the map.
                Date existing = assignmentMaxStartDateMap.get(asgId);
                if (existing == null || startDate.after(existing)) {
                    assignmentMaxStartDateMap.put(asgId, startDate);
                }
            }
        }

        // 逐条校验
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        for (ExtendedDataEntity extendedDataEntity : toValidate) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            Long assignmentId = dy.getLong("bb_a_tid.id");
            Date effectiveDate = dy.getDate(effectiveDateKey);
            Date maxStartDate = assignmentMaxStartDateMap.get(assignmentId);

            if (maxStartDate == null) {
                // 该 assignmentId 下无主任职记录，放行
                LOG.error("NewAssignmentAppendValidator: no primary empposorgrel found for assignmentId={}, skip.", assignmentId);
                continue;
            }
            // effectiveDate < maxStartDate 时不允许保存
            if (effectiveDate.before(maxStartDate)) {
                String maxStartDateStr = sdf.format(maxStartDate);
                LOG.info("NewAssignmentAppendValidator: 校验不通过 billId={}, assignmentId={}, entity={}, effectiveDateLabel=[{}](fieldKey={}), effectiveDate={}, latestPrimaryStartDate={}",
                        dy.get("id"), assignmentId, entityName, effectiveDateLabel, effectiveDateKey, sdf.format(effectiveDate), maxStartDateStr);
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("%1$s应晚于或等于当前组织分配下最新主任职开始日期\"%2$s\"。",
                                "NewAssignmentAppendValidator_0", "hr-hpfs-opplugin", effectiveDateLabel, maxStartDateStr));
            }
        }
    }

    /**
     * 从实体元数据的主界面中获取字段的显示名称，找不到时回退到字段标识
     */
    private String getFieldDisplayName(String entityId, String fieldKey) {
        // Returns the key itself whenever no label can be found, so the error message always has
        // something to show.
        if (entityId == null || entityId.isEmpty() || fieldKey == null) {
            return fieldKey;
        }
        FormRoot root = FormMetadataCache.getRootControl(entityId);
        if (root == null) {
            return fieldKey;
        }
        // The list serves as a work queue: containers append their children while the index moves
        // forward, so nested controls are visited breadth-first without recursion. The first
        // FieldEdit with a matching key decides the result.
        List<Control> queue = new ArrayList<>(root.getItems());
        for (int i = 0; i < queue.size(); i++) {
            Control item = queue.get(i);
            if (item instanceof Container) {
                queue.addAll(((Container) item).getItems());
            } else if (item instanceof FieldEdit && fieldKey.equals(item.getKey())) {
                FieldEdit fieldEdit = (FieldEdit) item;
                if (fieldEdit.getDisplayName() != null) {
                    return fieldEdit.getDisplayName().getLocaleValue();
                }
                return fieldKey;
            }
        }
        return fieldKey;
    }
}
