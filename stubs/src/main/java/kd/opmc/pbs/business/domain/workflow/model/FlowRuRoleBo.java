/*
 * Stand-in for the performance-base module's view of one role of a running node: the role's
 * definition (pbs_flowdefrole).
 */
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuRoleBo {
    private final DynamicObject flowDefRole;

    public FlowRuRoleBo(DynamicObject flowDefRole) {
        this.flowDefRole = flowDefRole;
    }

    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }
}
