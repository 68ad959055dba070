/* Stand-in for the HR platform's collection helper. */
package kd.hr.hbp.common.util;

import java.util.Collection;

/**
 * Null-safe emptiness checks on collections.
 */
public class HRCollUtil {
    private HRCollUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
