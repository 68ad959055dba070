/*
 * Moves evaluation objects into and out of the evaluating node of an assessment activity.
 * startEvaluate checks a batch, marks the eligible objects with a start status, builds one
 * flow-process request per object, writes an activity record for each and publishes the resulting
 * batch tasks through StartProcessPublisher. It then returns a result map of totals, success and
 * fail counts and a per-person fail list. completeEvaluate closes the evaluating node for one
 * object and finishes the whole assessment when that node is the last entry in the activity's time
 * plan. The remaining query methods pass straight through to ActivityObjRecordEntityService, and
 * the class holds no state beyond its logger.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * @Description: 评估被评估人 业务泦
 */
public class AssessEvaluatedDomainService {
    /**
     * Shared static logger, used only by updateEvalObj and addActivityRecord to trace changes to
     * evaluation objects and records.
     */
    private static final Log log = LogFactory.getLog(AssessEvaluatedDomainService.class);

    public AssessEvaluatedDomainService() {
    }

    /**
     * Obtains the instance through ServiceFactory rather than the public constructor, so callers
     * go through the same lookup as other services in the module.
     */
    public static AssessEvaluatedDomainService getInstance() {
        return ServiceFactory.getService(AssessEvaluatedDomainService.class);
    }

    /**
     * 完成评估
     * @param evalObjectId 评估对象id
     */
    public void completeEvaluate(Long evalObjectId) {
        // A null or empty id is rejected here, before any query, with a KDException rather than a
        // failed ResponseResult.
        if (ObjectUtils.isEmpty(evalObjectId)) {
            throw new KDException(new ErrorCode("completeEvaluate",
                    "evalObjectId is empty"));
        }
        // The loaded object carries the activity's time-plan entries, which decide below whether
        // the current node is the last one.
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().queryObjForCompleteEval(evalObjectId);
        DynamicObjectCollection timeplanEntry = evalObj.getDynamicObjectCollection("activity.timeplanentry");
           /*1.当前评估对象处于评估中节点：被评估人/绩效经理、评估中节点（评估进行中、手里的）
             2.保存评估对象记录：当前节点状态改为已评估，删除节点信息
             3.新增评估记录对象：生成当前节点履历信息*/
        if ((evalObj.getLong("assessnode.id") == AssessNodeStatusEnum.EVALUATING.getNodeId())
                && (HRStringUtils.equals(evalObj.getString("nodestatus"),
                AssessNodeStatusEnum.EVALUATING.getStatus()))
                && (HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.HAVE_IN_HAND.getStatus()))) {
            // The node is last when the time-plan entry count equals the current node index. For
            // example, 3 entries and nodeindex 3 give true and finish the assessment, while
            // nodeindex 2 gives false and only marks the node evaluated.
            boolean isLastNode = timeplanEntry.size() == evalObj.getInt("nodeindex");
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);
            evalObj.set("evalfinishtype", EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType());//完成评估-更新绩效档案
            evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));//最新快照 暂时赋值绩效档案快照
            // On the last node the node status is cleared to null instead of being set to
            // evaluated, because the block below also clears the node and index.
            evalObj.set("nodestatus",
                    isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
            if (isLastNode) {
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime", date);
            }
            // The object is saved before its record, so the record update runs only after the
            // object change has been stored.
            new ActivityEvaluationObjectEntityService().saveOne(evalObj);
            // The record is looked up by the evaluation object id; its node status is always set
            // to evaluated, even when the object itself was completed and its node cleared.
            DynamicObject evalRecord = new ActivityObjRecordEntityService().queryEvalRecord(evalObjectId);
            evalRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());// 同步更新记录对象的流程节点
            evalRecord.set("endtime", date);
            evalRecord.set("modifier", userId);
            evalRecord.set("modifytime", date);
            new ActivityObjRecordEntityService().saveOne(evalRecord);
        } else {
            // Any object that is not in the evaluating node with both the evaluating node status
            // and the in-hand assess status ends here, and nothing is saved.
            throw new KDException(new ErrorCode("completeEvaluate",
                    ResManager.loadKDString("\u201c\u7ee9\u6548\u8bc4\u4f30>\u8bc4\u4f30\u4e2d\u201d\u5217\u8868\u4e2d\u627e\u4e0d\u5230\u8be5\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u65b0\u6267\u884c\u3002",
                            "AssessEvaluatedDomainService_0", "opmc-epa-business")));
        }
    }

    /**
     * 根据评估活动id获取已评估的评估对象ID
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        // Thin delegations follow: each builds a new ActivityObjRecordEntityService and returns
        // its list of evaluation object ids for the given activity unchanged.
        return new ActivityObjRecordEntityService().queryEvaluatedObjIdByActivityId(activityId);
    }

    /**
     * 根据评估活动id获取目标已制定的评估对象ID
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return new ActivityObjRecordEntityService().queryFormulatedObjIdByActivityId(activityId);
    }

    /**
     * 根据评估活动id获取绩效总结已完成的评估对象ID
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        return new ActivityObjRecordEntityService().queryPerfSummaryedObjIdByActivityId(activityId);
    }

    /**
     * 根据评估活动id获取绩效标定已完成的评估对象ID
     */
    public List<Long> queryPerfCalibratedObjIdByActivityId(Long activityId) {
        return new ActivityObjRecordEntityService().queryPerfCalibratedObjIdByActivityId(activityId);
    }

    /**
     * 启动评估流程
     * @param evalObjectIds 评估对象id
     * @param nodeIndex 顺序号
     * @return 处理结果
     */
    public ResponseResult startEvaluate(List<Long> evalObjectIds, int nodeIndex) {
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService()
                .queryEvaluationObjectById(evalObjectIds);
        // An empty query result returns a failed response with code 200 and a message, not an
        // exception.
        if (ObjectUtils.isEmpty(evalObjs)) {
            return ResponseResult.fail(Integer.valueOf(200),
                    ResManager.loadKDString("\u8981\u542f\u52a8\u7684\u8bc4\u4f30\u5bf9\u8c61ID[evalObjectIds]\u4e3a\u5fc5\u586b\u9879",
                            "AssessEvaluatedDomainService_1", "opmc-epa-business"));
        }
        //校验任务
        int allSize = evalObjs.length;
        HashMap<String, Object> resultMap = new HashMap<>(16);
        // Seeds the progress map with valTotalNum and startTotalNum equal to the batch size.
        builerProgressResult(resultMap, allSize, "0");
        // excuteValEval returns true when the pre-start check reports failures. In that case only
        // the progress totals are returned, and no object has been changed yet.
        if (excuteValEval(evalObjs, allSize)) {
            return ResponseResult.fail(Integer.valueOf(200), resultMap);
        }
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        // Objects that pass the node checks and are not already at start status "20" are collected
        // here, and each rejected object adds one fail entry. successSize starts at the size of
        // this collection.
        DynamicObjectCollection dyColl = updateEvalStatus2Starting(evalObjs, failList);
        builerProgressResult(resultMap, allSize, "1");
        int successSize = dyColl.size();
        int suspendcount = 0;

        // One batch number is requested for the whole call and shared by every process request
        // built in the loop.
        String batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
        // Queried once before the loop: ids among the requested objects that still have an
        // unfinished EVAL_START task. Such objects are counted as failures instead of being
        // started again.
        List<Long> cannotStartEvaObjList = new BatchStartEvalEntityService()
                .getActevaobjUnCompletedTask(evalObjectIds,TaskTypeEnum.EVAL_START.getValue());
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
        for (int i = 0; i < dyColl.size(); i++) {
            DynamicObject evalObj = (DynamicObject) dyColl.get(i);
            if ((evalObj.getLong("assessnode.id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                    && (HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()))
                    && (evalObj.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())) {
                // For example, with 5 objects of which 1 was already at "20", dyColl holds 4 and
                // successSize is 4. If one of those 4 is in this list, successSize drops to 3 and
                // the result reports failcount 2.
                if(cannotStartEvaObjList.contains(evalObj.getLong("id"))){
                    successSize--;
                    buiderFailResult(failList, evalObj, ResManager.loadKDString(
                            "\u7ee9\u6548\u8bc4\u4f30\u6d41\u7a0b\u6b63\u5728\u542f\u52a8\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5 \u3002"
                            ,"AssessEvaluatedDomainService_3", "opmc-epa-business"));
                } else {
                    //构造入参
                    FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj,batchNo);
                    evalFlowRuProcBoList.add(flowRuProcBo);
                    // Adds 1 to startDealNum for each object whose process request was built.
                    builerProgressResult(resultMap, 1, "2");
                    // 修改评估对象
                    updateEvalObj(nodeIndex, date, userId, evalObj);
                    // 添加评估记录对象
                    addActivityRecord(nodeIndex, evalObj, date, userId);
                }
            } else {
                buiderFailResult(failList, evalObj, ResManager.loadKDString(
                        "\u201c\u7ee9\u6548\u8bc4\u4f30>\u8bc4\u4f30\u4e2d\u201d\u5217\u8868\u627e\u4e0d\u5230\u8be5\u6570\u636e\u3002"
                        ,"AssessEvaluatedDomainService_2", "opmc-epa-business"));
                successSize--;
            }
        }
        //投递mq消息
        BatchFlowTaskResultBo startEvaResultBo = new BatchStartEvalEntityService()
                .generateBatchFlowTaskData(evalFlowRuProcBoList, TaskTypeEnum.EVAL_START.getValue());
        // Publishes only the task ids of the generated batch, so starting the flows happens
        // outside this call.
        StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());

        List<Long> ids = dyColl.stream().map(coll -> coll.getLong("id")).collect(Collectors.toList());
        // dyColl holds the same DynamicObject instances as evalObjs, so saving evalObjs stores the
        // node changes made by updateEvalObj in the loop. Activity records were already saved one
        // by one inside the loop.
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
        // 将评估对象启动状态startstatus置为10
        updateEvalObjStartStatus(ids,"10");
        // 构建出参
        buiderResult(allSize, successSize, suspendcount, failList, resultMap);
        return ResponseResult.success(resultMap);
    }

    /**
     * 批量更新评估对象startstatus-启动状态字段
     * @param evalObjectIds 评估对象id
     * @param status 启动状态
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // Loads the objects again by id rather than using callers' instances, so only the
        // startstatus field set here is written. An empty id list passes straight to the query.
        DynamicObject[] startingObj = new ActivityEvaluationObjectDomainService()
                .queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj->{
            evalObj.set("startstatus", status);
        });
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(startingObj);
    }

    /**
     * Returns true when the check fails, which is the opposite of validateIsStartTask. It writes
     * progress counters into the check's own map, which is separate from the caller's resultMap.
     */
    private boolean excuteValEval(DynamicObject[] evalObjs, int allSize){
        HashMap<String, Object> validateDataMap = EvalObjUtils.startCheckTask(evalObjs);
        builerProgressResult(validateDataMap, allSize, "0");
        builerProgressResult(validateDataMap, allSize, "1");
        // The map is turned into JSON text and parsed back so the nested "data" entry can be read
        // as a map.
        String data = JSONObject.toJSONString(validateDataMap);
        Boolean isStartTask = validateIsStartTask(data);
        if (!isStartTask) {
            return true;
        }
        return false;
    }

    /**
     * Gives TRUE only when the parsed result has a non-empty "data" map and failcount is missing
     * or zero. For example, failcount 2 gives FALSE, and startEvaluate then returns a failed
     * response.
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
        if (!Objects.isNull(failcount) && failcount >0){
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    private DynamicObjectCollection updateEvalStatus2Starting(DynamicObject[] evalObjs, List<Map<String, String>> failList) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for (DynamicObject evalObj : evalObjs) {
            // Requires all three conditions: the target-formulation node id, the target-formulated
            // node status, and a node index equal to that status's node id. Any object that misses
            // one gets a fail entry.
            if ((evalObj.getLong("assessnode.id") == NodeTabMapEnum.TARGET_FORMU_LATE
                    .getNodeId())
                    && (HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED
                    .getStatus()))
                    && (evalObj.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATED
                    .getNodeId())) {
                String startStatus = evalObj.getString("startstatus");
                // An object already at start status "20" is reported as a failure and is left out
                // of the returned collection.
                if (HRStringUtils.equals(startStatus, "20")) {
                    buiderFailResult(failList, evalObj, ResManager.loadKDString(
                            "\u201c\u7ee9\u6548\u8bc4\u4f30-\u5f85\u542f\u52a8\u201d\u5217\u8868\u4e2d\u627e\u4e0d\u5230\u8be5\u6570\u636e\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u65b0\u6267\u884c\u3002",
                            "AssessEvaluatedDomainService_4", "opmc-epa-business"));
                } else {
                    // 待启动 -> 正在启动
                    evalObj.set("startstatus", "20");
                    dyColl.add(evalObj);
                }
            } else {
                buiderFailResult(failList, evalObj, ResManager.loadKDString(
                        "\u201c\u7ee9\u6548\u8bc4\u4f30>\u8bc4\u4f30\u4e2d\u201d\u5217\u8868\u627e\u4e0d\u5230\u8be5\u6570\u636e\u3002"
                        ,"AssessEvaluatedDomainService_2", "opmc-epa-business"));
            }
        }
        // 将已存储的评估对象启动状态startstatus置为10
        List<Long> ids = (List<Long>)dyColl.stream().map(coll->coll.getLong("id")).collect(Collectors.toList());
        // Writes "20" to freshly queried copies of the accepted objects, as the in-memory
        // instances in dyColl carry.
        updateEvalObjStartStatus(ids, "20");
        return dyColl;
    }

    /**
     * 构建进度结果
     *
     * @param resultMap 结果
     * @param val 数量
     * @param type 类型
     */
    private void builerProgressResult(HashMap<String, Object> resultMap, int val, String type) {
        // Type "0" sets both totals, type "1" adds to valDealNum, and any other type adds to
        // startDealNum.
        if (HRStringUtils.equals(type, "0")) {
            resultMap.put("valTotalNum", val);
            resultMap.put("startTotalNum", val);
        } else if (HRStringUtils.equals(type, "1")) {
            resultMap.put("valDealNum", setDealNum(resultMap.get("valDealNum"), val));
        } else {
            resultMap.put("startDealNum", setDealNum(resultMap.get("startDealNum"),
                    val));
        }
    }

    /**
     * A missing previous count starts from val. An Integer is added to, so a stored 3 with val 1
     * gives 4. Any other stored type is replaced by val.
     */
    private int setDealNum(Object obj, int val) {
        if (Objects.isNull(obj)) {
            return val;
        }
        if (obj instanceof Integer) {
            return (int) obj + val;
        }

        return val;
    }

    /**
     * 构建处理结果
     *
     * @param allSize 总数
     * @param successSize 成功数
     * @param suspendcount 挂起数
     * @param failList 失败列表
     * @param resultMap 结果
     */
    private void buiderResult(int allSize, int successSize, int suspendcount,
                              List<Map<String, String>> failList, HashMap<String, Object> resultMap) {
        Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
        message.put("totalcount", allSize);
        message.put("sucesscount", successSize);
        // The fail count is derived rather than taken from failList's size: allSize 5 with
        // successSize 3 reports failcount 2.
        message.put("failcount", allSize - successSize);
        // suspendcount is passed in by startEvaluate, which keeps it at 0.
        message.put("suspendcount", suspendcount);

        message.put("failList", failList);


        resultMap.put("data", message);

    }

    /**
     * 构建错误信息
     *
     * @param failList 失败列表
     * @param evalObj 评估对象
     * @param detail 错误详情
     */
    private void buiderFailResult(List<Map<String, String>> failList, DynamicObject evalObj, String detail) {
        // Each failure row names the person and the performance file number from the evaluation
        // object, plus the given detail text.
        Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
        failMessage.put("dealername", evalObj.getString("person.name"));
        failMessage.put("dealernum", evalObj.getString("person.number"));
        failMessage.put("preffileno", evalObj.getString("perffile.number"));
        failMessage.put("detail", detail);
        failList.add(failMessage);
    }

    /**
     * 变更评估信息
     * @param nodeIndex     顺序号
     * @param date          操作时间
     * @param userId        操作人
     * @param evaluationObj 评估对象
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        // Only sets fields on the in-memory object; nothing is saved here, so the caller must save
        // the object afterwards.
        log.info(" ----------\u3010\u53d8\u66f4\u8bc4\u4f30\u5bf9\u8c61\u3011ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------", AssessNodeStatusEnum.EVALUATING.getNodeId(), nodeIndex, AssessNodeStatusEnum.EVALUATING.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        // The node index comes from the caller's parameter, not from the object's current index.
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
    }

    /**
     * 添加活动记录
     * @param nodeIndex     顺序号
     * @param evaluationObj 评估对象
     * @param date          操作时间
     * @param userId        操作人
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------\u3010\u6dfb\u52a0\u8bc4\u4f30\u5bf9\u8c61\u7684\u7ee9\u6548\u6d3b\u52a8\u8bb0\u5f55\u3011\u5f00\u59cb----------");
        // A new empty record is filled and saved at once, with a fixed starttype of "20". Its
        // endtime is set to the start time of the evaluating node.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        // The performance organization is copied from the evaluation object here, whereas
        // buildEvaluationProcBo takes perfOrgId from the scheme's creating organization.
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        new ActivityObjRecordEntityService().saveOne(activityRecord);
        log.info(" ----------\u3010\u6dfb\u52a0\u8bc4\u4f30\u5bf9\u8c61\u7684\u7ee9\u6548\u6d3b\u52a8\u8bb0\u5f55\u3011\u5b8c\u6210----------");
    }

    /**
     * Issues two extra queries for each object, one for the assessment scheme and one for the
     * execute scheme, so the cost grows with batch size.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj,String batchNo){
        // 目标流程定义
        long flowVid = evaluationObj.getLong("evalflow.id");
        // 人员
        DynamicObject person = evaluationObj.getDynamicObject("person");
        // 评估年度
        Integer assessYear = evaluationObj.getInt("assessyear");
        // 评估期间
        String assessPeriod = evaluationObj.getString("assessperiod");
        //评估对象
        long actEvalObjId =evaluationObj.getLong("id");
        // 评估活动
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        // 评估方案
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
        // 绩效组织
        long perfOrgId = schemeDy.getLong("createorg.id");
        // 人力组织
        long adminOrgId = schemeDy.getLong("adminorg.id");
        // 评估活动id
        long activityId = evaluationObj.getLong("activity.id");
        // 关联员工id
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        // 获取执行方案设置的考核流程中人员对应的处理人设置方式
        DynamicObject executeScheme = new ExecuteSchemeEntityService()
                .queryOne(activityDy.getLong("executescheme.id"));
        // Reads the handler setting mode of the execute scheme's performance workflow for the key
        // "4". An empty result is passed on as "" below.
        String settingmode = new FlowDefProcDomainService()
                .getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "4");

        // Every request in one call carries the same batch number and workflow type "2", which
        // ties the published tasks to one batch.
        FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder()
                .flowVid(flowVid)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(StringUtils.isEmpty(settingmode)?"":settingmode)
                .workflowType("2")
                .batchNo(batchNo)

                .build();
        return flowRuProcBo;
    }
}
