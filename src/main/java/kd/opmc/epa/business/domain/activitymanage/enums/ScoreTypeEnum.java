/*
 * Score requirement of a key-indicator requirement row (scoretype on the indreqentity rows of a
 * normal-indicator area instance): "1" the score is required, "2" a score is only suggested.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 关键指标打分要求
 */
public enum ScoreTypeEnum {

    /**
     * 建议打分
     */
    SUGGEST_REQUIRE("2");

    private final String type;

    ScoreTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
