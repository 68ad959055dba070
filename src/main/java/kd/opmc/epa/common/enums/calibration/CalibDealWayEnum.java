/*
 * How a calibration group treats its distribution rule (epa_calibgroup.dealway): strictly (a
 * breach blocks the calibration) or not strictly.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibDealWayEnum {
    STRICT_CONTROL("1"),
    NOT_STRICT_CONTROL("2");

    private final String value;

    CalibDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
