/*
 * Checks that change records reached the modified state. validate loads the records by id and
 * wraps each in a ChgRecordEffectResult built from its datastatus, errormsg and the error fields
 * of its paramentry and attparamentry entries. If any record is not modified, it throws one
 * KDBizException joining every such record's message. Otherwise it only logs.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hpfs.business.domain.perchg.ChgRecordRepository;

/**
 * 变动记录校验器
 */
public class ChgRecordEffectValidator {

    private static final Log LOG = LogFactory.getLog(ChgRecordEffectValidator.class);

    public void validate(Set<Long> effectChgRecordIds) {
        List<ChgRecordEffectResult> results = loadEffectResults(effectChgRecordIds);
        List<ChgRecordEffectResult> notModifiedResults = results.stream()
                .filter(r -> !r.isModified())
                .collect(Collectors.toList());

        // If every loaded result is modified, validate returns normally.
        if (notModifiedResults.isEmpty()) {
            LOG.info("所有变动记录状态均为已变更，校验通过。recordIds: {}", effectChgRecordIds);
            return;
        }

        LOG.info("存在{}条变动记录状态不为已变更，recordIds: {}",
                notModifiedResults.size(),
                notModifiedResults.stream().map(ChgRecordEffectResult::getChgRecordId).collect(Collectors.toList()));

        // Each record contributes one message from buildErrorMessage: its joined errors, or the
        // default text when it has none.
        List<String> allErrors = notModifiedResults.stream()
                .map(ChgRecordEffectResult::buildErrorMessage)
                .collect(Collectors.toList());

        // Records are separated by a full-width "；", while errors inside one record use ";". For
        // example, records with "A;B" and "C" give "A;B；C".
        throw new KDBizException(String.join("；", allErrors));
    }

    private List<ChgRecordEffectResult> loadEffectResults(Set<Long> effectChgRecordIds) {
        buildSelectFields();

        // Ids the query does not return produce no result, so a missing record can never fail the
        // check.
        DynamicObject[] chgRecords = ChgRecordRepository.load(
                new QFilter[]{
                        new QFilter("id", "in", effectChgRecordIds.toArray())
                }
        );

        List<ChgRecordEffectResult> results = new ArrayList<>(chgRecords.length);
        for (DynamicObject chgRecord : chgRecords) {
            results.add(buildEffectResult(chgRecord));
        }

        return results;
    }

    private String buildSelectFields() {
        return String.join(",", "datastatus", "errormsg", "paramentry", "attparamentry");
    }

    private ChgRecordEffectResult buildEffectResult(DynamicObject chgRecord) {
        Long chgRecordId = chgRecord.getLong("id");
        String dataStatus = chgRecord.getString("datastatus");
        String errorMsg = chgRecord.getString("errormsg");

        List<String> paramEntryErrors = extractParamEntryErrors(chgRecord);
        List<String> attParamEntryErrors = extractAttParamEntryErrors(chgRecord);

        return new ChgRecordEffectResult(chgRecordId, dataStatus, errorMsg,
                paramEntryErrors, attParamEntryErrors);
    }

    // 提取 paramentry 分录的错误信息
    private List<String> extractParamEntryErrors(DynamicObject chgRecord) {
        // A null entry collection yields an empty list rather than an exception.
        DynamicObjectCollection paramEntries = chgRecord.getDynamicObjectCollection("paramentry");
        List<String> errors = new ArrayList<>();

        if (paramEntries != null) {
            for (DynamicObject paramEntry : paramEntries) {
                String errMsg = paramEntry.getString("paramerrormsg");
                // Entries with a blank error field are dropped, so error-free entries add nothing
                // to the message.
                if (isNotBlank(errMsg)) {
                    errors.add(errMsg);
                }
            }
        }
        return errors;
    }

    // 提取 attparamentry 分录的错误信息
    private List<String> extractAttParamEntryErrors(DynamicObject chgRecord) {
        DynamicObjectCollection attParamEntries = chgRecord.getDynamicObjectCollection("attparamentry");
        List<String> errors = new ArrayList<>();

        if (attParamEntries != null) {
            for (DynamicObject attParamEntry : attParamEntries) {
                String errMsg = attParamEntry.getString("attparamerrormsg");
                if (isNotBlank(errMsg)) {
                    errors.add(errMsg);
                }
            }
        }
        return errors;
    }

    // 本地工具方法定义：判断字符串是否非空白
    private static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
