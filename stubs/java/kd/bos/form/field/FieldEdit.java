/*
 * Stand-in for the business platform: the edit control of one field, with its display name.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final LocaleString displayName;

    public FieldEdit(String key, LocaleString displayName) {
        super(key);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
