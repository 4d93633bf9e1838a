/*
 * Stand-in for the business platform: the entity types, read from the entity files.
 */
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MainEntityType.get(entityNumber);
    }
}
