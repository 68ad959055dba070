/*
 * Stand-in for the performance-base module's entity service of time tags (entity pbs_timetag):
 * the inherited data operations of OpmcEntityService over the store.
 */
package kd.opmc.pbs.business.domain.timetag.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class TimeTagEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_timetag");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
