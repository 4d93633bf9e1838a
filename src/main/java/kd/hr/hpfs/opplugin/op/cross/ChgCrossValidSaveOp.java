/*
 * Saves cross-model validation rules without the form's mandatory-field checks and adds
 * CrossIsSysValidator to the validators that remain.
 */
package kd.hr.hpfs.opplugin.op.cross;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.service.operation.validate.MustInputValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.validators.CrossIsSysValidator;

/**
 * 跨模型校验规则的保存
 */
public final class ChgCrossValidSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        List<AbstractValidator> validators = e.getValidators();

        // 去掉表单的必录校验
        validators.removeIf(row -> (row instanceof MustInputValidator));

        // This is added after removeIf has run, so that filter never sees it.
        e.addValidator(new CrossIsSysValidator());
    }
}
