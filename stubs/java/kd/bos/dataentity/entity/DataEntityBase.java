/*
 * Stand-in for the business platform: the base of every data row, known by its primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
