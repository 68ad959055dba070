/*
 * Base of the entity services of per-indicator node results (SON): one result per indicator and
 * flow run node, built from the indicator's evaluation records of that node. Subclasses name the
 * result entity of their area tree (normal indicators, plus/minus) through getServiceHelper.
 * Results of a node are replaced as a whole when the node is calculated again.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public abstract class AbstractNodeResEntityService extends OpmcEntityService {

    /**
     * 根据指标评估记录生成节点目标评估结果
     *
     * @param evalRecord 指标的评估记录(指标、区域、流程、节点、考核对象、年度、期间、活动、组织)
     * @param son        指标在节点的得分
     * @return 未保存的节点结果
     */
    public DynamicObject generateNodeRes(DynamicObject evalRecord, BigDecimal son) {
        DynamicObject nodeRes = generateEmptyDynamicObject();
        // The result carries the record's indicator, area instance, process and node, so it can
        // be summed per area and per node later.
        nodeRes.set("indicator", evalRecord.getLong("indicator"));
        nodeRes.set("area", evalRecord.getLong("area"));
        nodeRes.set("flowruproc", evalRecord.getLong("flowruproc"));
        nodeRes.set("flowrunode", evalRecord.getLong("flowrunode"));
        nodeRes.set("actevalobj", evalRecord.getLong("actevalobj"));
        nodeRes.set("activity", evalRecord.getLong("activity"));
        nodeRes.set("assessyear", evalRecord.get("assessyear"));
        nodeRes.set("assessperiod", evalRecord.get("assessperiod"));
        nodeRes.set("perforg", evalRecord.getLong("perforg"));
        nodeRes.set(AssessScoreAbbrEnum.SON.getCode(), son);
        return nodeRes;
    }

    /**
     * 根据运行节点查询节点目标评估结果
     *
     * @param ruNodeIdSet 运行节点ID
     * @return 节点结果(指标、区域、节点、得分)
     */
    public DynamicObject[] queryNodeResByRuNodeId(Set<Long> ruNodeIdSet) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIdSet);
        return queryOriginalArray("indicator.id, area, flowrunode, son", new QFilter[]{qFilter});
    }

    /**
     * 保存节点目标评估结果：先删除节点的原结果，再保存本次计算结果
     *
     * @param nodeResArr 本次计算的节点结果
     * @param ruNodeId   运行节点ID
     */
    public void saveNodeRes(DynamicObject[] nodeResArr, Long ruNodeId) {
        QFilter nodeFilter = new QFilter("flowrunode", "=", ruNodeId);
        deleteByFilter(new QFilter[]{nodeFilter});
        if (nodeResArr != null && nodeResArr.length > 0) {
            save(nodeResArr);
        }
    }
}
