/*
 * Helpers of change records (hpfs_chgrecord). Operations are run through the platform's operation
 * service. A record's paramentry rows each describe one row of a person-information entity: the
 * entity, the change mode ("0" a new row, "1" an update of a stored row), the row id, the row
 * before and after as full JSON (the *_tag fields) and as their first 200 characters, the fields
 * that differ, the entity's employee model and its time-line type. The record's syneffect
 * operation stores each after-row; its rollback puts back each before-row.
 */
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.sdk.hr.hrpi.business.helper.HRPIEmployeeModelConfigServiceHelper;

/**
 * 事务变动记录工具
 */
public final class ChgUtils {
    private static final String PERSON_FLOW = "hrpi_personflow";
    private static final int SHORT_DATA_LENGTH = 200;

    private ChgUtils() {
    }

    public static OperationResult executeOperate(Object[] ids, String entityNumber, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, OperateOption.create());
    }

    public static OperationResult executeOperate(DynamicObject[] dataEntities, String operationKey) {
        return OperationServiceHelper.executeOperate(operationKey, dataEntities[0].getDataEntityType().getName(),
                dataEntities, OperateOption.create());
    }

    /**
     * Runs only the operation's validation; ignoreWarn "true" lets rows with warnings pass.
     */
    public static OperationResult executeOperateOnlyValidate(Object[] ids, String entityNumber, String operationKey, String ignoreWarn) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("onlyvalidate", "true");
        option.setVariableValue("ignorewarn", ignoreWarn);
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
    }

    /**
     * Fills a paramentry row for one row of the entity: the before-data is the given JSON, else the
     * before row's, and the row id is the after row's, else the before row's.
     */
    public static void buildChgRecordEntry(DynamicObject entryItem, String chgMode, String entityNumber, DynamicObject beforeDy,
                                           DynamicObject afterDy, String dataBefore, String employeeModel,
                                           String timelineModelType, String privacyPropJson) {
        entryItem.set("paramchgentity", entityNumber);
        entryItem.set("paramchgmode", chgMode);
        entryItem.set("paramdataid", (afterDy != null ? afterDy : beforeDy).getPkValue());
        String before = dataBefore;
        if (before == null && beforeDy != null) {
            before = setDataBefore(entryItem, beforeDy, privacyPropJson);
        } else {
            entryItem.set("paramdatabefore_tag", before);
            entryItem.set("paramdatabefore", StringUtils.left(before, SHORT_DATA_LENGTH));
        }
        String after = afterDy == null ? null : setDataAfter(entryItem, afterDy, privacyPropJson);
        setDataCompare(entryItem, before, after);
        entryItem.set("paramempmodel", employeeModel);
        entryItem.set("paramtimelinetype", timelineModelType);
    }

    public static String setDataBefore(DynamicObject entryItem, DynamicObject beforeDy, String privacyPropJson) {
        String dataBefore = CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(beforeDy, privacyPropJson);
        entryItem.set("paramdatabefore_tag", dataBefore);
        entryItem.set("paramdatabefore", StringUtils.left(dataBefore, SHORT_DATA_LENGTH));
        return dataBefore;
    }

    public static String setDataAfter(DynamicObject entryItem, DynamicObject afterDy, String privacyPropJson) {
        String dataAfter = CustomDynamicObjectJsonSerializer.convertDynamicObjectToJson(afterDy, privacyPropJson);
        entryItem.set("paramdataafter_tag", dataAfter);
        entryItem.set("paramdataafter", StringUtils.left(dataAfter, SHORT_DATA_LENGTH));
        return dataAfter;
    }

    /**
     * Records the fields whose values differ between the two JSON rows, as
     * {"field": {"before": ..., "after": ...}}.
     */
    public static void setDataCompare(DynamicObject entryItem, String dataBefore, String dataAfter) {
        JsonObject before = HRStringUtils.isEmpty(dataBefore) ? new JsonObject() : JsonParser.parseString(dataBefore).getAsJsonObject();
        JsonObject after = HRStringUtils.isEmpty(dataAfter) ? new JsonObject() : JsonParser.parseString(dataAfter).getAsJsonObject();
        Set<String> keys = new HashSet<>(before.keySet());
        keys.addAll(after.keySet());
        JsonObject compare = new JsonObject();
        keys.stream().sorted().filter(key -> !Objects.equals(before.get(key), after.get(key))).forEach(key -> {
            JsonObject change = new JsonObject();
            change.add("before", before.get(key));
            change.add("after", after.get(key));
            compare.add(key, change);
        });
        entryItem.set("paramdatacompare", compare.toString());
    }

    /**
     * The first paramentry row of the entity with the change mode, and with the row id when one is
     * given.
     */
    public static Optional<DynamicObject> getParamEntryItem(DynamicObjectCollection paramEntry, String entityNumber,
                                                            String chgMode, Long dataId) {
        return paramEntry.stream().filter(item -> HRStringUtils.equals(entityNumber, item.getString("paramchgentity.id"))
                && HRStringUtils.equals(chgMode, item.getString("paramchgmode"))
                && (dataId == null || dataId == item.getLong("paramdataid"))).findFirst();
    }

    /**
     * The description of the private person fields that the serializer is to protect; this module
     * marks no field as private, so there is none.
     */
    public static String getPrivacyPropJson() {
        return null;
    }

    /**
     * Maps each entity that has one to its employee model code.
     */
    public static Map<String, String> getEntityAndClassify(List<String> entityNumbers) {
        return HRPIEmployeeModelConfigServiceHelper.queryConfigByEntityNumberList(entityNumbers).stream().collect(Collectors.toMap(
                config -> config.get("entityNumber").toString(), config -> config.get("employeeModel").toString(), (v1, v2) -> v1));
    }

    /**
     * Maps each entity that has one to its time-line type.
     */
    public static Map<String, String> getTimelineModelTypeMap(Set<String> entityNumbers) {
        Map<String, String> typeMap = new HashMap<>(entityNumbers.size());
        for (String entityNumber : entityNumbers) {
            TimelineEntityConf conf = TimelineServiceHelper.queryTimelineEntityConf(entityNumber);
            if (conf != null) {
                typeMap.put(entityNumber, conf.getModelTypeEnum().getType());
            }
        }
        return typeMap;
    }

    /**
     * The records that have not been rolled back.
     */
    public static List<DynamicObject> filterRollBackChgRecords(DynamicObject[] chgRecords) {
        List<DynamicObject> records = new ArrayList<>(chgRecords.length);
        for (DynamicObject chgRecord : chgRecords) {
            if (!chgRecord.getBoolean("recordrevoked")) {
                records.add(chgRecord);
            }
        }
        return records;
    }

    public static DynamicObject createPersonFlow() {
        DynamicObject personFlow = new HRBaseServiceHelper(PERSON_FLOW).generateEmptyDynamicObject();
        personFlow.set("id", ORM.create().genLongId(PERSON_FLOW));
        return personFlow;
    }

    /**
     * A person flow of the relation's employee and assignment out of or into its admin org, dated
     * on the relation's end date, under the bill's change action and bill number.
     */
    public static void buildPersonFlow(DynamicObject personFlow, DynamicObject bill, DynamicObject empPosOrgRel,
                                       DynamicObject chgRecord, String flowType) {
        personFlow.set("employee", empPosOrgRel.get("employee_id"));
        personFlow.set("assignment", empPosOrgRel.get("assignment_id"));
        personFlow.set("adminorg", empPosOrgRel.get("adminorg_id"));
        personFlow.set("chgaction", bill.get("affaction_id"));
        personFlow.set("flowtype", flowType);
        personFlow.set("flowdate", empPosOrgRel.getDate("enddate"));
        personFlow.set("billno", chgRecord.getString("billno"));
    }

    /**
     * Adds the person flow to the record as a new row of the given position relation.
     */
    public static void addPersonFlowItem(DynamicObject chgRecord, DynamicObject personFlow, Long empPosOrgRelId,
                                         String privacyPropJson) {
        personFlow.set("empposorgrel", empPosOrgRelId);
        String entity = PERSON_FLOW;
        buildChgRecordEntry(chgRecord.getDynamicObjectCollection("paramentry").addNew(), "0", entity, null, personFlow, null,
                getEntityAndClassify(Collections.singletonList(entity)).get(entity),
                getTimelineModelTypeMap(Collections.singleton(entity)).get(entity), privacyPropJson);
    }
}
