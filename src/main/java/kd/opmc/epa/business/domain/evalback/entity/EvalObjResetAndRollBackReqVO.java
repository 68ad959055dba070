/*
 * One request of the combined reset and roll-back interface: the business type (the assessment
 * node the request belongs to) and the roll-back data of the evaluation object.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.io.Serializable;

public class EvalObjResetAndRollBackReqVO implements Serializable {

    private static final long serialVersionUID = -2810377514593826735L;

    /** 业务类型(考核环节id) */
    private Long businessType;
    /** 退回数据 */
    private EvalBatchBackDto evalBatchBackDto;

    public Long getBusinessType() {
        return businessType;
    }

    public EvalBatchBackDto getEvalBatchBackDto() {
        return evalBatchBackDto;
    }
}
