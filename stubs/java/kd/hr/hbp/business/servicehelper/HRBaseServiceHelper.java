/*
 * Stand-in for the HR base platform: reads and writes the rows of one entity in the platform's
 * store. Select lists are not applied: rows come whole.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return ORM.query(entityName, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = ORM.query(entityName, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return ORM.query(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.query(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return Arrays.stream(ids).map(id -> ORM.findById(entityName, id)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MainEntityType.get(entityName));
    }

    public Object[] save(DynamicObject[] rows) {
        return Arrays.stream(rows).map(this::saveOne).toArray();
    }

    public Object saveOne(DynamicObject row) {
        ORM.save(row);
        return row.getPkValue();
    }

    /**
     * Stores the given rows; an empty (null) place is passed over.
     */
    public void update(DynamicObject[] rows) {
        save(Arrays.stream(rows).filter(Objects::nonNull).toArray(DynamicObject[]::new));
    }

    public void deleteByFilter(QFilter[] filters) {
        ORM.delete(entityName, Arrays.stream(ORM.query(entityName, filters)).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
