/*
 * Stand-in for the performance-base module's data service of workflow definition nodes
 * (pbs_flowdefnode: definition, entryseq, name, node type, cross scoring, weight), over the
 * store. A workflow version's nodes are those of the definition in its first entry row, in
 * entryseq order.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import standin.DataStore;

public class FlowDefNodeEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefnode");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] batchGetFlowDefNode(List<Long> nodeIds) {
        return HELPER.loadDynamicObjectArray(nodeIds.toArray());
    }

    /** One node for an id, or the nodes of a list of ids. */
    @SuppressWarnings("unchecked")
    public <T> T getFlowDefNode(Object idOrIds) {
        if (idOrIds instanceof List) {
            return (T) batchGetFlowDefNode((List<Long>) idOrIds);
        }
        return (T) HELPER.loadSingle(idOrIds);
    }

    /** The definition nodes of a workflow version (pbs_workflow id) in entryseq order. */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        DynamicObject workflow = DataStore.get().loadReference("pbs_workflow", workflowId == null ? 0L : workflowId);
        DynamicObjectCollection nodes = new DynamicObjectCollection();
        if (workflow == null || workflow.getDynamicObjectCollection("entryentity").isEmpty()) {
            return nodes;
        }
        long defProcId = workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
        nodes.addAll(Arrays.asList(HELPER.query("", new QFilter[]{new QFilter("flowdefproc", "=", defProcId)}, "entryseq")));
        return nodes;
    }
}
