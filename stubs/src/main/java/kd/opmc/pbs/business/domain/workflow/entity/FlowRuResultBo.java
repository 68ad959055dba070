/*
 * Stand-in for the performance-base module's result of starting one process: the started
 * process instance (pbs_flowruproc). Null means the process did not start.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

public class FlowRuResultBo {
    private final long ruProcId;

    public FlowRuResultBo(long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public long getRuProcId() {
        return ruProcId;
    }
}
