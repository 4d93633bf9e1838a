/*
 * Assembles the change record (hpfs_chgrecord) of each personnel change bill and submits records.
 * A bill has one record, reused through the id it keeps in affrecord. Its fields come in groups,
 * before-side (bb_) and after-side (ba_): em the employee (hrpi_employee), e the employment
 * (hrpi_empentrel), a the assignment (hrpi_assignment), po the position relation
 * (hrpi_empposorgrel). bb_<group>_tid refers to the stored row and ba_<group>_tid holds its id;
 * <side>_<group>_chgtype is the side's change type. A side whose change type is set and not "0"
 * gives one paramentry: before is the stored row (none for a new row), after a copy overlaid with
 * the side's non-empty <side>_<group>_<field> values that the entity has (a type "3" assignment
 * side also takes the values the bill keeps under other names). The entry updates a
 * stored row (mode "1"), which a before side always refers to, or adds a new one (mode "0").
 * Assembly leaves the record pending (datastatus "0") until its syneffect operation takes it into
 * effect.
 */
package kd.hr.hpfs.business.domain.perchg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.business.internal.Repository.EmpposorgrelRepository;
import kd.sdk.hr.hpfs.business.utils.HRServiceUtil;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hpfs.utils.PerChgBillTplAssembleUtils;

/**
 * 事务变动记录服务
 */
public final class ChgRecordService {
    private static final Log LOG = LogFactory.getLog(ChgRecordService.class);
    private static final ChgRecordService INSTANCE = new ChgRecordService();
    private static final String CHG_RECORD = "hpfs_chgrecord";

    /**
     * Bill field groups and the entities their rows live in, in the order the entries are made.
     */
    private static final Map<String, String> GROUP_ENTITIES = new LinkedHashMap<>();

    static {
        GROUP_ENTITIES.put("em", "hrpi_employee");
        GROUP_ENTITIES.put("e", "hrpi_empentrel");
        GROUP_ENTITIES.put("a", "hrpi_assignment");
        GROUP_ENTITIES.put("po", "hrpi_empposorgrel");
    }

    public static ChgRecordService getInstance() {
        return INSTANCE;
    }

    public Map<Long, DynamicObject> assembleChgRecordForSubmit(DynamicObject[] bills) {
        return assembleChgRecord(bills, null);
    }

    /**
     * Assembles each bill's record anew, taking it from the given records, else from the store,
     * else creating it, and keeps its id in the bill's affrecord.
     */
    public Map<Long, DynamicObject> assembleChgRecord(DynamicObject[] bills, Map<Long, DynamicObject> defaultChgRecordMap) {
        HRBaseServiceHelper chgRecordHelper = new HRBaseServiceHelper(CHG_RECORD);
        Map<String, String> employeeModels = ChgUtils.getEntityAndClassify(new ArrayList<>(GROUP_ENTITIES.values()));
        Map<String, String> timelineTypes = ChgUtils.getTimelineModelTypeMap(new HashSet<>(GROUP_ENTITIES.values()));
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        Map<Long, DynamicObject> chgRecordMap = new LinkedHashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            long chgRecordId = bill.getLong("affrecord");
            DynamicObject chgRecord = defaultChgRecordMap == null ? null : defaultChgRecordMap.get(chgRecordId);
            if (chgRecord == null && chgRecordId != 0) {
                chgRecord = Arrays.stream(chgRecordHelper.loadDynamicObjectArray(new Object[]{chgRecordId})).findFirst().orElse(null);
            }
            if (chgRecord == null) {
                chgRecord = chgRecordHelper.generateEmptyDynamicObject();
                chgRecord.set("id", ORM.create().genLongId(CHG_RECORD));
            }
            chgRecord.set("billno", bill.getString("billno"));
            chgRecord.set("chgaction", bill.get("affaction_id"));
            chgRecord.set("chgcategory", bill.get("affaction.chgcategory_id"));
            chgRecord.set("effecttime", bill.getDate("b_effectivedate"));
            chgRecord.set("modifytime", new Date());
            chgRecord.set("datastatus", "0");
            chgRecord.set("errormsg", null);
            chgRecord.set("recordrevoked", Boolean.FALSE);
            chgRecord.set("billentity", bill.getDataEntityType().getName());
            chgRecord.set("billid", bill.getPkValue());
            chgRecord.getDynamicObjectCollection("paramentry").clear();
            for (Map.Entry<String, String> group : GROUP_ENTITIES.entrySet()) {
                for (String side : new String[]{"bb_", "ba_"}) {
                    assembleSide(bill, chgRecord, side + group.getKey() + "_", group.getValue(), employeeModels, timelineTypes, privacyPropJson);
                }
            }
            chgRecord.set("employee", employeeId(bill));
            bill.set("affrecord", chgRecord.getPkValue());
            chgRecordMap.put(chgRecord.getLong("id"), chgRecord);
        }
        return chgRecordMap;
    }

    private void assembleSide(DynamicObject bill, DynamicObject chgRecord, String prefix, String entityNumber,
                              Map<String, String> employeeModels, Map<String, String> timelineTypes, String privacyPropJson) {
        String chgType = bill.getString(prefix + "chgtype");
        if (HRStringUtils.isEmpty(chgType) || "0".equals(chgType)) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        long dataId = bill.getLong(prefix + "tid");
        DynamicObject stored = dataId == 0 ? null : Arrays.stream(helper.loadDynamicObjectArray(new Object[]{dataId})).findFirst().orElse(null);
        DynamicObject after = helper.generateEmptyDynamicObject();
        if (stored != null) {
            HRDynamicObjectUtils.copy(stored, after);
        } else {
            // a new row: it hangs on the record's employee and the bill's assignment, and the
            // bill's after side keeps its id
            after.set("id", dataId != 0 ? dataId : ORM.create().genLongId(entityNumber));
            if (prefix.startsWith("ba_")) {
                bill.set(prefix + "tid", after.getPkValue());
            }
            setIfEmpty(after, "employee", employeeId(bill));
            setIfEmpty(after, "assignment", bill.getLong("ba_a_tid") != 0 ? bill.getLong("ba_a_tid") : bill.getLong("bb_a_tid.id"));
        }
        for (String field : after.getDataEntityType().getAllFields().keySet()) {
            if (bill.containsProperty(prefix + field) && !HRObjectUtils.isEmpty(bill.get(prefix + field))) {
                after.set(field, bill.get(prefix + field));
            }
        }
        if ("hrpi_assignment".equals(entityNumber) && "3".equals(chgType)) {
            setAssignmentValues(bill, prefix, after);
        }
        // a before side always updates the row it refers to; an after side updates its row when stored
        boolean update = stored != null || prefix.startsWith("bb_") && dataId != 0;
        ChgUtils.buildChgRecordEntry(chgRecord.getDynamicObjectCollection("paramentry").addNew(), update ? "1" : "0",
                entityNumber, stored, after, null, employeeModels.get(entityNumber), timelineTypes.get(entityNumber), privacyPropJson);
        LOG.debug("assembled {} {} of bill {}", entityNumber, after.getPkValue(), bill.getPkValue());
    }

    /**
     * The assignment values that the bill carries under other names, as the transfer effect checks
     * them: the primary flag (after side), the employee group, the org (else the HR business unit of
     * the new position's admin org), the managing admin org, and the country (else the company area
     * of the assignment's current primary position relation).
     */
    private static void setAssignmentValues(DynamicObject bill, String prefix, DynamicObject assignment) {
        if (prefix.startsWith("ba_")) {
            assignment.set("isprimary", bill.getBoolean("ba_a_ispriassign"));
        }
        assignment.set("persongroup", bill.get(prefix + "empgroup"));
        long adminOrgBoId = bill.getLong("ba_po_adminorg.boid");
        PerChgBillTplAssembleUtils.setAssignmentOrgAndAdminOrg(bill, assignment, bill.getDynamicObject(prefix + "org"),
                bill.getDynamicObject(prefix + "manageadminorgbo"), HRServiceUtil.getHrBu(Collections.singletonList(adminOrgBoId)).get(adminOrgBoId));
        Object country = bill.get(prefix + "country");
        if (country == null) {
            QFilter primary = new QFilter("assignment", "=", assignment.getPkValue()).and(new QFilter("iscurrentdata", "=", Boolean.TRUE))
                    .and(new QFilter("isdeleted", "=", Boolean.FALSE)).and(new QFilter("isprimary", "=", "1"));
            country = Arrays.stream(EmpposorgrelRepository.load("assignment,company", new QFilter[]{primary}))
                    .findFirst().map(relation -> relation.get("company.companyarea")).orElse(null);
        }
        assignment.set("country", country);
    }

    /**
     * The bill's employee: the stored one of the before side, else the after side's.
     */
    private static long employeeId(DynamicObject bill) {
        return bill.getLong("bb_em_tid.id") != 0 ? bill.getLong("bb_em_tid.id") : bill.getLong("ba_em_tid");
    }

    private static void setIfEmpty(DynamicObject row, String field, Object value) {
        if (row.containsProperty(field) && row.get(field) == null) {
            row.set(field, value);
        }
    }

    /**
     * Saves the records through their save operation.
     */
    public OperationResult submitBills(Map<Long, DynamicObject> chgRecordMap) {
        if (chgRecordMap.isEmpty()) {
            return new OperationResult();
        }
        return ChgUtils.executeOperate(chgRecordMap.values().toArray(new DynamicObject[0]), "save");
    }

    /**
     * Loads, per candidate source entity of the mappings (entryentity_c), the rows of the
     * candidates, grouped by candidate id.
     */
    public Map<String, Map<Long, List<DynamicObject>>> getCandidateSourceEntityMap(Set<Long> candidateIds, DynamicObject[] fileMappingItems) {
        Map<String, Map<Long, List<DynamicObject>>> sourceEntityMap = new HashMap<>(16);
        for (DynamicObject fileMappingItem : fileMappingItems) {
            for (DynamicObject mapping : fileMappingItem.getDynamicObjectCollection("entryentity_c")) {
                String sourceEntity = mapping.getString("sourceentity_c.number");
                if (HRStringUtils.isEmpty(sourceEntity) || sourceEntityMap.containsKey(sourceEntity)) {
                    continue;
                }
                DynamicObject[] rows = new HRBaseServiceHelper(sourceEntity).loadDynamicObjectArray(
                        new QFilter[]{new QFilter("candidate", "in", candidateIds)});
                sourceEntityMap.put(sourceEntity, Arrays.stream(rows).collect(Collectors.groupingBy(row -> row.getLong("candidate.id"))));
            }
        }
        return sourceEntityMap;
    }

    /**
     * The target entities of every mapping, of the bill groups and of the candidate groups.
     */
    public Set<String> getAllTargetEntityNumbers(Map<Long, DynamicObject> fileMappingItemMap) {
        Set<String> entityNumbers = new HashSet<>();
        for (DynamicObject fileMappingItem : fileMappingItemMap.values()) {
            fileMappingItem.getDynamicObjectCollection("entryentity").forEach(row -> entityNumbers.add(row.getString("targetentity.number")));
            fileMappingItem.getDynamicObjectCollection("entryentity_c").forEach(row -> entityNumbers.add(row.getString("targetentity_c.number")));
        }
        entityNumbers.remove(null);
        return entityNumbers;
    }
}
