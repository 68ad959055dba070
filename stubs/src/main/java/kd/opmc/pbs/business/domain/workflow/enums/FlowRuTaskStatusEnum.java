/*
 * Stand-in for the performance-base module's task statuses of a running workflow
 * (pbs_flowrutask.taskstatus). The codes the module itself names (20 to do, 30 being evaluated,
 * 40 evaluated, 60 expired, 80 returned, in SubmitBatchEvalObjTask) are kept; the others are the
 * stand-in's own. Every workflow service of the stand-in writes and compares them through this enum.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {
    /** Created with its process but its role has not been reached yet. */
    NOT_ACTIVE("10", "未激活"),
    /** Sent to the handler, to do. */
    WAITING("20", "待处理"),
    /** Submitted by the handler. */
    PROCESSED("40", "已处理"),
    /** The handler's system user is disabled; the task waits until it is enabled again. */
    PENDING("50", "已挂起"),
    /** Opened by the handler and being worked on. */
    PROCESSING("30", "处理中"),
    /** The handler sent the process back from this task. */
    RETURNED("80", "已退回"),
    /** Invalidated because the process was sent back past it. */
    REJECTED("70", "已驳回"),
    /** Invalidated because the process or the handler changed. */
    EXPIRED("60", "已失效"),
    /** Activated but held back until it is sent (startProcessAfterWaiting). */
    BE_WAITTING("90", "待发送");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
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
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
