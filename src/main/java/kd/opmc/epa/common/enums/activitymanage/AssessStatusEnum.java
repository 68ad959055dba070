/*
 * The assessment status of an evaluation object (epa_actevalobj.assessstaus): waiting to be
 * assessed, being assessed, assessed.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum AssessStatusEnum {
    ASSESS_WAITING("10"),
    ASSESSING("20"),
    ASSESSED("30");

    private final String code;

    AssessStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
