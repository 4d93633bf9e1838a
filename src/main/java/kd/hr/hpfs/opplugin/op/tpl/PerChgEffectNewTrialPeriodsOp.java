/*
 * Carries an employee's existing trial period into the change record when a change takes effect
 * and the bill meets set conditions: the effective date is now or earlier, ba_a_chgtype is "2",
 * bb_po_chgtype is "4" and the record is primary. onPreparePropertys makes sure the bill fields
 * read later are loaded. beginOperationTransaction filters the bills, then runs one batched query
 * for the trial periods linked to their bb_a_tid assignments. handleTrialPeriods then updates or
 * adds the hrpi_trialperiod row in the change record's "paramentry" collection. The change records
 * come from ChgRecordOpHelper.getChgRecords(), are matched by the bill's affrecord id and are
 * changed in place.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CommonRepository;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

/**
 * 【异动生效】员工带入试用期生命周期数据
 */
public final class PerChgEffectNewTrialPeriodsOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgEffectNewTrialPeriodsOp.class);

    /**
     * Shared helper, used only to create empty hrpi_trialperiod objects in newAfterTrialPeriods.
     */
    private static final HRBaseServiceHelper TRIAL_PERIOD_HELPER = new HRBaseServiceHelper("hrpi_trialperiod");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> propertyList = Lists.newArrayList(
                "affaction",
                "affrecord",
                //异动类型,发起部分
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
                //任职经历,子分录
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
                //单据状态
                "billstatus"
        );
        // Adding the keys here gets these fields loaded on the bills that
        // beginOperationTransaction later reads.
        e.getFieldKeys().addAll(propertyList);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        final DynamicObject[] dataEntities = args.getDataEntities();
        final int length = dataEntities.length;
        LOG.info("PerChgEffectNewTrialPeriodsOp-beginOperationTransaction:dataEntities.length{}", length);
        // An empty batch returns before the change records are fetched.
        if (length == 0) {
            return;
        }
        final Map<Long, DynamicObject> affRecordMap = ChgRecordOpHelper.getChgRecords();
        // With no change records there is nowhere to write a trial period, so the whole batch is
        // skipped.
        if (affRecordMap == null || affRecordMap.isEmpty()) {
            LOG.warn("affRecordMap is empty dataEntities.length{}", length);
            return;
        }
        // These two lists grow together: the bill at index i in beHandleBills supplies the
        // bb_a_tid id at index i.
        final List<Long> bAssignmentIds = new ArrayList<>(length);
        final List<DynamicObject> beHandleBills = new ArrayList<>(length);
        // Inside this lambda, return only skips the current bill, like continue.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            if (isHandleTransfer(dataEntity)) {
                final long affRecordId = dataEntity.getLong("affrecord");
                final DynamicObject affRecordDy = affRecordMap.get(affRecordId);
                // A bill whose affrecord has no loaded change record is left out before any query
                // is made for it.
                if (affRecordDy == null) {
                    LOG.warn("affRecordMap is empty,affRecordId：{}", affRecordId);
                    return;
                }

                // 仅处理 ba_a_chgtype 为 2、bb_po_chgtype 为 4 且为主任职的单据
                final String baAChgType = dataEntity.getString("ba_a_chgtype");
                LOG.debug("baAChgType:{}", baAChgType);
                if (!"2".equals(baAChgType)) {
                    return;
                }
                final String bbPoChgType = dataEntity.getString("bb_po_chgtype");
                final boolean bbPoIsPrimary = dataEntity.getBoolean("bb_po_isprimary");
                LOG.debug("bbPoChgType:{}.bbPoIsPrimary:{}", bbPoChgType, bbPoIsPrimary);
                // Example: ba_a_chgtype "2", bb_po_chgtype "4" and bb_po_isprimary true keeps the
                // bill. The same bill with bb_po_isprimary false is skipped.
                if (!"4".equals(bbPoChgType) || !bbPoIsPrimary) {
                    return;
                }
                beHandleBills.add(dataEntity);
                bAssignmentIds.add(dataEntity.getLong("bb_a_tid.id"));
            }
        });

        if (beHandleBills.isEmpty()) {
            LOG.warn("beHandleBills is empty dataEntities.length{}", length);
            return;
        }
        // One "in" query fetches the trial periods for every kept assignment id, instead of one
        // query per bill.
        final DynamicObject[] trialPeriodsDys = CommonRepository.query("hrpi_trialperiod", null,
                new QFilter[]{new QFilter("assignment", "in", bAssignmentIds.toArray())});
        // Keys the trial periods by assignment id. If two periods share an assignment, the merge
        // function keeps the first one returned, so toMap does not throw on the duplicate key.
        final Map<Long, DynamicObject> trialPeriodsMapping = Arrays.stream(trialPeriodsDys).collect(Collectors.toMap(item -> item.getLong("assignment.id"), item -> item, (item1, item2) -> item1));
        LOG.info("bAssignmentIds:{},trialPeriodsMapping-keySet:{}", bAssignmentIds, trialPeriodsMapping.keySet());
        // The privacy setting is read once and passed to every entry written below.
        final String privacyPropJson = ChgUtils.getPrivacyPropJson();
        beHandleBills.forEach(dataEntity -> {
            final long affRecordId = dataEntity.getLong("affrecord");
            final DynamicObject affRecord = affRecordMap.get(affRecordId);
            if (affRecord == null) {
                LOG.warn("affRecord is empty,affRecordId：{}", affRecordId);
                return;
            }
            // get returns null when the assignment has no trial period. In that case
            // handleTrialPeriods only logs.
            handleTrialPeriods(dataEntity, affRecord, trialPeriodsMapping.get(dataEntity.getLong("bb_a_tid.id")), privacyPropJson);
        });
    }

    private void handleTrialPeriods(final DynamicObject transferBill, final DynamicObject affRecord,
                                    final DynamicObject oldPeriodsDy, final String privacyPropJson) {
        LOG.debug("handleTrialPeriods-transferBill-id:{},affRecord:{}", transferBill.getLong("id"), affRecord);
        // Nothing is written unless the employee already has a trial period to carry over.
        if (oldPeriodsDy != null) {
            final DynamicObjectCollection paramEntry = affRecord.getDynamicObjectCollection("paramentry");
            final Optional<DynamicObject> trialPeriodParamEntryItemOptional = ChgUtils.getParamEntryItem(paramEntry, "hrpi_trialperiod", "0", null);
            // When no hrpi_trialperiod entry with "0" exists, orElseGet calls paramEntry.addNew,
            // which appends a new row to the change record.
            final DynamicObject trialPeriodParamEntryItem = trialPeriodParamEntryItemOptional.orElseGet(paramEntry::addNew);
            // An existing entry's after-data JSON is parsed, so values it already holds are kept.
            // Otherwise a fresh trial period is built from the bill.
            final DynamicObject newTrialPeriod = trialPeriodParamEntryItemOptional.isPresent()
                    ? CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(affRecord, trialPeriodParamEntryItem.getString("paramdataafter_tag"), "hrpi_trialperiod")
                    : newAfterTrialPeriods(transferBill);
            // Every hrpi_trialperiod field that HRObjectUtils.isEmpty finds empty on the new
            // object is copied from the old record. Values already set there win. For example,
            // with a fresh object, id, assignment, startdate and enddate stay as built and the
            // other fields come from the old period.
            final Set<String> fields = EntityMetadataCache.getDataEntityType("hrpi_trialperiod").getAllFields().keySet();
            fields.stream()
                    .filter(field -> HRObjectUtils.isEmpty(newTrialPeriod.get(field)))
                    .forEach(field -> newTrialPeriod.set(field, oldPeriodsDy.get(field)));
            // For an existing entry, the after data is rewritten and compared against the before
            // data stored on the same entry.
            if (trialPeriodParamEntryItemOptional.isPresent()) {
                final String dataAfter = ChgUtils.setDataAfter(trialPeriodParamEntryItem, newTrialPeriod, privacyPropJson);
                ChgUtils.setDataCompare(trialPeriodParamEntryItem, trialPeriodParamEntryItem.getString("paramdatabefore_tag"), dataAfter);
            } else {
                // A new entry is filled with the assignment-attach employee model and the
                // interruption-overlap timeline type.
                final String employeeModel = EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode();
                final String timelineModelType = TimelineModelTypeEnum.INTERRUPTION_OVERLAP.getType();
                ChgUtils.buildChgRecordEntry(trialPeriodParamEntryItem, "0", "hrpi_trialperiod", null, newTrialPeriod, null, employeeModel, timelineModelType, privacyPropJson);
            }
            LOG.debug("trialPeriodParamEntryItemDataId:{}", trialPeriodParamEntryItem.getLong("paramdataid"));
        }
        LOG.debug("handleTrialPeriods--oldPeriodsDy:{}", oldPeriodsDy);
    }

    /**
     * Builds the after-state trial period: a new id, linked to the ba_a_tid assignment, running
     * from b_effectivedate to the system maximum date.
     */
    private DynamicObject newAfterTrialPeriods(final DynamicObject transferBill) {
        final DynamicObject newPeriodsDy = TRIAL_PERIOD_HELPER.generateEmptyDynamicObject();
        // The assignment is an empty object that carries only the id, which is enough to reference
        // it from the trial period.
        final DynamicObject newAssignmentDy = new HRBaseServiceHelper("hrpi_assignment").generateEmptyDynamicObject();
        final long baATid = transferBill.getLong("ba_a_tid");
        newAssignmentDy.set("id", baATid);
        newPeriodsDy.set("assignment", newAssignmentDy);
        // The id is set before the merge in handleTrialPeriods, so the old record's id is never
        // copied into the new period.
        final long newTrialPeriodsId = ORM.create().genLongId("hrpi_trialperiod");
        newPeriodsDy.set("id", newTrialPeriodsId);
        newPeriodsDy.set("startdate", transferBill.getDate("b_effectivedate"));
        newPeriodsDy.set("enddate", HRDateTimeUtils.getSysMaxDate());
        return newPeriodsDy;
    }

    private boolean isHandleTransfer(final DynamicObject transferBill) {
        // Bills with a future effective date return false and are not handled in this run.
        return HRDateTimeUtils.isBeforeOrEqualNow(transferBill.getDate("b_effectivedate"));
    }
}
