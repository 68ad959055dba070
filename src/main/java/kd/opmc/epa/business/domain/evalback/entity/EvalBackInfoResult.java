/*
 * Outcome of one evaluation object in a batch roll-back or reset: the object's id and the message
 * reported for it (the reason of a failure, or the success text).
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.io.Serializable;

public class EvalBackInfoResult implements Serializable {

    private static final long serialVersionUID = 5373268395120624106L;

    /** 考核对象id */
    private final Long evalObjId;
    /** 处理信息 */
    private final String message;

    public EvalBackInfoResult(Long evalObjId, String message) {
        this.evalObjId = evalObjId;
        this.message = message;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }
}
