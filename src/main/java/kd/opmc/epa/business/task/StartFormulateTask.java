/*
 * Runs as a scheduled background task that starts the indicator-formulation workflow for a batch
 * of evaluation objects whose ids arrive in the task parameters. execute loads the objects and
 * passes them to validateBeforeStart, which checks each one against status, flow and weight or
 * score rules and collects failure reasons plus an Excel error report. For each passing object not
 * already cached under the activity's key, execute builds one FlowRuProcBo. These are split into
 * batches, each batch gets a fresh batch number, and each is written as batch flow tasks and
 * published. Around this, the objects' startstatus is set to "20" before the start and to "10"
 * afterwards, progress goes out through feedbackProgress, and a summary map goes out through
 * feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * @描述 批量启动指标制定流程任务
 */
public class StartFormulateTask extends AbstractTask {

  private static final Log log = LogFactory.getLog(StartFormulateTask.class);

  /**
   * Key in the result map whose value is "0", "1" or "2", chosen in execute by comparing the
   * success count with the total.
   */
  private static final String ISSUCCESS = "issuccess";

  private static final Log LOG = LogFactory.getLog(StartFormulateTask.class);


  /**
   * Passes straight to the framework. execute and validateBeforeStart call it with a percentage, a
   * localized description and the shared resultMap, so the receiver gets the phase counters along
   * with each progress step.
   */
  @Override
  public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
    super.feedbackProgress(progress, desc, customData);
  }

  /**
   * Reads the batch size used to split the process list from the START_FORMULATE batch-data
   * configuration. The default of 1000 is kept when the record is missing, when its num is zero or
   * negative, or when the lookup throws. For example, num 0 gives 1000 and num 300 gives 300. An
   * error is logged and not rethrown, so a configuration problem does not stop the start.
   */
  private int getBatchCount() {
    int batchSize = 1000;
    try {
      BatchDataConfigApplicationService configApplicationService = new BatchDataConfigApplicationService();
      DynamicObject addObjCountConfigDy = configApplicationService.getBatchDataConfigByKey("START_FORMULATE");
      if (addObjCountConfigDy != null) {
        int num = addObjCountConfigDy.getInt("num");
        if (num > 0) {
          batchSize = num;
        }
      }
    } catch (Exception e) {
      LOG.error(" StartFormulateTask get pbs batch count error", e);
    }
    return batchSize;
  }

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> params) {
    // Unchecked cast: the caller must put a List of Long ids under evalObjectIds. A null or empty
    // list ends the task without any feedback.
    List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
    if (CollectionUtils.isEmpty(evalObjectIds)) {
      return;
    }
    ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService =
        new ActivityEvaluationObjectDomainService();
    DynamicObject[] evalObjs =
        activityEvaluationObjectDomainService.queryEvaluationObjectById(evalObjectIds);

    // If no objects are found for the ids, the task also ends here, before resultMap exists, so
    // nothing is reported.
    if (ObjectUtils.isEmpty(evalObjs)) {
      return;
    }
    int allSize = evalObjs.length;
    // Counters for the two phases. Both totals equal the loaded object count. validateBeforeStart
    // advances valDealNum and the build loop below advances startDealNum.
    HashMap<String, Object> resultMap = new HashMap(16);
    resultMap.put("valTotalNum", allSize);
    resultMap.put("valDealNum", 0);
    resultMap.put("startTotalNum", allSize);
    resultMap.put("startDealNum", 0);

    // The first object's activity supplies the workflow for every object, so all requested objects
    // are expected to belong to one activity.
    DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
    FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
    // Handler setting mode for workflow type "1", the same type that buildEvaluationProcBo puts on
    // each process. validateBeforeStart works out the same value again for its own handler check.
    String settingMode = flowDefProcDomainService
        .getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "1");
    List<String> failMessage = new ArrayList<>(16);

    long validateTime = System.currentTimeMillis();
    log.info("StartFormulateTask validate start: {}", validateTime);
    // Validation fills failMessage and advances valDealNum in resultMap. item1 holds the passing
    // objects. item2 holds the error-report URL, or null when nothing failed or the export failed.
    Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(evalObjs, failMessage, resultMap);
    List<DynamicObject> evalObjPassList = checkResult.item1;
    String exporturl = checkResult.item2;
    log.info("StartFormulateTask validate end: {} s",
        (System.currentTimeMillis() - validateTime) / 1000);

    // When nothing passes, execute sends the all-failed summary with the error-report URL and
    // returns before any startstatus change or save.
    if (HRObjectUtils.isEmpty(evalObjPassList)) {
      String title = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，启动成功：{1}，失败：{2}。",
              "StartFormulateTask_1", "opmc-epa-business"),
          allSize, 0, allSize);
      resultMap.put("data", Tuple.create(title, String.join("\n", failMessage)));
      resultMap.put("downloadurl", exporturl);
      resultMap.put(ISSUCCESS, "2");
      resultMap.put("opKey", "startprocess");
      feedbackCustomdata(resultMap);
      return;
    }
    String activityId = String.valueOf(params.get("activityId"));
    // Cache key made from the INDICATOR_START task-type value and the activity id. The uncached-id
    // lookup below is checked against this key.
    String cacheKey =
        "STARTFLOW" + TaskTypeEnum.INDICATOR_START.getValue()
            + activityId;
    FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
    List<Long> evalObjPassIdList = evalObjPassList.stream()
        .map((e) -> e.getLong("id")).collect(Collectors.toList());
    List<Long> evalObjPassAndUnCachedIdList = new ArrayList<>(evalObjPassIdList.size());
    // Only passing objects whose id is in this returned list get a process, field updates and an
    // activity record in the build loop.
    evalObjPassAndUnCachedIdList = flowRuProcBatchDomainService
        .getUncachedActEvaObjIdList(evalObjPassIdList, cacheKey);
    log.info("StartFormulateTask,evalObjPassAndUnCachedIdList is : {} ",
        JSON.toJSONString(evalObjPassAndUnCachedIdList));
    // Marks every requested id with startstatus "20", whether it passed or not, before any process
    // is built. validateBeforeStart rejects objects already at "20", so running again on the same
    // ids during this window fails validation. The mark is set to "10" after the objects are
    // saved, or in the finally block below when the start fails before that.
    updateEvalObjStartStatus(evalObjectIds, "20");
    boolean startStatusReset = false;
    try {
      //成功的记录数
      int successSize = evalObjPassList.size();
      // 变更评估对象
      int nodeIndex = (int) params.get("nodeindex");
      // One timestamp and one user id are shared by every object update and activity record in this
      // run.
      Date date = new Date();
      long userId = UserServiceHelper.getCurrentUserId();
      // Passed empty into each process here. The real batch number is set per partition after all
      // processes are built.
      String batchNo = "";   //批次号
      List<DynamicObject> activityRecordList = new ArrayList<>(10);    //活动记录表
      List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
      //提示语：指标制定启动中...
      String desc = ResManager
          .loadKDString("指标制定启动中...", "StartFormulateTask_0", "opmc-epa-business");
      long startTime = System.currentTimeMillis();
      log.info("StartFormulateTask start: {}", startTime);
      // 提前组装好所需参数集合，供后续循环使用
      List<Long> schemeIdList = new ArrayList<>(10);
      // Collects the scheme id of each passing object's activity so all schemes load in one query
      // instead of one per object. Duplicate ids are not removed.
      for (int i = 0; i < evalObjPassList.size(); i++) {
        DynamicObject evalObj = evalObjPassList.get(i);
        if (evalObj != null) {
          DynamicObject activityDy1 = evalObj.getDynamicObject("activity");
          if (activityDy1 != null) {
            schemeIdList.add(activityDy1.getLong("scheme.id"));
          }
        }
      }
      DynamicObject[] schemeDys = new AssessSchemeApplicationService().querySchemeByIds(schemeIdList);
      Map<Long, DynamicObject> schemeMap = new HashMap<>(16);
      // Indexes the loaded schemes by id for buildEvaluationProcBo. A null array or null entries
      // just leave the map smaller, and buildEvaluationProcBo then queries any missing scheme
      // itself.
      if (schemeDys != null) {
        for (DynamicObject schemeDy : schemeDys) {
          if (schemeDy != null) {
            schemeMap.put(schemeDy.getLong("id"), schemeDy);
          }
        }
      }

      for (int i = 0; i < evalObjPassList.size(); i++) {
        DynamicObject evalObj = evalObjPassList.get(i);
        // Objects missing from the uncached list are skipped entirely here, so they get no process,
        // no node change and no activity record.
        if (evalObj != null && evalObjPassAndUnCachedIdList.contains(evalObj.getLong("id"))) {
          FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, settingMode, batchNo, schemeMap);
          formulatFlowRuProcBoList.add(flowRuProcBo);
          // Changes the object only in memory. The saveEvaluationObject call after publishing writes
          // these changes together with indlauncher.
          updateEvalObj(nodeIndex, date, userId, evalObj);
          evalObj.set("indlauncher", userId);    //指标制定启动人
          activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));
          // Reports progress at every 200th index, scaled by the loaded count. For example, with
          // 1000 loaded objects, i = 200 gives 201 / 10.0 = 20.1, reported as 20. This block sits
          // inside the filter above, so the 100 report at the last index only fires when that object
          // was processed.
          if (i > 0 && i % 200 == 0) {
            double process = ((i + 1) / (evalObjs.length * 0.01));
            resultMap.put("startDealNum", i + 1);
            feedbackProgress((int) process, desc, resultMap);
          } else if (i == evalObjPassList.size() - 1) {
            resultMap.put("startDealNum", i + 1);
            feedbackProgress(100, desc, resultMap);
          }
        }
      }
      log.info("StartFormulateTask end: {} s", (System.currentTimeMillis() - startTime) / 1000);
      //分批批量调用扫流程任务生成
      int batchCount = getBatchCount();
      // Splits the processes by the configured batch size. For example, 2500 processes with size
      // 1000 give sublists of 1000, 1000 and 500. Lists.partition returns views of the original
      // list, so the batch numbers set below land on the same FlowRuProcBo objects.
      List<List<FlowRuProcBo>> formulateFlowRuProcBoPartList =
          Lists.partition(formulatFlowRuProcBoList, batchCount);
      BatchStartEvalEntityService entityService = new BatchStartEvalEntityService();    //分批调用
      for (List<FlowRuProcBo> formulateRuProcBoList : formulateFlowRuProcBoPartList) {        //生成批次号,写入对应的流程实例数据
        // Each partition gets its own batch number, stamped on every process in it before its batch
        // task data is generated.
        batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.INDICATOR_START);
        for (FlowRuProcBo flowRuProcBo : formulateRuProcBoList) {
          flowRuProcBo.setBatchNo(batchNo);
        }
        BatchFlowTaskResultBo startFormulateResultBo = entityService
            .generateBatchFlowTaskData(formulateRuProcBoList, TaskTypeEnum.INDICATOR_START.getValue());
        // Publishes once per partition. The tasks of one partition are published before the next
        // partition is generated.
        StartProcessPublisher.publish(startFormulateResultBo.getBatchTaskIdList(),
            startFormulateResultBo.getTaskType());
      }


      log.info("StartFormulateTask end: {} s", (System.currentTimeMillis() - startTime) / 1000);
      // 更新评估对象
      activityEvaluationObjectDomainService.saveEvaluationObject(evalObjs);
      // Sets startstatus back to "10" for every requested id, which releases them from the "20"
      // rejection in validation.
      updateEvalObjStartStatus(evalObjectIds, "10");
      startStatusReset = true;
      // 保存活动记录
      if (successSize > 0) {
        // Holds one record per object that got a process. These are saved together, and only when at
        // least one object passed.
        ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();
        activityObjRecordEntityService.save(activityRecordList.toArray(new DynamicObject[]{}));
      }

      // Summary counts. For example, 10 loaded and 7 passed gives total 10, success 7, failed 3. The
      // failure reasons are joined one per line into the tuple's second part.
      String title = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，启动成功：{1}，失败：{2}。",
              "StartFormulateTask_1", "opmc-epa-business"),
          allSize, successSize, allSize - successSize);
      Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
      resultMap.put("data", message);
      // Defaults to "0" when every loaded object passed. A success count of 0 sets "2" and attaches
      // the error-report URL. Any other shortfall sets "1" without a URL.
      resultMap.put(ISSUCCESS, "0");
      if (successSize == 0) {
        resultMap.put("downloadurl", exporturl);
        resultMap.put(ISSUCCESS, "2");
      } else if (successSize != allSize) {
        resultMap.put(ISSUCCESS, "1");
      }
      resultMap.put("opKey", "startprocess");
      // Sends the summary after all saves, so the receiver sees the final state.
      feedbackCustomdata(resultMap);
    } finally {
      // A failure before the reset above would leave the "20" mark, and validation would then
      // reject these objects on every later run.
      if (!startStatusReset) {
        updateEvalObjStartStatus(evalObjectIds, "10");
      }
    }
  }

  /**
   * 更新启动状态
   */
  protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
    // Queries the objects' status fields afresh by id instead of using execute's loaded array. It
    // writes the same status to each and saves them in one call.
    ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
    DynamicObject[] startingObj = domainService.queryEvalObjStatusById(evalObjectIds);
    Arrays.stream(startingObj).forEach((evalObj) -> {
      evalObj.set("startstatus", status);
    });
    domainService.saveEvaluationObject(startingObj);
  }

  /**
   * 评估对象的制定流程首节点是否为制定节点
   */
  private boolean hasFormulateNode(DynamicObject executeScheme, DynamicObject evalObj) {
    // Maps the object's formulation flow version id to the execute scheme's perfworkflow id, the
    // form getWorkflowDefByID takes. Only the first returned workflow and its first node are
    // checked. The result is true only when that node's type id equals INDICATOR_FORMULATE. No
    // workflow or no nodes gives false.
    Map<Long, Long> flowIdMap = new HashMap<>(16);
    long flowVid = evalObj.getLong("formulateflow.id");
    flowIdMap.put(flowVid, executeScheme.getLong("perfworkflow.id"));
    FlowDefProcDomainService flowDefService = new FlowDefProcDomainService();
    List<WorkflowBo> workflowBoList = flowDefService.getWorkflowDefByID(flowIdMap);
    if (ObjectUtils.isEmpty(workflowBoList)) {
      return false;
    }
    List<FlowDefNodeBo> flowdefNodeBoList = workflowBoList.get(0).getFlowdefNodeBoList();
    if (ObjectUtils.isEmpty(flowdefNodeBoList)) {
      return false;
    }
    DynamicObject flowdefNodeDyn = flowdefNodeBoList.get(0).getFlowdefNodeDyn();
    return flowdefNodeDyn.getLong("nodetype.id") == NodeTypeConstants.INDICATOR_FORMULATE.longValue();
  }

  /**
   * 变更评估对象
   */
  private void updateEvalObj(int nodeIndex, Date date, long userId,
      DynamicObject evaluationObj) {
    LOG.info(
        " ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
        AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId(), nodeIndex,
        AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus());
    // Sets the node, status and modifier fields on the passed object in memory only. execute
    // persists them later.
    evaluationObj.set("modifier", userId);
    evaluationObj.set("modifytime", date);
    evaluationObj.set("assessnode",
        AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
    evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
    evaluationObj.set("nodeindex", nodeIndex);
    evaluationObj.set("nodestatus",
        AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
  }

  /**
   * 添加活动记录
   */
  private DynamicObject addActivityRecord(int nodeIndex,
      DynamicObject evaluationObj, Date date, long userId) {
    // 添加评估对象的绩效活动记录
    LOG.info(" ----------【添加评估对象的绩效活动记录】开始----------");
    // Builds a new, unsaved record for each call. execute collects these and saves them in one
    // batch.
    ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();
    DynamicObject activityRecord = activityObjRecordEntityService
        .generateEmptyDynamicObject();
    // Links the record to the object by id and copies period, year, activity and performance org
    // from the object. The node fields use TARGET_FORMULATING, the same node that updateEvalObj
    // sets on the object.
    activityRecord.set("actevalobj", evaluationObj.getLong("id"));
    activityRecord.set("assessnode",
        AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
    activityRecord.set("nodestatus",
        AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    activityRecord.set("nodeindex", nodeIndex);
    // endtime and createtime take the same run timestamp, so the record's start and end fall at
    // one instant.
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
    LOG.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    return activityRecord;
  }

  /**
   * Builds the process input for one object. Performance org and admin org come from the
   * activity's scheme, not from the object. batchNo arrives empty from execute and is replaced per
   * partition before publishing.
   */
  private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String settingMode,
      String batchNo, Map<Long, DynamicObject> schemeMap) {
    long flowVid = evaluationObj.getLong("formulateflow.id");
    DynamicObject person = evaluationObj.getDynamicObject("person");
    Integer assessYear = evaluationObj.getInt("assessyear");
    String assessPeriod = evaluationObj.getString("assessperiod");
    long actEvalObjId = evaluationObj.getLong("id");
    DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
    // Looks the scheme up in execute's preloaded map first. If it is missing, it falls back to a
    // single-scheme query.
    DynamicObject schemeDy = schemeMap.get(activityDy.getLong("scheme.id"));
    if (schemeDy == null) {
      schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
    }
    long perfOrgId = schemeDy.getLong("createorg.id");
    long adminOrgId = schemeDy.getLong("adminorg.id");
    long activityId = evaluationObj.getLong("activity.id");
    long empPosRelId = evaluationObj.getLong("empposrel.id");
    FlowRuProcBo bo = FlowRuProcBo.builder()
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
    return bo;
  }

  /**
   * Upper score bound used by the add-score checks. For example, with a system max of 100 and a
   * form cap of 120, allowexceedupper true gives 120 and false gives 100.
   */
  private BigDecimal getBigLimitMaxSore(DynamicObject activityDy, BigDecimal maxScoreOfSystem) {
    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
    DynamicObject assessFormDy = assessActivityApplicationService.queryAssessFormByActId(activityDy.getLong("id"));
    // 允许超过上限时取封顶分，否则取基准最高分
    return (assessFormDy.getBoolean("allowexceedupper")) ? assessFormDy.getBigDecimal("limitmaxscore")
        : maxScoreOfSystem;
  }

  /**
   * 开始评估前校验
   */
  private Tuple<List<DynamicObject>, String> validateBeforeStart(
      DynamicObject[] evalObjs, List<String> failMessage,
      HashMap<String, Object> resultMap) {
    // As in execute, shared settings come from the first object's activity. All area sums below
    // are computed once for the whole array, so the per-object loop mostly does map lookups by
    // object id.
    DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");

    //查询执行方案
    DynamicObject executeScheme = new ExecuteSchemeEntityService()
        .queryOne(activityDy.getLong("executescheme.id"));
    //评分方式
    String assFormat = "";
    AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
    DynamicObject assessDy = assessActivityApplicationService
        .queryAssessFormByActivityId(activityDy.getLong("id"));
    // assFormat stays empty when no assessment form is found or it has no scorecalcway.
    if (assessDy != null && assessDy.getString("scorecalcway") != null) {
      assFormat = assessDy.getString("scorecalcway");
    }
    //流程配置处理人模式
    FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
    String settingMode = flowDefProcDomainService
        .getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "1");

    //获取分数体系
    DynamicObject scoreSystemDy = assessActivityApplicationService
        .queryScoreSystemByActId(activityDy.getLong("id"));
    // The system max score is used directly as the lower bound for add-score objects without a
    // formulation node. It also feeds getBigLimitMaxSore as its fallback.
    BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
    BigDecimal limitMaxScore = getBigLimitMaxSore(activityDy, maxScoreOfSystem);
    ActivityEvaluationObjectApplicationService applicationService = new ActivityEvaluationObjectApplicationService();
    //区域:实例集合Map
    Map<Long, DynamicObject> areaInstanceMap = applicationService
        .queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
    // Names the indicator field summed per object: weight when weighting, indctrscore otherwise.
    String target =
        HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight"
            : "indctrscore";
    //校验单个评估对象 区域中的指标权重之和
    Map<Long, BigDecimal> normalAreaSumMap = applicationService
        .getNormalAreaSumMap(evalObjs, areaInstanceMap, target);
    //校验多个评估对象 区域中的指标权重之和  ：区域中指标：权重|分值' 之和应该>区域： 权重|分值'
    Map<Long, Long> areaSumScoreMap = applicationService
        .getNormalAreaSumGtMap(evalObjs, areaInstanceMap, assFormat);
    //校验多个评估对象 区域中的指标中权重|分值 不大于0 的情况下，区域中的权重之和应该等于100%
    BigDecimal compareVal =
        HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100)
            : maxScoreOfSystem;
    // Area totals are compared with 100 when weighting and with the system max score otherwise. An
    // entry for an object means its area totals failed that comparison.
    Map<Long, BigDecimal> areaScoreNotEqMap = applicationService
        .getAreaScoreNotEqMap(evalObjs, compareVal, areaInstanceMap, assFormat);
    //校验区域“强控置零”：被强控置零的区域，“区域权重”“区域分值”一定是输入0
    Map<Long, Boolean> checkForcedControlZeroMap = applicationService
        .checkForcedControlZeroMap(evalObjs,
            HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "areaweight"
                : "areascore",
            HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100)
                : limitMaxScore);//当上限部分为权重  上限部分为100     当为分值  -》传上限分数
    //遍历流程实例id
    List<Long> flowIds = Arrays.stream(evalObjs)
        .map(evalObject -> evalObject.getLong("formulateflowins.id"))
        .collect(Collectors.toList());

    // One handler check covers all flow instance ids. Its code and per-object messages are read
    // only when the setting mode is "20".
    FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
    FlowCommonResultBo flowCommonResultBo = flowRuProcDomainService
        .verifyHandlerBeforeStartProcess(flowIds);

    //提示语：启动指标制定校验中。
    String desc = ResManager
        .loadKDString("启动指标制定校验中。", "StartFormulateTask_2", "opmc-epa-business");
    List<DynamicObject> evalObjPassList = new ArrayList<>(10);
    List<Map<String, Object>> exportDataList = new ArrayList<>(10);
    for (int i = 0; i < evalObjs.length; i++) {
      // valDealNum is updated on every iteration, but progress is reported only at every 200th
      // index and at the last one. For example, with 1000 objects, i = 200 gives 20 and i = 999
      // gives 100.
      resultMap.put("valDealNum", i + 1);
      if (i > 1 && i % 200 == 0) {
        double process = ((i + 1) / (evalObjs.length * 0.01));
        feedbackProgress((int) process, desc, resultMap);
      } else if (i == evalObjs.length - 1) {
        feedbackProgress(100, desc, resultMap);
      }
      DynamicObject evalObj = evalObjs[i];
      // personDesc is used only as the prefix for handler-check messages. The other failures use
      // localized templates that take the name and number as arguments.
      String personDesc = MessageFormat.format("{0}（{1}）：", evalObj.getString("person.name"),
          evalObj.getString("person.number"));

      //校验评估状态
      if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
        //校验评估状态:{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。
        String reason = ResManager
            .loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
                "StartFormulateTask_3", "opmc-epa-business",
                evalObj.getString("person.name"), evalObj.getString("person.number"));
        // Each failure adds its reason to failMessage and a row to the export, then continue skips
        // the remaining checks. An object therefore reports only its first failing rule.
        failMessage.add(reason);
        genData2Excel(exportDataList, evalObj, reason);
        continue;
      }

      //正在预实例化指标制定流程
      if (evalObj.getLong("formulateflowins.id") == 0) {
        // A zero formulation-instance id is treated as the flow still being pre-instantiated, so
        // the object is rejected for now.
        String reason = ResManager
            .loadKDString("{0}（{1}）：正在预实例化指标制定流程，请稍后。",
                "StartFormulateTask_4", "opmc-epa-business",
                evalObj.getString("person.name"), evalObj.getString("person.number"));
        failMessage.add(reason);
        genData2Excel(exportDataList, evalObj, reason);
        continue;
      }
      //校验是否正在启动中
      String startStatus = evalObj.getString("startstatus");
      // Rejects objects that already carry the "20" mark execute sets before building processes,
      // which keeps overlapping runs from starting them twice.
      if (HRStringUtils.equals(startStatus, "20")) {
        String reason = ResManager
            .loadKDString("{0}（{1}）：“指标制定-待制定”列表中找不到该数据，请检查后再执行。",
                "StartFormulateTask_5", "opmc-epa-business",
                evalObj.getString("person.name"), evalObj.getString("person.number"));
        failMessage.add(reason);
        genData2Excel(exportDataList, evalObj, reason);
        continue;
      }

      //校验指标制定流程
      if (ObjectUtils.isEmpty(evalObj.getDynamicObject("formulateflow"))) {
        //{0}（{1}）：未配置制定流程。
        String reason = ResManager
            .loadKDString("{0}（{1}）：未配置制定流程。", "StartFormulateTask_6", "opmc-epa-business",
                evalObj.getString("person.name"), evalObj.getString("person.number"));
        failMessage.add(reason);
        genData2Excel(exportDataList, evalObj, reason);
        continue;
      }
      //启动前校验处理人
      long evalObjId = evalObj.getLong("id");
      // Only in handler setting mode "20". If the service returned code "-1" and listed role
      // problems for this object, each map's values are joined onto personDesc as a separate
      // failure line. One object can therefore add several reasons.
      if (HRStringUtils.equals(settingMode, "20")) {
        List<Map<Long, String>> roleCheckList =
            (List<Map<Long, String>>) flowCommonResultBo.getMsgMap().get(evalObjId);
        if ((HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")) && (!ObjectUtils
            .isEmpty(roleCheckList))) {
          for (Map<Long, String> roleCheck : roleCheckList) {
            String reason = personDesc + String.join("", roleCheck.values());
            failMessage.add(reason);
            genData2Excel(exportDataList, evalObj, reason);
          }
          continue;
        }
      }
      // Evaluated for every object that reaches this point, whatever the scoring method.
      boolean hasFormulateNode = hasFormulateNode(executeScheme, evalObj);
      // The weight rules split on evasumlimit: WEIGHT_RATIO_LIMIT uses the form's limitmaxratio as
      // the ceiling, and any other value uses a fixed 100.
      String evaSumLimit = assessDy.getString("evasumlimit");
      //当选择权重量化时且不为固定权重值
      if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())
          && !EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
        //若权重的和为空，默认为0
        BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0)
            : normalAreaSumMap.get(evalObjId);
        // 当"强控置零"的区域不为null且为true的时候
        if (checkForcedControlZeroMap.get(evalObjId) != null
            && checkForcedControlZeroMap.get(evalObjId)) {
          //区域“权重”之和须等于100%
          String reason = ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。",
              "StartFormulateTask_8",
              "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"));
          // A true forced-zero flag for this object fails it before any sum is compared.
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        // True when areaweightctrl is "10" and indweightctrl is "20". It turns off the over-100
        // total check below and switches to the per-area indicator checks.
        boolean isIndWeightCtrl =
            HRStringUtils.equals(assessDy.getString("areaweightctrl"), "10")
                && HRStringUtils.equals(assessDy.getString("indweightctrl"), "20");
        // A total above 100 fails, for example 105. Exactly 100 or less passes this check.
        if (!isIndWeightCtrl && sumWeightScore
            .compareTo(new BigDecimal(100)) > 0) {//若校验权重通过，则sumWeightScore不为空
          // 区域“权重”之和须等于100%
          String reason = ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。",
              "StartFormulateTask_8",
              "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;//没有 制定 节点， 所有指标权重之和 须 等于 100%
        }
        // Without a formulation node the total must also reach 100. Together with the check above,
        // this forces exactly 100 when isIndWeightCtrl is false. For example, 90 fails.
        if (!hasFormulateNode
            && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
          // 所使用的指标制定流程没有“制定”节点时，表单中所有指标“权重”之和须等于100%。
          String reason = ResManager.loadKDString(
              "{0}（{1}）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“权重”之和须等于100%。",
              "StartFormulateTask_9", "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }

        //开启了指标权重控制
        if (isIndWeightCtrl) {

          //区域中指标权重和不能大于100%
          if (hasFormulateNode) {
            // With a formulation node, each area's indicator weights only need to stay at or below
            // 100. The returned builder names the failing areas for the message.
            StringBuilder failArea = applicationService.validateAreaIndWeightLeq(areaInstanceMap, evalObj);
            if (failArea.length() > 0) {//权重和大于100%的区域
              //区域中指标权重和已超过100%（区域：{x}）。
              String reason = ResManager
                  .loadKDString("{0}（{1}）：区域中指标权重和已超过100%（区域：{2}）。",
                      "StartFormulateTask_25", "opmc-epa-business",
                      evalObj.getString("person.name"), evalObj.getString("person.number"),
                      failArea.toString());
              failMessage.add(reason);
              genData2Excel(exportDataList, evalObj, reason);
              continue;
            }
          } else {
            // Without a formulation node, each area's indicator weights must equal exactly 100.
            StringBuilder failArea = applicationService.validateAreaIndWeightEq(areaInstanceMap, evalObj);
            if (failArea.length() > 0) {//权重和不等于100%的区域
              //区域中指标权重和须等于100%（区域：{x}）。
              String reason = ResManager
                  .loadKDString("{0}（{1}）：区域中指标权重和须等于100%（区域：{2}）。",
                      "StartFormulateTask_26", "opmc-epa-business",
                      evalObj.getString("person.name"), evalObj.getString("person.number"),
                      failArea.toString());
              failMessage.add(reason);
              genData2Excel(exportDataList, evalObj, reason);
              continue;
            }
          }
        } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
          //区域中指标“权重”之和须小于或等于区域“权重”。
          String reason = ResManager
              .loadKDString("{0}（{1}）：区域中指标“权重”之和须小于或等于区域“权重”。",
                  "StartFormulateTask_10", "opmc-epa-business",
                  evalObj.getString("person.name"), evalObj.getString("person.number"));
          // An entry in areaSumScoreMap for this object means its indicator weights exceed the
          // area weight.
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        // Reached when the checks above pass, whether or not per-area indicator control is on.
        if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
          //区域权重都大于0时，区域权重之和应等于100%。
          String reason = ResManager
              .loadKDString("{0}（{1}）：区域权重都大于0时，区域权重之和应等于100%。",
                  "StartFormulateTask_11", "opmc-epa-business",
                  evalObj.getString("person.name"), evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
      }else if(HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())
          && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)){
        // The ceiling defaults to 100 when the form has no limitmaxratio.
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
        BigDecimal  bd = new BigDecimal(100);
        if(assessDy.getBigDecimal("limitmaxratio") != null) {
          limitMaxRatioBD = assessDy.getBigDecimal("limitmaxratio");
        }
        int numaccuracy = 0;
        try {
          // If numaccuracy is missing or not a number, the exception is swallowed and the scale
          // stays 0.
          numaccuracy = Integer.parseInt(assessDy.getString("numaccuracy"));
        }catch (Exception e) {}
        // Sets the ceiling's scale to numaccuracy. For example, 120 with numaccuracy 2 becomes
        // 120.00, and this value appears in the messages.
        limitMaxRatioBD = limitMaxRatioBD.setScale(numaccuracy);
        //若权重的和为空，默认为0
        BigDecimal sumWeightScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0)
            : normalAreaSumMap.get(evalObjId);
        // 当"强控置零"的区域不为null且为true的时候
        Map<Long, Boolean> checkOutWeightForcedControlZeroMap = new ActivityEvaluationObjectApplicationService()
            .checkOutWeightForcedControlZeroMap(evalObjs, "areaweight",limitMaxRatioBD);
        // This map is rebuilt for the whole array each time an object reaches this branch, using
        // limitMaxRatioBD as the bound. Only this object's entry is read.
        if (checkOutWeightForcedControlZeroMap.get(evalObjId) != null
            && checkOutWeightForcedControlZeroMap.get(evalObjId)) {
          String reason = ResManager.loadKDString(
              "{0}（{1}）：当存在强控的区域权重为0的区域时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。",
              "StartFormulateTask_22", "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"), limitMaxRatioBD);
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        // A total above the ceiling fails. For example, with a ceiling of 120, 125 fails and 110
        // passes.
        if (sumWeightScore
            .compareTo(limitMaxRatioBD) > 0) {//若校验权重通过，则sumWeightScore不为空
          String reason = ResManager.loadKDString(
              "{0}（{1}）：“区域累计权重需”小于等于“评估表单制定权重限制最高比例”：{2}",
              "StartFormulateTask_23", "opmc-epa-business",
              evalObj.getString("person.name"), evalObj.getString("person.number"),
              limitMaxRatioBD);
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;//没有 制定 节点，所有指标权重之和 须 等于 100%
        }
        // Without a formulation node, a total below 100 also fails. The allowed range is then 100
        // up to the ceiling.
        if (!hasFormulateNode && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
          // 所使用的指标制定流程没有“制定”节点时，表单中所有指标“权重”之和须等于100%。
          String reason = ResManager.loadKDString(
              "{0}（{1}）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“权重”之和须等于100%。",
              "StartFormulateTask_9", "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
          //区域中指标“权重”之和须小于或等于区域“权重”。
          String reason = ResManager
              .loadKDString("{0}（{1}）：区域中指标“权重”之和须小于或等于区域“权重”。",
                  "StartFormulateTask_10", "opmc-epa-business",
                  evalObj.getString("person.name"), evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        // Like the forced-zero map, this is rebuilt inside the loop for every object reaching this
        // branch. A non-empty entry fails the object.
        Map<Long, BigDecimal> areaValLargeMap = new ActivityEvaluationObjectApplicationService()
            .getAreaValLargeMap(evalObjs, "areaweight",limitMaxRatioBD,areaInstanceMap);
        if(!ObjectUtils.isEmpty(areaValLargeMap.get(evalObjId))) {
          String reason = ResManager.loadKDString(
              "{0}（{1}）：区域权重全部大于0时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。",
              "StartFormulateTask_24", "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"), limitMaxRatioBD);
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
      }else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {

        //当选择分值量化时且若分值的和为空，默认为0
        BigDecimal sumIndctrScore = normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0)
            : normalAreaSumMap.get(evalObjId);
        // 当"强控置零"的区域不为null且为true的时候
        if (checkForcedControlZeroMap.get(evalObjId) != null
            && checkForcedControlZeroMap.get(evalObjId)) {
          //表单所有区域的“分值”之和应等于“基准最高分”
          String reason = ResManager.loadKDString("{0}（{1}）：表单所有区域的“分值”之和应等于“基准最高分”。",
              "StartFormulateTask_12", "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        // The total indicator score must not exceed the bound from getBigLimitMaxSore. For
        // example, with a bound of 120, a total of 125 fails.
        if (sumIndctrScore.compareTo(limitMaxScore) > 0) {
          //区域中指标“分值”之和应小于或等于区域“分值”。
          String reason = ResManager
              .loadKDString("{0}（{1}）：区域中指标“分值”之和应小于或等于区域“分值”。",
                  "StartFormulateTask_13", "opmc-epa-business",
                  evalObj.getString("person.name"), evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;//没有 制定 节点， 所有指标分值之和 须 等于 基准最高分
        }
        // Without a formulation node, a total below the system max score fails. For example, with
        // a max of 100 and a bound of 120, 90 fails and 110 passes.
        if (!hasFormulateNode
            && sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
          //所使用的指标制定流程没有“制定”节点时，表单中所有指标“分值”之和须等于“基准最高分”。
          String reason = ResManager.loadKDString(
              "{0}（{1}）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“分值”之和须等于“基准最高分”。",
              "StartFormulateTask_14", "opmc-epa-business",
              evalObj.getString("person.name"),
              evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
          //区域中指标“分值”之和应等于区域“分值”。
          String reason = ResManager
              .loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。",
                  "StartFormulateTask_15", "opmc-epa-business",
                  evalObj.getString("person.name"), evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
        if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
          //表单所有区域的“分值”之和应等于“基准最高分”
          String reason = ResManager
              .loadKDString("{0}（{1}）：表单所有区域的“分值”之和应等于“基准最高分”。",
                  "StartFormulateTask_12", "opmc-epa-business",
                  evalObj.getString("person.name"), evalObj.getString("person.number"));
          failMessage.add(reason);
          genData2Excel(exportDataList, evalObj, reason);
          continue;
        }
      }
      // Only objects that passed every check for their scoring method reach this line.
      evalObjPassList.add(evalObj);
    }
    String exportUrl = null;
    // The error report is built only when at least one object failed. The timestamp in the file
    // name keeps each run's report name distinct.
    if (exportDataList.size() > 0) {
      String excelName = ResManager
          .loadKDString("启动制定流程校验_错误报告_{0}", "StartFormulateTask_21",
              "opmc-epa-business",
              HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
      List<HRExportHeadObject> headDataList = getExportHead();
      try {
        exportUrl = HRExportDataHelper
            .getExportExcelUrl(excelName, exportDataList, headDataList);
      } catch (IOException e) {
        // An export failure is only logged. The URL stays null and the passing list is still
        // returned.
        log.error("StartFormulateTask exportUrl failure: ", e);
      }
    }
    return Tuple.create(evalObjPassList, exportUrl);
  }

  private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj,
      String reason) {
    // The row keys match the column keys from getExportHead. Values are read through the object's
    // reference paths for performance file, person name and number.
    Map<String, Object> exportData = new HashMap<>(16);
    exportData.put("perffilenumber", evalObj.get("perffile.number"));
    exportData.put("name", evalObj.get("person.name"));
    exportData.put("number", evalObj.get("person.number"));
    exportData.put("reason", reason);
    exportDataList.add(exportData);
  }

  /**
   * Defines the error-report columns in order: performance file number, name, employee number and
   * failure reason. Their keys must match the keys genData2Excel writes.
   */
  private List<HRExportHeadObject> getExportHead() {
    List<HRExportHeadObject> headDataList = new ArrayList<>();
    headDataList.add(new HRExportHeadObject("perffilenumber",
        ResManager
            .loadKDString("绩效档案编码", "StartFormulateTask_17", "opmc-epa-formplugin")));
    headDataList.add(new HRExportHeadObject("name", ResManager
        .loadKDString("姓名", "StartFormulateTask_18", "opmc-epa-formplugin")));
    headDataList.add(new HRExportHeadObject("number",
        ResManager.loadKDString("工号", "StartFormulateTask_19", "opmc-epa-formplugin")));
    headDataList.add(new HRExportHeadObject("reason",
        ResManager.loadKDString("失败原因", "StartFormulateTask_20", "opmc-epa-formplugin")));
    return headDataList;
  }

}
