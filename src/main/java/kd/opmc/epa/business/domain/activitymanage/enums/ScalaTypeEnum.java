/*
 * Rounding ways of an assessment form (epa_assessform.scaletype) and the BigDecimal rounding mode
 * each stands for. "30" (round half up) is the default when no form is known; "20" cuts the extra
 * digits off, so 87.456 kept to 2 places gives 87.45; "10" rounds away from zero.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.math.BigDecimal;

/**
 * 舍入方式
 */
public enum ScalaTypeEnum {

    /**
     * 进位
     */
    ROUND_UP("10", BigDecimal.ROUND_UP),

    /**
     * 舍位
     */
    ROUND_DOWN("20", BigDecimal.ROUND_DOWN),

    /**
     * 四舍五入
     */
    ROUND_HALF_UP("30", BigDecimal.ROUND_HALF_UP);

    private final String value;

    private final int type;

    ScalaTypeEnum(String value, int type) {
        this.value = value;
        this.type = type;
    }

    /**
     * The rounding way stored under the given scaletype value, or null for a value that is not
     * one of the codes above.
     */
    public static ScalaTypeEnum get(String value) {
        for (ScalaTypeEnum scalaType : values()) {
            if (scalaType.value.equals(value)) {
                return scalaType;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    /**
     * The BigDecimal rounding mode (BigDecimal.ROUND_*) of this way.
     */
    public int getType() {
        return type;
    }
}
