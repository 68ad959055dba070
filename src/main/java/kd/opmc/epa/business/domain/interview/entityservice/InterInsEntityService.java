/*
 * Entity service of the interview objects' interview-record area instances (epa_interins): one instance
 * per interview object, created with the object and referenced from its area entry.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class InterInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interins");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
