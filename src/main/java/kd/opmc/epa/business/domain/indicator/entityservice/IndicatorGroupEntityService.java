/*
 * Gives access to indicator group records (entity epa_indicatorgroup): the groups of an
 * activity, each with the area entries that point at the group's own area instances. It only
 * supplies its helper to the OpmcEntityService base, which does all reading and writing.
 */
package kd.opmc.epa.business.domain.indicator.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 指标分组EntityService
 */
public class IndicatorGroupEntityService extends OpmcEntityService {

    /**
     * Shared by all instances and never reassigned.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_indicatorgroup");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
