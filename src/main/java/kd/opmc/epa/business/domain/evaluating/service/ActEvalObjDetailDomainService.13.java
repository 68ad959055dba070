/*
 * Reads and rewrites performance-evaluation records tied to workflow tasks. It groups task
 * indicators by task, expands a batch task into the sibling tasks that share its handler, activity
 * and role, resolves person ids to enabled user ids, and rebuilds area and indicator evaluation
 * records. The two writing paths, updateEvalRecordForAdjustEvalPer and saveMergeGenAreaRecord,
 * each open one transaction with TX.required and close it in finally. Each marks its transaction
 * for rollback when a step throws, so its deletes and saves commit or roll back together. Every
 * entity service is created inside the call that uses it, so the class keeps no state beyond its
 * logger.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;

/**
 * Stateless service: each public method can be called on its own and builds its own filters and
 * entity services.
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

    /**
     * @param crossIndMap 任务指标
     */
    private void updateGenIndRecordCanEditOfCross(Map<Long,List<Long>> crossIndMap){
        // For each task, sets iscanedit to true on the indicator evaluation records that belong to
        // that task and to one of its listed indicators, then writes them back in one update per
        // task. Entries with a null key, a null list or an empty list are skipped, so no query is
        // issued for them.
        Iterator<Map.Entry<Long, List<Long>>>  entryIterator = crossIndMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if (next == null) {
                continue;
            }
            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();
            if(taskId == null || indicatorIds == null || indicatorIds.isEmpty()){
                continue;
            }
            QFilter filter = new QFilter("flowrutask", "=",taskId);
            filter.and(new QFilter("indicator", "in",indicatorIds));
            ObjGenEvalRecordEntityService objGenEvalRecordEntityService = new ObjGenEvalRecordEntityService();
            // Only id and iscanedit are loaded, which is enough for the update below to change the
            // flag.
            DynamicObject[] dynamicObjects = objGenEvalRecordEntityService.query("id,iscanedit", new QFilter[]{filter});
            if(dynamicObjects != null && dynamicObjects.length > 0 ){
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject != null) {
                        dynamicObject.set("iscanedit", true);
                    }
                }
                objGenEvalRecordEntityService.update(dynamicObjects);
            }
        }
    }

    /**
     * 根据任务查询指标
     */
    public Map<Long,List<Long>> queryTaskIndicators(List<Long> taskIdList,Long areaInsId){
        // Groups the rows returned for the tasks within one area instance by task id. Each row
        // carries one indicator entry, so rows (7,100), (7,101), (8,100) become {7: [100, 101], 8:
        // [100]}. Indicator ids are appended in row order and repeats are kept.
        Map<Long,List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators = new FlowRuSecondDomainService().queryTaskIndicators(taskIdList,areaInsId);
        if(taskIndicators != null){
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    // Reuses the task's existing list when there is one; the put below then only
                    // re-stores the same list, and for a new task it registers the fresh list.
                    List<Long> indList =
                            taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }

    /**
     * Same grouping as the overload above, but the delegate query is not narrowed to an area
     * instance.
     */
    public Map<Long,List<Long>> queryTaskIndicators(List<Long> taskIdList){
        Map<Long,List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators = new FlowRuSecondDomainService().queryTaskIndicators(taskIdList);
        if(taskIndicators != null){
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    List<Long> indList =
                        taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }

    /**
     * 获取批量任务-任务列表
     * @param taskId 批量任务ID
     * @return 任务信息列表
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // 批量任务查询
        BatchTaskmapEntityService batchTaskService = new BatchTaskmapEntityService();
        // If the id names a batch task, it is swapped for the first task mapped to that batch;
        // when the query returns nothing, the id is used as a plain task id.
        DynamicObject[] batchTaskDyns = batchTaskService.queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        // 待评价信息收集
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        // 根据ID查询待评价信息集合
        DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        // An unknown task yields an empty list rather than null.
        if (null == taskDyo) {
            return taskListMap;
        }
        // 查询条件拼接
        QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        taskFilter.and("flowrurole.flowdefrole.id", "=",taskDyo.getLong("flowrurole.flowdefrole.id"));
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            // Each task becomes a map with fixed keys that callers read by name; indicatorColl
            // holds the task's entryentity collection object itself.
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    /**
     * 根据流程实例查询
     *
     * @param evalflowinsId 流程实例ID
     * @return 活动评价对象
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        // Matches an evaluation object whose evaluation flow instance or formulation flow instance
        // equals the id, so one id can look up either kind. The person and area entry fields are
        // loaded with it.
        QFilter filter = new QFilter("evalflowins", "=", evalflowinsId);
        filter.or(new QFilter("formulateflowins", "=", evalflowinsId));
        return new ActivityEvaluationObjectEntityService().queryOne(
            "id, person.id, areaentry, areaentry.areareg, areaentry.areains, areaentry.areaconf",
            new QFilter[] {filter});
    }
    /**
     * 获取用户id
     * @param personIds 人员id
     * @return 用户id
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds){
        // Resolves persons to users in two passes. The first collects the user ids so their
        // enablement can be fetched in one batch; the second keeps only persons whose user is
        // enabled. Example: person 1 maps to user 10 (enabled), person 2 to user 20 (forbidden),
        // and person 3 has no user, so the result is {1: 10}.
        Map<Long,Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person",personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        // A failure of the HR person service is logged and not rethrown; the response map stays
        // empty and an empty result is returned.
        try{
            IHRPIPersonService personService = new HRPIPersonService();
            userIdByPersonInfo = personService.getUserIdByPersonInfo(personIdMap);
        }catch(Exception e){
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
            LOG.error(e);
        }
        if(userIdByPersonInfo.isEmpty()){
            return retMap;
        }
        // The response carries a success flag and, under data, a map from person id to a map whose
        // user key holds the user id.
        Boolean success = (Boolean)userIdByPersonInfo.get("success");
        if(success){
            Map<Long,Object> userInfo = (Map)userIdByPersonInfo.get("data");
            List<Long> userIds = new ArrayList<>(personIds.size());
            for(Long personId : personIds){
                Map<String,Long> user = (Map)userInfo.get(personId);
                if(user != null){
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);

            for(Long personId : personIds){
                Map<String,Long> user = (Map)userInfo.get(personId);
                if(user != null){
                    Long userId = user.get("user");
                    // Users missing from the enablement map count as disabled.
                    if(userIsEnableMap.getOrDefault(userId,false))
                        retMap.put(personId,userId);
                }
            }
        }

        return retMap;
    }
    private Map<Long, Boolean>  batchQueryUserIsEnable(List<Long> userIds){

        // Loads id, isforbidden and enable for all users at once. A user counts as enabled only
        // when isforbidden is false and enable equals the string "1". An empty result gives an
        // empty map, which leaves every person out of the caller's result.
        List<Map<String, Object>> userInfo =
            SysUserServiceHelper.getSysUserInfo(userIds, new String[] {"id", "isforbidden", "enable"});
        Map<Long,Boolean> ret = new HashMap<>(16);
        if(CollectionUtils.isEmpty(userInfo)){
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            ret.put((Long)user.get("id"),!((Boolean)user.get("isforbidden")) && "1".equals(user.get("enable")));
        }
        return ret;
    }
    /**
     * @param idList 单个指标评级结果id
     */
    public void delGenIndEvaRecordByIds(List<Long> idList){
        // Deletes indicator evaluation records by primary key, passing each id in the list as an
        // array element.
        new ObjGenEvalRecordEntityService().delete(idList.toArray());
    }

    /**
     * 调整任务负责人熟悉重新计算总得分
     * @param taskIndicatorMap 要调整的任务以及指标
     */
    public void updateEvalRecordForAdjustEvalPer(Map<Long,List<Long>> taskIndicatorMap) {
        // Recomputes the area records of the given tasks, then deletes the indicator evaluation
        // records of the listed indicators, both inside one transaction.
        if(taskIndicatorMap == null || taskIndicatorMap.isEmpty()){
            return;
        }
        Set<Long>taskIdSet = taskIndicatorMap.keySet();
        QFilter taskFilter = new QFilter("flowrutask", "in",taskIdSet);
        ObjGenAreaRecordEntityService OBJ_GEN_AREA_RECORD_ENTITY_SERVICE = new ObjGenAreaRecordEntityService();
        DynamicObject[] updateEvalRecord = OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.query(
            "id,activity,flowrutask ,area, ssr, ssrec, modifytime, actevalobj, modifier, entryentity.soe, entryentity.adjustval, entryentity.indicator,entryentity.indflowrutask",
            new QFilter[]{taskFilter});
        // When no area record exists for these tasks, the method returns before the transaction,
        // so no indicator record is deleted either.
        if(updateEvalRecord == null || updateEvalRecord.length <= 0){
            return;
        }
        // Maps each area id to its assessment form through the record's activity. This map and the
        // task indicators feed calculateGenSsrForAdjust, whose returned records are saved below.
        Map<Long,DynamicObject> instanceIdFormMap = getInstanceIdFormMap(updateEvalRecord);
        List<DynamicObject> genAreaRecordList =
                calculateGenSsrForAdjust(updateEvalRecord, instanceIdFormMap,taskIndicatorMap);
        // The save and the per-task deletes share this transaction. An exception marks it for
        // rollback so that neither is kept, and finally closes the handle in every case.
        TXHandle txHandle = TX.required();
        try{
            if(genAreaRecordList != null && !genAreaRecordList.isEmpty()){
                DynamicObject[] updates = new DynamicObject[genAreaRecordList.size()];
                updates = genAreaRecordList.toArray(updates);
                new ObjGenAreaRecordEntityService().save(updates);
            }
            Set<Map.Entry<Long, List<Long>>> entrySet = taskIndicatorMap.entrySet();
            for (Map.Entry<Long, List<Long>> entry : entrySet) {
                if (entry == null) {
                    continue;
                }
                Long taskID = entry.getKey();
                List<Long> inds = entry.getValue();
                if(taskID == null || inds == null || inds.isEmpty()){
                    continue;
                }
                // Each task's delete is limited to its own listed indicators, so other indicator
                // records of the same task survive.
                QFilter filter = new QFilter("flowrutask","=",taskID);
                filter.and(new QFilter("indicator","in",inds));
                LOG.info("adjust person indicator delete filter：{}",filter.toString());
                new ObjGenEvalRecordEntityService().deleteByFilter(new QFilter[]{filter});
            }
        }catch (Exception ex){
            LOG.error("adjust person indicator error ",ex);
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
    }

    private Map<Long,DynamicObject> getInstanceIdFormMap(DynamicObject[] updateEvalRecord){
        // Maps each area to its record's activity; when several records share an area, the last
        // one read wins.
        Map<Long, Long> areaActivityMap = new HashMap<>(16);
        for (DynamicObject genAreaRecord : updateEvalRecord) {
            if (genAreaRecord != null) {
                long areaID = genAreaRecord.getLong("area.id");
                long activityID = genAreaRecord.getLong("activity");
                areaActivityMap.put(areaID, activityID);
            }
        }
        // Activities are loaded once for all distinct activity ids, and their assessment forms
        // once for all distinct form ids, rather than with a query per record.
        Set<Long> activityIdSet = getActivityIdSet(updateEvalRecord);
        AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE  = new AssessActivityEntityService();
        DynamicObject[] activitys =
            ASSESS_ACTIVITY_ENTITY_SERVICE.queryOriginalArray("id,assessform.id", new QFilter("id","in",activityIdSet).toArray());
        Map<Long, Long> actvityFormMap = getActvityFormMap(activitys);
        DynamicObject[] accessForms = getAccessForm(activitys);
        Map<Long, DynamicObject> formMap = getFormMap(accessForms);

        Map<Long,DynamicObject> instanceIdFormMap = new HashMap<>(16);
        // Chains area, then activity, then form id, then form object. An area whose activity or
        // form was not found still gets an entry, with a null value, because the map lookup
        // returns null for a missing id. Example: area 5 in activity 9, whose form is 3, maps to
        // form object 3.
        for (Map.Entry<Long, Long> entry : areaActivityMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Long activityID = entry.getValue();
            if(actvityFormMap != null){
                Long formId = actvityFormMap.get(activityID);
                if(formMap != null){
                    instanceIdFormMap.put(entry.getKey(), formMap.get(formId));
                }
            }
        }
        return instanceIdFormMap;
    }

    private Map<Long,DynamicObject> getFormMap(DynamicObject[] accessForms){
        Map<Long,DynamicObject> accessFormMap = new HashMap<>(16);
        // Indexes the loaded forms by id for the lookup in getInstanceIdFormMap; null elements are
        // skipped.
        for (DynamicObject accessForm : accessForms) {
            if (accessForm != null) {
                accessFormMap.put(accessForm.getLong("id"), accessForm);
            }
        }
        return accessFormMap;
    }

    private static Map<Long,Long> getActvityFormMap(DynamicObject[] activitys){
        Map<Long,Long> actvityFormMap = new HashMap<>(16);
        if(activitys != null){
            for (DynamicObject activity : activitys) {
                if (activity != null) {
                    // Keyed by activity id, with the form id read from the activity's assessform
                    // reference.
                    long actvityId = activity.getLong("id");
                    long assessFormId = activity.getLong("assessform.id");
                    actvityFormMap.put(actvityId, assessFormId);
                }
            }
        }
        return actvityFormMap;
    }

    private DynamicObject[] getAccessForm(DynamicObject[] activitys) {

        // The set removes repeated form ids when many activities share a form, so the in filter
        // lists each id once. The fields loaded are the form's scoring settings, such as
        // calculation way, accuracy and score limits.
        Set<Long> assessFormIds = new HashSet<>(16);
        if(activitys != null){
            for(DynamicObject activity: activitys){
                if(activity != null){
                    assessFormIds.add(activity.getLong("assessform.id"));
                }
            }
        }
        DynamicObject[] assessForms =  new AssessFormEntityService().query(
            "scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
            new QFilter("id", "in",assessFormIds).toArray());
        return assessForms;
    }

    private Set<Long> getActivityIdSet(DynamicObject[] updateEvalRecord){
        // Distinct activity ids of the records, used as the in filter for the activity query.
        Set<Long> actitviIds = new HashSet<>(16);
        for (DynamicObject evalRecord : updateEvalRecord) {
            if (evalRecord != null) {
                actitviIds.add(evalRecord.getLong("activity"));
            }
        }
        return actitviIds;
    }

    /***
     * 查询任务详情信息
     * @param taskIdList
     * @return
     */
    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIdList) {
        // Indexes each loaded task by id to a map holding its own id and its node, process and
        // role ids, under the keys that saveMergeGenAreaRecord copies onto rebuilt area records.
        Map<Long, Map<String, Object>> taskMap = new HashMap<>(16);
        DynamicObject[] taskObjs = new FlowRuTaskEntityService().queryTaskByPks(taskIdList);
        for (DynamicObject taskItem : taskObjs) {
            Map<String, Object> taskItemMap = new HashMap<>(16);
            Long taskId = taskItem.getLong("id");
            taskItemMap.put("flowrutask", taskId);

            Long flowrunodeId = taskItem.getLong("flowrunode.id");
            taskItemMap.put("flowrunode", flowrunodeId);

            Long flowruprocId = taskItem.getLong("flowruproc.id");
            taskItemMap.put("flowruproc", flowruprocId);

            Long flowruroleId = taskItem.getLong("flowrurole.id");
            taskItemMap.put("flowrurole", flowruroleId);


            taskMap.put(taskId, taskItemMap);
        }
        return taskMap;
    }

    /***
     * 合并，删除原来的进行重新生成
     * @param genAreaRecordObj
     * @param scoreCalcWay
     */
    public void saveMergeGenAreaRecord(DynamicObject genAreaRecordObj, String scoreCalcWay){
        // Null input does nothing. Each entry of the record names its task through indflowrutask;
        // the method splits the entries by that task and writes one fresh area record per task.
        if(genAreaRecordObj != null){
            DynamicObjectCollection genAreaObjColls = new DynamicObjectCollection();
            BigDecimal ssr = genAreaRecordObj.getBigDecimal("ssr");
            BigDecimal ssrec = genAreaRecordObj.getBigDecimal("ssrec");
            Long areaInsId = genAreaRecordObj.getLong("area.id");
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObjectCollection evalRecords = genAreaRecordObj.getDynamicObjectCollection("entryentity");
            // Distinct task ids across all entries; they scope both deletes and the task lookup.
            Set<Long> taskIds = evalRecords.stream().map(obj -> {
                return obj.getLong("indflowrutask");
            }).collect(Collectors.toSet());

            List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
            // Task node, process and role ids are fetched before the transaction opens and are
            // reused for every rebuilt record.
            Map<Long, Map<String, Object>> taskFlowMap = queryTaskMap(taskIdList);

            Long userId = RequestContext.get().getCurrUserId();
            Date currentDate = new Date();
            // The deletes and the final save run in one transaction. An exception marks it for
            // rollback, so the deletes are undone along with the save, and finally closes the
            // handle.
            TXHandle txHandle = TX.required();
            ObjGenEvalRecordEntityService OBJ_GEN_EVAL_RECORD_ENTITY_SERVICE = new ObjGenEvalRecordEntityService();
            ObjGenAreaRecordEntityService OBJ_GEN_AREA_RECORD_ENTITY_SERVICE = new ObjGenAreaRecordEntityService();
            try{
                // Existing area records and indicator records of these tasks in this area are
                // removed first, because the rebuilt records replace them rather than update them.
                QFilter genAreaRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genAreaRecordFilter.and(new QFilter("area", "=",areaInsId));
                //删除以前生成的数据
                OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genAreaRecordFilter});

                QFilter genEvalRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genEvalRecordFilter.and(new QFilter("area", "=", areaInsId));
                OBJ_GEN_EVAL_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genEvalRecordFilter});

                Map<Long, List<DynamicObject>> genEvalGroupRecords =
                    evalRecords.stream().collect(Collectors.groupingBy(obj -> {
                        return obj.getLong("indflowrutask");
                    }));
                //重新进行保存
                //查询权重
                List<Long> indicatorIdList = evalRecords.stream().map(obj -> {
                    return obj.getLong("indicator.id");
                }).collect(Collectors.toList());
                QFilter indicatorFilter = new QFilter("id","in", indicatorIdList);
                DynamicObject[] indicatorObjs = new ObjGenAreaIndicatorEntityService().queryOriginalArray("id, weight", new QFilter[]{indicatorFilter});
                Map<Long, DynamicObject> indicatorMap = Arrays.stream(indicatorObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
                for (Map.Entry<Long, List<DynamicObject>> genEvalGroupRecord : genEvalGroupRecords.entrySet()) {
                    Long taskId = genEvalGroupRecord.getKey();
                    List<DynamicObject> evalRecordList = genEvalGroupRecord.getValue();
                    // Per task, WEIGHT sums the weights of the task's indicators, and any other
                    // calculation way sums the entries' soe values; a null counts as zero in both.
                    BigDecimal item_ssr = BigDecimal.ZERO;
                    //百分制 权重累加
                    BigDecimal item_weight = BigDecimal.ZERO;
                    DynamicObjectCollection entrys = new DynamicObjectCollection();
                    Map<String, Object> taskFlowObj = taskFlowMap.get(taskId);
                    for(DynamicObject evalObj: evalRecordList){
                        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                            Long indicatorId = evalObj.getLong("indicator.id");
                            DynamicObject indObj = indicatorMap.get(indicatorId);
                            BigDecimal weight = indObj.getBigDecimal("weight");
                            item_weight = item_weight.add(weight != null ? weight : BigDecimal.ZERO);
                        } else {
                            item_ssr = item_ssr.add(evalObj.getBigDecimal("soe") != null ? evalObj.getBigDecimal("soe") : BigDecimal.ZERO);
                        }
                        // Each entry is cloned and stamped with the current user as creator and
                        // modifier and with fresh timestamps, so the saved entries are new copies.
                        DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
                        newEvalObj.set("indcreator", userId);
                        newEvalObj.set("indcreatetime", new Date());
                        newEvalObj.set("indmodifier", userId);
                        newEvalObj.set("indmodifytime", new Date());
                        entrys.add(newEvalObj);
                    }
                    // The source record is cloned once per task and given that task's flow node,
                    // role and process from taskFlowMap.
                    DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(genAreaRecordObj);
                    newAreaRecordObj.set("flowrutask", taskId);
                    newAreaRecordObj.set("flowrunode", taskFlowObj.get("flowrunode"));
                    newAreaRecordObj.set("flowrurole", taskFlowObj.get("flowrurole"));
                    newAreaRecordObj.set("flowruproc", taskFlowObj.get("flowruproc"));
                    // Under WEIGHT the score is the source ssr scaled by the summed weight
                    // percent, rounded half up to 10 places: ssr 90 with weights 30 and 20 gives
                    // 90 × 50 / 100 = 45. Otherwise it is the summed soe; for example, 40 and null
                    // give 40.
                    newAreaRecordObj.set("ssr", ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) ? ssr.multiply(item_weight).divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP) : item_ssr);
                    // ssrec takes item_ssr, which only the non-weight branch adds to.
                    newAreaRecordObj.set("ssrec", item_ssr);
                    newAreaRecordObj.set("creator", userId);
                    newAreaRecordObj.set("createtime", new Date());
                    newAreaRecordObj.set("modifier", userId);
                    newAreaRecordObj.set("modifytime", new Date());
                    newAreaRecordObj.set("entryentity", entrys);
                    genAreaObjColls.add(newAreaRecordObj);
                }
                // All rebuilt records are saved together at the end, after both deletes.
                OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.save(genAreaObjColls);
            }catch (Exception ex){
                txHandle.markRollback();
            }finally {
                txHandle.close();
            }
        }
    }
}
