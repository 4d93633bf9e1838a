/*
 * Stand-in for the business platform: runs an operation of an entity as its entity file
 * configures it. It loads the rows (given as ids, or as rows), creates the operation's plugins in
 * order and calls onPreparePropertys and onAddValidators, the list coming filled with a
 * MustInputValidator, on save-type operations of entities with must-input fields, and the
 * configured validators. It then validates: a row that misses a must-input field reaches no other
 * validator, a row with an error drops out, and so does a row with a
 * warning unless the option ignorewarn is "true"; the option onlyvalidate "true" stops here. The
 * remaining rows go through beforeExecuteOperationTransaction, then in one transaction
 * beginOperationTransaction, the operation type's own work (save stores the rows, delete removes
 * them, enable sets enable to "1" and stores them, donothing nothing) and endOperationTransaction,
 * then afterExecuteOperationTransaction; onReturnOperation always runs last. A KDBizException in
 * the transaction undoes its store changes and fails the operation with its message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.service.operation.validate.MustInputValidator;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] idsOrRows,
                                                 OperateOption option) {
        MainEntityType type = MainEntityType.get(entityNumber);
        JsonObject operation = type.getOperation(operationKey);
        String operationType = operation.get("type").getAsString();
        OperationResult result = new OperationResult();
        List<DynamicObject> rows = new ArrayList<>();
        for (Object item : idsOrRows) {
            DynamicObject row = item instanceof DynamicObject ? (DynamicObject) item : ORM.findById(entityNumber, item);
            if (row != null) {
                rows.add(row);
            }
        }
        if ("save".equals(operationType)) {
            // new rows get their ids now, so that messages can name them
            rows.stream().filter(row -> Long.valueOf(0L).equals(row.getPkValue()))
                    .forEach(row -> row.set("id", ORM.create().genLongId(type)));
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (JsonElement className : operation.has("plugins") ? operation.getAsJsonArray("plugins") : new JsonArray()) {
            AbstractOperationServicePlugIn plugin = create(className.getAsString());
            plugin.initialize(type, option, result);
            plugins.add(plugin);
        }
        try {
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugins.forEach(plugin -> plugin.onPreparePropertys(prepareArgs));
            List<AbstractValidator> validators = new ArrayList<>();
            for (JsonElement className : operation.has("validators") ? operation.getAsJsonArray("validators") : new JsonArray()) {
                validators.add(create(className.getAsString()));
            }
            if ("save".equals(operationType) && !type.getMustInputFields().isEmpty()) {
                validators.add(0, new MustInputValidator());
            }
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
            plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));
            ExtendedDataEntity[] dataEntities = rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            for (AbstractValidator validator : validators) {
                validator.initialize(dataEntities, operationKey, option, result.getValidateInfos());
                validator.validate();
                if (validator instanceof MustInputValidator) {
                    Set<Object> missing = result.getValidateInfos().stream().map(OperateErrorInfo::getPkValue).collect(Collectors.toSet());
                    dataEntities = Arrays.stream(dataEntities).filter(entity -> !missing.contains(entity.getDataEntity().getPkValue()))
                            .toArray(ExtendedDataEntity[]::new);
                }
            }
            boolean ignoreWarn = "true".equals(option.getVariableValue("ignorewarn", null));
            Set<Object> refused = result.getValidateInfos().stream()
                    .filter(info -> info.getLevel() != ErrorLevel.Warning || !ignoreWarn)
                    .map(OperateErrorInfo::getPkValue).collect(Collectors.toSet());
            DynamicObject[] valid = rows.stream().filter(row -> !refused.contains(row.getPkValue())).toArray(DynamicObject[]::new);
            result.setSuccess(valid.length == rows.size());
            if ("true".equals(option.getVariableValue("onlyvalidate", null)) || valid.length == 0) {
                return result;
            }
            plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(valid)));
            Object transaction = ORM.beginTransaction();
            try {
                plugins.forEach(plugin -> plugin.beginOperationTransaction(new BeginOperationTransactionArgs(valid)));
                execute(operationType, entityNumber, valid);
                plugins.forEach(plugin -> plugin.endOperationTransaction(new EndOperationTransactionArgs(valid)));
            } catch (RuntimeException e) {
                ORM.rollbackTransaction(transaction);
                if (!(e instanceof KDBizException)) {
                    throw e;
                }
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                result.getAllErrorInfo().add(new OperateErrorInfo(e.getMessage(), ErrorLevel.Error, null));
                return result;
            }
            Arrays.stream(valid).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
            plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(new AfterOperationArgs(valid)));
            return result;
        } finally {
            DynamicObject[] all = rows.toArray(new DynamicObject[0]);
            plugins.forEach(plugin -> plugin.onReturnOperation(new ReturnOperationArgs(all)));
        }
    }

    private static void execute(String operationType, String entityNumber, DynamicObject[] rows) {
        switch (operationType) {
            case "save":
                Arrays.stream(rows).forEach(ORM::save);
                break;
            case "delete":
                ORM.delete(entityNumber, Arrays.stream(rows).map(DynamicObject::getPkValue).collect(Collectors.toList()));
                break;
            case "enable":
                Arrays.stream(rows).forEach(row -> {
                    row.set("enable", "1");
                    ORM.save(row);
                });
                break;
            case "donothing":
                break;
            default:
                throw new IllegalArgumentException("unsupported operation type " + operationType);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
