/*
 * Stand-in for the performance-base module's supporting queries on running processes: tasks,
 * nodes and roles, the turns before a task (earlier roles of its node, the last roles of the node
 * before), weights and the role settings (NodeRoleConfigBo, read from pbs_flowdefrole.confjson),
 * all answered from the records in the store (see FlowRuntime).
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class FlowRunSupDomainService {

    public DynamicObject queryTaskByPk(Long taskId) {
        return FlowRuntime.one(FlowRuntime.TASK, taskId);
    }

    public DynamicObject[] queryTaskByPks(List<Long> taskIds) {
        return FlowRuntime.byIds(FlowRuntime.TASK, taskIds);
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return FlowRuntime.byIds(FlowRuntime.PROC, procIds);
    }

    public DynamicObject[] queryByRuNodeIds(List<Long> nodeIds) {
        return FlowRuntime.byIds(FlowRuntime.NODE, nodeIds);
    }

    /** All tasks of each process, by process. */
    public Map<Long, List<DynamicObject>> queryAllTaskByProIds(List<Long> procIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject task : FlowRuntime.find(FlowRuntime.TASK, "createtime", FlowRuntime.in("flowruproc", procIds))) {
            result.computeIfAbsent(task.getLong("flowruproc"), k -> new ArrayList<>(8)).add(task);
        }
        return result;
    }

    /** The process with its nodes in order, or null. */
    public WorkflowRuProcBo getRuProcInstance(Long procId) {
        DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, procId);
        if (proc == null) {
            return null;
        }
        DynamicObject[] nodes = FlowRuntime.find(FlowRuntime.NODE, "index", FlowRuntime.eq("flowruproc", procId));
        return new WorkflowRuProcBo(proc, Arrays.asList(nodes));
    }

    /** The run node of a task, or null. */
    public Long queryNodeId(Long taskId) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        return task == null ? null : task.getLong("flowrunode");
    }

    /** Whether the task sits on the first node of its process. */
    public boolean queryIsFirstNode(Long taskId) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        if (task == null) {
            return false;
        }
        DynamicObject[] nodes = FlowRuntime.find(FlowRuntime.NODE, "index", FlowRuntime.eq("flowruproc", task.getLong("flowruproc")));
        return nodes.length > 0 && nodes[0].getLong("id") == task.getLong("flowrunode");
    }

    /** Whether the role has no earlier turn in its node. */
    public boolean isFirstRole(Long roleId) {
        return queryLessThanRoleSortRoles(roleId).length == 0;
    }

    /** The roles of the role's node in earlier turns, latest turn first. */
    public DynamicObject[] queryLessThanRoleSortRoles(Long roleId) {
        return earlierRoles(roleId, true);
    }

    /** As queryLessThanRoleSortRoles, leaving out cross roles. */
    public DynamicObject[] queryLessThanNotCrossRoleSortRoles(Long roleId) {
        return earlierRoles(roleId, false);
    }

    /** The roles of the last turn of the node before the task's node. */
    public List<Long> queryPreNodeLastRole(Long taskId) {
        return new ArrayList<>(preNodeLastRoleMap(taskId, true).values());
    }

    /** As queryPreNodeLastRole, leaving out cross nodes and cross roles. */
    public List<Long> queryPreNotCrossNodeLastRole(Long taskId) {
        return new ArrayList<>(preNodeLastRoleMap(taskId, false).values());
    }

    /** The roles of the last turn of the node before the task's node: definition role to run role. */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
        return preNodeLastRoleMap(taskId, true);
    }

    /** As queryPreNodeLastRoleMap, leaving out cross nodes and cross roles. */
    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {
        return preNodeLastRoleMap(taskId, false);
    }

    /** The last processed task of the roles, or null. */
    public DynamicObject queryLastTaskByRoleIds(List<Long> roleIds) {
        return FlowRuntime.lastProcessedTask(roleIds);
    }

    /**
     * The last processed task of the nearest role before the task's node whose setting (a
     * NodeRoleConfigBo property such as "isevaluatenext") is true, or null.
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        if (task == null) {
            return null;
        }
        DynamicObject node = FlowRuntime.one(FlowRuntime.NODE, task.getLong("flowrunode"));
        DynamicObject[] earlier = FlowRuntime.find(FlowRuntime.NODE, "index desc", FlowRuntime.eq("flowruproc", task.getLong("flowruproc")),
                new QFilter("index", "<", node.getInt("index")));
        for (DynamicObject candidate : earlier) {
            List<DynamicObject> roles = FlowRuntime.rolesOf(candidate.getLong("id"), true);
            for (int i = roles.size() - 1; i >= 0; i--) {
                DynamicObject defRole = FlowRuntime.one(FlowRuntime.DEF_ROLE, roles.get(i).getLong("flowdefrole"));
                String json = defRole == null ? null : defRole.getString("confjson");
                if (HRStringUtils.isNotEmpty(json) && JSON.parseObject(json).getBooleanValue(confProp)) {
                    DynamicObject last = FlowRuntime.lastProcessedTask(Collections.singletonList(roles.get(i).getLong("id")));
                    if (last != null) {
                        return last.getLong("id");
                    }
                }
            }
        }
        return null;
    }

    /** The definition role of a task's role (pbs_flowdefrole), or null. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        DynamicObject role = task == null ? null : FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
        return role == null ? null : FlowRuntime.one(FlowRuntime.DEF_ROLE, role.getLong("flowdefrole"));
    }

    /**
     * The role settings: for a task id, of the task's role (a NodeRoleConfigBo, null when none);
     * for a set of definition role ids, by definition role.
     */
    @SuppressWarnings("unchecked")
    public <T> T queryNodeRoleConfigByTask(Object taskIdOrDefRoleIds) {
        if (taskIdOrDefRoleIds instanceof Collection) {
            Map<Long, NodeRoleConfigBo> configs = new HashMap<>(16);
            for (DynamicObject defRole : FlowRuntime.byIds(FlowRuntime.DEF_ROLE, (Collection<Long>) taskIdOrDefRoleIds)) {
                configs.put(defRole.getLong("id"), config(defRole));
            }
            return (T) configs;
        }
        DynamicObject defRole = queryNodeRoleByTask((Long) taskIdOrDefRoleIds);
        return (T) (defRole == null ? null : config(defRole));
    }

    /** The weight of the task's role. */
    public BigDecimal queryTaskWeight(Long taskId) {
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        DynamicObject role = task == null ? null : FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole"));
        return role == null ? BigDecimal.ZERO : role.getBigDecimal("roleweight");
    }

    /** The weight of each role of a run node. */
    public Map<Long, BigDecimal> queryRoleWeightByNodeId(Long nodeId) {
        Map<Long, BigDecimal> weights = new HashMap<>(16);
        for (DynamicObject role : FlowRuntime.rolesOf(nodeId, true)) {
            weights.put(role.getLong("id"), role.getBigDecimal("roleweight"));
        }
        return weights;
    }

    /** The weight of each weighted node (weight above 0) of a process. */
    public Map<Long, BigDecimal> queryNodeWeightByProcId(Long procId) {
        Map<Long, BigDecimal> weights = new LinkedHashMap<>(16);
        for (DynamicObject node : FlowRuntime.find(FlowRuntime.NODE, "index", FlowRuntime.eq("flowruproc", procId))) {
            BigDecimal weight = node.getBigDecimal("nodeweight");
            if (weight != null && weight.signum() > 0) {
                weights.put(node.getLong("id"), weight);
            }
        }
        return weights;
    }

    /** Whether the process has no node of the type "batch node evaluation score" (NodeTypeConstants.BATCH_EVALUSUMSCORE). */
    public boolean notExistEvalSumNode(Long procId) {
        for (DynamicObject node : FlowRuntime.find(FlowRuntime.NODE, null, FlowRuntime.eq("flowruproc", procId))) {
            if (node.getLong("flownodedef.nodetype.id") == NodeTypeConstants.BATCH_EVALUSUMSCORE) {
                return false;
            }
        }
        return true;
    }

    /** The processed tasks of the process's roles whose settings compute the grade (isgradecompute). */
    public List<Long> queryLevelTask(Long procId) {
        List<Long> taskIds = new ArrayList<>(8);
        for (DynamicObject task : FlowRuntime.find(FlowRuntime.TASK, "updatestatustime", FlowRuntime.eq("flowruproc", procId),
                FlowRuntime.eq("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode()))) {
            DynamicObject defRole = FlowRuntime.one(FlowRuntime.DEF_ROLE, task.getLong("flowrurole.flowdefrole"));
            if (defRole != null && config(defRole).getIsgradecompute()) {
                taskIds.add(task.getLong("id"));
            }
        }
        return taskIds;
    }

    /**
     * The task before the one in the map (task id to its indicator ids): the last processed task
     * of the turn before it (whose settings pass on the score, isscorenext, when score is true, or
     * the evaluation, isevaluatenext, otherwise). When that turn has cross roles the preceding
     * task of each indicator is given instead (cross).
     */
    public FlowPreTaskResultBo getPreTask(Map<Long, List<Long>> taskMap, boolean score) {
        Map.Entry<Long, List<Long>> entry = taskMap.entrySet().iterator().next();
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, entry.getKey());
        FlowRuntime.Turn turn = task == null ? null
                : FlowRuntime.previousTurn(FlowRuntime.one(FlowRuntime.ROLE, task.getLong("flowrurole")), true);
        if (turn == null) {
            return new FlowPreTaskResultBo(Boolean.FALSE, null, null);
        }
        List<Long> roleIds = new ArrayList<>(4);
        boolean cross = false;
        for (DynamicObject role : FlowRuntime.rolesOfTurn(turn, true)) {
            NodeRoleConfigBo config = config(FlowRuntime.one(FlowRuntime.DEF_ROLE, role.getLong("flowdefrole")));
            Boolean passes = score ? config.getIsscorenext() : config.getIsevaluatenext();
            if (passes == null || passes) {
                roleIds.add(role.getLong("id"));
                cross |= role.getBoolean("iscrossrole");
            }
        }
        if (!cross) {
            DynamicObject last = FlowRuntime.lastProcessedTask(roleIds);
            return new FlowPreTaskResultBo(Boolean.FALSE, last == null ? null : last.getLong("id"), null);
        }
        Map<Long, Long> indicatorTaskMap = new HashMap<>(16);
        List<Long> indicatorIds = entry.getValue() == null ? new ArrayList<>(0) : entry.getValue();
        if (!roleIds.isEmpty()) {
            for (DynamicObject earlier : FlowRuntime.find(FlowRuntime.TASK, "updatestatustime", FlowRuntime.in("flowrurole", roleIds),
                    FlowRuntime.eq("taskstatus", FlowRuTaskStatusEnum.PROCESSED.getCode()))) {
                for (DynamicObject row : earlier.getDynamicObjectCollection("entryentity")) {
                    if (indicatorIds.contains(row.getLong("indicatorid"))) {
                        indicatorTaskMap.put(row.getLong("indicatorid"), earlier.getLong("id"));
                    }
                }
            }
        }
        return new FlowPreTaskResultBo(Boolean.TRUE, null, indicatorTaskMap);
    }

    private static DynamicObject[] earlierRoles(Long roleId, boolean withCross) {
        DynamicObject role = FlowRuntime.one(FlowRuntime.ROLE, roleId);
        List<DynamicObject> earlier = new ArrayList<>(4);
        if (role != null) {
            for (DynamicObject other : FlowRuntime.rolesOf(role.getLong("flowrunode"), withCross)) {
                if (other.getInt("turnoversort") < role.getInt("turnoversort")) {
                    earlier.add(0, other);
                }
            }
        }
        return earlier.toArray(new DynamicObject[0]);
    }

    private static Map<Long, Long> preNodeLastRoleMap(Long taskId, boolean withCross) {
        Map<Long, Long> roles = new LinkedHashMap<>(8);
        DynamicObject task = FlowRuntime.one(FlowRuntime.TASK, taskId);
        DynamicObject node = task == null ? null : FlowRuntime.one(FlowRuntime.NODE, task.getLong("flowrunode"));
        FlowRuntime.Turn turn = node == null ? null : FlowRuntime.lastTurnBefore(node, withCross);
        for (DynamicObject role : FlowRuntime.rolesOfTurn(turn, withCross)) {
            roles.put(role.getLong("flowdefrole"), role.getLong("id"));
        }
        return roles;
    }

    /** The settings of a definition role (empty settings when it has none). */
    static NodeRoleConfigBo config(DynamicObject defRole) {
        String json = defRole == null ? null : defRole.getString("confjson");
        NodeRoleConfigBo config = HRStringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, NodeRoleConfigBo.class);
        return config == null ? new NodeRoleConfigBo() : config;
    }
}
