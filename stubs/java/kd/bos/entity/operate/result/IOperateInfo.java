/*
 * Stand-in for the business platform: one message of an operation, with the row it is about.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
