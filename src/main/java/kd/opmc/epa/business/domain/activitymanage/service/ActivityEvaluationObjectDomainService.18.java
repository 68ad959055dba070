/*
 * Manages evaluation objects of assessment activities. It creates them from performance files,
 * gives them an indicator group, and copies weights, scores and area instances from one activity's
 * objects to another's. Performance files become assessment-object entry rows in a default or
 * first assessment group, are saved through AssessObjectApplicationService, and the saved objects
 * then go to addEvaluationObjects. Copying pairs source and target objects by performance file
 * number, pairs their indicator areas through each area configuration's source in the assessment
 * form, and hands everything to saveEvalObject in one call. Private helpers build and check the
 * input for starting an indicator-formulating workflow and set an object's node fields to the
 * formulating state.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 * Holds no state beyond the static logger; each method creates the entity or application services
 * it calls when it needs them.
 */
public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    /**
     * Returns true only when the first node of the workflow definition found for the object's
     * formulate flow has the indicator-formulating node type. The map pairs the evaluation
     * object's formulate flow id with the execute scheme's performance workflow id. Only the first
     * returned workflow and its first node are examined, and an empty workflow list or node list
     * gives false.
     */
    private boolean hasFormulateNode(DynamicObject executeScheme, DynamicObject evalObj) {
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        long flowVid = evalObj.getLong("formulateflow.id");
        flowIdMap.put(flowVid,executeScheme.getLong("perfworkflow.id"));
        List<WorkflowBo> workflowBoList = new FlowDefProcDomainService().getWorkflowDefByID(flowIdMap);
        if (ObjectUtils.isEmpty(workflowBoList)) {
            return false;
        }
        List<FlowDefNodeBo> flowdefNodeBoList = workflowBoList.get(0).getFlowdefNodeBoList();
        if (ObjectUtils.isEmpty(flowdefNodeBoList)){
            return false;
        }
        DynamicObject flowdefNodeDyn = flowdefNodeBoList.get(0).getFlowdefNodeDyn();
        return flowdefNodeDyn.getLong("nodetype.id") == NodeTypeConstants.INDICATOR_FORMULATE.longValue();
    }

    /**
     * Example: with allowexceedupper true and limitmaxscore 120 the result is 120 whatever the
     * system value; with it false and a system maximum of 100 the result is 100. The execute
     * scheme is read again on every call, so it must exist and carry an assess form.
     */
    private BigDecimal getBigLimitMaxSore(DynamicObject activityDy, BigDecimal maxScoreOfSystem){
        // 大项上限值逻辑：如果考核表允许超出上限，则以大项上限值作为大项总分的上限，否则使用系统配置的上限值
        DynamicObject schemeDy = new ExecuteSchemeEntityService().queryOne(activityDy.getLong("executescheme.id"));
        DynamicObject assessFormDy = schemeDy.getDynamicObject("assessform");
        return assessFormDy.getBoolean("allowexceedupper") ? assessFormDy.getBigDecimal("limitmaxscore") : maxScoreOfSystem;
    }

    /**
     * Perf org and admin org come from the scheme's create org and admin org, found through the
     * activity's scheme id. Flow version, person, year, period, ids and employee-position relation
     * come from the evaluation object itself. A zero id here is what startProcess rejects as
     * missing.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String settingMode, String batchNo){
        long flowVid = evaluationObj.getLong("formulateflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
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
                .workflowType("1")
                .batchNo(batchNo)
                .build();
    }

    /**
     * Moves the object to the target-formulating node and status, marks its assess status as in
     * progress and stamps modifier and time. Only the in-memory object changes, so the caller must
     * save it afterwards. nodeIndex is stored exactly as given.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj){
        evaluationObj.set("modifier",userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    }

    /**
     * 按指定的指标组初始化所选评估对象的考核表
     */
    public void setFormulateGroup(Long indicatorGroupId, List<Long> evalObjectIdList) {
        DynamicObject indiGroup = new IndicatorGroupEntityService().queryOne(indicatorGroupId);
        DynamicObject[] evalObjArr = this.queryEvaluationObjectById(evalObjectIdList);
        this.initEvalObjAssessTableFromIndicatorGroup(indiGroup, evalObjArr);
    }

    /**
     * Starts the indicator-formulating workflow for one evaluation object and returns the workflow
     * service's result.
     */
    private FlowRuResultBo startProcess(DynamicObject evaluationObj, String settingMode, String batchNo) {
        LOG.info(" ----------【启动指标制定流程】开始执行----------");
        FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evaluationObj, settingMode, batchNo);
        // Returns null and starts nothing when any required value is missing: a zero evaluation
        // object, activity, admin org, flow version or perf org id, an empty period, a year of 0
        // or an empty person. Callers must handle that null.
        if (flowRuProcBo.getActEvalObjId() == 0L ||
                flowRuProcBo.getActivityId() == 0L ||
                flowRuProcBo.getAdminOrgId() == 0L ||
                flowRuProcBo.getFlowVid() == 0L ||
                flowRuProcBo.getPerfOrgId() == 0L ||
                HRStringUtils.isEmpty(flowRuProcBo.getAssessPeriod()) ||
                flowRuProcBo.getAssessYear() == 0 ||
                ObjectUtils.isEmpty(flowRuProcBo.getPerson())){
            // The whole built input is logged so the missing field can be found.
            LOG.error("启动指标制定流程时数据有误，无法启动流程，FlowRuProcBo:[{}]", flowRuProcBo.toString());
            return null;
        }
        return new FlowRuProcDomainService().startProcess(flowRuProcBo);
    }

    public void saveEvaluationObject(List<Long> perfileIds,Long assessActivityPkId) {
        DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(assessActivityPkId);
        // genAssessObjectEntryEntity later copies person, empposrel and employee from each of
        // these files into the entry rows.
        String selectors
                = "person,empposrel,employee,affiliateadminorg,startdate,enddate,pmdorg";
        // 根据档案id查询档案，放入考核对象参与数据集
        DynamicObject[] assessObjectJoinInCol = new PerffileApplicationService().getPerffileListByIds(selectors,perfileIds);
        // The array is copied in order into a DynamicObjectCollection because
        // genAssessObjectEntryEntity iterates a collection.
        DynamicObjectCollection assessObjectJoinInList
                =new DynamicObjectCollection();
        Arrays.stream(assessObjectJoinInCol).forEach(data->assessObjectJoinInList.add(data));
        saveAssessObjectAndEvaluationObject(activityDynObj,assessObjectJoinInList);
    }

    /**
     * 转换 考核对象参与数据集 为 考核对象单据对应的分录行集合 并保存考核对象，
     * 随后为保存出的考核对象新增评估对象
     */
    private void saveAssessObjectAndEvaluationObject(
            DynamicObject curActivityDynObj,
            DynamicObjectCollection assessObjectJoinInList) {
        // The scheme id and the execute scheme's assess scope id decide which assessment groups
        // the new rows can join.
        long schemeId = curActivityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
        DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId, executeSchemeAssessScopeId);
        // Evaluation objects are added only after the assessment objects are saved, because
        // addEvaluationObjects works from the saved array.
        DynamicObject[] assessObjectArr = new AssessObjectApplicationService().saveAssessObject(schemeId,assessObjectEntryEntity,curActivityDynObj);
        // 调用评估对象新增方法 保存评估对象
        addEvaluationObjects(assessObjectArr, curActivityDynObj);
    }

    /**
     * Builds the rows on an empty, unsaved epa_assessobject_joinin object only to get a correctly
     * typed entry collection, which is returned on its own. Each element of the first parameter is
     * a performance file.
     */
    private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectEntryEntity,long schemeId,long executeSchemeAssessScopeId){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
        DynamicObject[] assessGroupArr = new AssessActivityApplicationService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        // The first group flagged isdefault wins. If none is flagged, the first returned group is
        // used. If there are no groups, every row gets group and scope 0. Example: groups [A,
        // B(default), C] give B, and [A, C] with no default give A.
        for (DynamicObject tempAssessGroup : assessGroupArr) {
            if (tempAssessGroup.getBoolean("isdefault")) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) {
            assessGroup = assessGroupArr[0];
        }
        DynamicObjectCollection assessObjectEntryEntityObj = emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        for (DynamicObject perfFileDynObj : assessObjectEntryEntity) {
            DynamicObject assessObjectDynObj = assessObjectEntryEntityObj.addNew();
            assessObjectDynObj.set("perffile", perfFileDynObj);
            assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));
            // The scope comes from the chosen group's object scope, not from the activity's
            // execute scheme.
            assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
            assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
            assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
            assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
        }
        return assessObjectEntryEntityObj;
    }

    /**
     * 查询统一分配记录中的评估对象
     */
    public DynamicObject[] getUnifiedDistEvalObj(){
        // The record service supplies only ids; the full objects are then loaded by
        // queryEvaluationObjectById.
        List<Long> evalObjectIds = new ActivityObjRecordEntityService().queryUnifiedDistEvalObj();
        return queryEvaluationObjectById(evalObjectIds);
    }


    /**
     * 复用到评估对象指标
     */
    public ResponseResult copyIndicatorToEvalObj(Long sourceActivityId, Long targetActivityId) {
        // 查询源考核活动下的评估对象
        DynamicObject[] sourceObjArr = queryEvaluationObjectByActivityId(sourceActivityId);
        if (ObjectUtils.isEmpty(sourceObjArr)) {
            // Failures come back as a result with code 200 and a localized message instead of an
            // exception, so the caller must inspect the result.
            return ResponseResult.fail(200, ResManager.loadKDString("所选择的“考核活动”没有评估对象。", "ActivityEvaluationObjectDomainService_66", "opmc-epa-business", new Object[0] ));
        }
        // 查询目标考核活动下的评估对象
        DynamicObject[] targetObjArr = queryEvaluationObjectByActivityId(targetActivityId);
        if (ObjectUtils.isEmpty(targetObjArr)) {
            return ResponseResult.fail(200, ResManager.loadKDString("当前“考核活动”没有评估对象。", "ActivityEvaluationObjectDomainService_67", "opmc-epa-business", new Object[0] ));
        }
        // 仅选择“考核状态”为“未开始”的评估对象
        List<DynamicObject> targetObjList = Arrays.stream(targetObjArr).filter(o -> o.getString("assessstaus").equals(AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(targetObjList)) {
            return ResponseResult.fail(200, ResManager.loadKDString("目标考核活动下不存在“考核状态”为“未开始”的评估对象。", "ActivityEvaluationObjectDomainService_68", "opmc-epa-business", new Object[0] ));
        }
        // 根据源考核活动下的评估对象给目标考核活动下的评估对象赋值
        copyIndicatorToEvalObj(sourceObjArr, targetObjList.toArray(new DynamicObject[0]));
        return ResponseResult.success("copyIndicatorToEvalObj success!!!");
    }

    /**
     * 按考核活动查询评估对象
     */
    public DynamicObject[] queryEvaluationObjectByActivityId(Long activityId){
        // The copy depends on these fields: perffile.number for matching, assweight and assscore
        // for copying, and the areaentry fields plus activity, perforg, assessyear and
        // assessperiod for stamping area instances.
        String selectFields =
                "assessstaus, indigroup, assweight, assscore, perffile,evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear,sop, lop, sopsource,fsop,flop, fsopsource, cfsop, cflop, cfsopsource,assessperiod, empposrel, "
                + "assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, activity.activitystatus, "
                + "activity.perfworkflowactivity.period,activity.year,"//获取流程周期、年度
                + "evalflowins," +
                "formulateflowins," +
                "evalflowentry.evalflowdef, " + "evalflowentry.evalflowinfo, " + "evalflowentry.evalevalarea, "
                + "formulateflow,formulateflow.id,"
                + "areaentry.areareg, areaentry.areains, areaentry.areaconf,"
                + "startstatus,isincalc";
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectActivityId(selectFields,activityId);
    }

    /**
     * Each target takes values from the first source that has the same performance file number.
     * Targets without a match keep their values but are still passed to saveEvalObject, together
     * with all area instances gathered by area registration id. The nested loop costs source count
     * times target count comparisons.
     */
    public void copyIndicatorToEvalObj(DynamicObject[] sourceObjDys, DynamicObject[] targetObjDys) {
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        for (DynamicObject targetObjDy : targetObjDys) {
            String targetPerfNum = targetObjDy.getString("perffile.number");
            for (DynamicObject sourceObjDy : sourceObjDys) {
                String sourcePerfNum = sourceObjDy.getString("perffile.number");
                if (HRStringUtils.equals(targetPerfNum, sourcePerfNum)) {
                    // 档案编号相同的评估对象进行赋值操作
                    targetObjDy.set("modifier", RequestContext.get().getCurrUserId());
                    targetObjDy.set("modifytime", new Date());
                    targetObjDy.set("assweight", sourceObjDy.get("assweight"));
                    targetObjDy.set("assscore", sourceObjDy.get("assscore"));
                    // 拷贝领域字段
                    Map<Long, List<DynamicObject>> areaInstanceColl = copyAreaInstanceToEvalObj(sourceObjDy, targetObjDy);
                    // 收集所有领域实例的对象集合
                    putAreaInstance(allAreaInstanceColl, areaInstanceColl);
                    // Stopping at the first match means a repeated file number among the sources
                    // cannot overwrite the same target twice.
                    break;
                }
            }
        }
        // Saving happens once, for all targets, after every pair is processed.
        saveEvalObject(targetObjDys, allAreaInstanceColl);
    }

    /**
     * 复制评估对象的指标领域字段
     * @return key: areaRegId value: 领域实例
     */
    public Map<Long, List<DynamicObject>> copyAreaInstanceToEvalObj(DynamicObject sourceObjDy, DynamicObject targetObjDy) {
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        DynamicObjectCollection sourceObjAreaEntry = sourceObjDy.getDynamicObjectCollection("areaentry");
        DynamicObjectCollection targetObjAreaEntry = targetObjDy.getDynamicObjectCollection("areaentry");
        List<DynamicObject> sourceObjAreaList = sourceObjAreaEntry.stream().filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.getLong("areareg.id"))).collect(Collectors.toList());
        List<DynamicObject> targetObjAreaList = targetObjAreaEntry.stream().filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.get("areareg.id"))).collect(Collectors.toList());
        // 前提：进行领域实例复制的对方评估对象和自己评估对象，领域集合数量相同
        if (ObjectUtils.isEmpty(sourceObjAreaList) || ObjectUtils.isEmpty(targetObjAreaList)
                || sourceObjAreaList.size() != targetObjAreaList.size()) {
            return new HashMap<>(16);
        }
        Map<Long, Long> sourceAreaMap = sourceObjAreaList.stream().collect(Collectors.toMap(area -> area.getLong("areaconf"), area -> area.getLong("areains")));
        List<Long> sourceAreaConfIds = sourceObjAreaList.stream().map(area -> area.getLong("areaconf")).collect(Collectors.toList());
        List<Long> targetAreaConfIds = targetObjAreaList.stream().map(area -> area.getLong("areaconf")).collect(Collectors.toList());
        // 查出领域配置对应的来源，用于匹配源与目标的领域实例
        List<DynamicObject> sourceAreaConfEntry = queryAssFormConfEntryByConfIds(sourceAreaConfIds);
        List<DynamicObject> targetAreaConfEntry = queryAssFormConfEntryByConfIds(targetAreaConfIds);
        // key是来源，value是领域配置id
        Map<Long, Long> sourceSourceConfMap = sourceAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("source"), conf -> conf.getLong("areaconf"), (oldVal, newVal) -> oldVal));
        Map<Long, Long> targetSourceConfMap = targetAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("areaconf"), conf -> conf.getLong("source"), (oldVal, newVal) -> oldVal));
        // targetObjDy作为当前评估对象去查领域实例
        for (DynamicObject targetObjArea : targetObjAreaList) {
            long areaRegId = targetObjArea.getLong("areareg.id");
            long targetAreaInstId = targetObjArea.getLong("areains");
            long areaConfId = targetObjArea.getLong("areaconf");
            // Example: a target row with areaconf 11 whose form entry has source 5; the source
            // side's entry with source 5 has areaconf 21; the source row with areaconf 21 has
            // areains 31, so 31 and the target's own instance id go to copyAreaInstance. A miss at
            // any step leaves a null id in the chain.
            Long sourceId = targetSourceConfMap.get(areaConfId);
            Long sourceAreaConfId = sourceSourceConfMap.get(sourceId);
            Long sourceAreaInstId = sourceAreaMap.get(sourceAreaConfId);
            // 未复制出领域实例时跳过
            DynamicObject areaInstance = copyAreaInstance(targetObjDy.getDynamicObject("activity"), areaRegId, sourceAreaInstId, targetAreaInstId);
            if (areaInstance == null) {
                continue;
            }
            // The copied instance is stamped with the target's id, year, period, activity and perf
            // org, so it belongs to the target rather than the source.
            areaInstance.set("areaactevalobj", targetObjDy.getLong("id"));
            areaInstance.set("areaassessyear", targetObjDy.getInt("assessyear"));
            areaInstance.set("areaassessperiod", targetObjDy.getString("assessperiod"));
            areaInstance.set("areaactivity", targetObjDy.getLong("activity.id"));
            areaInstance.set("areaperforg", targetObjDy.getLong("perforg.id"));
            // Instances are grouped under their area registration id, and each list is created on
            // first use.
            List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
            if(ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10);
                areaInstanceColl.put(areaRegId, areaInstanceDys);
            }
            areaInstanceDys.add(areaInstance);
        }
        return areaInstanceColl;
    }

    /**
     * Finds the assess forms that contain any of the given area configuration ids and returns
     * their areaconfentry rows as one flat list. Each row supplies the areaconf and source used by
     * the lookups above.
     */
    public List<DynamicObject> queryAssFormConfEntryByConfIds(List<Long> confIdList) {
        QFilter filter = new QFilter("areaconfentry.areaconf", "in", confIdList);
        DynamicObject[] assFormfDys = new AssessFormEntityService().query("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, areaconfentry.source", new QFilter[] {filter});
        return Arrays.stream(assFormfDys).flatMap(assFormDy -> assFormDy.getDynamicObjectCollection("areaconfentry").stream()).collect(Collectors.toList());
    }

}
