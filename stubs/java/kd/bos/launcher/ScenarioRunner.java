/*
 * Stand-in for the business platform's part in running this module: it loads a scenario file,
 * stores its seed rows, runs its operations one by one through the operation service, prints each
 * result (success flag, success ids, every message with its level and row), and then prints the
 * stored rows of every entity that the scenario names.
 *
 * A scenario: {"seed": {"<entity>": [row, ...]}, "operations": [{"entity": "...", "operation": "...",
 * "ids": [...] or "rows": [...], "options": {"name": "value"}}], "show": ["<entity>", ...]}.
 * A row is a JSON object of field values: a ref is given by its id, an entry as an array of rows, a
 * date as "yyyy-MM-dd". An operation row whose id is stored stands for the stored row with the
 * given values set.
 */
package kd.bos.launcher;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;

public final class ScenarioRunner {
    private ScenarioRunner() {
    }

    public static void main(String[] args) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(JsonParser.parseString(text).getAsJsonObject(), System.out);
    }

    public static void run(JsonObject scenario, PrintStream out) {
        Set<String> entities = new LinkedHashSet<>(seed(scenario));
        int number = 0;
        for (JsonElement element : scenario.has("operations") ? scenario.getAsJsonArray("operations") : new JsonArray()) {
            JsonObject operation = element.getAsJsonObject();
            String entity = operation.get("entity").getAsString();
            entities.add(entity);
            List<Object> data = new ArrayList<>();
            if (operation.has("ids")) {
                operation.getAsJsonArray("ids").forEach(id -> data.add(id.getAsJsonPrimitive().isNumber() ? (Object) id.getAsLong() : id.getAsString()));
            }
            if (operation.has("rows")) {
                operation.getAsJsonArray("rows").forEach(row -> data.add(toRow(entity, row.getAsJsonObject())));
            }
            OperateOption option = OperateOption.create();
            if (operation.has("options")) {
                operation.getAsJsonObject("options").entrySet().forEach(it -> option.setVariableValue(it.getKey(), it.getValue().getAsString()));
            }
            String key = operation.get("operation").getAsString();
            OperationResult result = OperationServiceHelper.executeOperate(key, entity, data.toArray(), option);
            out.printf("#%d %s %s: success=%s, successIds=%s%n", ++number, entity, key, result.isSuccess(), result.getSuccessPkIds());
            List<OperateErrorInfo> messages = new ArrayList<>(result.getAllErrorInfo());
            messages.addAll(result.getValidateInfos());
            messages.forEach(info -> out.printf("   [%s] row %s: %s%n", info.getLevel(), info.getPkValue(), info.getMessage()));
        }
        (scenario.has("show") ? scenario.getAsJsonArray("show") : new JsonArray()).forEach(entity -> entities.add(entity.getAsString()));
        for (String entity : entities) {
            out.println("== " + entity);
            for (DynamicObject row : ORM.query(entity, null)) {
                out.println("   " + CustomDynamicObjectJsonSerializer.toJson(row));
            }
        }
    }

    /**
     * Stores the scenario's seed rows and answers the entities they belong to.
     */
    public static Set<String> seed(JsonObject scenario) {
        JsonObject seed = scenario.has("seed") ? scenario.getAsJsonObject("seed") : new JsonObject();
        for (Map.Entry<String, JsonElement> table : seed.entrySet()) {
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                ORM.save(toRow(table.getKey(), row.getAsJsonObject()));
            }
        }
        return seed.keySet();
    }

    public static DynamicObject toRow(String entity, JsonObject json) {
        DynamicObject stored = json.has("id") ? ORM.findById(entity, json.get("id").getAsJsonPrimitive().isNumber()
                ? (Object) json.get("id").getAsLong() : json.get("id").getAsString()) : null;
        DynamicObject row = stored != null ? stored : new DynamicObject(MainEntityType.get(entity));
        CustomDynamicObjectJsonSerializer.fill(row, json);
        return row;
    }
}
