/*
 * Entity service of the indicators assigned to an attachment area instance
 * (epa_attachareaind_assign), read per area instance when required fields are checked.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjAttachAreaIndAssignEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_attachareaind_assign");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
