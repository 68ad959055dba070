/*
 * Stand-in for the performance-base module's statuses of a running workflow process
 * (pbs_flowruproc.procstatus). The codes are the stand-in's own.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuProcStatusEnum {
    /** Pre-created, not started. */
    NOTACTIVE("10", "未激活"),
    /** Started and running. */
    RUNNING("20", "运行中"),
    /** All nodes finished. */
    FINISHED("30", "已结束"),
    /** Paused. */
    PENDING("40", "暂停中"),
    /** Stopped (ended by an operation, not by its nodes). */
    STOP("50", "已终止"),
    /** Replaced or abandoned; its open tasks are expired. */
    DEPRECATED("60", "已废弃");

    private final String code;
    private final String text;

    FlowRuProcStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /** The status of a code, or null for an unknown code. */
    public static FlowRuProcStatusEnum getFlowRuProcStatusByCode(String code) {
        for (FlowRuProcStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
