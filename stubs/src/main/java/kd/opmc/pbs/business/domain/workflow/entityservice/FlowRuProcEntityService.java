/*
 * Stand-in for the performance-base module's data service of running processes (pbs_flowruproc:
 * business object, activity, workflow type, version, definition, current node, status...), over
 * the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuProcEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowruproc");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryProcByPkIds(List<Long> procIds) {
        return HELPER.loadDynamicObjectArray(procIds.toArray());
    }

    public DynamicObject queryRuProcByPk(Long procId) {
        return HELPER.loadSingle(procId);
    }
}
