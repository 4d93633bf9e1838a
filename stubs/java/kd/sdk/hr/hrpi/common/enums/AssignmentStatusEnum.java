/*
 * Stand-in for the person-information product (hrpi): the status of an assignment ("1" valid).
 */
package kd.sdk.hr.hrpi.common.enums;

public enum AssignmentStatusEnum {
    INVALID("0");

    private final String value;

    AssignmentStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
