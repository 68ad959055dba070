/*
 * Adds assessment (evaluation) objects to an activity and pre-creates their workflow process
 * instances, and also looks up superiors and user ids for persons. addEvaluationObjects saves the
 * objects in a new transaction, reloads them by id, and passes them to
 * preCreateEvaluationObjectProcessInstance. That method chooses between the indicator-formulation
 * flow and the evaluation flow based on whether the activity has a set-indicator node. Twenty
 * objects or fewer get instances created directly and are saved again. Larger sets produce batch
 * task data that is published as messages. The static maps and helpers are built once in the
 * static initializer and shared by all callers.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.task.StartUpActivityTask;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
    /**
     * Maps an area registration primary key to the entity service that stores that area's
     * instances; the four entries are filled in the static initializer.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);
    private static final String[] CUSTOM_AREA_FIELDS;
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS;
    /**
     * Entity helper bound to the epa_dynamicpermission entity; it is created once and shared, like
     * the other static members.
     */
    private static final HRBaseServiceHelper dynamixcPermitService;
    private static final String SUCCESS = "success";
    private static final String DATA = "data";
    private static final String USER = "user";
    private static final String ENDDATE = "enddate";
    private static final String PMDORG = "pmdorg";

    public DynamicObject getObjGenAreaIns(Object id) {
        return new ObjGenAreaInsEntityService().queryOne(id);
    }

    public DynamicObject loadObjGenAreaIns(Object id) {
        return new ObjGenAreaInsEntityService().loadSingle(id);
    }

    /**
     * Returns the instance held by ServiceFactory rather than a new object, so callers should
     * obtain the service here.
     */
    public static ActivityEvaluationObjectDomainService getInstance() {
        return ServiceFactory.getService(ActivityEvaluationObjectDomainService.class);
    }

    static {
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId(), new ObjGenAreaInsEntityService());
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId(), new ObjAddSubAreaInsEntityService());
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA.getAreaPkId(), new ObjAttachAreaInsEntityService());
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.CUSTOM_AREA.getAreaPkId(), new ObjCustomAreaEntityService());
        // Custom-area field names, kept apart from the attachment-type custom fields in the next
        // array; each field name appears in only one of the two arrays.
        CUSTOM_AREA_FIELDS = new String[]{"customfield1", "customfield2", "customfield3", "customfield5",
                "customfield6", "customfield7", "customfield8"};
        CUSTOM_AREA_ATTACHMENT_FIELDS = new String[]{"customfield4", "customfield9", "customfield10"};
        dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    }

    /**
     * 保存考核对象
     * @param activityEvaluationObject
     */
    public Object[] saveEvaluationObject(DynamicObject[] activityEvaluationObject) {
        return new ActivityEvaluationObjectEntityService().save(activityEvaluationObject);
    }


    /**
     * 保存
     * @param evaluationObjectList
     * @return
     */
    public Object[] saveEvaluationObjectColl(DynamicObjectCollection evaluationObjectList) {
        return new ActivityEvaluationObjectEntityService().save(evaluationObjectList);
    }


    /**
     * 依据人员id查询上级用户id
     * @param personIds
     * @return
     */
    public Map<Long, List<Long>>  getSuperiorUserIdsByPersonIds(List<Long> personIds) {
        // Returns an empty map when the work-role service yields null, so callers never receive
        // null.
        Map<Long, List<Long>> retMap = new HashMap<>(16);
        // 根据人员的id查询上级信息
        IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
        Map<Long, List<Map<String, Object>>> directSuperior = workRoleService.getDirectSuperior(personIds);
        if (directSuperior != null) {
            Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
            List<Long> superiorIds = new ArrayList<>(10);
            // 把上级人员的id从map中取出来
            for(Long personId : personIds) {
                List<Map<String, Object>> superiorList =directSuperior.get(personId);
                if(HRObjectUtils.isEmpty(superiorList)){
                    continue;
                }
                List<Long> superiorListPer = new ArrayList<>(16);
                for (Map<String, Object> superiorInfo : superiorList) {
                    Long superiorId = (Long)superiorInfo.get("person.id");
                    if(HRObjectUtils.isEmpty(superiorId)) {
                        continue;
                    }
                    superiorListPer.add(superiorId);
                    // Collects every superior across all persons into one list so that user ids
                    // can be resolved in a single call further down.
                    superiorIds.add(superiorId);
                }
                personSuperiorMap.put(personId, superiorListPer);
            }

            // Resolves superiors' person ids to user ids in one batch; a superior with no user
            // mapping yields null, so that list position holds null.
            Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(superiorIds);
            for(Map.Entry<Long, List<Long>> personSuperiorEntry : personSuperiorMap.entrySet()){
                List<Long> superiorPerson = personSuperiorEntry.getValue();
                List<Long> superiorUser = new ArrayList<>(10);
                for(Long user :superiorPerson){
                    // Keeps the order of each person's superiors: superiors 10 and 11 with users
                    // 100 and 101 give the list [100, 101].
                    superiorUser.add(superiorUserMap.get(user));
                }
                retMap.put(personSuperiorEntry.getKey(), superiorUser);
            }

        }
        return retMap;
    }


    /**
     * 依据人员id查询上级id
     * @param personIds
     * @return
     */
    public Map<Long, List<Long>> getSuperiorIdsByPersonIds(List<Long> personIds) {
        // 根据人员的id查询上级信息
        IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
        // Makes the same superior lookup as getSuperiorUserIdsByPersonIds but stops at person ids,
        // with no user resolution.
        Map<Long, List<Map<String, Object>>> directSuperior = workRoleService.getDirectSuperior(personIds);
        Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
        if (directSuperior != null) {
            // 把上级人员的id从map中取出来
            for (Long personId : personIds) {
                List<Map<String, Object>> superiorList = directSuperior.get(personId);
                if (HRObjectUtils.isEmpty(superiorList)) {
                    continue;
                }
                List<Long> superiorListPer = new ArrayList<>(16);
                for (Map<String, Object> superiorInfo : superiorList) {
                    Long superiorId = (Long) superiorInfo.get("person.id");
                    if (HRObjectUtils.isEmpty(superiorId)) {
                        continue;
                    }
                    superiorListPer.add(superiorId);
                }
                // A person whose superior entries all lack a person.id still gets an entry, mapped
                // to an empty list.
                personSuperiorMap.put(personId, superiorListPer);
            }
        }
        return personSuperiorMap;
    }

    /**
     * 依据人员id查询用户id
     * @param personIds
     * @return
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        // The person service takes its ids under the key "person", and its reply carries a success
        // flag and a data map keyed by person id.
        personIdMap.put("person", personIds);
        IHRPIPersonService personService = new HRPIPersonService();
        Map<String, Object> userIdByPersonInfo = personService.getUserIdByPersonInfo(personIdMap);

        Boolean success = (Boolean)userIdByPersonInfo.get(SUCCESS);
        // On a false flag the method returns an empty map and does not read the data.
        if(success) {
            Map<Long, Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get(DATA);
            for (Long personId : personIds) {
                // Each data entry is a map whose "user" key holds the user id; persons with no
                // entry are left out of the result.
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get(USER);
                    retMap.put(personId, userId);
                }
            }
        }
        return retMap;
    }

    public DynamicObject[] filterJoinAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        // Keeps only the joining objects that comparePeriod accepts against the activity's
        // assessment period; the input array itself is not changed.
        return Arrays.stream(joinInAssessObjectLists).filter(joinInAssessObject -> comparePeriod(joinInAssessObject, activityDynObj)).toArray(DynamicObject[]::new);
    }

    /**
     * Decides whether a joining object's tenure and cycle range fit the activity's period; blank
     * period or cycle strings reject the object at once.
     */
    private boolean comparePeriod(DynamicObject joinInAssessObject, DynamicObject activityDynObj) {
        try {
            // 考核期间
            String period = activityDynObj.getString("period");
            // 开始年度期间
            String startCycle = joinInAssessObject.getString("startcycle");
            // 结束年度期间
            String endCycle = joinInAssessObject.getString("endcycle");
            if (HRStringUtils.isEmpty(period) || HRStringUtils.isEmpty(startCycle) ||HRStringUtils.isEmpty(endCycle)) {
                return false;
            }
            // Dates are truncated to the day, so time-of-day parts do not affect the overlap
            // checks below.
            Date periodStartDate = HRDateTimeUtils.truncateDate(activityDynObj.getDate("periodstartdate"));
            Date periodEndDate = HRDateTimeUtils.truncateDate(activityDynObj.getDate("periodenddate"));
            DynamicObject perFile = joinInAssessObject.getDynamicObject("perfile");
            // 在任期间开始
            Date startDate = HRDateTimeUtils.truncateDate(perFile.getDate("startdate"));
            // 在任期间结束
            Date endDate = HRDateTimeUtils.truncateDate(perFile.getDate(ENDDATE));
            // 在任期间开始日期晚于考核期间结束
            if (HRDateTimeUtils.dayAfter(startDate,periodEndDate)) {
               return false;
            }
            // 在任期间结束日期早于考核期间开始
            else if (HRDateTimeUtils.dayBefore(endDate,periodStartDate)) {
               return false;
            }
            // 在任期间开始日期早于考核期间结束，在任期间结束日期晚于考核期间开始
            else {
               // Period and cycle strings are read as a four-digit year, then everything from
               // index 5 onward as the month part.
               String periodYear = period.substring(0, 4);
               String startCycleYear = startCycle.substring(0,4);
               String endCycleYear = endCycle.substring(0,4);

               // 如果年度期间不在开始年度期间和结束年度期间范围内则直接返回
               String periodMonth = period.substring(5);
               String startCycleMonth = startCycle.substring(5);
               String endCycleMonth = endCycle.substring(5);

               if ((Integer.parseInt(startCycleYear) > Integer.parseInt(periodYear) || Integer.parseInt(periodYear) > Integer.parseInt(endCycleYear))) {
                   return true;
               }
               // A five-character period has no month part after index 5, so the month comparison
               // is skipped.
               if (period.length() == 5){
                   return true;
               }
               // Inclusive month range check: with start month 3 and end month 9, a period month
               // of 6 passes and 10 fails.
               return Integer.parseInt(startCycleMonth) <= Integer.parseInt(periodMonth) && Integer.parseInt(periodMonth) <= Integer.parseInt(endCycleMonth);
            }
        } catch (NumberFormatException e) {
            LOG.error(e);
            return true;
        }
    }
    /**
     * 保存考核对象并预创建流程实例
     *
     * @param assessObjectDynObjArr 需要保存的考核对象
     * @param activityDynObj        考核活动
     * @param task                  正常启动或重启活动任务
     */
    public void addEvaluationObjects(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, StartUpActivityTask task) {
        DynamicObject[] evaluationObjectArr = null;
        // Objects are saved in their own new transaction, so the save commits or rolls back apart
        // from any caller transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                evaluationObjectArr = addEvaluationObjectsNoTX(assessObjectDynObjArr, activityDynObj, task);
            } catch (Exception e) {
                LOG.error(e);
                // Marks the transaction for rollback before rethrowing, so that no partial save
                // commits and the caller still sees the failure.
                txHandle.markRollback();
                throw e;
            }

        }
        // Runs after the save transaction has closed, so a failure here can no longer undo the
        // saved objects.
        try {
            if (null != evaluationObjectArr) {
                // 预创建流程实例
                DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
                // Default workflow versions keyed by workflow type are read from the activity's
                // perf-workflow entries; they are used when an object has no flow of its own.
                Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
                List<Long> evaluationObjIdList = Arrays.stream(evaluationObjectArr).map(evaluationObject -> {
                    return evaluationObject.getLong("id");
                }).collect(Collectors.toList());
                // 获取考核对象
                DynamicObject[] evaluationObjectSavedArr = getEvaluationObjectByIdList(evaluationObjIdList);
                // 获取预创建流程结果
                List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
                batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);
                // The threshold of 20 matches the one in preCreateEvaluationObjectProcessInstance:
                // at or below it, instance ids were set on the objects and are saved here.
                if(evaluationObjectSavedArr.length <= 20) {
                    // 不超过20条  添加考核对象-更新流程实例
                    saveEvaluationObject(evaluationObjectSavedArr);
                }
                // Above 20, instances are not created inline. Each batch result is published with
                // its task ids and task type, so 25 objects lead to one publish for the flow type
                // chosen.
                if (evaluationObjectSavedArr.length > 20) {
                    for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                        StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
                    }
                }
            }
        } catch (Exception e) {
            // 预创建流程实例失败,不影响当前新增考核对象
            LOG.error("【OPMC】-addEvaluationObjects preCreateEvaluationObjectProcessInstance error", e);
        }
    }

    /**
     * 设置考核对象id
     * @param needSaveEvaluationObjectList
     */
    private void setEvaluationObjectId(final List<DynamicObject> needSaveEvaluationObjectList) {
        // Fetches all ids in one call and assigns them by list position, so the ids follow the
        // list order.
        long[] evaluationObjectIdArr = DB.genGlobalLongIds(needSaveEvaluationObjectList.size());
        for (int i = 0; i < needSaveEvaluationObjectList.size(); i++) {
            DynamicObject evaluationObjectDnyObj = needSaveEvaluationObjectList.get(i);
            evaluationObjectDnyObj.set("id", evaluationObjectIdArr[i]);
        }
    }

    /**
     * 预创建流程实例
     * @param evaluationObjectArr
     * @return
     */
    private List<BatchFlowTaskResultBo> preCreateEvaluationObjectProcessInstance(DynamicObject[] evaluationObjectArr, Map<String, Long> defaultWorkFlow) {
        // Builds flow-run records per object and either creates instances directly (20 or fewer)
        // or produces batch task data. Only the second case adds to the returned list.
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList =new ArrayList<>(10);
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);

        List<Long> schemeIdList = new ArrayList<>(10);
        List<Long> exceteSchemeIdList = new ArrayList<>(10);
        // Collects scheme and execute-scheme ids from each object's activity so that both can be
        // fetched in one query each; null objects and activities are skipped.
        for (DynamicObject activityEvaluationObject : evaluationObjectArr) {
            if (activityEvaluationObject != null) {
                DynamicObject activityDy = activityEvaluationObject.getDynamicObject("activity");
                if(activityDy != null){
                    schemeIdList.add(activityDy.getLong("scheme.id"));
                    exceteSchemeIdList.add(activityDy.getLong("executescheme.id"));
                }

            }

        }

        Map<Long,DynamicObject> schemeMap =  new HashMap<>(16);
        Map<Long,DynamicObject> executeSchemeMap =  new HashMap<>(16);

        // Schemes are indexed by id so that each build call can look up its scheme without another
        // query.
        DynamicObject[] schemeDys = new AssessSchemeApplicationService().querySchemeByIds(schemeIdList);
        if(schemeDys != null ){
            for(DynamicObject schemeDy : schemeDys){
                if(schemeDy != null){
                    schemeMap.put(schemeDy.getLong("id"), schemeDy);
                }

            }
        }
        ExecuteSchemeEntityService executeSchemeEntityService = new ExecuteSchemeEntityService();
        //根据执行方案id获取
        QFilter filter = new QFilter("id", "in", exceteSchemeIdList);
        // Only the id and its perf-workflow id are loaded for execute schemes, since that is all
        // the maps pass on.
        String selectFields = "id,perfworkflow.id";
        DynamicObject[] executeSchemeDys = executeSchemeEntityService.query(selectFields, new QFilter[]{filter});
        if(executeSchemeDys != null ){
            for(DynamicObject executeScheme : executeSchemeDys){
                if(executeScheme != null){
                    executeSchemeMap.put(executeScheme.getLong("id"), executeScheme);
                }

            }
        }

        //判断是否存在设置指标环节
        boolean hasIndicatorNode = true;
        if(null != evaluationObjectArr && evaluationObjectArr.length > 0){
            Long activityId = evaluationObjectArr[0].getLong("activity.id");
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        }
        FlowRuProcBo flowRuProcBo = null;
        // The same map goes to every build call, so anything EvalObjUtils records in it carries
        // over from one object to the next.
        Map<String,String> settingModeMap =  new HashMap<>(16);
        // Every object is visited once per default workflow type, but only the types "1" and "2"
        // produce records, and only one of them applies, depending on hasIndicatorNode.
        for (Map.Entry<String, Long> workFlow : defaultWorkFlow.entrySet()) {
            long workFlowVid = workFlow.getValue();
            String workFlowType =workFlow.getKey();


            for (DynamicObject activityEvaluationObject : evaluationObjectArr) {
                // Type "1" with an indicator node: the object's own formulateflow wins over the
                // default version.
                if(hasIndicatorNode && "1".equals(workFlowType)){
                            if(activityEvaluationObject.get("formulateflow")!= null){
                                // formulateflow may hold a bare id or a referenced object, so the
                                // id is taken from whichever form is present.
                                if(activityEvaluationObject.get("formulateflow") instanceof Long){
                                    flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getLong("formulateflow"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                                }else{
                                    flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getDynamicObject("formulateflow").getLong("id"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                                }
                            }else {
                                flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, workFlowVid, workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                            }


                            formulatFlowRuProcBoList.add(flowRuProcBo);
                }else   {
                    // Type "2" is used only without an indicator node, with the same preference
                    // for the object's own evalflow and the same id-or-object handling.
                    if (!hasIndicatorNode && "2".equals(workFlowType) ) {
                        //只有当前没有设定指标环节时，才需要绑定评价流程
                        if(activityEvaluationObject.get("evalflow")!= null){
                            if(activityEvaluationObject.get("evalflow") instanceof Long){
                                flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getLong("evalflow"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                            }else{
                                flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getDynamicObject("evalflow").getLong("id"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                            }
                        }else {
                            flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, workFlowVid, workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                        }
                        evalFlowRuProcBoList.add(flowRuProcBo);
                    }
                }
            }
        }

        // 考核对象不超过20条时直接预创建流程实例，超过20条时生成批量任务数据
        FlowRuProcBatchDomainService procBatchDomainService;
        // At 20 or fewer objects, instances are created in the current context and their ids are
        // written onto the objects, which the caller then saves.
        if(evaluationObjectArr.length <= 20){
            //设指标环节
            if(hasIndicatorNode){
                procBatchDomainService=new FlowRuProcBatchDomainService();
                CommonResultBo indicatorResultBo = procBatchDomainService.preCreateProcessInstanceNoTx(formulatFlowRuProcBoList, null);
                Map<Long, Long> indicatorResMap = indicatorResultBo.getResultMap();
                for(DynamicObject evaObj  : evaluationObjectArr){
                    // Instance ids are matched to objects by the object's id; the value is set
                    // even when the result map has no entry for that object.
                    evaObj.set("formulateflowins", indicatorResMap.get(evaObj.getLong("id")));
                }
            }else {
                // 不存在指标制定环节,执行评价流程
                procBatchDomainService=new FlowRuProcBatchDomainService();
                CommonResultBo evaResultBo = procBatchDomainService.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
                Map<Long, Long> evaResMap = evaResultBo.getResultMap();
                for(DynamicObject evaObj  : evaluationObjectArr){
                    // The evaluation branch writes evalflowins only when the result map exists and
                    // has an id for that object.
                    if(null != evaResMap && null != evaResMap.get(evaObj.getLong("id"))){
                        evaObj.set("evalflowins", evaResMap.get(evaObj.getLong("id")));
                    }
                }
            }
        }else {

            if (hasIndicatorNode) {
                //设指标环节
                BatchFlowTaskResultBo formulateResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(formulatFlowRuProcBoList, TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue());
                formulateResultBo.setTaskType(TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue());
                batchFlowTaskResultBoList.add(formulateResultBo);
            } else {
                //不存在设指标环节，评价环节
                BatchFlowTaskResultBo evalResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(evalFlowRuProcBoList, TaskTypeEnum.EVAL_PRE_INSTANTIATION.getValue());
                evalResultBo.setTaskType(TaskTypeEnum.EVAL_PRE_INSTANTIATION.getValue());
                batchFlowTaskResultBoList.add(evalResultBo);
            }
        }


        // Empty in the direct-creation case; in the batch case it holds the single result for the
        // flow type chosen.
        return batchFlowTaskResultBoList;
    }

}
