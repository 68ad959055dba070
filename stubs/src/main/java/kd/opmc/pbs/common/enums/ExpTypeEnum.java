/*
 * Stand-in for the performance-base module's expression types of a distribution-rule ratio row
 * (field exptype of pbs_nordisrule's ratioruleentry).
 */
package kd.opmc.pbs.common.enums;

public enum ExpTypeEnum {
    /** one bound: level opetwo numtwo */
    DEFAULT("1"),
    /** a range: numone opeone level opetwo numtwo */
    BETWEEN("2"),
    /** no limit */
    NOT_LIMIT("3");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
