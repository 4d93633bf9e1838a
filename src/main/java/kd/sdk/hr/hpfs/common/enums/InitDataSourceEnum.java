/*
 * Where a bill's data came from; bills created through the open API come from system
 * integration.
 */
package kd.sdk.hr.hpfs.common.enums;

/**
 * 单据数据来源
 */
public enum InitDataSourceEnum {
    SYSTEM_INTEGRATION("2");

    private final String value;

    InitDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
