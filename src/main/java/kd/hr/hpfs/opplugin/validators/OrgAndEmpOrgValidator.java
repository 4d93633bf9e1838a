/*
 * Adds an error to each data entity whose "emporg" and "org" reference ids differ. The comparison
 * runs only when the entity references a "bb_a_tid" record.
 */
package kd.hr.hpfs.opplugin.validators;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public class OrgAndEmpOrgValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOG = LogFactory.getLog(OrgAndEmpOrgValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dy = extendedDataEntity.getDataEntity();

            DynamicObject assignment = dy.getDynamicObject("bb_a_tid");

            //当前的任职信息不存在
            if (assignment == null) {
                // Without a "bb_a_tid" reference the entity passes, and only a debug log records
                // it.
                LOG.debug("###OrgAndEmpOrgValidator.validate,assignment is null, id:{} ", dy.get("id"));
                continue;
            }
            // Only the ids are compared, so two references to the same organization always pass.
            long empOrgId = dy.getLong("emporg.id");
            long orgId = dy.getLong("org.id");
            if (empOrgId != orgId) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("人员不在单据的人事管理组织的管理权限范围内。",
                        "OrgAndEmpOrgValidator_0", "hr-hpfs-opplugin", new Object[]{}));
            }
        }
    }
}
