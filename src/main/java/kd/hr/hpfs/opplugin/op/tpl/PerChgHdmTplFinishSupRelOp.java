/*
 * Ends supervisor relations for change bills whose before-side position change type equals the
 * termination code. This is skipped when the hpfs_devconfig entry hdm_transfer_terminate_suprel
 * holds "false".
 */
package kd.hr.hpfs.opplugin.op.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.application.service.FinishEmpSupRelService;
import kd.sdk.hr.hpfs.common.enums.EmpposChgTypeEnum;

/**
 * <p>人事异动单自动结束上级关系处理</p>
 */
public final class PerChgHdmTplFinishSupRelOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        // 查询配置参数
        DynamicObject configParam = QueryServiceHelper.queryOne("hpfs_devconfig", "businesskey,businessvalue",
                new QFilter[]{
                        new QFilter("businesskey", "=", "hdm_transfer_terminate_suprel")// 参数名
                });

        // A missing config row, or any value other than the exact string "false", keeps the
        // feature on; "False" or an empty value still runs.
        if (configParam != null) {
            String businessvalue = configParam.getString("businessvalue");
            if ("false".equals(businessvalue)) {
                // 参数为false，不执行自动结束上级关系
                return;
            }
        }

        // 1、传过来的参数
        DynamicObject[] dataEntities = args.getDataEntities();
        // 2、变动前任职经历为终止类型时结束上级关系
        for (DynamicObject dataEntity : dataEntities) {
            String chgType = dataEntity.getString("bb_po_chgtype");
            if (EmpposChgTypeEnum.TERMINATION.getCode().equals(chgType)) {
                // Each terminating bill is handled on its own through the shared service instance,
                // always with true as the second argument.
                FinishEmpSupRelService.getInstance().finishSupRel(dataEntity, true);
            }
        }
    }
}
