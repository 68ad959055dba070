/*
 * One evaluation object of a batch roll-back request: the object and its activity, the flow
 * process and node to roll back to, the reason, and the tasks to roll back when the roll-back is
 * per task rather than per node.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.io.Serializable;
import java.util.List;

public class EvalBatchBackDto implements Serializable {

    private static final long serialVersionUID = 8931507664125310829L;

    /** 考核活动id */
    private Long activityId;
    /** 考核对象id */
    private Long evalObjId;
    /** 流程实例id */
    private Long ruProcId;
    /** 退回的运行节点id */
    private Long ruNodeId;
    /** 退回原因 */
    private String backReason;
    /** 退回的任务 */
    private List<EvalBackTaskDto> taskList;

    public Long getActivityId() {
        return activityId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public String getBackReason() {
        return backReason;
    }

    public List<EvalBackTaskDto> getTaskList() {
        return taskList;
    }
}
