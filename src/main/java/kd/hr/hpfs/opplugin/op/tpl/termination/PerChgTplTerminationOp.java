/*
 * Prepares termination bills and then adds termination data to the change records that the
 * operation has cached. Before the transaction, each bill that is not yet synced gets a row in its
 * assignment entry for every stored assignment relation of its employee that the entry lacks. When
 * the transaction begins, the current rows of the sub-entities in ATTACH_ENTITY are written into
 * each cached change record, with their end date closed at the day before the effective date. An
 * outgoing person flow is also added for each non-main relation whose change action recorded an
 * incoming flow. The change-record map is read from ChgRecordOpHelper and written back after both
 * updates. processPersonFlow reads the entry completed in the first step.
 */
package kd.hr.hpfs.opplugin.op.tpl.termination;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.domain.perchg.ChgActionRepository;
import kd.hr.hpfs.business.infrastructure.client.hrpi.CommonRepository;
import kd.hr.hpfs.common.enums.FlowTypeEnum;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.hr.hpfs.business.internal.Repository.EmpposorgrelRepository;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

/**
 * 离职操作：补全单据任职经历分录，并将员工子表信息和离职流水写入变更记录
 */
public final class PerChgTplTerminationOp extends HRDataBaseOp {

    protected static final Log LOG = LogFactory.getLog(PerChgTplTerminationOp.class);

    /**
     * Sub-entities whose current row for each employee is copied into the change record;
     * getEmployeeEntityData runs one query per name.
     */
    private final static String[] ATTACH_ENTITY = new String[]{"hrpi_empcadre", "hrpi_perserlen"};

    /**
     * 加载单据全部字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Every field of the bill type is loaded because later steps read the entry, employee,
        // affrecord, date and status fields.
        args.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
        args.getFieldKeys().add("errmsg_tag");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This runs before beginOperationTransaction, so the entry rows added here are the ones
        // processPersonFlow later reads.
        setEntryBEmpposr(e.getDataEntities());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // This works on the same bill objects that were completed in
        // beforeExecuteOperationTransaction.
        setCustomParams(e.getDataEntities());
    }

    /**
     * 根据人员id查询任职经历，将单据中缺少的任职经历补充到单据任职经历分录
     */
    private void setEntryBEmpposr(DynamicObject[] bills) {
        // Collects the employees of bills that still need sync and loads all of their relations in
        // one query. It then adds a row to each bill's entry_b_emppos for every relation that the
        // entry does not yet reference.
        List<Long> employeeIds = new ArrayList<>();

        for (DynamicObject bill : bills) {
            //已同步成功的单据跳过
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(bill);
            if (!perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode()) && !perChgStatusList.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                employeeIds.add(bill.getLong("bb_em_tid.id"));
            } else {
                LOG.info("setEntryBEmpposr: bill[{}] sync status already SUCCESS/SMALLEST_SUCCESS, skip",
                        bill.getLong("id"));
            }
        }
        // When every bill is already synced, no query is made.
        if (HRCollUtil.isEmpty(employeeIds)) {
            LOG.info("setEntryBEmpposr: employeeIds is empty after filtering, skip");
            return;
        }

        DynamicObject[] empposorgrelDys = EmpposorgrelRepository.queryByEmployeeIds(employeeIds);
        // Groups the relations by employee, so two bills for the same employee share one list.
        Map<Long, List<DynamicObject>> empposorgrelMap = Arrays.stream(empposorgrelDys)
                .collect(Collectors.groupingBy(empposorgrelDy -> empposorgrelDy.getLong("employee.id")));

        // This loop covers every bill, but a bill finds a list only if some unsynced bill has the
        // same employee.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection hisEmpposorgrelItems = bill.getDynamicObjectCollection("entry_b_emppos");
            List<DynamicObject> curEmpposorgrels = empposorgrelMap.get(bill.getLong("bb_em_tid.id"));
            // An empty entry is skipped because new rows copy b_po_chgtype from the first existing
            // row.
            if (HRCollUtil.isEmpty(hisEmpposorgrelItems)) {
                LOG.warn("entry_b_emppos is null,bill id:{}", bill.getLong("id"));
                continue;
            }
            if (curEmpposorgrels == null) {
                continue;
            }
            // Keys the existing rows by the relation they reference; two rows that point to the
            // same relation would make toMap throw IllegalStateException.
            Map<Long, DynamicObject> hisEmpposorgrelMap = hisEmpposorgrelItems.stream()
                    .collect(Collectors.toMap(empposorgrel -> empposorgrel.getLong("b_po_tid.id"), empposorgrel -> empposorgrel));
            for (DynamicObject empposorgrel : curEmpposorgrels) {
                // Example: entry rows reference relations 101 and 102 while the employee has 101,
                // 102 and 103, so one row is added for 103.
                if (hisEmpposorgrelMap.get(empposorgrel.getLong("id")) == null) {
                    DynamicObject target = hisEmpposorgrelItems.addNew();
                    target.set("b_po_chgtype", hisEmpposorgrelItems.get(0).get("b_po_chgtype"));
                    buildEmpposr(empposorgrel, target);
                }
            }

        }

    }

    private void buildEmpposr(DynamicObject empposorgrel, DynamicObject target) {
        // The relation object itself becomes the row's reference, and the other fields are copied
        // one by one; contractworkplace is stored in b_po_ctrworkplace.
        target.set("b_po_tid", empposorgrel);
        target.set("b_po_assignnum", empposorgrel.get("assignment.number"));
        target.set("b_po_orgrelseq", empposorgrel.get("orgrelseq"));
        target.set("b_po_adminorg", empposorgrel.get("adminorg"));
        target.set("b_po_position", empposorgrel.get("position"));
        target.set("b_po_job", empposorgrel.get("job"));
        target.set("b_po_postype", empposorgrel.get("postype"));
        target.set("b_po_posstatus", empposorgrel.get("posstatus"));
        target.set("b_po_isprimary", empposorgrel.get("isprimary"));
        target.set("b_po_workplace", empposorgrel.get("workplace"));
        target.set("b_po_ctrworkplace", empposorgrel.get("contractworkplace"));
    }

    private void setCustomParams(DynamicObject[] bills) {
        // Unsynced bills are keyed by their affrecord change-record id. Sub-entity data is then
        // loaded, the cached records are updated, outgoing flows are added, and the map is put
        // back.
        List<Long> employeeIds = new ArrayList<>(bills.length);
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            //已同步成功的单据跳过
            List<String> perChgStatusList = PerChgStatusUtils.getStatus(bill);
            if (!perChgStatusList.contains(PerChgStatusEnum.SUCCESS.getCode()) && !perChgStatusList.contains(PerChgStatusEnum.SMALLEST_SUCCESS.getCode())) {
                employeeIds.add(bill.getLong("bb_em_tid.id"));
                // Two bills with the same affrecord keep only the later one in billMap.
                billMap.put(bill.getLong("affrecord"), bill);
            }
        }

        if (HRCollUtil.isEmpty(employeeIds)) {
            return;
        }

        // One map per sub-entity, keyed by employee id and holding only current rows.
        Map<String, Map<Long, DynamicObject>> employeeEntityDataMap = getEmployeeEntityData(employeeIds);

        //取出当前操作缓存的变更记录信息
        Map<Long, DynamicObject> chgRecordMap = ChgRecordOpHelper.getChgRecords();

        //将员工子表信息写入到变更记录单中
        updateEmployeeEntity(billMap, chgRecordMap, employeeEntityDataMap);
        //增加离职流水
        processPersonFlow(bills, chgRecordMap);

        //将修改的变更记录内容放回缓存
        ChgRecordOpHelper.setChgRecords(chgRecordMap);
    }

    /**
     * 处理人员异动流水(ChgAction)
     *
     * @param chgRecordMap 变更记录
     */
    public static void processPersonFlow(DynamicObject[] bills, Map<Long, DynamicObject> chgRecordMap) {
        // 单据主任职经历以外的任职经历id
        Set<Long> empPosOrgRelIds = new HashSet<>(16);
        // Reads entry_b_emppos, so it sees the rows that setEntryBEmpposr added. The set merges
        // ids shared by several bills so that each relation is loaded only once.
        Arrays.stream(bills).forEach(bill -> {
            long bbPoTid = bill.getLong("bb_po_tid.id");
            DynamicObjectCollection bbPoEntry = bill.getDynamicObjectCollection("entry_b_emppos");
            // A return inside forEach skips only this bill, not the method.
            if (bbPoEntry.isEmpty()) {
                return;
            }
            bbPoEntry.forEach(bbPoEntryItem -> {
                long bPoTid = bbPoEntryItem.getLong("b_po_tid.id");
                if (bbPoTid == bPoTid) {
                    return;
                }
                empPosOrgRelIds.add(bPoTid);
            });
        });
        LOG.debug("empPosOrgRelIds:{}", empPosOrgRelIds);
        if (CollectionUtils.isEmpty(empPosOrgRelIds)) {
            return;
        }

        // The loaded enddate is later overwritten in memory with the termination end date.
        DynamicObject[] empPosOrgRelDys = EmpposorgrelRepository.load(
                String.join(",", "chgaction", "assignment", "employee", "adminorg", "adminorgvid", "enddate")
                , empPosOrgRelIds);
        if (empPosOrgRelDys.length == 0) {
            LOG.warn("empPosOrgRelDys is empty");
            return;
        }

        // Relations with chgaction id 0 are dropped, and a duplicate id keeps the first value. If
        // no relation has an action, no flow can be built and the method stops.
        Map<Long, Long> empPosOrgRelChgActionIdMap = Arrays.stream(empPosOrgRelDys).filter(dy -> dy.getLong("chgaction.id") != 0)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("chgaction.id"), (v1, v2) -> v1));
        LOG.debug("empPosOrgRelChgActionIdMap:{}", empPosOrgRelChgActionIdMap);
        if (empPosOrgRelChgActionIdMap.isEmpty()) {
            return;
        }

        // All referenced actions are loaded in one call.
        DynamicObject[] chgActionDys = ChgActionRepository.getInstance()
                .loadDynamicObjectArray(empPosOrgRelChgActionIdMap.values().toArray());
        if (chgActionDys.length == 0) {
            LOG.warn("chgActionDys is empty");
            return;
        }
        Map<Long, DynamicObject> chgActionMap = Arrays.stream(chgActionDys)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));

        // Uses the same filter as empPosOrgRelChgActionIdMap, so any relation that reaches a found
        // action below also has an entry here.
        Map<Long, DynamicObject> empPosOrgRelMap = Arrays.stream(empPosOrgRelDys)
                .filter(dy -> dy.getLong("chgaction.id") != 0)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));

        // Fetched once and shared by every flow item added below.
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        Arrays.stream(bills).forEach(bill -> {
            // Bills are matched to cached change records by affrecord; a bill whose record is not
            // in the cache gets no flow.
            long chgRecordId = bill.getLong("affrecord");
            DynamicObject chgRecord = chgRecordMap.get(chgRecordId);
            if (chgRecord == null) {
                return;
            }
            DynamicObjectCollection bbPoEntry = bill.getDynamicObjectCollection("entry_b_emppos");
            if (bbPoEntry.isEmpty()) {
                return;
            }
            Date poEndDate = bill.getDate("bb_po_enddate");
            // The bill's own assignment end date takes priority. Otherwise the day before the
            // effective date is used; for example, effective day D gives end date D-1.
            Date endDate = null == poEndDate ? HRDateTimeUtils.getBeforeDay(bill.getDate("b_effectivedate")) : poEndDate;
            bbPoEntry.forEach(bbPoEntryItem -> {
                long beforeEmpPosOrgRelId = bbPoEntryItem.getLong("b_po_tid.id");
                Long chgActionId = empPosOrgRelChgActionIdMap.get(beforeEmpPosOrgRelId);
                // A row whose relation has no loaded action, such as the bill's main relation left
                // out above, gets a null id here and is skipped.
                DynamicObject chgAction = chgActionMap.get(chgActionId);
                if (null == chgAction) {
                    return;
                }
                DynamicObjectCollection empPosOrgRelEntry = chgAction.getDynamicObjectCollection("entryentity");
                // Takes any action entry whose chgobject is "1"; if several match, which one is
                // used is not fixed.
                DynamicObject target = empPosOrgRelEntry.stream()
                        .filter(it -> HRStringUtils.equals("1", it.getString("chgobject"))).findAny().orElse(null);
                if (null == target) {
                    LOG.warn("target is empty");
                    return;
                }
                // Only an action whose chosen entry recorded an IN flow gets a matching OUT flow,
                // added to the change record under that relation id.
                if (HRStringUtils.equals(FlowTypeEnum.IN.getValue(), target.getString("fowtype"))) {
                    DynamicObject empPosOrgRel = empPosOrgRelMap.get(beforeEmpPosOrgRelId);
                    DynamicObject personFlow = ChgUtils.createPersonFlow();
                    // The end date is set on the loaded relation before buildPersonFlow receives
                    // it.
                    empPosOrgRel.set("enddate", endDate);
                    ChgUtils.buildPersonFlow(personFlow, bill, empPosOrgRel, chgRecord, FlowTypeEnum.OUT.getValue());
                    ChgUtils.addPersonFlowItem(chgRecord, personFlow, beforeEmpPosOrgRelId, privacyPropJson);
                }
            });
        });
    }

    /**
     * 向变更记录中更新员工子表信息
     *
     * @param chgRecordMap 当前要操作的变更记录Map
     */
    private void updateEmployeeEntity(Map<Long, DynamicObject> billMap, Map<Long, DynamicObject> chgRecordMap, Map<String, Map<Long, DynamicObject>> employeeEntityDataMap) {
        // For each cached change record, indexes its paramentry rows by sub-entity number and
        // paramdataid. Then, for each loaded sub-entity, it either appends a new row or closes the
        // end date of the matching row.
        chgRecordMap.values().forEach(chgRecord -> {
            DynamicObjectCollection entry = chgRecord.getDynamicObjectCollection("paramentry");
            //将变更记录中dataid重复的子项去除，只取第一个
            Map<String/*子实体classNumber*/, Map<Long/*employeeEntityId*/, DynamicObject>> entryItemMap =
                    entry.stream().filter(item -> HRStringUtils.isNotEmpty(item.getString("paramchgentity.number")))
                            .collect(Collectors.groupingBy(it -> it.getString("paramchgentity.number"))).entrySet().stream()
                            .filter(it -> HRStringUtils.isNotEmpty(it.getKey()))
                            .collect(Collectors.toMap(Map.Entry::getKey, row -> row.getValue().stream()
                                    .collect(Collectors.toMap(item -> item.getLong("paramdataid"),
                                            item -> item, (n, o) -> n))));
            LOG.info("PerChgTplTerminationOp.updateEmployeeEntity");
            billMap.forEach((recordId, bill) -> {
                LOG.info("recordId : {}, bill.id : {}, bill.dataEntityType : {}",
                        recordId, bill.getLong("id"), bill.getDataEntityType());
            });
            employeeEntityDataMap.forEach((entityName, entityData) -> {
                // A sub-entity with no current row for this record's employee is left untouched.
                DynamicObject sourceDy = entityData.get(chgRecord.getLong("employee.id"));
                if (null == sourceDy) {
                    return;
                }
                Map<Long, DynamicObject> itemMap = entryItemMap.get(entityName);
                // billMap is keyed by affrecord, so this finds the bill whose affrecord equals the
                // change record id.
                DynamicObject bill = billMap.get(chgRecord.getLong("id"));
                // A missing or empty group, and a group without the source row's id, both lead to
                // a new row; only a match by paramdataid is updated in place.
                if (itemMap == null || itemMap.size() < 1) {
                    this.addNewEntryItem(bill, entry, sourceDy, entityName);
                } else {
                    DynamicObject item = itemMap.get(sourceDy.getLong("id"));
                    if (null == item) {
                        this.addNewEntryItem(bill, entry, sourceDy, entityName);
                    } else {
                        this.updateEntryItem(bill, chgRecord, item, entityName);
                    }
                }
            });
        });

    }

    private void addNewEntryItem(DynamicObject bill, DynamicObjectCollection entry, DynamicObject sourceDy, String entityName) {
        // The model type stays null when the entity has no timeline configuration.
        Map<String, String> entityAndClassify = ChgUtils.getEntityAndClassify(Lists.newArrayList(entityName));
        TimelineEntityConf timelineEntityConf = TimelineServiceHelper.queryTimelineEntityConf(entityName);
        String timelineModelType = Optional.ofNullable(timelineEntityConf).map(conf -> conf.getModelTypeEnum().getType()).orElse(null);
        DynamicObject entryItem = entry.addNew();
        // The before JSON is taken before the end date changes, so it keeps the stored value,
        // while sourceDy, passed twice below, carries the new end date.
        String dataBefore = CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(sourceDy);
        LOG.info("PerChgTplTerminationOp.addNewEntryItem bill.getId() : {}", bill.getLong("id"));
        LOG.info("PerChgTplTerminationOp.addNewEntryItem bill.getDate(PerChgTplConstants.EFFECTIVE_DATE) : {} ", bill.getDate("b_effectivedate"));
        // Closes the row at the day before the effective date; the change is made on the loaded
        // object.
        sourceDy.set("enddate", HRDateTimeUtils.addDay(bill.getDate("b_effectivedate"), -1));
        ChgUtils.buildChgRecordEntry(entryItem, "1",
                entityName, sourceDy, sourceDy, dataBefore, entityAndClassify.get(entityName), timelineModelType, null);
    }

    private void updateEntryItem(DynamicObject bill, DynamicObject chgRecord, DynamicObject entryItem, String entityName) {
        // Rebuilds the sub-entity row from the change record's stored after JSON.
        DynamicObject dy = CustomDynamicObjectJsonSerializer.parseDynamicObjectJson(chgRecord, entryItem.getString("paramdataafter_tag"), entityName);
        // Only an open end date, either null or the maximum end date, is closed; an end date
        // already set to another value is kept.
        if (dy.getDate("enddate") == null ||
                dy.getDate("enddate").getTime() == HRBaseUtils.getMaxEndDate().getTime()) {
            dy.set("enddate", HRDateTimeUtils.addDay(bill.getDate("b_effectivedate"), -1));
            entryItem.set("paramdataafter_tag", CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(dy));
            // paramdataafter keeps just the first 200 characters of the full JSON held in
            // paramdataafter_tag.
            entryItem.set("paramdataafter", StringUtils.left(entryItem.getString("paramdataafter_tag"), 200));
        }
    }

    private Map<String, Map<Long, DynamicObject>> getEmployeeEntityData(List<Long> employeeIds) {
        Map<String, Map<Long, DynamicObject>> entityDataMap = new HashMap<>(16);
        // Both filters apply together, so only current rows of the listed employees are returned.
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter currentDataFilter = new QFilter("iscurrentdata", "=", "1");
        for (String entityName : ATTACH_ENTITY) {
            DynamicObject[] attachArray = CommonRepository.query(entityName, null, new QFilter[]{employeeFilter, currentDataFilter});
            // A sub-entity with no rows gets no key, so updateEmployeeEntity never visits it. If
            // an employee has several current rows, the first one returned is kept.
            if (!HRArrayUtils.isEmpty(attachArray)) {
                //有数据
                final Map<Long, DynamicObject> attachMap = Arrays.stream(attachArray)
                        .collect(Collectors.toMap(attachData -> attachData.getLong("employee.id"),
                                attachData -> attachData, (n, o) -> n));
                entityDataMap.put(entityName, attachMap);
            }
        }
        return entityDataMap;
    }

}
