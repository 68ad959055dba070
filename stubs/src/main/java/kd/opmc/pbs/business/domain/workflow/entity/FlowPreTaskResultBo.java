/*
 * Stand-in for the performance-base module's answer to "which task came before this one":
 * either one preceding task (cross = false, preTask) or, when the preceding role scores
 * indicators across tasks, the preceding task of each indicator (cross = true,
 * indicatorTaskMap: indicator id to task id).
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowPreTaskResultBo {
    private final Boolean cross;
    private final Long preTask;
    private final Map<Long, Long> indicatorTaskMap;

    public FlowPreTaskResultBo(Boolean cross, Long preTask, Map<Long, Long> indicatorTaskMap) {
        this.cross = cross;
        this.preTask = preTask;
        this.indicatorTaskMap = indicatorTaskMap;
    }

    public Boolean getCross() {
        return cross;
    }

    public Long getPreTask() {
        return preTask;
    }

    public Map<Long, Long> getIndicatorTaskMap() {
        return indicatorTaskMap;
    }
}
