/*
 * Stand-in for the performance-base module's process instance created for one business object
 * of a batch: the object and its process (pbs_flowruproc id).
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

public class ReWriteEvalObjInfo {
    private final Long evalObjId;
    private final Long ruProcId;

    public ReWriteEvalObjInfo(Long evalObjId, Long ruProcId) {
        this.evalObjId = evalObjId;
        this.ruProcId = ruProcId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }
}
