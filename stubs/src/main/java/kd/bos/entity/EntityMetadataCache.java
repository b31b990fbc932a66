// Plain stand-in of the host platform: entity types, with the properties the "$meta" part of the
// seed file gives.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }
}
