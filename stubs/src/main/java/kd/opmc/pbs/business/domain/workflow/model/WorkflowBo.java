/*
 * Stand-in for the performance-base module's view of one workflow version (pbs_workflow): the
 * nodes of its definition in order.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class WorkflowBo {
    private final List<FlowDefNodeBo> flowdefNodeBoList;

    public WorkflowBo(List<FlowDefNodeBo> flowdefNodeBoList) {
        this.flowdefNodeBoList = flowdefNodeBoList;
    }

    public List<FlowDefNodeBo> getFlowdefNodeBoList() {
        return flowdefNodeBoList;
    }
}
