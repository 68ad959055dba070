/*
 * Supplies four independent operations on workflow tasks and the evaluation records tied to them:
 * filling null ssr/soe values with zero inside one transaction, collecting processed tasks related
 * to a given task, loading processed tasks of a process, and checking per task whether the current
 * user may act on it. No state is shared between calls except the static logger. Each method
 * builds its own entity services, so callers need not call the methods in any order.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

    /**
     * 将流程任务下为空的 ssr 与 soe 更新为0
     *
     * @param taskIdList 流程任务id集合
     */
    public void updateObjEvalAddSubAreaIns2Zero(List<Long> taskIdList) {

        if (taskIdList == null || taskIdList.isEmpty()) {
            return;
        }
        // Both saves below run under this one handle. On any exception it is marked for rollback,
        // so a failure in the second save also undoes the first. The exception is only logged, not
        // rethrown, so the caller gets no error.
        TXHandle txHandle = TX.required();
        try {
            QFilter filter = new QFilter("flowrutask", "in", taskIdList);

            ObjAddSubAreaRecordEntityService addSubAreaRecordEntityService = new ObjAddSubAreaRecordEntityService();
            DynamicObject[] recordAreaDys = addSubAreaRecordEntityService.query("id,ssr", new QFilter[]{filter});
            // Saving happens only if at least one ssr was null. When it does, the whole queried
            // array is written back, unchanged records included.
            boolean neeedSave = false;
            for (DynamicObject recordAreaDy : recordAreaDys) {
                if (recordAreaDy != null) {
                    BigDecimal ssr = recordAreaDy.getBigDecimal("ssr");
                    if (ssr == null) {
                        recordAreaDy.set("ssr", BigDecimal.ZERO);
                        neeedSave = true;
                    }
                }
            }
            if (neeedSave) {
                addSubAreaRecordEntityService.save(recordAreaDys);
            }

            boolean saveVal = false;
            // This filter matches the same tasks as the earlier one; the soe pass mirrors the ssr
            // pass with its own save flag.
            QFilter valQFilter = new QFilter("flowrutask", "in", taskIdList);
            ObjAddSubEvalRecordEntityService addSubEvalRecordEntityService = new ObjAddSubEvalRecordEntityService();
            //加载任务下的评价记录
            DynamicObject[] valRecordDys = addSubEvalRecordEntityService.query("id,flowrutask,soe", new QFilter[]{valQFilter});
            for (DynamicObject valRecordDy : valRecordDys) {
                if (valRecordDy != null) {
                    BigDecimal soe = valRecordDy.getBigDecimal("soe");
                    if (soe == null) {
                        valRecordDy.set("soe", BigDecimal.ZERO);
                        saveVal = true;
                    }
                }
            }
            if (saveVal) {
                addSubEvalRecordEntityService.save(valRecordDys);
            }

        } catch (Exception ex) {
            LOG.error("updateObjEvalAddSubAreaIns2Zero fail:", ex);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

    }

    /**
     * 根据任务id 查询评价当前角色、其他角色与当前任务关联的所有任务
     *
     * @param taskId 任务id
     * @return 任务id集合
     */
    public List<Long> queryEvalTaskIdsByTaskId(Long taskId) {
        // Stays an empty list when no task matches, so the caller never gets null.
        List<Long> taskIds = new ArrayList<>(10);
        //查询相关联任务
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        //查询任务
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        // The process and role of the given task set the scope of the two filter branches below.
        Long flowRuProcId = taskObj.getLong("flowruproc.id");
        Long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // This branch matches only the given task itself, and only once it is processed.
        QFilter currentRoleFilter = new QFilter("flowrurole.id", "=", flowRuRoleId)
                .and(new QFilter("id", "=", taskId))
                .and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));

        // This branch adds processed, non-co tasks of the same process held by any other role. For
        // task 5 in role A of process P, the result holds 5 if processed, plus processed non-co
        // tasks of roles B and C in P. Other role-A tasks are excluded.
        QFilter notCurrRoleFilter = new QFilter("flowrurole.id", "!=", flowRuRoleId)
                .and(new QFilter("iscotask", "=", false))
                .and(new QFilter("flowruproc.id", "=", flowRuProcId))
                .and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));

        // The branches are ORed, so a task qualifies through either one.
        QFilter tasksFilter = currentRoleFilter.or(notCurrRoleFilter);

        DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{tasksFilter});
        if (taskObjs != null && taskObjs.length > 0) {
            taskIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        }
        return taskIds;
    }

    /**
     * 根据流程，查询流程下已处理的所有任务
     *
     * @param evalFlowInstId 流程ID
     * @return 任务集合
     */
    public DynamicObject[] queryEvalTaskByProcId(long evalFlowInstId) {
        //查询相关联任务
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();

        // Both filters are passed as an array and combine as AND: tasks in this process whose
        // status is processed.
        QFilter procFilter = new QFilter("flowruproc.id", "=", evalFlowInstId);
        QFilter taskStatusFilter = new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());

        // Only the listed fields are loaded for callers; other properties of the returned tasks
        // are not queried.
        DynamicObject[] taskObj = FLOW_RU_TASK_ENTITY_SERVICE.query("id, taskstatus, iscrossevaluate, handler, flowrunode, flowrurole",
                new QFilter[]{procFilter, taskStatusFilter});
        return taskObj;
    }


    /**
     * 批量校验工作流任务：任务存在、处理人为当前用户、流程未终止或作废且任务状态可操作时校验通过，否则不通过
     *
     * @param taskIdList 工作流任务id列表，任务处理人需与当前用户一致，否则校验不通过
     * @return Pair(taskId, 是否可操作) true 可以操作该任务 false 不能够操作该任务
     */
    public List<Pair<Long, Boolean>> checkTaskStatusList(List<Long> taskIdList) {
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject[] taskObjs = flowRunSupDomainService.queryTaskByPks(taskIdList);
        long userId = RequestContext.get().getCurrUserId();

        List<Pair<Long, Boolean>> validateResult = new ArrayList<>(10);
        // The map is keyed by task id for lookup per requested id; an id appearing twice in the
        // loaded array would make toMap throw IllegalStateException.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        // The result follows taskIdList order with one pair per entry, so a repeated id yields
        // repeated pairs.
        for (Long taskId : taskIdList) {
            DynamicObject task = taskMap.get(taskId);
            // A task absent from the load, or one whose handler is not the current user, fails at
            // once without its statuses being read.
            if (ObjectUtils.isEmpty(task) || userId != task.getLong("handler.id")) {
                //表示任务拿回或者删除了不能够操作该任务
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            // Process status is checked before task status, so a task in a stopped or deprecated
            // process fails whatever its own status.
            String flowStatus = task.getString("flowruproc.procstatus");
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
                //表示流程终止了 不能够操作该任务
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
                //表示流程作废了 不能够操作该任务
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            //不能操作该任务的状态 已驳回 已过期 未激活
            if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED || taskStatus == FlowRuTaskStatusEnum.NOT_ACTIVE) {
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            // A pass is reached only after the handler, process status and task status checks
            // above.
            validateResult.add(new Pair<>(taskId, true));
        }
        return validateResult;
    }
}
