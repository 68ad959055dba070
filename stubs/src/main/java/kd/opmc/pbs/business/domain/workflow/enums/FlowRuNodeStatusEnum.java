/*
 * Stand-in for the performance-base module's statuses of a node of a running workflow
 * (pbs_flowrunode.nodestatus). The codes are the stand-in's own.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuNodeStatusEnum {
    NOT_ACTIVE("10"),
    RUNNING("20"),
    FINISHED("30");

    private final String code;

    FlowRuNodeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
