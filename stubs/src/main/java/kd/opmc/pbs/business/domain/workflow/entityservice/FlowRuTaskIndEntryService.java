/*
 * Stand-in for the performance-base module's data service of the indicators of workflow tasks
 * (pbs_flowrutaskindentry: task, indicator, area instance), over the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuTaskIndEntryService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrutaskindentry");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryRuTaskIndEntrysByTaskIds(List<Long> taskIds) {
        return HELPER.query(new QFilter[]{new QFilter("rutask", "in", taskIds)});
    }
}
