/*
 * Stand-in for the platform's main-entity metadata: the header part of an entity's metadata. Its
 * permission dimension publishes the entity to the application the metadata names ("app").
 */
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.perm.PermissionDimension;

public class MainEntity {
    private final MainEntityType type;

    public MainEntity(MainEntityType type) {
        this.type = type;
    }

    /** The permission dimension, or null when the entity names no application. */
    public PermissionDimension getPermissionDimension() {
        String appId = type.getAppId();
        if (appId == null || appId.isEmpty()) {
            return null;
        }
        return new PermissionDimension("[\"" + appId + "\"]");
    }
}
