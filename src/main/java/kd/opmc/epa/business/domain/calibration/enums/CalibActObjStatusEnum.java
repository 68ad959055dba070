/*
 * Status of a calibration participant (epa_calibactobj.status): "10" while the person is being
 * calibrated, "90" once the person has been returned out of calibration.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 校准参与人状态
 */
public enum CalibActObjStatusEnum {

    /**
     * 校准中
     */
    CALIBING("10"),

    /**
     * 已退回
     */
    RETURNED("90");

    private final String value;

    CalibActObjStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
