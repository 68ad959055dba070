/*
 * Status codes of an assessment activity (epa_activity.activitystatus). A new activity is created
 * "to be executed", a staged batch of generated activities is "staging", starting an activity
 * makes it "executing" and ending it makes it "completed". The codes are the stored combo values.
 */
package kd.opmc.epa.business.domain.activity.enums;

/**
 * 考核活动状态
 */
public enum ActivityStatusEnum {

    /**
     * 未开始
     */
    TO_BE_EXECUTE("10"),

    /**
     * 进行中
     */
    EXECUTING("20"),

    /**
     * 已结束
     */
    COMPLETED("30"),

    /**
     * 暂存
     */
    STAGING("40");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
