/*
 * Stand-in for the performance-base module's view of one node of a workflow definition
 * (pbs_flowdefnode record).
 */
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowDefNodeBo {
    private final DynamicObject flowdefNodeDyn;

    public FlowDefNodeBo(DynamicObject flowdefNodeDyn) {
        this.flowdefNodeDyn = flowdefNodeDyn;
    }

    public DynamicObject getFlowdefNodeDyn() {
        return flowdefNodeDyn;
    }
}
