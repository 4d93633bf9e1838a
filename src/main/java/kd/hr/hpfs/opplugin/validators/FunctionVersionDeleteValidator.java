/*
 * Blocks deleting function-version records whose effective flag is set, with a fatal error for
 * each such row.
 */
package kd.hr.hpfs.opplugin.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description: 功能版本删除操作校验
 */
public class FunctionVersionDeleteValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntityObj : this.getDataEntities()) {
            DynamicObject dataEntity = dataEntityObj.getDataEntity();
            // Only this flag decides the result; no stored data is queried.
            boolean effective = dataEntity.getBoolean("effective");
            // 判断是否生效
            if (effective) {
                this.addFatalErrorMessage(dataEntityObj, ResManager.loadKDString("不允许删除已生效的记录，请先将记录设为未生效后再删除", "FunctionVersionDeleteValidator_0", "hr-hpfs-opplugin"));
            }
        }
    }
}
