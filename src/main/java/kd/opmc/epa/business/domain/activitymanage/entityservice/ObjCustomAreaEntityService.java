/*
 * Entity service bound to epa_objcustomarea that defines no queries of its own, offering only the
 * instance lookup and the helper returned by getServiceHelper.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjCustomAreaEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objcustomarea");
    /**
     * Obtains the instance from ServiceFactory.
     */
    public static ObjCustomAreaEntityService getInstance() {
        return ServiceFactory.getService(ObjCustomAreaEntityService.class);
    }
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
