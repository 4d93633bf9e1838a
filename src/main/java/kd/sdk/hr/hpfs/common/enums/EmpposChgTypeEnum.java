/*
 * Change types of a bill's position relation side; a termination ends the relation with the
 * person leaving.
 */
package kd.sdk.hr.hpfs.common.enums;

/**
 * 任职经历变动类型
 */
public enum EmpposChgTypeEnum {
    TERMINATION("5");

    private final String code;

    EmpposChgTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
