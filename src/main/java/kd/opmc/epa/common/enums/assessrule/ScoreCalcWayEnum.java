/*
 * The score calculation ways of an assessment form (epa_assessform.scorecalcway): weighted
 * (indicator weights add up to 100), additive (indicator scores add up), or weighted with the
 * weights spread evenly over the indicators.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum ScoreCalcWayEnum {
    WEIGHT("1"),
    SUM("2"),
    AVG_WEIGHT("3");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The way with the given value; null for an unknown or empty value. */
    public static ScoreCalcWayEnum getScoreCalcWay(String value) {
        for (ScoreCalcWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }
}
