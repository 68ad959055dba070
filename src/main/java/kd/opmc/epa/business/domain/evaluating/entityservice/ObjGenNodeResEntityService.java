/*
 * Reads node results from the epa_genevalnoderes entity by flow run node or by evaluated object,
 * and chooses which fields to load for each case. getServiceHelper returns one shared static
 * helper, and getInstance gets the instance from ServiceFactory.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class ObjGenNodeResEntityService extends AbstractNodeResEntityService{

    private final static HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genevalnoderes");

    public static ObjGenNodeResEntityService getInstance() {
        return ServiceFactory.getService(ObjGenNodeResEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryNodeResByRuNodeId(Long ruNodeId, ScoreCalcWayEnum calcWayEnum) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        // Indicator real weight is loaded only for WEIGHT and AVG_WEIGHT, because the other
        // calculation ways need just area and son. A null enum gets the short field list.
        return queryOriginalArray(calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT ?
                "indicator.realweight, area, son" : "area, son", new QFilter[]{qFilter});
    }

    @Override
    public DynamicObject[] queryNodeResByRuNodeId(Set<Long> ruNodeIdSet) {
        QFilter qFilter = new QFilter("flowrunode", "in", ruNodeIdSet);
        // Indicator id, weight and flowrunode are always loaded, so results that come back for
        // several nodes can be told apart by node.
        return queryOriginalArray("indicator.id, indicator.realweight, area, flowrunode, son", new QFilter[]{qFilter});
    }

    public DynamicObject[] querySonByActObjId(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        return query("son", new QFilter[]{qFilter});
    }

}
