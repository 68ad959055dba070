/*
 * One performance result chosen for a rule recalculation of a period summary: the result item,
 * the period it belongs to (time flag) and its weight in percent.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class MpCalcItemInfo implements Serializable {

    private static final long serialVersionUID = -3389520718946640722L;

    /** 汇总计算项id */
    private Long id;
    /** 期间标识 */
    private String timeFlag;
    /** 权重(%) */
    private BigDecimal weight;

    public Long getId() {
        return id;
    }

    public String getTimeFlag() {
        return timeFlag;
    }

    public BigDecimal getWeight() {
        return weight;
    }
}
