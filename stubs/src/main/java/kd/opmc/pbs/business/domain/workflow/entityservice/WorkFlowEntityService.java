/*
 * Stand-in for the performance-base module's data service of workflow versions (pbs_workflow:
 * number, name, boid, type, version flags, node count and the definitions in entryentity), over
 * the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class WorkFlowEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_workflow");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] getWorkflowById(Set<?> workflowIds) {
        return HELPER.loadDynamicObjectArray(workflowIds.toArray());
    }

    /** Flat rows of the selected fields, by a filter, filters or an id. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, Object filterOrId) {
        QFilter[] filters = HRBaseServiceHelper.toFilters(filterOrId);
        return HELPER.queryOriginalCollection(selectFields, filters);
    }
}
