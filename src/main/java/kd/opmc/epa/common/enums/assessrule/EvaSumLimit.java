/*
 * How an assessment form limits an object's total score (epa_assessform.evasumlimit): not at all
 * (score system range widened by the plus/minus areas), to the score system's range, to a range
 * set on the form, or by a maximum ratio of the weights.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvaSumLimit {
    NOT_LIMIT("1"),
    SUM_LIMIT("2"),
    APPOINT_SUM_LIMIT("3"),
    WEIGHT_RATIO_LIMIT("4");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The limit with the given value; null for an unknown or empty value. */
    public static EvaSumLimit getEvaSumLimit(String value) {
        for (EvaSumLimit limit : values()) {
            if (limit.value.equals(value)) {
                return limit;
            }
        }
        return null;
    }
}
