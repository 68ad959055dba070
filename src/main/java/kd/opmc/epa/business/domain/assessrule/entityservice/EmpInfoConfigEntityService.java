/*
 * Reads and writes the employee-info area configurations (epa_empinfoconf) of assessment forms
 * through the AbstractAreaConfigEntityService base, which does all data access with the helper
 * bound here.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员信息区域配置EntityService
 */
public class EmpInfoConfigEntityService extends AbstractAreaConfigEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_empinfoconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
