/*
 * Source of the summary result of an evaluation object (epa_actevalobj.mprsource). Results
 * calculated inside an assessment activity come from the form activity.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 汇总结果来源
 */
public enum MprSourceEnum {

    /**
     * 考核活动
     */
    FORM_ACTIVITY("1");

    private final String code;

    MprSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
