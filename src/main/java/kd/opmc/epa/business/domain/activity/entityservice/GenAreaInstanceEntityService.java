/*
 * Gives access to the normal-indicator area instances of assess groups and indicator groups
 * (epa_genareainstance): area score and weight, score limits and the indicator rows in
 * entryentity. It only supplies its helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 常规指标区域实例EntityService
 */
public class GenAreaInstanceEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareainstance");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
