/*
 * Gives access to the plus/minus area instances of assess groups and indicator groups
 * (epa_addsubareains): score limits, the participation flag and the indicator rows in entryentity.
 * It only supplies its helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 加减分区域实例EntityService
 */
public class AddSubAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubareains");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
