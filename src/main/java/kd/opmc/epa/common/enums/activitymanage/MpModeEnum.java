/*
 * The summary modes of a performance summary rule (epa_mprule.mpmode): average weight or custom
 * proportions per period.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum MpModeEnum {
    AVG_WEIGHT("1"),
    CUSTOM_PROPORTION("2");

    private final String code;

    MpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
