/*
 * Status of a calibration activity (epa_calibactivity.datastatus): "10" to be started, "20"
 * started, "30" completed.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准活动状态
 */
public enum CalibActivityDataStatusEnum {

    /**
     * 待开始
     */
    TO_BE_START("10"),

    /**
     * 已开始
     */
    STARTED("20"),

    /**
     * 已结束
     */
    COMPLETED("30");

    private final String value;

    CalibActivityDataStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
