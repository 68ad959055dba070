/*
 * Reads and writes the custom-area configurations (epa_customareaconf) of assessment forms
 * through the AbstractAreaConfigEntityService base, which does all data access with the helper
 * bound here.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义区域配置EntityService
 */
public class CustomConfigEntityService extends AbstractAreaConfigEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_customareaconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
