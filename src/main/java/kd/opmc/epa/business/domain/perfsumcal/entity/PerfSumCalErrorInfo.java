/*
 * The error of one evaluation object in a performance-summary calculation: the object and the
 * message that explains why its summary could not be calculated.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.io.Serializable;

public class PerfSumCalErrorInfo implements Serializable {

    private static final long serialVersionUID = 4217908146327061255L;

    /** 评估对象id */
    private final Long evalObjId;
    /** 错误信息 */
    private final String errorMsg;

    public PerfSumCalErrorInfo(long evalObjId, String errorMsg) {
        this.evalObjId = evalObjId;
        this.errorMsg = errorMsg;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
