/*
 * Stand-in for the performance-base module's entity service of normal-distribution rules (entity pbs_nordisrule):
 * the inherited data operations of OpmcEntityService over the store.
 */
package kd.opmc.pbs.business.domain.nordisrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class NordisRuleEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_nordisrule");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
