/*
 * Stand-in for the performance-base module's service of running processes: starting a process,
 * checking its handlers before the start, opening and submitting tasks, and ending processes,
 * all on the process, node, role and task records in the store (see FlowRuntime).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class FlowRuProcDomainService {
    private static final Log LOG = LogFactory.getLog(FlowRuProcDomainService.class);

    /**
     * Starts the process of the request: the object's pre-created (not active) process of that
     * workflow type, or a new one when there is none. Null when it cannot be started.
     */
    public FlowRuResultBo startProcess(FlowRuProcBo flowRuProcBo) {
        try {
            DynamicObject[] waiting = FlowRuntime.find(FlowRuntime.PROC, "updatestatustime desc",
                    FlowRuntime.eq("actevalobj", flowRuProcBo.getActEvalObjId()),
                    FlowRuntime.eq("workflowtype", flowRuProcBo.getWorkflowType()),
                    FlowRuntime.eq("flowv", flowRuProcBo.getFlowVid()),
                    FlowRuntime.eq("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode()));
            DynamicObject proc = waiting.length > 0 ? waiting[0] : FlowRuntime.createProcess(flowRuProcBo);
            if (flowRuProcBo.getBatchNo() != null) {
                proc.set("batchno", flowRuProcBo.getBatchNo());
                FlowRuntime.save(proc);
            }
            FlowRuntime.start(proc.getLong("id"));
            return new FlowRuResultBo(proc.getLong("id"));
        } catch (KDBizException e) {
            LOG.error("startProcess failed: " + flowRuProcBo, e);
            return null;
        }
    }

    /**
     * Checks that every role of each process has a handler whose user is enabled. Failures are
     * kept per business object of the process (cross-scoring nodes apart); code "-1" when any.
     */
    public FlowCommonResultBo verifyHandlerBeforeStartProcess(List<Long> procIds) {
        FlowCommonResultBo result = new FlowCommonResultBo();
        List<Long> ids = new ArrayList<>(procIds.size());
        for (Long procId : procIds) {
            if (procId != null && procId != 0L) {
                ids.add(procId);
            }
        }
        for (DynamicObject proc : FlowRuntime.byIds(FlowRuntime.PROC, ids)) {
            long objId = proc.getLong("actevalobj");
            for (DynamicObject role : FlowRuntime.find(FlowRuntime.ROLE, "turnoversort",
                    FlowRuntime.eq("flowruproc", proc.getLong("id")))) {
                DynamicObject node = role.getDynamicObject("flowrunode");
                boolean cross = node != null && node.getBoolean("iscrossnode");
                String nodeName = node == null ? "" : node.getString("name");
                List<Long> handlers = FlowRuntime.handlersOf(role);
                if (handlers.isEmpty()) {
                    result.addRoleMessage(objId, role.getLong("id"),
                            "节点“" + nodeName + "”的角色“" + role.getString("name") + "”未设置处理人。", cross);
                }
                for (Long handler : handlers) {
                    if (!FlowRuntime.isUserEnabled(handler)) {
                        DynamicObject user = FlowRuntime.one(FlowRuntime.USER, handler);
                        result.addRoleMessage(objId, role.getLong("id"), "节点“" + nodeName + "”的角色“" + role.getString("name")
                                + "”的处理人“" + (user == null ? String.valueOf(handler) : user.getString("name")) + "”的系统账号不可用。", cross);
                    }
                }
            }
        }
        return result;
    }

    public DynamicObject getEvalTask(Long taskId) {
        return FlowRuntime.one(FlowRuntime.TASK, taskId);
    }

    public DynamicObject[] getEvalTasks(List<Long> taskIds) {
        return FlowRuntime.byIds(FlowRuntime.TASK, taskIds);
    }

    /** The process of a task, or null. */
    public DynamicObject getTaskProcDynamicObj(Long taskId) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        return task == null ? null : FlowRuntime.one(FlowRuntime.PROC, task.getLong("flowruproc"));
    }

    /** The index of a run node, or null. */
    public Integer getIndexByRUNodeId(Long nodeId) {
        DynamicObject node = FlowRuntime.one(FlowRuntime.NODE, nodeId);
        return node == null ? null : node.getInt("index");
    }

    /**
     * The handler opens a task: a waiting task goes to processing. True when the task is being
     * processed afterwards.
     */
    public boolean processTask(Long taskId) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        if (task == null || !FlowRuntime.WORKABLE.contains(task.getString("taskstatus"))) {
            return false;
        }
        if (FlowRuntime.hasStatus(task, "taskstatus", FlowRuTaskStatusEnum.WAITING)) {
            task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode());
            task.set("updatestatustime", new Date());
            FlowRuntime.save(task);
        }
        return true;
    }

    /** Opens the task (see processTask) and returns it as it is then. */
    public DynamicObject processTaskAndGetTask(Long taskId) {
        processTask(taskId);
        return FlowRuntime.one(FlowRuntime.TASK, taskId);
    }

    /** The tasks among the ids that their handlers can no longer work on (not waiting or processing). */
    public DynamicObject[] queryNoOperateTasksById(List<Long> taskIds) {
        List<DynamicObject> tasks = new ArrayList<>(taskIds.size());
        for (DynamicObject task : FlowRuntime.byIds(FlowRuntime.TASK, taskIds)) {
            if (!FlowRuntime.WORKABLE.contains(task.getString("taskstatus"))) {
                tasks.add(task);
            }
        }
        return tasks.toArray(new DynamicObject[0]);
    }

    /** Clears the "sent again by a roll back" mark of the tasks. */
    public boolean resetRollBackedMark(List<Long> taskIds) {
        DynamicObject[] tasks = FlowRuntime.byIds(FlowRuntime.TASK, taskIds);
        for (DynamicObject task : tasks) {
            task.set("isrollbacked", false);
        }
        FlowRuntime.save(tasks);
        return tasks.length > 0;
    }

    /** Submits each task (see FlowRuntime.submit); task id to success. */
    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long taskId : taskIds) {
            result.put(taskId, FlowRuntime.submit(taskId));
        }
        return result;
    }

    /** Stops running processes; one result per process (code "-1" with a reason when it was not running). */
    public List<FlowCommonResultBo> stopProcess(List<Long> procIds, String reason) {
        List<FlowCommonResultBo> results = new ArrayList<>(procIds.size());
        for (Long procId : procIds) {
            DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, procId);
            if (proc != null && FlowRuntime.hasStatus(proc, "procstatus", FlowRuProcStatusEnum.RUNNING,
                    FlowRuProcStatusEnum.PENDING) && FlowRuntime.end(procId, FlowRuProcStatusEnum.STOP)) {
                results.add(new FlowCommonResultBo(procId, FlowCommonResultBo.SUCCESS, reason));
            } else {
                results.add(new FlowCommonResultBo(procId, FlowCommonResultBo.FAIL,
                        proc == null ? "流程实例不存在。" : "流程状态为“" + statusText(proc) + "”，不能终止。"));
            }
        }
        return results;
    }

    /** Ends a process by the operation "end": it stops and its tasks expire. */
    public void endProcess(long procId) {
        FlowRuntime.end(procId, FlowRuProcStatusEnum.STOP);
    }

    /** The processes are left: they are deprecated and their tasks expire. */
    public void batchExitProcess(List<Long> procIds, String reason) {
        for (Long procId : procIds) {
            FlowRuntime.end(procId, FlowRuProcStatusEnum.DEPRECATED);
        }
    }

    private static String statusText(DynamicObject proc) {
        FlowRuProcStatusEnum status = FlowRuProcStatusEnum.getFlowRuProcStatusByCode(proc.getString("procstatus"));
        return status == null ? proc.getString("procstatus") : status.getText();
    }
}
