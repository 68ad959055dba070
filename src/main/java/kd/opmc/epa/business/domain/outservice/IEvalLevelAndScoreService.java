package kd.opmc.epa.business.domain.outservice;

import java.util.Map;

/**
 * 等级与分数显示扩展服务
 * <p>
 * Tells which level and score fields are shown. The map holds one flag per field key; a field
 * that is not in the map is shown.
 */
public interface IEvalLevelAndScoreService {

    /**
     * 等级与分数字段的显示设置
     *
     * @return key：字段标识 value：是否显示
     */
    Map<String, Boolean> requireLevelAndScoreShowType();
}
