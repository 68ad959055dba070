/*
 * Whether an evaluation object's result was calibrated when its calibration ended
 * (epa_actevalobj.calibtype): "10" calibrated, "20" not calibrated (no calibration record).
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibTypeEnum {
    CALIBRATION("10"),
    NOT_CALIBRATION("20");

    private final String code;

    CalibTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
