/*
 * Handles indicator-related work on evaluation objects. Batch rollback splits each request into a
 * node-level or a task-level workflow rollback, and success is whatever the workflow service does
 * not report back as failed. A validation pass applies the same rejection rule without touching
 * the workflow. An asynchronous upgrade rewrites area configuration ids on evaluation objects,
 * indicator groups and area instances of given activities. A check reports which evaluation
 * objects own at least one non-empty general, add/subtract or attach area instance.
 */
package kd.opmc.epa.business.domain.indicator.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * Holds no instance state; the only shared state is the static thread pool used by the upgrade
 * path, and callers obtain the instance through getInstance.
 */
public class IndicatorObjDomainService {

    private static final Log LOG = LogFactory.getLog(IndicatorObjDomainService.class);

    /**
     * 线程池
     */
    private static final ThreadPool THREAD_POOL = ThreadPools
            .newCachedThreadPool("IndicatorObjDomainService#&",
                    3, 5);
    /**
     * Keys of the map built by handleRollBackParam and read back in batchRollBack; both methods
     * must use the same constants.
     */
    private static final String NODE_ROLLBACK = "nodeRollback";
    private static final String HANDLER_ROLLBACK = "handlerRollback";

    /**
     * Resolves the instance through ServiceFactory rather than constructing one directly.
     */
    public static IndicatorObjDomainService getInstance() {
        return ServiceFactory.getService(IndicatorObjDomainService.class);
    }

    /**
     * 批量退回
     * 这里分流程节点和任务（待办）两种情况。
     * */
    public EvalBatchBackResult batchRollBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        // The total count is the number of requests, including those rejected in
        // handleRollBackParam; for rejected requests the failure message and failure count are
        // recorded there, and the counts of the other requests are added by invokeRollBackService.
        EvalBatchBackResult ret = EvalBatchBackResult.createResultWithTotalCount(evalBatchBackDtoList.size());
        Map<String, List<RollbackParamBo>> requestParam = handleRollBackParam(evalBatchBackDtoList, ret);
        List<RollbackParamBo> nodeList = requestParam.get(NODE_ROLLBACK);
        List<RollbackParamBo> handlerList = requestParam.get(HANDLER_ROLLBACK);

        // Node rollbacks run before task rollbacks. Both lists are always present in the map,
        // possibly empty, and an empty list is still passed to the workflow service.
        invokeRollBackService(nodeList, ret, false);
        invokeRollBackService(handlerList, ret, true);
        return ret;
    }

    /**
     * Sends one batch to the workflow service and folds the outcome into ret. Every object id in
     * the validate map is a failure, and every other submitted actevalobjId counts as a success.
     * Task batches hold one entry per task, so an object with two tasks and no failure adds 2 to
     * the success count, while a failing one adds 1 to the failure count and is filtered out
     * twice.
     */
    private void invokeRollBackService(List<RollbackParamBo> nodeList, EvalBatchBackResult ret, boolean isTask) {
        List<Long> nodeIds = nodeList.stream().map(RollbackParamBo::getActevalobjId).collect(Collectors.toList());
        FlowValidateResultBo flowValidaRetNode = new FlowValidateResultBo();
        if (isTask) {
            flowValidaRetNode = new FlowRuSecondDomainService().rollbackToSpecifiedTask(nodeList);
        } else {
            flowValidaRetNode = new FlowRuSecondDomainService().rollbackToSpecifiedNode(nodeList);
        }
        LOG.info("=======invokeRollbackService:{0}======", flowValidaRetNode);
        // Keyed by evaluation object id, with the failure message as value; its keys are exactly
        // the ids treated as failed below.
        Map<Long, String> nodeValidateMap = flowValidaRetNode.getValidateMap();
        Set<Long> nodeFailObjs = nodeValidateMap.keySet();
        List<Long> nodeSuccessIds = nodeIds.stream().filter(id -> !nodeFailObjs.contains(id)).collect(Collectors.toList());

        for (Map.Entry<Long, String> entry : nodeValidateMap.entrySet()) {
            ret.addFailureBackInfoList(entry.getKey(), entry.getValue());
        }
        ret.addFailureCount(nodeFailObjs.size());
        // Post-rollback processing runs only for ids that did not fail, and it is called even when
        // that list is empty.
        new ActEvalObjManageApplicationService().dealWithAfterBaskFormulate(nodeSuccessIds);
        ret.addSuccessCount(nodeSuccessIds.size());
    }

    /**
     * 验证指标退回情况
     */
    public EvalBatchBackResult validateIndicatorRollBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        // Applies the same rejection rule as handleRollBackParam but never calls the workflow. For
        // example, with 5 requests of which 2 have a node id of 0, the result holds failure 2,
        // success 3 and two messages.
        int totalSize = evalBatchBackDtoList.size();
        EvalBatchBackResult rollBackRet = EvalBatchBackResult.createResultWithTotalCount(totalSize);
        int failSize = 0;
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList) {
            Long ruNodeId = batchBackDto.getRuNodeId();
            // The == 0 comparison unboxes the Long, so it is evaluated only after the emptiness
            // check has returned false.
            if (HRObjectUtils.isEmpty(ruNodeId) || ruNodeId == 0) {
                String msg = ResManager.loadKDString("该制定对象的指标由\u201c统一派发\u201d产生，不支持退回，建议使用\u201c重置\u201d功能。",
                        "IndicatorObjDomainService_0", "opmc-epa-business", new Object[0]);
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(), msg);
                failSize += 1;
            }
        }
        rollBackRet.setFailureCount(failSize);
        rollBackRet.setSuccessCount(totalSize - failSize);
        return rollBackRet;
    }


    /**
     * Builds the rollback parameters. Requests without a running node id are rejected. A request
     * with tasks yields one task-level parameter per task, carrying the task id and indicator ids.
     * A request without tasks yields a single node-level parameter with no task id. Both kinds use
     * rollback type "1".
     */
    private Map<String, List<RollbackParamBo>> handleRollBackParam(List<EvalBatchBackDto> evalBatchBackDtoList, EvalBatchBackResult rollBackRet) {
        Map<String, List<RollbackParamBo>> ret = Maps.newHashMap();
        List<RollbackParamBo> nodeList = Lists.newArrayList();
        List<RollbackParamBo> handlerList = Lists.newArrayList();
        for (EvalBatchBackDto batchBackDto : evalBatchBackDtoList) {
            Long ruNodeId = batchBackDto.getRuNodeId();
            if (HRObjectUtils.isEmpty(ruNodeId) || ruNodeId == 0) {
                //是统一派发的
                String msg = ResManager.loadKDString("该制定对象的指标由\u201c统一派发\u201d产生，不支持退回，建议使用\u201c重置\u201d功能。",
                        "IndicatorObjDomainService_0", "opmc-epa-business", new Object[0]);
                rollBackRet.addFailureBackInfoList(batchBackDto.getEvalObjId(), msg);
                rollBackRet.addFailureCount(1);
                // Skipping here keeps the rejected object out of both lists, so the workflow
                // service never sees it.
                continue;
            }
            if (HRCollUtil.isNotEmpty(batchBackDto.getTaskList())) {
                List<EvalBackTaskDto> list = batchBackDto.getTaskList();
                for (EvalBackTaskDto dto : list) {
                    RollbackParamBo paramBo = new RollbackParamBo();
                    paramBo.setActevalobjId(batchBackDto.getEvalObjId());
                    paramBo.setActivityId(batchBackDto.getActivityId());
                    paramBo.setReason(batchBackDto.getBackReason());
                    paramBo.setRuProcId(batchBackDto.getRuProcId());
                    paramBo.setRuNodeId(batchBackDto.getRuNodeId());
                    paramBo.setRuTaskId(dto.getTaskId());
                    // A null indicator list becomes an empty list, so the parameter never carries
                    // null indicator ids.
                    paramBo.setIndicatorIds(dto.getIndicatorIdList() == null ? Lists.newArrayList() : dto.getIndicatorIdList());
                    paramBo.setRollbackType("1");
                    handlerList.add(paramBo);
                }
            } else {
                RollbackParamBo paramBo = new RollbackParamBo();
                paramBo.setActevalobjId(batchBackDto.getEvalObjId());
                paramBo.setActivityId(batchBackDto.getActivityId());
                paramBo.setReason(batchBackDto.getBackReason());
                paramBo.setRuNodeId(batchBackDto.getRuNodeId());
                paramBo.setRuProcId(batchBackDto.getRuProcId());
                paramBo.setRollbackType("1");
                nodeList.add(paramBo);
            }
        }
        // Both keys are always written, which lets batchRollBack read them without null checks.
        ret.put(NODE_ROLLBACK, nodeList);
        ret.put(HANDLER_ROLLBACK, handlerList);
        return ret;
    }


    /**
     * 人员绩效评估活动升级后，升级指标域相关的表单方案
     *
     * @param activitySubDynGroupIds 活动id
     */
    public void upgradeObjAreaConfFormAssForm(List<Long> activitySubDynGroupIds) {
        // As used in updateObjAreaInsConf, the result maps each activity id to a map from the
        // current area configuration id to its replacement id.
        Map<Long, Map<Long, Long>> areaIdMap = new AssessActivityDomainService().queryAssessFormByActIds(activitySubDynGroupIds);
        batchUpdateObjAreaConf(activitySubDynGroupIds, areaIdMap);
    }

    /**
     * 批量升级数据
     */
    private void batchUpdateObjAreaConf(List<Long> activitySubDynGroupIds, Map<Long, Map<Long, Long>> areaIdMap) {

        LOG.info("==================batchUpdateObjAreaConf start ========================= ");
        // The update runs on the pool with the caller's RequestContext. This method returns before
        // the update finishes, so the end log line marks submission only, and an exception inside
        // the task does not reach the caller.
        THREAD_POOL.execute(() -> {
            // 修改评估应用域DA数据
            updateObjAreaInsConf(activitySubDynGroupIds, areaIdMap);
        }, RequestContext.get());

        LOG.info("==================batchUpdateObjAreaConf end =========================");
    }

    /**
     * Loads five kinds of records for the activities, remaps their area configuration ids in
     * memory, then saves them all at the end. Every activity found by the queries needs an entry
     * in formAreaMap, because containsKey is called on the looked-up map without a null check.
     */
    private void updateObjAreaInsConf(List<Long> activitySubDynGroupIds, Map<Long, Map<Long, Long>> formAreaMap) {
        List<DynamicObject> saveEvalObj = new LinkedList<>();
//        评估应用域 objAreaConf

        QFilter qFilter = new QFilter("activity", QCP.in, activitySubDynGroupIds);
        DynamicObject[] evalObjMap = new ActivityEvaluationObjectEntityService().query("id, indigroup, activity, areaentry.areaconf", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : evalObjMap) {
            DynamicObjectCollection areaentry = dynamicObject.getDynamicObjectCollection("areaentry");
            // Evaluation objects are collected for saving whether or not any entry changed; the
            // instance records further down are collected only when remapped.
            Map<Long, Long> areaIdMap = formAreaMap.get(dynamicObject.getLong("activity.id"));
            for (DynamicObject area : areaentry) {
                // Example: with the map {100 → 200}, an entry whose areaconf is 100 becomes 200
                // and an entry with 300 stays unchanged.
                long areaconf = area.getLong("areaconf");
                if (areaIdMap.containsKey(areaconf)) {
                    area.set("areaconf", areaIdMap.get(areaconf));
                }
            }
            saveEvalObj.add(dynamicObject);
        }

        QFilter groupIdsQFilter = new QFilter("activity", QCP.in, activitySubDynGroupIds);
        // Indicator groups store their configurations in the indareaconfentry entry and are always
        // saved, like evaluation objects.
        DynamicObject[] indGroup = new IndicatorGroupEntityService().query("activity, indareaconfentry.areaconf", new QFilter[]{groupIdsQFilter});
        List<DynamicObject> groupEvalObj = new LinkedList<>();
        for (DynamicObject dynamicObject : indGroup) {
            DynamicObjectCollection areaentry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
            Map<Long, Long> areaIdMap = formAreaMap.get(dynamicObject.getLong("activity.id"));
            for (DynamicObject area : areaentry) {
                long areaconf = area.getLong("areaconf");
                if (areaIdMap.containsKey(areaconf)) {
                    area.set("areaconf", areaIdMap.get(areaconf));
                }
            }
            groupEvalObj.add(dynamicObject);
        }

//        通用指标域实例 ObjGenAreaIns
        List<DynamicObject> saveObjGenIns = new LinkedList<>();

        // General and add/subtract instances both link to the activity through areaactivity, so
        // this filter is reused for both queries.
        QFilter areaConfQFilter = new QFilter("areaactivity", QCP.in, activitySubDynGroupIds);
        DynamicObject[] genObjIns = new ObjGenAreaInsEntityService().query("id, areaactivity, areaconf", new QFilter[]{areaConfQFilter});
        for (DynamicObject objIn : genObjIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(objIn.getLong("areaactivity"));
            // Here areaconf is read as a reference through its id path, whereas the custom
            // instances below read areaconf directly as a long.
            long areaConf = objIn.getLong("areaconf.id");
            if (areaIdMap.containsKey(areaConf)) {
                objIn.set("areaconf", areaIdMap.get(areaConf));
                saveObjGenIns.add(objIn);
            }
        }

//        加减分域实例
        List<DynamicObject> saveObjSubIns = new LinkedList<>();

        DynamicObject[] addSubObjIns = new ObjAddSubAreaInsEntityService().query("id, areaactivity, areaconf", new QFilter[]{areaConfQFilter});
        for (DynamicObject objIn : addSubObjIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(objIn.getLong("areaactivity"));
            long areaConf = objIn.getLong("areaconf.id");
            if (areaIdMap.containsKey(areaConf)) {
                objIn.set("areaconf", areaIdMap.get(areaConf));
                saveObjSubIns.add(objIn);
            }
        }

//        自定义域实例
        List<DynamicObject> saveObjCustomIns = new LinkedList<>();

        QFilter customAreaConfQFilter = new QFilter("activity", QCP.in, activitySubDynGroupIds);
        // Custom instances link to the activity through the activity field, hence the separate
        // filter.
        DynamicObject[] attachIns = new ObjCustomAreaInsEntityService().query("id, activity, areaconf", new QFilter[]{customAreaConfQFilter});
        for (DynamicObject objIn : attachIns) {
            Map<Long, Long> areaIdMap = formAreaMap.get(objIn.getLong("activity"));
            long areaConf = objIn.getLong("areaconf");
            if (areaIdMap.containsKey(areaConf)) {
                objIn.set("areaconf", areaIdMap.get(areaConf));
                saveObjCustomIns.add(objIn);
            }
        }

        // Saves run in a fixed order: groups, general instances, add/subtract instances, custom
        // instances, then evaluation objects. Nothing is written until every record has been
        // remapped in memory.
        new IndicatorGroupEntityService().save(groupEvalObj.toArray(new DynamicObject[]{}));
        new ObjGenAreaInsEntityService().save(saveObjGenIns.toArray(new DynamicObject[]{}));
        new ObjAddSubAreaInsEntityService().save(saveObjSubIns.toArray(new DynamicObject[]{}));
        new ObjCustomAreaInsEntityService().save(saveObjCustomIns.toArray(new DynamicObject[]{}));
        new ActivityEvaluationObjectEntityService().save(saveEvalObj.toArray(new DynamicObject[]{}));


    }

    /**
     * 检查是否存在指标应用域
     *
     * @param objIds 对象id
     * @return set
     */
    public Set<Long> checkHaveIndicatorArea(List<Long> objIds) {
//        结果集合
        Set<Long> resultSet = new HashSet<>(16);

        // One list and one map per area kind. Each list holds instance ids to load, and each map
        // links an instance id back to its evaluation object. Given objIds, the method returns the
        // objects whose instance has at least one entryentity row.
        List<Long> genAreaIns = new ArrayList<>(16);
        List<Long> genAddSubIns = new ArrayList<>(16);
        List<Long> genAttIns = new ArrayList<>(16);

        Map<Long, Long> genAreaMap = new HashMap<>(16);
        Map<Long, Long> genAddSubMap = new HashMap<>(16);
        Map<Long, Long> genAttMap = new HashMap<>(16);

        QFilter qFilter = new QFilter("id", QCP.in, objIds);
        // Loads each object's area entries together with their registration, instance and
        // configuration references.
        DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[]{qFilter});

        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : areaEntry) {
                DynamicObject areaReg = dynamicObject.getDynamicObject("areareg");
                // Every area entry is expected to carry a registration; its id decides which of
                // the three buckets the instance goes into.
                Long areaRegId = areaReg.getLong("id");
                Long areaIns = dynamicObject.getLong("areains");
                // Only the general, add/subtract and attach registrations are considered; entries
                // of any other registration are ignored.
                if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                    genAreaIns.add(areaIns);
                    // If two objects point at the same instance id, the later object overwrites
                    // the earlier one in the map.
                    genAreaMap.put(areaIns, evalObj.getLong("id"));
                } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                    genAddSubIns.add(areaIns);
                    genAddSubMap.put(areaIns, evalObj.getLong("id"));
                } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                    genAttIns.add(areaIns);
                    genAttMap.put(areaIns, evalObj.getLong("id"));
                }
            }
        }

        // Loading is skipped when there are no ids of this kind, which avoids an empty batch load.
        if (!genAreaIns.isEmpty()) {
            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().loadDynamicObjectArray(genAreaIns.toArray());
            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                DynamicObjectCollection entryEntity = genAreaInsObj.getDynamicObjectCollection("entryentity");
                // An instance counts only when its entryentity has at least one row. Example:
                // object 9 with a general instance holding 2 rows is added, while one with 0 rows
                // is not.
                if (!entryEntity.isEmpty()) {
                    Long insId = genAreaInsObj.getLong("id");
                    Long objId = genAreaMap.get(insId);
                    // Instance ids without a mapped object are skipped, so only known object ids
                    // enter the result.
                    if (objId != null) {
                        resultSet.add(objId);
                    }
                }
            }
        }

        if (!genAddSubIns.isEmpty()) {
            // Same check as for general instances, applied to add/subtract instances with their
            // own id map.
            DynamicObject[] genAddSubInsObjs = new ObjAddSubAreaInsEntityService().loadDynamicObjectArray(genAddSubIns.toArray());
            for (DynamicObject genAddSubInsObj : genAddSubInsObjs) {
                DynamicObjectCollection entryEntity = genAddSubInsObj.getDynamicObjectCollection("entryentity");
                if (!entryEntity.isEmpty()) {
                    Long insId = genAddSubInsObj.getLong("id");
                    Long objId = genAddSubMap.get(insId);
                    if (objId != null) {
                        resultSet.add(objId);
                    }
                }
            }
        }

        if (!genAttIns.isEmpty()) {
            // Attach instances are loaded through the attach-area service, not the custom-area
            // service used by the upgrade path.
            DynamicObject[] attchAreaInsObjs = new ObjAttachAreaInsEntityService().loadDynamicObjectArray(genAttIns.toArray());
            for (DynamicObject attchAreaInsObj : attchAreaInsObjs) {
                DynamicObjectCollection entryEntity = attchAreaInsObj.getDynamicObjectCollection("entryentity");
                if (!entryEntity.isEmpty()) {
                    Long insId = attchAreaInsObj.getLong("id");
                    Long objId = genAttMap.get(insId);
                    if (objId != null) {
                        resultSet.add(objId);
                    }
                }
            }
        }
        // Each object appears once even if several of its instances qualify, since the result is a
        // set.
        return resultSet;
    }
}
