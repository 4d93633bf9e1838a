/*
 * Stand-in for the business platform: string helpers.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String left(String text, int length) {
        return text == null || text.length() <= length ? text : text.substring(0, length);
    }
}
