/*
 * Stand-in for the platform's metadata store, answered from the entity metadata on the class
 * path (metadata/<entity>.json, read by EntityMetadataCache). The stand-in's metadata are known by
 * their entity number, so an entity's metadata id is its number.
 */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the metadata with the given number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.findDataEntityType(number) == null ? null : number;
    }

    /** The runtime metadata with the given id, or null when there is none. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.findDataEntityType(id);
        return type == null ? null : new EntityMetadata(type);
    }
}
