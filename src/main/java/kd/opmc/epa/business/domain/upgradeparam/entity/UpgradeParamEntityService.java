/*
 * Gives access to the upgrade parameters of the module (epa_upgradeparam): preset records, one per
 * data upgrade, whose isupgrade flag tells whether that upgrade still has to run. It only supplies
 * its helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.upgradeparam.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 升级参数EntityService
 */
public class UpgradeParamEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_upgradeparam");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
