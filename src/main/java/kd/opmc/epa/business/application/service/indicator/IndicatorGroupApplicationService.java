/*
 * Facade for the follow-up work after indicators have been imported into an indicator group or an
 * evaluation object: refreshing the evaluation objects of a group and averaging the weights go to
 * IndicatorGroupDomainService, recomputing one object's weight and score to
 * ActivityEvaluationObjectDomainService. Each call creates a new domain service.
 */
package kd.opmc.epa.business.application.service.indicator;

import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;

/**
 * 指标组应用服务
 */
public class IndicatorGroupApplicationService {

    /**
     * 根据指标组更新使用该指标组的评估对象
     */
    public void updateEvalObjByIndicGroupId(Long indicGroupId) {
        new IndicatorGroupDomainService().updateEvalObjByIndicGroupId(indicGroupId);
    }

    /**
     * 平均分配指标组的指标权重
     */
    public void updateIndicatorGroupAvgWeight(Long indicatorGroupId) {
        new IndicatorGroupDomainService().updateIndicatorGroupAvgWeight(indicatorGroupId);
    }

    /**
     * 按指标组平均分配评估对象的指标权重
     */
    public void updateObjAvgWeightByGroup(Long indicatorGroupId) {
        new IndicatorGroupDomainService().updateObjAvgWeightByGroup(indicatorGroupId);
    }

    /**
     * 更新评估对象的权重与指标分数
     */
    public void updateWeightAndIndctrScore(Long objId) {
        new ActivityEvaluationObjectDomainService().updateWeightAndIndctrScore(objId);
    }
}
