/*
 * The synchronisation statuses a personnel change bill keeps in its status list. Statuses of one
 * group replace each other: the main group runs from unexecuted through progress and the smallest
 * effect to success, and each sync component (attachments, the man bill, signing) holds its own
 * success or failure. A failure status keeps a bill from becoming successful.
 */
package kd.sdk.hr.hpfs.common.enums;

import java.util.Arrays;

/**
 * 人员异动单同步状态
 */
public enum PerChgStatusEnum {
    UNEXECUTED("10", "main", false, "未执行"),
    PROGRESS("20", "main", false, "同步中"),
    SMALLEST_SUCCESS("30", "main", false, "生效成功"),
    SMALLEST_FAIL("40", "main", true, "生效失败"),
    SYNC_ATTMENT_S("51", "attachment", false, "附件同步成功"),
    SYNC_MAN_BILL_S("61", "manbill", false, "人事业务单据同步成功"),
    SYNC_MAN_BILL_F("62", "manbill", true, "人事业务单据同步失败"),
    SYNC_SIGN_S("71", "sign", false, "合同同步成功"),
    SYNC_SIGN_F("72", "sign", true, "合同同步失败"),
    SUCCESS("99", "main", false, "同步成功");

    private final String code;
    private final String group;
    private final boolean failure;
    private final String name;

    PerChgStatusEnum(String code, String group, boolean failure, String name) {
        this.code = code;
        this.group = group;
        this.failure = failure;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getGroup() {
        return group;
    }

    public boolean isFailure() {
        return failure;
    }

    public String getName() {
        return name;
    }

    /**
     * The status of a code, or null for an unknown one.
     */
    public static PerChgStatusEnum of(String code) {
        return Arrays.stream(values()).filter(status -> status.code.equals(code)).findFirst().orElse(null);
    }
}
