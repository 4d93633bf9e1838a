/*
 * Sets up the rollback operation for these bills. It adds affrecord and b_effectivedate to the
 * fields loaded for the operation. It then registers PerChgTplHtmRollbackValidator after the base
 * class's validators.
 */
package kd.hr.hpfs.opplugin.op.htmtpl;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.validators.PerChgTplHtmRollbackValidator;

public final class PerChgTplHtmRollbackOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        args.getFieldKeys().add("affrecord");
        args.getFieldKeys().add("b_effectivedate");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new PerChgTplHtmRollbackValidator());
    }
}
