/*
 * Stand-in for the platform's open-API result: success with data, or failure with a message.
 * toMap gives the map an API answers with: "success", "message" and "data".
 */
package kd.bos.entity.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;
    private final String message;
    private final Object data;

    private ApiResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static ApiResult success(Object data) {
        return new ApiResult(true, "", data);
    }

    public static ApiResult fail(String message) {
        return new ApiResult(false, message, null);
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("success", result.success);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }
}
