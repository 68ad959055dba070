/*
 * Stand-in for the performance-base module's service of workflow definitions: the nodes of a
 * workflow version, definitions by id, and how the handlers of a pass node of a performance
 * workflow are set (epa_perfworkflow entryentity: node, settingmode), over the store.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;

public class FlowDefProcDomainService {
    private static final String PERF_WORKFLOW = "epa_perfworkflow";

    /** The definition nodes of a workflow version in order. */
    public DynamicObjectCollection getAllNodeDefByWorkflowId(Long workflowId) {
        return new FlowDefNodeEntityService().getAllNodeDefByWorkflowId(workflowId);
    }

    public DynamicObject[] getFlowDefProc(List<Long> defProcIds) {
        return FlowRuntime.byIds("pbs_flowdefproc", defProcIds);
    }

    /**
     * The handler setting mode ("20": handlers are set by hand before the start) of a pass node
     * (epa_passessnode id as text) of a performance workflow, given by id or as records: the
     * settingmode of the workflow's entry row of that node; "" when there is none.
     */
    public String getHandlerSettingMode(Object perfWorkflow, String passNodeId) {
        DynamicObject[] workflows;
        if (perfWorkflow instanceof DynamicObject[]) {
            workflows = (DynamicObject[]) perfWorkflow;
        } else {
            DynamicObject workflow = perfWorkflow == null ? null
                    : FlowRuntime.one(PERF_WORKFLOW, Long.valueOf(String.valueOf(perfWorkflow)));
            workflows = workflow == null ? new DynamicObject[0] : new DynamicObject[]{workflow};
        }
        for (DynamicObject workflow : workflows) {
            for (DynamicObject row : workflow.getDynamicObjectCollection("entryentity")) {
                if (String.valueOf(row.getLong("node")).equals(passNodeId)) {
                    String mode = row.getString("settingmode");
                    return mode == null ? "" : mode;
                }
            }
        }
        return "";
    }

    /** Each workflow version of the map's keys with its definition nodes in order. */
    public List<WorkflowBo> getWorkflowDefByID(Map<Long, Long> flowIdMap) {
        List<WorkflowBo> result = new ArrayList<>(flowIdMap.size());
        for (Long flowVid : flowIdMap.keySet()) {
            DynamicObject workflow = FlowRuntime.one(FlowRuntime.WORKFLOW, flowVid);
            if (workflow == null) {
                continue;
            }
            List<FlowDefNodeBo> nodes = new ArrayList<>(8);
            for (DynamicObject node : getAllNodeDefByWorkflowId(flowVid)) {
                nodes.add(new FlowDefNodeBo(node));
            }
            result.add(new WorkflowBo(nodes));
        }
        return result;
    }
}
