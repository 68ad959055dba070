/* Stand-in for the platform's entity property interface: a named, typed field of an entity type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty extends IMetadata {
    LocaleString getDisplayName();

    /** The entity (or entry) type that owns the property. */
    DynamicObjectType getParent();
}
