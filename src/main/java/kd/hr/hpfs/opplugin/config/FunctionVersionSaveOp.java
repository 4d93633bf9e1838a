/*
 * Saves function version records after running the entry field validator and the effective period
 * validator. After the transaction, if the saved record's entity object has number hom_onbrdinfo,
 * one hrcs_entityforbid row is kept in step with that record. The row is created when the record
 * is version 1 and effective, and removed otherwise. The row is always written and deleted under
 * the fixed id FORBID_PERM_ITEM_ID.
 */
package kd.hr.hpfs.opplugin.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hpfs.opplugin.validators.FunctionVersionEffectiveValidator;
import kd.hr.hpfs.opplugin.validators.FunctionVersionEntryFieldValidator;

/**
 * 版功能生效版本和失效版本保存
 */
public class FunctionVersionSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 员工入职单实体编码
     */
    private static final String ENTITY_NUMBER_ONBRD_INFO = "hom_onbrdinfo";

    /**
     * 功能注册禁止表
     */
    private static final String ENTITY_FORBID = "hrcs_entityforbid";

    /**
     * 权限项“员工入职单员工编号控制的权限项”
     */
    private static final long FORBID_PERM_ITEM_ID = 1498589802199382016L;

    /**
     * 禁止实体属性
     */
    private static final String FIELD_ENTITY_TYPE_ID = "entitytypeid";

    /**
     * 禁止实体所属业务单元属性
     */
    private static final String FIELD_APP = "app";

    /**
     * 业务单元“招聘入职”的Code
     */
    private static final String APP_ONBOARDING = "1WXB5G9/BL46";

    /**
     * 禁止类型属性
     */
    private static final String FIELD_FORBID_TYPE = "forbidtype";

    /**
     * 禁止类型“隐藏”
     */
    private static final String FORBID_TYPE_HIDE = "4";

    /**
     * 是否系统预置
     */
    private static final String FIELD_IS_SYS_PRESET = "issyspreset";

    /**
     * 权限项属性
     */
    private static final String FIELD_PERM_ITEM = "permitem";

    /**
     * 权限项“员工入职单员工编号控制的权限项”
     */
    private static final String PERM_ITEM_FORBID_EMP_NUMBER = "3+X954EH3+LM";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 加载字段
        e.getFieldKeys().add("entityobject");
        // entityobject, effective and version are read after the transaction to decide whether the
        // forbid row should exist.
        e.getFieldKeys().add("effective");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("functioncode");
        e.getFieldKeys().add("layoutentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 加载校验器
        // 功能配置分录字段校验
        e.addValidator(new FunctionVersionEntryFieldValidator());
        // 同一个功能编码下的有效版本生效期间不能交叉
        e.addValidator(new FunctionVersionEffectiveValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 如果实体不是【员工入职单】，则不控制禁止凭证
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty or null batch leaves the forbid table untouched.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // Only the first saved record decides the forbid row. Any further records in the batch are
        // not inspected.
        DynamicObject dataEntity = dataEntities[0];
        DynamicObject entityObject = dataEntity.getDynamicObject("entityobject");
        // A record without an entity object cannot match hom_onbrdinfo, so nothing is changed.
        if (entityObject == null) {
            return;
        }

        String number = entityObject.getString("number");
        if (!ENTITY_NUMBER_ONBRD_INFO.equals(number)) {
            return;
        }

        // 如果实体是员工入职单，则根据数据生效状态和版本号控制权限
        handleForbidEmployeeNumberPerm(dataEntity, entityObject);
    }

    /**
     * Chooses between creating and deleting the forbid row from the record's version string and
     * effective flag.
     */
    private void handleForbidEmployeeNumberPerm(DynamicObject dataEntity, DynamicObject entityObject) {
        boolean effective = dataEntity.getBoolean("effective");
        String version = dataEntity.getString("version");
        HRBaseServiceHelper forbidPermHelper = new HRBaseServiceHelper(ENTITY_FORBID);
        // Example: version "1" with effective true creates the row. Version "2", or version "1"
        // with effective false, deletes it. A null version also compares as not "1".
        boolean shouldEnable = "1".equals(version) && effective;
        if (shouldEnable) {
            createForbidPermItemIfAbsent(forbidPermHelper, entityObject);
        } else {
            deleteForbidPermItem(forbidPermHelper);
        }
    }

    /**
     * Checks for an existing row for this entity and permission item before inserting, so repeated
     * saves of an effective version 1 do not add a second row.
     */
    private void createForbidPermItemIfAbsent(HRBaseServiceHelper forbidPermHelper, DynamicObject entityObject) {
        QFilter[] businessFilters = {
                new QFilter(FIELD_ENTITY_TYPE_ID, "=", entityObject.getPkValue()),
                new QFilter(FIELD_PERM_ITEM, "=", PERM_ITEM_FORBID_EMP_NUMBER),
        };
        DynamicObject existing = forbidPermHelper.queryOriginalOne("id", businessFilters);
        if (existing != null) {
            return;
        }

        // The new row is filled with fixed values: the constant id, the entity object, the
        // onboarding app code, the hide forbid type, the system-preset flag and the permission
        // item code.
        DynamicObject dynamicObject = forbidPermHelper.generateEmptyDynamicObject();
        dynamicObject.set("id", FORBID_PERM_ITEM_ID);
        dynamicObject.set(FIELD_ENTITY_TYPE_ID, entityObject);
        dynamicObject.set(FIELD_APP, APP_ONBOARDING);
        dynamicObject.set(FIELD_FORBID_TYPE, FORBID_TYPE_HIDE);
        dynamicObject.set(FIELD_IS_SYS_PRESET, "1");
        dynamicObject.set(FIELD_PERM_ITEM, PERM_ITEM_FORBID_EMP_NUMBER);
        forbidPermHelper.saveOne(dynamicObject);
    }

    /**
     * Removes the row matched by both the fixed id and the permission item code. The match does
     * not depend on which entity the saved record refers to.
     */
    private void deleteForbidPermItem(HRBaseServiceHelper forbidPermHelper) {
        QFilter idFilter = new QFilter("id", "=", FORBID_PERM_ITEM_ID);
        QFilter permFilter = new QFilter(FIELD_PERM_ITEM, "=", PERM_ITEM_FORBID_EMP_NUMBER);
        QFilter[] businessFilters = {idFilter, permFilter};
        // When no matching row exists, the delete call is skipped.
        DynamicObject existing = forbidPermHelper.queryOriginalOne("id", businessFilters);
        if (existing == null) {
            return;
        }

        forbidPermHelper.deleteByFilter(new QFilter[]{idFilter, permFilter});
    }
}
