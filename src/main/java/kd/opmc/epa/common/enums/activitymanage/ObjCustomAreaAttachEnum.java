/*
 * The attachment fields of an evaluation object's custom area (epa_objcustomarea), each with the
 * table that holds the field's attachment rows.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum ObjCustomAreaAttachEnum {
    CUSTOMFIELD4("customfield4", "tk_epa_objcustomarea_a4"),
    CUSTOMFIELD9("customfield9", "tk_epa_objcustomarea_a9"),
    CUSTOMFIELD10("customfield10", "tk_epa_objcustomarea_a10");

    private final String field;
    private final String table;

    ObjCustomAreaAttachEnum(String field, String table) {
        this.field = field;
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    /** The attachment field of the given name; null for any other field. */
    public static ObjCustomAreaAttachEnum get(String field) {
        for (ObjCustomAreaAttachEnum value : values()) {
            if (value.field.equals(field)) {
                return value;
            }
        }
        return null;
    }
}
