/*
 * Entity service of the indicators assigned to a normal indicator area instance
 * (epa_genareaind_assign), read per area instance when required fields are checked.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjGenAreaIndAssignEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareaind_assign");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
