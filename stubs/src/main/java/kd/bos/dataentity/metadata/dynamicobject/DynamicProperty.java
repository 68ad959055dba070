/*
 * Stand-in for the platform's base property class. Every property knows its name, display name,
 * owning type, how to turn an assigned value into the stored form and the value a new object holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a freshly created object holds for this property. */
    public Object getDefaultValue() {
        return null;
    }

    /** Converts an assigned value into the form the property stores. */
    public Object convert(Object value) {
        return value;
    }

    /** A copy of this property under another name, used for the columns of a flat query row. */
    public DynamicProperty copyAs(String newName) {
        DynamicProperty copy = (DynamicProperty) clone();
        copy.name = newName;
        copy.parent = null;
        return copy;
    }

    /** A copy of this property that can be changed without changing the cached metadata. */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
