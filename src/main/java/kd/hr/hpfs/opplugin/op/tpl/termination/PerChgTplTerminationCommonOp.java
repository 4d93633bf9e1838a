/*
 * Marks a terminated employee's other assignments as invalid in the change record. For bills with
 * change type "5" on a primary assignment, it loads the other non-primary, not-deleted assignments
 * under that primary assignment. For each one it appends an entry to the bill's change record
 * taken from ChgRecordOpHelper, with the start date set to the bill's effective date and the
 * status set to invalid. A first pass gathers the primary-assignment ids so one query serves the
 * whole batch, then a second pass writes the entries per bill, each from its own copy of the other
 * assignments. The records are changed in place in the shared map, and with no map stored earlier
 * in the operation nothing is done.
 */
package kd.hr.hpfs.opplugin.op.tpl.termination;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hrpi.common.enums.AssignmentStatusEnum;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

/**
 * 人员异动模板-离职异动公共插件
 */
public final class PerChgTplTerminationCommonOp extends HRDataBaseOp {
    /**
     * Logger
     */
    private static final Log LOG = LogFactory.getLog(PerChgTplTerminationCommonOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // errmsg_tag is requested in addition to all entity fields.
        args.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
        // 异常标记字段
        args.getFieldKeys().add("errmsg_tag");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        this.handleOtherAssignment(dataEntities);
    }

    /**
     * 变动类型为 5 的主任职单据，将挂在该主任职下的其他任职写入事务变动记录分录：
     * 开始日期取单据生效日期，任职状态置为无效。
     *
     * @param dataEntities 变动单集合
     */
    private void handleOtherAssignment(DynamicObject[] dataEntities) {
        // 从临时变量中获取事务变动记录
        Map<Long, DynamicObject> chgRecordMap = ChgRecordOpHelper.getChgRecords();
        // With no change records stored, there is nowhere to write entries, so no assignment query
        // is made.
        if (dataEntities == null || dataEntities.length == 0 || chgRecordMap == null || chgRecordMap.isEmpty()) {
            LOG.info("handleOtherAssignment skipped: dataEntities is null/empty or chgRecordMap is null/empty");
            return;
        }
        // 变动前主任职ID
        Set<Long> beforePrimaryAssignmentIdSet = Sets.newHashSetWithExpectedSize(16);
        for (final DynamicObject bill : dataEntities) {
            String bbAChgType = bill.getString("bb_a_chgtype");
            long beforeAssignmentId = bill.getLong("bb_a_tid.id");
            // A bill qualifies only with change type "5", a non-zero pre-change assignment id, and
            // that assignment flagged as primary. The second loop repeats this test so both passes
            // treat the same bills.
            if (HRStringUtils.equals("5", bbAChgType) && 0 != beforeAssignmentId
                    && bill.getBoolean("bb_a_ispriassign")) {
                beforePrimaryAssignmentIdSet.add(beforeAssignmentId);
            }
        }
        if (beforePrimaryAssignmentIdSet.isEmpty()) {
            LOG.info("handleOtherAssignment: no primary assignment needs invalidation, BB_A_TID is empty");
            return;
        }
        HRBaseServiceHelper assignmentServiceHelper = new HRBaseServiceHelper("hrpi_assignment");
        // 同一主任职下的其他任职
        DynamicObject[] otherAssignmentDys = assignmentServiceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("primaryassignment", "in", beforePrimaryAssignmentIdSet)
                        .and(new QFilter("isdeleted", "=", Boolean.FALSE))
                        .and(new QFilter("isprimary", "=", "0"))});
        // No other assignments under any collected primary assignment means nothing to record.
        if (otherAssignmentDys.length < 1) {
            LOG.info("handleOtherAssignment: No other assignment");
            return;
        }
        // Grouping by primaryassignment.id makes the keys match the bills' bb_a_tid.id values used
        // in the lookup below.
        Map<Long, List<DynamicObject>> otherAssignmentGroupMap = Arrays.stream(otherAssignmentDys)
                .collect(Collectors.groupingBy(
                        item -> item.getLong("primaryassignment.id")));
        // The same privacy setting goes to both the serializer and the entry builder, so the
        // before and after data are handled alike.
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        // 任职模式
        String employeeModel = EmployeeModelConfigTypeEnum.ASSIGNMENT_MODEL.getCode();
        for (final DynamicObject bill : dataEntities) {
            String bbAChgType = bill.getString("bb_a_chgtype");
            long beforeAssignmentId = bill.getLong("bb_a_tid.id");
            if (HRStringUtils.equals("5", bbAChgType) && 0 != beforeAssignmentId
                    && bill.getBoolean("bb_a_ispriassign")) {
                List<DynamicObject> otherAssignmentList = otherAssignmentGroupMap.get(beforeAssignmentId);
                // The bill's own change record is found by its affrecord id. A bill whose record
                // is not in the map is skipped.
                Long chgRecordId = bill.getLong("affrecord");
                DynamicObject chgRecord = chgRecordMap.get(chgRecordId);
                // Two bills sharing one primary assignment each get entries for the same other
                // assignments in their own records.
                if (otherAssignmentList == null || otherAssignmentList.isEmpty() || chgRecord == null) {
                    LOG.info("No other assignment");
                    continue;
                }
                DynamicObjectCollection entry = chgRecord.getDynamicObjectCollection("paramentry");
                // 开始日期取单据生效日期
                Object startDate = bill.get("b_effectivedate");
                for (DynamicObject loadedAssignment : otherAssignmentList) {
                    // Each bill changes its own copy, so a later bill sharing the primary
                    // assignment still starts from the loaded values.
                    DynamicObject otherAssignment = assignmentServiceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(loadedAssignment, otherAssignment);
                    // Serialising before the two set calls makes dataBeforeTag keep the pre-change
                    // values. Moving it below them would record the invalidated state as the
                    // before data.
                    String dataBeforeTag = CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(
                            otherAssignment, privacyPropJson);
                    DynamicObject entryItem = entry.addNew();
                    otherAssignment.set("startdate", startDate);
                    otherAssignment.set("assignmentstatus",
                            AssignmentStatusEnum.INVALID.getValue());
                    // The same modified object is passed in both assignment positions, so those
                    // values already carry the new start date and invalid status.
                    ChgUtils.buildChgRecordEntry(entryItem, "1", "hrpi_assignment", otherAssignment,
                            otherAssignment, dataBeforeTag, employeeModel, null, privacyPropJson);
                }
            }
        }
    }
}
