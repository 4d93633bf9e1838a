/*
 * Stand-in for the HR base platform: object helpers. Null, blank text, zero, false, and empty
 * collections, maps and arrays count as empty.
 */
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public final class HRObjectUtils {
    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() == 0;
        }
        if (value instanceof Boolean) {
            return !(Boolean) value;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null || value instanceof Object[] && ((Object[]) value).length == 0;
    }

    public static boolean equals(Object value, Object other) {
        return Objects.equals(value, other);
    }
}
