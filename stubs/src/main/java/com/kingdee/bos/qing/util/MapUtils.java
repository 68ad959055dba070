/* Stand-in for the platform analytics' map helper. */
package com.kingdee.bos.qing.util;

import java.util.Map;

public class MapUtils {
    private MapUtils() {
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
