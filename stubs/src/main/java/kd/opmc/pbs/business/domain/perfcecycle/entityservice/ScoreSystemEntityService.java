/*
 * Stand-in for the performance-base module's entity service of score systems (entity hbss_scoresystem):
 * the inherited data operations of OpmcEntityService over the store.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ScoreSystemEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("hbss_scoresystem");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
