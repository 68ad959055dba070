/*
 * The calibration status of an evaluation object (epa_actevalobj.calibstatus): to be calibrated,
 * calibrating, calibrated. The codes are the node statuses of the calibration node.
 */
package kd.opmc.epa.common.enums.perfcalibration;

public enum CalibStatusEnum {
    TOBE_CALIBRAT("10"),
    ALIBRATING("20"),
    ALIBRATED("30");

    private final String code;

    CalibStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
