/*
 * Stand-in for the business platform: the base of a validator. The operation service hands it
 * the rows, the operation key and the option, then calls validate(); its messages go to the
 * operation's result.
 */
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private List<OperateErrorInfo> messages;

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option,
                           List<OperateErrorInfo> messages) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
        this.messages = messages;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperateErrorInfo(message, ErrorLevel.FatalError, dataEntity.getBillPkId()));
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperateErrorInfo(message, ErrorLevel.Error, dataEntity.getBillPkId()));
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperateErrorInfo(message, ErrorLevel.Warning, dataEntity.getBillPkId()));
    }
}
