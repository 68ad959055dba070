/*
 * Gives access to the attachment area instances of assess groups and indicator groups
 * (epa_attachareains) and their rows in entryentity. It only supplies its helper to the
 * OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 附加区域实例EntityService
 */
public class AttachAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_attachareains");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
