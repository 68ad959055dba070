/*
 * How the evaluation of an evaluation object was finished (epa_actevalobj.evalfinishtype, also
 * written as changetype of a result change log). "10" is the normal finish that updates the
 * performance file; only that one can be reset or returned through the interface, and "30"
 * (hand input) can never be reset.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 绩效评估完成方式
 */
public enum EvalfinishtypeEnum {

    /**
     * 完成评估-更新绩效档案
     */
    FINISHED_UPDATE_EVAL("10"),

    /**
     * 结束评估
     */
    FINISH_EVAL("20"),

    /**
     * 手工录入
     */
    HANDWORK_INPUT("30"),

    /**
     * 不参与评估
     */
    NOPART_EVAL("40");

    private final String type;

    EvalfinishtypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
