/*
 * Gives access to interview forms (epa_interform), each with the areas it shows in areaconfentry.
 * It only supplies its helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.interform.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 面谈表单EntityService
 */
public class InterFormEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interform");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
