/*
 * The evaluation ways of an assessment form (epa_assessform.evalway): by score or by level.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvalWayEnum {
    SCORE("1"),
    LEVEL("2");

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    /** The way with the given value; null for an unknown or empty value. */
    public static EvalWayEnum getEvalWay(String value) {
        for (EvalWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }
}
