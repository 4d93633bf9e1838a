/*
 * Adds FileMapManagerSaveValidator to the file field mapping save operation so rows are checked
 * before saving. The before-transaction and begin-transaction overrides only call the parent
 * hooks.
 */
package kd.hr.hpfs.opplugin.fieldmap;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.validators.FileMapManagerSaveValidator;

/**
 * 文件字段映射 - 保存
 */
public final class FileMapManagerSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The parent's validators are registered first, and the file mapping check is added after
        // them.
        super.onAddValidators(args);

        args.addValidator(new FileMapManagerSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

}
