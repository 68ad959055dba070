/*
 * Reads the key-indicator requirements copied onto a normal-indicator area instance of an
 * evaluation object (epa_objareaindreq). Each requirement row names the area instance it belongs
 * to (instanceid), an indicator type and its score requirement.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估对象常规指标区域-关键指标要求EntityService
 */
public class ObjAreaIndicatorReqEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objareaindreq");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The requirement rows of one area instance, with their indicator type and score requirement.
     */
    public DynamicObject[] queryByInstanceId(Long instanceId) {
        QFilter filter = new QFilter("instanceid", QCP.equals, instanceId);
        return query("instanceid, indicatortype, scoretype", new QFilter[] {filter});
    }
}
