/*
 * Display settings of a field in the permission settings; the codes are those of
 * AreaDisplayEnum ("3" is off and may be switched on).
 */
package kd.opmc.epa.common.enums.per;

public enum FieldDisplayEnum {
    CLOSE_CAN_OPEN("3");

    private final String value;

    FieldDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
