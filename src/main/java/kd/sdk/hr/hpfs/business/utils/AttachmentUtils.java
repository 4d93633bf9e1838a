/*
 * The attachment panels that an operation on this thread collects for its bills; the bill
 * operations drop them when they return.
 */
package kd.sdk.hr.hpfs.business.utils;

import java.util.Map;

/**
 * 附件工具
 */
public final class AttachmentUtils {
    private static final ThreadLocal<Map<String, Object>> ATTACHMENT_PANEL_MAP = new ThreadLocal<>();

    private AttachmentUtils() {
    }

    public static void clearAttachmentPanelMap() {
        ATTACHMENT_PANEL_MAP.remove();
    }
}
