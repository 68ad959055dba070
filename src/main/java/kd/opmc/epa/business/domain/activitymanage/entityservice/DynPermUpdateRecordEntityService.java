/*
 * Keeps the records of the dynamic-permission upgrade of assessment activities
 * (epa_dynpermupdrecord): one record per activity and business type, with the outcome ("1" done,
 * "-1" failed), the trace id and the error text. Records made through this service are of the
 * dynamic-permission update business type, so a later run finds and overwrites them.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 动态权限升级记录EntityService
 */
public class DynPermUpdateRecordEntityService extends OpmcEntityService {

    /**
     * Business type of the records of the per-activity dynamic-permission update.
     */
    private static final String DYN_PERM_UPDATE_TYPE = "2";

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_dynpermupdrecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * A new, unsaved record of the dynamic-permission update business type.
     */
    @Override
    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject record = HELPER.generateEmptyDynamicObject();
        record.set("businesstype", DYN_PERM_UPDATE_TYPE);
        return record;
    }

    /**
     * The record of the given activity and business type, or null when there is none yet.
     */
    public DynamicObject queryByBusiness(Long activityId, String businessType) {
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and("businesstype", QCP.equals, businessType);
        return HELPER.loadDynamicObject(filter);
    }
}
