/*
 * Runs a scheduled background task that starts ("unified dispatch") a batch of performance
 * evaluation objects. execute loads the objects named in the parameters and passes them through
 * validateBeforeStart, which checks status and weight or score totals and returns the passing
 * objects plus an optional error-report link. It then moves each passing object to the
 * target-formulation node and builds a workflow bean and an activity record for it. Workflow
 * pre-creation and the saves run later on a shared pool thread inside one transaction, which the
 * task waits for and whose failure fails the task. The task's reported result counts only what
 * validation passed or failed.
 */
package kd.opmc.epa.business.task;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import com.google.common.util.concurrent.Uninterruptibles;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class UnifiedDistTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(UnifiedDistTask.class);
    private static final String ISSUCCESS = "issuccess";
    // 多线程线程池
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("UnifiedDistTask#&", 1, 1);

    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The parameters must carry evalObjectIds and nodeindex; verifyEvalObjIds may be absent,
        // and validateBeforeStart accepts null for it.
        List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(evalObjectIds);
        // Nothing is reported back when none of the ids resolve; the task just returns.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }
        List<Long> verifyEvalObjIds = (List<Long>)params.get("verifyEvalObjIds");
        // 初始化结果数
        int allSize = evalObjs.length;
        // 初始化提示信息，导出链接等信息
        HashMap<String, Object> resultMap = new HashMap<>(16);
        // The val counters feed the validation loop and the start counters feed the start loop;
        // both totals use the full object count, not the passing count.
        resultMap.put("valTotalNum", allSize);
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", allSize);
        resultMap.put("startDealNum", 0);
        // The activity, and through it the scheme and workflows, is taken from the first object
        // and used for every object in the batch.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject schemeDy =
            new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
        // Reads how handlers are set for the EVALUATE_PERF node of the activity's performance
        // workflow; the value is copied into every workflow bean.
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), String.valueOf(PassNodeConstants.EVALUATE_PERF));
        DynamicObjectCollection flowEntryColl =
            new ActivityEvaluationObjectDomainService().getPerfWorkFlowEntryColl(activityDy);
        Map<String,Long> defaultWorkFlow = new ActivityEvaluationObjectDomainService().getDefaultWorkFlowMap(flowEntryColl);
        // Key "2" picks the default evaluation workflow; the same "2" is set as workflowType in
        // buildEvaluationProcBo and the id is later written to evalflow.
        Long evaluatorWorkFlowId = defaultWorkFlow.get("2");
        // 存放错误信息
        List<String> failMessage = new ArrayList<>(16);
        // 校验
        long validateTime = System.currentTimeMillis();
        log.info("UnifiedDistTask validate start: {}", validateTime);
        // Must run before the status change and the start loop, because it decides which objects
        // are started and fills failMessage and the export link used in the final result.
        Tuple<List<DynamicObject>, String> checkResult =
            this.validateBeforeStart(evalObjs, failMessage, resultMap, verifyEvalObjIds);
        List<DynamicObject> evalObjPassList = checkResult.item1;
        String exporturl = checkResult.item2;
        log.info("UnifiedDistTask validate end: {} s", (System.currentTimeMillis() - validateTime) / 1000L);
        // 更新状态为排队中
        updateEvalObjStartStatus(evalObjectIds, "20");
        boolean startStatusReset = false;
        try {
            // 处理成功数
            int successSize = evalObjPassList.size();
            // A direct cast from the map, so nodeindex must be present as an Integer or the unboxing
            // throws before any object is started.
            int  nodeIndex = (int) params.get("nodeindex");
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            List<DynamicObject> activityRecordList = new ArrayList<>(10);
            List<DynamicObject> objectList = new ArrayList<>(10);
            // 事前更新
            String desc = ResManager.loadKDString("统一派发启动中...", "UnifiedDistTask_0", "opmc-epa-business", new Object[0]);
            long startTime = System.currentTimeMillis();
            log.info("UnifiedDistTask start: {}", startTime);
            List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
            // For each passing object this builds its workflow bean, edits the object in memory and
            // queues an activity record; nothing is saved yet except through the save below.
            for (int i = 0; i < evalObjPassList.size(); i++) {
                DynamicObject evalObj = evalObjPassList.get(i);
                FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, settingMode, evaluatorWorkFlowId);
                evalFlowRuProcBoList.add(flowRuProcBo);
                // 更新评估对象表保存数据包
                updateEvalObj(nodeIndex, date, userId, evalObj);
                // 定标达成活动记录表  保存数据包
                activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));
                // Progress divides by the full object count, so with 10 objects of which 8 pass the
                // last report is (8)/(10*0.01) = 80.
                double process = (i + 1) / (evalObjs.length * 0.01);
                resultMap.put("startDealNum", i + 1);
                feedbackProgress((int)process, desc, resultMap);
                objectList.add(evalObj);
            }
            // Persists the node fields set by updateEvalObj before the background work starts, so they
            // are stored even if the pool transaction later rolls back.
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
            // Captured on the task thread because the pool thread has no request context of its own;
            // copyAndSet installs it so user and tenant carry over.
            RequestContext mainContext = RequestContext.get();
            FutureTask<Object> distWork = new FutureTask<>(() -> {
                log.info("UnifiedDistTask-threadpool-start");
                RequestContext.copyAndSet(mainContext);
                // Everything inside the lambda shares this one transaction; any exception marks it for
                // rollback, so workflow instances, indicator saves, the "10" status and activity
                // records are undone together.
                TXHandle handle = TX.required();
                try {
                    // 保存工作流实例返回评估工作流流程实例
                    List<Long> evalObjectIdList;
                    // Skipped when no object passed, in which case the saves below still run on the
                    // unchanged objects.
                    if(!ObjectUtils.isEmpty(evalFlowRuProcBoList)){
                        // Collects the current evalflowins id of each passing object so their existing
                        // run instances are deleted before new ones are pre-created.
                        evalObjectIdList = evalObjPassList.stream().map(object->{
                            return object.getLong("evalflowins.id");
                        }).collect(Collectors.toList());
                        new FlowRuSecondDomainService().deleteRunProc(evalObjectIdList);
                        // 批量预创建评估工作流流程实例
                        CommonResultBo evaResultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
                        // The result map is keyed by evaluation object id with the new flow instance
                        // id as value; the loop reads it by each object's id.
                        Map<Long, Long> evaResMap = (Map<Long, Long>)evaResultBo.getResultMap();
                        // Walks only the passed list; when the map is present, each passed object
                        // gets evalflowins set to whatever the map returns for it.
                        evalObjPassList.forEach(evalObj -> {
                            if (null != evaResMap) {
                                log.info("【OPMC】-After preCreateProcessInstanceNoTx,actevaobjId={}, evalflowins={}。",evalObj.getLong("id"), evaResMap.get(evalObj.getLong("id")));
                                evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
                                evalObj.set("evalflow", evaluatorWorkFlowId);
                            }
                        });
                    }
                    // Saves the objects again so the new evalflowins and evalflow ids are stored
                    // within the transaction.
                    new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
                    // 保存指标信息
                    new ActivityEvaluationObjectDomainService().saveObjCrossIndicator(objectList.toArray(new DynamicObject[0]));
                    new ActivityEvaluationObjectDomainService().saveImportScoreInd(objectList.toArray(new DynamicObject[0]));
                    // 更新状态为启动完成
                    updateEvalObjStartStatus(evalObjectIds, "10");
                    // Avoids an empty save when no object passed.
                    if (successSize > 0) {
                        new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
                    }
                } catch (Exception e) {
                    handle.markRollback();
                    log.error("UnifiedDistTask-threadpool-error", e);
                    throw e;
                } finally {
                    // Closing the handle commits, or rolls back if markRollback was called.
                    handle.close();
                }
                log.info("UnifiedDistTask-threadpool-end");
            }, null);
            THREAD_POOL.execute(distWork);
            try {
                Uninterruptibles.getUninterruptibly(distWork);
                startStatusReset = true;
            } catch (ExecutionException e) {
                // The pool work was rolled back with the "10" status, so the finally below
                // releases the objects from "20" and the task fails instead of reporting success.
                throw new KDBizException(ResManager.loadKDString("统一派发启动失败，请稍后再试。", "UnifiedDistTask_17", "opmc-epa-business", new Object[0]));
            }
            // Counts come from validation alone and are sent only after the pool work succeeded; for
            // example 10 objects with 7 passing gives 10, 7 and 3.
            String title = MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，统一派发成功：{1}，失败：{2}。", "UnifiedDistTask_1",
                "opmc-epa-business", new Object[0]), allSize, successSize, allSize - successSize);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            resultMap.put("data", message);
            // issuccess is "0" when all passed, "1" when some failed and "2" when none passed; only
            // the "2" case gets the error-report download link.
            resultMap.put("issuccess", "0");
            if (successSize == 0) {
                resultMap.put("downloadurl", exporturl);// 全部失败才给导出链接
                resultMap.put("issuccess", "2");
            } else if (successSize != allSize) {
                resultMap.put("issuccess", "1");
            }
            resultMap.put("opKey", "unifieddist");
            // Sends the final map including data, issuccess and opKey back to the caller of the task.
            this.feedbackCustomdata(resultMap);
            log.info("UnifiedDistTask end: {} s", (System.currentTimeMillis() - startTime) / 1000L);
        } finally {
            // A failure before the pool work set "10" would leave the "20" mark, and validation
            // would then reject these objects on every later run.
            if (!startStatusReset) {
                updateEvalObjStartStatus(evalObjectIds, "10");
            }
        }
    }

    /**
     * 更新评估对象的启动状态
     * @param evalObjectIds 评估对象id
     * @param status 启动状态
     */
    protected void  updateEvalObjStartStatus(List<Long> evalObjectIds,String status){
        // Reloads the objects through a status query rather than using the caller's copies, so
        // only the reloaded objects carry the new startstatus when saved.
        DynamicObject[] startingObj = new ActivityEvaluationObjectDomainService().queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> {
            evalObj.set("startstatus",status);
        });
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(startingObj);
    }

    /****************************** 辅助方法 ******************************/

    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj){
        // Logs before the node fields are overwritten below.
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{},evalflowins:{}----------",AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId(),nodeIndex,AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus());
        evaluationObj.set("modifier",userId);
        evaluationObj.set("modifytime",date);
        // Moves the object to the target-formulated node with its node status and marks the
        // assessment as in progress; nodeIndex comes from the task parameters.
        evaluationObj.set("assessnode",AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        evaluationObj.set("nodeindex",nodeIndex);
        evaluationObj.set("nodestatus",AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("assessstaus",AssessStausEnum.HAVE_IN_HAND.getStatus());
        // Clears any earlier formulation flow link so the object starts the node without one.
        evaluationObj.set("formulateflow", null);
    }

    /**
     * Builds an unsaved activity record for one object; execute collects these and the pool thread
     * saves them only when at least one object passed.
     */
    private DynamicObject addActivityRecord(int nodeIndex,
        DynamicObject evaluationObj,
        Date date,
        long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        DynamicObject activityRecord =
                new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        // Every record from this task is stamped with start type "20".
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        return activityRecord;
    }

    /**
     * Only reads fields; the organisation ids come from the scheme while person, period, year,
     * activity and position relation come from the object itself.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj,
        DynamicObject schemeDy, String settingMode, Long evaluatorWorkFlowId) {
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        // flowVid is the default evaluation workflow from execute, and workflowType "2" matches
        // the key used to look it up there.
        return FlowRuProcBo.builder().flowVid(evaluatorWorkFlowId).person(person).perfOrgId(perfOrgId)
            .adminOrgId(adminOrgId).assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId)
            .activityId(activityId).empPosRelId(empPosRelId).settingMode(settingMode).workflowType("2").build();
    }

    /**
     * 统一派发前校验
     * @param evalObjs 待派发的评估对象
     * @param failMessage 保存校验失败信息
     * @param resultMap 进度及结果信息
     * @param verifyEvalObjIds 已校验通过的评估对象id
     * @return 校验通过的评估对象及错误报告导出链接
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Tuple<List<DynamicObject>, String> validateBeforeStart(DynamicObject[] evalObjs,
        List<String> failMessage, HashMap<String, Object> resultMap, List<Long> verifyEvalObjIds) {
        // Like execute, uses the first object's activity for the whole batch.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // 执行方案
        new ExecuteSchemeEntityService().queryOne(activityDy.getLong("executescheme.id"));
        // 区分评分格式
        String assFormat = "";
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject assessDy =
                assessActivityApplicationService.queryAssessFormByActivityId(activityDy.getLong("id"));
        // assFormat stays empty when no assess form or score way exists, and then neither the
        // weighting nor the additive branch runs, so objects pass after the status checks.
        if (assessDy != null && assessDy.getString("scorecalcway") != null) {
            assFormat = assessDy.getString("scorecalcway");
        }
        DynamicObject scoreSystemDy = assessActivityApplicationService.queryScoreSystemByActId(activityDy.getLong("id"));
        // The scoring system must exist for the activity, since its maxscore is read directly; it
        // is the bar for the additive format and the compare value for non-weighting formats.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        ActivityEvaluationObjectApplicationService actEvalObjApplicationService =
            new ActivityEvaluationObjectApplicationService();
        // 查询评估对象的评估区域实例
        Map<Long, DynamicObject> areaInstanceMap = actEvalObjApplicationService.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));
        log.info(MessageFormat.format("getNormalAreaSumMap====beforeQueryContent:{0}",
            System.currentTimeMillis()));
        // 按评分方式取出指标权重或分值之和
        String target =
            HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        Map<Long, BigDecimal> sumScoreMap = actEvalObjApplicationService.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);
        // 区域权重之和
        Map<Long, BigDecimal> ObjAreaSumWeightMap = actEvalObjApplicationService.getNormalAreaWeightSumMap(evalObjs, areaInstanceMap);
        // For weighting the target is 100, otherwise the scoring system's maximum score.
        BigDecimal compareVal = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100) : maxScoreOfSystem;
        // 比较区域分值权重都大于0时，区域权重之和(评估方案区域中)
        Map<Long, BigDecimal> areaScoreNotEqMap = actEvalObjApplicationService.getAreaScoreNotEqMap(evalObjs, compareVal, areaInstanceMap, assFormat);
        log.info(MessageFormat.format("getNormalAreaSumMap====afterQueryContent:{0}",
            System.currentTimeMillis()));
        log.info(MessageFormat.format("getAreaSumNotEqMap====beforeQueryContent:{0}",
            System.currentTimeMillis()));
        // Returns an entry only for objects whose areas fail the area-versus-indicator sum rule;
        // the loop treats any non-empty entry as a failure.
        Map<Long, Long> areaSumScoreMap = actEvalObjApplicationService.getAreaSumNotEqMap(evalObjs, areaInstanceMap, assFormat);
        log.info(MessageFormat.format("getAreaSumNotEqMap====afterQueryContent:{0}",
            System.currentTimeMillis()));
        log.info(MessageFormat.format("====beforeForeach:{0}", System.currentTimeMillis()));
        // 统一派发校验
        String desc = ResManager.loadKDString("统一派发校验中...", "UnifiedDistTask_2", "opmc-epa-business", new Object[0]);
        // True only when areaweightctrl is "10" and indweightctrl is "20"; it switches the
        // weighting checks from the whole-form total to a per-area check.
        boolean isIndWeightCtrl = assessDy != null
            && HRStringUtils.equals(assessDy.getString("areaweightctrl"), "10")
            && HRStringUtils.equals(assessDy.getString("indweightctrl"), "20");
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // When the activity has no normal area configuration, every weight and score check below
        // is skipped and objects pass after the status checks.
        boolean isExistNomalAreaConf =
                assessActivityEntityService.judgeIsExistNormalAreaConf(activityDy.getLong("id"));
        // 校验评估对象
        for (int i = 0; i < evalObjs.length; i++) {
            double process = (i + 1) / (evalObjs.length * 0.01);
            resultMap.put("valDealNum", i + 1);
            feedbackProgress((int)process, desc, resultMap);
            DynamicObject evalObj = evalObjs[i];
            // Objects whose assessment status is not JOINED fail first, before any other check.
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
                    "UnifiedDistTask_3", "opmc-epa-business",
                    new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number")});
                failMessage.add(reason);
                this.genData2Excel(exportDataList, evalObj, reason);
                continue;
            }
            String startStatus = evalObj.getString("startstatus");
            // Objects whose startstatus is already "20" fail with the already-dispatched message.
            if (HRStringUtils.equals(startStatus, "20")) {
                String reason = ResManager.loadKDString("{0}（{1}）：“统一派发”已完成。",
                    "UnifiedDistTask_4", "opmc-epa-business",
                    new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number")});
                failMessage.add(reason);
                this.genData2Excel(exportDataList, evalObj, reason);
                continue;
            }
            long evalObjId = evalObj.getLong("id");
            // 多单据统一派发校验通过的，无需进行以下校验
            if (verifyEvalObjIds != null && !verifyEvalObjIds.isEmpty()) {
                long actEvalObjId = evalObj.getLong("id");
                if (verifyEvalObjIds.contains(actEvalObjId)) {
                    evalObjPassList.add(evalObj);
                    continue;
                }
            }
            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
                // 校验权重是否等于100
                BigDecimal sumWeightScore =
                    sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                // 区域权重之和
                BigDecimal areaWeightSum = ObjAreaSumWeightMap.get(evalObjId);
                //配置：权重和限制方式
                String evaSumLimit = assessDy.getString("evasumlimit");
                // In ratio-limit mode the area weight total must lie between 100 and
                // limitmaxratio, which defaults to 100; with limit 120 a total of 110 passes while
                // 95 or 125 fails.
                if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                    BigDecimal limitMaxRatioBD = new BigDecimal(100);
                    BigDecimal HundredRatioBD = new BigDecimal(100);
                    if(assessDy.getBigDecimal("limitmaxratio") != null ){
                        limitMaxRatioBD = assessDy.getBigDecimal("limitmaxratio");
                    }
                    //配置：小数位数，无法解析时按0处理
                    int numaccuracy = 0;
                    try{
                        // numaccuracy only sets the decimal places of the limit shown in the
                        // message; an unparsable or missing value leaves it at 0.
                        numaccuracy = Integer.parseInt(assessDy.getString("numaccuracy"));
                    }catch(Exception e){
                    }
                    //存在启用普通区域时生效
                    if (isExistNomalAreaConf && (areaWeightSum.compareTo(HundredRatioBD) < 0
                            || areaWeightSum.compareTo(limitMaxRatioBD) > 0)) {
                        String reason = ResManager.loadKDString(
                                "{0}（{1}）：“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。",
                                "UnifiedDistTask_14",
                                "opmc-epa-business", new Object[]{evalObj.getString("perffile.name"),
                                        evalObj.getString("person.number"), limitMaxRatioBD.setScale(numaccuracy)});
                        failMessage.add(reason);
                        this.genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                } else {
                    if (isIndWeightCtrl) {
                        // 区域中指标权重必须等于区域权重
                        StringBuilder failArea = actEvalObjApplicationService.validateAreaIndWeightEq(areaInstanceMap, evalObj);
                        if (isExistNomalAreaConf && failArea.length() > 0) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域“{2}”的指标权重之和须等于100%。",
                                "UnifiedDistTask_15", "opmc-epa-business",
                                new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number"), failArea.toString()});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                    } else if (isExistNomalAreaConf && sumWeightScore.compareTo(new BigDecimal(100)) != 0) {
                        String reason = ResManager.loadKDString("{0}（{1}）：表单中所有指标“权重”之和须等于100%。",
                            "UnifiedDistTask_5", "opmc-epa-business",
                            new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number")});
                        failMessage.add(reason);
                        this.genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                }

                // Runs after either weighting path when the earlier checks did not fail the
                // object.
                if (isExistNomalAreaConf) {
                    // The per-area indicator sum check is skipped in indicator-weight-control mode
                    // because validateAreaIndWeightEq already covered it.
                    if (!isIndWeightCtrl) {
                        if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                            String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于区域“权重”。",
                                "UnifiedDistTask_6", "opmc-epa-business",
                                new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number")});
                            failMessage.add(reason);
                            this.genData2Excel(exportDataList, evalObj, reason);
                            continue;
                        }
                    }
                    // Any entry found for this object fails it; the map was built once with the
                    // compare value 100 or the system maximum.
                    if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                        String reason = ResManager.loadKDString("{0}（{1}）：当区域权重都大于0时，区域权重之和应等于100%。",
                            "UnifiedDistTask_16", "opmc-epa-business",
                            new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number")});
                        failMessage.add(reason);
                        this.genData2Excel(exportDataList, evalObj, reason);
                        continue;
                    }
                }
            } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
                // 累加增分
                BigDecimal sumIndctrScore =
                    sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);
                // Only a total below the system maximum fails; with a maximum of 100, a total of
                // 90 fails while 100 or 110 passes.
                if (isExistNomalAreaConf && sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”应等于”基准最高分”。",
                        "UnifiedDistTask_7", "opmc-epa-business",
                        new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number")});
                    failMessage.add(reason);
                    this.genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
                if (isExistNomalAreaConf && !ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。",
                        "UnifiedDistTask_8", "opmc-epa-business",
                        new Object[]{evalObj.getString("perffile.name"), evalObj.getString("person.number")});
                    failMessage.add(reason);
                    this.genData2Excel(exportDataList, evalObj, reason);
                    continue;
                }
            }
            // Reached when no check failed or when the format has no checks.
            evalObjPassList.add(evalObj);
        }
        String exportUrl = null;
        // The report is built only when something failed; execute forwards the link only when
        // every object failed.
        if (exportDataList.size() > 0) {
            String excelName = ResManager.loadKDString("统一派发校验_错误报告_{0}", "UnifiedDistTask_9", "opmc-epa-business",
                new Object[]{HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss")});
            List<HRExportHeadObject> headDataList = this.getExportHead();
            try {
                // On IOException the error is logged and the link stays null, so validation
                // results are still returned.
                exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
            } catch (IOException e) {
                UnifiedDistTask.log.error(e);
            }
        }
        Tuple<List<DynamicObject>, String> result = Tuple.create(evalObjPassList, exportUrl);
        return result;
    }

    /**
     * Adds one report row per failure; the map keys must match the field keys in getExportHead for
     * the values to fill the right columns.
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList,
        DynamicObject evalObj,
        String reason) {
        Map<String, Object> exportData = new HashMap<>(16);
        exportData.put("perffilenumber", evalObj.get("perffile.number"));
        exportData.put("name", evalObj.get("person.name"));
        exportData.put("number", evalObj.get("person.number"));
        exportData.put("reason", reason);
        exportDataList.add(exportData);
    }

    /**
     * Defines the four report columns in order: performance file number, name, staff number and
     * reason, each with a localized title.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber",
            ResManager.loadKDString("绩效档案编码", "UnifiedDistTask_10", "opmc-epa-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "UnifiedDistTask_11", "opmc-epa-business",
            new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "UnifiedDistTask_12", "opmc-epa-business",
            new Object[0])));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "UnifiedDistTask_13",
            "opmc-epa-business", new Object[0])));
        return headDataList;
    }
}
