/*
 * Cycle types of assessment periods. A period text such as "2024Y", "2024H1", "2024Q3" or
 * "2024M08" carries its cycle in the marker after the year (ref); number is the number of the
 * cycle-type record (pbs_cycletype) of that cycle. Constants are checked in declaration order.
 */
package kd.opmc.epa.business.domain.hbss.enums;

/**
 * 周期类型
 */
public enum CycleTypeEnum {

    /**
     * 年度
     */
    YEAR("Y", "1040S"),

    /**
     * 半年度
     */
    HALF_YEAR("H", "1030S"),

    /**
     * 季度
     */
    QUARTER("Q", "1020S"),

    /**
     * 月度
     */
    MONTH("M", "1010S");

    private final String ref;

    private final String number;

    CycleTypeEnum(String ref, String number) {
        this.ref = ref;
        this.number = number;
    }

    public String getRef() {
        return ref;
    }

    public String getNumber() {
        return number;
    }
}
