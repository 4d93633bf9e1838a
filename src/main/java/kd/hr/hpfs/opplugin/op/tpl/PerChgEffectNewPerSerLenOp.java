/*
 * Runs when a bill takes effect. It handles only bills whose effective date has arrived, whose new
 * assignment change type is "2", and whose original org relation is primary with change type "4".
 * For each such bill it finds the hrpi_perserlen record of the old assignment. It then appends two
 * entries to the paramentry of the bill's change record, which comes from ChgRecordOpHelper. The
 * first entry creates a new service-length record on the new assignment, copied from the old one.
 * The second updates the old record's end date to the day before the effective date, but never
 * earlier than its start date. All changes are made on in-memory objects and recorded as
 * change-record entries.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CommonRepository;
import kd.sdk.hr.hpfs.business.config.service.IDevParamConfigService;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

/**
 * 工单生效时，对任职变动类型为2、原主组织关系变动类型为4的工单，
 * 将原工龄记录的结束日期更新为生效日期前一天（不早于其开始日期），并新建继承原工龄数据的工龄记录。
 */
public final class PerChgEffectNewPerSerLenOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgEffectNewPerSerLenOp.class);

    /**
     * This is a shared static helper, used only to create empty hrpi_perserlen objects.
     */
    private static final HRBaseServiceHelper PER_SER_LEN_HELPER = new HRBaseServiceHelper("hrpi_perserlen");


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the before (bb_) and after (ba_) fields this plugin and the change utilities
        // read from each bill.
        List<String> propertyList = Lists.newArrayList(
                "affaction",
                "affrecord",
                "bb_em_chgtype",
                "ba_em_chgtype",
                "bb_em_tid",
                "ba_em_tid",
                "bb_e_chgtype",
                "ba_e_chgtype",
                "ba_e_startdate",
                "ba_e_enddate",
                "bb_e_startdate",
                "bb_e_enddate",
                "ba_e_entrydate",
                "bb_e_entrydate",
                "b_effectivedate",
                "ba_e_enterprise",
                "ba_e_laborreltype",
                "ba_e_laborrelstatus",
                "bb_e_laborreltype",
                "bb_e_laborrelstatus",
                "bb_a_chgtype",
                "ba_a_chgtype",
                "bb_a_tid",
                "ba_a_tid",
                "ba_po_adminorg",
                "bb_po_adminorg",
                "ba_po_isprimary",
                "bb_po_isprimary",
                "ba_po_chgtype",
                "bb_po_chgtype",
                "bb_a_startdate",
                "bb_a_enddate",
                "ba_a_startdate",
                "bb_a_country",
                "ba_a_country",
                "bb_po_tid",
                "ba_po_tid",
                "bb_po_assignnum",
                "ba_po_assignnum",
                "bb_po_orgrelseq",
                "ba_po_orgrelseq",
                "bb_po_position",
                "ba_po_position",
                "bb_po_job",
                "bb_po_postype",
                "ba_po_postype",
                "bb_po_posstatus",
                "ba_po_posstatus",
                "bb_po_startdate",
                "ba_po_startdate",
                "bb_po_enddate",
                "ba_po_enddate",
                "bb_po_workplace",
                "ba_po_workplace",
                "bb_po_ctrworkplace",
                "ba_po_ctrworkplace",
                "bb_po_job",
                "ba_po_job",
                "billstatus");
        e.getFieldKeys().addAll(propertyList);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        int length = dataEntities.length;
        LOG.info("PerChgHDMTplEffectOp-beginOperationTransaction:dataEntities.length{}", length);
        // These are change records keyed by id, obtained through ChgRecordOpHelper. When the map
        // is null or empty, no bill is processed and only the warning at the end is logged.
        Map<Long, DynamicObject> affRecordMap = ChgRecordOpHelper.getChgRecords();
        if (affRecordMap != null && !affRecordMap.isEmpty()) {
            List<Long> bAssignmentIds = new ArrayList<>(length);
            List<DynamicObject> beHandleBills = new ArrayList<>(length);
            Arrays.stream(dataEntities).forEach(dataEntity -> {
                // Bills whose effective date is still in the future are skipped entirely.
                if (isHandleTransfer(dataEntity)) {
                    long affRecordId = dataEntity.getLong("affrecord");
                    DynamicObject affRecordDy = affRecordMap.get(affRecordId);
                    // A bill whose affrecord is not in the map is skipped, because its entries
                    // would have nowhere to go.
                    if (affRecordDy == null) {
                        LOG.warn("affRecordMap is empty,affRecordId：{}", affRecordId);
                        return;
                    }
                    // 仅处理任职变动类型为2的工单
                    String baAChgType = dataEntity.getString("ba_a_chgtype");
                    LOG.debug("baAChgType:{}", baAChgType);
                    if (!"2".equals(baAChgType)) {
                        return;
                    }
                    // 仅处理原组织关系变动类型为4且为主关系的工单
                    String bbPoChgType = dataEntity.getString("bb_po_chgtype");
                    boolean bbPoIsPrimary = dataEntity.getBoolean("bb_po_isprimary");
                    LOG.debug("bbPoChgType:{},bbPoIsPrimary:{}", bbPoChgType, bbPoIsPrimary);
                    if (!"4".equals(bbPoChgType) || !bbPoIsPrimary) {
                        return;
                    }
                    beHandleBills.add(dataEntity);
                    // The old assignment id is collected so all service-length records can be
                    // fetched in one query.
                    bAssignmentIds.add(dataEntity.getLong("bb_a_tid.id"));
                }
            });
            if (beHandleBills.isEmpty()) {
                LOG.warn("beHandleBills is empty dataEntities.length{}", length);
                return;
            }
            // 查询原任职对应的工龄记录
            DynamicObject[] perSerLenDys = CommonRepository.query("hrpi_perserlen", null,
                    new QFilter[]{new QFilter("assignment", "in", bAssignmentIds.toArray())});
            // If several service-length records share an assignment, the merge function keeps the
            // first one the query returned.
            Map<Long, DynamicObject> perSerLenMapping = Arrays.stream(perSerLenDys).collect(Collectors.toMap(item -> item.getLong("assignment.id"), item -> item, (item1, item2) -> item1));
            LOG.info("bAssignmentIds:{},perSerLenMapping-keySet:{}", bAssignmentIds, perSerLenMapping.keySet());
            // This is a configuration value. Only the exact value "startdate" makes the new record
            // start on the bill's effective date; any other value, including null, keeps the old
            // record's start date.
            String perSerLenStartDateField = IDevParamConfigService.getInstance().queryBusinessValueByBusinessKey("perserlen_startdate_field");
            LOG.info("perSerLenStartDateField:{}", perSerLenStartDateField);
            // The privacy property JSON is read once and reused for every entry built in this
            // batch.
            String privacyPropJson = ChgUtils.getPrivacyPropJson();
            beHandleBills.forEach(dataEntity -> {
                long affRecordId = dataEntity.getLong("affrecord");
                DynamicObject affRecord = affRecordMap.get(affRecordId);
                // The new record must be built before the update step. newAfterPerSerLenDy copies
                // the old record's enddate, and handleUpdatePerSerLenDys then overwrites that
                // date. Swapping the two calls would give the new record the shortened end date.
                handleNewPerSerLenDys(dataEntity, affRecord, perSerLenMapping.get(dataEntity.getLong("bb_a_tid.id")), perSerLenStartDateField, privacyPropJson);
                handleUpdatePerSerLenDys(dataEntity, affRecord, perSerLenMapping.get(dataEntity.getLong("bb_a_tid.id")), privacyPropJson);
            });
            return;
        }
        LOG.warn("affRecordMap is empty dataEntities.length{}", length);
    }

    /**
     * When there is no old record, no update entry is added. handleNewPerSerLenDys has already
     * logged this case.
     */
    private void handleUpdatePerSerLenDys(DynamicObject transferBill, DynamicObject affRecord, DynamicObject oldPerSerLenDy, String privacyPropJson) {
        if (oldPerSerLenDy != null) {
            DynamicObjectCollection entry = affRecord.getDynamicObjectCollection("paramentry");
            DynamicObject newEntryItem = entry.addNew();
            // The before-image is captured before enddate is changed, so dataBefore holds the
            // original end date.
            String dataBefore = ChgUtils.setDataBefore(newEntryItem, oldPerSerLenDy, privacyPropJson);
            // The cutoff is the day before the effective date. For example, an effective day 10
            // gives a cutoff of day 9. An old record starting on day 12 then ends on day 12
            // instead, so its end never precedes its start.
            Date updateEndDate = HRDateTimeUtils.addDays(-1, transferBill.getDate("b_effectivedate"));
            Date startDate = oldPerSerLenDy.getDate("startdate");
            if (startDate.after(updateEndDate)) {
                oldPerSerLenDy.set("enddate", startDate);
            } else {
                oldPerSerLenDy.set("enddate", updateEndDate);
            }
            String employeeModel = EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode();
            String timelineModelType = TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP.getType();
            // The entry is built with operation "1" and the modified old record, while the earlier
            // dataBefore carries the pre-change values.
            ChgUtils.buildChgRecordEntry(newEntryItem, "1", "hrpi_perserlen", oldPerSerLenDy,
                    oldPerSerLenDy, dataBefore, employeeModel, timelineModelType, privacyPropJson);
        }
    }

    private void handleNewPerSerLenDys(DynamicObject transferBill, DynamicObject affRecord, DynamicObject oldPerSerLenDy, String perSerLenStartDateField, String privacyPropJson) {
        if (oldPerSerLenDy == null) {
            LOG.warn("oldPerSerLenDy is null,perSerLenStartDateField:{}", perSerLenStartDateField);
            return;
        }
        DynamicObjectCollection entry = affRecord.getDynamicObjectCollection("paramentry");
        // addNew appends to the change record's paramentry collection in place. Each handled bill
        // adds one entry here and one in the update step.
        DynamicObject newEntryItem = entry.addNew();
        DynamicObject newPerSerLenDy = newAfterPerSerLenDy(transferBill, oldPerSerLenDy, perSerLenStartDateField);
        String employeeModel = EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode();
        String timelineModelType = TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP.getType();
        // The entry is built with operation "0" and no before object or before data, because the
        // record has no prior version.
        ChgUtils.buildChgRecordEntry(newEntryItem, "0", "hrpi_perserlen", null,
                newPerSerLenDy, null, employeeModel, timelineModelType, privacyPropJson);
    }

    private DynamicObject newAfterPerSerLenDy(DynamicObject transferBill, DynamicObject oldPerSerLenDy, String perSerLenStartDateField) {
        // 新的工龄表
        DynamicObject newPerSerLenDy = PER_SER_LEN_HELPER.generateEmptyDynamicObject();
        // The assignment reference is an empty hrpi_assignment object carrying only the new
        // assignment id, ba_a_tid.
        long baATid = transferBill.getLong("ba_a_tid");
        DynamicObject newAssignmentDy = new HRBaseServiceHelper("hrpi_assignment").generateEmptyDynamicObject();
        newAssignmentDy.set("id", baATid);
        newPerSerLenDy.set("assignment", newAssignmentDy);
        // The new record gets a fresh id generated by the ORM for hrpi_perserlen.
        long newPerSerLenId = ORM.create().genLongId("hrpi_perserlen");
        newPerSerLenDy.set("id", newPerSerLenId);
        if (HRStringUtils.equals(perSerLenStartDateField, "startdate")) {
            Date effectiveDate = transferBill.getDate("b_effectivedate");
            newPerSerLenDy.set("startdate", effectiveDate);
        } else {
            newPerSerLenDy.set("startdate", oldPerSerLenDy.getDate("startdate"));
        }
        // 其他属性继承于原工龄表
        newPerSerLenDy.set("firstjoincomdate", oldPerSerLenDy.get("firstjoincomdate"));
        newPerSerLenDy.set("joincomdate", oldPerSerLenDy.get("joincomdate"));
        newPerSerLenDy.set("employee", oldPerSerLenDy.get("employee"));
        newPerSerLenDy.set("description", oldPerSerLenDy.get("description"));
        // This copies the old end date, which is still unchanged because this method runs before
        // handleUpdatePerSerLenDys.
        newPerSerLenDy.set("enddate", oldPerSerLenDy.getDate("enddate"));
        newPerSerLenDy.set("comsercount", oldPerSerLenDy.get("comsercount"));
        newPerSerLenDy.set("adjustcomtime", oldPerSerLenDy.get("adjustcomtime"));
        newPerSerLenDy.set("joinworktime", oldPerSerLenDy.get("joinworktime"));
        newPerSerLenDy.set("adjustworktime", oldPerSerLenDy.get("adjustworktime"));
        newPerSerLenDy.set("workyear", oldPerSerLenDy.get("workyear"));
        newPerSerLenDy.set("socialworkage", oldPerSerLenDy.get("socialworkage"));
        newPerSerLenDy.set("adjustworkage", oldPerSerLenDy.get("adjustworkage"));
        newPerSerLenDy.set("comserviceadjyear", oldPerSerLenDy.get("comserviceadjyear"));
        newPerSerLenDy.set("comserviceyear", oldPerSerLenDy.get("comserviceyear"));
        newPerSerLenDy.set("iscontinueserviceyear", oldPerSerLenDy.get("iscontinueserviceyear"));
        return newPerSerLenDy;
    }

    private boolean isHandleTransfer(DynamicObject transferBill) {
        // The check is true when the effective date is on or before the current time.
        return HRDateTimeUtils.isBeforeOrEqualNow(transferBill.getDate("b_effectivedate"));
    }
}
