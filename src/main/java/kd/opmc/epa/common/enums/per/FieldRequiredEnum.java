/*
 * Required settings of a field in the permission settings; NONE ("0") means the field has no
 * required setting and is optional.
 */
package kd.opmc.epa.common.enums.per;

public enum FieldRequiredEnum {
    NONE("0");

    private final String value;

    FieldRequiredEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
