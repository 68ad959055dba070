/*
 * Entity service of the node results of an evaluation object (epa_sumevalnoderes): one record per
 * flow run node holding the node's total score (SONT). A node calculated again updates its
 * existing record.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjNodeResEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_sumevalnoderes");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询流程实例下各节点的节点结果
     *
     * @param ruProcId 流程实例ID
     * @return 节点结果(节点、节点总分)
     */
    public DynamicObject[] queryNodeResByProcId(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId);
        return queryOriginalArray("flowrunode, sont", new QFilter[]{qFilter});
    }

    /**
     * 查询考核对象的节点结果
     *
     * @param actObjIds 考核对象ID
     * @return 节点结果
     */
    public DynamicObject[] querySontByActObjId(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        return query("sont", new QFilter[]{qFilter});
    }

    /**
     * 保存节点目标评估结果
     *
     * @param actEvalObj 考核对象(活动、评估流程实例、年度、期间、组织)
     * @param sont       节点总分
     * @param ruNodeId   运行节点ID
     */
    public void saveNodeRes(DynamicObject actEvalObj, BigDecimal sont, Long ruNodeId) {
        QFilter nodeFilter = new QFilter("flowrunode", "=", ruNodeId);
        DynamicObject nodeRes = loadDynamicObject(nodeFilter);
        // The first calculation of a node creates its record; later ones only replace the score.
        if (nodeRes == null) {
            nodeRes = generateEmptyDynamicObject();
            nodeRes.set("actevalobj", actEvalObj.getLong("id"));
            nodeRes.set("activity", actEvalObj.getLong("activity.id"));
            nodeRes.set("flowruproc", actEvalObj.getLong("evalflowins.id"));
            nodeRes.set("flowrunode", ruNodeId);
            nodeRes.set("assessyear", actEvalObj.get("assessyear"));
            nodeRes.set("assessperiod", actEvalObj.get("assessperiod"));
            nodeRes.set("perforg", actEvalObj.getLong("perforg.id"));
        }
        nodeRes.set(AssessScoreAbbrEnum.SONT.getCode(), sont);
        saveOne(nodeRes);
    }
}
