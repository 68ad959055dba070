package kd.opmc.epa.business.domain.ext;

import kd.opmc.epa.business.domain.evaluating.service.CalcSonService;
import kd.opmc.epa.common.constants.AssessRuleConstants;

/**
 * 跨节点计算扩展服务
 * <p>
 * Calculates the node results (SON) of a cross-scoring node before the node total is summed from
 * the stored results. The default, from getInstance, calculates them like those of any other node:
 * the SON of the normal-indicator tree and then of the plus/minus tree.
 */
public interface ICalcCrossNodeService {

    /**
     * 计算跨节点的节点结果
     *
     * @param ruNodeId 运行节点id
     * @return 是否已计算
     */
    Boolean calcCrossNodeSon(Long ruNodeId);

    /**
     * The default implementation.
     */
    static ICalcCrossNodeService getInstance() {
        return ruNodeId -> {
            new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
            new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);
            return Boolean.TRUE;
        };
    }
}
