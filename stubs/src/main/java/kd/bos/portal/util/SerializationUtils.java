/* Stand-in for the platform portal's serialization helper: JSON to objects through fastjson. */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
