/*
 * Stand-in for the performance-base module's request to change the handlers of a running
 * process: handType 0 adds handlers to a role, 1 replaces the handler of a task, 2 removes a
 * task's handler. Cross-scoring requests also name the cross row (id) and its indicator.
 */
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

public class AssignHandlerParamDTO {
    private Long id;
    private Long taskId;
    private Long roleId;
    private Long actevaObj;
    private Long indicatorId;
    private List<Long> handlerIds;
    private short handType;
    private String workFlowType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public void setActevaObj(Long actevaObj) {
        this.actevaObj = actevaObj;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public List<Long> getHandlerIds() {
        return handlerIds;
    }

    public void setHandlerIds(List<Long> handlerIds) {
        this.handlerIds = handlerIds;
    }

    public void setHandType(short handType) {
        this.handType = handType;
    }

    public void setWorkFlowType(String workFlowType) {
        this.workFlowType = workFlowType;
    }
}
