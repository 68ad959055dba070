/*
 * A task-indicator relation of cross scoring joined with its cross-scored indicator and the runtime
 * role of its task: relation id, indicator id and name, area name, task id, and the role's status
 * and order in its node.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 任务跨评指标信息
 */
public class TaskCrossBo {

    private Long entryid;

    private long indicator;

    private String indicatorName;

    private String areaName;

    private long rutask;

    private String roleStatus;

    private int roleTurnoverSort;

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public long getIndicator() {
        return indicator;
    }

    public void setIndicator(long indicator) {
        this.indicator = indicator;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public long getRutask() {
        return rutask;
    }

    public void setRutask(long rutask) {
        this.rutask = rutask;
    }

    public String getRoleStatus() {
        return roleStatus;
    }

    public void setRoleStatus(String roleStatus) {
        this.roleStatus = roleStatus;
    }

    public int getRoleTurnoverSort() {
        return roleTurnoverSort;
    }

    public void setRoleTurnoverSort(int roleTurnoverSort) {
        this.roleTurnoverSort = roleTurnoverSort;
    }
}
