/*
 * Allows at most one effective function-version record per entity object. Each effective row with
 * an entityobject runs one exists query against hpfs_functionversion. The query looks for another
 * effective record with the same entity object, and a hit, or an earlier effective row of the same
 * batch with that entity object, adds a non-fatal error to that row.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description: 同一实体编码下只允许存在一条生效记录
 */
public class FunctionVersionEffectiveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 本批次中已出现的生效实体编码
        Set<String> batchEntityObjectIds = new HashSet<>();

        // 遍历待校验的数据实体
        for (ExtendedDataEntity dataEntityObj : this.getDataEntities()) {
            // 获取动态对象
            DynamicObject dataEntity = dataEntityObj.getDataEntity();
            // 获取当前要判断的数据是否为生效状态
            boolean effective = dataEntity.getBoolean("effective");
            // 如果为生效
            if (effective) {
                // 获取实体编码
                DynamicObject entityObject = dataEntity.getDynamicObject("entityobject");
                // Effective rows without an entityobject are not checked.
                if (entityObject != null) {
                    String entityObjectId = entityObject.getString("id");
                    long currentId = dataEntity.getLong("id"); // 当前记录的ID
                    // 查询是否存在其他记录符合条件
                    QFilter entityFilter = new QFilter("entityobject", "=", entityObjectId);
                    QFilter effectiveFilter = new QFilter("effective", "=", Boolean.TRUE);
                    // The row's own id is excluded, so saving the record that is already effective
                    // does not clash with itself.
                    QFilter excludeSelf = new QFilter("id", "!=", currentId); // 排除自身
                    boolean exists = !batchEntityObjectIds.add(entityObjectId) || QueryServiceHelper.exists("hpfs_functionversion", new QFilter[]{entityFilter, effectiveFilter, excludeSelf});
                    if( exists ){
                        // addErrorMessage is used here rather than the fatal variant used by the
                        // other validators.
                        this.addErrorMessage(dataEntityObj, ResManager.loadKDString("同一实体编码下只允许存在一条生效记录，请检查数据", "FunctionVersionSaveOpPlugin_0", "hr-hpfs-opplugin"));
                    }
                }
            }
        }
    }
}
