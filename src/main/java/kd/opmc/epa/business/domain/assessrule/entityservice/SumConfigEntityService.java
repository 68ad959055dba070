/*
 * Reads and writes the summary-area configurations (epa_sumconf) of assessment forms
 * through the AbstractAreaConfigEntityService base, which does all data access with the helper
 * bound here.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 汇总区域配置EntityService
 */
public class SumConfigEntityService extends AbstractAreaConfigEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_sumconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
