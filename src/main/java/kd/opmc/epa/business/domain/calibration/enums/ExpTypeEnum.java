/*
 * Expression type of a forced-distribution ratio row (exptype of the rule's ratio entries): "1"
 * one bound (level opetwo numtwo), "2" a range (numone opeone level opetwo numtwo), "3" no limit.
 * The codes are those of the performance-base module's expression types for the same field.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 强制分布比例表达式类型
 */
public enum ExpTypeEnum {

    /**
     * 默认(单边界)
     */
    DEFAULT_OPT("1"),

    /**
     * 范围
     */
    RANGE_OPT("2"),

    /**
     * 不限制
     */
    NO_LIMIT_OPT("3");

    private final String value;

    ExpTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 根据表达式类型值获取枚举
     *
     * @param value 表达式类型值
     * @return 对应的枚举，没有时为null
     */
    public static ExpTypeEnum getExtTypeEnum(String value) {
        for (ExpTypeEnum expTypeEnum : values()) {
            if (expTypeEnum.value.equals(value)) {
                return expTypeEnum;
            }
        }
        return null;
    }
}
