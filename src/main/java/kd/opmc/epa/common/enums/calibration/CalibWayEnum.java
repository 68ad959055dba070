/*
 * How a calibration group calibrates (calibway): by score (the calibrated score becomes the final
 * score) or by level.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibWayEnum {
    BY_SCORE("1");

    private final String value;

    CalibWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
