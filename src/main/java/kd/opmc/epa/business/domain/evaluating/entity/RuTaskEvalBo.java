/*
 * The run context of one flow task that evaluation records are written for: the task, its
 * process, node and role, the node type, and the node and role weights.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.math.BigDecimal;

public class RuTaskEvalBo {

    /** 流程任务id */
    private Long taskId;
    /** 流程实例id */
    private Long flowruProcId;
    /** 运行节点id */
    private Long flowruNodeId;
    /** 运行角色id */
    private Long flowruroleId;
    /** 节点定义的节点类型id */
    private Long flowNodedefNodeTypeId;
    /** 节点权重 */
    private BigDecimal nodeWeight;
    /** 角色权重 */
    private BigDecimal roleWeight;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public Long getFlowruProcId() {
        return flowruProcId;
    }

    public void setFlowruProcId(long flowruProcId) {
        this.flowruProcId = flowruProcId;
    }

    public Long getFlowruNodeId() {
        return flowruNodeId;
    }

    public void setFlowruNodeId(long flowruNodeId) {
        this.flowruNodeId = flowruNodeId;
    }

    public Long getFlowruroleId() {
        return flowruroleId;
    }

    public void setFlowruroleId(long flowruroleId) {
        this.flowruroleId = flowruroleId;
    }

    public Long getFlowNodedefNodeTypeId() {
        return flowNodedefNodeTypeId;
    }

    public void setFlowNodedefNodeTypeId(long flowNodedefNodeTypeId) {
        this.flowNodedefNodeTypeId = flowNodedefNodeTypeId;
    }

    public BigDecimal getNodeWeight() {
        return nodeWeight;
    }

    public void setNodeWeight(BigDecimal nodeWeight) {
        this.nodeWeight = nodeWeight;
    }

    public BigDecimal getRoleWeight() {
        return roleWeight;
    }

    public void setRoleWeight(BigDecimal roleWeight) {
        this.roleWeight = roleWeight;
    }
}
