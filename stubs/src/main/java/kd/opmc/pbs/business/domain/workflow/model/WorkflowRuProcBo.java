/*
 * Stand-in for the performance-base module's view of one running process: the process
 * (pbs_flowruproc) and its nodes in order.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkflowRuProcBo {
    private final DynamicObject ruProc;
    private final List<DynamicObject> ruNodeList;

    public WorkflowRuProcBo(DynamicObject ruProc, List<DynamicObject> ruNodeList) {
        this.ruProc = ruProc;
        this.ruNodeList = ruNodeList;
    }

    public DynamicObject getRuProc() {
        return ruProc;
    }
}
