/*
 * Stand-in for the performance-base module's request to send one process back: the task (or
 * process and node) it starts from, the object and activity it belongs to, the indicators
 * concerned, the reason and the kind of roll back ("1" indicators, "2" evaluation,
 * "4" calibration).
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class RollbackParamBo {
    private Long actevalobjId;
    private Long activityId;
    private Long ruProcId;
    private Long ruNodeId;
    private Long ruTaskId;
    private List<Long> indicatorIds;
    private boolean mergeTask;
    private String reason;
    private String rollbackType;

    public Long getActevalobjId() {
        return actevalobjId;
    }

    public void setActevalobjId(Long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    /** The process id, given as any number (or null). */
    public void setRuProcId(Object ruProcId) {
        this.ruProcId = ruProcId == null ? null : Long.valueOf(String.valueOf(ruProcId));
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public Long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public void setMergeTask(boolean mergeTask) {
        this.mergeTask = mergeTask;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }
}
