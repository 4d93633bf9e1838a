/*
 * Stand-in for the business platform: the rows of the step when the operation returns, whatever its outcome.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class ReturnOperationArgs extends OperationArgs {
    public ReturnOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
