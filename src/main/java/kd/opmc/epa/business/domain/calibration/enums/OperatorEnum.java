/*
 * Comparison operator of a forced-distribution ratio row (opeone and opetwo): "0" <, "1" ≤,
 * "2" =, "3" >, "4" ≥, the codes the distribution-rule helper compares with.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/**
 * 强制分布运算符
 */
public enum OperatorEnum {

    /**
     * 小于
     */
    LT("0"),

    /**
     * 小于等于
     */
    LTEQ("1"),

    /**
     * 等于
     */
    EQ("2"),

    /**
     * 大于
     */
    GT("3"),

    /**
     * 大于等于
     */
    GTEQ("4");

    private final String value;

    OperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据运算符值获取枚举
     *
     * @param value 运算符值
     * @return 对应的枚举，没有时为null
     */
    public static OperatorEnum getOperatorEnum(String value) {
        for (OperatorEnum operatorEnum : values()) {
            if (operatorEnum.value.equals(value)) {
                return operatorEnum;
            }
        }
        return null;
    }
}
