/*
 * Display settings of an area or field in the permission settings (areadisplay, areaupdate,
 * fielddisplay): "1" on and fixed, "2" on and may be switched off, "3" off and may be switched on.
 * The first two count as shown (or editable).
 */
package kd.opmc.epa.common.enums.per;

public enum AreaDisplayEnum {
    OPEN_AND_DISABLED("1"),
    OPEN_CAN_CLOSE("2");

    private final String value;

    AreaDisplayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
