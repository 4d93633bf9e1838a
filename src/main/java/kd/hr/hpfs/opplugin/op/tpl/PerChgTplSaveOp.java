/*
 * Saves personnel change template bills after the onboarding-revoked and cross validators have
 * run. When the transaction begins, before the bills are stored, initdatasource is filled with the
 * system-integration value for bills that have none, but only when the operation option
 * webapitag_of_datasource is exactly "true".
 * Bills that already carry any initdatasource, and calls without the flag, are left unchanged.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.validators.OnbrdRevokedValidator;
import kd.hr.hpfs.opplugin.validators.PerChgTplCrossValidator;
import kd.sdk.hr.hpfs.common.enums.InitDataSourceEnum;

/**
 * 数据源为空的时候，根据传入参数 webapitag_of_datasource 写入特定值
 */
public final class PerChgTplSaveOp extends HRDataBaseOp {


    /**
     * <b>开放平台标识</b>
     */
    private static final String OPENAPI_FLAG = "webapitag_of_datasource";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        final List<String> fieldKeys = evt.getFieldKeys();
        final Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
        // All bill fields are loaded so that both validators and the initdatasource check find
        // their fields present.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new OnbrdRevokedValidator());
        args.addValidator(new PerChgTplCrossValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //判断是否需要填充 initdatasource
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Each bill is checked on its own, but the option flag is the same for the whole
            // batch, so either every empty bill is filled or none is.
            handleInitDatasource(dataEntity);
        }
    }

    /**
     * 先判断填充的数据是否为空
     * @param dataEntity
     */
    private void handleInitDatasource(DynamicObject dataEntity) {
        Object initDatasource = dataEntity.get("initdatasource");
        // Any existing initdatasource value is kept as is; only a null value can be filled.
        if(initDatasource != null){
            return;
        }
        RefObject<String> isFromOpenAPI = new RefObject<>();
        this.getOption().tryGetVariableValue(OPENAPI_FLAG, isFromOpenAPI);
        // If the option is missing or holds anything but exactly "true", initdatasource stays
        // null.
        if ("true".equals(isFromOpenAPI.getValue())){
            dataEntity.set("initdatasource", InitDataSourceEnum.SYSTEM_INTEGRATION.getValue());
        }
    }


}
