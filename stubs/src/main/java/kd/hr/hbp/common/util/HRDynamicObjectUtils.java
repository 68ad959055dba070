/*
 * Stand-in for the HR platform's dynamic-object helper: copies the values of one object into
 * another (of the same entity or of another one, by property name), all but the primary key and
 * the ignored fields. Entry rows are copied as new rows (without ids) of the target's entry type,
 * property by property; references are shared.
 */
package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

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
                DynamicObjectType rowType = target.getDataEntityType().getProperty(name) instanceof EntryProp
                        ? ((EntryProp) target.getDataEntityType().getProperty(name)).getItemType() : null;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (rowType == null || row.getDynamicObjectType() == rowType) {
                        rows.add(row.copy(true, false));
                    } else {
                        DynamicObject targetRow = new DynamicObject(rowType);
                        copy(row, targetRow, Collections.emptySet());
                        rows.add(targetRow);
                    }
                }
                value = rows;
            }
            target.set(name, value);
        }
    }
}
