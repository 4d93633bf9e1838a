/*
 * Effect operation for the onboarding template bill. Before the transaction, an empty entry date
 * is defaulted to the effective date. Inside the transaction it does three things in order: it
 * creates and saves candidates for bills without one, lets PerChgCandidateUtils write
 * candidate-related target-entity data into each bill's change record, and, for view type "2"
 * bills, closes the current hrpi_empjobrel and hrpi_terminationinfo records by recording an end
 * date before the effective date. All change-record edits go to the records from
 * ChgRecordOpHelper.getChgRecords(), found by the bill's affrecord id. After the operation
 * returns, the attachment panel cache is cleared.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.domain.perchg.ChgRecordService;
import kd.sdk.hr.hpfs.business.utils.AttachmentUtils;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.sdk.hr.hpfs.utils.PerChgCandidateUtils;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;
import kd.sdk.hr.hrpi.business.helper.HRPIEmployeeModelConfigServiceHelper;
import kd.sdk.hr.hrpi.common.enums.EmployeeModelConfigTypeEnum;

/*
 * 人事异动入职模板生效操作
 */
public final class PerChgOnbrdTplEffectOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgOnbrdTplEffectOp.class);
    private static final String VIEW_TYPE = "viewtype";
    private static final String BA_A_CHGTYPE = "ba_a_chgtype";
    private static final String B_EFFECTIVEDATE = "b_effectivedate";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();

        // 加载单据的全部字段
        Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
        // Loading every field ensures the candidate, change-type, effective-date, affaction and
        // pre-change reference properties read below are present.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    /**
     * 操作事务执行前
     *
     * @param args 前置参数
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // 实体入职日期没有时，默认取生效日期作为实体入职日期
        Arrays.stream(args.getDataEntities()).forEach(dataEntity -> {
            Date effectDate = dataEntity.getDate("b_effectivedate");
            // Only an empty entry date is replaced; if the effective date is also empty, the field
            // stays null.
            if (dataEntity.getDate("ba_e_entrydate") == null) {
                dataEntity.set("ba_e_entrydate", effectDate);
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        long startTime = System.currentTimeMillis();
        LOG.info("###PerChgOnbrdTplEffectOp#beginOperationTransaction-start:{}",
                RequestContext.getOrCreate().getTraceId());

        DynamicObject[] dataEntities = args.getDataEntities();

        // Pre-change employee ids of view type "2" bills. They are the "in" filter when the
        // current attachment records are loaded for each entity.
        List<Long> employeeIds = new ArrayList<>(16);

        for (DynamicObject dataEntity : dataEntities) {

            // 收集视图类型为2的单据的变更前员工ID
            if (HRStringUtils.equals(dataEntity.getString(PerChgOnbrdTplEffectOp.VIEW_TYPE), "2")) {
                Long employeeId = dataEntity.getLong("bb_em_tid.id");
                employeeIds.add(employeeId);
            }
        }

        // 创建未关联员工的候选人
        long createCandidateStartTime = System.currentTimeMillis();
        // This must run before processCandidates, because that method reads candidate.id, which is
        // only set on a bill once a candidate object is attached here.
        createCandidate(dataEntities);
        LOG.info("###PerChgOnbrdTplEffectOp#beginOperationTransaction.createCandidate-cost:{} ms",
                System.currentTimeMillis() - createCandidateStartTime);

        // 处理候选人基本信息数据
        long processCandidatesStartTime = System.currentTimeMillis();
        processCandidates(dataEntities);
        LOG.info("###PerChgOnbrdTplEffectOp#beginOperationTransaction.processCandidates-cost:{} ms",
                System.currentTimeMillis() - processCandidatesStartTime);

        long updateAttachStartTime = System.currentTimeMillis();
        List<String> entityNumbers = Lists.newArrayList("hrpi_empjobrel", "hrpi_terminationinfo");
        // Classify, timeline model type and privacy settings are fetched once for both entities
        // and passed into each pass, not looked up per bill.
        Map<String, String> entityAndClassify = ChgUtils.getEntityAndClassify(entityNumbers);
        Map<String, String> timelineModelTypeMap = ChgUtils.getTimelineModelTypeMap(new HashSet<>(entityNumbers));
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        // 回写员工附表结束日期
        updateEmployeeAttachEndTime(dataEntities, employeeIds, "hrpi_empjobrel",
                entityAndClassify.get("hrpi_empjobrel"), timelineModelTypeMap.get("hrpi_empjobrel"), privacyPropJson);
        updateEmployeeAttachEndTime(dataEntities, employeeIds, "hrpi_terminationinfo",
                entityAndClassify.get("hrpi_terminationinfo"), timelineModelTypeMap.get("hrpi_terminationinfo"), privacyPropJson);
        LOG.info("###PerChgOnbrdTplEffectOp#beginOperationTransaction.updateEmployeeAttachEndTime3-cost:{} ms",
                System.currentTimeMillis() - updateAttachStartTime);

        LOG.info("###PerChgOnbrdTplEffectOp#beginOperationTransaction-end:{}",
                RequestContext.getOrCreate().getTraceId());
        LOG.info("###PerChgOnbrdTplEffectOp#beginOperationTransaction-totalcost:{} ms",
                System.currentTimeMillis() - startTime);
    }

    /**
     * Scans the change record's detail rows for one with change mode "1" whose change entity
     * number is hrpi_trialperiod and returns it. When none exists, a new row is appended to the
     * collection and returned. Callers use only the row in item2.
     */
    private static Tuple<Boolean, DynamicObject> getParamEntry(DynamicObjectCollection entryEntity) {
        // 取已存在的试用期修改明细，没有则新增一条
        for (DynamicObject dynamicObject : entryEntity) {
            if ("1".equals(dynamicObject.getString("paramchgmode")) && dynamicObject.get("paramchgentity") != null
                    && HRStringUtils.equals("hrpi_trialperiod",
                    dynamicObject.getDynamicObject("paramchgentity").getString("number"))) {
                return Tuple.create(Boolean.TRUE, dynamicObject);
            }
        }
        return Tuple.create(Boolean.TRUE, entryEntity.addNew());
    }

    private static void setEmployeeAttEndDate(DynamicObject recordObj, DynamicObject employeeAttDy, DynamicObject bill,
                                              String entityNumber, String employeeModel, String timelineModelType, String privacyPropJson) {
        // 将附表结束日期的变更记录到变更明细
        DynamicObjectCollection entryEntity = recordObj.getDynamicObjectCollection("paramentry");
        DynamicObject entryItem = getParamEntry(entryEntity).item2;
        // The before-data is serialized from the attachment object before its end date changes, so
        // the row keeps the old state.
        String dataBefore = ChgUtils.setDataBefore(entryItem, employeeAttDy, privacyPropJson);

        // 生效业务日期前一天
        employeeAttDy.set("enddate", HRDateTimeUtils
                .addDays(-1, bill.getDate("b_effectivedate")));
        // If the effective date is on or before startdate, the computed end would fall before the
        // start, so it is raised to startdate. An effective date equal to startdate therefore
        // gives enddate equal to startdate.
        if (HRDateTimeUtils.dayBefore(employeeAttDy.getDate("enddate"), employeeAttDy.getDate("startdate"))) {
            employeeAttDy.set("enddate", employeeAttDy.getDate("startdate"));
        }
        // 构建变更明细
        ChgUtils.buildChgRecordEntry(entryItem, "1", entityNumber,
                employeeAttDy, employeeAttDy, dataBefore,
                employeeModel, timelineModelType, privacyPropJson);
    }

    private static void updateEmployeeAttachEndTime(DynamicObject[] dataEntities, List<Long> employeeIds,
                                                    String entityNumber, String employeeModel, String timelineModelType, String privacyPropJson) {
        LOG.info("=================updateEmployeeAttachEndTime==============,dataEntities.size:{}, entityNumber:{}",
                dataEntities.length, entityNumber);
        HRBaseServiceHelper attachServiceHelper = new HRBaseServiceHelper(entityNumber);
        // One query loads the current records (iscurrentdata = 1) of all collected employees for
        // this entity; the bill loop below only matches against this array.
        QFilter[] filters = {
                QFilter.and(new QFilter("iscurrentdata", "=", "1"), new QFilter("employee", "in", employeeIds))
        };
        DynamicObject[] attachServiceDynamicObjects = attachServiceHelper.loadDynamicObjectArray(filters);
        // 准备变更记录数据
        Map<Long, DynamicObject> recordObjMaps = ChgRecordOpHelper.getChgRecords();
        for (DynamicObject bill : dataEntities) {
            Long affRecordId = bill.getLong("affrecord");
            DynamicObject recordObj = recordObjMaps.get(affRecordId);
            // The change record is looked up before these checks but is only used for bills that
            // pass them: view type "2", a ba_a_chgtype other than "2" and a record (a bill not due
            // yet has none).
            if (!HRStringUtils.equals(bill.getString(PerChgOnbrdTplEffectOp.VIEW_TYPE), "2")) {
                continue;
            }
            if (HRStringUtils.equals(bill.getString(PerChgOnbrdTplEffectOp.BA_A_CHGTYPE), "2")) {
                continue;
            }
            Long employeeId = bill.getLong("bb_em_tid.id");
            // The first loaded record of the bill's pre-change employee is chosen by a linear
            // scan. If an employee has more than one current record, only the first found is
            // ended.
            DynamicObject attachDynamicObject = Arrays.stream(attachServiceDynamicObjects)
                    .filter(dynamicObject -> HRObjectUtils.equals(dynamicObject.getLong("employee.id"), employeeId)).findFirst().orElse(null);
            LOG.debug("=================get_attachDynamicObject==============");
            // An employee with no current record for this entity is only logged.
            if (HRObjectUtils.isEmpty(attachDynamicObject)) {
                LOG.info("employee:{} ", employeeId);
                continue;
            }
            LOG.debug("=================attachDynamicObject id:{},startdate:{}, enddate:{}==============",
                    attachDynamicObject.getLong("id"), attachDynamicObject.getDate("startdate"),
                    attachDynamicObject.getDate("enddate"));
            // 只有入职生效日期不为空才需要回写
            LOG.debug("============b_effectivedate:{}========", bill.getDate(PerChgOnbrdTplEffectOp.B_EFFECTIVEDATE));
            // Without an effective date, no end date can be derived, so the bill leaves the change
            // record untouched.
            if (bill.getDate(B_EFFECTIVEDATE) != null && recordObj != null) {

                setEmployeeAttEndDate(recordObj, attachDynamicObject, bill, entityNumber, employeeModel, timelineModelType, privacyPropJson);
            }

        }
    }

    /**
     * 处理候选人
     */
    private void processCandidates(DynamicObject[] bills) {
        final long startTime = System.currentTimeMillis();
        Set<Long> fileMappingIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> candidateIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> beforeEmpIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> beforeAssignmentIds = Sets.newHashSetWithExpectedSize(16);
        Arrays.stream(bills).forEach(bill -> {
            // A bill adds its mapping id, and its candidate id when non-zero, only if its change
            // action has a file mapping. Non-zero pre-change employee and assignment ids are
            // collected from every bill.
            DynamicObject chgAction = bill.getDynamicObject("affaction");
            DynamicObject fileMapping = chgAction.getDynamicObject("filemapping");
            if (null != fileMapping) {
                fileMappingIds.add(fileMapping.getLong("id"));
                // 候选人ID
                long candidateId = bill.getLong("candidate.id");
                if (candidateId != 0) {
                    candidateIds.add(candidateId);
                }
            }
            // 变更前员工ID
            long beforeEmpId = bill.getLong("bb_em_tid.id");
            if (beforeEmpId != 0) {
                beforeEmpIds.add(beforeEmpId);
            }
            // 变更前任职ID
            long beforeAssignmentId = bill.getLong("bb_a_tid.id");
            if (beforeAssignmentId != 0) {
                beforeAssignmentIds.add(beforeAssignmentId);
            }
        });
        Map<Long, DynamicObject> chgRecordMap = ChgRecordOpHelper.getChgRecords();
        Map<Long, DynamicObject> fileMappingItemMap = new HashMap<>(16);
        Map<String, Map<Long, List<DynamicObject>>> sourceEntityMap = new HashMap<>(16);
        // Mappings and candidate source data are queried only when some mapping id exists.
        // Otherwise both maps stay empty and the later steps get empty input.
        if (!CollectionUtils.isEmpty(fileMappingIds)) {
            DynamicObject[] fileMappingItems = RepositoryUtils.queryDynamicObjects("hpfs_filemapmanager",
                    null, new QFilter[]{new QFilter("id", "in", fileMappingIds)});
            // If two loaded items share an id, the first one is kept.
            fileMappingItemMap = Arrays.stream(fileMappingItems).collect(Collectors
                    .toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
            sourceEntityMap = ChgRecordService.getInstance().getCandidateSourceEntityMap(candidateIds, fileMappingItems);
        }
        Set<String> candidateRelTargetEntityNumbers = Sets.newHashSetWithExpectedSize(16);
        // Target entity numbers are gathered from each mapping's entryentity_c rows, skipping rows
        // without a target entity. These entities are the ones whose pre-change data is loaded
        // below.
        if (!CollectionUtils.isEmpty(fileMappingItemMap)) {
            fileMappingItemMap.values().forEach(fileMappingItem -> {
                DynamicObjectCollection subEntryItems = fileMappingItem.getDynamicObjectCollection("entryentity_c");
                for (DynamicObject subEntryItem : subEntryItems) {
                    String targetEntityNumber = subEntryItem.getString("targetentity_c.number");
                    if (HRStringUtils.isEmpty(targetEntityNumber)) {
                        continue;
                    }
                    candidateRelTargetEntityNumbers.add(targetEntityNumber);
                }
            });
        }
        // 获取所有数据分配当中的目标实体编码
        Set<String> allTargetEntityNumbers = ChgRecordService.getInstance().getAllTargetEntityNumbers(fileMappingItemMap);
        Map<String, DynamicObject[]> candidateRelTargetEntityDysMap = new HashMap<>(candidateRelTargetEntityNumbers.size());
        List<Map<String, Object>> entityModelConfigList =
                HRPIEmployeeModelConfigServiceHelper.queryConfigByEntityNumberList(Lists.newArrayList(allTargetEntityNumbers));
        // Config entries lacking an entity number or employee model are dropped. For a repeated
        // entity number, the first entry wins.
        Map<String, Map<String, Object>> entityModelConfigMap = entityModelConfigList.stream()
                .filter(it -> it.get("entityNumber") != null && it.get("employeeModel") != null)
                .collect(Collectors.toMap(it -> it.get("entityNumber").toString(), it -> it, (v1, v2) -> v1));

        // 按员工模型加载候选人关联目标实体的变更前数据
        candidateRelTargetEntityNumbers.forEach(entity -> {
            QFilter filter = null;
            // 员工模型
            Map<String, Object> entityModelConfig = entityModelConfigMap.get(entity);

            String employeeModel = Optional.ofNullable(entityModelConfig)
                    .flatMap(config -> Optional.ofNullable(config.get("employeeModel")).map(Object::toString))
                    .orElse(null);

            if (HRStringUtils.equals(EmployeeModelConfigTypeEnum.EMPLOYEE_ATTACH_MODEL.getCode(), employeeModel)
                    && !CollectionUtils.isEmpty(beforeEmpIds)) {
                filter = new QFilter("employee", "in", beforeEmpIds);
            } else if (HRStringUtils.equals(EmployeeModelConfigTypeEnum.ASSIGNMENT_ATTACH_MODEL.getCode(), employeeModel)
                    && !CollectionUtils.isEmpty(beforeAssignmentIds)) {
                filter = new QFilter("assignment", "in", beforeAssignmentIds);
            }
            if (filter != null) {
                HRBaseServiceHelper targetEntityServiceHelper = new HRBaseServiceHelper(entity);
                DynamicObject[] targetEntityDys = targetEntityServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
                candidateRelTargetEntityDysMap.put(entity, targetEntityDys);
            }
        });
        // 批量：获取变更明细数据存储方式配置
        Map<String, String> timelineModelTypeMap = ChgUtils.getTimelineModelTypeMap(allTargetEntityNumbers);
        // 批量： 获取隐私数据
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        LOG.info("###PerChgOnbrdTplEffectOp.processCandidates-cost:{} ms.",
                System.currentTimeMillis() - startTime);
        // Each bill is handed its own change record together with the shared maps, so all database
        // reads above happen once per operation rather than once per bill.
        for (DynamicObject bill : bills) {
            DynamicObject chgRecord = chgRecordMap.get(bill.getLong("affrecord"));
            PerChgCandidateUtils.processCandidate(bill, chgRecord, fileMappingItemMap, sourceEntityMap,
                    entityModelConfigMap, candidateRelTargetEntityDysMap, timelineModelTypeMap, privacyPropJson);
        }

    }

    private void createCandidate(DynamicObject[] dataEntities) {
        List<DynamicObject> candidateDysList = Lists.newArrayList();
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // 候选人
            DynamicObject candidate = dataEntity.getDynamicObject("candidate");
            // For a bill with no candidate, a new hcf_candidate object is built with an id
            // generated up front. That way the bill references a known id before the candidate is
            // saved.
            if (HRObjectUtils.isEmpty(candidate)) {
                HRBaseServiceHelper candidateServiceHelper = new HRBaseServiceHelper("hcf_candidate");
                MainEntityType candidateMainEntityType = MetadataServiceHelper.getDataEntityType("hcf_candidate");
                long candidateId = ORM.create().genLongId(candidateMainEntityType);
                DynamicObject candidateNew = candidateServiceHelper.generateEmptyDynamicObject();
                candidateNew.set("id", candidateId);
                String candidateName = dataEntity.getString("ba_em_name");
                // The name on the bill after the change is preferred; when it is empty, the
                // pre-change employee's name is used.
                if (HRStringUtils.isEmpty(candidateName)) {
                    candidateName = dataEntity.getString("bb_em_tid.name");
                }
                candidateNew.set("name", candidateName);
                // Setting the new object on the bill is what lets processCandidates read
                // candidate.id for this bill later.
                dataEntity.set("candidate", candidateNew);
                candidateDysList.add(candidateNew);
            }
        });
        // All new candidates are saved in one save operation, and only when at least one was
        // created.
        if (!CollectionUtils.isEmpty(candidateDysList)) {
            ChgUtils.executeOperate(candidateDysList.toArray(new DynamicObject[0]),
                    "save");
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        // 清空附件面板缓存
        AttachmentUtils.clearAttachmentPanelMap();
    }
}
