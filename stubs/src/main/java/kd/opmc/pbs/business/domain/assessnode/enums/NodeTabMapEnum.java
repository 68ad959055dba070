/*
 * Stand-in for the performance-base module's assessment nodes: each node of the assessment
 * process and the id of its epa_passessnode record, in process order.
 */
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L),
    EVAL_PROCESS(2L),
    PERF_SUM(3L),
    PERF_CALIBRATION(4L),
    RESULT_CONFIRM(5L);

    private final Long nodeId;

    NodeTabMapEnum(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }
}
