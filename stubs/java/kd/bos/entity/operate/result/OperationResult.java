/*
 * Stand-in for the business platform: the outcome of an operation: success flag, the ids of the
 * rows it went through, its errors and the validators' messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<OperateErrorInfo> validateInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<OperateErrorInfo> getValidateInfos() {
        return validateInfos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateInfos);
        return all;
    }

    /**
     * The message the operation failed with, else its messages joined.
     */
    public String getMessage() {
        return message != null ? message
                : getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(";"));
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
