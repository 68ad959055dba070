/*
 * Whether a normal indicator area is evaluated by score or by level
 * (epa_normalconf.scoreorlevel).
 */
package kd.opmc.epa.common.enums.assessrule;

public enum ScoreOrLevelEnum {
    SCORE("1");

    private final String value;

    ScoreOrLevelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
