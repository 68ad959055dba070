/*
 * The evaluation modes of an indicator area configuration (evalmode of epa_normalconf and
 * epa_plusminusconf): the score is filled in, or chosen from the options of a score interval
 * scheme.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvalModeEnum {
    FULL_IN("1"),
    OPTION("2");

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
