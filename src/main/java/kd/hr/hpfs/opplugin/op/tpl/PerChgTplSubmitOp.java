/*
 * Submits personnel change template bills together with their change records in two phases.
 * beginOperationTransaction assembles change records for the batch and stores them in
 * ChgRecordOpHelper. endOperationTransaction submits those records, reloads them by id from
 * hpfs_chgrecord, and stores the reloaded copies back in the helper. It then throws a
 * KDBizException joining all error messages if the submit failed. onReturnOperation clears the
 * shared records and the attachment panel map. Both transaction steps log how long they took.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hpfs.business.domain.perchg.ChgRecordService;
import kd.hr.hpfs.opplugin.validators.OnbrdRevokedValidator;
import kd.hr.hpfs.opplugin.validators.PerChgTplCrossValidator;
import kd.sdk.hr.hpfs.business.utils.AttachmentUtils;
import kd.sdk.hr.hpfs.utils.ChgRecordOpHelper;

public final class PerChgTplSubmitOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerChgTplSubmitOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        final List<String> fieldKeys = evt.getFieldKeys();
        final Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
        // All fields are loaded because whole bills are handed to assembleChgRecordForSubmit.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new OnbrdRevokedValidator());
        args.addValidator(new PerChgTplCrossValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        final DynamicObject[] items = args.getDataEntities();
        final int entitySize = items.length;
        final String billName = billEntityType.getName();
        LOG.info("Begin process chg record with bill[name:{}, size:{}].", billName, entitySize);
        long startTime = System.currentTimeMillis();
        final Map<Long, DynamicObject> chgRecordMap =
            ChgRecordService.getInstance().assembleChgRecordForSubmit(items);
        long endTime = System.currentTimeMillis();
        LOG.info("PerChgTplSubmitOp-beginOperationTransaction end cost:{} ms", endTime - startTime);
        ChgRecordOpHelper.setChgRecords(chgRecordMap);
        LOG.info("Submit bills success.with bill[name:{}, size:{}].", billName, entitySize);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs args) {
        long startTime = System.currentTimeMillis();
        // Bills are keyed by affrecord, and the first bill wins when two share one. The key set is
        // only used for logging.
        final Map<Long, DynamicObject> bills = Arrays.stream(args.getDataEntities())
            .collect(Collectors.toMap(it -> it.getLong("affrecord"), it -> it, (oldValue, newValue) -> oldValue));
        final Set<Long> chgRecordIds = bills.keySet();
        Map<Long, DynamicObject> chgRecordMap = ChgRecordOpHelper.getChgRecords();
        LOG.info("Got chgRecordMap with chgRecordIds: {}.", chgRecordIds);
        OperationResult chgRecordOperationResult =
            ChgRecordService.getInstance().submitBills(chgRecordMap);
        LOG.info("Got submit bills chgRecordOperationResult: {}.", chgRecordOperationResult.isSuccess());
        // The reload replaces the in-memory records with their stored state after submit. It
        // happens before the failure check, so the helper holds reloaded records even when the
        // exception below is thrown; onReturnOperation clears them.
        chgRecordMap = Arrays
            .stream(new HRBaseServiceHelper("hpfs_chgrecord")
                .loadDynamicObjectArray(chgRecordMap.keySet().toArray(new Long[0])))
            .collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
        ChgRecordOpHelper.setChgRecords(chgRecordMap);
        if (!chgRecordOperationResult.isSuccess()) {
            // Messages are joined with ";", for example "A;B", and an empty string is used when
            // there are none.
            final String operationErrorMsg = chgRecordOperationResult.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).reduce((acc, it) -> acc + ";" + it).orElse("");
            final String errorMsg =
                ResManager.loadKDString("当前批次单据的事务变动记录保存失败，异常信息: %1$s。", "PerChgTplSubmitOp_1", "hr-hpfs-opplugin", operationErrorMsg);
            // Throwing here fails the whole batch rather than single bills.
            throw new KDBizException(errorMsg);
        }
        long endTime = System.currentTimeMillis();
        LOG.info("PerChgTplSubmitOp-endOperationTransaction end cost:{} ms", endTime - startTime);

    }

    @Override
    public void onReturnOperation(final ReturnOperationArgs args) {
        // Effect ids are not cleared here because this operation never sets them.
        ChgRecordOpHelper.clearChgRecords();
        AttachmentUtils.clearAttachmentPanelMap();
    }
}
