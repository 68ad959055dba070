/*
 * How a calibration group's distribution rule is expressed (epa_calibgroup.dividetype): as
 * percentages or as numbers of persons.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibDivideTypeEnum {
    PERCENT("1"),
    PERSONCOUNT("2");

    private final String value;

    CalibDivideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
