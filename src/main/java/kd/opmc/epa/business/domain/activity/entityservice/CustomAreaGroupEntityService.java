/*
 * Gives ServiceFactory-managed access to epa_customareag records; it only supplies its helper to
 * the OpmcEntityService base, which does all reading and writing through it.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 自定义区域分组EntityService
 */
public class CustomAreaGroupEntityService extends OpmcEntityService {
    /**
     * Shared by all callers and never reassigned.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_customareag");

    public static CustomAreaGroupEntityService getInstance() {
        return ServiceFactory.getService(CustomAreaGroupEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
