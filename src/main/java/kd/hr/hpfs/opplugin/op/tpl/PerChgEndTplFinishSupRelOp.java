/*
 * Ends the employee's superior reporting relations for each bill in the transaction whose
 * bb_po_chgtype is the termination code, by calling FinishEmpSupRelService with false as the
 * second argument.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.application.service.FinishEmpSupRelService;
import kd.sdk.hr.hpfs.common.enums.EmpposChgTypeEnum;

/**
 * 任职变动类型为终止时，结束员工的上级汇报关系
 */
public final class PerChgEndTplFinishSupRelOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        for (final DynamicObject dataEntity : args.getDataEntities()) {
            final String chgType = dataEntity.getString("bb_po_chgtype");
            // Bills with any other change type, or with no value, are skipped.
            if (!EmpposChgTypeEnum.TERMINATION.getCode().equals(chgType)) {
                continue;
            }
            FinishEmpSupRelService.getInstance().finishSupRel(dataEntity, false);
        }
    }
}
