/*
 * Checks every row of each data entity's "entryentity" collection and adds an error for each
 * required value that is missing, so one row can produce two errors. Entities with a null or empty
 * collection pass with no errors.
 */
package kd.hr.hpfs.opplugin.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FunctionVersionEntryFieldValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("entryentity");
            if (entryRows == null || entryRows.isEmpty()) {
                continue;
            }
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject row = entryRows.get(i);
                // Messages use 1-based row numbers, so the row at index 0 is reported as row 1.
                int rowNum = i + 1;
                String functionCode = row.getString("functioncode");
                // A missing function code adds an error, but the loop goes on so the layout check
                // on the same row still runs.
                if (StringUtils.isEmpty(functionCode)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("功能点布局分录第%s行，功能点编码不能为空", "FunctionVersionEntryFieldValidator_0", "hr-hpfs-opplugin", new Object[]{rowNum}));
                }
                DynamicObject layoutEntity = row.getDynamicObject("layoutentity");
                // The layout reference is checked as a whole object, so any row with no
                // "layoutentity" reference is reported.
                if (layoutEntity == null) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("功能点布局分录第%s行，布局编码不能为空", "FunctionVersionEntryFieldValidator_1", "hr-hpfs-opplugin", new Object[]{rowNum}));
                }
            }
        }
    }
}
