/*
 * Gives the activity domain access to assessment scheme records (epa_scheme); it only supplies
 * its helper to the OpmcEntityService base, which does all reading and writing through it.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核方案EntityService
 */
public class AssessSchemeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_scheme");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
