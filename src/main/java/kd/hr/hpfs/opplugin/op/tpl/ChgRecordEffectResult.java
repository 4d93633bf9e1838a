/*
 * Holds one change record's processing outcome as a read-only value: the record id, its data
 * status, a header error, and the error texts of two entry lists. isModified treats only status
 * "1" as modified. buildErrorMessage merges all non-blank errors into one string, or falls back to
 * a localized default text.
 */
package kd.hr.hpfs.opplugin.op.tpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变动记录处理结果记录
 */
public class ChgRecordEffectResult {

    private final Long chgRecordId;
    private final String dataStatus;

    private final String errorMsg;
    private final List<String> paramEntryErrors;
    private final List<String> attParamEntryErrors;

    public ChgRecordEffectResult(Long chgRecordId, String dataStatus,
                                 String errorMsg, List<String> paramEntryErrors,
                                 List<String> attParamEntryErrors) {
        this.chgRecordId = chgRecordId;
        this.dataStatus = dataStatus;
        this.errorMsg = errorMsg;

        // 分录错误信息包装为不可变集合，null 时取空集合
        this.paramEntryErrors = paramEntryErrors != null
                ? Collections.unmodifiableList(paramEntryErrors)
                : Collections.emptyList();
        this.attParamEntryErrors = attParamEntryErrors != null
                ? Collections.unmodifiableList(attParamEntryErrors)
                : Collections.emptyList();
    }

    public boolean isModified() {
        // Only the exact string "1" counts as modified. Null or any other status gives false.
        return "1".equals(dataStatus);
    }

    public boolean hasErrors() {
        // A header error made only of whitespace is not counted as an error.
        return isNotBlank(errorMsg)
                || !paramEntryErrors.isEmpty()
                || !attParamEntryErrors.isEmpty();
    }

    /**
     * Header error first, then paramentry errors, then attparamentry errors, joined with ";". For
     * example, header "A", param ["B"] and att ["C"] give "A;B;C".
     */
    public String buildErrorMessage() {
        if (hasErrors()) {
            List<String> allErrors = new ArrayList<>();

            if (isNotBlank(errorMsg)) {
                allErrors.add(errorMsg);
            }

            // 使用addAll批量添加
            allErrors.addAll(paramEntryErrors);
            allErrors.addAll(attParamEntryErrors);

            return String.join(";", allErrors);
        }
        // This fallback is used when nothing was recorded, for example an unmodified record with
        // no messages.
        return ResManager.loadKDString("处理失败", "", "", new Object[0]);
    }

    public Long getChgRecordId() {
        return chgRecordId;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<String> getParamEntryErrors() {
        return paramEntryErrors;
    }

    public List<String> getAttParamEntryErrors() {
        return attParamEntryErrors;
    }

    /**
     * The check is null-tolerant and treats whitespace-only strings as blank.
     */
    private static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
