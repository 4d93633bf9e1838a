/*
 * Stand-in for the business platform: an entity type read from its entity file,
 * metadata/<entity>.json on the class path. A file gives the entity's display "name", optional
 * "extends" (a template inherits the fields and operations of another entity), optional
 * attributes read by other stand-ins ("idType": "text" for entities keyed by text), its "fields"
 * and its "operations". A field is "text", "long", "int", "boolean", "date", "decimal" or
 * "ref:<entity>", or an object {type, entity, name, mustinput, default, fields} where an entry has
 * type "entry" and its own fields. An operation is {type, plugins, validators} with class names in
 * order. Every entity and entry has an "id" field.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private final String displayName;
    private final JsonObject attributes;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, JsonObject> operations = new LinkedHashMap<>();

    private MainEntityType(String name, JsonObject json, MainEntityType parent) {
        this.name = name;
        this.attributes = json;
        this.displayName = json.has("name") ? json.get("name").getAsString() : name;
        fields.put("id", new Field("id", "text".equals(getAttribute("idType")) ? "text" : "long", null, "id", false, null, null));
        if (parent != null) {
            fields.putAll(parent.fields);
            operations.putAll(parent.operations);
        }
        JsonObject fieldsJson = json.has("fields") ? json.getAsJsonObject("fields") : new JsonObject();
        for (Map.Entry<String, JsonElement> spec : fieldsJson.entrySet()) {
            String key = spec.getKey();
            JsonObject field = spec.getValue().isJsonObject() ? spec.getValue().getAsJsonObject() : new JsonObject();
            String kind = field.has("type") ? field.get("type").getAsString() : spec.getValue().getAsString();
            String refEntity = field.has("entity") ? field.get("entity").getAsString() : null;
            if (kind.startsWith("ref:")) {
                refEntity = kind.substring(4);
                kind = "ref";
            }
            MainEntityType entryType = "entry".equals(kind) ? new MainEntityType(key, field, null) : null;
            fields.put(key, new Field(key, kind, refEntity, field.has("name") ? field.get("name").getAsString() : null,
                    field.has("mustinput") && field.get("mustinput").getAsBoolean(),
                    field.has("default") ? field.get("default").getAsString() : null, entryType));
        }
        if (json.has("operations")) {
            json.getAsJsonObject("operations").entrySet().forEach(it -> operations.put(it.getKey(), it.getValue().getAsJsonObject()));
        }
    }

    /**
     * The type of the named entity, or null when it has no entity file.
     */
    public static MainEntityType find(String name) {
        MainEntityType cached = CACHE.get(name);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = MainEntityType.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                return null;
            }
            JsonObject json = JsonParser.parseString(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()).getAsJsonObject();
            MainEntityType parent = json.has("extends") ? get(json.get("extends").getAsString()) : null;
            MainEntityType type = new MainEntityType(name, json, parent);
            CACHE.put(name, type);
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the entity file of " + name, e);
        }
    }

    public static MainEntityType get(String name) {
        MainEntityType type = find(name);
        if (type == null) {
            throw new IllegalArgumentException("no entity file for " + name);
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * An attribute of the entity file that other stand-ins read, or null.
     */
    public String getAttribute(String key) {
        return attributes.has(key) ? attributes.get(key).getAsString() : null;
    }

    public Field getField(String key) {
        return fields.get(key);
    }

    public Collection<Field> getFields() {
        return fields.values();
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Every field key but the primary key, the fields of entries included.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (Field field : fields.values()) {
            if (!"id".equals(field.getName())) {
                all.put(field.getName(), field);
            }
            if (field.isEntry()) {
                all.putAll(field.getEntryType().getAllFields());
            }
        }
        return all;
    }

    public JsonObject getOperation(String key) {
        JsonObject operation = operations.get(key);
        if (operation == null) {
            throw new IllegalArgumentException(name + " has no operation " + key);
        }
        return operation;
    }

    public List<Field> getMustInputFields() {
        List<Field> mustInput = new ArrayList<>();
        fields.values().stream().filter(Field::isMustInput).forEach(mustInput::add);
        return mustInput;
    }

    /**
     * One field of an entity type: its kind, its ref target or entry type, display name (none
     * where the entity file gives no name), must-input flag and default value.
     */
    public static final class Field implements IDataEntityProperty {
        private final String name;
        private final String kind;
        private final String refEntity;
        private final String displayName;
        private final boolean mustInput;
        private final Object defaultValue;
        private final MainEntityType entryType;

        Field(String name, String kind, String refEntity, String displayName, boolean mustInput, Object defaultValue,
              MainEntityType entryType) {
            this.name = name;
            this.kind = kind;
            this.refEntity = refEntity;
            this.displayName = displayName;
            this.mustInput = mustInput;
            this.defaultValue = defaultValue;
            this.entryType = entryType;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getRefEntity() {
            return refEntity;
        }

        @Override
        public LocaleString getDisplayName() {
            return displayName == null ? null : new LocaleString(displayName);
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public MainEntityType getEntryType() {
            return entryType;
        }

        public boolean isRef() {
            return "ref".equals(kind);
        }

        public boolean isEntry() {
            return "entry".equals(kind);
        }

        /**
         * The value as this field holds it; a ref keeps a row, or its id (text or long), and an
         * empty id means no ref.
         */
        public Object convert(Object value) {
            switch (kind) {
                case "ref":
                    if (value == null || value instanceof DynamicObject) {
                        return value;
                    }
                    if ("text".equals(get(refEntity).getField("id").kind)) {
                        return value.toString().isEmpty() ? null : value.toString();
                    }
                    long id = DynamicObject.toLong(value);
                    return id == 0L ? null : id;
                case "long":
                    return DynamicObject.toLong(value);
                case "int":
                    return (int) DynamicObject.toLong(value);
                case "decimal":
                    return value == null ? null : new BigDecimal(value.toString());
                case "boolean":
                    return value instanceof Number ? ((Number) value).longValue() != 0
                            : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
                case "date":
                    return DynamicObject.parseDate(value);
                default:
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    return value == null ? null : value instanceof java.util.Date
                            ? DynamicObject.formatDate((java.util.Date) value) : value.toString();
            }
        }
    }
}
