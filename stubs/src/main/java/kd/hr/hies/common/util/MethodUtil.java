/*
 * Stand-in for the HR import/export service's helpers: a time of day (seconds since midnight)
 * as "HH:mm:ss", and the main name and number fields of a base-data entity (from its metadata).
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MethodUtil {
    private MethodUtil() {
    }

    /** 3725 gives "01:02:05"; null gives "". */
    public static String formatTimeStr(Integer seconds) {
        if (seconds == null) {
            return "";
        }
        int value = seconds;
        return String.format("%02d:%02d:%02d", value / 3600, value % 3600 / 60, value % 60);
    }

    /** "name" and "number": the entity's name and number fields, null where it has none. */
    public static Map<String, Object> getBdMainProp(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> props = new HashMap<>(2);
        props.put("name", type.getProperty("name") == null ? null : "name");
        props.put("number", type.getProperty("number") == null ? null : "number");
        return props;
    }
}
