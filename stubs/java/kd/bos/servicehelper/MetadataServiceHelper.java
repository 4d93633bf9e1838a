/*
 * Stand-in for the business platform: the entity types, read from the entity files.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MainEntityType.get(entityNumber);
    }
}
