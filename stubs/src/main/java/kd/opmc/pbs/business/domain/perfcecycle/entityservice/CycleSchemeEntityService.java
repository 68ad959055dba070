/*
 * Stand-in for the performance-base module's entity service of cycle schemes (entity pbs_cyclescheme):
 * the inherited data operations of OpmcEntityService over the store.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CycleSchemeEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_cyclescheme");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
