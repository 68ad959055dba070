package kd.opmc.epa.business.domain.activitymanage.extpoint;

/**
 * 评价对象指标扩展服务
 *
 */
public interface IActEvalObjIndicatorService {
    /**
     * 平均分配评价对象指标权重
     */
    int averageIndicatorWeight(Long objIds);


    /**
     * 按指标组平均分配指标权重
     */
    int updateIndicatorGroupAvgWeight(Long indicatorGroupId);

    /**
     * 通过指标组更新评价对象权重
     */
    int updateObjAvgWeightByGroup(Long indicatorGroupId);
}
