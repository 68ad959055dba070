package kd.opmc.epa.business.domain.activitymanage.extpoint;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 设置指标集扩展服务
 * <p>
 * When evaluation objects are given an indicator set, the caller first asks which area
 * configurations must not be copied from the set (the answers of all implementations are merged),
 * then calls afterSetIndicatorGroup with the set, the objects and the merged ids.
 */
public interface IIndicatorSetGroupService {

    /**
     * 不需要从指标集拷贝的区域配置id
     *
     * @return 区域配置id集合
     */
    Set<Long> getNotCopyAreaConfIds();

    /**
     * 设置指标集后的处理
     *
     * @param indiGroup          指标集
     * @param evalObjDys         评估对象
     * @param notCopyAreaConfIds 不需要拷贝的区域配置id
     * @return 处理过的评估对象id
     */
    Object afterSetIndicatorGroup(DynamicObject indiGroup, DynamicObject[] evalObjDys, Set<Long> notCopyAreaConfIds);
}
