/*
 * Assessment status of an evaluation object (epa_actevalobj.assessstaus). The same codes are used
 * for an object's node status (nodestatus): "10" joined / to do, "20" in progress, "30" done.
 * An object that left the activity is "40".
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 评估对象考核状态
 */
public enum AssessStausEnum {

    /**
     * 已参与（待开始）
     */
    JOINED("10"),

    /**
     * 进行中
     */
    HAVE_IN_HAND("20"),

    /**
     * 已完成
     */
    COMPLETED("30"),

    /**
     * 已退出
     */
    Exited("40");

    private final String status;

    AssessStausEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
