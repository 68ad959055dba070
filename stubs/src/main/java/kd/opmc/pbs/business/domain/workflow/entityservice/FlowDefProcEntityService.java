/*
 * Stand-in for the performance-base module's data service of workflow definitions
 * (pbs_flowdefproc: name and nodeentry, whose rows carry the ids of the definition's
 * pbs_flowdefnode records), over the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefProcEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefproc");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject getFlowDefProcByPkValue(Long pkValue) {
        return HELPER.loadSingle(pkValue);
    }
}
