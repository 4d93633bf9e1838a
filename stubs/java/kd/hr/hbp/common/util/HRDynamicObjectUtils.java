/*
 * Stand-in for the HR base platform: copies every property the target's type shares with the
 * source, its id included.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        for (MainEntityType.Field field : target.getDataEntityType().getFields()) {
            if (source.containsProperty(field.getName())) {
                target.set(field.getName(), source.get(field.isRef() ? field.getName() + "_id" : field.getName()));
            }
        }
    }
}
