/*
 * Stand-in for the personnel-file product (hspm): whether a person information group keeps one
 * row per person, the "singleRow" flag of its entity file.
 */
package kd.sdk.hr.hspm.business.internal.file;

import kd.bos.entity.MainEntityType;

public final class InfoGroupSupport {
    private InfoGroupSupport() {
    }

    public static boolean isSingleRowTpl(String entityNumber) {
        MainEntityType type = entityNumber == null ? null : MainEntityType.find(entityNumber);
        return type != null && "true".equals(type.getAttribute("singleRow"));
    }
}
