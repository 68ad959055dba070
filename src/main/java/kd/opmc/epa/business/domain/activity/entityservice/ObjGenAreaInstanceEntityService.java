/*
 * Gives ServiceFactory-managed access to epa_genareains_assign records; it only supplies its
 * helper to the OpmcEntityService base, which does all reading and writing through it.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * @Description 三方记录所引用的个性区域快照实例
 */
public class ObjGenAreaInstanceEntityService  extends OpmcEntityService {
    /**
     * Shared by all callers and never reassigned.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genareains_assign");

    public static ObjGenAreaInstanceEntityService getInstance() {
        return ServiceFactory.getService(ObjGenAreaInstanceEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
