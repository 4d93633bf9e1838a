/*
 * Lets only records with datastatus "1" be rolled back. Every other row gets a fatal error naming
 * its bill number.
 */
package kd.hr.hpfs.opplugin.validators;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRArrayUtils;

public class ChgRollbackStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity entity : dataEntities) {
            String dataStatus = entity.getDataEntity().getString("datastatus");
            // The literal is compared first, so a null status fails here too and no exception is
            // thrown.
            if (!"1".equals(dataStatus)) {
                this.addFatalErrorMessage(entity, ResManager.loadKDString("单据编号：“%1$s”，只能撤回状态为“已变更”的数据。",
                        "ChgRollbackValidator_0", "hr-hpfs-opplugin", entity.getDataEntity().getString("billno")));
            }
        }
    }
}
