/*
 * Gives access to the registered kinds of areas an assessment form can hold (epa_areareg:
 * normal indicators, plus/minus, attachment, summary, employee info, custom), each with its number
 * and name. It only supplies its helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 区域注册EntityService
 */
public class AreaRegEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_areareg");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
