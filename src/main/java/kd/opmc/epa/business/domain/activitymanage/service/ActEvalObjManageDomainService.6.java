/*
 * Coordinates activity evaluation-object operations across several entity and workflow services,
 * each method creating the services it needs and holding no state of its own. The largest path,
 * pushByObjIds, runs in four steps. It loads the evaluation or interview objects, finds the open
 * tasks on their flow instances' current nodes, and sends reminders in one batch. It then folds
 * per-task outcomes into per-object failure messages and counts. The other methods chain queries,
 * for example activity to execute scheme to assess form, or save flow-instance ids and submit
 * cross-score rollbacks.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ActEvalObjManageDomainService {

    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
        DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryNameByIndicatorId(indicators);
        // Collectors.toMap throws IllegalStateException if two rows carry the same indicator id,
        // so the entity query must return one name row per indicator.
        return Arrays.stream(objects). collect(Collectors.toMap(dy->dy.getLong("indicator"),dy->dy.getString("indctrname")));
    }

    public DynamicObject queryAssessFormByActivityNumber(String number) {
        // Resolves the form in three hops: the activity gives executescheme_id, the scheme gives
        // assessform_id, and that id loads the assess form.
        DynamicObject atcivityDy = new AssessActivityEntityService().queryAssessFormByActivityNumber(number);
        DynamicObject executeSchemeDy = new ExecuteSchemeEntityService().queryOne(atcivityDy.get("executescheme_id"));
        Long assessFormId = executeSchemeDy.getLong("assessform_id");
        return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
    }

    /**
     * Builds a single filter and returns only the id field of matching evaluation objects;
     * isComplete decides whether the activity's status and time plan shape that filter.
     */
    public DynamicObject[] getActObjIds(Long activityId,Integer nodeIndex,Long nodeId,String nodeStatus,boolean isComplete) {
        QFilter qFilter = null;
        if (isComplete) {
            DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
            String assessStatus = activity.getString("activitystatus");
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // A completed activity short-circuits with an empty array and runs no object query at
            // all.
            if (ActivityStatusEnum.COMPLETED.getValue().equals(assessStatus)) {
                return new DynamicObject[0];
            } else if (ActivityStatusEnum.EXECUTING.getValue().equals(assessStatus)) {
                // When nodeIndex equals the number of time-plan entries, for example 3 entries and
                // nodeIndex 3, the filter matches objects whose assessstaus is completed rather
                // than a specific node. With nodeIndex 2, the branch below matches the exact node
                // index, node and status instead.
                if (timePlanEntry.size()==nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId).and("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
                }else if(timePlanEntry.size()>nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex).and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
                }
            }else {
                // Any status other than completed or executing filters on activity 0 instead of
                // the given activity id.
                qFilter = new QFilter("activity", "=", 0L);
            }

        }else {
            // Without isComplete the activity is not loaded, and objects are matched directly on
            // activity, node index, node and node status.
            qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex).and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
        }

        return new ActivityEvaluationObjectEntityService().query("id", new QFilter[]{qFilter});

    }

    public List<Long> queryNodeByDef(Object nodeDefId) {
        QFilter nodeDefFilter = new QFilter("flownodedef", "=", nodeDefId);
        DynamicObject[] dys = new FlowRuNodeEntityService().queryOriginalArray("id", new QFilter[]{nodeDefFilter});
        return Arrays.stream(dys).map(dy->dy.getLong("id")).collect(Collectors.toList());
    }

    public Map<Long, Long> queryNodeDefById(Set<Long> nodeRuIds) {
        DynamicObject[] ruNodes = new FlowRuNodeEntityService().query("flownodedef.nodetype",new QFilter[]{new QFilter("id","in",nodeRuIds)});
        // The map value is flownodedef.nodetype.id, the node type of each run node's definition,
        // not the definition id itself; a repeated run-node id would make toMap throw.
        return Arrays.stream(ruNodes).collect(Collectors.toMap(dy->dy.getLong("id"),dy->dy.getLong("flownodedef.nodetype.id")));
    }

    public int queryIndicatorCount(List<Long> actIds) {
        QFilter filter = new QFilter("actevalobj","in",actIds);
        // Counts rows of epa_objimportscoreind whose actevalobj is one of actIds; the entity name
        // is passed explicitly to the count call.
        return  new ObjImportScoreIndEntityService().count("epa_objimportscoreind",new QFilter[]{filter});
    }


    public boolean updateActEvaObjFlowInstance(Map<Long,Long> fomulateInsMap,Map<Long,Long> evalInsMap) {
        // The two maps' keys are unioned so that one query loads every object touched by either
        // map; an id present in both is loaded once.
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(fomulateInsMap.keySet());
        actEvaObjIdSet.addAll(evalInsMap.keySet());
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        DynamicObject[] actEvaObjDyns = new ActivityEvaluationObjectEntityService().query("id,formulateflowins,evalflowins,startstatus", new QFilter[]{qFilter});
        for (DynamicObject actEvaObjDyn : actEvaObjDyns) {
            // Only non-null map values overwrite a field, so an object listed in just one map
            // keeps its other flow-instance id unchanged.
            if (null!=fomulateInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("formulateflowins",fomulateInsMap.get(actEvaObjDyn.getLong("id")));
            }
            if (null!=evalInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("evalflowins",evalInsMap.get(actEvaObjDyn.getLong("id")));
            }
        }
        // All loaded objects are saved in one call; ids absent from the query result are silently
        // skipped, and the method returns true regardless.
        new ActivityEvaluationObjectEntityService().save(actEvaObjDyns);
        return Boolean.TRUE;
    }


    /**
     * 查询实例对应的指标是否设置过交叉评分人，返回已设置交叉评分人的ID列表
     */
    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        // Indicators are taken from the cross-indicator rows of the previous node, identified by
        // its status, id and index, and are then resolved against the given node definition.
        DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryIndicator(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex);
        List<Long> indicatorIds = Arrays.stream(objects).map(dy->dy.getLong("indicator")).collect(Collectors.toList());
        Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, indicatorIds);
        List<Long> list = new ArrayList<>(10);
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            // An indicator counts as set only when its handler carries a non-empty list of
            // cross-role sets; the returned ids are the handler map's keys.
            if (!ObjectUtils.isEmpty(crossRoleSets)) {
                list.add(set.getKey());
            }
        }
        return list;
    }

    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId, String workFlowType) {

        // A workFlowType of "2" selects evaluation objects and their evalflowins; any other value,
        // including null, falls through to interview objects and interflowins.
        DynamicObject[] objs = "2".equals(workFlowType) ? new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,person.name,person.number,evalflowins,evalflowins.currentnode", objIds)
            : new InterviewObjEntityService().queryInterviewobjsById("id,person.name,person.number,interflowins,interflowins.currentnode", objIds);
        //获取所有对象
        Map<Long, DynamicObject> objIdDyMap = Arrays.stream(objs).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
        //获取流程实例
        String flowInsProp = "2".equals(workFlowType) ? "evalflowins.id" : "interflowins.id";
        String currentNodeProp = "2".equals(workFlowType) ? "evalflowins.currentnode.id" : "interflowins.currentnode.id";
        // ruProcIds and currentNodeId are built from the same array, so both lists stay in object
        // order for the task lookup.
        List<Long> ruProcIds = Arrays.stream(objs).map(dy ->dy.getLong(flowInsProp)).collect(Collectors.toList());
        //流程实例对应的当前节点ID
        List<Long> currentNodeId = Arrays.stream(objs).map(dy ->dy.getLong(currentNodeProp)).collect(Collectors.toList());
        // 所有对象对应的实例Map
        Map<Long, Long> objProcMap = Arrays.stream(objs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong(flowInsProp)));
        //待办任务状态
        List<String> taskStatusList = new ArrayList<>(10);
        // Four task statuses count as open for reminders: waiting, processing, pending and
        // be-waiting.
        taskStatusList.add(FlowRuTaskStatusEnum.WAITING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PENDING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        // 实例id--> 待办任务列表
        DynamicObject[] taskDys = new FlowRuTaskEntityService().loadTasksByProcIdsAndStatus(ruProcIds, taskStatusList,currentNodeId);
        // Tasks are grouped by their flow-instance id so that each object can pick up every open
        // task of its own instance.
        Map<Long, List<DynamicObject>> procTaskListMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));
        //评估对象 -> 待办任务列表
        Map<Long, List<DynamicObject>> objTaskListMap = new HashMap<>(16);
        // Objects whose instance has no open task get no entry, and the loop below skips them
        // without counting a success or a failure.
        objProcMap.forEach((objId,procId) ->{
            if (procTaskListMap.get(procId) != null) {
                objTaskListMap.put(objId, procTaskListMap.get(procId));
            }
        });
        //批量催办
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // All tasks are reminded in one batch call; the returned map is keyed by task id and read
        // per task below.
        Map<Long, ReminderVO> taskReminderVOMap = pushTask(taskIdList);
        List<Long> successTaskList = new ArrayList<>(10);
        List<Long> failTaskList = new ArrayList<>(10);
        //任务id->失败信息
        Map<Long, String> taskFailMessageMap = new HashMap<>(16);
        //评估对象 -> 失败信息
        Map<Long, String> objFailMessageMap = new HashMap<>(16);
        // The loop walks objIds in the caller's order, which fixes the order of the final message;
        // a repeated id is processed and counted again.
        for (Long objId : objIds) {
            List<DynamicObject> taskDyList = objTaskListMap.get(objId);
            if (taskDyList == null) {
                continue;
            }
            DynamicObject objDy = objIdDyMap.get(objId);
            for (DynamicObject taskDy : taskDyList ) {
                ReminderVO reminderVO =  taskReminderVOMap.get(taskDy.get("id"));
                // A task succeeds only when a reminder result exists and reports success; a
                // missing result is treated as a failure.
                if (reminderVO != null && reminderVO.isSucess()) {
                    successTaskList.add(taskDy.getLong("id"));
                } else {
                    failTaskList.add(taskDy.getLong("id"));
                    String taskStatus = taskDy.getString("taskstatus");
                    // The raw taskstatus code is turned into its display name from the combo field
                    // of epa_evalflowrutask before it goes into the message.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                    String failMessage = "";
                    // Error type 2 selects the disabled-handler message; every other failure,
                    // including a missing reminder result, uses the task-status message.
                    if (reminderVO != null && reminderVO.getErrorType() == 2) {
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其评估任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_5", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")})
                                : ResManager.loadKDString("{0}（{1}）：处理人“{2}”已经被禁用，任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_6", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")});
                    }else{
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("{0}（{1}）：“{3}”节点中评估人“{2}”的评估任务状态为“{4}”，不支持催办操作。", "ActEvalObjManageDomainService_7", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name"), taskDy.getString("flowrunode.name"),taskStatusStr})
                                : ResManager.loadKDString("{0}（{1}）：处理人“{2}”在“{3}”节点的面谈任务状态为“{4}”，不支持催办。", "ActEvalObjManageDomainService_8", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name"), taskDy.getString("flowrunode.name"),taskStatusStr});
                    }
                    // Only non-empty messages are kept, so a failed task without text still adds
                    // to the fail count but not to the message.
                    if (!HRStringUtils.isEmpty(failMessage)) {
                        taskFailMessageMap.put(taskDy.getLong("id"), failMessage);
                    }
                }
            }
        }

        // Each object's failed-task messages are joined with newlines, and the trailing newline is
        // cut off. For example, tasks with messages A and B give "A\nB\n", which becomes "A\nB".
        objTaskListMap.forEach((mObjId,taskList) -> {
            StringBuilder stb = new StringBuilder();
            if (taskList != null) {
                for (DynamicObject failTaskDy : taskList) {
                    if (taskFailMessageMap.get(failTaskDy.getLong("id")) != null) {
                        stb.append(taskFailMessageMap.get(failTaskDy.getLong("id")));
                        stb.append("\n");
                    }
                }
            }
            if (stb.length() > 0) {
                objFailMessageMap.put(mObjId, stb.substring(0,stb.length() -1));
            }

        });
        //所有对象的失败信息
        StringBuilder failMessageStb = new StringBuilder();
        String failReasonMessage = "";
        // Per-object messages are concatenated in objIds order, again newline-separated, with the
        // last newline removed.
        for (Long fObjId : objIds) {
            if (objFailMessageMap.get(fObjId) != null) {
                failMessageStb.append(objFailMessageMap.get(fObjId));
                failMessageStb.append("\n");
            }
        }
        if (failMessageStb.length() > 0) {
            failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
        }
        PushResultBo pushResultBo = new PushResultBo();
        pushResultBo.setMessage(failReasonMessage);
        pushResultBo.setObjCount(objIds.size());
        // The task count covers every open task loaded, while the success and fail counts come
        // only from the loop over objIds.
        pushResultBo.setTaskCount(taskDys.length);
        pushResultBo.setSuccessCount(successTaskList.size());
        pushResultBo.setFailCount(failTaskList.size());
        return pushResultBo;
    }



    public boolean isExitActivityObjByActivity(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExitActivityObjByActivity(activityId);
    }

    public List<DynamicObject> getEvaluatoies(Long roleId) {
        // The role id is wrapped in a single-element list for the batch handler lookup, and its
        // list is read back by the same id.
        Map<Long, List<DynamicObject>> handerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(Collections.singletonList(roleId));
        List<DynamicObject> list = handerMap.get(roleId);
        if (CollectionUtils.isNotEmpty(list)) {
            // Null handler entries are filtered out; a missing or empty list yields a new empty
            // list rather than null.
            return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        return new ArrayList<>(10);
    }

    public Map<Long,String> getFlowInfo(List<Long> ruProcIds) {
        return new FlowHandlerDomainService().getActEvaObjProcessInfo(ruProcIds);
    }

    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        // Every filter in the caller's list applies to the query, and one indicator id is returned
        // per matching row, so duplicates are kept.
        DynamicObject[] indicators = new ObjCrossIndicatorEntityService().query("indicator", filters.toArray(new QFilter[0]));
        return Arrays.stream(indicators).map(indicator -> indicator.getLong("indicator")).collect(Collectors.toList());
    }

    public boolean checkCommonSort(Set<Long> roleIdSet) {
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(new ArrayList<>(roleIdSet));
        Set<Integer> set = Arrays.stream(ruRoles).map(dy -> dy.getInt("turnoversort")).collect(Collectors.toSet());
        // Returns true only when all found roles share exactly one turnoversort value; an empty
        // role set, or no roles found, gives a set of size 0 and so false.
        return set.size() == 1;
    }

    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap,String reason) {
        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
        // One rollback parameter is built per task, all of them carrying the same reason and
        // rollback type "2", with that task's indicator ids.
        for (Map.Entry<Long, List<Long>> entry : taskToIndicatorMap.entrySet()) {
            Long taskId = entry.getKey();
            List<Long> indicatorIds = entry.getValue();
            RollbackParamBo bo = new RollbackParamBo();
            bo.setReason(reason);
            bo.setRuTaskId(taskId);
            bo.setRollbackType("2");
            bo.setIndicatorIds(indicatorIds);
            rollbackParamBos.add(bo);
        }
        FlowValidateResultBo flowValidateResultBo = new FlowRuSecondDomainService().rollbackToSpecifiedTask(rollbackParamBos);
        // The result is the validate map of the rollback call, passed through without further
        // checks.
        return flowValidateResultBo.getValidateMap();
    }
}
