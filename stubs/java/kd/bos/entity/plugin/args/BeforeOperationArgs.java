/*
 * Stand-in for the business platform: the rows of the step before the transaction.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {
    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
