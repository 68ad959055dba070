/*
 * Stand-in for the performance-base module's assessment nodes: each node of the assessment
 * process and the id of its epa_passessnode record, in process order.
 */
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L),
    EVAL_PROCESS(4L),
    PERF_SUM(5L),
    PERF_CALIBRATION(6L),
    RESULT_CONFIRM(8L);

    private final Long nodeId;

    NodeTabMapEnum(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }
}
