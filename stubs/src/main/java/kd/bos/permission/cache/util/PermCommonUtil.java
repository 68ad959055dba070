/*
 * Stand-in for the platform's permission helper. The organization view scheme under which an
 * entity's permissions are granted is read from the entity's perm_entityctrl record (fields
 * "entity", "orgview"); an entity without one has none (null), and its grants are then not told
 * apart by view.
 */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class PermCommonUtil {
    private PermCommonUtil() {
    }

    public static String getPermOrgViewScheme(String entityNumber) {
        DynamicObject[] settings = DataStore.get().load("perm_entityctrl",
                new QFilter[] {new QFilter("entity", "=", entityNumber)}, null, 1);
        return settings.length == 0 ? null : settings[0].getString("orgview");
    }
}
