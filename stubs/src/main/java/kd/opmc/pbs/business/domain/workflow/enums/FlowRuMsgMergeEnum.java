/*
 * Stand-in for the performance-base module's merged-message kinds: when one batch of processes
 * starts, each handler gets one message, worded for one task (SIN) or for several (MUL).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuMsgMergeEnum {
    START_FORMULATE_SIN("您有1条指标制定任务待处理。"),
    START_FORMULATE_MUL("您有{0}条指标制定任务待处理。");

    private final String title;

    FlowRuMsgMergeEnum(String title) {
        this.title = title;
    }

    /** The message title; {0} stands for the number of tasks. */
    public String getTitle() {
        return title;
    }
}
