package kd.opmc.epa.business.domain.activitymanage.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 构建考核对象扩展服务
 * <p>
 * Called after a new evaluation object row of an activity has been built from an assess object
 * and before it is saved. An implementation may change the row it is given; the returned value is
 * not used by the caller.
 */
public interface IBuildActivityEvaluationDynObjService {

    /**
     * 考核对象构建完成后的处理
     *
     * @param activityEvaluationObject 已构建的考核对象（未保存）
     * @return 处理后的考核对象
     */
    DynamicObject afterBuildActivityEvaluationDynObj(DynamicObject activityEvaluationObject);
}
