/*
 * Queries epa_actevalobjind rows, which attach an indicator to an evaluated object (actevalobj)
 * together with its area, area registration (areareg), person and issetted flag. Lookups go by
 * object ids, row ids, indicator ids, area instance or a caller-built filter. queryIndicator
 * reaches through actevalobj to filter on the object's flow and node state.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjCrossIndicatorEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobjind");

    public static ObjCrossIndicatorEntityService getInstance() {
        return ServiceFactory.getService(ObjCrossIndicatorEntityService.class);
    }
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 获取交叉指标数据
     * @param evalObjIds 评估对象id
     * @return DynamicObject[] 指标值数据
     */
    public DynamicObject[] queryIndicatorByObjIds(List<Long> evalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", QCP.in, evalObjIds);
        // Uses queryOriginalArray, unlike the other lookups in this class.
        return queryOriginalArray("indicator, areareg, actevalobj,area", new QFilter[]{qFilter});
    }

    /**
     * The caller supplies the comma-separated column list.
     */
    public DynamicObject[] queryIndicatorFieldByObjIds(String selectField,List<Long> evalObjIds) {
        QFilter qFilter = new QFilter("actevalobj", QCP.in, evalObjIds);
        return query(selectField, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        QFilter qFilter = new QFilter("id", QCP.in, pkValues);
        // Also pulls the activity id through actevalobj.activity.id, so callers get it without a
        // second query.
        String selectProperties = "indicator, areareg, actevalobj,actevalobj.activity.id, person, issetted, area";
        return query(selectProperties, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryNameByIndicatorId(List<Long> indicators){
        QFilter qFilter = new QFilter("indicator", QCP.in, indicators);
        String selectProperties = "indicator, indctrname";
        return query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * All five conditions must hold. flowId may be any object whose toString is a decimal long,
     * such as a Long or the String 123. A null flowId throws NullPointerException and non-numeric
     * text throws NumberFormatException, both before any query runs. Node status, node and index
     * are read from the linked evaluated object, not from this row.
     */
    public DynamicObject[] queryIndicator(Long activityId, Object flowId, String nodeStatus, Long nodeId,int index) {
        QFilter qFilter = new QFilter("actevalobj.evalflow", QCP.equals,  Long.parseLong(flowId.toString()))
                .and("activity",QCP.equals,activityId)
                .and("actevalobj.nodestatus",QCP.equals,nodeStatus)
                .and("actevalobj.assessnode",QCP.equals,nodeId)
                .and("actevalobj.nodeindex",QCP.equals,index);
        return query("indicator",new QFilter[]{qFilter});
    }

    /**
     * Runs the caller's filter unchanged, with a fixed column set.
     */
    public DynamicObject[] queryByFilter(QFilter qFilter) {
        return query("indicator, areareg, actevalobj, person, issetted, area", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByIndicatorId(List<Long> indicators){
        QFilter qFilter = new QFilter("indicator", QCP.in, indicators);
        String selectProperties = "indicator, indctrname, areaname, area, areareg";
        return query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * Returns one row for the area instance, carrying its last-modified data and area name.
     */
    public DynamicObject queryOneByAreaInstId(long areaInstId) {
        QFilter filter = new QFilter("area", QCP.equals, areaInstId);
        String selectProperties = "modifytime, modifier, areaname";
        return queryOne(selectProperties, new QFilter[]{filter});
    }
}
