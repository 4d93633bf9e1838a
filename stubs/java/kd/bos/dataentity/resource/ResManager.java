/*
 * Stand-in for the business platform: resource texts. This platform holds no translations, so
 * the given text is the text; arguments, when given, are formatted into it.
 */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
