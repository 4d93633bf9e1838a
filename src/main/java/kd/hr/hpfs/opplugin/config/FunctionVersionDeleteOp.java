/*
 * Prepares function version records for deletion. It loads each row's effective flag and registers
 * FunctionVersionDeleteValidator, so that validator can use the flag when it checks the rows
 * before the delete runs.
 */
package kd.hr.hpfs.opplugin.config;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hpfs.opplugin.validators.FunctionVersionDeleteValidator;

/**
 * 版功能生效版本和失效版本删除
 */
public class FunctionVersionDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // 加载字段
        e.getFieldKeys().add("effective");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 加载校验器
        e.addValidator(new FunctionVersionDeleteValidator());
    }
}
