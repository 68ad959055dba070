/*
 * Stand-in for the performance-base module's statuses of a role of a running workflow node
 * (pbs_flowrurole.rolestatus). The codes are the stand-in's own.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuRoleStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    RUNNING("20", "运行中"),
    FINISHED("30", "已完成"),
    PENDING("40", "暂停中");

    private final String code;
    private final String text;

    FlowRuRoleStatusEnum(String code, String text) {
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
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
