/*
 * Request to recalculate one evaluation object's period summary by rule: the activity, the
 * evaluation object, the summary mode and the chosen performance results.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.io.Serializable;
import java.util.List;

import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

public class PerfSumRuleCalBo implements Serializable {

    private static final long serialVersionUID = 2690167394857139915L;

    /** 考核活动id */
    private Long acticityId;
    /** 评估对象id */
    private Long evalObjId;
    /** 汇总方式 */
    private MpModeEnum mpModeEnum;
    /** 汇总计算项 */
    private List<MpCalcItemInfo> mpCalcItemList;

    public Long getActicityId() {
        return acticityId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public MpModeEnum getMpModeEnum() {
        return mpModeEnum;
    }

    public List<MpCalcItemInfo> getMpCalcItemList() {
        return mpCalcItemList;
    }
}
