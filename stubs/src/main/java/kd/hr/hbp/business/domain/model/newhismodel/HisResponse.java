/* Stand-in for the HR platform's answer of a history-model call: a response code (EnumResponseCode) and its data. */
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final String code;
    private final T data;

    public HisResponse(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
