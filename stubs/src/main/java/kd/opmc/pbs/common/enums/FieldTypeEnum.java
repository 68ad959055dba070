/*
 * Stand-in for the performance-base module's field types: the property type of a configurable
 * field (the proptype of area fields), named after the platform's property classes.
 */
package kd.opmc.pbs.common.enums;

public enum FieldTypeEnum {
    Text("TextProp"),
    MuliLangText("MuliLangTextProp"),
    LargeTextProp("LargeTextProp"),
    Integer("IntegerProp"),
    Decimal("DecimalProp"),
    Combo("ComboProp"),
    Attachment("AttachmentProp");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The field type of a proptype value, or null for a value that is none of these. */
    public static FieldTypeEnum getFieldPropEnum(String value) {
        for (FieldTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
