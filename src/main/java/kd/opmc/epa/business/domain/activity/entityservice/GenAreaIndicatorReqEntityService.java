/*
 * Reads the key-indicator requirements set on a normal-indicator area instance of an assess group
 * (epa_genareaindreq). Each requirement row names the area instance it belongs to (instanceid), an
 * indicator type and its score requirement.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 常规指标区域实例-关键指标要求EntityService
 */
public class GenAreaIndicatorReqEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareaindreq");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The requirement rows of one area instance, with their indicator type and score requirement.
     */
    public DynamicObject[] queryByInstanceId(Long instanceId) {
        QFilter filter = new QFilter("instanceid", "=", instanceId);
        return HELPER.query("instanceid, indicatortype, scoretype", new QFilter[] {filter});
    }
}
