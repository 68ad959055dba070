/*
 * The categories of the calculation items of a performance summary (epa_mpcalcitem.category).
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum CategoryEnum {
    /** 综合汇总 */
    COMPREHENSICE_SUM("1");

    private final String code;

    CategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
