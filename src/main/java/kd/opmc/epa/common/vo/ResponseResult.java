/*
 * The answer of a service operation started on behalf of a page: whether it succeeded, a code, and
 * the data (a message, or a map of results or failure reasons).
 */
package kd.opmc.epa.common.vo;

import java.io.Serializable;

public class ResponseResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Code of a successful answer. */
    private static final int SUCCESS_CODE = 200;

    private final boolean success;
    private final int code;
    private final Object data;

    private ResponseResult(boolean success, int code, Object data) {
        this.success = success;
        this.code = code;
        this.data = data;
    }

    /** A successful answer carrying the given data. */
    public static ResponseResult success(Object data) {
        return new ResponseResult(true, SUCCESS_CODE, data);
    }

    /** A failed answer with the given code and data (message or failure reasons). */
    public static ResponseResult fail(int code, Object data) {
        return new ResponseResult(false, code, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
