package kd.opmc.epa.business.domain.ext;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇总节点区域计算扩展服务
 * <p>
 * Called at process level when the process has an evaluation summary node, after the
 * normal-indicator and plus/minus area scores have been calculated from the node results and
 * saved. An extension may calculate area scores of its own from the form and the node weights and
 * returns the scores it changed, by area instance id. The default, from getInstance, keeps the
 * area scores as calculated and changes none.
 */
public interface ICalcAreaOnSumNodeService {

    /**
     * 汇总节点存在时计算区域得分
     *
     * @param assessForm    考核表
     * @param nodeWeightMap key：运行节点id value：节点权重
     * @return key：区域实例id value：重算后的区域得分
     */
    Map<Long, BigDecimal> calcAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap);

    /**
     * The default implementation.
     */
    static ICalcAreaOnSumNodeService getInstance() {
        return (assessForm, nodeWeightMap) -> Collections.emptyMap();
    }
}
