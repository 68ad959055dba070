/*
 * Stand-in for the performance-base module's summary of the evaluation process of one object:
 * the object, its process and the process's nodes in order.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class RuNodeTaskBo {
    private final Long evaObj;
    private final Long ruProc;
    private final List<RuNodeBo> nodeBoList;

    public RuNodeTaskBo(Long evaObj, Long ruProc, List<RuNodeBo> nodeBoList) {
        this.evaObj = evaObj;
        this.ruProc = ruProc;
        this.nodeBoList = nodeBoList;
    }

    public Long getEvaObj() {
        return evaObj;
    }

    public Long getRuProc() {
        return ruProc;
    }

    public List<RuNodeBo> getNodeBoList() {
        return nodeBoList;
    }
}
