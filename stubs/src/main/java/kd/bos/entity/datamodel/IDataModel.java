/*
 * Stand-in for the platform's form data model: the record a form edits (a DynamicObject of the
 * form's entity), read and written by field name; entry fields by row index.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataModel {
    /** The record the form edits. */
    DynamicObject getDataEntity();

    Object getValue(String name);

    void setValue(String name, Object value);

    /** Sets a field of an entry row; the entry is the one that holds the field. */
    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    /** The field (of the entity or of one of its entries) with the given name, or null. */
    IDataEntityProperty getProperty(String name);
}
