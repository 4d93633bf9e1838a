/*
 * Stand-in for the business platform: a business error; thrown inside an operation's transaction
 * it undoes the transaction and fails the operation with its message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
