/*
 * Rejects bills from the retry operation unless their synchronisation state allows a retry. For
 * each bill it reads the status list through PerChgStatusUtils and tests three codes in a fixed
 * order, adding at most one error per bill. If no code matches, the bill must also carry the pass
 * bill status.
 */
package kd.hr.hpfs.opplugin.validators;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hlcm.common.enums.BillStatusEnum;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;
import kd.sdk.hr.hpfs.utils.PerChgNewBillUtils;
import kd.sdk.hr.hpfs.utils.PerChgStatusUtils;

public class PerChgTplRetryValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Other operations that share this validator pass through untouched, so only the retry key
        // triggers any checks.
        if (!"donothing_retry".equals(this.getOperateKey())) {
            return;
        }
        ExtendedDataEntity[] entityArray = getDataEntities();
        for (ExtendedDataEntity extendedEntity : entityArray) {

            DynamicObject billData = extendedEntity.getDataEntity();
            List<String> existStatusList = PerChgStatusUtils.getStatus(billData);

            // The branches are exclusive: a bill whose status list matches several codes gets only
            // the message of the first code tested, in the order unexecuted, success, progress.
            if(PerChgNewBillUtils.perChgStatusEquals(existStatusList, PerChgStatusEnum.UNEXECUTED.getCode())){
                this.addErrorMessage(extendedEntity, ResManager.loadKDString("只允许重新同步单据状态为“审批通过“且同步失败的数据。", "PerChgTplRetryValidator_0", "hr-hpfs-opplugin"));
                continue;
            } else if (PerChgNewBillUtils.perChgStatusEquals(existStatusList, PerChgStatusEnum.SUCCESS.getCode())) {
                this.addErrorMessage(extendedEntity, ResManager.loadKDString("数据已同步成功，请勿重复操作。", "PerChgTplRetryValidator_1", "hr-hpfs-opplugin"));
                continue;
            } else if (PerChgNewBillUtils.perChgStatusEquals(existStatusList, PerChgStatusEnum.PROGRESS.getCode())) {
                this.addErrorMessage(extendedEntity, ResManager.loadKDString("数据正在同步中，请稍后查看同步结果。", "PerChgTplRetryValidator_2", "hr-hpfs-opplugin"));
                continue;
            } else {
                // Reached only when none of the three codes match; a null or different billstatus
                // gets the same message key as the unexecuted code.
                String billStatus = billData.getString("billstatus");
                if(!HRStringUtils.equals(billStatus,BillStatusEnum.STATUS_PASS.getCode())){
                    this.addErrorMessage(extendedEntity, ResManager.loadKDString("只允许重新同步单据状态为“审批通过“且同步失败的数据。", "PerChgTplRetryValidator_0", "hr-hpfs-opplugin"));
                    continue;
                }
            }
        }
    }
}
