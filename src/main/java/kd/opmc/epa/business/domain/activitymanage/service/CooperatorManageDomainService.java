/*
 * Manages the cooperators of runtime flow tasks. A cooperator works on a host task through a
 * cooperation task of its own: a pbs_flowrutask row marked iscotask whose hosttask is the host
 * task and whose handler is the cooperating user. The lookups group those rows by host task; the
 * setter makes the cooperation tasks of each host task match the given users, adding tasks for new
 * users (in the host task's process, node, role and status) and removing the tasks of users no
 * longer listed.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 任务协助人领域服务
 */
public class CooperatorManageDomainService {

    private static final Log LOG = LogFactory.getLog(CooperatorManageDomainService.class);

    /**
     * Fields a cooperation task takes over from its host task.
     */
    private static final String[] HOST_TASK_FIELDS = {"activity", "flowruproc", "flowrunode", "flowrurole", "taskstatus"};

    /**
     * 获取任务的协助人名称
     *
     * @param taskIds 主任务id
     * @return key：主任务id value：协助人名称，以逗号分隔
     */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        Map<Long, String> result = new LinkedHashMap<>(16);
        for (DynamicObject coTask : queryCoTasks(taskIds)) {
            DynamicObject handler = coTask.getDynamicObject("handler");
            if (handler == null) {
                continue;
            }
            result.merge(coTask.getLong("hosttask.id"), handler.getString("name"), (names, name) -> names + "," + name);
        }
        return result;
    }

    /**
     * 获取任务的协助人id
     *
     * @param taskIds 主任务id
     * @return key：主任务id value：协助人用户id
     */
    public Map<Long, List<Long>> getTasksCooperatorIds(List<Long> taskIds) {
        Map<Long, List<Long>> result = new LinkedHashMap<>(16);
        for (DynamicObject coTask : queryCoTasks(taskIds)) {
            long handlerId = coTask.getLong("handler.id");
            if (handlerId == 0L) {
                continue;
            }
            result.computeIfAbsent(coTask.getLong("hosttask.id"), key -> new ArrayList<>(4)).add(handlerId);
        }
        return result;
    }

    /**
     * 设置任务的协助人
     *
     * @param cooperatorMap  key：主任务id value：协助人用户id
     * @param cooperatorEnum 协助人类型
     * @return resultMap key：新建的协作任务id value：主任务id
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorEnum) {
        CommonResultBo resultBo = new CommonResultBo();
        if (cooperatorMap == null || cooperatorMap.isEmpty()) {
            return resultBo;
        }
        FlowRuTaskEntityService taskEntityService = new FlowRuTaskEntityService();
        List<Long> hostTaskIds = new ArrayList<>(cooperatorMap.keySet());
        Map<Long, DynamicObject> hostTaskMap = Arrays.stream(taskEntityService.loadDynamicObjectArray(hostTaskIds.toArray()))
                .collect(Collectors.toMap(task -> task.getLong("id"), Function.identity(), (first, second) -> first));
        Map<Long, List<DynamicObject>> coTaskMap = Arrays.stream(queryCoTasks(hostTaskIds))
                .collect(Collectors.groupingBy(coTask -> coTask.getLong("hosttask.id")));

        List<Object> removedTaskIds = new ArrayList<>(16);
        List<DynamicObject> newCoTasks = new ArrayList<>(16);
        for (Map.Entry<Long, List<Long>> entry : cooperatorMap.entrySet()) {
            DynamicObject hostTask = hostTaskMap.get(entry.getKey());
            if (hostTask == null) {
                LOG.info("host task {} not found, cooperators not set", entry.getKey());
                continue;
            }
            Set<Long> userIds = entry.getValue() == null ? Collections.emptySet() : new HashSet<>(entry.getValue());
            Set<Long> existUserIds = new HashSet<>(16);
            for (DynamicObject coTask : coTaskMap.getOrDefault(entry.getKey(), Collections.emptyList())) {
                long handlerId = coTask.getLong("handler.id");
                if (userIds.contains(handlerId)) {
                    existUserIds.add(handlerId);
                } else {
                    removedTaskIds.add(coTask.getPkValue());
                }
            }
            for (Long userId : userIds) {
                if (userId != null && !existUserIds.contains(userId)) {
                    newCoTasks.add(buildCoTask(taskEntityService, hostTask, userId));
                }
            }
        }
        if (!removedTaskIds.isEmpty()) {
            taskEntityService.delete(removedTaskIds.toArray());
        }
        if (!newCoTasks.isEmpty()) {
            taskEntityService.save(newCoTasks.toArray(new DynamicObject[0]));
            for (DynamicObject coTask : newCoTasks) {
                resultBo.getResultMap().put(coTask.getLong("id"), coTask.getLong("hosttask.id"));
            }
        }
        LOG.info("cooperators set ({}): {} cooperation tasks added, {} removed", cooperatorEnum,
                newCoTasks.size(), removedTaskIds.size());
        return resultBo;
    }

    private DynamicObject[] queryCoTasks(List<Long> hostTaskIds) {
        if (hostTaskIds == null || hostTaskIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("hosttask", QCP.in, hostTaskIds).and("iscotask", QCP.equals, Boolean.TRUE);
        return new FlowRuTaskEntityService().query("id, hosttask, handler, handler.name", new QFilter[] {filter});
    }

    private DynamicObject buildCoTask(FlowRuTaskEntityService taskEntityService, DynamicObject hostTask, Long userId) {
        DynamicObject coTask = taskEntityService.generateEmptyDynamicObject();
        for (String field : HOST_TASK_FIELDS) {
            if (coTask.containsProperty(field) && hostTask.containsProperty(field)) {
                coTask.set(field, hostTask.get(field));
            }
        }
        coTask.set("hosttask", hostTask.getLong("id"));
        coTask.set("iscotask", Boolean.TRUE);
        coTask.set("handler", userId);
        return coTask;
    }
}
