/*
 * Time tags of assessment periods with the cycle type each belongs to. The tag is the part of a
 * period after its four-digit year ("2024" + "Q1"), and typeId is the id of the preset cycle-type
 * record (pbs_cycletype) of the tag's cycle, so the two halves share one type id and so do the
 * quarters. The year cycle type is the preset record 1363179570613844992.
 */
package kd.opmc.epa.business.domain.timetag.enums;

/**
 * 时间标签
 */
public enum TimeStampEnums {

    /**
     * 年度
     */
    Y("Y", 1363179570613844992L),

    /**
     * 上半年
     */
    H1("H1", 1363179570613844993L),

    /**
     * 下半年
     */
    H2("H2", 1363179570613844993L),

    /**
     * 第一季度
     */
    Q1("Q1", 1363179570613844994L),

    /**
     * 第四季度
     */
    Q4("Q4", 1363179570613844994L),

    /**
     * 一月
     */
    M1("M01", 1363179570613844995L);

    private final String tag;

    private final Long typeId;

    TimeStampEnums(String tag, Long typeId) {
        this.tag = tag;
        this.typeId = typeId;
    }

    public String getTag() {
        return tag;
    }

    public Long getTypeId() {
        return typeId;
    }
}
