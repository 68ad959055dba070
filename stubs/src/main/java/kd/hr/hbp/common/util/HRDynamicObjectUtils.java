/*
 * Stand-in for the HR platform's dynamic-object helper: copies the values of one object into
 * another of the same entity, all but the primary key and the ignored fields. Entry rows are
 * copied as new rows (without ids); references are shared.
 */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields) {
        for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || ignoreFields.contains(name) || !target.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(true, false));
                }
                value = rows;
            }
            target.set(name, value);
        }
    }
}
