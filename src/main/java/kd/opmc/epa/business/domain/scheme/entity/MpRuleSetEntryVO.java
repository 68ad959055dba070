/*
 * One entry of a summary (mp) rule as entered on the rule form: the time tag it covers, its
 * weight and, when set, the calculation item it uses.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.math.BigDecimal;

/**
 * 汇总规则设置分录
 */
public class MpRuleSetEntryVO {

    private String timetag;

    private BigDecimal weight;

    private Long calcitem;

    public String getTimetag() {
        return timetag;
    }

    public void setTimetag(String timetag) {
        this.timetag = timetag;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public Long getCalcitem() {
        return calcitem;
    }

    public void setCalcitem(Long calcitem) {
        this.calcitem = calcitem;
    }
}
