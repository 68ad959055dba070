/*
 * Head count of the evaluation objects of one activity by assessment status. countActObj adds one
 * object of the given status and returns this bo, so a count can be started and continued in one
 * expression.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

/**
 * 评估对象状态统计
 */
public class ActObjStatBo {

    private int joined;

    /**
     * Counts one object of the given assessment status.
     */
    public ActObjStatBo countActObj(String assessStatus) {
        if (AssessStausEnum.JOINED.getStatus().equals(assessStatus)) {
            joined++;
        }
        return this;
    }

    /**
     * The number of counted objects that have joined but not started.
     */
    public int getJoined() {
        return joined;
    }
}
