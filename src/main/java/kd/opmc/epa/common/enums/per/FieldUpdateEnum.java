/*
 * Edit settings of a field in the permission settings; NONE ("0") means the field has no edit
 * setting and is not editable.
 */
package kd.opmc.epa.common.enums.per;

public enum FieldUpdateEnum {
    NONE("0");

    private final String value;

    FieldUpdateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
