/*
 * Stand-in for the business platform: on save-type operations, refuses a row that leaves a
 * must-input field of its entity empty.
 */
package kd.bos.service.operation.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

public class MustInputValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject row = dataEntity.getDataEntity();
            for (MainEntityType.Field field : row.getDataEntityType().getMustInputFields()) {
                Object value = row.get(field.getName());
                if (value == null || value.toString().trim().isEmpty()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请填写“%s”。", "MustInputValidator_0", "bos-mservice-operation", field.getDisplayName().getLocaleValue()));
                }
            }
        }
    }
}
