/*
 * Stand-in for the business platform: the rows of one entry of a data row.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final transient MainEntityType entryType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection(MainEntityType entryType, DynamicObject parent) {
        this.entryType = entryType;
        this.parent = parent;
    }

    /**
     * Appends a new row with an id of its own, so rows of an unsaved entry can be told apart.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entryType);
        row.set("id", ORM.create().genLongId(entryType));
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }
}
