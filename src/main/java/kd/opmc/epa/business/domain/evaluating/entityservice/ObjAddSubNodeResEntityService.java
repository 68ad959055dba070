/*
 * Entity service of the plus/minus area's per-indicator node results (epa_addsubevalnoderes):
 * generation and saving come from AbstractNodeResEntityService; this class adds the reads of
 * one node's results and of an evaluation object's results.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ObjAddSubNodeResEntityService extends AbstractNodeResEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubevalnoderes");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询运行节点的加减分节点结果
     *
     * @param ruNodeId 运行节点ID
     * @return 节点结果(区域实例、得分)
     */
    public DynamicObject[] queryNodeResByRuNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        return queryOriginalArray("area, son", new QFilter[]{qFilter});
    }

    /**
     * 查询考核对象的加减分节点结果
     *
     * @param actObjIds 考核对象ID
     * @return 节点结果
     */
    public DynamicObject[] querySonByActObjId(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        return query("son", new QFilter[]{qFilter});
    }
}
