/*
 * Stand-in for the performance-base module's handler service: the handlers of run roles (set
 * before or after a process starts), whether users are enabled, reminders, sending tasks held
 * back, and a line about where each process stands, on the records in the store.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

public class FlowHandlerDomainService {

    /** Sets the handlers of run roles of processes not started yet (each role's handlers become the users). */
    public List<AssignHandlerVO> assignHandlerBeforeStartProcess(List<Long> roleIds, List<Long> userIds) {
        return assign(roleIds, userIds);
    }

    /** Sets the handlers of run roles of started processes; tasks follow (see FlowRuntime.changeHandlers). */
    public List<AssignHandlerVO> assignHandlerAfterStartProcess(List<Long> roleIds, List<Long> userIds) {
        return assign(roleIds, userIds);
    }

    /** The handlers (bos_user records) of each run role. */
    public Map<Long, List<DynamicObject>> queryHandlerByRuleIds(List<Long> roleIds) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject role : FlowRuntime.byIds(FlowRuntime.ROLE, roleIds)) {
            result.put(role.getLong("id"), Arrays.asList(FlowRuntime.byIds(FlowRuntime.USER, FlowRuntime.handlersOf(role))));
        }
        return result;
    }

    public boolean queryUserIsEnable(Long userId) {
        return userId != null && FlowRuntime.isUserEnabled(userId);
    }

    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long userId : userIds) {
            result.put(userId, queryUserIsEnable(userId));
        }
        return result;
    }

    /** Where each process stands (see FlowRuntime.processInfo), by process. */
    public Map<Long, String> getActEvaObjProcessInfo(List<Long> procIds) {
        Map<Long, String> result = new HashMap<>(16);
        for (DynamicObject proc : FlowRuntime.byIds(FlowRuntime.PROC, procIds)) {
            result.put(proc.getLong("id"), FlowRuntime.processInfo(proc));
        }
        return result;
    }

    /**
     * Reminds the handlers of the tasks: a task the handler can work on gets a reminder message;
     * a pending task or a disabled handler gives error type 2, any other status error type 1.
     */
    public Map<Long, ReminderVO> reminderProcess(List<Long> taskIds) {
        Map<Long, ReminderVO> result = new HashMap<>(16);
        for (Long taskId : taskIds) {
            result.put(taskId, remind(FlowRuntime.one(FlowRuntime.TASK, taskId)));
        }
        return result;
    }

    /** Reminds the open tasks on the current nodes of the objects' running processes; true when one was reminded. */
    public Map<Long, Boolean> reminderProcessByActevalObj(List<Long> objIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long objId : objIds) {
            boolean reminded = false;
            for (DynamicObject proc : FlowRuntime.find(FlowRuntime.PROC, null, FlowRuntime.eq("actevalobj", objId),
                    FlowRuntime.eq("procstatus", FlowRuProcStatusEnum.RUNNING.getCode()))) {
                for (DynamicObject task : FlowRuntime.openTasksOnCurrentNode(proc)) {
                    reminded |= remind(task).isSucess();
                }
            }
            result.put(objId, reminded);
        }
        return result;
    }

    /** Sends tasks held back (to be sent) in running processes; true for each task sent. */
    public Map<Long, Boolean> startProcessAfterWaiting(List<Long> taskIds) {
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
            DynamicObject proc = task == null ? null : FlowRuntime.one(FlowRuntime.PROC, task.getLong("flowruproc"));
            boolean send = proc != null && FlowRuntime.hasStatus(task, "taskstatus", FlowRuTaskStatusEnum.BE_WAITTING)
                    && FlowRuntime.hasStatus(proc, "procstatus", FlowRuProcStatusEnum.RUNNING);
            if (send) {
                List<DynamicObject> tasks = new ArrayList<>(1);
                tasks.add(task);
                FlowRuntime.send(proc, tasks, task.getBoolean("isrollbacked"));
            }
            result.put(taskId, send);
        }
        return result;
    }

    private static ReminderVO remind(DynamicObject task) {
        if (task == null) {
            return new ReminderVO(false, 1);
        }
        boolean enabled = FlowRuntime.isUserEnabled(task.getLong("handler"));
        if (FlowRuntime.hasStatus(task, "taskstatus", FlowRuTaskStatusEnum.PENDING)
                || FlowRuntime.WORKABLE.contains(task.getString("taskstatus")) && !enabled) {
            return new ReminderVO(false, 2);
        }
        if (!FlowRuntime.WORKABLE.contains(task.getString("taskstatus"))) {
            return new ReminderVO(false, 1);
        }
        DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, task.getLong("flowruproc"));
        List<DynamicObject> tasks = new ArrayList<>(1);
        tasks.add(task);
        FlowRuntime.addMessages(proc, tasks, FlowRuntime.MSG_REMIND, "催办：" + proc.getString("name"));
        return new ReminderVO(true, 0);
    }

    private static List<AssignHandlerVO> assign(List<Long> roleIds, List<Long> userIds) {
        List<AssignHandlerVO> result = new ArrayList<>(roleIds.size());
        for (DynamicObject role : FlowRuntime.byIds(FlowRuntime.ROLE, roleIds)) {
            List<Long> removed = FlowRuntime.handlersOf(role);
            removed.removeAll(userIds);
            FlowRuntime.changeHandlers(role, userIds, removed, null);
            result.add(new AssignHandlerVO(role.getLong("id"), null, true, null));
        }
        return result;
    }
}
