/*
 * The adjust types of an indicator area configuration (adjusttype): the adjusted score's bounds
 * are the area's (normal) or set per indicator (custom).
 */
package kd.opmc.epa.common.enums.assessrule;

public enum AdjustTypeEnum {
    NORMAL("1"),
    CUSTOM("2");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
