/*
 * Extension point of the indicator group copy: called after a target area instance has been filled
 * from its source instance and before it is saved. The answer decides whether the target instance
 * is saved; an implementation may also adjust the target instance (custom fields) on the way.
 */
package kd.opmc.epa.business.domain.indicator.ext;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 指标分组区域复制扩展
 */
public interface IndicatorGroupAreaCopy {

    /**
     * @param toAssessForm 目标活动的评估表单
     * @param toArea       已填充的目标区域实例
     * @param fromArea     来源区域实例
     * @param entityName   区域实例的实体编码
     * @return true 时保存目标区域实例
     */
    Boolean copyArea(DynamicObject toAssessForm, DynamicObject toArea, DynamicObject fromArea, String entityName);
}
