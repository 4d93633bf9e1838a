/*
 * Stand-in for the labour-contract product (hlcm): bill statuses; "C" is approved.
 */
package kd.sdk.hr.hlcm.common.enums;

public enum BillStatusEnum {
    STATUS_PASS("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
