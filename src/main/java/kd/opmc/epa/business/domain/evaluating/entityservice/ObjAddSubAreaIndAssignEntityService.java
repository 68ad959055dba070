/*
 * Entity service of the indicators assigned to a plus/minus area instance
 * (epa_addsubareaind_assign), read per area instance when required fields are checked.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjAddSubAreaIndAssignEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubareaind_assign");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
