/*
 * Stand-in for the platform's dynamic-object helper: copies every value of one object into
 * another, all but the primary key, so the target stays a record of its own. Entry and
 * multi-select rows are copied as new rows (without ids); references are shared.
 */
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObject values = source.copy(true, false);
        ISimpleProperty primaryKey = source.getDynamicObjectType().getPrimaryKey();
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if ((primaryKey != null && name.equals(primaryKey.getName())) || !target.containsProperty(name)) {
                continue;
            }
            target.set(name, values.get(name));
        }
    }
}
