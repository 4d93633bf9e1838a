/*
 * Stand-in for the business platform: a holder that a callee fills with an out value.
 */
package kd.bos.dataentity;

public final class RefObject<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
