/*
 * Stand-in for the performance-base module's statuses of one object (entry row) of a batch flow
 * task. The codes are the stand-in's own.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

public enum EntryTaskStatusEnum {
    UNEXECUTE("10"),
    SUCCESS("20"),
    FAIL("30");

    private final String value;

    EntryTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
