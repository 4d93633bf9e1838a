/*
 * Stand-in for the business platform: an entity's form, built from its entity file: a root that
 * holds one field control per field with the field's display name, and a container per entry.
 */
package kd.bos.form;

import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.field.FieldEdit;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormRoot getRootControl(String entityNumber) {
        MainEntityType type = MainEntityType.find(entityNumber);
        if (type == null) {
            return null;
        }
        FormRoot root = new FormRoot(entityNumber);
        addControls(root, type);
        return root;
    }

    private static void addControls(Container container, MainEntityType type) {
        for (MainEntityType.Field field : type.getFields()) {
            if (field.isEntry()) {
                Container entry = new Container(field.getName());
                addControls(entry, field.getEntryType());
                container.getItems().add(entry);
            } else {
                container.getItems().add(new FieldEdit(field.getName(), field.getDisplayName()));
            }
        }
    }
}
