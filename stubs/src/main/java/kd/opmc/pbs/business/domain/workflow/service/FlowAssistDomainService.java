/*
 * Stand-in for the performance-base module's assisting workflow service: roll-back requests to
 * the first node, repointing running processes to copied workflow versions, objects with tasks
 * held back, the node and task summary of evaluation processes and user checks, on the records
 * in the store.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;

public class FlowAssistDomainService {
    private static final String EVALUATION = "2";

    /** One request per task to send its process back to the process's first node. */
    public List<RollbackParamBo> assembleRollbackToFirstNodeParams(List<Long> taskIds, String reason, String rollbackType) {
        List<RollbackParamBo> params = new ArrayList<>(taskIds.size());
        for (DynamicObject task : FlowRuntime.byIds(FlowRuntime.TASK, taskIds)) {
            long procId = task.getLong("flowruproc");
            DynamicObject[] nodes = FlowRuntime.find(FlowRuntime.NODE, "index", FlowRuntime.eq("flowruproc", procId));
            RollbackParamBo param = new RollbackParamBo();
            param.setActevalobjId(task.getLong("flowruproc.actevalobj"));
            param.setActivityId(task.getLong("activity"));
            param.setRuProcId(procId);
            param.setRuNodeId(nodes.length == 0 ? null : nodes[0].getLong("id"));
            param.setRuTaskId(task.getLong("id"));
            param.setReason(reason);
            param.setRollbackType(rollbackType);
            params.add(param);
        }
        return params;
    }

    /**
     * Repoints the running processes to the workflow versions copied for the performance workflow
     * (its flowentry rows map the former version, sourceentryid, to the copy, flowvid): version,
     * definition, and each node's and role's definition (same order, same turn and name).
     */
    public void batchRefreshRunproc(List<Long> formulateProcIds, List<Long> evalProcIds, long perfWorkflowId) {
        DynamicObject perfWorkflow = FlowRuntime.one("epa_perfworkflow", perfWorkflowId);
        if (perfWorkflow == null) {
            return;
        }
        Map<Long, Long> copies = new HashMap<>(8);
        for (DynamicObject row : perfWorkflow.getDynamicObjectCollection("flowentry")) {
            copies.put(row.getLong("sourceentryid"), row.getLong("flowvid"));
        }
        List<Long> procIds = new ArrayList<>(formulateProcIds);
        procIds.addAll(evalProcIds);
        for (DynamicObject proc : FlowRuntime.byIds(FlowRuntime.PROC, procIds)) {
            DynamicObject workflow = FlowRuntime.one(FlowRuntime.WORKFLOW, copies.get(proc.getLong("flowv")));
            if (workflow == null) {
                continue;
            }
            long defProcId = FlowRuntime.defProcId(workflow);
            DynamicObject[] defNodes = FlowRuntime.defNodes(defProcId);
            proc.set("flowv", workflow.getLong("id"));
            proc.set("defproc", defProcId);
            FlowRuntime.save(proc);
            for (DynamicObject node : FlowRuntime.find(FlowRuntime.NODE, "index", FlowRuntime.eq("flowruproc", proc.getLong("id")))) {
                int index = node.getInt("index");
                if (index < 1 || index > defNodes.length) {
                    continue;
                }
                DynamicObject defNode = defNodes[index - 1];
                node.set("flownodedef", defNode.getLong("id"));
                FlowRuntime.save(node);
                DynamicObject[] defRoles = FlowRuntime.defRoles(defNode.getLong("id"));
                for (DynamicObject role : FlowRuntime.rolesOf(node.getLong("id"), true)) {
                    for (DynamicObject defRole : defRoles) {
                        if (defRole.getInt("turnoversort") == role.getInt("turnoversort")
                                && String.valueOf(defRole.getString("rolename")).equals(role.getString("name"))) {
                            role.set("flowdefrole", defRole.getLong("id"));
                            FlowRuntime.save(role);
                            break;
                        }
                    }
                }
            }
        }
    }

    /** The objects of the activity whose processes have tasks held back (to be sent). */
    public List<Long> getBeWaittingSendActEvaObjIdListByActivity(Long activityId) {
        Set<Long> objIds = new LinkedHashSet<>(16);
        for (DynamicObject task : FlowRuntime.find(FlowRuntime.TASK, "createtime", FlowRuntime.eq("activity", activityId),
                FlowRuntime.eq("taskstatus", FlowRuTaskStatusEnum.BE_WAITTING.getCode()))) {
            objIds.add(task.getLong("flowruproc.actevalobj"));
        }
        return new ArrayList<>(objIds);
    }

    /**
     * The evaluation process of each object (its latest started one) with its nodes in order:
     * node type, status and processed tasks.
     */
    public List<RuNodeTaskBo> getRuNodeAndTask(List<Long> objIds) {
        List<RuNodeTaskBo> result = new ArrayList<>(objIds.size());
        for (Long objId : objIds) {
            DynamicObject[] procs = FlowRuntime.find(FlowRuntime.PROC, "updatestatustime desc", FlowRuntime.eq("actevalobj", objId),
                    FlowRuntime.eq("workflowtype", EVALUATION), FlowRuntime.in("procstatus", Arrays.asList(
                            FlowRuProcStatusEnum.RUNNING.getCode(), FlowRuProcStatusEnum.FINISHED.getCode())));
            if (procs.length == 0) {
                continue;
            }
            long procId = procs[0].getLong("id");
            List<RuNodeBo> nodes = new ArrayList<>(8);
            for (DynamicObject node : FlowRuntime.find(FlowRuntime.NODE, "index", FlowRuntime.eq("flowruproc", procId))) {
                List<Long> taskIds = FlowRuntime.ids(FlowRuntime.find(FlowRuntime.TASK, "updatestatustime",
                        FlowRuntime.eq("flowrunode", node.getLong("id")), FlowRuntime.eq("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode())));
                nodes.add(new RuNodeBo(node.getLong("id"), node.getLong("flownodedef.nodetype.id"),
                        nodeStatus(node.getString("nodestatus")), taskIds));
            }
            result.add(new RuNodeTaskBo(objId, procId, nodes));
        }
        return result;
    }

    /** Checks that each user exists and is enabled; one result per user (code "-1" with the reason). */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds, UserTypeEnum userType) {
        List<FlowCommonResultBo> result = new ArrayList<>(userIds.size());
        for (Long userId : userIds) {
            DynamicObject user = FlowRuntime.one(FlowRuntime.USER, userId);
            if (user == null) {
                result.add(new FlowCommonResultBo(userId, FlowCommonResultBo.FAIL, "用户不存在。"));
            } else if (!FlowRuntime.isUserEnabled(userId)) {
                result.add(new FlowCommonResultBo(userId, FlowCommonResultBo.FAIL, "用户“" + user.getString("name") + "”已被禁用。"));
            } else {
                result.add(new FlowCommonResultBo(userId, FlowCommonResultBo.SUCCESS, ""));
            }
        }
        return result;
    }

    private static FlowRuNodeStatusEnum nodeStatus(String code) {
        for (FlowRuNodeStatusEnum status : FlowRuNodeStatusEnum.values()) {
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        return null;
    }
}
