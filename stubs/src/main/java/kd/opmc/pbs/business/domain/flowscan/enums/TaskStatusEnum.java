/*
 * Stand-in for the performance-base module's statuses of a batch flow task. The codes are the
 * stand-in's own.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum TaskStatusEnum {
    UNPROCESS("10"),
    PUSHED("20"),
    PROCESSING("30"),
    PROCESSED("40");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
