/*
 * Stand-in for the performance-base module's batch handler service: adding, replacing and
 * removing the handlers of running processes, per role or task or, for cross scoring, per
 * indicator of a task, and sending the merged start messages of a batch, on the records in the
 * store. One AssignHandlerVO comes back per request (its cross row id and task).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FlowHandlerBatchDomainService {

    /** Adds the handlers to each request's role (of the request, or of its task). */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject role = roleOf(param);
            if (role == null || param.getHandlerIds() == null || param.getHandlerIds().isEmpty()) {
                result.add(fail(param, role == null ? "角色不存在。" : "未指定处理人。"));
                continue;
            }
            FlowRuntime.changeHandlers(role, param.getHandlerIds(), Collections.emptyList(), null);
            result.add(ok(param));
        }
        return result;
    }

    /** Replaces each request task's handler by the first handler of the request. */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, param.getTaskId());
            String error = checkLive(task);
            if (error == null && (param.getHandlerIds() == null || param.getHandlerIds().isEmpty())) {
                error = "未指定处理人。";
            }
            if (error != null) {
                result.add(fail(param, error));
                continue;
            }
            DynamicObject role = FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
            FlowRuntime.changeHandlers(role, Collections.singletonList(param.getHandlerIds().get(0)),
                    Collections.singletonList(task.getLong("handler")), task);
            result.add(ok(param));
        }
        return result;
    }

    /** Removes each request task's handler from its role; the task expires. */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, param.getTaskId());
            String error = checkLive(task);
            if (error != null) {
                result.add(fail(param, error));
                continue;
            }
            DynamicObject role = FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
            FlowRuntime.changeHandlers(role, Collections.emptyList(), Collections.singletonList(task.getLong("handler")), null);
            result.add(ok(param));
        }
        return result;
    }

    /**
     * Adds cross-scoring handlers for one indicator: each handler's live task in the role gets the
     * indicator, or a new task with it is made.
     */
    public List<AssignHandlerVO> addHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject role = roleOf(param);
            if (role == null || param.getHandlerIds() == null || param.getIndicatorId() == null) {
                result.add(fail(param, role == null ? "角色不存在。" : "未指定处理人或指标。"));
                continue;
            }
            DynamicObject source = FlowRuntime.one(FlowRuntime.TASK, param.getTaskId());
            for (Long handler : param.getHandlerIds()) {
                giveIndicator(role, handler, param.getIndicatorId(), areaOf(source, param.getIndicatorId()));
            }
            result.add(ok(param));
        }
        return result;
    }

    /** Moves one indicator of each request task to the request's first handler. */
    public List<AssignHandlerVO> modifyHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, param.getTaskId());
            String error = checkLive(task);
            if (error == null && (param.getHandlerIds() == null || param.getHandlerIds().isEmpty())) {
                error = "未指定处理人。";
            }
            if (error != null) {
                result.add(fail(param, error));
                continue;
            }
            DynamicObject role = FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
            giveIndicator(role, param.getHandlerIds().get(0), param.getIndicatorId(), areaOf(task, param.getIndicatorId()));
            takeIndicator(FlowRuntime.one(FlowRuntime.TASK, param.getTaskId()), param.getIndicatorId());
            result.add(ok(param));
        }
        return result;
    }

    /** Takes one indicator off each request task; a task left without indicators expires. */
    public List<AssignHandlerVO> deleteHandlerCrossAfterStartProcess(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> result = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, param.getTaskId());
            String error = checkLive(task);
            if (error != null) {
                result.add(fail(param, error));
                continue;
            }
            takeIndicator(task, param.getIndicatorId());
            result.add(ok(param));
        }
        return result;
    }

    /**
     * Sends each batch's merged start messages: every handler of a task sent in the batch's
     * processes gets one notice, worded for one task or for several.
     */
    public void sendMessageMerge(List<SendMessageDTO> messages) {
        for (SendMessageDTO message : messages) {
            DynamicObject[] procs = FlowRuntime.find(FlowRuntime.PROC, null, FlowRuntime.eq("batchno", message.getBatchNo()));
            if (procs.length == 0) {
                continue;
            }
            Map<Long, Integer> taskCounts = new LinkedHashMap<>(16);
            for (DynamicObject task : FlowRuntime.find(FlowRuntime.TASK, "createtime", FlowRuntime.in("flowruproc", FlowRuntime.ids(procs)),
                    FlowRuntime.eq("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode()))) {
                taskCounts.merge(task.getLong("handler"), 1, Integer::sum);
            }
            String workflowType = procs[0].getString("workflowtype");
            for (Map.Entry<Long, Integer> count : taskCounts.entrySet()) {
                String title = count.getValue() == 1 ? message.getMsgMerge().getSingle().getTitle()
                        : MessageFormat.format(message.getMsgMerge().getMultiple().getTitle(), count.getValue());
                FlowRuntime.addNotice(count.getKey(), title, workflowType);
            }
        }
    }

    /** The request's role, or its task's role. */
    private static DynamicObject roleOf(AssignHandlerParamDTO param) {
        if (param.getRoleId() != null && param.getRoleId() != 0L) {
            return FlowRuntime.one(FlowRuntime.ROLE, param.getRoleId());
        }
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, param.getTaskId());
        return task == null ? null : FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
    }

    /** Why the task's handler cannot be changed, or null (a not-active or open task can). */
    private static String checkLive(DynamicObject task) {
        if (task == null) {
            return "任务不存在。";
        }
        if (FlowRuntime.OPEN.contains(task.getString("taskstatus"))
                || FlowRuntime.hasStatus(task, "taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE)) {
            return null;
        }
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
        return "任务状态为“" + (status == null ? task.getString("taskstatus") : status.getText()) + "”，不能变更处理人。";
    }

    /** The area instance of an indicator of a task (0 when unknown). */
    private static long areaOf(DynamicObject task, Long indicatorId) {
        if (task != null) {
            for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
                if (indicatorId != null && row.getLong("indicatorid") == indicatorId) {
                    return row.getLong("arearegid");
                }
            }
        }
        return 0L;
    }

    /** Gives an indicator to a handler of a role: on the handler's live task, or on a new one. */
    private static void giveIndicator(DynamicObject role, Long handler, Long indicatorId, long area) {
        DynamicObject task = liveTask(role, handler);
        if (task == null) {
            FlowRuntime.changeHandlers(role, Collections.singletonList(handler), Collections.emptyList(), null);
            task = liveTask(role, handler);
        }
        if (task == null || indicatorId == null) {
            return;
        }
        for (DynamicObject row : task.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("indicatorid") == indicatorId) {
                return;
            }
        }
        DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
        row.set("indicatorid", indicatorId);
        row.set("arearegid", area);
        FlowRuntime.save(task);
    }

    /** The handler's latest not-active or open task in the role, or null. */
    private static DynamicObject liveTask(DynamicObject role, Long handler) {
        List<String> live = new ArrayList<>(FlowRuntime.OPEN);
        live.add(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
        DynamicObject[] tasks = FlowRuntime.find(FlowRuntime.TASK, "createtime desc", FlowRuntime.eq("flowrurole", role.getLong("id")),
                FlowRuntime.eq("handler", handler), FlowRuntime.in("taskstatus", live));
        return tasks.length == 0 ? null : tasks[0];
    }

    /** Takes an indicator off a task; a task left without indicators expires like a removed handler. */
    private static void takeIndicator(DynamicObject task, Long indicatorId) {
        Iterator<DynamicObject> rows = task.getDynamicObjectCollection("entryentity").iterator();
        while (rows.hasNext()) {
            DynamicObject row = rows.next();
            if (indicatorId != null && row.getLong("indicatorid") == indicatorId) {
                rows.remove();
            }
        }
        FlowRuntime.save(task);
        if (task.getDynamicObjectCollection("entryentity").isEmpty()) {
            DynamicObject role = FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
            FlowRuntime.changeHandlers(role, Collections.emptyList(), Collections.singletonList(task.getLong("handler")), null);
        }
    }

    private static AssignHandlerVO ok(AssignHandlerParamDTO param) {
        return new AssignHandlerVO(param.getId(), param.getTaskId(), true, null);
    }

    private static AssignHandlerVO fail(AssignHandlerParamDTO param, String message) {
        return new AssignHandlerVO(param.getId(), param.getTaskId(), false, message);
    }
}
