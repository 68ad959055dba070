/*
 * Stand-in for the performance-base module's kinds of batch flow tasks (pbs_batchstarteval):
 * pre-creating or starting the indicator-formulation ("1"), evaluation ("2") or interview ("3")
 * processes of a batch of objects.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskTypeEnum {
    INDICATOR_PRE_INSTANTIATION("10", "1", false),
    INDICATOR_START("11", "1", true),
    EVAL_PRE_INSTANTIATION("20", "2", false),
    EVAL_START("21", "2", true),
    INT_PRE_INSTANTIATION("30", "3", false),
    INTERVIEW_START("31", "3", true);

    private final String value;
    private final String workflowType;
    private final boolean start;

    TaskTypeEnum(String value, String workflowType, boolean start) {
        this.value = value;
        this.workflowType = workflowType;
        this.start = start;
    }

    public String getValue() {
        return value;
    }

    /** The workflow type of the processes of this kind of batch. */
    public String getWorkflowType() {
        return workflowType;
    }

    /** Whether the batch starts its processes (otherwise it only pre-creates them). */
    public boolean isStart() {
        return start;
    }

    /** The kind of a value, or null for an unknown value. */
    public static TaskTypeEnum getByValue(String value) {
        for (TaskTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
