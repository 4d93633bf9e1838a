/*
 * Stand-in for the business platform: the in-memory store that the stand-in platform reads and
 * writes, one table per entity keyed by primary key, and the id generator. Rows go in and come out
 * as copies whose refs hold bare ids. Rows of bos_entityobject that nobody stored are the entity
 * objects themselves: id and number are the entity number, name its display name.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class ORM {
    private static Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
    private static long lastId = 1000L;

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return nextId();
    }

    public long genLongId(MainEntityType entityType) {
        return nextId();
    }

    /**
     * The next id that no stored row has.
     */
    private static synchronized long nextId() {
        do {
            lastId++;
        } while (tables.values().stream().anyMatch(rows -> rows.containsKey(lastId)));
        return lastId;
    }

    public static synchronized DynamicObject findById(String entityNumber, Object id) {
        DynamicObject row = table(entityNumber).get(id instanceof Number ? ((Number) id).longValue() : id);
        if (row == null && "bos_entityobject".equals(entityNumber)) {
            MainEntityType entity = MainEntityType.find(id.toString());
            row = new DynamicObject(MainEntityType.get(entityNumber));
            row.set("id", id);
            row.set("number", id);
            row.set("name", entity == null ? id : entity.getDisplayName());
            row.set("bizappid", entity == null ? null : entity.getAttribute("bizapp"));
            return row;
        }
        return row == null ? null : row.snapshot();
    }

    public static synchronized DynamicObject[] query(String entityNumber, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(table(entityNumber).values())) {
            DynamicObject copy = row.snapshot();
            if (QFilter.testAll(copy, filters)) {
                rows.add(copy);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * Stores the row, first giving it and its entry rows new ids where they have none.
     */
    public static synchronized void save(DynamicObject row) {
        assignIds(row);
        table(row.getDataEntityType().getName()).put(row.getPkValue(), row.snapshot());
    }

    private static void assignIds(DynamicObject row) {
        if (Long.valueOf(0L).equals(row.getPkValue())) {
            row.set("id", nextId());
        }
        for (MainEntityType.Field field : row.getDataEntityType().getFields()) {
            if (field.isEntry()) {
                DynamicObjectCollection entries = row.getDynamicObjectCollection(field.getName());
                entries.forEach(ORM::assignIds);
            }
        }
    }

    public static synchronized void delete(String entityNumber, Collection<?> ids) {
        ids.forEach(id -> table(entityNumber).remove(id instanceof Number ? ((Number) id).longValue() : id));
    }

    /**
     * A copy of the store to go back to when a transaction fails.
     */
    public static synchronized Object beginTransaction() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        tables.forEach((name, rows) -> copy.put(name, new LinkedHashMap<>(rows)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void rollbackTransaction(Object transaction) {
        tables = (Map<String, Map<Object, DynamicObject>>) transaction;
    }

    /**
     * Empties the store, as a new process starts it.
     */
    public static synchronized void reset() {
        tables = new HashMap<>();
        lastId = 1000L;
    }

    private static Map<Object, DynamicObject> table(String entityNumber) {
        return tables.computeIfAbsent(entityNumber, name -> new LinkedHashMap<>());
    }
}
