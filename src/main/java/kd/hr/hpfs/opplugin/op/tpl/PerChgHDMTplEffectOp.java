/*
 * Runs as an HR data operation on personnel change bills, in two phases. Before the transaction it
 * derives the before-side position change type and end dates from the stored position relation and
 * the effective date. It then clears assignment change types whose applied values leave the
 * assignment unchanged. Inside the transaction, for bills whose before-side assignment change type
 * is "3", it matches change records to bills by affrecord. When the new assignment starts earlier
 * than the current assignment history row, it adds a new hrpi_assignmentmag row to that record's
 * param entry. All phases read only the bill fields requested in onPreparePropertys.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.sdk.hr.hpfs.business.internal.Repository.AssignmentRepository;
import kd.sdk.hr.hpfs.business.internal.Repository.EmpposorgrelRepository;
import kd.sdk.hr.hpfs.business.utils.HRServiceUtil;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hpfs.utils.PerChgBillTplAssembleUtils;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

public final class PerChgHDMTplEffectOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgHDMTplEffectOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every bill field read anywhere in this class needs to be in this list, since the
        // operation loads only the requested properties.
        List<String> propertyList = Lists.newArrayList(
                "affaction",
                "affrecord", "bb_em_chgtype", "ba_em_chgtype", "bb_em_tid", "ba_em_tid",
                "bb_e_chgtype", "ba_e_chgtype", "ba_e_startdate", "ba_e_enddate", "bb_e_startdate", "bb_e_enddate",
                "ba_e_entrydate", "bb_e_entrydate", "b_effectivedate", "ba_e_enterprise",
                "ba_e_laborreltype", "ba_e_laborrelstatus", "bb_e_laborreltype", "bb_e_laborrelstatus",
                "bb_a_chgtype", "ba_a_chgtype", "bb_a_tid", "ba_a_tid",
                "ba_po_adminorg", "bb_po_adminorg", "ba_po_adminorgbo", "ba_po_isprimary", "bb_po_isprimary",
                "ba_po_chgtype", "bb_po_chgtype", "bb_a_startdate", "bb_a_enddate", "ba_a_startdate",
                "bb_a_country", "ba_a_country", "bb_a_org", "ba_a_org", "bb_a_manageadminorgbo", "ba_a_manageadminorgbo", "bb_a_empgroup", "ba_a_empgroup", "ba_a_ispriassign",
                "bb_po_tid", "ba_po_tid", "bb_po_assignnum", "ba_po_assignnum", "bb_po_orgrelseq", "ba_po_orgrelseq",
                "bb_po_position", "ba_po_position", "bb_po_job", "bb_po_postype", "ba_po_postype",
                "bb_po_posstatus", "ba_po_posstatus", "bb_po_startdate", "ba_po_startdate", "bb_po_enddate", "ba_po_enddate",
                "bb_po_workplace", "ba_po_workplace", "bb_po_ctrworkplace", "ba_po_ctrworkplace","bb_po_job","ba_po_job","billstatus"
        );
        e.getFieldKeys().addAll(propertyList);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // Both steps edit the bill in memory before the transaction starts. checkAssignmentChgType
        // can set bb_a_chgtype to null, and beginOperationTransaction only handles bills whose
        // bb_a_chgtype is still "3", so this order decides which bills get new history rows.
        setBPoChgType(e.getDataEntities());
        checkAssignmentChgType(e.getDataEntities());
    }


    /**
     * 1.筛选任职经历变动类型为3的单据，按 affrecord 匹配异动记录
     * 2.在员工的任职经历记录中，找出包含变动后开始日期的记录
     * 3.创建新的任职经历记录并生成对应的异动分录
     *
     * @param args 当前操作的单据数据
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        long startTime = System.currentTimeMillis();

        // When several bills share an affrecord, groupByAffRecord keeps the first in array order,
        // so the later bills are never matched to a change record below.
        DynamicObject[] dataEntities = args.getDataEntities();
        // 防止 affrecord 数据重复导致 Collectors.toMap 报错
        Map<Long, DynamicObject> groupByAffRecord = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(bill -> bill.getLong("affrecord"), bill -> bill, (v1, v2) -> v1));

        // Ids come only from bills whose before-side assignment change type is "3". History rows
        // for all of them are loaded in one query, and that query runs even when the set is empty.
        Set<Long> assignmentIds = Arrays.stream(dataEntities)
                .filter(bill -> HRStringUtils.equals("3", bill.getString("bb_a_chgtype")))
                .map(bill -> bill.getLong("bb_a_tid.id"))
                .collect(Collectors.toSet());

        HRBaseServiceHelper assignmentMagHelper = new HRBaseServiceHelper("hrpi_assignmentmag");
        DynamicObject[] assignmentMagDys = assignmentMagHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("assignment", "in", assignmentIds)});

        // Rows are regrouped by assignment because the match below starts from the bill's
        // before-side assignment, so another assignment of the same employee never supplies them.
        Map<Long, List<DynamicObject>> assignmentMagDyGroupByAssignmentId = Arrays.stream(assignmentMagDys)
                .collect(Collectors.groupingBy(dy -> dy.getLong("assignment.id")));

        // A record is handled only if its id equals some bill's affrecord.
        Map<Long, DynamicObject> chgRecords = ChgRecordOpHelper.getChgRecords();

        // Read once and reused for every entry built in the loop.
        String privacyPropJson = ChgUtils.getPrivacyPropJson();

        chgRecords.forEach((chgRecordId, chgRecord) -> {
            DynamicObject bill = groupByAffRecord.get(chgRecordId);
            // The "3" check is repeated because chgRecords can hold records for bills that
            // contributed no assignment ids.
            if(bill == null || !"3".equals(bill.getString("bb_a_chgtype"))){
                return;
            }
            long bbAssignmentId = bill.getLong("bb_a_tid.id");
            List<DynamicObject> allAssignmentMagDys = assignmentMagDyGroupByAssignmentId.get(bbAssignmentId);
            if (allAssignmentMagDys == null || allAssignmentMagDys.size() == 0) {
                LOG.info("allAssignmentMagDys-is-empty,chgRecordId:{},bbAssignmentId:{}",chgRecordId,bbAssignmentId);
                return;
            }

            // The current row is the first one with assignmentstatus "1" and iscurrentdata true.
            // If several qualify, list order decides.
            DynamicObject currAssignmentMag = allAssignmentMagDys.stream()
                    .filter(dy -> "1".equals(dy.getString("assignmentstatus")) && dy.getBoolean("iscurrentdata"))
                    .findFirst().orElse(null);
            if (currAssignmentMag == null) {
                LOG.info("currAssignmentMag-is-null,chgRecordId:{},bbAssignmentId:{}",chgRecordId,bbAssignmentId);
                return;
            }

            DynamicObjectCollection paramEntry = chgRecord.getDynamicObjectCollection("paramentry");
            for (DynamicObject paramEntryItem : paramEntry) {
                // Only hrpi_assignment entries with paramchgmode "1" are expanded. Their
                // after-side JSON is parsed into an hrpi_assignment object, which supplies the new
                // start date and the fields that buildAssignmentMagDy overlays.
                if ("hrpi_assignment".equals(paramEntryItem.getString("paramchgentity.number")) && "1".equals(paramEntryItem.getString("paramchgmode"))) {
                    DynamicObject afterAssignmentDy = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, paramEntryItem.getString("paramdataafter_tag"), "hrpi_assignment");
                    Date baAStartDate = afterAssignmentDy.getDate("startdate");
                    // Goes on only when the new start is strictly earlier than the current row's
                    // start. For example, with the current start at day 10, a new start of day 10
                    // or later is skipped, while day 5 continues.
                    if (baAStartDate == null || !baAStartDate.before(currAssignmentMag.getDate("startdate"))) {
                        continue;
                    }
                    // Finds the first history row whose inclusive startdate–enddate range holds
                    // the new start. With rows covering days 1–7 and 8–9, a new start of day 5
                    // picks the first row. If no row covers it, nothing is built for this entry.
                    DynamicObject coveringAssignmentMag = allAssignmentMagDys.stream()
                            .filter(dy -> baAStartDate.compareTo(dy.getDate("startdate")) >= 0 && baAStartDate.compareTo(dy.getDate("enddate")) <= 0)
                            .findFirst().orElse(null);

                    if (coveringAssignmentMag == null) {
                        continue;
                    }

                    // The new row copies the current row but spans from the new start to the
                    // covering row's end, which is day 5 to day 7 in the example above.
                    Date endDate = coveringAssignmentMag.getDate("enddate");
                    DynamicObject newAfterAssignmentMagDy = assignmentMagHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(currAssignmentMag, newAfterAssignmentMagDy);
                    newAfterAssignmentMagDy.set("startdate", baAStartDate);
                    newAfterAssignmentMagDy.set("enddate", endDate);

                    LOG.info("newAfterAssignmentMagDy-chgRecordId:{},startdate:{},enddate:{},afterAssignmentDy:{}",chgRecordId,baAStartDate,endDate,afterAssignmentDy );
                    // 字段映射
                    buildAssignmentMagDy(newAfterAssignmentMagDy, afterAssignmentDy);
                    LOG.info("newAfterAssignmentMagDy-newAfterAssignmentMagDy:{}",newAfterAssignmentMagDy);
                    String employeeModel = EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode();
                    String timelineModelType = TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP.getType();
                    // The new row is passed as the only non-null object argument and goes onto the
                    // same param entry item, under entity hrpi_assignmentmag.
                    ChgUtils.buildChgRecordEntry(paramEntryItem, "0",
                            "hrpi_assignmentmag", null, newAfterAssignmentMagDy,
                            null, employeeModel, timelineModelType, privacyPropJson);
                }
            }
        });

        LOG.info("####PerChgHDMTplEffectOp.beginOperationTransaction-cost1:{} ms", (System.currentTimeMillis() - startTime));
    }

    /**
     * 校验任职记录变动类型
     * 如果变动后的值与原值相同，重置变动类型。
     */
    private void checkAssignmentChgType(DynamicObject[] dataEntities) {
        // 前置数据: 单据数据, 查一遍任职记录  hrpi_assignment
        // 收集数据
        Set<Long> assignmentIdSet = new HashSet<>();
        // The before-side id is read through the bb_a_tid reference's id, while the after side
        // reads ba_a_tid directly as a long. An id of 0 is skipped on both sides.
        for (DynamicObject bill : dataEntities) {
            if (HRStringUtils.equals("3", bill.getString("bb_a_chgtype"))) {
                long beforeAssignmentId = bill.getLong("bb_a_tid.id");
                if (beforeAssignmentId != 0) {
                    assignmentIdSet.add(beforeAssignmentId);
                }
            }
            if (HRStringUtils.equals("3", bill.getString("ba_a_chgtype"))) {
                long afterAssignmentId = bill.getLong("ba_a_tid");
                if (afterAssignmentId != 0) {
                    assignmentIdSet.add(afterAssignmentId);
                }
            }
        }

        // Returning here skips all three queries when no bill has a type-"3" assignment side.
        if (assignmentIdSet.isEmpty()) {
            return;
        }

        DynamicObject[] assignmentDys = AssignmentRepository.loadDynamicObjectArray(assignmentIdSet);

        Map<Long, DynamicObject> assignmentMap = Arrays.stream(assignmentDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));

        // Collects the boid of each bill's after-side position admin org, which is also the
        // hrBuMap key in applyAndCheckAssignmentChgType. Bills without one add nothing.
        List<Long> baPoAdminOrgBoIds = Arrays.stream(dataEntities)
                .map(bill -> bill.getDynamicObject("ba_po_adminorg"))
                .filter(Objects::nonNull)
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toList());

        Map<Long, DynamicObject> hrBuMap = HRServiceUtil.getHrBu(baPoAdminOrgBoIds);

        String select = String.join(",","assignment","company");
        // Reads only current, undeleted, primary position relations. Each maps its assignment id
        // to the company's companyarea id, and the first relation wins for an assignment. That
        // area is the fallback country.
        QFilter filter = new QFilter("assignment.id","in",assignmentIdSet)
                .and(new QFilter("iscurrentdata","=",Boolean.TRUE)
                .and(new QFilter("isdeleted","=",Boolean.FALSE))
                .and(new QFilter("isprimary","=","1")));
        DynamicObject[] companyAreas = EmpposorgrelRepository.load(select, new QFilter[]{filter});

        Map<Long, Long> companyAreaMap = Arrays.stream(companyAreas)
                .collect(Collectors.toMap(it ->
                                it.getLong("assignment.id"),
                        it -> it.getLong("company.companyarea.id"),
                        (oldValue, newValue) -> oldValue));

        // The loaded assignment objects are changed in place. If a bill's before and after ids are
        // equal, the after check starts from values the before check has already written.
        for (DynamicObject bill : dataEntities) {
            if (HRStringUtils.equals("3", bill.getString("bb_a_chgtype"))) {
                long beforeAssignmentId = bill.getLong("bb_a_tid.id");
                DynamicObject assignment = assignmentMap.get(beforeAssignmentId);
                if (assignment != null) {
                    applyAndCheckAssignmentChgType(bill, assignment, true, beforeAssignmentId, hrBuMap, companyAreaMap);
                }
            }
            if (HRStringUtils.equals("3", bill.getString("ba_a_chgtype"))) {
                long afterAssignmentId = bill.getLong("ba_a_tid");
                DynamicObject assignment = assignmentMap.get(afterAssignmentId);
                if (assignment != null) {
                    applyAndCheckAssignmentChgType(bill, assignment, false, afterAssignmentId, hrBuMap, companyAreaMap);
                }
            }
        }
    }

    /**
     * 处理单据上的异动值并与原记录比较，相同则清空异动值
     */
    private void applyAndCheckAssignmentChgType(DynamicObject bill, DynamicObject assignment, boolean isBefore,
            long assignmentId, Map<Long, DynamicObject> hrBuMap, Map<Long, Long> companyAreaMap) {
        String chgtypeField = isBefore ? "bb_a_chgtype" : "ba_a_chgtype";
        String countryField = isBefore ? "bb_a_country" : "ba_a_country";
        String orgField = isBefore ? "bb_a_org" : "ba_a_org";
        String manageAdminOrgField = isBefore ? "bb_a_manageadminorgbo" : "ba_a_manageadminorgbo";
        String empGroupField = isBefore ? "bb_a_empgroup" : "ba_a_empgroup";

        // 保存原值用于比较
        boolean oldIsPrimary = assignment.getBoolean("isprimary");
        long oldOrgId = assignment.getLong("org.id");
        long oldAdminOrgId = assignment.getLong("adminorg.id");
        long oldCountryId = assignment.getLong("country.id");
        long oldPersonGroupId = assignment.getLong("persongroup.id");

        // 应用变动后的值
        if(!isBefore){
            assignment.set("isprimary", bill.getBoolean("ba_a_ispriassign"));
        }
        assignment.set("persongroup", bill.get(empGroupField));
        assignment.set("country", bill.get(countryField));

        DynamicObject orgDy = bill.getDynamicObject(orgField);
        DynamicObject manageAdminOrgDy = bill.getDynamicObject(manageAdminOrgField);
        // A bill without an after-side admin org looks up key 0 in hrBuMap.
        long baPoAdminOrgBoId = Optional.ofNullable(bill.getDynamicObject("ba_po_adminorg")).map(dy -> dy.getLong("boid")).orElse(0L);
        DynamicObject hrBuOrg = hrBuMap.get(baPoAdminOrgBoId);
        PerChgBillTplAssembleUtils.setAssignmentOrgAndAdminOrg(bill, assignment, orgDy, manageAdminOrgDy, hrBuOrg);

        // When the bill has no country, the company-area id from companyAreaMap is used, and that
        // entry may itself be absent.
        if (null == bill.get(countryField)){
            assignment.set("country", companyAreaMap.get(assignmentId));
        }

        // 与修改前的值对比
        if (
                (assignment.getBoolean("isprimary") == oldIsPrimary) &&   // 是否主任职
                        (assignment.getLong("org.id") == oldOrgId) &&             // 分部
                        (assignment.getLong("adminorg.id") == oldAdminOrgId) &&   // 行政组织
                        (assignment.getLong("country.id") == oldCountryId) &&     // 国家/地区
                        (assignment.getLong("persongroup.id") == oldPersonGroupId) // 员工组
        ) {
            // 所有字段都与修改前的值一致，则重置异动类型
            bill.set(chgtypeField, null);
            LOG.info("Reset {} is null, id:{}", chgtypeField, bill.get("id"));
        }
    }


    /**
     * 生成新的任职经历数据，使用变动后任职记录中有值的字段进行覆盖
     */
    private void buildAssignmentMagDy(DynamicObject newAfterAssignmentMagDy, DynamicObject afterAssignmentDy) {
        // A fresh id replaces whatever id was copied over from currAssignmentMag.
        newAfterAssignmentMagDy.set("id", ORM.create().genLongId("hrpi_assignmentmag"));
        // 有值的情况下才做覆盖处理
        if (afterAssignmentDy.get("country") != null) {
            newAfterAssignmentMagDy.set("country", afterAssignmentDy.get("country"));
        }

        if (afterAssignmentDy.get("persongroup") != null) {
            newAfterAssignmentMagDy.set("persongroup", afterAssignmentDy.get("persongroup"));
        }

        if (afterAssignmentDy.get("adminorg") != null) {
            newAfterAssignmentMagDy.set("adminorg", afterAssignmentDy.get("adminorg"));
        }

        if (afterAssignmentDy.get("orgtype") != null) {
            newAfterAssignmentMagDy.set("orgtype", afterAssignmentDy.get("orgtype"));
        }

        if (afterAssignmentDy.get("org") != null) {
            newAfterAssignmentMagDy.set("org", afterAssignmentDy.get("org"));
        }
    }

    /**
     * Sets bb_po_chgtype and ba_po_enddate from the stored relation start date, the bill's
     * effective date and bb_po_enddate, for bills that have a matching position relation.
     */
    private void setBPoChgType(DynamicObject[] dataEntities) {
        // 前置条件: 单据数据
        // 收集数据
        Map<Integer, List<Long>> orgRelSeqMap = new HashMap<>();
        for (DynamicObject bill : dataEntities) {
            // 任职关系序号 OrgRelSeq
            int orgRelSeq = bill.getInt("bb_po_orgrelseq");
            // 任职记录ID
            long assignmentId = bill.getLong("bb_a_tid.id");
            // Ids are grouped by sequence so getEmpposorgrel runs one query per distinct sequence
            // instead of one per bill.
            List<Long> assignmentIds = orgRelSeqMap.computeIfAbsent(orgRelSeq, value -> new ArrayList<>());
            assignmentIds.add(assignmentId);
        }

        if (orgRelSeqMap.size() > 0) {
            // 数据按任职关系序号分组，一个序号可能包含多个任职记录
            Map<String, DynamicObject> empposorgrelMap = getEmpposorgrel(orgRelSeqMap);
            // 逻辑处理
            for (DynamicObject bill : dataEntities) {
                // The key must be built exactly as in getEmpposorgrel: the assignment id text
                // directly followed by the sequence text. Bills without a matching relation are
                // left unchanged.
                String key = bill.getString("bb_a_tid.id") + bill.getString("bb_po_orgrelseq");
                DynamicObject empPosOrgRel = empposorgrelMap.get(key);
                if (HRObjectUtils.isEmpty(empPosOrgRel)) {
                    LOG.warn("empPosOrgRel is null ,billid:{}", bill.getString("id"));
                    continue;
                }

                Date poEndDate = bill.getDate("bb_po_enddate");
                Date poStartDate = empPosOrgRel.getDate("startdate");
                Date effectiveDate = bill.getDate("b_effectivedate");
                LOG.debug("setBPoChgType#poStartDate:{}.poEndDate:{} endDate:{},effectiveDate:{}", poStartDate, poEndDate, effectiveDate);

                // When bb_po_enddate is empty, the end date is derived. An effective date equal to
                // the start gives the start, a later one gives the day before the effective date,
                // and an earlier one gives the start. For example, start day 10 and effective day
                // 15 give day 14. A filled bb_po_enddate is used as is.
                final Date endDate;
                // 结束日期为空时，根据生效日期与开始日期的关系推算结束日期
                if (null == poEndDate && effectiveDate.equals(poStartDate)) {
                    endDate = poStartDate;
                } else if (null == poEndDate && effectiveDate.after(poStartDate)) {
                    endDate = HRDateTimeUtils.getBeforeDay(effectiveDate);
                } else if (null == poEndDate && effectiveDate.before(poStartDate)) {
                    endDate = poStartDate;
                }else{
                    endDate = poEndDate;
                }
                
                // For example, a filled end of day 8 against a relation start of day 10 sets
                // bb_po_chgtype to "0".
                if (HRDateTimeUtils.dayBefore(endDate, poStartDate)) {
                    bill.set("bb_po_chgtype", "0");
                }

                String afterPoChgType = bill.getString("ba_po_chgtype");

                // For example, start day 10 with effective day 8 sets ba_po_enddate to day 9 and
                // the before side to "0". An effective day of 10 or later clears ba_po_enddate.
                if (HRStringUtils.equals(afterPoChgType, "2")) {
                    // 生效日期早于开始日期时，结束日期设为开始日期前一天，否则清空结束日期
                    if (HRDateTimeUtils.dayBefore(effectiveDate, poStartDate)) {
                        bill.set("bb_po_chgtype", "0");
                        Date baPoEndDate = Optional.ofNullable(poStartDate).map(date -> HRDateTimeUtils.addDays(-1, date)).orElse(null);
                        LOG.debug("set ba_po_enddate is {}", baPoEndDate);
                        bill.set("ba_po_enddate", baPoEndDate);
                    } else {
                        LOG.debug("set ba_po_enddate is null");
                        bill.set("ba_po_enddate", null);
                    }
                }

            }
        }
    }

    /**
     * Runs one query per sequence, limited to the ids collected for it. Each relation is keyed by
     * its assignment id text followed by its orgrelseq text, and a later relation with the same
     * key replaces an earlier one.
     */
    private Map<String, DynamicObject> getEmpposorgrel(Map<Integer, List<Long>> orgRelseqMap) {
        Map<String, DynamicObject> empposorgrelMap = new HashMap<>(orgRelseqMap.size());
        for (Map.Entry<Integer, List<Long>> entry : orgRelseqMap.entrySet()) {
            DynamicObject[] empposorgrels = EmpposorgrelRepository
                    .queryByAssignmentIds(entry.getValue(), entry.getKey(), "startdate,assignment,orgrelseq");
            for (DynamicObject empposorgrel : empposorgrels) {
                String key = empposorgrel.getString("assignment.id") + empposorgrel.getString("orgrelseq");
                empposorgrelMap.put(key, empposorgrel);
            }
        }
        return empposorgrelMap;
    }

}
