/*
 * Serves the evaluated-object detail screen of a performance evaluation flow. It checks that a
 * flow task belongs to the current user and that the task and its process are in states that allow
 * submission, and it forwards rollback requests to the flow service. It also reads summary, area
 * and indicator evaluation records through per-entity services, with helpers that key records by
 * task and area or by indicator. The two static maps at the end choose, by area type, which entity
 * service holds the indicators and which holds their evaluation records. Each call builds new
 * service instances, so the only state the methods share is these maps.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * 被评估对象详情领域服务：评估任务和流程状态校验、流程驳回，以及评估记录、指标和领域数据查询
 */
public class ActEvalObjDetailDomainService {

    /**
     * 查询评估任务状态，任务状态为已退回、已过期、已处理或未激活时返回该状态，否则返回空；空列表时返回：过期
     *
     * @param taskIds 评估任务ID列表
     * @return 任务状态
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        // An empty or null list is reported as expired rather than as "no blocking status", so
        // callers treat it the same as an expired task.
        if (taskIds == null || taskIds.isEmpty()) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }
        FlowRuProcDomainService procDomainService = new FlowRuProcDomainService();
        // Tasks are scanned in the order the flow service returns them, and the first one with a
        // blocking status decides the result. For example, if the first task is processed and the
        // second is returned, PROCESSED is returned.
        DynamicObject[] evalTasks = procDomainService.getEvalTasks(taskIds);
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                if (evalTask == null) {
                    continue;
                }
                // A status code that maps to no enum value is ignored here, so that task never
                // blocks.
                FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                if (taskStatusEnum != null) {
                    String statusCode = taskStatusEnum.getCode();
                    // Unlike the submit checks below, this list also treats NOT_ACTIVE as
                    // blocking.
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(statusCode)
                    ) {
                        return taskStatusEnum;
                    }
                }
            }
        }
        // Null means no task had one of the four blocking statuses, or none could be loaded.
        return null;
    }

    /**
     * 校验是否满足评估要求
     * 1、流程状态是否满足要求
     * 2、流程的任务状态是否满足要求
     *
     * @param taskId 任务ID
     */
    public void checkEvalTaskAndProcStatus(String taskId) {
        // A blank id is rejected before Long.parseLong is called. A non-blank but non-numeric id
        // still fails in parseLong with a NumberFormatException, not with this business message.
        if (HRStringUtils.isBlank(taskId)) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                    "opmc-epa-business", new Object[0]));
        }
        FlowRuProcDomainService procDomainService = new FlowRuProcDomainService();
        DynamicObject evalTask = procDomainService.getEvalTask(Long.parseLong(taskId));
        // The current request's user must be the task handler. A missing task and a task owned by
        // someone else raise the same "task not found" message.
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                    "opmc-epa-business", new Object[0]));
        } else {
            // The task status is checked before the process status, so a processed task in a
            // stopped process reports the task status.
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
            if (taskStatus != null) {
                String statusCode = taskStatus.getCode();
                // Returned, expired and processed tasks cannot be submitted. Not-active tasks and
                // unknown codes pass this check.
                if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                        FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                        FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                ) {
                    String res = ResManager.loadKDString("任务状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business",
                            new Object[]{taskStatus.getText()});
                    throw new KDBizException(res);
                }
            }
            // Process checks run only when the task links to a process. A task without one passes
            // on the task-status check alone.
            DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
            if (ruProc != null) {
                String procStatus = ruProc.getString("procstatus");
                // A stopped process gets a message saying the task will be resent once the process
                // recovers. A deprecated process gets a plain refusal. Other process states,
                // including pending, are allowed.
                if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                    // The status text is looked up again from the same code, which is known to
                    // match STOP at this point, so the lookup yields an enum value.
                    String tips = ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。", "ActEvalObjDetailDomainService_1",
                            "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                    throw new KDBizException(tips);
                } else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                    String tips = ResManager.loadKDString("评估流程的状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_10",
                            "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                    throw new KDBizException(tips);
                }
            }
        }
    }

    /**
     * 批量检查评估任务和流程状态（只要有一个任务不满足，则全部抛异常终止操作）
     * 1、流程状态是否满足要求
     * 2、流程的任务状态是否满足要求
     *
     * @param taskIdList 任务ID列表
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIdList) {
        // An empty or null id list is rejected up front with the same "task not found" message as
        // the single-task check.
        if (taskIdList == null || taskIdList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                    "opmc-epa-business", new Object[0]));
        }
        FlowRuProcDomainService procDomainService = new FlowRuProcDomainService();
        // Validation is all-or-nothing. The first failing task throws, and nothing after it is
        // checked.
        DynamicObject[] evalTasks = procDomainService.getEvalTasks(taskIdList);
        // The current user is read once and compared against every task's handler.
        long userId = RequestContext.get().getCurrUserId();

        // Only the tasks the flow service returns are checked. If it returns null, the method
        // finishes without throwing.
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                // Null slots in the returned array are skipped rather than treated as missing
                // tasks.
                if (evalTask == null) {
                    continue;
                }
                // Same ownership rule as the single-task version: each task's handler must be the
                // current user.
                if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
                    throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                            "opmc-epa-business", new Object[0]));
                } else {
                    // The same per-task status and process rules as the single-id overload are
                    // applied inside the loop.
                    FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                    if (taskStatus != null) {
                        String statusCode = taskStatus.getCode();
                        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                                FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                                FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                        ) {
                            String res = ResManager.loadKDString("任务状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business",
                                    new Object[]{taskStatus.getText()});
                            throw new KDBizException(res);
                        }
                    }
                    DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
                    if (ruProc != null) {
                        String procStatus = ruProc.getString("procstatus");
                        // As in the single-task check, only STOP and DEPRECATED process states
                        // block submission here.
                        if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                            String tips = ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。", "ActEvalObjDetailDomainService_1",
                                    "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                            throw new KDBizException(tips);
                        } else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                            String tips = ResManager.loadKDString("评估流程的状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_10",
                                    "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                            throw new KDBizException(tips);
                        }
                    }
                }
            }
        }
    }

    /**
     * 批量驳回评估任务
     *
     * @param taskIds 任务ID
     */
    public FlowValidateResultBo rollBackEvalTask(List<Long> taskIds, String reason) {
        // Delegates to the flow service. The returned result object carries the outcome, and this
        // method adds no checks of its own.
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.batchRollbackTasks(taskIds, reason);
    }

    /**
     * 驳回至指定任务
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> rollbackParamBos) {
        // Each RollbackParamBo names a task and its rollback target. The flow service does the
        // whole rollback and returns its validation result.
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.rollbackToSpecifiedTask(rollbackParamBos);
    }


    /**
     * 当前评估流程是否处于暂停状态
     *
     * @param taskId 评估任务ID
     * @return true：暂停中，false：其它
     */
    public boolean isEvalTaskProcStatusPending(Long taskId) {
        // A null task id or a missing process gives a null status, which never equals PENDING, so
        // the answer is false.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus);
    }

    /**
     * 当前评估流程是否处于停止状态
     *
     * @param taskId 评估任务ID
     * @return true：停止中，false：其它
     */
    public boolean isEvalTaskProcStatusStop(Long taskId) {
        // Same lookup as the pending check, compared against STOP. It is false when the status
        // cannot be found.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.STOP.getCode().equals(procStatus);
    }

    /**
     * 当前评估流程是否处于已作废状态
     *
     * @param taskId 评估任务ID
     * @return true：已作废，false：其它
     */
    public boolean isEvalTaskProcStatusDeprecated(Long taskId) {
        // Same lookup compared against DEPRECATED. A null status yields false.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus);
    }

    /**
     * Shared by the three status predicates. It returns the raw process status code, or null when
     * the id is null or no process is linked to the task.
     */
    private static String getTaskProcStatus(Long taskId) {
        if (taskId == null) {
            return null;
        }
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        DynamicObject procDynamicObj = flowRuProcDomainService.getTaskProcDynamicObj(taskId);
        if (procDynamicObj == null) {
            return null;
        }
        String procStatus = procDynamicObj.getString("procstatus");
        return procStatus;
    }


    /**
     * 根据评估被评估对象ID查询汇总评估记录
     *
     * @param evalObjId 被评估对象ID
     * @return 汇总评估记录
     */
    public DynamicObject[] querySumAreaEvalRecord(long evalObjId) {
        // Both filters are applied in the query: records of this evaluated object whose task is a
        // main task, not a co-task.
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        QFilter mainTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // The query passes no sort order, so the order of the returned records is not set here.
        DynamicObject[] recordDys = sumAreaRecordEntityService.query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, mainTaskFilter});
        // Status is filtered in memory after the query. Only records whose task is PROCESSED
        // survive, and an empty array results when none qualify.
        return Arrays.stream(recordDys).filter(recordDy ->
                        HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 根据评估被评估对象ID查询汇总评估记录
     *
     * @param evalObjId 被评估对象ID
     * @return 汇总评估记录
     */
    public DynamicObject[] querySumAreaEvalRecordDesc(long evalObjId) {
        // Unlike the overload above, this keeps co-task records and records of any task status.
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // Records come back newest first by modifytime, so index 0 is the most recently changed
        // summary record.
        return sumAreaRecordEntityService.query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }


    /**
     * 根据被评估对象ID列表批量查询汇总评估记录
     *
     * @param actEvaObjIds 被评估对象ID列表
     * @return 汇总评估记录
     */
    public DynamicObject[] querySumAreaEvalRecordBatch(List<Long> actEvaObjIds) {
        // One query covers all listed objects. The results for different objects are mixed
        // together, ordered only by modifytime descending.
        QFilter evalObjFilter = new QFilter("actevalobj", "in", actEvaObjIds);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // Callers must group the results by the actevalobj field themselves.
        return sumAreaRecordEntityService.query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }

    /**
     * 根据流程任务ID查询流程任务
     *
     * @param taskId 流程任务ID
     * @return 流程任务对象
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        // A thin pass-through to the flow support service, which returns the task's record loaded
        // by primary key.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryTaskByPk(taskId);
    }

    /**
     * 根据流程任务ID集合查询流程任务
     *
     * @param taskIds 流程任务ID集合
     * @return 流程任务对象
     */
    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        // The batch form of queryTaskInfo, delegated to the same flow support service.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryTaskByPks(taskIds);
    }

    /**
     * 根据汇总配置ID查询汇总配置
     *
     * @param sumConfId 汇总配置ID
     * @return 汇总配置对象
     */
    public DynamicObject querySumConfInfoById(long sumConfId) {
        // Reads the summary configuration through the assessment form service by its primary key.
        AssessFormDomainService assessFormDomainService = new AssessFormDomainService();
        return assessFormDomainService.querySumConfigByPk(sumConfId);
    }

    /**
     * 根据节点角色查找上一个节点的任务ID
     *
     * @param taskId   当前正在评估的任务ID
     * @param confProp 上一个节点角色
     * @return 上一个节点角色的任务ID
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        // The flow support service walks back from the current task to the earlier node whose role
        // matches confProp and returns that task's id.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryLastNodeTaskByRoleProp(taskId, confProp);
    }

    /**
     * 根据被评估对象和流程任务查询汇总评估记录
     *
     * @param actEvalObjId 被评估对象ID
     * @param taskId       流程任务ID
     * @return 汇总评估记录
     */
    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // The filter is on both object and task, so at most one summary record is expected for
        // this pair.
        return sumAreaRecordEntityService.queryOne(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, taskFilter});
    }

    /**
     * 查询绩效等级
     *
     * @param assessFormId 评估计划ID
     * @return 绩效等级
     */
    public List<ComboItem> queryPerfLevelByRule(Long assessFormId) {
        //评估计划
        DynamicObject assessFormDy = this.queryAssessForm(assessFormId);
        // The assessment form's summary performance level is read. An id of 0 means none is set.
        long perfLevelId = assessFormDy.getLong("sumperflevel.id");
        // The list is always returned, so callers can bind it to a combo field without a null
        // check.
        List<ComboItem> comboItems = new ArrayList<>(10);
        // With no performance level configured, the dropdown is empty rather than failing on a
        // lookup of id 0.
        if (perfLevelId == 0L) {
            return comboItems;
        }
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        DynamicObject perfLevelDy = perfLevelEntityService.queryOne(perfLevelId);
        // Items follow the entry order of the level's entry collection.
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // The entry's seq is used as the combo value, and levelname as the caption. For
            // example, an entry with seq 2 and name "B" gives the caption "B" and the value "2".
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 根据流程任务查询角色
     *
     * @param taskId 流程任务ID
     * @return 角色配置
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // Returns the node role configuration as a business object. queryNodeRoleByTask returns
        // the raw role record instead.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryNodeRoleConfigByTask(taskId);
    }


    /**
     * 根据流程任务查询角色
     *
     * @param taskId 流程任务ID
     * @return 角色配置
     */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        // The raw role record lets callers read fields that NodeRoleConfigBo does not carry.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryNodeRoleByTask(taskId);
    }

    /**
     * 根据评分体系ID查询评分体系
     *
     * @param scoreSystemId 评分体系ID
     * @return 评分体系
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        // Loads one scoring system by primary key through its entity service.
        ScoreSystemEntityService scoreSystemEntityService = new ScoreSystemEntityService();
        return scoreSystemEntityService.queryOne(scoreSystemId);
    }

    /**
     * 查询本次评估任务下各领域评估情况，键值：流程任务ID+领域ID
     *
     * @param taskId 流程任务ID
     * @return 领域评估记录ID
     */
    public Map<String, Object> queryAreaEvalRecord(Long taskId) {
        // A null task returns an empty map without querying.
        if (taskId == null) {
            return new HashMap<>(0);
        }
        // Results from the general, add/subtract and attachment area record entities are merged
        // into one map.
        Map<String, Object> areaRecordMap = new HashMap<>(16);
        // The merge order matters: a later putAll overwrites an equal key from an earlier one, so
        // attachment records win over add/subtract records, which win over general records.
        areaRecordMap.putAll(queryAreaRecordMap(new ObjGenAreaRecordEntityService(), taskId));
        areaRecordMap.putAll(queryAreaRecordMap(new ObjAddSubAreaRecordEntityService(), taskId));
        areaRecordMap.putAll(queryAreaRecordMap(new ObjAttachAreaRecordEntityService(), taskId));
        return areaRecordMap;
    }

    /**
     * 查询流程任务下的自定义领域实例
     *
     * @param taskId 流程任务ID
     * @return 自定义领域实例
     */
    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        // Selects the instance id and ten custom fields of the custom-area instance bound to this
        // task.
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        ObjCustomAreaInsEntityService customAreaInsService = new ObjCustomAreaInsEntityService();
        // queryOne is used, so one custom-area instance per task is expected.
        return customAreaInsService.queryOne("id, customfield1, customfield2, customfield3, customfield4, customfield5, " +
                "customfield6, customfield7, customfield8, customfield9, customfield10", new QFilter[]{taskFilter});
    }

    /**
     * 将记录储存为键值
     */
    private Map<String, Object> queryAreaRecordMap(OpmcEntityService entityService, Long taskId) {
        // Loads only the id and the area reference for every record of the given entity under this
        // task.
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject[] genAreaRecords = entityService.query("id, area", new QFilter[]{taskFilter});
        // The key is the task id followed directly by the area id, with no separator. For example,
        // task 12 and area 345 give "12345", which is also what task 123 and area 45 give. The
        // value is the record's primary key.
        return Arrays.stream(genAreaRecords).collect(Collectors.toMap(
                areaRecord -> String.valueOf(taskId).concat(String.valueOf(areaRecord.getLong("area.id"))),
                areaRedord -> areaRedord.getPkValue(), (v1, v2) -> v2));
    }

    /**
     * 根据领域区域查询绩效信息
     *
     * @param areaId          领域ID
     * @param areaReg         领域类型
     * @param isCrossEvaluate 是否交叉评估
     * @return 指标信息
     */
    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        // Picks the entity service holding indicators for this area type from the static map.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // Indicators are tied to an area instance through instanceid.
        QFilter filter = new QFilter("instanceid", "=", areaId);
        // In cross evaluation, only the listed indicators are returned. A null list becomes an
        // empty "in" list.
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicatorIds = new ArrayList<>(10);
            if (crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        // Indicators always come back in entry sequence order.
        String orderField = "entryseq asc";
        // Attachment areas need only the completion date and the custom field.
        if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            //附加绩效
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if (areaReg != null && (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())
                || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))) {
            //常规绩效和加减分
            StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
            }
            return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter}, orderField);
        } else {
            // Any other area type loads all of the entity's fields.
            return indicatorEntity.query(new QFilter[]{filter}, orderField);
        }
    }

    /**
     * 根据领域区域查询绩效信息
     *
     * @param areaIdList        领域ID
     * @param areaReg         领域类型
     * @param isCrossEvaluate 是否交叉评估
     * @return 指标信息
     */
    public DynamicObject[] queryIndicatorByAreaIds(List<Long> areaIdList, AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        // The same logic as queryIndicator, but over many area instances in one query.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // An "in" filter on instanceid replaces the single-area equality.
        QFilter filter = new QFilter("instanceid", "in", areaIdList);
        // The cross-evaluation narrowing works exactly as in the single-area version.
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicatorIds = new ArrayList<>(10);
            if (crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            //附加绩效
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if (areaReg != null && (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())
                || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))) {
            //常规绩效和加减分
            StringBuilder selectPropBuild = new StringBuilder("id,instanceid,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
            }
            return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter}, orderField);
        } else {
            // For other area types, full objects are loaded, and instanceid is included in them.
            return indicatorEntity.query(new QFilter[]{filter}, orderField);
        }
    }

    /**
     * 查询绩效指标评估记录数据
     *
     * @param taskId  流程任务ID
     * @param areaReg 领域类型
     * @return 指标的评估记录
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg) {
        // Picks the entity holding indicator evaluation records for this area type.
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        // Full records are loaded rather than selected fields, so every property is available to
        // the caller.
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        // The map is keyed by indicator id. If an indicator has two records under the task, the
        // later one is kept.
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(
                indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * Maps each area type to the entity service that stores that type's indicators. It is read by
     * queryIndicator and queryIndicatorByAreaIds.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
    /**
     * Maps each area type to the entity service that stores per-task indicator evaluation records.
     * It is read by queryIndicatorEvalRecord.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;


}
