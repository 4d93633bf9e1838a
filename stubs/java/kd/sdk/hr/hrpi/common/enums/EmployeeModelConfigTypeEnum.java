/*
 * Stand-in for the person-information product (hrpi): how an entity's rows hang on a person: as
 * the assignment itself, or attached to the assignment or to the employee.
 */
package kd.sdk.hr.hrpi.common.enums;

public enum EmployeeModelConfigTypeEnum {
    ASSIGNMENT_MODEL("1"), ASSIGNMENT_ATTACH_MODEL("2"), EMPLOYEE_ATTACH_MODEL("3");

    private final String code;

    EmployeeModelConfigTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
