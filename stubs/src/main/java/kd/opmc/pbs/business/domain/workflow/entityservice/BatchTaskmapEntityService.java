/*
 * Stand-in for the performance-base module's data service of batch tasks (pbs_batchtaskmap: a
 * batch task id shown to a handler and each workflow task it stands for), over the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class BatchTaskmapEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchtaskmap");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryTaskByBatchTaskIds(List<Long> batchTaskIds) {
        return HELPER.query(new QFilter[]{new QFilter("batchtask", "in", batchTaskIds)});
    }
}
