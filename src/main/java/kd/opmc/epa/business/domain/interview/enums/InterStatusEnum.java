/*
 * Interview status of an interview object (epa_interobj.interstatus). The first three codes are
 * those of an evaluation object's assessment status: "10" joined and waiting for the interview,
 * "20" interview in progress, "30" completed. Interview objects add "40" ended (the interview
 * flow was stopped) and "50" starting (the interview flow is being started).
 */
package kd.opmc.epa.business.domain.interview.enums;

/**
 * 面谈对象面谈状态
 */
public enum InterStatusEnum {

    /**
     * 待面谈
     */
    JOINED("10"),

    /**
     * 面谈中
     */
    HAVE_IN_HAND("20"),

    /**
     * 已完成
     */
    COMPLETED("30"),

    /**
     * 已结束
     */
    ENDED("40"),

    /**
     * 启动中
     */
    STARTING("50");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
