/*
 * Adds one error to every data entity whose "bb_em_tid" reference is flagged as deleted; the
 * message names a revoked onboarding as a likely cause.
 */
package kd.hr.hpfs.opplugin.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class OnbrdRevokedValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            if (dy.getBoolean("bb_em_tid.isdeleted")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，人员数据已被删除，可能是入职撤回导致，请检查数据。",
                        "OnbrdRevokedValidator_0", "hr-hpfs-opplugin", new Object[]{}));
            }
        }
    }
}
