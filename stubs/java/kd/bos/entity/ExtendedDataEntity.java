/*
 * Stand-in for the business platform: one row as a validator sees it.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public final class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
