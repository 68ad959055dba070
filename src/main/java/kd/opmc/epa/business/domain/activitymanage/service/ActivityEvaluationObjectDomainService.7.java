/*
 * Handles the indicator stage of evaluation objects in an assessment activity: checking whether
 * indicators may be submitted, releasing indicators, and checking required indicator fields. The
 * submission check reads the assessment form of the first object's activity and uses its score
 * calculation way to pick the sum check, the capped-weight check or the plain weight check.
 * Releasing indicators moves each object to the target-formulated node and saves an activity
 * record for it. It builds one workflow request per object and, only if the activity has an
 * evaluation node, creates the process instances in one batch and stores their ids before saving
 * the objects. The required-field check walks an object's area entries, finds each area's required
 * fields in a caller-filled map, and queries that area's indicator rows for empty values.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 考核活动（参与活动相关对象、指标操作类）
 **/
public class ActivityEvaluationObjectDomainService {
    
    /**
     * Shared logger; finishIndicator logs each object id before and after each step, so a failure
     * can be traced to a single object.
     */
    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);


    /**
     * 检测评估对象是否可提交--所有
     *
     * @param objIds 评估对象id
     */
    public List<String> checkSurpassSubmitIndicator(List<Long> objIds) {
        // Loads the evaluation objects by id and hands them to the array overload, so both entry
        // points use the same rule selection.
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkSurpassSubmitIndicator(dynamicObjects);
    }
  

    /**
     * 检测评估对象是否可提交--所有
     *
     * @param dynamicObjects 评估对象
     */
    public List<String> checkSurpassSubmitIndicator(DynamicObject[] dynamicObjects) {
        List<String> validateMsg = new ArrayList<>(16);
        // An empty array skips every query and returns the empty list, which callers receive as no
        // messages.
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            // Only the first object's activity is read, and its assessment form is applied to
            // every object, so callers must pass objects from a single activity.
            DynamicObject dynamicObject = new AssessActivityApplicationService().queryOne(dynamicObjects[0].getLong("activity.id"));
            long ruleId = dynamicObject.getLong("assessform.id");
            DynamicObject ruleDy = queryAssessForm(ruleId);
            String evaSumLimit = ruleDy.getString("evasumlimit");
            //权重比例
            BigDecimal limitMaxRatioBD = new BigDecimal(100);
            if (ruleDy.getBigDecimal("limitmaxratio") != null) {
                limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
            }
            //评分计算 （合计/权重）
            ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
            //区域权重控制且指标权重控制
            boolean isIndWeightCtrl = HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10") && HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");

            // If the form's scorecalcway cannot be resolved to an enum value, no check runs and
            // the empty list is returned.
            if (!ObjectUtils.isEmpty(scoreCalcWay)) {
                if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
                    // SUM forms are checked against the form's scoresystem object.
                    validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects, ruleDy.getDynamicObject("scoresystem"), false);
                } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT) && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                    // This branch must stay ahead of the plain WEIGHT branch below, because that
                    // branch would also match a weight form that has the ratio limit and would
                    // skip the cap.
                    validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD, isIndWeightCtrl);
                } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
                    // A WEIGHT form without the ratio limit gets the uncapped check; any other
                    // calculation way leaves the list empty.
                    validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
                }
            }
        }
        return validateMsg;
    }
  
  
    /**
     * 指标下达
     *
     * @param objIds 评估对象id
     */
    public void finishIndicator(List<Long> objIds) {
        LOG.info("finishIndicator : {}",objIds);
        //所有评估对象
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        // When no objects load, nothing is queried or written.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        //评估活动
        DynamicObject activityDy = dynamicObjects[0].getDynamicObject("activity");
        //考核方案
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
        //执行方案
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(Long.valueOf(activityDy.getLong("executescheme.id")));
       //评估流程
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "4");

        // The scheme, the execute scheme and the handler setting mode, read with code "4", all
        // come from the first object's activity and are shared by every request collected in this
        // list.
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
        //预先获取绩效评估环节流程
        DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
        // getPerfWorkFlowEntryColl and getDefaultWorkFlowMap produce the activity's default
        // workflows; the value under key "2" becomes the flow version for every request and is
        // later written to evalflow, and a missing key gives null.
        Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);

        Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

        // Each object gets a request, in-memory status changes and a saved activity record; the
        // objects themselves are saved only after the loop.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A fresh date per object, used for both the object's modifytime and its record's end,
            // create and modify times.
            Date date = new Date();
            int nodeIndex = dynamicObject.getInt("nodeindex");
            // The current user becomes the modifier of the object and the creator and modifier of
            // its record.
            long userId = UserServiceHelper.getCurrentUserId();

            LOG.info("preCreateProcessInstance : {}",dynamicObject.getLong("id"));
            //只有 绩效评估环节存在，才生成绩效评估流程
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(dynamicObject, schemeDy, settingMode, evaluatorWorkFlowId);
            // A request is built for every object; whether the requests are used is decided after
            // the loop by hasEvalNode.
            evalFlowRuProcBoList.add(flowRuProcBo);


            LOG.info("before updateEvalObj : {}",dynamicObject.getLong("id"));
            // Only changes the object in memory; saveEvaluationObject persists it after the loop.
            updateEvalObj(date, userId, dynamicObject);
            LOG.info("after updateEvalObj : {}",dynamicObject.getLong("id"));

            LOG.info("before addActivityRecord : {}",dynamicObject.getLong("id"));
            // saveOne runs here for each object, so records for earlier objects already exist if a
            // later step fails.
            addActivityRecord(nodeIndex, dynamicObject, date, userId);
            LOG.info("after addActivityRecord : {}",dynamicObject.getLong("id"));
        }
        // The list is non-empty whenever at least one object was loaded, because the loop adds one
        // request per object.
        if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            // Process instances are created only when the activity contains the EVALUATE_PERF
            // node; otherwise evalflowins and evalflow keep their loaded values.
            boolean hasEvalNode = activityEntityService.judgeIsExistSpecifiedActivity(activityDy.getLong("id"), PassNodeConstants.EVALUATE_PERF);
            if (hasEvalNode) {
                // The result map links each evaluation-object id, taken from actEvalObjId in the
                // request, to its new process instance id.
                CommonResultBo evaResultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
                Map<Long, Long> evaResMap = evaResultBo.getResultMap();
                Arrays.stream(dynamicObjects).forEach(evalObj -> {
                    // An object missing from the result map gets a null evalflowins, while
                    // evalflow is still set to the shared flow version.
                    evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
                    evalObj.set("evalflow", evaluatorWorkFlowId);
                });
            }
        }

        // Objects are saved first, with their new node status and flow ids; cross-type indicator
        // links and imported score indicators are then generated from the same objects.
        LOG.info("saveEvaluationObject : {}",objIds);
        //保存动态对象
        saveEvaluationObject(dynamicObjects);
        //保存跨类型指标关联
        saveObjCrossIndicator(dynamicObjects);
        //生成导入评分指标
        saveImportScoreInd(dynamicObjects);

    }

    /**
     * Builds one evaluation workflow request from the object and values shared by the batch: the
     * scheme's createorg as the perf org, the scheme's adminorg, the given flow version and
     * setting mode, and workflow type "2". Person, year, period, activity and position relation
     * come from the object.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, DynamicObject schemeDy, String settingMode,Long evaluatorWorkFlowId) {

        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        return FlowRuProcBo.builder()
                .flowVid(evaluatorWorkFlowId)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("2")
                .build();
    }

    /**
     * Sets the target-formulated node and status, sets assessstaus to AssessStausEnum.HAVE_IN_HAND
     * and stamps the modifier and time; nothing is saved here.
     */
    private void updateEvalObj(Date date, long userId, DynamicObject evaluationObj) {
        //下达指标
        LOG.info(" ----------【变更评估对象】ASSESSNODE:{},NODESTATUS:{}----------", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId(), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
    }

  
    /**
     * Saves one record for the node just reached: TARGET_FORMULATED, the object's nodeindex,
     * starttype "20", and end, create and modify times equal to the loop's date.
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        //insert activity record start
        LOG.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        // The activity and perforg fields get the referenced ids, not the referenced objects.
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        new ActivityObjRecordEntityService().saveOne(activityRecord);
        LOG.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        //insert activity record end
        return activityRecord;
    }

  
    /**
     * Fills the same fields as addActivityRecord, but with the TARGET_FORMULATING node and status.
     * The record is only built and returned, so the caller must save it.
     */
    private DynamicObject getActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        return activityRecord;
    }
  

    /**
     *
     * 校验必填项
     *  @param objId
     * @param evalDynamicObjects
     * @param indicatorMustInputMap
     * @param currentNode
     * @param typeId            流程节点类型
     * @param isCanEdit         可编辑
     */
    public boolean checkMustInput(Long objId, DynamicObject[] evalDynamicObjects, Map<String, List<String>> indicatorMustInputMap, Long currentNode, Long typeId, boolean isCanEdit) {
        // Keeps only the objects whose id equals objId; with no match or an empty map, the result
        // is false.
        DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects).filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);
        boolean mustInput = false;
        if (HRArrayUtils.isNotEmpty(dynamicObjects)&&!HRObjectUtils.isEmpty(indicatorMustInputMap)) {
            for (DynamicObject evaluationObj : dynamicObjects) {
                DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
                // Gives true when any area entry of the matched object has a required indicator
                // field that is empty.
                mustInput = checkEntryMustInput(areaEntry, indicatorMustInputMap, currentNode, typeId, isCanEdit);
            }
        }
        return mustInput;
    }

    /**
     * 校验实体
     *
     * @param areaEntry             区域录入
     * @param indicatorMustInputMap 指标必填项
     * @param currentNode           当前节点
     */
    private boolean checkEntryMustInput(DynamicObjectCollection areaEntry, Map<String, List<String>> indicatorMustInputMap, Long currentNode, Long typeId, boolean isCanEdit) {
        boolean checkMustInput = false;
        // Stops at the first area entry with a missing value; an empty collection gives false.
        for (DynamicObject areaInfo : areaEntry) {
            if (isNull(indicatorMustInputMap, areaInfo, currentNode, typeId, isCanEdit)) {
                checkMustInput = true;
                break;
            }
        }
        return checkMustInput;
    }

    /**
     * 校验值
     *  @param indicatorMustInputMap 指标必填项
     * @param areaInfo              区域录入
     * @param currentNode           当前节点
     * @param typeId                流程节点类型
     * @param isCanEdit             是否可编辑
     */
    private boolean isNull(Map<String, List<String>> indicatorMustInputMap, DynamicObject areaInfo, Long currentNode, Long typeId, boolean isCanEdit) {
        // Returns true when the area has required fields and valueCheck finds one of them empty in
        // its indicator rows.
        long areaReg = areaInfo.getLong("areareg.id");//区域登记
        long instanceId = areaInfo.getLong("areains");//实例Id
        long areaConf = areaInfo.getLong("areaconf");//区域配置Id
        // Must match the key the caller used to fill the map; for example, area registration 5
        // with configuration 7 gives "indicatorMustInput_5_7".
        String cacheKey = "indicatorMustInput_" + areaReg + "_" + areaConf;
        List<String> mustInputField = indicatorMustInputMap.get(cacheKey);
        // An area with no entry, or with an empty list, has nothing required and gives false.
        if (mustInputField != null && mustInputField.size() > 0) {
            //需要校验的信息有：流程环节拥有可录入字段的权限，但没有值
            return valueCheck(areaReg, instanceId, mustInputField, currentNode, typeId, isCanEdit);
        }
        return false;
    }

    /**
     * 值校验
     *  @param areaReg        区域登记
     * @param instanceId     实例ID
     * @param mustInputField 需要录入的数据
     * @param typeId                    流程节点类型
     * @param isCanEdit                 是否可编辑值
     */
    private boolean valueCheck(long areaReg, long instanceId, List<String> mustInputField, Long currentNode, Long typeId, boolean isCanEdit) {
        // Queries the required fields plus flowrunode and ispreinstall, and also iseditable for
        // normal-indicator and plus-minus areas; for example, [score, desc] on a normal area
        // becomes "score,desc,flowrunode,ispreinstall,iseditable".
        String fields = String.join(",", mustInputField);
        fields += ","+"flowrunode"+","+"ispreinstall";
        OpmcEntityService areaInsEntity;
        // The area registration chooses the entity. Any registration other than normal-indicator
        // or plus-minus uses the attach-area entity, which is queried without iseditable, and that
        // field is never read for it below.
        if (HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId())) {
            areaInsEntity = new ObjGenAreaIndAssignEntityService();
            fields += "," + "iseditable";
        } else if (HRObjectUtils.equals(areaReg, AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())) {
            areaInsEntity = new ObjAddSubAreaIndAssignEntityService();
            fields += "," + "iseditable";
        } else {
            areaInsEntity = new ObjAttachAreaIndAssignEntityService();
        }
        // Fetches every indicator row belonging to this one area instance.
        QFilter qFilter = new QFilter("instanceid", "in", instanceId);
        DynamicObject[] areaInsDys = areaInsEntity.query(fields,new QFilter[]{qFilter});
        //遍历指标
        for (DynamicObject areaInsDy : areaInsDys) {
            Long flowRuNodeId = areaInsDy.getLong("flowrunode");//所属环节
            boolean isPreinstall = areaInsDy.getBoolean("ispreinstall");//是否预装
            //制定指标不统计，预设指标且不可编辑的指标;附加指标的预设
            if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)){
                if (HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) || HRObjectUtils.equals(areaReg, AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())){
                    if (isPreinstall && !areaInsDy.getBoolean("iseditable")){
                        continue;
                    }
                }else if (HRObjectUtils.equals(areaReg, AreaRegEnum.ATTACH_AREA.getAreaPkId())){
                    if (isPreinstall){
                        continue;
                    }
                }

                if (HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) || HRObjectUtils.equals(areaReg, AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())){
                    boolean isEdiTable = areaInsDy.getBoolean("iseditable");
                    if (HRObjectUtils.equals(0L,flowRuNodeId) && !isEdiTable){
                        continue;
                    }
                }
            }
          
            // In the audit node rows are checked only when isCanEdit is true, and in the confirm
            // node no row is checked, so these cases always return false.
            if ((typeId.equals(NodeTypeConstants.INDICATOR_AUDIT) && !isCanEdit) || typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                continue;
            }
            for (String field : mustInputField) {
                // The first empty required field on any remaining row ends the check with true.
                if (HRObjectUtils.isEmpty(areaInsDy.get(field))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Single-object variant of the request builder: the flow version is the object's own evalflow,
     * the scheme and execute scheme are queried on each call, and the setting mode is read with
     * code "1" instead of "4".
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj) {
        long flowVid = evaluationObj.getLong("evalflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        //考核活动
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        //考核方案
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));

        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        //执行方案
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(Long.valueOf(activityDy.getLong("executescheme.id")));
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1");

        return FlowRuProcBo.builder()
                .flowVid(flowVid)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("2")
                .build();
    }

    /**
     * 校验评估对象是否可下达--计算汇总
     *
     * @param dynamicObjects
     * @param scoreSystem
     */
    private List<String> checkSumAreaEqual(DynamicObject[] dynamicObjects, DynamicObject scoreSystem) {
        //查询评估对象区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        // Area instances for all objects are queried once before the loop, and
        // validateSumEvalObjEqual looks up each object's instances in that shared map.
        for (DynamicObject evaluationObj : dynamicObjects) {
            //验证区域实例汇总
            validateMsg = validateSumEvalObjEqual(evaluationObj, scoreSystem, areaInstanceMap);
        }
        return validateMsg;
    }

}
