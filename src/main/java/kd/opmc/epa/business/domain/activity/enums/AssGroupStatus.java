/*
 * Status of an assess group row on an activity (epa_activity.assgroupentry.assgroupstatus). A row
 * is marked started once at least one of its evaluation objects has been started.
 */
package kd.opmc.epa.business.domain.activity.enums;

/**
 * 考核活动-考核组状态
 */
public enum AssGroupStatus {

    /**
     * 已启动
     */
    STARTED("20");

    private final String status;

    AssGroupStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
