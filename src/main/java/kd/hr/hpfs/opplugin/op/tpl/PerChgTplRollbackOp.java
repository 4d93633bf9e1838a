/*
 * Rolls back the change records linked to personnel change template bills. After
 * PerChgTplRollbackValidator checks the bills, endOperationTransaction collects each bill's
 * affrecord id and runs rollback on hpfs_chgrecord for all of them in one call. A failed result is
 * rethrown as a KDBizException carrying the result message, which fails the bill operation.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.opplugin.validators.PerChgTplRollbackValidator;
import kd.sdk.hr.hpfs.utils.ChgUtils;

public final class PerChgTplRollbackOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgTplRollbackOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        final List<String> fieldKeys = args.getFieldKeys();
        // Only affrecord is added, since it is the only bill field endOperationTransaction reads.
        fieldKeys.add("affrecord");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PerChgTplRollbackValidator());
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        final DynamicObject[] dataEntities = e.getDataEntities();
        final Object[] recordIds =
            Arrays.stream(dataEntities).map(bill -> bill.getLong("affrecord")).toArray();
        OperationResult result = ChgUtils.executeOperate(recordIds, "hpfs_chgrecord", "rollback");
        LOG.info("rollback execute result:{}", result.isSuccess());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
