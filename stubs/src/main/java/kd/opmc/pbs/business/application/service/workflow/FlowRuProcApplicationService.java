/*
 * Stand-in for the performance-base module's application service of running processes: reads of
 * processes, nodes, roles and tasks, submitting and sending back tasks, answered from the
 * records in the store through the workflow domain services.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

public class FlowRuProcApplicationService {
    /** Task statuses in which a task's handler can still be set. */
    private static final List<String> SETTABLE = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(),
            FlowRuTaskStatusEnum.WAITING.getCode(), FlowRuTaskStatusEnum.PROCESSING.getCode(),
            FlowRuTaskStatusEnum.PENDING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode());

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return new FlowRuProcEntityService().queryProcByPkIds(procIds);
    }

    /** The processes of the business objects. */
    public DynamicObject[] queryProcByEvaObjIds(List<Long> objIds) {
        return new FlowRuProcEntityService().query(new QFilter[]{new QFilter("actevalobj", "in", objIds)});
    }

    /** The nodes of a process in order. */
    public DynamicObject[] queryAllNodeByProcId(long procId) {
        return new FlowRuNodeEntityService().queryAllNodeByProcIds(new Long[]{procId});
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new FlowRuTaskEntityService().queryTaskByPks(taskIds);
    }

    /** The tasks of each run node, by node. */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject task : new FlowRuTaskEntityService().query(new QFilter[]{new QFilter("flowrunode", "in", nodeIds)})) {
            result.computeIfAbsent(task.getLong("flowrunode.id"), k -> new ArrayList<>(8)).add(task);
        }
        return result;
    }

    /** The run nodes of the tasks and each task's node. */
    public NodeIdAndTaskIdMapVO getNodeIdAndTaskIdMapVO(List<Long> taskIds) {
        List<Long> nodeIds = new ArrayList<>(taskIds.size());
        Map<Long, Long> taskNodeIdMap = new HashMap<>(16);
        for (DynamicObject task : queryTaskByIds(taskIds)) {
            long nodeId = task.getLong("flowrunode.id");
            taskNodeIdMap.put(task.getLong("id"), nodeId);
            if (!nodeIds.contains(nodeId)) {
                nodeIds.add(nodeId);
            }
        }
        return new NodeIdAndTaskIdMapVO(nodeIds, taskNodeIdMap);
    }

    /** A run node with its definition and its roles (with their definitions) in turn order, or null. */
    public FlowRuNodeBo getRuNodeInstance(long nodeId) {
        DynamicObject node = new FlowRuNodeEntityService().queryRuNodeByPk(nodeId);
        if (node == null) {
            return null;
        }
        List<FlowRuRoleBo> roles = new ArrayList<>(4);
        FlowDefRoleEntityService defRoles = new FlowDefRoleEntityService();
        for (DynamicObject role : new FlowRuRoleEntityService().query(new QFilter[]{new QFilter("flowrunode", "=", nodeId)}, "turnoversort")) {
            roles.add(new FlowRuRoleBo(defRoles.loadSingle(role.getLong("flowdefrole.id"))));
        }
        return new FlowRuNodeBo(node.getDynamicObject("flownodedef"), roles);
    }

    /** The node type (pbs_nodetype id) of the task's node definition, or null. */
    public Long queryDefNodeByTaskId(Long taskId) {
        DynamicObject task = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        return task == null ? null : task.getLong("flowrunode.flownodedef.nodetype.id");
    }

    /** The definition role of the task's role, or null. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        return new FlowRunSupDomainService().queryNodeRoleByTask(taskId);
    }

    /** Whether the task is in the last turn of the last node of its process. */
    public boolean isFormulateLastTask(Long taskId) {
        DynamicObject task = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        if (task == null) {
            return false;
        }
        DynamicObject[] nodes = queryAllNodeByProcId(task.getLong("flowruproc.id"));
        if (nodes.length == 0 || nodes[nodes.length - 1].getLong("id") != task.getLong("flowrunode.id")) {
            return false;
        }
        int sort = task.getInt("flowrurole.turnoversort");
        for (DynamicObject role : new FlowRuRoleEntityService().query(new QFilter[]{new QFilter("flowrunode", "=", task.getLong("flowrunode.id"))})) {
            if (role.getInt("turnoversort") > sort) {
                return false;
            }
        }
        return true;
    }

    /**
     * For the tasks given, by run node, the tasks of that node whose handler can still be set
     * (not active, open or held back).
     */
    public Map<Long, List<DynamicObject>> queryCanSetHandlerTaskByNodeIds(ExtendedDataEntity[] dataEntities) {
        List<Long> nodeIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long nodeId = dataEntity.getDataEntity().getLong("flowrunode.id");
            if (!nodeIds.contains(nodeId)) {
                nodeIds.add(nodeId);
            }
        }
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (Long nodeId : nodeIds) {
            result.put(nodeId, new ArrayList<>(8));
        }
        for (DynamicObject task : new FlowRuTaskEntityService().query(new QFilter[]{new QFilter("flowrunode", "in", nodeIds),
                new QFilter("taskstatus", "in", SETTABLE)})) {
            result.get(task.getLong("flowrunode.id")).add(task);
        }
        return result;
    }

    public DynamicObject[] queryNoOperateTasksById(List<Long> taskIds) {
        return new FlowRuProcDomainService().queryNoOperateTasksById(taskIds);
    }

    public Map<Long, Boolean> submitTask(List<Long> taskIds) {
        return new FlowRuProcDomainService().submitTask(taskIds);
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return new FlowRuSecondDomainService().batchRollbackTasks(taskIds, reason);
    }
}
