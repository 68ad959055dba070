/*
 * Default of the extension point that decides which level and score fields are shown: by default
 * every level and score field is shown, so no field is switched off and the settings map is empty.
 * An extension can return false for the fields it hides.
 */
package kd.opmc.epa.business.domain.outservice.impl;

import java.util.HashMap;
import java.util.Map;

import kd.opmc.epa.business.domain.outservice.IEvalLevelAndScoreService;

/**
 * 等级与分数显示扩展服务默认实现
 */
public class EvalLevelAndScoreServiceImpl implements IEvalLevelAndScoreService {

    @Override
    public Map<String, Boolean> requireLevelAndScoreShowType() {
        return new HashMap<>(16);
    }
}
