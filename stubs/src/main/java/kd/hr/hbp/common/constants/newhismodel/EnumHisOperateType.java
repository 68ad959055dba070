/*
 * Stand-in for the HR platform's history-model operation types: save a new version on the time
 * line (its effective dates count), or save a new version without a time line.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisOperateType {
    SAVE_VERSION("save_version"),
    NO_TIME_SAVE_VERSION("no_time_save_version");

    private final String type;

    EnumHisOperateType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
