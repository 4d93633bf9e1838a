/*
 * Direction of a person flow: into or out of an organisation.
 */
package kd.hr.hpfs.common.enums;

/**
 * 人员流动类型
 */
public enum FlowTypeEnum {
    IN("1"), OUT("2");

    private final String value;

    FlowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
