/*
 * Default of the extension point that runs after a new evaluation object row has been built: the
 * built row already holds everything the module needs, so the default keeps it as it is and hands
 * it back; extensions registered after it may change the row before it is saved.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService;

/**
 * 构建考核对象扩展服务默认实现
 */
public class BuildActivityEvaluationDynObjServiceImpl implements IBuildActivityEvaluationDynObjService {

    @Override
    public DynamicObject afterBuildActivityEvaluationDynObj(DynamicObject activityEvaluationObject) {
        return activityEvaluationObject;
    }
}
