/*
 * Stand-in for the performance-base module's calibration workflows: saving a calibration flow
 * makes a workflow version (pbs_workflow, type "4") with its definition (pbs_flowdefproc), one
 * definition node per calibration node (pbs_flowdefnode) and one role per node whose default
 * handlers are the node's users (pbs_flowdefrole); reading gives them back as CalibrationFlowBo.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

public class CalibrationFlowDomainService {
    private static final String CALIBRATION_TYPE = "4";

    /** Saves each flow as a new workflow version; flow number to workflow version id. */
    public Map<String, Long> saveCalibrationFlow(List<CalibrationFlowBo> flows) {
        Map<String, Long> result = new HashMap<>(16);
        for (CalibrationFlowBo flow : flows) {
            List<DynamicObject> records = new ArrayList<>(16);
            DynamicObject defProc = FlowRuntime.newRecord("pbs_flowdefproc");
            defProc.set("number", flow.getNumber());
            defProc.set("name", flow.getFlowName());
            records.add(defProc);
            List<CalibrationFlowNodeBo> nodes = flow.getNodeList() == null ? new ArrayList<>(0) : flow.getNodeList();
            for (int i = 0; i < nodes.size(); i++) {
                CalibrationFlowNodeBo nodeBo = nodes.get(i);
                DynamicObject node = FlowRuntime.newRecord(FlowRuntime.DEF_NODE);
                node.set("flowdefproc", defProc.getLong("id"));
                node.set("entryseq", nodeBo.getNodeSeq() == null ? i + 1 : nodeBo.getNodeSeq());
                node.set("nodename", nodeBo.getNodeName());
                node.set("nodetype", nodeBo.getNodeTypeId());
                records.add(node);
                defProc.getDynamicObjectCollection("nodeentry").addNew().set("id", node.getLong("id"));
                DynamicObject role = FlowRuntime.newRecord(FlowRuntime.DEF_ROLE);
                role.set("defnode", node.getLong("id"));
                role.set("rolename", nodeBo.getNodeName());
                role.set("turnoversort", 1);
                role.set("handlers", nodeBo.getUserIdList() == null ? new ArrayList<Long>(0) : nodeBo.getUserIdList());
                records.add(role);
            }
            DynamicObject workflow = FlowRuntime.newRecord(FlowRuntime.WORKFLOW);
            workflow.set("number", flow.getNumber());
            workflow.set("name", flow.getFlowName());
            workflow.set("boid", workflow.getLong("id"));
            workflow.set("workflowtype", CALIBRATION_TYPE);
            workflow.set("iscurrentversion", "1");
            workflow.set("publishstatus", "20");
            workflow.set("nodenum", nodes.size());
            workflow.getDynamicObjectCollection("entryentity").addNew().set("flowdefproc", defProc.getLong("id"));
            records.add(workflow);
            FlowRuntime.save(records);
            result.put(flow.getNumber(), workflow.getLong("id"));
        }
        return result;
    }

    /** The calibration flows of the workflow versions with their nodes, by flow number. */
    public Map<String, CalibrationFlowBo> getCalibrationFlows(List<Long> flowIds) {
        Map<String, CalibrationFlowBo> result = new HashMap<>(16);
        for (DynamicObject workflow : FlowRuntime.byIds(FlowRuntime.WORKFLOW, flowIds)) {
            List<CalibrationFlowNodeBo> nodes = new ArrayList<>(4);
            for (DynamicObject defNode : FlowRuntime.defNodes(FlowRuntime.defProcId(workflow))) {
                CalibrationFlowNodeBo node = new CalibrationFlowNodeBo();
                node.setId(defNode.getLong("id"));
                node.setNodeName(defNode.getString("nodename"));
                node.setNodeTypeId(defNode.getLong("nodetype"));
                node.setNodeSeq(defNode.getInt("entryseq"));
                List<Long> users = new ArrayList<>(4);
                for (DynamicObject defRole : FlowRuntime.defRoles(defNode.getLong("id"))) {
                    for (DynamicObject row : defRole.getDynamicObjectCollection("handlers")) {
                        users.add(row.getLong("fbasedataid"));
                    }
                }
                node.setUserIdList(users);
                nodes.add(node);
            }
            CalibrationFlowBo flow = new CalibrationFlowBo();
            flow.setNumber(workflow.getString("number"));
            flow.setFlowName(workflow.getString("name"));
            flow.setNodeNum(nodes.size());
            flow.setNodeList(nodes);
            result.put(workflow.getString("number"), flow);
        }
        return result;
    }
}
