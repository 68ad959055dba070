/*
 * Stand-in for the performance-base module's entity service of performance levels (entity pbs_perflevel):
 * the inherited data operations of OpmcEntityService over the store.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfLevelEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_perflevel");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
