/*
 * One task to roll back within a batch roll-back request: the flow task and the indicators whose
 * evaluation goes back with it.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.io.Serializable;
import java.util.List;

public class EvalBackTaskDto implements Serializable {

    private static final long serialVersionUID = -4471436790447153207L;

    /** 流程任务id */
    private Long taskId;
    /** 退回的指标id */
    private List<Long> indicatorIdList;

    public Long getTaskId() {
        return taskId;
    }

    public List<Long> getIndicatorIdList() {
        return indicatorIdList;
    }
}
