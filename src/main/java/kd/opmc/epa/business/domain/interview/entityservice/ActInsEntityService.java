/*
 * Entity service of the interview objects' activity-information area instances (epa_actins): one instance
 * per interview object, created with the object and referenced from its area entry.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actins");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
