/*
 * Provides the service calls for managing an assessment activity's evaluation objects: tab-label
 * counts, object and flow queries, saving, group changes and exit handling. It also groups objects
 * by flow or flow-node definition, maps object ids to related user and organization ids, and
 * checks runtime tasks before re-evaluation or re-formulation. Every method builds fresh entity or
 * domain service instances and hands them its arguments, so no state carries between calls. The
 * only chained calls are queryToBeEvalObjs via getNodeIdByActIdAndIndex, getEvalFlowsMap via
 * queryToBeEvalObjs, and getEvaluatingFlowsMap via queryNormalEvaluated.
 */
package kd.opmc.epa.business.domain.activitymanage.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;

/**
 * Holds no fields. Each public method runs on its own, and callers need no set-up call or call
 * order.
 */
public class ActEvalObjManageDomainService {

    /**
     * Builds the performance-summary tab counts. The not-completed figure comes from the entity
     * service's current-and-previous-node count. The completed figure counts epa_actevalobj rows
     * whose id appears in the summarized-object record list. The result map always has exactly the
     * keys notcompletedCount and completedCount.
     */
    public Map<String, Integer> queryPerformSummaryLabCount(Long activityId, Long preNodeId, Long currNodeId) {
        int notcompletedCount = new ActivityEvaluationObjectEntityService().queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);

        List<Long> compeleteObj = new ActivityObjRecordEntityService().queryPerfSummaryedObjIdByActivityId(activityId);
        QFilter completed = new QFilter("id", "in", compeleteObj);
        int completeCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{completed});
        HashMap<String, Integer> result = new HashMap<>();
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completeCount);
        return result;
    }

    /**
     * 查询当前节点、上一结果校准节点标签栏数量
     *
     * @param activityId 活动id
     * @param preNodeId  上一结果校准节点
     * @param currNodeId 当前节点
     * @return Map<String, Integer>
     */
    public Map<String, Integer> queryPerfCalibrationLabCount(Long activityId, Long preNodeId, Long currNodeId) {
        // Same map shape as the summary variant. When no calibrated object ids exist, the count
        // query is skipped and completedCount stays 0.
        int notcompletedCount = new ActivityEvaluationObjectEntityService().queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);
        List<Long> idList = new ActivityObjRecordEntityService().queryPerfCalibratedObjIdByActivityId(activityId);
        int completedCount = 0;
        if (CollectionUtils.isNotEmpty(idList)) {
            QFilter evalObjIdFilter = new QFilter("id", "in", idList);
            completedCount = new ActivityEvaluationObjectEntityService().count(new QFilter[]{evalObjIdFilter});
        }
        HashMap<String, Integer> result = new HashMap<>();
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completedCount);
        return result;
    }

    /**
     * 根据活动id查询活动对象关联数据
     *
     * @param activityId 活动id
     * @return 活动对象数据
     */
    public DynamicObject[] queryListByActId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryListByActId(activityId);
    }

    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        return new ActivityEvaluationObjectEntityService().queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 获取提示信息
     *
     * @param key 提示标识
     * @return 第一条提示，没有时返回空串
     */
    public String getTips(String key, DynamicObject dy) {
        // Tips are looked up under the epa_activity form with the caller's key and data object.
        // Only the first tip is returned and any others are dropped.
        IHRCSTipService tipService = new HRCSTipServiceImpl();
        List<String> tips = tipService.getTips("epa_activity", key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    /**
     * 根据活动id查询评估对象数据
     *
     * @param activityId 活动id
     * @return DynamicObject[] 评估对象数据
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryEvaObjByActivityId(activityId);
    }

    public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById(actevalobjId);
    }

    /**
     * 保存活动对象
     *
     * @param activity       评估活动对象
     * @param assessObjectArr 数据
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        // Only forwards to ActivityEvaluationObjectDomainService.addEvaluationObjects, which takes
        // the objects first and the activity second, the reverse of this method's parameters.
        new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, activity);
    }

    /**
     * 查询活动对象
     *
     * @param primaryKeyValues 主键id
     * @return 返回活动对象
     */
    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        return new ActivityEvaluationObjectEntityService().queryByPkValues(primaryKeyValues);
    }

    /**
     * 结束流程
     *
     * @param flowId 流程id
     */
    public void endProcess(long flowId) {
        new FlowRuProcDomainService().endProcess(flowId);
    }

    /**
     * Saving runs first, so the exit state already set on the entities by the caller is persisted
     * before their to-do messages are expired with the fixed type argument "2".
     */
    public void exitObject(DynamicObject[] dataEntities) {
        // 保存退出标识
        new ActivityEvaluationObjectEntityService().save(dataEntities);

        // 清理待办
        TodoMsgUtils.expiredTodoMsgToPSS(dataEntities,"2");
    }

    /**
     * 修改评估对象表中的评估组
     *
     * @param groupId 评估组id
     * @param pkIds   评估对象
     */
    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {

        // Loads the stored rows by primary key, so only the group and the audit fields change, and
        // all other fields keep their persisted values.
        DynamicObject[] evalObj = new ActivityEvaluationObjectEntityService().queryByPkValues(pkIds);
        long currUserId = RequestContext.get().getCurrUserId();
        // One Date is taken before the loop, so every row in the batch gets the same modify time.
        Date modifyTime = new Date();
        for (DynamicObject assessObjectDatum : evalObj) {
            assessObjectDatum.set("assgroup", groupId);
            //操作信息
            assessObjectDatum.set("modifytime", modifyTime);
            assessObjectDatum.set("modifier", currUserId);
        }
        new ActivityEvaluationObjectEntityService().save(evalObj);
    }

    /**
     * 查询待评估的评估对象数据
     *
     * @param activityId 活动id
     * @param nodeIndex  当前节点在方案的index
     * @return 返回待评估的评估对象数据
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {

        //获取上一个节点
        int lastIndex = Integer.parseInt(nodeIndex.toString()) - 1;
        // lastIndex is parsed from nodeIndex.toString(), so nodeIndex may be a number or a numeric
        // string; anything else throws NumberFormatException. Example: nodeIndex "3" gives
        // lastIndex 2, which getNodeIdByActIdAndIndex turns into time-plan entry 1.
        Long nodeId = getNodeIdByActIdAndIndex(activityId, lastIndex);

        // The status this previous node hands on is resolved from its id. It is used only by the
        // node-checking query below.
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);

        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();

        // Both flags come from the activity's configured nodes and pick which query runs. The ids
        // 1L and 4L are passed through as given.
        boolean isExistFomulateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, 1L);
        boolean isExistEvaluateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, 4L);

        // 没有绩效制定节点但有绩效评估节点时，获取待评估对象不校验节点流转情况
        if (!isExistFomulateNode && isExistEvaluateNode) {
            // Index 0, node 0L and a null status are passed so the entity query applies no
            // previous-node condition. The node lookups above have still run by this point.
            return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, 0, 0L, null);
        }
        // Otherwise objects are filtered by the previous node's index, id and handed-on status.
        return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, lastIndex, nodeId, nodeStatusEnum.getStatus());
    }



    /**
     * 根据流程中的index 获取流程中的id
     *
     * @param activityId 活动id
     * @param nodeIndex  流程节点index
     * @return 当前流程节点id
     */
    public Long getNodeIdByActIdAndIndex(Long activityId, int nodeIndex) {
        // Reads the activity's time-plan entries in their stored order. An activity without
        // entries makes the final get throw IndexOutOfBoundsException.
        DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");

        //最外层的流程index比实际多1
        int entrySeq;
        // The outer index is one higher than the entry position. For example, nodeIndex 3 selects
        // entry 2, and a value beyond the entry count throws.
        if (nodeIndex > 0) {
            entrySeq = nodeIndex - 1;
        } else {
            //取评估节点的上一个节点，找不到时取第一个节点
            DynamicObject evalNode = timePlanEntry.stream().filter(dy -> dy.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()).findAny().orElse(null);
            int seq = timePlanEntry.indexOf(evalNode);
            if (seq > 0) {
                entrySeq = seq - 1;
            } else {
                entrySeq = 0;
            }
        }
        // Returns the id of the node referenced by the chosen entry, not the entry's own id.
        return timePlanEntry.get(entrySeq).getDynamicObject("activity").getLong("id");
    }

    /**
     * 获取评估对象按流程分组
     *
     * @param activityId 活动id
     * @param nodexIndex 当前节点索引
     * @return Map<Object, Long>
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodexIndex) {
        // Counts to-be-evaluated objects per evalflow primary key. Every returned object must
        // carry an evalflow, since its key is read directly. A null or empty result returns a new
        // empty map.
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodexIndex);
        if (null != objs && objs.length > 0) {
            return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
        }
        return new HashMap<>(16);
    }

    /**
     * 根据id查询流程
     *
     * @param pkValue 流程id
     * @return 返回流程实例
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValue) {
        // Passes the id set straight to WorkFlowEntityService, which returns the matching flow
        // rows.
        return new WorkFlowEntityService().getWorkflowById(pkValue);
    }



    /**
     * Loads one flow-definition process row by its primary key.
     */
    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return new FlowDefProcEntityService().getFlowDefProcByPkValue(pkValue);
    }

    /**
     * 获取评估对象按流程分组
     *
     * @param activityId 活动id
     * @return Map<Object, Long>
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        // Counts in-progress objects per evalflow key, for example three objects on flow 10 gives
        // {10=3}. An empty array yields an empty map from the collector.
        DynamicObject[] objs = queryNormalEvaluated(activityId);
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
    }

    public DynamicObject[] queryNormalEvaluated(Long activityId) {
        // Starts from objects that have an evaluated record. It then drops those whose finish type
        // is finish-eval, hand-input or no-part-eval, and those in the exited status. Only id,
        // evalflow and evalflowins are loaded.
        List<Long> objIds = new ActivityObjRecordEntityService().queryEvaluatedObj(activityId);
        List<String> finishEval = Arrays.stream(new String[]{
                EvalfinishtypeEnum.FINISH_EVAL.getType(),
                EvalfinishtypeEnum.HANDWORK_INPUT.getType(),
                EvalfinishtypeEnum.NOPART_EVAL.getType(),
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", objIds)
                .and("evalfinishtype", "not in", finishEval)
                .and("assessstaus", "!=",AssessStausEnum.Exited.getStatus());
        return new ActivityEvaluationObjectEntityService().query("id, evalflow, evalflowins", new QFilter[]{qFilter});
    }

    /**
     * 根据流程查找评估对象
     * 按流程节点定义分组
     *
     * @param flowId     流程id
     * @param activityId 活动id
     * @return Map<Long, List < DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        // Selects objects of the activity that sit on the given flow. They must be at the assess
        // node tied to TO_BE_EVALUATED and be either to-be-evaluated or evaluating.
        List<String> nodeStatus = Arrays.stream(new String[]{
                AssessNodeStatusEnum.TO_BE_EVALUATED.getStatus(),
                AssessNodeStatusEnum.EVALUATING.getStatus()
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TO_BE_EVALUATED.getNodeId())
                .and("evalflow", "=", flowId);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("id, evalflowins.currentnode", new QFilter[]{qFilter});
        // The current runtime node ids may repeat, since several objects can sit on the same node.
        // The in-filter then loads each node once.
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        DynamicObject[] nodeDys = new FlowRuNodeEntityService().query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});

        // Objects are first grouped by runtime node. The loop then re-keys them by that node's
        // definition id, so runtime nodes sharing a definition merge.
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getLong("evalflowins.currentnode.id")));
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);

        //流程节点id 流程节点定义id 流程评估对象
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            // The first runtime node's list is stored as is, and later nodes with the same
            // definition are appended to it. Example: nodes 11 and 12 both on definition 5,
            // holding 2 and 3 objects, give 5 mapped to 5 objects.
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }
        return resultMap;
    }

    /**
     * 根据活动对象id获取绩效档案的绩效组织
     *
     * @param actevalobjIdList 活动对象id
     * @return map key 活动对象id value 绩效组织集合
     */
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        // Each object id maps to a one-element list holding its performance file's admin org id. A
        // repeated id in the query result would make toMap throw IllegalStateException.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryPerffilevOrgIdById(actevalobjIdList);
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> adminorgIdList = new ArrayList<>(1);
            adminorgIdList.add(y.getLong("perffile.adminorg.id"));
            return adminorgIdList;
        }));

    }

    /**
     * 根据活动对象id获取考核责任人
     *
     * @param actevalobjIdList 活动对象id
     * @return map key 活动对象id value 责任人信息集合
     */
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        // resperson is a multi-valued field, and each person id is read from its fbasedataid_id
        // column. If an object id occurs twice, the second list is appended to the first.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,resperson", actevalobjIdList);
        Map<Long, List<Long>> map = new HashMap<>(16);
        for (int i = 0; i < objs.length; i++) {
            List<Long> fbasedataidIdList = objs[i].getDynamicObjectCollection("resperson").stream()
                    .map(x -> x.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            Long actevalobjId = objs[i].getLong("id");
            List<Long> longList = map.get(actevalobjId);
            if (longList != null && longList.size() != 0) {
                longList.addAll(fbasedataidIdList);
                map.put(actevalobjId, longList);
            } else {
                map.put(actevalobjId, fbasedataidIdList);
            }
        }
        return map;
    }

    /**
     * 根据活动对象Id获取活动所属方案的创建人id
     *
     * @param actevalobjIdList 活动对象id集合
     * @return map key 活动对象id  value 方案创建人id集合
     */
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        // Resolves each object's activity id, then loads those activities with their scheme
        // creator id. Every id in the input list must come back from the first query, because
        // temMap.get is dereferenced for each one.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.id", actevalobjIdList);
        List<Long> activityIdList = Arrays.stream(objs).map(x -> x.getLong("activity.id")).collect(Collectors.toList());
        Map<Long, Long> temMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("activity.id")));
        Map<Long, List<Long>> map = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", activityIdList);
        DynamicObject[] activity = new AssessActivityEntityService().query("id,scheme.creator.id", new QFilter[]{idFilter});
        // Matches every input id against every loaded activity. Example: objects a and b both on
        // activity 7 each map to a singleton list holding the scheme creator of activity 7.
        for (int i = 0; i < actevalobjIdList.size(); i++) {
            for (int j = 0; j < activity.length; j++) {
                Long actevalobjId = actevalobjIdList.get(i);
                if (temMap.get(actevalobjId).equals(activity[j].getLong("id"))) {
                    map.put(actevalobjId, Collections.singletonList(activity[j].getLong("scheme.creator.id")));
                }
            }
        }
        return map;
    }

    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        // Same shape as the scheme variant, but the value is the activity's own creator. toMap
        // throws on a repeated object id.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.creator.id", actevalobjIdList);
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> creatorIdList = new ArrayList<>(1);
            creatorIdList.add(y.getLong("activity.creator.id"));
            return creatorIdList;
        }));
    }

    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        // Counts formulating objects per formulateflow key. Each object must carry a formulate
        // flow, since no null filter is applied here.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulatingObjs(activityId);
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
        // Objects without a formulate flow are skipped before grouping, so they appear in no
        // count.
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow"))).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    /**
     * 判断活动下是否存在制定监控的评估对象
     *
     * @param activityId 方案活动id
     * @return true存在，false不存在
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        // Returns the entity service's answer for whether any object of the activity is under
        // formulation monitoring.
        return new ActivityEvaluationObjectEntityService().isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     * Returns an empty list when the tasks pass, otherwise one or both messages. Tasks spanning
     * more than one evaluation object or more than one role definition fail the first check.
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus, isskipexpired", new QFilter[]{idFilter});
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(ResManager.loadKDString("仅支持对单个评估对象中“角色”一致的评估任务批量操作。", "ActEvalObjManageDomainService_0", "opmc-epa-business", new Object[0]));
        }
        // 校验任务，必须是已评估状态，或者为已过期且跳过的任务
        boolean failStatus = Arrays.stream(taskDys).anyMatch(task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
                && (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()) || !task.getBoolean("isskipexpired")));
        // Example: a task with the EXPIRED code and isskipexpired false fails, while an EXPIRED
        // task with the flag true, or a PROCESSED task, passes.
        if (failStatus) {
            validateResult.add(ResManager.loadKDString("状态为“已评估”的评估任务才能重新评估，请重新选择。", "ActEvalObjManageDomainService_1", "opmc-epa-business", new Object[0]));
        }
        return validateResult;
    }

    /**
     * Checks only that all tasks share one object and one role definition; task status is not
     * checked here. The message is passed through the custom terminology service before it is
     * added.
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(new CustomTerminologyDomainService().getCusTerminology(ResManager.loadKDString("仅支持对单个制定对象中“角色”一致的制定任务操作重新制定。", "ActEvalObjManageDomainService_2", "opmc-epa-business", new Object[0])));
        }
        return validateResult;
    }

    /**
     * 批量撤回任务
     * @param taskIds 任务id
     * @param reason 撤回理由
     * @return 撤回结果
     */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        // Rolls back the given tasks with the reason through FlowRuSecondDomainService and returns
        // its result object unchanged.
        return new FlowRuSecondDomainService().rollbackTask(taskIds, reason);
    }
}
