/*
 * Stand-in for the business platform: a text in the user's language; this platform has one.
 */
package kd.bos.dataentity.entity;

public final class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
