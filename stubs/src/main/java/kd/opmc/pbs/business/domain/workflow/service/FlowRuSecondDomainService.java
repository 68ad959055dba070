/*
 * Stand-in for the performance-base module's second workflow service: sending processes back
 * (from a task to the turn before it, to a named node or to named tasks), recalling processed
 * tasks, resetting and deleting processes, and reading tasks' indicators and batch tasks, on the
 * records in the store (see FlowRuntime). Results of requests (RollbackParamBo) are keyed by the
 * request's object id, or by its task id when it names no object.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import standin.DataStore;

public class FlowRuSecondDomainService {

    /**
     * Sends each task's process back: from a task the handler works on to the turn before it,
     * or, for a processed task, back to that task (its handler works on it again). Failures by
     * task id.
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (Long taskId : taskIds) {
            String error = rollbackFrom(taskId, reason, true);
            if (error != null) {
                result.fail(taskId, error);
            }
        }
        return result;
    }

    /** Sends each request's process back from its task to the turn before it. */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            String error = rollbackFrom(param.getRuTaskId(), param.getReason(), false);
            if (error != null) {
                result.fail(key(param), error);
            }
        }
        return result;
    }

    /** The calibration variant of rollbackToLastNodeOrRole: the calibration task goes back to the turn before it. */
    public FlowValidateResultBo rollbackToLastNodeOrRole4Calib(List<RollbackParamBo> params) {
        return rollbackToLastNodeOrRole(params);
    }

    /** Sends each request's process (ruProcId) back to the first turn of the named node (ruNodeId). */
    public FlowValidateResultBo rollbackToSpecifiedNode(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            DynamicObject node = FlowRuntime.one(FlowRuntime.NODE, param.getRuNodeId());
            Long procId = param.getRuProcId() != null ? param.getRuProcId() : node == null ? null : node.getLong("flowruproc");
            DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, procId);
            String error = proc == null ? "流程实例不存在。" : node == null || node.getLong("flowruproc") != proc.getLong("id")
                    ? "流程节点不存在。" : canSendBack(proc);
            List<DynamicObject> roles = node == null ? Collections.emptyList() : FlowRuntime.rolesOf(node.getLong("id"), true);
            if (error == null && roles.isEmpty()) {
                error = "节点“" + node.getString("name") + "”没有处理角色，不能退回。";
            }
            if (error != null) {
                result.fail(key(param), error);
                continue;
            }
            FlowRuntime.sendBack(proc.getLong("id"), new FlowRuntime.Turn(node, roles.get(0).getInt("turnoversort")), null,
                    null, param.getReason());
        }
        return result;
    }

    /**
     * Sends processes back to the named tasks (ruTaskId): per process, to the turn of its first
     * named task, where the named tasks' handlers work again.
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        Map<Long, List<DynamicObject>> procTasks = new LinkedHashMap<>(16);
        Map<Long, List<RollbackParamBo>> procParams = new HashMap<>(16);
        for (RollbackParamBo param : params) {
            DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, param.getRuTaskId());
            DynamicObject proc = task == null ? null : FlowRuntime.one(FlowRuntime.PROC, task.getLong("flowruproc"));
            String error = task == null ? "任务不存在。" : proc == null ? "流程实例不存在。" : canSendBack(proc);
            if (error != null) {
                result.fail(key(param), error);
                continue;
            }
            procTasks.computeIfAbsent(proc.getLong("id"), k -> new ArrayList<>(4)).add(task);
            procParams.computeIfAbsent(proc.getLong("id"), k -> new ArrayList<>(4)).add(param);
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : procTasks.entrySet()) {
            DynamicObject first = entry.getValue().get(0);
            DynamicObject node = FlowRuntime.one(FlowRuntime.NODE, first.getLong("flowrunode"));
            DynamicObject role = FlowRuntime.one(FlowRuntime.ROLE, first.getLong("flowrurole"));
            FlowRuntime.sendBack(entry.getKey(), new FlowRuntime.Turn(node, role.getInt("turnoversort")), entry.getValue(),
                    null, procParams.get(entry.getKey()).get(0).getReason());
        }
        return result;
    }

    /** Recalls processed tasks of running processes: each goes back to its handler. */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        FlowRollbackResultBo result = new FlowRollbackResultBo();
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
            if (task == null || !FlowRuntime.hasStatus(task, "taskstatus", FlowRuTaskStatusEnum.PROCESSED)) {
                result.addFail(taskId, task == null ? "任务不存在。" : "任务状态为“" + statusText(task) + "”，不能撤回。");
                continue;
            }
            DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, task.getLong("flowruproc"));
            if (proc == null || !FlowRuntime.hasStatus(proc, "procstatus", FlowRuProcStatusEnum.RUNNING)) {
                result.addFail(taskId, "流程已不在运行中，不能撤回。");
                continue;
            }
            sendBackTo(task, reason);
            result.addSuccess(taskId);
        }
        return result;
    }

    /**
     * Resets the objects' processes of the workflow type: each object's current process is
     * deprecated and a new one is made from the same workflow version, its roles keeping the
     * handlers they had in the former process. With a list the new
     * processes wait to be started; with a map the objects under true get started processes and
     * those under false waiting ones. The new process of each object is in ruProcIdMap.
     */
    @SuppressWarnings("unchecked")
    public FlowValidateResultBo resetProcs(Object objIds, String workflowType) {
        Map<Boolean, List<Long>> groups = objIds instanceof Map ? (Map<Boolean, List<Long>>) objIds
                : Collections.singletonMap(Boolean.FALSE, (List<Long>) objIds);
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (Map.Entry<Boolean, List<Long>> group : groups.entrySet()) {
            if (group.getValue() == null) {
                continue;
            }
            for (Long objId : group.getValue()) {
                DynamicObject[] procs = FlowRuntime.find(FlowRuntime.PROC, "updatestatustime desc",
                        FlowRuntime.eq("actevalobj", objId), FlowRuntime.eq("workflowtype", workflowType),
                        new QFilter("procstatus", "!=", FlowRuProcStatusEnum.DEPRECATED.getCode()));
                if (procs.length == 0) {
                    result.fail(objId, "未找到流程实例，不能重置。");
                    continue;
                }
                DynamicObject old = procs[0];
                FlowRuProcBo bo = FlowRuProcBo.builder().flowVid(old.getLong("flowv")).person(old.getDynamicObject("person"))
                        .perfOrgId(old.getLong("perforg")).adminOrgId(old.getLong("adminorg"))
                        .assessYear(old.getInt("assessyear")).assessPeriod(old.getString("assessperiod"))
                        .actEvalObjId(objId).activityId(old.getLong("activity")).empPosRelId(old.getLong("empposrel"))
                        .settingMode(old.getString("settingmode")).workflowType(workflowType).build();
                try {
                    DynamicObject proc = FlowRuntime.createProcess(bo);
                    keepHandlers(old.getLong("id"), proc.getLong("id"));
                    FlowRuntime.end(old.getLong("id"), FlowRuProcStatusEnum.DEPRECATED);
                    if (Boolean.TRUE.equals(group.getKey())) {
                        FlowRuntime.start(proc.getLong("id"));
                    }
                    result.getRuProcIdMap().put(objId, proc.getLong("id"));
                } catch (KDBizException e) {
                    result.fail(objId, e.getMessage());
                }
            }
        }
        return result;
    }

    /** Deletes the processes (with their nodes, roles, tasks and to-dos); empty ids are skipped. */
    public boolean deleteRunProc(List<Long> procIds) {
        List<Long> ids = new ArrayList<>(procIds.size());
        for (Long procId : procIds) {
            if (procId != null && procId != 0L) {
                ids.add(procId);
            }
        }
        if (!ids.isEmpty()) {
            FlowRuntime.delete(ids);
        }
        return true;
    }

    /** The indicators of the tasks: one row per task indicator ("id", "entryentity.indicatorid"). */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIds) {
        return queryTaskIndicators(taskIds, null);
    }

    /** The indicators of the tasks in one area instance. */
    public DynamicObject[] queryTaskIndicators(List<Long> taskIds, Long areaInsId) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject row : DataStore.get().query(FlowRuntime.TASK, "id, entryentity.indicatorid, entryentity.arearegid",
                new QFilter[]{FlowRuntime.in("id", taskIds)}, null, -1)) {
            if (row.getLong("entryentity.indicatorid") != 0L
                    && (areaInsId == null || areaInsId == row.getLong("entryentity.arearegid"))) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * The tasks a batch task stands for (pbs_batchtaskmap; a task id without map rows stands for
     * itself), narrowed by the filter, as maps of the task's id, object, status, indicators,
     * cross flag, activity, node, role and handler.
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId, QFilter filter) {
        List<Long> taskIds = new ArrayList<>(8);
        for (DynamicObject map : FlowRuntime.find("pbs_batchtaskmap", null, FlowRuntime.eq("batchtask", batchTaskId))) {
            taskIds.add(map.getLong("rutask"));
        }
        if (taskIds.isEmpty()) {
            taskIds.add(batchTaskId);
        }
        List<Map<String, Object>> details = new ArrayList<>(taskIds.size());
        for (DynamicObject task : FlowRuntime.find(FlowRuntime.TASK, "createtime", FlowRuntime.in("id", taskIds), filter)) {
            Map<String, Object> detail = new HashMap<>(16);
            detail.put("taskId", task.getLong("id"));
            detail.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            detail.put("taskStatus", task.getString("taskstatus"));
            detail.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            detail.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            detail.put("activity", task.getLong("activity"));
            detail.put("flowrunode", task.getLong("flowrunode"));
            detail.put("flowrurole", task.getLong("flowrurole"));
            detail.put("handler", task.getLong("handler"));
            details.add(detail);
        }
        return details;
    }

    /** Whether the operation has happened in the process of the task (see FLowOpEnum). */
    public boolean judgeIsExistTargetOpByProcId(Long taskId, FLowOpEnum op) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        if (task == null) {
            return false;
        }
        long procId = task.getLong("flowruproc");
        switch (op) {
            case SUBMIT:
                return FlowRuntime.count(FlowRuntime.TASK, FlowRuntime.eq("flowruproc", procId),
                        FlowRuntime.eq("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode())) > 0;
            case ROLLBACK:
                return FlowRuntime.count(FlowRuntime.TASK, FlowRuntime.eq("flowruproc", procId),
                        FlowRuntime.eq("taskstatus", FlowRuTaskStatusEnum.RETURNED.getCode())
                                .or(new QFilter("isrollbacked", "=", true))) > 0;
            default:
                DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, procId);
                return proc != null && FlowRuntime.hasStatus(proc, "procstatus", FlowRuProcStatusEnum.STOP);
        }
    }

    /** Gives the roles of a new process the handlers of the same roles (by definition) of a former one. */
    private static void keepHandlers(long formerProcId, long procId) {
        Map<Long, List<Long>> former = new HashMap<>(16);
        for (DynamicObject role : FlowRuntime.find(FlowRuntime.ROLE, null, FlowRuntime.eq("flowruproc", formerProcId))) {
            former.put(role.getLong("flowdefrole"), FlowRuntime.handlersOf(role));
        }
        for (DynamicObject role : FlowRuntime.find(FlowRuntime.ROLE, null, FlowRuntime.eq("flowruproc", procId))) {
            List<Long> handlers = former.get(role.getLong("flowdefrole"));
            if (handlers != null) {
                List<Long> removed = FlowRuntime.handlersOf(role);
                removed.removeAll(handlers);
                FlowRuntime.changeHandlers(role, handlers, removed, null);
            }
        }
    }

    /**
     * Sends the process of a task back: from a task its handler works on to the turn before it
     * (the task is returned); a processed task, when allowed, goes back to its handler. The reason
     * of a failure, or null.
     */
    private String rollbackFrom(Long taskId, String reason, boolean processedToo) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        if (task == null) {
            return "任务不存在。";
        }
        DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, task.getLong("flowruproc"));
        String error = proc == null ? "流程实例不存在。" : canSendBack(proc);
        if (error != null) {
            return error;
        }
        if (processedToo && FlowRuntime.hasStatus(task, "taskstatus", FlowRuTaskStatusEnum.PROCESSED)) {
            sendBackTo(task, reason);
            return null;
        }
        if (!FlowRuntime.WORKABLE.contains(task.getString("taskstatus"))) {
            return "任务状态为“" + statusText(task) + "”，不支持退回。";
        }
        FlowRuntime.Turn before = FlowRuntime.previousTurn(FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole")), true);
        if (before == null) {
            return "当前任务为流程的第一个处理环节，不支持退回。";
        }
        FlowRuntime.sendBack(proc.getLong("id"), before, null, taskId, reason);
        return null;
    }

    /** Sends the task's process back to the task's own turn, for the task's handler only. */
    private static void sendBackTo(DynamicObject task, String reason) {
        DynamicObject node = FlowRuntime.one(FlowRuntime.NODE, task.getLong("flowrunode"));
        DynamicObject role = FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
        FlowRuntime.sendBack(task.getLong("flowruproc"), new FlowRuntime.Turn(node, role.getInt("turnoversort")),
                Collections.singletonList(task), null, reason);
    }

    /** Why the process cannot be sent back, or null when it can (running or finished). */
    private static String canSendBack(DynamicObject proc) {
        if (FlowRuntime.hasStatus(proc, "procstatus", FlowRuProcStatusEnum.RUNNING, FlowRuProcStatusEnum.FINISHED)) {
            return null;
        }
        FlowRuProcStatusEnum status = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(proc.getString("procstatus"));
        return "流程状态为“" + (status == null ? proc.getString("procstatus") : status.getText()) + "”，不支持退回。";
    }

    private static String statusText(DynamicObject task) {
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
        return status == null ? task.getString("taskstatus") : status.getText();
    }

    private static Long key(RollbackParamBo param) {
        return param.getActevalobjId() != null && param.getActevalobjId() != 0L ? param.getActevalobjId() : param.getRuTaskId();
    }
}
