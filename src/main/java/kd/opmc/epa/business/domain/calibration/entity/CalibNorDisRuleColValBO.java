/*
 * The "conforms to forced distribution" column of one calibration group: whether the group's
 * calibrated levels meet its distribution rule, with the planned and the actual distribution as
 * text.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;

import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;

public class CalibNorDisRuleColValBO implements Serializable {

    private static final long serialVersionUID = -547330166420815212L;

    private long calibGroupId;//校准组id
    private CalibGroupConformToEnum groupConformToEnum;//是否符合强制分布
    private String planPercent;//计划情况
    private String realPercent;//实际情况

    public void setCalibGroupId(long calibGroupId) {
        this.calibGroupId = calibGroupId;
    }

    public void setGroupConformToEnum(CalibGroupConformToEnum groupConformToEnum) {
        this.groupConformToEnum = groupConformToEnum;
    }

    public void setPlanPercent(String planPercent) {
        this.planPercent = planPercent;
    }

    public void setRealPercent(String realPercent) {
        this.realPercent = realPercent;
    }
}
