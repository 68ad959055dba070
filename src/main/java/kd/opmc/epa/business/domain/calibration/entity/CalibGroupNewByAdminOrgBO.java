/*
 * Serializable holder of the four inputs for a new calibration group tied to an administrative
 * organization: calibration activity id, group name, adjusting user id and administrative
 * organization id. Plain getters and setters pass the values through with no validation, so every
 * field stays null until its setter is called.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;

public class CalibGroupNewByAdminOrgBO implements Serializable{
    private static final long serialVersionUID = -3068421308009721190L;
    private Long calibActivityId;//校准活动
    private String groupName;//组名称
    private Long dealUserId;//调整人
    private Long adminOrgId;//行政管理组织

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getCalibActivityId() {
        return calibActivityId;
    }

    public void setCalibActivityId(Long calibActivityId) {
        this.calibActivityId = calibActivityId;
    }

    public Long getDealUserId() {
        return dealUserId;
    }

    public void setDealUserId(Long dealUserId) {
        this.dealUserId = dealUserId;
    }
}
