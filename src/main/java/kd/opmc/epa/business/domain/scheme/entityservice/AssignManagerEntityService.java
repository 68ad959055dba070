/*
 * Gives access to the manager assignments of assessment schemes (epa_assignmanager); it only
 * supplies its helper to the OpmcEntityService base, through which a scheme's assignments are
 * deleted with the scheme's other child data.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 方案分配管理员EntityService
 */
public class AssignManagerEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assignmanager");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
