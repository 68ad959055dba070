/*
 * How an area configuration controls its indicator weights (indweightctrl). With
 * AREA_IND_WEIGHT_EQ_100PER the indicator weights of each area add up to 100% and are scaled by
 * the area's weight.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum IndWeightCtrlEnum {
    AREA_IND_WEIGHT_EQ_100PER("20");

    private final String value;

    IndWeightCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The control with the given value; null for an unknown or empty value. */
    public static IndWeightCtrlEnum getEnum(String value) {
        for (IndWeightCtrlEnum ctrl : values()) {
            if (ctrl.value.equals(value)) {
                return ctrl;
            }
        }
        return null;
    }
}
