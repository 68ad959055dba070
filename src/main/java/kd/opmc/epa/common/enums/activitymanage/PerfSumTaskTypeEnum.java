/*
 * Why a batch of performance summary calculations was started (tasktype of the summary task
 * records): by hand, after the summary rule was reset, or for objects added to the summary.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum PerfSumTaskTypeEnum {
    ARTIF_EXC("1"),
    RESET_RULE("2"),
    ADD_SUMEVALOBJ("3");

    private final String code;

    PerfSumTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
