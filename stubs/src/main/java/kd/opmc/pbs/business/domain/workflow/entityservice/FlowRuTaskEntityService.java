/*
 * Stand-in for the performance-base module's data service of workflow tasks (pbs_flowrutask:
 * process, node, role, activity, handler, status, flags and the task's indicators in
 * entryentity), over the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutask");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] loadTasksByCusFilter(QFilter filter) {
        return HELPER.query(new QFilter[]{filter});
    }

    /** The tasks of the processes in the statuses that sit on the given nodes. */
    public DynamicObject[] loadTasksByProcIdsAndStatus(List<Long> procIds, List<String> statuses, List<Long> nodeIds) {
        return HELPER.query(new QFilter[]{new QFilter("flowruproc", "in", procIds), new QFilter("taskstatus", "in", statuses),
                new QFilter("flowrunode", "in", nodeIds)});
    }

    public DynamicObject queryTaskByPk(Long taskId) {
        return HELPER.loadSingle(taskId);
    }

    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return HELPER.loadDynamicObjectArray(taskIds.toArray());
    }
}
