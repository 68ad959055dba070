/*
 * Turns a list of evaluation-object ids into interview objects for one interview activity, running
 * as a background task. execute first rejects inputs whose assessstaus is "40", then looks up
 * which of the rest already have an interview object for this activity. saveInterObj skips those,
 * builds and saves the others, and passes them to InterviewObjDomainService. Every rejection adds
 * both a message line and an export row, and getResultMap turns the counts into an outcome code
 * with either an Excel report or a summary text. taskInfoMap carries progress counters through
 * both passes and is finally returned as the task's custom data.
 */
package kd.opmc.epa.business.task;

import java.io.IOException;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * @Description 添加面谈对象后台任务
 */
public class AddInterObjTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AddInterObjTask.class);

    /**
     * Parallel to IDS: index j pairs area id IDS[j] with instance entity NAMES[j]. genAreaIns
     * reads indexes 0 to 2, so both arrays need at least three entries kept in matching order.
     */
    private final String[] NAMES = {"epa_actins", "epa_interins", "epa_signatureins"};
    private final Long[] IDS = {12L, 13L, 14L};

    /**
     * 获取活动下默认工作流
     *
     * @param activityId
     * @return
     */
    private Object getDefaultFlow(Long activityId) {
        // Stays 0L when no flow entry qualifies, so new interview objects then get interflow 0.
        Object flowId = 0L;
        InterviewActivityConfApplication app = new InterviewActivityConfApplication();
        DynamicObject perfWorkFlow = app.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        for (DynamicObject dynamicObject : flowEntry) {
            // Only the first entry that is both marked default and has the interview-performance
            // pass node is used; break stops at it.
            if (dynamicObject.getBoolean("isdefaultflow")
                    && PassNodeConstants.INTERVIEW_PERFORMANCE.equals(dynamicObject.get("passnode"))) {
                flowId = dynamicObject.get("flowvid");
                break;
            }
        }
        return flowId;
    }


    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        super.feedbackProgress(progress, desc, customData);
    }

    /**
     * 创建面谈对象
     *
     * @param ids
     * @param activityId
     */
    private void saveInterObj(Long[] ids, Long activityId, List<Long> fevalobjid, List<Map<String, Object>> exportDataList, HashMap<String, Object> taskInfoMap, int checkedCount, List<String> failMessage) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_interobj");
        HRBaseServiceHelper evalObjServiceHelper = new HRBaseServiceHelper("epa_actevalobj");
        // Full objects are loaded here because the copy below needs person, perffile, org and
        // employee references, not just ids.
        DynamicObject[] evalObjArr = evalObjServiceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", ids)});
        ArrayList<DynamicObject> interObjs = new ArrayList<>(10);
        Object flowId = getDefaultFlow(activityId);
        for (int i = 0; i < evalObjArr.length; i++) {
            DynamicObject evalObj = evalObjArr[i];
            // fevalobjid holds evaluation objects that already have an interview object for this
            // activity, so these are reported as duplicates instead of being created again.
            if (fevalobjid.contains(evalObj.get("id"))) {
                String failReson = ResManager.loadKDString("{0}（{1}）：已参与当前面谈活动，不支持重复添加。", "AddInterObjTask_14", "opmc-epa-business", evalObj.getString("person.name"), evalObj.getString("person.number"));
                failMessage.add(failReson);
                String reason = ResManager.loadKDString("已参与当前面谈活动，不支持重复添加。", "AddInterObjTask_1", "opmc-epa-business");
                genData2Excel(exportDataList, evalObj, reason);

                // checkedCount is a by-value copy of execute's counter, so valDealNum continues
                // from where the validation pass stopped without changing execute's own variable.
                taskInfoMap.put("valDealNum", checkedCount);
                // Percentage of all ids handled so far: with 4 ids and i = 2, 3 / 0.04 gives 75.
                double process = (i + 1) / ((ids.length) * 0.01d);
                taskInfoMap.put("startDealNum", i + 1);
                taskInfoMap.put("valDealNum", ++checkedCount);
                String desc = ResManager.loadKDString("面谈对象添加中...", "AddInterObjTask_2", "opmc-epa-business");
                feedbackProgress((int) process, desc, taskInfoMap);
                continue;
            }
            DynamicObject interObj = serviceHelper.generateEmptyDynamicObject();
            interObj.set("evalobj", evalObj.getPkValue());
            interObj.set("person", evalObj.get("person"));
            interObj.set("perffile", evalObj.get("perffile"));
            interObj.set("affiliateadminorg", evalObj.get("affiliateadminorg"));
            interObj.set("empposrel", evalObj.get("empposrel"));
            interObj.set("employee", evalObj.get("employee"));
            interObj.set("perforg", evalObj.get("perforg"));
            interObj.set("interact", activityId);
            interObj.set("interflow", flowId);
            // Each new interview object starts with status "10", linked to this activity and to
            // the default flow found above.
            interObj.set("interstatus", "10");
            DynamicObjectCollection areaentity = interObj.getDynamicObjectCollection("areaentity");
            // Each interview object gets three area rows, and each row points at a newly saved
            // instance record.
            genAreaIns(areaentity);
            interObjs.add(interObj);
            double process = (i + 1) / ((ids.length) * 0.01d);
            taskInfoMap.put("startDealNum", i + 1);
            checkedCount++;
            taskInfoMap.put("valDealNum", checkedCount);
            String desc = ResManager.loadKDString("面谈对象添加中...", "AddInterObjTask_2", "opmc-epa-business");
            feedbackProgress((int) process, desc, taskInfoMap);
        }
        // When every candidate was a duplicate, the method returns before saving anything or
        // calling the domain service.
        if (interObjs.size() == 0) {
            return;
        }
        DynamicObject[] saveInterObjs = interObjs.toArray(new DynamicObject[0]);
        serviceHelper.save(saveInterObjs);
        // 业务流程
        InterviewObjDomainService interviewObjectDomainServices = new InterviewObjDomainService();
        // Runs after the save, on the same array of saved objects.
        interviewObjectDomainServices.PreProcessInstance(saveInterObjs);
    }

    private void genAreaIns(DynamicObjectCollection areaentity) {
        for (int j = 0; j < 3; j++) {
            // Each iteration saves its instance immediately, so these records are persisted before
            // the owning interview object is saved.
            DynamicObject dynamicObject = areaentity.addNew();
            dynamicObject.set("area", IDS[j]);
            dynamicObject.set("areains", genDynamicObjectWithPkid(NAMES[j], "t_" + NAMES[j]).getPkValue());
        }
    }

    /**
     * 新增初始化基础信息
     *
     * @param entityName entityName
     * @param tableName  表名
     * @return DynamicObject
     */
    private DynamicObject genDynamicObjectWithPkid(String entityName, String tableName) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Allocates one id from the sequence for table "t_" + entityName and sets it explicitly,
        // so the caller can read the primary key of the returned record.
        long[] pkid = DBServiceHelper.genLongIds(tableName, 1);
        DynamicObject instance = serviceHelper.generateEmptyDynamicObject();
        instance.set("id", pkid[0]);
        serviceHelper.save(new DynamicObject[]{instance});
        return instance;
    }

    /**
     * 后台执行.
     *
     * @param requestContext the request context
     * @param params         the params
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Expects "evalobjlist" as a List of Long and "activity" as a Long; both casts are
        // unchecked.
        List<Long> evalObjectIds = (List<Long>) params.get("evalobjlist");
        Long[] ids = evalObjectIds.toArray(new Long[0]);
        Long activity = (Long) params.get("activity");
        HashMap<String, Object> taskInfoMap = new HashMap<>(16);
        // Both total counters hold the full input size, so progress in both passes is measured
        // against every requested id.
        taskInfoMap.put("valTotalNum", ids.length);
        taskInfoMap.put("valDealNum", 0);
        taskInfoMap.put("startTotalNum", ids.length);
        taskInfoMap.put("startDealNum", 0);
        int checkedCount = 0;

        // 从评价对象表中剔除不符合条件参与的人员
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        QFilter filter = new QFilter("id", "in", ids);
        // Inputs with assessstaus "40" are the ones rejected below; the selected fields are
        // exactly those the failure message and genData2Excel read.
        QFilter statusFilter = new QFilter("assessstaus", "=", "40");
        DynamicObject[] evalObj = serviceHelper.query("id,person.name,perffile.number,person.number,activity.name,", new QFilter[]{filter, statusFilter});
        // 剔除的面谈对象
        List<Map<String, Object>> exportDataList = new ArrayList<>(10);
        List<String> failMessage = new ArrayList<>(16);
        for (DynamicObject dynamicObject : evalObj) {
            String desc = ResManager.loadKDString("启动指标制定校验中。", "AddInterObjTask_3", "opmc-epa-business");
            // Post-increment stores the count before this object while the percentage uses the
            // count after it: with 4 ids, the second rejection stores 1 and reports 50.
            taskInfoMap.put("valDealNum", checkedCount++);
            double process = (checkedCount) / ((ids.length) * 0.01d);
            feedbackProgress((int) process, desc, taskInfoMap);
            Object activityName = dynamicObject.get("activity.name");
            String failReson = ResManager.loadKDString("{0}（{1}）：已退出关联考核活动 “{2}”，无法添加至面谈活动。", "AddInterObjTask_15", "opmc-epa-business", dynamicObject.getString("person.name"), dynamicObject.getString("person.number"), activityName);
            failMessage.add(failReson);
            String reason = ResManager.loadKDString("已退出关联考核活动，无法参与绩效面谈。", "AddInterObjTask_5", "opmc-epa-business");
            genData2Excel(exportDataList, dynamicObject, reason);

        }

        List<Long> quiteEvalObj = Arrays.stream(evalObj).map(obj -> (Long) obj.get("id")).collect(Collectors.toList());
        // 通过校验的考核对象
        List<Long> passEval = Arrays.stream(ids).filter(id -> !quiteEvalObj.contains(id)).collect(Collectors.toList());
        // 面谈对象表中已经存在的
        HRBaseServiceHelper interObjServiceHelper = new HRBaseServiceHelper("epa_interobj");
        QFilter evalfilter = new QFilter("evalobj", "in", passEval.toArray(new Long[0]));
        QFilter activityfilter = new QFilter("interact", "=", activity);
        // Only existing interview objects of this same activity count as duplicates; the same
        // evaluation object may still be in other activities.
        DynamicObject[] evalObjIdsExist = interObjServiceHelper.query("evalobj", new QFilter[]{evalfilter, activityfilter});
        List<Long> existedInterObjs = Arrays.stream(evalObjIdsExist).map(evalObjEx -> (Long) evalObjEx.get("evalobj.id")).collect(Collectors.toList());
        // 剔除后创建面谈对象
        saveInterObj(passEval.toArray(new Long[0]), activity, existedInterObjs, exportDataList, taskInfoMap, checkedCount, failMessage);
        // The returned map is the same taskInfoMap instance, now also holding the outcome fields.
        HashMap<String, Object> resultMap = getResultMap(taskInfoMap, evalObjectIds, exportDataList, failMessage, passEval, existedInterObjs);
        feedbackCustomdata(resultMap);
    }

    /**
     * 根据结果添加 文件 以及 提示信息
     *
     * @param taskInfoMap    the task info map
     * @param evalObjectIds  the eval object ids
     * @param exportDataList the export data list
     * @param failMessage    the fail message
     * @param passEval       the pass eval
     * @param existedInterObjs the existed inter objs
     * @return the result map
     */
    private HashMap<String, Object> getResultMap(HashMap<String, Object> taskInfoMap, List<Long> evalObjectIds,
                                                 List<Map<String, Object>> exportDataList, List<String> failMessage,
                                                 List<Long> passEval, List<Long> existedInterObjs) {
        int toltal = evalObjectIds.size();
        // Rejected and duplicate inputs are the failures: 5 ids with 1 rejected and 1 duplicate
        // give success 3 and fail 2, which is the partial branch.
        int successCount = passEval.size() - existedInterObjs.size();
        int failCount = toltal - successCount;
        // 添加成功
        if (toltal == successCount) {
            taskInfoMap.put("issuccess", "0");
            // 添加失败
        } else if (toltal == failCount) {
            // "2" means none were added; only this branch builds the Excel report from the
            // collected export rows.
            taskInfoMap.put("issuccess", "2");
            String exportUrl = null;
            try {
                // The report name carries a timestamp formatted as yyyyMMddHHmmss, so repeated
                // runs get distinct file names.
                String excelName = ResManager.loadKDString("添加面谈对象校验_错误报告_{0}", "AddInterObjTask_13", "opmc-epa-business", HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
                List<HRExportHeadObject> headDataList = getExportHead();
                exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
                taskInfoMap.put("downloadurl", exportUrl);
            } catch (IOException e) {
                // On an export failure the error is only logged and downloadurl is left unset, so
                // callers must handle a "2" result without a URL.
                log.error("StartFormulateTask exportUrl failure: ", e);
            }
            // 部分添加成功
        } else {
            // "1" means a partial result: a count summary is put under title and the per-person
            // failure messages, one per line, under errinfo.
            taskInfoMap.put("issuccess", "1");
            String title = MessageFormat.format(ResManager.loadKDString("总数：{0}，添加成功：{1}，添加失败：{2}。", "AddInterObjTask_7", "opmc-epa-business"), toltal, successCount, failCount);
            Tuple.create(title, String.join("\n", failMessage));
            taskInfoMap.put("title", title);
            taskInfoMap.put("errinfo", String.join("\n", failMessage));
        }
        return taskInfoMap;
    }


    /**
     * Gen data 2 excel.
     *
     * @param exportDataList the export data list
     * @param evalObj        the eval obj
     * @param reason         the reason
     */
    private void genData2Excel(List<Map<String, Object>> exportDataList, DynamicObject evalObj, String reason) {
        Map<String, Object> exportData = new HashMap<>(16);
        // Row keys must match the keys in getExportHead, or the column stays empty in the report.
        exportData.put("perffilenumber", evalObj.get("perffile.number"));
        exportData.put("name", evalObj.get("person.name"));
        exportData.put("number", evalObj.get("person.number"));
        exportData.put("activity", evalObj.get("activity.name"));
        exportData.put("reason", reason);
        exportDataList.add(exportData);
    }

    /**
     * Gets export head.
     *
     * @return the export head
     */
    private List<HRExportHeadObject> getExportHead() {
        // List order sets the report's column order: archive code, name, number, related activity,
        // reason.
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "AddInterObjTask_8", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "AddInterObjTask_9", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "AddInterObjTask_10", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("activity", ResManager.loadKDString("关联考核活动", "AddInterObjTask_11", "opmc-epa-formplugin")));
        headDataList.add(new HRExportHeadObject("reason", ResManager.loadKDString("失败原因", "AddInterObjTask_12", "opmc-epa-formplugin")));
        return headDataList;
    }

}
