/*
 * Starts interview workflows for a batch of interview records whose keys arrive Base64-serialized
 * in the task map. execute loads the records and validates each one in turn. Records that fail get
 * a message and an error-report row. Records that pass get status, start time and launcher set,
 * then a FlowRuProcBo each, then one batch of flow-task data and a publish call that starts the
 * flows. It then copies fsop/flop scores from the linked evaluation objects and saves every loaded
 * record. Progress goes out through feedbackProgress at 10, 20, 60 and 80, and buildReturnMap
 * shapes the final resultMap sent by feedbackCustomdata.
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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

/**
 * <p>面谈计划启动<p>
 */
public class StartInterviewTask extends AbstractTask {

    /**
     * Used for the flow-start failure in execute and the export failure in buildReturnMap.
     */
    private static final Log LOG = LogFactory.getLog(StartInterviewTask.class);
    /**
     * Result key whose value buildReturnMap sets to "0" (all passed), "1" (some passed) or "2"
     * (none passed).
     */
    private static final String ISSUCCESS = "issuccess";
    private static final String START_UP = "startup";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        final List<String> msgList = new ArrayList<>(16);
        // The map must hold "inteObjs"; if it is absent, toString throws NullPointerException
        // before any progress is reported.
        Object[] inteObjs = (Object[]) SerializationUtils.deSerializeFromBase64(map.get("inteObjs").toString());
        InterviewObjDomainService interviewObjDomainService = new InterviewObjDomainService();
        DynamicObject[] dynamicObjects = interviewObjDomainService.queryInterviewByPkValue(inteObjs);
        // Returns with no feedbackProgress or feedbackCustomdata call, so the caller receives no
        // result map for an empty lookup.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        int allSize = dynamicObjects.length;
        // The val* counters track validation and the start* counters track flow starting; both
        // begin at 0 of allSize.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("valTotalNum", allSize);
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", allSize);
        resultMap.put("startDealNum", 0);
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作。", "StartInterviewTask_0", "opmc-epa-business");

        this.feedbackProgress(10, desc, resultMap);
        //流程启动前校验
        List<DynamicObject> successObjList = new ArrayList<>(16);
        FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
        // The setting mode is read only from the first record's interact workflow, and the loop
        // below applies it to every record.
        String settingMode = flowDefProcDomainService
                .getHandlerSettingMode(
                        Long.valueOf(dynamicObjects[0].getDynamicObject("interact").getLong("perfworkflow.id")),
                        "7");
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        // Flow instance ids are collected for all records, including ones that later fail the
        // status or flow checks, so the handler check runs once for the whole batch.
        List<Long> flowIds = Arrays.stream(dynamicObjects).map(evalObject -> evalObject.getLong("interflowins.id"))
                .collect(Collectors.toList());
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        // This result is consulted only when the setting mode is "20"; its message map is looked
        // up by each interview record's id.
        FlowCommonResultBo flowCommonResultBo = flowRuProcDomainService.verifyHandlerBeforeStartProcess(flowIds);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Checks run in order and the first failing one decides. A record not in JOINED status
            // is rejected even if its flow is also missing.
            if (!HRStringUtils.equals(dynamicObject.getString("interstatus"), InterStatusEnum.JOINED.getStatus())) {
                String errorMsg = ResManager.loadKDString("{0}（{1}）：已不在“待面谈”，请检查后再执行。", "StartInterviewTask_1",
                        "opmc-epa-business", dynamicObject.getString("person.name"),
                        dynamicObject.getString("person.number"));
                msgList.add(errorMsg);
                this.genData2Excel(exportDataList, dynamicObject, errorMsg);
            } else if (HRObjectUtils.isEmpty(dynamicObject.getDynamicObject("interflow"))) {
                String errorMsg = ResManager.loadKDString("{0}（{1}）：面谈流程为空，不能启动，请设置面谈流程。", "StartInterviewTask_2",
                        "opmc-epa-business", dynamicObject.getString("person.name"),
                        dynamicObject.getString("person.number"));
                msgList.add(errorMsg);
                this.genData2Excel(exportDataList, dynamicObject, errorMsg);
            } else if (HRStringUtils.equals(settingMode, "20")) {
                // Each entry in the list is a map whose values are joined into the failure reason
                // for this record.
                List<Map<Long, String>> roleCheckList = (List) flowCommonResultBo.getMsgMap()
                        .get(dynamicObject.getLong("id"));
                // A record fails only when the overall code is "-1" and it has entries of its own.
                // With code "-1" but no entries for this id, the record still passes.
                if (HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")
                        && !ObjectUtils.isEmpty(roleCheckList)) {
                    for (Map<Long, String> longStringMap : roleCheckList) {
                        // Name, number and all map values are concatenated with no separator. A
                        // record yields one message and one export row per map in the list.
                        String reason = dynamicObject.getString("person.name") + ""
                                + dynamicObject.getString("person.number") + String.join("", longStringMap.values());
                        msgList.add(reason);
                        this.genData2Excel(exportDataList, dynamicObject, reason);
                    }
                } else {
                    successObjList.add(dynamicObject);
                }
            } else {
                successObjList.add(dynamicObject);
            }
        }

        // After validation, success is the number of records that passed and fail is the rest,
        // e.g. 5 loaded with 3 passing gives success 3, fail 2.
        resultMap.put("valDealNum", allSize);
        resultMap.put("success", successObjList.size());
        resultMap.put("fail", allSize - successObjList.size());
        resultMap.put("total", allSize);
        this.feedbackProgress(20, desc, resultMap);

        // When nothing passes, no flow data is built and the success/fail figures from validation
        // stand.
        if (!successObjList.isEmpty()) {
            List<FlowRuProcBo> inteFlowRuProcBoList = new ArrayList<>(10);
            try {
                BatchFlowTaskService batchFlowTaskService = new BatchFlowTaskService();
                // One batch number is obtained here and shared by every FlowRuProcBo built in the
                // loop.
                String batchNo = batchFlowTaskService.requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
                long currentUserId = UserServiceHelper.getCurrentUserId();
                for (DynamicObject dynamicObject : successObjList) {
                    // These changes stay in memory until saveInterview. If anything before that
                    // throws, they are not persisted.
                    dynamicObject.set("interstatus", InterStatusEnum.HAVE_IN_HAND.getStatus());
                    dynamicObject.set("starttime", new Date());
                    dynamicObject.set("launcher", currentUserId);
                    FlowRuProcBo flowRuProcBo = this.buildInterviewProcBo(dynamicObject, batchNo);
                    inteFlowRuProcBoList.add(flowRuProcBo);
                }
                resultMap.put("valTotalNum", allSize);
                resultMap.put("valDealNum", inteFlowRuProcBoList.size());
                resultMap.put("startTotalNum", allSize);
                resultMap.put("startDealNum", inteFlowRuProcBoList.size());
                this.feedbackProgress(60, desc, resultMap);
                // 生成工作流批任务数据
                BatchStartEvalEntityService batchStartEvalEntityService = new BatchStartEvalEntityService();
                // Flow-task data is generated as INTERVIEW_START for the whole list. The publish
                // call that follows hands the resulting batch task ids to the flow starter.
                BatchFlowTaskResultBo startEvaResultBo = batchStartEvalEntityService
                        .generateBatchFlowTaskData(inteFlowRuProcBoList, TaskTypeEnum.INTERVIEW_START.getValue());
                // 发送消息启动流程
                StartProcessPublisher.publish(startEvaResultBo.getBatchTaskIdList(), startEvaResultBo.getTaskType());
                //回写考核结果并保存面谈对象
                List<Long> evalObjIds = successObjList.stream().map(x -> x.getLong("evalobj.id")).collect(Collectors.toList());
                ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
                DynamicObject[] evalObjFsop = activityEvaluationObjectDomainService.queryEvalObjFsopById(evalObjIds);
                // Must run before saveInterview so the copied scores are saved along with the
                // status changes.
                setInterviewFsop(successObjList, evalObjFsop);
                if (dynamicObjects != null) {
                    // Launcher is set only on the records that passed validation; the rejected
                    // ones keep their own launcher.
                    final long curUserId = UserServiceHelper.getCurrentUserId();
                    for (DynamicObject dynamicObject : successObjList) {
                        if (dynamicObject != null) {
                            dynamicObject.set("launcher", curUserId);
                        }
                    }
                }
                // Saves the full loaded array, not just successObjList, so rejected records are
                // written back unchanged.
                interviewObjDomainService.saveInterview(dynamicObjects);
            } catch (Exception exception) {
                // Any failure in the block, from batch number to save, ends up here. It is logged
                // and reported with one generic message, every passed record is counted as failed
                // with that reason, and no partial rollback is done.
                LOG.error(exception);
                String msg = ResManager.loadKDString("调用绩效工作流失败，请联系管理员或稍后再试。", "StartInterviewTask_3", "opmc-epa-business");
                msgList.add(msg);
                successObjList.forEach(obj -> this.genData2Excel(exportDataList, obj, msg));
                successObjList.clear();
                inteFlowRuProcBoList.clear();
            }
            // Counts use the size of the built proc list, which is emptied when the block failed.
            resultMap.put("success", inteFlowRuProcBoList.size());
            resultMap.put("fail", allSize - inteFlowRuProcBoList.size());
            resultMap.put("total", allSize);
        }

        // With two or more messages, duplicates are removed for the client list. The original
        // msgList stays unchanged and is used by buildReturnMap.
        resultMap.put("msgList", !ObjectUtils.isEmpty(msgList) && msgList.size() > 1 ? msgList.stream().distinct().collect(Collectors.toList()) : msgList);
        this.feedbackProgress(80, desc, resultMap);
        // Success here is judged by successObjList, which holds no record when the flow start
        // failed.
        this.buildReturnMap(allSize, resultMap, successObjList, exportDataList, msgList);
        //返回客户端
        this.feedbackCustomdata(resultMap);
    }

    /**
     * Picks one of three outcomes from the validated count. With 0 passing, an error workbook may
     * be produced. With some passing, for example 5 loaded and 3 passing, a title built from 5, 3
     * and 2 plus the joined messages is returned with issuccess "1". With all passing, only
     * issuccess "0" is set.
     */
    private void buildReturnMap(int allSize, HashMap<String, Object> resultMap, List<DynamicObject> successObjList,
                                List<Map<String, Object>> exportDataList, List<String> msgList) {
        int successSize = successObjList.size();
        if (successSize == 0) {
            String exportUrl = null;
            // downloadurl stays null when there are no export rows or when building the file
            // throws IOException.
            if (exportDataList.size() > 0) {
                String excelName = ResManager.loadKDString("启动面谈流程校验_错误报告_{0}", "StartInterviewTask_4",
                        "opmc-epa-business", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
                List<HRExportHeadObject> headDataList = this.getExportHead();
                try {
                    exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
                } catch (IOException e) {
                    LOG.error("StartInterviewTask exportUrl failure: ", e);
                }
            }
            resultMap.put("downloadurl", exportUrl);

            resultMap.put(ISSUCCESS, "2");
        } else if (successSize != allSize) {
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，启动成功{1}条，失败{2}条",
                    "StartInterviewTask_5", "opmc-epa-business"), allSize, successSize, allSize - successSize);
            // The detail text joins the full msgList with newlines, so duplicates removed from the
            // client list can still appear here.
            Tuple<String, String> message = Tuple.create(title, String.join("\n", msgList));
            resultMap.put("data", message);
            resultMap.put(ISSUCCESS, "1");
        } else {
            resultMap.put(ISSUCCESS, "0");
        }
        // opKey is always "startup", whatever the outcome.
        resultMap.put("opKey", START_UP);
    }

    /**
     * Copies fsop and flop from each record's evaluation object onto the interview record and
     * stamps modifier and modifytime. A record whose evaluation object was not returned yields a
     * null tuple and a NullPointerException, which execute's catch handles.
     */
    private void setInterviewFsop(List<DynamicObject> successObjList, DynamicObject[] evalObjFsop) {
        // Maps evaluation object id to its (fsop, flop) pair. If an id repeats, the later row
        // wins.
        Map<Long, Tuple<BigDecimal, String>> evalFsopMap =
                Arrays.stream(evalObjFsop).collect(Collectors.toMap(task -> task.getLong("id"),
                task2 -> new Tuple(task2.getBigDecimal(AssessScoreAbbrEnum.FSOP.getCode()),
                        task2.getString(AssessScoreAbbrEnum.FLOP.getCode())), (task, task2) -> task2));
        // Maps interview id to evaluation object id so each interview record can find its scores.
        // A duplicate interview id keeps the later mapping.
        Map<Long, Long> interNEvalIdMap = successObjList.stream()
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalobj.id"), (task, task2) -> task2));
        // One timestamp and one user id are shared by all records updated in this call.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject interObj : successObjList) {
            Tuple<BigDecimal, String> bigDecimalStringTuple = evalFsopMap
                    .get(interNEvalIdMap.get(interObj.getLong("id")));
            interObj.set("fsop", bigDecimalStringTuple.item1);
            interObj.set("flop", bigDecimalStringTuple.item2);
            interObj.set("modifier", userId);
            interObj.set("modifytime", date);
        }
    }


    /**
     * Builds the per-record start request with workflowType "3" and the shared batch number.
     */
    private FlowRuProcBo buildInterviewProcBo(DynamicObject interviewObj, String batchNo) {
        long flowVid = interviewObj.getLong("interflow.id");
        DynamicObject person = interviewObj.getDynamicObject("person");
        long actEvalObjId = interviewObj.getLong("id");
        long activityId = interviewObj.getLong("interact.id");
        long empPosRelId = interviewObj.getLong("empposrel.id");
        // The setting mode is recomputed from this record's own interact workflow, and stays an
        // empty string when interact is empty.
        String settingMode = "";
        if (!HRObjectUtils.isEmpty(interviewObj)) {
            DynamicObject interActConf = interviewObj.getDynamicObject("interact");
            if (!HRObjectUtils.isEmpty(interActConf)) {
                long perfWorkFlowId = interActConf.getLong("perfworkflow.id");
                FlowDefProcDomainService flowDefProcDomainService = new FlowDefProcDomainService();
                settingMode = flowDefProcDomainService.getHandlerSettingMode(Long.valueOf(perfWorkFlowId),
                        "7");
            }
        }
        return FlowRuProcBo.builder().flowVid(flowVid).person(person).actEvalObjId(actEvalObjId)
                .activityId(activityId).empPosRelId(empPosRelId).workflowType("3")
                .settingMode(settingMode).batchNo(batchNo).build();
    }

    /**
     * @param exportDataList 报错的excel数据
     * @param evalObj        面谈对象
     * @description 生成excel文件数据
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj, String reason) {
        // Keys must match the column keys in getExportHead, or the values will not land in the
        // report columns.
        Map<String, Object> exportData = new HashMap<>(16);
        exportData.put("perffilenumber", evalObj.get("perffile.number"));
        exportData.put("name", evalObj.get("person.name"));
        exportData.put("number", evalObj.get("person.number"));
        exportData.put("reason", reason);
        exportDataList.add(exportData);
    }

    /**
     * @return 报错excel文件表头数据
     * @description 生成excel文件表头数据
     */
    private List<HRExportHeadObject> getExportHead() {
        // Column keys line up with the row keys written by genData2Excel. Labels are loaded from
        // the opmc-epa-formplugin resource bundle.
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber",
                ResManager.loadKDString("绩效档案编码", "StartInterviewTask_6", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("name",
                ResManager.loadKDString("姓名", "StartInterviewTask_7", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number",
                ResManager.loadKDString("工号", "StartInterviewTask_8", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("reason",
                ResManager.loadKDString("失败原因", "StartInterviewTask_9", "opmc-epa-formplugin")));
        return headDataList;
    }


}
