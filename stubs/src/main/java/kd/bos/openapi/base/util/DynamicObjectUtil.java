/*
 * Stand-in for the platform open API's object helper: an object as a map of its property values.
 * A reference gives the id of the referenced record (0 when empty); entry and multi-select rows
 * give lists of row maps.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    public static Map<String, Object> serializeToMap(DynamicObject object) {
        if (object == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof BasedataProp) {
                map.put(name, object.rawValue(name));
                continue;
            }
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(serializeToMap(row));
                }
                value = rows;
            }
            map.put(name, value);
        }
        return map;
    }
}
