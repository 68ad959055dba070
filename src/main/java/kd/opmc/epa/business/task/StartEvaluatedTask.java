/*
 * A scheduled task that starts performance-evaluation workflows for the objects whose ids arrive
 * in params under "evalObjectIds", moving them to the node index given under "nodeindex". It first
 * runs a status pre-check, and any reported failure stops the whole run. Next it filters the
 * objects by node and start status. For each object that passes and has no uncompleted start task,
 * it builds a FlowRuProcBo, moves the object to the evaluating node and writes an activity record.
 * The flow data are then split into batches, and each batch gets a batch number, is stored as
 * batch task data and is published as a start message. All helpers write progress counts and the
 * final totals into one shared resultMap, which goes back through feedbackProgress and
 * feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.collections.MapUtils;

public class StartEvaluatedTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(StartEvaluatedTask.class);

    /**
     * Only delegates to the superclass, so overriding it adds no behaviour.
     */
    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    /**
     * evalObjectIds must be a List<Long>. After validation, nodeindex must be an Integer, or the
     * cast or unboxing throws.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // 获取前台传过来的对象id
        List<Long> evalObjectIds = (List<Long>) params.get("evalObjectIds");
        // 通过前端的id集合查询到对象集合
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = activityEvaluationObjectDomainService.queryEvaluationObjectById(evalObjectIds);
        // A null or empty query result ends the task before any progress or result is sent.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return;
        }
        // allSize counts every queried object, including ones rejected later. It is the progress
        // denominator and the reported totalcount.
        int allSize = evalObjs.length;
        HashMap<String, Object> resultMap = new HashMap<>(16);
        String desc = ResManager.loadKDString("启动绩效评估校验中。", "StartEvaluatedTask_0", "opmc-epa-business");
        // Type "0" sets both valTotalNum and startTotalNum to allSize.
        builerProgressResult(resultMap, allSize, "0");
        // 前台的进度条刷新任务
        feedbackProgress(0, desc, resultMap);
        // 校验评估对象状态
        if (excuteValEval(evalObjs, allSize)) {
            // When the pre-check reports failures, excuteValEval has already sent its own result
            // map as custom data, so nothing is changed or started.
            return;
        }
        // 更新评估对象的状态，并触发绩效流程Mq消息
        int nodeIndex = (int) params.get("nodeindex");
        // One timestamp is shared by every object and record written in this run, so they all
        // carry the same modify, create and end time.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        // 更新评估对象的启动状态，返回可启动的对象集合，不可启动的记入失败列表
        DynamicObjectCollection dyColl = updateEvalStatus2Starting(evalObjs, failList);
        desc = ResManager.loadKDString("启动绩效评估中...", "StartEvaluatedTask_1", "opmc-epa-business");
        // The first half of the bar stands for validation: for 10 objects, 10 / (10 * 2 * 0.01) =
        // 10 / 0.2, which is about 50.
        Double processVal = allSize / (allSize * 2 * 0.01);
        // 前台的进度条刷新任务
        builerProgressResult(resultMap, allSize, "1");
        feedbackProgress(processVal.intValue(), desc, resultMap);
        // successSize starts as the count that passed the status filter. Filter rejects are
        // counted later through allSize - successSize.
        int successSize = dyColl.size();
        // Not changed anywhere in this method, so it is reported as 0.
        int suspendcount = 0;
        // Every BO is built with this empty value. Each batch overwrites it with a real batch
        // number before the data are stored.
        String batchNo =  "";
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10); //需要发布mq消息的评估流程数据
        BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
        // Loaded once before the loop: requested ids that already have an uncompleted EVAL_START
        // task.
        List<Long> cannotStartEvaObjList = batchStartEvalEntityService.getActevaobjUnCompletedTask(evalObjectIds, TaskTypeEnum.EVAL_START.getValue());
        for (int i = 0; i < dyColl.size(); i++) {
            DynamicObject evalObj = (DynamicObject) dyColl.get(i);
            //考核评估对象存在正在处理的任务，不允许重复启动
            if(cannotStartEvaObjList.contains(evalObj.getLong("id"))){
                // Objects skipped here are already counted in dyColl's size, so they are taken off
                // the success count one by one.
                successSize--;
                buiderFailResult(failList, evalObj, ResManager.loadKDString("绩效评估流程正在启动，请稍后再试 。","StartEvaluatedTask_3", "opmc-epa-business"));
                evalObj.set("startstatus", "10");
                continue;
            }
            //构建该评估对象的流程数据
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, batchNo);
            // Only objects that reach this point are published. Skipped ones get their in-memory
            // startstatus set back to "10" but get no flow or record.
            evalFlowRuProcBoList.add(flowRuProcBo);
            // 更新评估对象状态为评估中
            // -- 评估对象ASSESSNODE，NODEINDEX，NODESTATUS
            updateEvalObj(nodeIndex, date, userId, evalObj);
            // 评估对象-启动人
            evalObj.set("evallauncher", userId);
            // 考核人员记录=> 绩效流程运转记录
            addActivityRecord(nodeIndex, evalObj, date, userId);
            // Every positive index divisible by 200 refreshes the second half of the bar. For
            // allSize 1000 and i 200, (201 + 1000) / 20 gives 60. startDealNum grows by 1 per
            // refresh, not by 200.
            if (i > 0 && i % 200 == 0) {
                Double process = (i + 1 + allSize) / (allSize * 2 * 0.01);
                // 前台的进度条刷新任务
                builerProgressResult(resultMap, 1, "2");
                feedbackProgress(process.intValue(), desc, resultMap);
            }else{
                // 100 is sent only when the last object is not skipped and its index is not a
                // positive multiple of 200. Skipped objects hit continue before this block.
                if(i == dyColl.size()-1){
                    builerProgressResult(resultMap, 1, "2");
                    feedbackProgress(100, desc, resultMap);
                }
            }
        }
        // 发布mq消息启动流程
        int startWorkflowPerCount = 200;//默认200
        //数据配置可自定义每个批次的数量，默认为200
        BatchDataConfigApplicationService batchDataConfigApplicationService = new BatchDataConfigApplicationService();
        // The "num" of the START_EVALUATE config replaces the default batch size. A missing config
        // or a value of zero or less keeps 200.
        DynamicObject batchDataConfigDy = batchDataConfigApplicationService.getBatchDataConfigByKey("START_EVALUATE");
        if(null != batchDataConfigDy && batchDataConfigDy.getInt("num") > 0) {
            startWorkflowPerCount = batchDataConfigDy.getInt("num");
        }
        //启动绩效评估流程的评估对象过多时，分批生成该流程并且发布启动消息
        List<List<FlowRuProcBo>> evaFlowRuProcBoPartList = Lists.partition(evalFlowRuProcBoList, startWorkflowPerCount);
        // Lists.partition yields consecutive sublists of at most startWorkflowPerCount items: 450
        // BOs with size 200 give 200, 200 and 50. An empty list yields no batch and no message.
        for (List<FlowRuProcBo> ruProBoList : evaFlowRuProcBoPartList){
            //新增流程时请求批次号
            batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
            // All BOs of one batch share one batch number, and it must be set before
            // generateBatchFlowTaskData stores them.
            for (FlowRuProcBo flowRuProcBo : ruProBoList){
                //赋值批次号
                flowRuProcBo.setBatchNo(batchNo);
            }
            //先生成任务数据，添加批次数据
            BatchFlowTaskResultBo startEvaResultBo = batchStartEvalEntityService.generateBatchFlowTaskData(ruProBoList, TaskTypeEnum.EVAL_START.getValue());
            //分批次发布启动绩效评估流程消息
            StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());
        }

        // The ids cover only the objects that passed the filter and were not skipped in the loop.
        List<Long> ids = dyColl.stream().filter(coll -> !cannotStartEvaObjList.contains(coll.getLong("id")))
                .map(coll -> coll.getLong("id")).collect(Collectors.toList());
        // This persists the in-memory node, modifier and evallauncher changes, together with the
        // startstatus set during filtering.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
        // Afterwards every started object is reloaded and saved with startstatus "10" and the
        // in-progress assessment status.
        updateEvalObjStartStatus(ids, "10");
        // 刷新任务的结果
        buiderResult(allSize, successSize, suspendcount, failList, resultMap);
        // 返回自定义数据给任务的接口
        feedbackCustomdata(resultMap);
    }
    /**
     * Works on freshly loaded copies from queryEvalObjStatusById rather than on caller-held
     * objects. It sets both fields on each copy and saves them all in one call.
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] startingObj = activityEvaluationObjectDomainService.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(obj -> {
            obj.set("startstatus", status);
            //启动时，设置评估对象的评估状态为进行中
            obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        });
        activityEvaluationObjectDomainService.saveEvaluationObject(startingObj);
    }

    /**
     * Returns true when the task must stop. allSize is written to the totals and to valDealNum of
     * the check map. The map is then turned into JSON and read back so that validateIsStartTask
     * can find data.failcount.
     */
    private boolean excuteValEval(DynamicObject[] evalObjs, int allSize) {
        //校验评估对象状态
        HashMap<String, Object> validateDataMap = EvalObjUtils.startCheckTask(evalObjs);
        builerProgressResult(validateDataMap, allSize, "0");
        builerProgressResult(validateDataMap, allSize, "1");
        String data = JSONObject.toJSONString(validateDataMap);
        Boolean isStartTask = validateIsStartTask(data);
        if (!isStartTask) {
            feedbackCustomdata(validateDataMap);
            return true;
        }
        return false;
    }

    /**
     * Returns false for null JSON, a missing or empty "data" map, or a failcount above 0. A
     * missing failcount counts as a pass.
     */
    private Boolean validateIsStartTask(String data) {

        JSONObject resultDate = JSONObject.parseObject(data);
        if (Objects.isNull(resultDate)) {
            return Boolean.FALSE;
        }
        Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
        if (HRObjectUtils.isEmpty(dataMap)) {
            return Boolean.FALSE;
        }
        Integer failcount = MapUtils.getInteger(dataMap, "failcount");
        if (!Objects.isNull(failcount) && failcount > 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * The first object's activity decides hasIndicatorNode for every object. Null or empty input
     * adds nothing and returns an empty collection.
     */
    private DynamicObjectCollection updateEvalStatus2Starting(DynamicObject[] evalObjs, List<Map<String, String>> failList) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        //启动绩效评估流程之前判断是否有存在“节点名称”为”设定指标“的活动环节
        boolean hasIndicatorNode = true;
        if(null != evalObjs && evalObjs.length > 0){
            Long activityId = evalObjs[0].getLong("activity.id");
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
            for (DynamicObject ps : evalObjs) {
                // When the activity has a SET_INDICATOR node, an object must match
                // TARGET_FORMU_LATE as its node, and TARGET_FORMULATED for both nodestatus and
                // nodeindex. Any single mismatch rejects it.
                if (hasIndicatorNode && (ps.getLong("assessnode.id") != NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()
                        || !HRStringUtils.equals(ps.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                        || ps.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())) {
                    String msg = ResManager.loadKDString("“绩效评估>评估中”列表找不到该数据。", "StartEvaluatedTask_2", "opmc-epa-business");
                    buiderFailResult(failList, ps, msg);
                    // 非正常处理的评估对象，不进行启动流程
                    continue;
                }
                //更新前校验启动状态
                String startStatus = ps.getString("startstatus");
                // An object that already carries startstatus "20" is rejected, so the same object
                // is not started twice.
                if(HRStringUtils.equals(startStatus, "20")){
                    String msg = ResManager.loadKDString("“绩效评估-评估中”列表中找不到该数据，请检查后重新执行。", "StartEvaluatedTask_4", "opmc-epa-business");
                    buiderFailResult(failList, ps, msg);
                    // 非正常处理的评估对象，不进行启动流程
                    continue;
                }
                // 流程发起前，更新评估流程发起状态
                ps.set("startstatus", "20");
                dyColl.add(ps);
            }
        }
        List<Long> ids = (List) dyColl.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        updateEvalObjStartStatus(ids, "20");
        return dyColl;
    }

    /**
     * Type "0" sets both totals, "1" accumulates valDealNum, and any other type accumulates
     * startDealNum.
     */
    private void builerProgressResult(HashMap<String, Object> resultMap, int val, String type) {
        if (HRStringUtils.equals(type, "0")) {
            resultMap.put("valTotalNum", val);
            resultMap.put("startTotalNum", val);
        } else if (HRStringUtils.equals(type, "1")) {
            resultMap.put("valDealNum", setDealNum(resultMap.get("valDealNum"), val));
        } else {
            resultMap.put("startDealNum", setDealNum(resultMap.get("startDealNum"), val));
        }
    }

    /**
     * A null or non-Integer earlier value is replaced by val, while an Integer is summed: 3 and 1
     * give 4.
     */
    private int setDealNum(Object obj, int val) {
        if (Objects.isNull(obj)) {
            return val;
        }
        if (obj instanceof Integer) {
            int count = (Integer) obj;
            return count + val;
        }
        return val;
    }

    /**
     * failcount is derived, not tallied. With 10 queried, 7 passing the filter and 1 skipped, the
     * result is 6 successes and 4 failures. The "data" key is the same one validateIsStartTask
     * reads.
     */
    private void buiderResult(int allSize, int successSize, int suspendcount, List<Map<String, String>> failList, HashMap<String, Object> resultMap) {
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", allSize);
        message.put("sucesscount", successSize);
        message.put("failcount", allSize - successSize);
        message.put("suspendcount", suspendcount);
        message.put("failList", failList);
        resultMap.put("data", message);
    }

    /**
     * Each failure entry holds the person's name and number, the perffile number and the reason.
     */
    private void buiderFailResult(List<Map<String, String>> failList, DynamicObject evalObj, String detail) {
        Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
        failMessage.put("dealername", evalObj.getString("person.name"));
        failMessage.put("dealernum", evalObj.getString("person.number"));
        failMessage.put("preffileno", evalObj.getString("perffile.number"));
        failMessage.put("detail", detail);
        failList.add(failMessage);
    }

    /**
     * 更新评估对象的状态为评估中
     *
     * @param nodeIndex            活动的节点序号
     * @param date                 当前时间
     * @param userId               当前用户的id
     * @param evaluationObj 一个评估对象
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.EVALUATING.getNodeId(), nodeIndex, AssessNodeStatusEnum.EVALUATING.getStatus());
        // These changes exist only in memory until execute saves all objects after the publishing
        // loop.
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        // 将评估对象的活动的环节设置为评估中环节
        evaluationObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        // 将评估对象的活动的节点序号设置为当前序号
        evaluationObj.set("nodeindex", nodeIndex);
        // 将评估对象的活动的节点状态设置为 评估中
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
    }

    /**
     * 添加一条评估对象的绩效活动记录
     *
     * @param nodeIndex            活动的节点序号
     * @param evaluationObj 一个评估对象
     * @param date                 当前时间
     * @param userId               当前用户的id
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // Each record is saved at once with saveOne, unlike the object changes, which are saved in
        // bulk later. Records written before a later failure therefore stay.
        ActivityObjRecordEntityService recordEntityService = new ActivityObjRecordEntityService();
        DynamicObject activityRecord = recordEntityService.generateEmptyDynamicObject();
        // 设置评估对象的id
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));

        // 当前环节的【评估中】记录
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);

        // 发起方式
        activityRecord.set("starttype", "20");

        // 其他环节需要引用部分【从评估对象】
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);

        recordEntityService.saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }

    /**
     * Each call runs two extra queries, for the scheme and for the execute scheme, plus the
     * handler-mode lookup. Cost therefore grows with the number of objects started.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String batchNo) {
        // 流程定义id
        long flowVid = evaluationObj.getLong("evalflow.id");
        // 考核人员
        DynamicObject person = evaluationObj.getDynamicObject("person");
        // 年度
        Integer assessYear = evaluationObj.getInt("assessyear");
        // 考核人员绩效周期
        String assessPeriod = evaluationObj.getString("assessperiod");
        // 评估对象id
        long actEvalObjId = evaluationObj.getLong("id");
        // 绩效活动
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        // 绩效方案
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
        // 绩效考核组织(方案考核组织)
        long perfOrgId = schemeDy.getLong("createorg.id");
        // 管理方案维度（方案使用组织）
        long adminOrgId = schemeDy.getLong("adminorg.id");
        // 绩效活动标识
        long activityId = evaluationObj.getLong("activity.id");
        // 主兼职标识
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        //绩效评估流程处理人配置方式
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(activityDy.getLong("executescheme.id"));
        String settingmode = new FlowDefProcDomainService().getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "4");

        // A null or empty setting mode is stored as an empty string. The batchNo passed in is
        // still empty at this point.
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowVid(flowVid).person(person)
                .perfOrgId(perfOrgId).adminOrgId(adminOrgId)
                .assessYear(assessYear).assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId).activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(StringUtils.isEmpty(settingmode) ? "" : settingmode)
                .workflowType("2")
                .batchNo(batchNo).build();
        return flowRuProcBo;
    }
}
