/*
 * Fields of the summary area (epa_areafieldreg ids) that the permission keys single out: the
 * weighted overall score, level and comment, and the adjusted score, level and comment that a
 * batch adjustment node shows in their place.
 */
package kd.opmc.epa.common.enums.per;

public enum AllFieldEnum {
    /** 加权平均总分等级 */
    SUM_OLE(501L),
    /** 加权平均总分 */
    SUM_OSE(502L),
    /** 加权平均总评评语 */
    SUM_EVAL(503L),
    /** 调整分 */
    SUM_ADJUSTSCORE(504L),
    /** 总等级（调整后） */
    SUM_ADJUSTRANK(505L),
    /** 调整说明 */
    SUM_ADJUSTSDESC(506L);

    private final Long value;

    AllFieldEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
