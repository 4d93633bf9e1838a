/*
 * Stand-in for the HR base platform: a row to JSON and back. Fields come in the entity file's
 * order; a ref is written as its id, an entry as an array of rows, a date as text, and a value
 * that a new row has anyway (none, 0, false, no entry rows) is left out. The privacy description is taken and not applied: masking private fields
 * belongs to the platform's privacy service, which is not part of this build.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public final class CustomDynamicObjectJsonSerializer {
    private CustomDynamicObjectJsonSerializer() {
    }

    public static String convertDynamicObjectToJson(DynamicObject row) {
        return toJson(row).toString();
    }

    public static String convertDynamicObjectToJson(DynamicObject row, String privacyPropJson) {
        return convertDynamicObjectToJson(row);
    }

    public static DynamicObject parseDynamicObjectJson(DynamicObject owner, String json, String entityNumber) {
        DynamicObject row = new DynamicObject(MainEntityType.get(entityNumber));
        fill(row, JsonParser.parseString(json).getAsJsonObject());
        return row;
    }

    public static JsonObject toJson(DynamicObject row) {
        JsonObject json = new JsonObject();
        for (MainEntityType.Field field : row.getDataEntityType().getFields()) {
            String name = field.getName();
            if (field.isEntry()) {
                JsonArray rows = new JsonArray();
                row.getDynamicObjectCollection(name).forEach(entryRow -> rows.add(toJson(entryRow)));
                if (rows.size() > 0) {
                    json.add(name, rows);
                }
                continue;
            }
            Object value = row.get(field.isRef() ? name + "_id" : name);
            if (Objects.equals(value, field.convert(null)) && !"id".equals(name)) {
                continue;
            }
            if (value instanceof Number) {
                json.addProperty(name, (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(name, (Boolean) value);
            } else if (value instanceof Date) {
                json.addProperty(name, DynamicObject.formatDate((Date) value));
            } else if (value != null) {
                json.addProperty(name, value.toString());
            }
        }
        return json;
    }

    /**
     * Sets the row's fields from the JSON's keys; entry rows are added anew.
     */
    public static void fill(DynamicObject row, JsonObject json) {
        for (Map.Entry<String, JsonElement> value : json.entrySet()) {
            MainEntityType.Field field = row.getDataEntityType().getField(value.getKey());
            if (field != null && field.isEntry()) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(value.getKey());
                rows.clear();
                value.getValue().getAsJsonArray().forEach(entryRow -> fill(rows.addNew(), entryRow.getAsJsonObject()));
            } else {
                row.set(value.getKey(), toJava(value.getValue()));
            }
        }
    }

    private static Object toJava(JsonElement value) {
        if (!value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValue() : number;
        }
        return primitive.getAsString();
    }
}
