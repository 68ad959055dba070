/*
 * Stand-in for the performance-base module's view of one node of a running process: the node's
 * definition (pbs_flowdefnode) and its roles in turn order.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuNodeBo {
    private final DynamicObject flowDefNode;
    private final List<FlowRuRoleBo> flowRuRoleBoList;

    public FlowRuNodeBo(DynamicObject flowDefNode, List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowDefNode = flowDefNode;
        this.flowRuRoleBoList = flowRuRoleBoList;
    }

    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }
}
