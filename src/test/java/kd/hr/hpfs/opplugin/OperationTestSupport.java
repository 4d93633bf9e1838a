/*
 * Runs the module's operations as the platform does, through the operation service, on a store
 * that is emptied before each test and seeded from a scenario file or from JSON rows.
 */
package kd.hr.hpfs.opplugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.ScenarioRunner;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.OtherProductServices;
import kd.hr.hbp.common.cache.HRAppCache;

public abstract class OperationTestSupport {

    @BeforeEach
    void emptyStore() {
        ORM.reset();
        HRAppCache.reset();
        OtherProductServices.CALLS.clear();
    }

    /**
     * Stores the seed rows of a file of scenarios/.
     */
    protected static void seedScenario(String fileName) throws IOException {
        ScenarioRunner.seed(JsonParser.parseString(Files.readString(Path.of("scenarios", fileName))).getAsJsonObject());
    }

    /**
     * The rows of an operation of a file of scenarios/, built as the runner builds them.
     */
    protected static Object[] scenarioRows(String fileName, int operationIndex) throws IOException {
        JsonObject operation = JsonParser.parseString(Files.readString(Path.of("scenarios", fileName))).getAsJsonObject()
                .getAsJsonArray("operations").get(operationIndex).getAsJsonObject();
        String entity = operation.get("entity").getAsString();
        List<Object> rows = new ArrayList<>();
        operation.getAsJsonArray("rows").forEach(row -> rows.add(ScenarioRunner.toRow(entity, row.getAsJsonObject())));
        return rows.toArray();
    }

    /**
     * Stores rows given as {"entity": [row, ...]}.
     */
    protected static void seed(String json) {
        JsonObject scenario = new JsonObject();
        scenario.add("seed", JsonParser.parseString(json));
        ScenarioRunner.seed(scenario);
    }

    /**
     * A row for an operation, as a scenario gives it: the stored row of its id with the values set.
     */
    protected static DynamicObject row(String entity, String json) {
        return ScenarioRunner.toRow(entity, JsonParser.parseString(json).getAsJsonObject());
    }

    protected static OperationResult run(String entity, String operation, Object... idsOrRows) {
        return run(entity, operation, Map.of(), idsOrRows);
    }

    protected static OperationResult run(String entity, String operation, Map<String, String> options, Object... idsOrRows) {
        OperateOption option = OperateOption.create();
        options.forEach(option::setVariableValue);
        return OperationServiceHelper.executeOperate(operation, entity, idsOrRows, option);
    }

    protected static DynamicObject load(String entity, Object id) {
        return ORM.findById(entity, id);
    }

    protected static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }
}
