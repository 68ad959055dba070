/*
 * Stand-in for the performance-base module's data service of the nodes of running processes
 * (pbs_flowrunode: process, definition node, index, status, weight, cross node, start time), over
 * the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import standin.DataStore;

public class FlowRuNodeEntityService extends OpmcEntityService {
    private static final String ENTITY = "pbs_flowrunode";
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(ENTITY);

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The nodes of the processes, by process and index. */
    public DynamicObject[] queryAllNodeByProcIds(Long[] procIds) {
        return HELPER.query("", new QFilter[]{new QFilter("flowruproc", "in", procIds)}, "flowruproc, index");
    }

    /** The node of a process at an index, or null. */
    public DynamicObject queryRuNodeByIndex(long procId, int index) {
        return HELPER.queryOne(new QFilter[]{new QFilter("flowruproc", "=", procId), new QFilter("index", "=", index)});
    }

    public DynamicObject queryRuNodeByPk(long nodeId) {
        return HELPER.loadSingle(nodeId);
    }

    /** Flat rows of the selected fields, ordered. */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(DataStore.get().query(ENTITY, selectFields, filters, orderBy, -1));
    }
}
