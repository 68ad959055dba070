/* Stand-in for the platform's entity metadata: the design-time view of an entity, built on its runtime type. */
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final MainEntity rootEntity;

    public EntityMetadata(MainEntityType type) {
        this.rootEntity = new MainEntity(type);
    }

    /** The entity's main (header) part. */
    public MainEntity getRootEntity() {
        return rootEntity;
    }
}
