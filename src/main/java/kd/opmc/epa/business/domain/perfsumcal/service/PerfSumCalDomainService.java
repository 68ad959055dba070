/*
 * Computes a summary performance score and level for the evaluation objects of an assessment
 * activity and writes them back onto those objects. Work comes in two ways. A list of ids can be
 * split by generateBatchPerfSumData into saved batch task records of up to BATCH_NUM entries,
 * which dealBatchSumCalTask, threadSumCalTask or batchSumCalTaskExe then move through PROCESSING
 * to PROCESSED. A single object can also be recalculated by hand through ruleCalPerfSumData. For
 * each group, dealProcessSumCalTask loads the activity, workflow and scoring settings into one
 * PerfSumCalProcessInfo, generates any missing per-period result items from performance results,
 * weights each period's score under the object's rule and maps the total to a level. That
 * PerfSumCalProcessInfo is built anew per call and carries the scoring system, level and collected
 * items between the helper methods.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MprSourceEnum;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.MpCalcItemInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalProcessInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.business.domain.perfsumcal.entityservice.PerfSumCalEntryService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.CategoryEnum;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * 汇总计算领域服务
 */
public class PerfSumCalDomainService {

    private static final Log log = LogFactory.getLog(PerfSumCalDomainService.class);
    /**
     * Number of evaluation object ids placed in one batch task record; generateBatchPerfSumData
     * closes a batch each time this many ids have been collected.
     */
    private static final int BATCH_NUM = 500; //保存步长

    /**
     * 获取领域服务实例
     * @return
     */
    public static PerfSumCalDomainService getInstance() {
        return ServiceFactory.getService(PerfSumCalDomainService.class);
    }

    /**
     * 更新任务状态
     * @param batchTaskIdList
     * @param taskStatusEnum
     */
    public void updateBatchTaskStatus(List<Long> batchTaskIdList, TaskStatusEnum taskStatusEnum){
        // Ids that match no task record are skipped without notice; only the loaded records are
        // changed and saved.
        QFilter filter = new QFilter("id" ,"in" ,batchTaskIdList);
        DynamicObject[] batchTaskDyns = new PerfSumCalEntryService().query("id,taskstatus,modifytime",new QFilter[]{filter});
        Date curDate = new Date();
        for (DynamicObject batchTask : batchTaskDyns){
            // Only status and modify time are stamped here; unlike setTaskDyStatus this leaves
            // modifier and starttime untouched.
            batchTask.set("taskstatus",taskStatusEnum.getValue());
            batchTask.set("modifytime",curDate);
        }
        new PerfSumCalEntryService().save(batchTaskDyns);
    }

    /**
     * 随批次计算绩效汇总数据
     * @param evalIdList
     * @return
     */
    public PerfSumCalResultBo batchCalPerfSumData(List<Long> evalIdList,PerfSumTaskTypeEnum perfSumTaskTypeEnum){
        PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
        // A null or empty id list returns a result object with no total count and creates no
        // tasks.
        if (CollectionUtils.isEmpty(evalIdList)) return perfSumCalResultBo;

        perfSumCalResultBo.setTotalCount(evalIdList.size());
        // The task records are persisted first, so the ids passed on below refer to saved rows
        // that dealBatchSumCalTask can query again by status.
        BatchFlowTaskResultBo batchFlowTaskResultBo = generateBatchPerfSumData(evalIdList, perfSumTaskTypeEnum);
        perfSumCalResultBo.setOperation("0", "1");

        // The batches run in the caller's thread; per-object errors are collected into
        // perfSumCalResultBo instead of being thrown.
        dealBatchSumCalTask(batchFlowTaskResultBo.getBatchTaskIdList(), perfSumCalResultBo);
        return perfSumCalResultBo;
    }

    /**
     * 多线程处理汇总任务
     * @param requestContext
     * @param batchTaskId
     * @param retMap
     */
    public void threadSumCalTask(RequestContext requestContext, Long batchTaskId, Map<Long, PerfSumCalResultBo> retMap){
        // Only tasks still UNPROCESS or PUSHED qualify, so a task already taken by another run
        // yields an empty array, and the call ends with an empty result stored for this task.
        QFilter cusFilter = new QFilter("taskstatus", "in"
                , Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(), TaskStatusEnum.PUSHED.getValue()));
        cusFilter.and(new QFilter("id", "=", batchTaskId));
        DynamicObject[] taskDyArry = new PerfSumCalEntryService().queryUnProcessSumCalByCusFilter(cusFilter);
        // PROCESSING is saved before the work starts, which takes the task out of the
        // UNPROCESS/PUSHED filter used by every entry point here, so another run does not select
        // it again; if processing throws, the status stays PROCESSING.
        setTaskDyStatus(requestContext,taskDyArry, TaskStatusEnum.PROCESSING);

        PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
        processSumCalTask(taskDyArry,perfSumCalResultBo);
        // Each call stores its result under its own batchTaskId key in the caller-supplied map.
        retMap.put(batchTaskId , perfSumCalResultBo);
        setTaskDyStatus(requestContext,taskDyArry, TaskStatusEnum.PROCESSED);
    }

    /**
     * 重算评估对象的计算数据
     */
    public String ruleCalPerfSumData(PerfSumRuleCalBo perfSumRuleCalBo){

        // Validation failures come back as message text; the empty string returned at the end
        // means success.
        if(HRObjectUtils.isEmpty(perfSumRuleCalBo)){
            return ResManager.loadKDString("汇总规则不能为空。","PerfSumCalDomainService_0", "opmc-epa-business");
        }

        List<MpCalcItemInfo> mpCalcItemList = perfSumRuleCalBo.getMpCalcItemList();
        if (CollectionUtils.isEmpty(mpCalcItemList)){
            return ResManager.loadKDString("至少保留一条汇总数据。","PerfSumCalDomainService_1", "opmc-epa-business");
        }

        PerfSumCalProcessInfo perfSumCalProcessInfo = new PerfSumCalProcessInfo();

        // The object is loaded by the id in the request, while the activity below is loaded from
        // the request's activity id rather than from this object's activity field.
        QFilter evalFilter = new QFilter("id" ,"=", perfSumRuleCalBo.getEvalObjId());
        DynamicObject evalObjDy = new ActivityEvaluationObjectEntityService().queryOne("id ,activity.id," +
                "sop , lop , " +
                "mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway," +
                "ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource," +
                "perffile.id ",new QFilter[]{evalFilter});

        DynamicObject acticityDy = requireActivityDy(perfSumRuleCalBo.getActicityId());
        perfSumCalProcessInfo.setActicityDy(acticityDy);
        // Fills the scoring system, maximum score and summary level on perfSumCalProcessInfo;
        // calRulePerfSumScore and proPeriodSumLevel both read these, so this step must come first.
        buildPerfSumCalProcessData(perfSumCalProcessInfo);

        List<Long> mpCalcItemIdList = mpCalcItemList.stream().map(mpCalcItem -> mpCalcItem.getId()).collect(Collectors.toList());
        // The query is limited to items of this evaluation object, so ids that belong to another
        // object are not loaded.
        Map<Long, DynamicObject> mpCalcItemMap = requireMpCalcItemMap(perfSumRuleCalBo.getEvalObjId(),mpCalcItemIdList);
        // Worked example in custom mode: items weighted 60 and 40 with scores 90 and 80 give
        // 0.6×90 + 0.4×80 = 86.000000.
        BigDecimal sumScore = calRulePerfSumScore(mpCalcItemList,mpCalcItemMap,perfSumCalProcessInfo,perfSumRuleCalBo);
        String sumLevel = proPeriodSumLevel(sumScore,perfSumCalProcessInfo);
        String mpsopFlag = requireMpsopFlag(perfSumRuleCalBo);
        setCalResult2EvalDy(sumScore,sumLevel,evalObjDy,mpsopFlag);
        new ActivityEvaluationObjectEntityService().saveOne(evalObjDy);
        return "";
    }

    /**
     * Builds a string such as "A,B," from the chosen items' time flags in request order; the
     * trailing comma is expected and removed by setCalResult2EvalDy.
     */
    private String requireMpsopFlag(PerfSumRuleCalBo perfSumRuleCalBo) {
        List<MpCalcItemInfo> mpCalcItemList = perfSumRuleCalBo.getMpCalcItemList();
        StringBuilder mpsopFlagSb = new StringBuilder();
        for (MpCalcItemInfo mpCalcItemInfo : mpCalcItemList){
            mpsopFlagSb.append(mpCalcItemInfo.getTimeFlag()).append(",");
        }
        return mpsopFlagSb.toString();
    }

    /**
     * 执行汇总计算任务
     * @param requestContext
     * @param params
     */
    public void batchSumCalTaskExe(RequestContext requestContext, Map<String, Object> params){
        // Unlike dealBatchSumCalTask there is no id filter: every task still UNPROCESS or PUSHED
        // is claimed and processed in one pass.
        QFilter cusFilter = new QFilter("taskstatus", "in"
                , Arrays.asList(TaskStatusEnum.UNPROCESS.getValue(), TaskStatusEnum.PUSHED.getValue()));
        DynamicObject[] taskDyArry = new PerfSumCalEntryService().queryUnProcessSumCalByCusFilter(cusFilter);
        setTaskDyStatus(requestContext,taskDyArry, TaskStatusEnum.PROCESSING);

        PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
        processSumCalTask(taskDyArry,perfSumCalResultBo);
        setTaskDyStatus(requestContext,taskDyArry, TaskStatusEnum.PROCESSED);
    }

    /**
     * 执行汇总任务
     * @param batchTaskIdList
     * @param perfSumCalResultBo
     */
    public void dealBatchSumCalTask(List<Long> batchTaskIdList, PerfSumCalResultBo perfSumCalResultBo){

        // A null or empty list returns before any query and leaves perfSumCalResultBo unchanged.
        if (CollectionUtils.isEmpty(batchTaskIdList)) return;

        log.info("【OPMC】-dealBatchSumCalTask,batchStartIdList is {}", batchTaskIdList.toString());
        RequestContext requestContext = RequestContext.get();
        // Filtering by status again drops ids whose tasks were already claimed elsewhere, so they
        // are not run twice.
        QFilter filter = new QFilter("taskstatus", "in", Arrays.asList(TaskStatusEnum.PUSHED.getValue(), TaskStatusEnum.UNPROCESS.getValue()));
        filter.and(new QFilter("id", "in", batchTaskIdList));
        DynamicObject[] taskDyArry = new PerfSumCalEntryService().queryUnProcessSumCalByCusFilter(filter);
        if (null == taskDyArry || taskDyArry.length <= 0){
            log.info("dealBatchSumCalTask : Haven't Task to execute.");
            return;
        }
        setTaskDyStatus(requestContext,taskDyArry, TaskStatusEnum.PROCESSING);
        // Processing sits between the two status saves; see threadSumCalTask for why PROCESSING is
        // saved first.
        processSumCalTask(taskDyArry,perfSumCalResultBo);
        setTaskDyStatus(requestContext,taskDyArry, TaskStatusEnum.PROCESSED);

    }

    /**
     * 生成批量计算汇总数据的任务信息
     * @param evalIdList
     * @param perfSumTaskTypeEnum
     * @return
     */
    public BatchFlowTaskResultBo generateBatchPerfSumData(List<Long> evalIdList, PerfSumTaskTypeEnum perfSumTaskTypeEnum){

        // batchSize counts the batches attempted, including one whose save fails and contributes
        // no id.
        int batchSize = 0;
        StringBuilder msgSb = new StringBuilder();
        List<Long> batchTaskIdList = new ArrayList<>(10);
        int size = evalIdList.size();
        List<Long> evalTmpList = new ArrayList<>(10);
        for (int i =0;i<size;i++){
            evalTmpList.add(evalIdList.get(i));
            // A batch closes whenever i+1 reaches a multiple of BATCH_NUM, and the else branch
            // flushes the remainder at the last index. With 1200 ids, batches close at i=499 and
            // i=999 and the last 200 are flushed at i=1199, which makes three tasks. With exactly
            // 1000 ids the second batch closes through the first branch at i=999, so no empty
            // remainder is saved.
            if (i > 0 && ((i + 1)%BATCH_NUM) == 0){
                batchTaskIdList.addAll(saveBatchFlowTaskData(evalTmpList,perfSumTaskTypeEnum.getCode()));
                evalTmpList.clear();
                batchSize++;
            } else if (i == size - 1 && evalTmpList.size() > 0){
                batchTaskIdList.addAll(saveBatchFlowTaskData(evalTmpList,perfSumTaskTypeEnum.getCode()));
                batchSize++;
            }
        }
        // The message reports the input size and the batch count, not how many tasks were actually
        // saved.
        msgSb.append(MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，分成处理批次：{1}。","PerfSumCalDomainService_2", "opmc-epa-business"),size,batchSize));
        return buildResultInfo("1",msgSb.toString(),batchTaskIdList);
    }

    /**
     * 构建计算任务信息
     * @param operationType
     * @param resultDetail
     * @param batchTaskIdList
     */
    private BatchFlowTaskResultBo buildResultInfo(String operationType ,String resultDetail ,List<Long> batchTaskIdList) {
        BatchFlowTaskResultBo batchFlowTaskResultBo = new BatchFlowTaskResultBo();
        batchFlowTaskResultBo.setOperationType(operationType);
        batchFlowTaskResultBo.setResultDetial(resultDetail);
        batchFlowTaskResultBo.setBatchTaskIdList(batchTaskIdList);
        return batchFlowTaskResultBo;
    }

    /**
     * 生成任务行数据
     * @param evalIdList
     * @param tasktype
     * @return
     */
    private List<Long> saveBatchFlowTaskData(List<Long> evalIdList, String tasktype) {

        // Any failure while building or saving is logged with the ids and swallowed; the empty
        // list returned means the caller gets no task id for this batch.
        try {
            if (CollectionUtils.isEmpty(evalIdList)) {
                return new ArrayList<>(10);
            }
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            // The header fields are set before the batch number is requested because the code rule
            // receives this object and may depend on its values, such as tasktype.
            DynamicObject batchPrefSumCalData = new PerfSumCalEntryService().generateEmptyDynamicObject();
            batchPrefSumCalData.set("creator", userId);
            batchPrefSumCalData.set("createtime", date);
            batchPrefSumCalData.set("modifier", userId);
            batchPrefSumCalData.set("modifytime", date);
            batchPrefSumCalData.set("taskstatus", TaskStatusEnum.UNPROCESS.getValue());
            batchPrefSumCalData.set("tasktype", tasktype);
            String batchno = this.requireBatchNo(batchPrefSumCalData);
            batchPrefSumCalData.set("batchno", batchno);

            // Each evaluation id becomes one entry row in UNEXECUTE state with an execution count
            // of zero; processSumCalTask later reads the ids back from these rows.
            DynamicObjectCollection dyColl = new PerfSumCalEntryService().generateEmptyEntryCollection(batchPrefSumCalData, "entryentity");
            for (Long evalId :evalIdList) {
                DynamicObject entryDy = new PerfSumCalEntryService().generateEmptyEntryDynamicObject("entryentity");
                entryDy.set("actevaobj", evalId);
                entryDy.set("entrytaskstatus", EntryTaskStatusEnum.UNEXECUTE.getValue());
                entryDy.set("excutecount", 0);
                dyColl.add(entryDy);
            }

            Object pk = new PerfSumCalEntryService().saveOne(batchPrefSumCalData);
            List<Long> batchStartIdList = new ArrayList<>(1);
            // The result of saveOne is used as the saved header object, and its id becomes the
            // task id returned to the caller.
            batchStartIdList.add(Long.valueOf(((DynamicObject) pk).getLong("id")));
            return batchStartIdList;
        } catch (Exception e) {
            log.error(" OPMC_PBS_ERROR : saveBatchFlowTaskData flowRuProcBoList [{}] tasktype [{}] ", SerializationUtils.toJsonString(evalIdList),tasktype);
            return new ArrayList<>(10);
        }
    }

    /**
     * 生成任务编号
     * @param batchFlowTaskData
     * @return
     */
    private String requireBatchNo(DynamicObject batchFlowTaskData){
        // The code rule is looked up by the object's entity name and applied to the object itself,
        // so the number follows the rule configured for the task entity.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData,  null);
        return  CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
    }

    public String requireBatchNoByBatchTask(TaskTypeEnum taskTypeEnum){
        // The template object is never saved; it exists only so the code rule can see tasktype
        // when it produces a number.
        DynamicObject batchFlowTaskData = new PerfSumCalEntryService().generateEmptyDynamicObject();
        batchFlowTaskData.set("tasktype",taskTypeEnum.getValue());
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(batchFlowTaskData.getDataEntityType().getName(), batchFlowTaskData,  null);
        return  CodeRuleServiceHelper.getNumber(codeRule, batchFlowTaskData);
    }

    /**
     * 处理汇总任务
     * @param taskDyArry
     */
    private void processSumCalTask(DynamicObject[] taskDyArry,PerfSumCalResultBo perfSumCalResultBo){

        // Tasks are handled one after another, and the entry rows of each task form one group for
        // dealProcessSumCalTask, so a group never mixes ids from different tasks.
        for (DynamicObject taskDy : taskDyArry){
            DynamicObjectCollection taskEntryColl = taskDy.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(taskEntryColl)){
                continue;
            }
            List<Long> evalIdList = taskEntryColl.stream().map(taskEntry -> taskEntry.getLong("actevaobj")).collect(Collectors.toList());
            this.dealProcessSumCalTask(evalIdList,perfSumCalResultBo);
        }

    }

    /**
     * 处理汇总任务
     * @param evalIdList
     * @param perfSumCalResultBo
     */
    public void dealProcessSumCalTask(List<Long> evalIdList, PerfSumCalResultBo perfSumCalResultBo){
        // All objects in one call are expected to share an activity: only the first object's
        // activity is loaded and used for the fallback rule, the workflow and the scoring
        // settings.
        if (CollectionUtils.isEmpty(evalIdList)) return;
        PerfSumCalProcessInfo perfSumCalProcessInfo = new PerfSumCalProcessInfo();

        QFilter evalFilter = new QFilter("id" ,"in", evalIdList);
        DynamicObject[] evalObjDyArr = new ActivityEvaluationObjectEntityService().query("id ,activity.id,activity.year,activity.period,sop , lop , mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource,perffile.id ,person.id",new QFilter[]{evalFilter});
        if (null == evalObjDyArr || evalObjDyArr.length == 0) return;
        Long activityId = evalObjDyArr[0].getLong("activity.id");
        // Collects person ids, file ids and each object's own non-zero rule id; the activity's
        // rule id is added next, so one query in requireMpRuleMap fetches every rule needed.
        this.parseEval2RuleIdAndFileId(evalObjDyArr,perfSumCalProcessInfo);
        DynamicObject acticityDy = requireActivityDy(activityId);
        perfSumCalProcessInfo.setActicityDy(acticityDy);
        Long actRuleId = acticityDy.getLong("mprule.id");
        perfSumCalProcessInfo.getRuleIdSet().add(actRuleId);
        this.buildPerfSumCalProcessData(perfSumCalProcessInfo);//构建基础数据信息

        Map<Long, DynamicObject> mpRuleMap = this.requireMpRuleMap(perfSumCalProcessInfo);
        // Missing period items are generated and saved before the items are loaded below, so the
        // map built next already includes them.
        this.addNoExistMpCalcItem(evalIdList,evalObjDyArr,perfSumCalProcessInfo);

        Map<Long, List<DynamicObject>> mpCalcItemMap = this.requireMpCalcItemMap(evalIdList);
        for (DynamicObject evalObjDy : evalObjDyArr){
            Long evalId = evalObjDy.getLong("id");
            // An object with no items gets null here, which valTimeFlagIsSame reports as missing
            // data.
            List<DynamicObject> mpCalcItemList = mpCalcItemMap.get(evalId);
            perfSumCalProcessInfo.addMpCalcItemList(mpCalcItemList,false);
            Long mpRuleid = evalObjDy.getLong("mprealrule.id");
            // An object without its own rule falls back to the activity rule, and that choice is
            // written to mprealrule with source FORM_ACTIVITY so it is saved with the object.
            if (HRObjectUtils.isEmpty(mpRuleid) || 0 == mpRuleid){
                mpRuleid = actRuleId;
                setRuleInfoWithEvalObj(evalObjDy,actRuleId);

            }
            DynamicObject mpRuleDy = mpRuleMap.get(mpRuleid);
            // A rule id that was not loaded records an error on the object and moves to the next
            // one; the object is still saved at the end, with its error.
            if (HRObjectUtils.isEmpty(mpRuleDy)){
                this.setErrorMsg2EvalDy(evalObjDy,ResManager.loadKDString("汇总计算失败，没找到可用于汇总计算的规则，请检查“评估对象/分组/考核活动”是否配置了汇总规则。","PerfSumCalDomainService_3", "opmc-epa-business"),perfSumCalResultBo);
                continue;
            }
            DynamicObjectCollection calMpRuleEntryDyColl = mpRuleDy.getDynamicObjectCollection("entryentity");
            String erDealRule = mpRuleDy.getString("erdealrule");

            String mpMode = mpRuleDy.getString("mpmode");
            int calPeriodSize = calMpRuleEntryDyColl.size();

            // Duplicates must be rejected here because the map built next keeps only the first
            // item for each timetag and would otherwise drop the other without notice.
            String errorMsg = this.valTimeFlagIsSame(mpCalcItemList);
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.setErrorMsg2EvalDy(evalObjDy, errorMsg, perfSumCalResultBo);
                continue;
            }

            // Keyed by timetag so each rule entry below can find the item for its period.
            Map<String,DynamicObject> evalMpCalcItemMap = mpCalcItemList.stream().collect(Collectors.toMap(mpCalcItem -> mpCalcItem.getString("timetag"),v->v,(key1,key2)-> key1));
            BigDecimal pCalPeriodWeight = BigDecimal.ZERO;

            int unCalPeriodCount = 0;
            Map<String,BigDecimal> flagAndWeightMap = Maps.newHashMapWithExpectedSize(16);
            StringBuilder timeFlagStr = new StringBuilder();
            StringBuilder timeFlagLackSb = new StringBuilder();
            // Walks the rule's periods in rule order. A period without an item is counted as
            // missing and listed. A matched period adds its configured weight to pCalPeriodWeight
            // and is recorded in flagAndWeightMap.
            for (DynamicObject calMpRuleEntryDy :calMpRuleEntryDyColl){
                String mpRuleTimeTag = calMpRuleEntryDy.getString("timetag");
                BigDecimal mpRuleWeight = calMpRuleEntryDy.getBigDecimal("weight");
                DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(mpRuleTimeTag);
                if (HRObjectUtils.isEmpty(evalMpCalcItem)){
                    timeFlagLackSb.append(mpRuleTimeTag).append(",");
                    unCalPeriodCount ++;
                    continue;
                }
                timeFlagStr.append(mpRuleTimeTag).append(",");
                pCalPeriodWeight = pCalPeriodWeight.add(mpRuleWeight);
                flagAndWeightMap.put(mpRuleTimeTag,mpRuleWeight);
                // Matched items are added to the process info, whose item collection is saved
                // after all objects are done.
                perfSumCalProcessInfo.addMpCalcItem(evalMpCalcItem,true);
            }
            // Example: a rule with four periods and items for three gives calPeriodCount 3 and
            // unCalPeriodCount 1.
            int calPeriodCount = calPeriodSize - unCalPeriodCount;
            // When no period matches, the object gets the no-data error; the else branch is
            // skipped, so the loop goes on to the next object.
            if (calPeriodCount == 0){
                this.setErrorMsg2EvalDy(evalObjDy,ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。","PerfSumCalDomainService_4", "opmc-epa-business"),perfSumCalResultBo);
            } else {
                // Under DEFAULT_NO_SUM_RESULT any missing period fails the whole object, and the
                // listed tags lose their trailing comma, so "A,B," is shown as "A,B". Other rules
                // go on with the periods that were found.
                if (ErDealRuleEnum.DEFAULT_NO_SUM_RESULT.getCode().equals(erDealRule) && unCalPeriodCount>0){
                    String timeFlagLackStr = timeFlagLackSb.toString();
                    this.setErrorMsg2EvalDy(evalObjDy,MessageFormat.format(ResManager.loadKDString("汇总计算失败，未获取到“{0}”的结果数据。","PerfSumCalDomainService_5", "opmc-epa-business"),HRStringUtils.isEmpty(timeFlagLackStr) ? timeFlagLackStr : timeFlagLackStr.substring(0, timeFlagLackStr.length() - 1)),perfSumCalResultBo);
                    continue;
                }

                // Average-weight and custom-proportion modes are computed here; every other mode
                // is handed to doCustomCalc.
                if (StringUtils.equals(MpModeEnum.AVG_WEIGHT.getCode(),mpMode) || StringUtils.equals(MpModeEnum.CUSTOM_PROPORTION.getCode(),mpMode)){
                    this.resetFlagAndWeightMapByMode(flagAndWeightMap,calPeriodSize,pCalPeriodWeight,mpMode,erDealRule);
                    BigDecimal sumScore = this.calPeriodSumScore(flagAndWeightMap,evalMpCalcItemMap,perfSumCalProcessInfo);
                    String sumLevel = this.proPeriodSumLevel(sumScore,perfSumCalProcessInfo);
                    // timeFlagStr holds only the matched periods, so mpsopflag records which
                    // periods fed the score.
                    this.setCalResult2EvalDy(sumScore,sumLevel,evalObjDy,timeFlagStr.toString());

                } else {
                    this.doCustomCalc(mpMode, mpRuleDy, evalMpCalcItemMap, evalObjDy, timeFlagStr.toString(), perfSumCalProcessInfo);
                }
            }
        }

        // All objects are saved in one call, whether they received a result or an error.
        new ActivityEvaluationObjectEntityService().save(evalObjDyArr);

        DynamicObjectCollection mpCalCalcItemColl = perfSumCalProcessInfo.getMpCalcItemColl();
        if (!CollectionUtils.isEmpty(mpCalCalcItemColl)){
            new MpCalcItemEntityService().save(mpCalCalcItemColl);
        }

    }

    /**
     * 设置评估对象的规则信息
     * @param evalObjDy
     * @param actRuleId
     */
    private void setRuleInfoWithEvalObj(DynamicObject evalObjDy, Long actRuleId) {
        // Puts the activity rule on the object and marks the activity as its source, so a later
        // run finds a rule id directly on the object.
        evalObjDy.set("mprealrule",actRuleId);
        evalObjDy.set("mprsource", MprSourceEnum.FORM_ACTIVITY.getCode());
    }

    /**
     * 根据评估对象id获取评估对象对应的综合汇总规则信息
     * @param perfSumCalProcessInfo
     * @return
     */
    private Map<Long, DynamicObject> requireMpRuleMap(PerfSumCalProcessInfo perfSumCalProcessInfo) {
        Set<Long> ruleIdSet = perfSumCalProcessInfo.getRuleIdSet();
        // An empty id set returns an empty map without a query; if the loaded rules repeat an id,
        // the first object is kept.
        if (CollectionUtils.isEmpty(ruleIdSet)){
            return Maps.newHashMapWithExpectedSize(16);
        }
        QFilter mpRuleFilter = new QFilter("id","in", perfSumCalProcessInfo.getRuleIdSet());
        DynamicObject[] mpRuleDyArr = new MpRuleEntityService().loadDynamicObjectArray(new QFilter[]{mpRuleFilter});
        Map<Long, DynamicObject> mpRuleMap = Arrays.asList(mpRuleDyArr).stream().collect(Collectors.toMap(mpRuleDy -> mpRuleDy.getLong("id"),v->v,(key1,key2)->key1));
        return mpRuleMap;
    }

    /**
     * 查询考核活动信息
     * @param activityId
     * @return
     */
    private DynamicObject requireActivityDy(Long activityId) {
        QFilter actFilter = new QFilter("id","=", activityId);
        // Only the fields used later are loaded: scheme and year for the result lookup, assess
        // form and workflow for the scoring settings, and the activity rule as the fallback.
        return new AssessActivityEntityService().queryOne("id , scheme.id ,assessform.id ,perfworkflow.id, mprule.id,timeplanentry,timeplanentry.activity,year",new QFilter[]{actFilter});
    }

    /**
     * 根据分值计算等级信息
     * @param sumScore
     * @return
     */
    public String proPeriodSumLevel(BigDecimal sumScore, PerfSumCalProcessInfo perfSumCalProcessInfo){

        String seq = "";
        // Returns an empty level unless level conversion is on, a score system id is set and
        // buildPerfSumCalProcessData loaded a summary level object.
        if (!perfSumCalProcessInfo.isMpLevelExchange() || 0L == perfSumCalProcessInfo.getScoreSystemId() || null == perfSumCalProcessInfo.getScoreSystemId() || HRObjectUtils.isEmpty(perfSumCalProcessInfo.getSumPerfLevelDy())){
            return seq;
        }
        Long scoreSystemId = perfSumCalProcessInfo.getScoreSystemId();
        DynamicObject sumPerfLevelDy = perfSumCalProcessInfo.getSumPerfLevelDy();
        DynamicObjectCollection scoreMapEntry = sumPerfLevelDy.getDynamicObjectCollection("scoremapentryentity");
        // Takes the first mapping row for the current score system; when there is none, an error
        // is logged and the empty level is returned.
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId.longValue())
                .findFirst()
                .orElse(null);

        if (scoreMapDy == null) {
            log.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                    scoreSystemId, sumPerfLevelDy.getLong("id"));
            return seq;
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // The "20" mapping style is not handled here and always yields an empty level.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            // 默认
            log.error("Mapping by default is not supported");
            return seq;
        }

        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Bands are tested in stored order, and the first band whose two bounds both hold supplies
        // the level seq. Operation "10" makes a bound strict and "20" makes it inclusive; a null
        // or zero bound counts as open, and any other operation leaves that side true. Example: a
        // band with min 80 using "20" and max 90 using "10" accepts 80 and 85 but rejects 90.
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    maxCompare = maxScore.compareTo(sumScore) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    maxCompare = maxScore.compareTo(sumScore) >= 0;
                }
            }
            boolean minCompare = true;
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    minCompare = sumScore.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    minCompare = sumScore.compareTo(minScore) >= 0;
                }
            }
            if (maxCompare && minCompare) {
                seq = scoreLevelMap.getString("seq");
                break;
            }
        }
        // When no band matches, the empty string is returned.
        return seq;
    }

    /**
     * 根据统计方式，重置各期参与考核的配置
     */
    private void resetFlagAndWeightMapByMode(Map<String, BigDecimal> flagAndWeightMap,int calPeriodSize,BigDecimal pCalPeriodWeight,String mpMode,String erDealRule){
        BigDecimal weight;
        // SHARE_WEIGHT spreads the average over the periods actually found; otherwise it spreads
        // over all configured periods, so missing periods still take their share and lower the
        // total.
        if (ErDealRuleEnum.SHARE_WEIGHT.getCode().equals(erDealRule)){
            weight = BigDecimal.ONE.divide(BigDecimal.valueOf(flagAndWeightMap.size()), 8, RoundingMode.HALF_UP);
        } else {
            weight = BigDecimal.ONE.divide(BigDecimal.valueOf(calPeriodSize), 8, RoundingMode.HALF_UP);
        }

        // Values are replaced with put on keys that already exist, which changes no structure, so
        // writing while iterating the entry set is allowed.
        for (Map.Entry<String,BigDecimal> entry : flagAndWeightMap.entrySet()){
            // Example for a rule with four periods weighted 40, 30, 20 and 10 where the last is
            // missing: average mode gives 0.33333333 each under SHARE_WEIGHT and 0.25 each
            // otherwise.
            if (MpModeEnum.AVG_WEIGHT.getCode().equals(mpMode)){
                flagAndWeightMap.put(entry.getKey(),weight);
                continue;
            }
            BigDecimal resetWeight;
            // Custom mode with the same example: SHARE_WEIGHT divides by the found total of 90,
            // giving 0.44444444, 0.33333333 and 0.22222222; otherwise weights are read as
            // percentages, giving 0.4, 0.3 and 0.2. A found total of zero gives zero weights
            // instead of a division error.
            if (ErDealRuleEnum.SHARE_WEIGHT.getCode().equals(erDealRule)){
                resetWeight = pCalPeriodWeight.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : entry.getValue().divide(pCalPeriodWeight, 8, RoundingMode.HALF_UP);
            } else {
                resetWeight = entry.getValue().divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
            }
            flagAndWeightMap.put(entry.getKey(),resetWeight);
        }
    }

    /**
     * 根据考核活动构建汇总计算所需的流程、评分体系与绩效等级信息
     * @param perfSumCalProcessInfo
     */
    private void buildPerfSumCalProcessData(PerfSumCalProcessInfo perfSumCalProcessInfo) {

        long perfWorkFlowId = perfSumCalProcessInfo.getActicityDy().getLong("perfworkflow.id");
        perfSumCalProcessInfo.getActicityDy().getDynamicObjectCollection("timeplanentry");

        // The workflow decides whether the summary is independent. This flag selects whether the
        // score system and level come from the workflow or from the assess form, and
        // diffCollCalcItemAndPerfRsult also uses it to decide whether items are built from the
        // evaluation object.
        boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
        perfSumCalProcessInfo.setAloneSum(isAloneSum);

        DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
        perfSumCalProcessInfo.setMpSopExchange(isMpSopExchange);

        Boolean isMpLevelExchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
        perfSumCalProcessInfo.setMpLevelExchange(isMpLevelExchange);

        String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
        perfSumCalProcessInfo.setMpLevelSet(mpLevelSet);

        Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
        Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");
        if (isAloneSum){
            perfSumCalProcessInfo.setScoreSystemId(scoreSystemIdByFlow);
            perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdByFlow);
            // In independent mode the maximum score is loaded only when score conversion is on,
            // since calPeriodSumScore reads it only in that case.
            if (isMpSopExchange) {
                perfSumCalProcessInfo.setSocreMax(perfWorkFlowDy.getBigDecimal("scoresystem.maxscore"));
            }
            // The level object is loaded only when level conversion is on and an id is set;
            // without it proPeriodSumLevel returns an empty level.
            if (isMpLevelExchange && 0L != sumPerfLevelIdByFlow && null != sumPerfLevelIdByFlow) {
                DynamicObject sumPerfLevelByFlow = new PerfLevelEntityService().loadSingle(sumPerfLevelIdByFlow);
                perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByFlow);
            }
        }

        // In dependent mode the score system and its maximum always come from the assess form, and
        // the form's level id is kept as evalPerfLevelId for items built from the evaluation
        // object.
        if (!isAloneSum){
            long assessFormId = perfSumCalProcessInfo.getActicityDy().getLong("assessform.id");
            DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);

            Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
            perfSumCalProcessInfo.setScoreSystemId(scoreSystemIdByForm);
            perfSumCalProcessInfo.setSocreMax(assessFormDy.getBigDecimal("scoresystem.maxscore"));
            Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
            perfSumCalProcessInfo.setEvalPerfLevelId(sumPerfLevelIdForm);

            // The summary level follows the assess form only when mplevelset says so; any other or
            // empty setting uses the workflow's level.
            if (HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
                perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdForm);
                if (0L != sumPerfLevelIdForm && null != sumPerfLevelIdForm){
                    DynamicObject sumPerfLevelByForm = new PerfLevelEntityService().loadSingle(sumPerfLevelIdForm);
                    perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByForm);
                }

            } else {
                perfSumCalProcessInfo.setSumPerfLevelId(sumPerfLevelIdByFlow);
                if (0L != sumPerfLevelIdByFlow && null != sumPerfLevelIdByFlow){
                    DynamicObject sumPerfLevelByFlow = new PerfLevelEntityService().loadSingle(sumPerfLevelIdByFlow);
                    perfSumCalProcessInfo.setSumPerfLevelDy(sumPerfLevelByFlow);
                }
            }
        }
    }

    /**
     * 校验考核结果数据的时间标记是否重复，若重复或无数据，则返回错误信息
     * @param mpCalcItemList
     * @return
     */
    private String valTimeFlagIsSame(List<DynamicObject> mpCalcItemList) {

        if (CollectionUtils.isEmpty(mpCalcItemList)){
            return ResManager.loadKDString("汇总计算失败，未找到汇总计算所需要的数据。","PerfSumCalDomainService_4", "opmc-epa-business");
        }
        Set<String> timFlagSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject mpCalCItemDy : mpCalcItemList) {
            String timeTag = mpCalCItemDy.getString("timetag");
            // The first repeated timetag ends the check and is named in the message; later
            // duplicates are not reported.
            if (timFlagSet.contains(timeTag)) {
                return MessageFormat.format(ResManager.loadKDString("“{0}”存在多条结果数据，请调整后再执行。","PerfSumCalDomainService_6", "opmc-epa-business"), timeTag);
            }
            timFlagSet.add(timeTag);
        }

        return "";
    }

    /**
     * 解析评估对象中的业绩档案、人员与汇总规则id
     * @param evalObjDyArr
     * @param perfSumCalProcessInfo
     */
    private void parseEval2RuleIdAndFileId(DynamicObject[] evalObjDyArr,PerfSumCalProcessInfo perfSumCalProcessInfo){
        for (DynamicObject evalObjDy : evalObjDyArr){
            Long perfFileId = evalObjDy.getLong("perffile.id");
            Long personId = evalObjDy.getLong("person.id");
            // Person ids feed requirePerfResultMap; empty or zero real rule ids are left out so
            // only configured rules are queried.
            perfSumCalProcessInfo.getPerfFileIdList().add(perfFileId);
            perfSumCalProcessInfo.getPersonIdList().add(personId);
            Long mpRealRuleId = evalObjDy.getLong("mprealrule.id");
            if (HRObjectUtils.isEmpty(mpRealRuleId) || 0L == mpRealRuleId){
                continue;
            }
            perfSumCalProcessInfo.getRuleIdSet().add(mpRealRuleId);
        }
    }

    /**
     * 统计各期的汇总后的分数
     * @return
     */
    private BigDecimal calPeriodSumScore(Map<String, BigDecimal> flagAndWeightMap,Map<String,DynamicObject> evalMpCalcItemMap,PerfSumCalProcessInfo perfSumCalProcessInfo){

        BigDecimal sumScore = BigDecimal.ZERO;
        // Adds score × weight for each period. When score conversion is on and the item has a
        // scoring system, each term is rescaled to the target maximum: a score of 8 on a system
        // whose maximum is 10, with weight 0.5 and target maximum 100, gives 8×0.5×100/10 = 40.
        for (Map.Entry<String,BigDecimal> entry : flagAndWeightMap.entrySet()){
            String timeFlag = entry.getKey();
            BigDecimal weight = entry.getValue();
            DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(timeFlag);
            BigDecimal score = evalMpCalcItem.getBigDecimal("sop");
            DynamicObject curScoreSystem = evalMpCalcItem.getDynamicObject("scoresystem");
            if (perfSumCalProcessInfo.isMpSopExchange() && !HRObjectUtils.isEmpty(curScoreSystem)){
                BigDecimal curScoreSys = evalMpCalcItem.getBigDecimal("scoresystem.maxscore");
                sumScore = curScoreSys.compareTo(BigDecimal.ZERO) == 0 ? sumScore : sumScore.add((score.multiply(weight)).multiply(perfSumCalProcessInfo.getSocreMax()).divide(curScoreSys, 8, RoundingMode.HALF_UP));
            } else {
                sumScore = sumScore.add(score.multiply(weight));
            }
        }
        // The total is rounded half up to six decimals, while the divisions along the way keep
        // eight.
        return sumScore.setScale(6,BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 考核结果计算出的综合绩效分数
     * @param mpCalcItemList
     * @param evalMpCalcItemMap
     * @param perfSumCalProcessInfo
     * @param perfSumRuleCalBo
     * @return
     */
    private BigDecimal calRulePerfSumScore(List<MpCalcItemInfo> mpCalcItemList, Map<Long, DynamicObject> evalMpCalcItemMap, PerfSumCalProcessInfo perfSumCalProcessInfo, PerfSumRuleCalBo perfSumRuleCalBo) {
        BigDecimal sumScore = BigDecimal.ZERO;
        if (CollectionUtils.isEmpty(mpCalcItemList)) return sumScore;

        // Average mode ignores the supplied weights and gives each chosen item 1/n, so three items
        // get 0.33333333 each; other modes read the weight as a percentage.
        BigDecimal avgWeight = BigDecimal.ONE.divide(BigDecimal.valueOf(mpCalcItemList.size()), 8, RoundingMode.HALF_UP);
        for (MpCalcItemInfo mpCalcItemInfo : mpCalcItemList){

            Long mpCalcItemId = mpCalcItemInfo.getId();
            BigDecimal weight = mpCalcItemInfo.getWeight();
            if (perfSumRuleCalBo.getMpModeEnum().getCode().equals(MpModeEnum.AVG_WEIGHT.getCode())){
                weight = avgWeight;
            } else {
                weight = weight.divide(BigDecimal.valueOf(100L), 8, RoundingMode.HALF_UP);
            }
            DynamicObject evalMpCalcItem = evalMpCalcItemMap.get(mpCalcItemId);
            BigDecimal score = evalMpCalcItem.getBigDecimal("sop");
            DynamicObject curScoreSystem = evalMpCalcItem.getDynamicObject("scoresystem");
            // Rescaling follows calPeriodSumScore: score × weight × target maximum ÷ the item's
            // own maximum.
            if (perfSumCalProcessInfo.isMpSopExchange() && !HRObjectUtils.isEmpty(curScoreSystem)){
                BigDecimal curScoreSys = evalMpCalcItem.getBigDecimal("scoresystem.maxscore");
                sumScore = curScoreSys.compareTo(BigDecimal.ZERO) == 0 ? sumScore : sumScore.add((score.multiply(weight)).multiply(perfSumCalProcessInfo.getSocreMax()).divide(curScoreSys, 8, RoundingMode.HALF_UP));
            } else {
                sumScore = sumScore.add(score.multiply(weight));
            }
        }

        return sumScore.setScale(6,BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 将计算结果设置至评估对象中
     * @param sumScore
     * @param sumLevel
     * @param evalObjDy
     */
    private void setCalResult2EvalDy(BigDecimal sumScore,String sumLevel,DynamicObject evalObjDy,String mpsopflag){
        // Marks the object as calculated by rule and clears any earlier error, so a successful
        // rerun replaces a previous failure.
        evalObjDy.set("mpsop",sumScore);
        evalObjDy.set("mplop",sumLevel);
        evalObjDy.set("mpsopgenway",MpSopGenWayEnum.RULE_CALC.getCode());
        evalObjDy.set("ismpcalc",Boolean.TRUE);
        evalObjDy.set("mpcalcerrmsg","");
        if (HRStringUtils.isNotEmpty(mpsopflag)){
            evalObjDy.set("mpsopflag",mpsopflag.substring(0,mpsopflag.length() - 1)); //将最后一个“,”去掉。
        }
    }

    /**
     * 将错误信息设置到评估对象中
     * @param evalObjDy
     * @param errorMsg
     */
    private void setErrorMsg2EvalDy(DynamicObject evalObjDy,String errorMsg,PerfSumCalResultBo perfSumCalResultBo){
        // Clears every result field so a failed run leaves no old score or level, and records the
        // message against the object's id in the shared result.
        evalObjDy.set("mpsop",null);
        evalObjDy.set("mplop","");
        evalObjDy.set("mpsopgenway","");
        evalObjDy.set("ismpcalc",Boolean.FALSE);
        evalObjDy.set("mpcalcerrmsg",errorMsg);
        evalObjDy.set("mpsopflag","");
        perfSumCalResultBo.setErrorInfo(evalObjDy.getLong("id"),errorMsg);
    }

    /**
     * 按人员加载考核活动所在年度的考核结果信息
     * @param perfSumCalProcessInfo
     * @return
     */
    private Map<Long,List<DynamicObject>> requirePerfResultMap(PerfSumCalProcessInfo perfSumCalProcessInfo) {
        DynamicObject acticityDy = perfSumCalProcessInfo.getActicityDy();
        Set<Long> personIdList = perfSumCalProcessInfo.getPersonIdList();
        // Results are limited to the activity's scheme, to current versions and to assessment
        // periods whose text starts with the activity's year, matched through ilike.
        Long schemeId = acticityDy.getLong("scheme.id");
        Date yearDate = acticityDy.getDate("year");
        int year = HRDateTimeUtils.getYear(yearDate);
        String yearStr = Integer.toString(year);
        QFilter perfResultFilter = new QFilter("person.id", "in", personIdList);
        perfResultFilter.and(new QFilter("activity.scheme.id","=",schemeId));
        perfResultFilter.and(new QFilter("assessperiod","ilike",yearStr + "%"));
        perfResultFilter.and(new QFilter("iscurrentversion","=","1"));

        DynamicObject[] perfResultDyArr = new PerfResultEntityService().query("id , boid ,assessperiod,perffilef7.id,activity.id,activity.peroid , rulescoref7.id , perflevelf7.id , score, assesslevel,person.id  ",new QFilter[]{perfResultFilter});
        // Grouped by person because evaluation objects are matched to results through their person
        // id.
        Map<Long, List<DynamicObject>> perfResultMap = Arrays.asList(perfResultDyArr).stream().collect(Collectors.groupingBy(obj -> obj.getLong("person.id")));
        return perfResultMap;
    }

    /**
     * 根据评估对象id【评估对象id，结果（方式种）id】封装结果数据
     * @param evalIdList
     * @return
     */
    private Map<Long,List<DynamicObject>> requireMpCalcItemMap(List<Long> evalIdList){
        DynamicObject[] mpCalcItemDyArr = requireMpCalcItem(evalIdList);
        // Objects without items are absent from the map, so a lookup for them returns null.
        Map<Long,List<DynamicObject>> mpCalcItemMap = Arrays.asList(mpCalcItemDyArr).stream().collect(Collectors.groupingBy(obj -> obj.getLong("evaobj.id")));
        return mpCalcItemMap;
    }

    /**
     * 查询评估对象的结果
     * @param evalId
     * @param mpcalcIdList
     * @return
     */
    private Map<Long,DynamicObject> requireMpCalcItemMap(Long evalId,List<Long> mpcalcIdList){
        QFilter mpCalcFilter = new QFilter("evaobj","=",evalId);
        mpCalcFilter.and(new QFilter("id","in",mpcalcIdList));
        DynamicObject[] mpCalcItemDyArr = new MpCalcItemEntityService().loadDynamicObjectArray(new QFilter[]{mpCalcFilter});
        Map<Long, DynamicObject> mpCalcItemMap = Arrays.asList(mpCalcItemDyArr).stream().collect(Collectors.toMap(mpCalcItem -> mpCalcItem.getLong("id"),v->v,(key1,key2)->key1));
        return mpCalcItemMap;
    }

    /**
     * 查询评估对象的结果数据
     * @param evalIdList
     * @return
     */
    private DynamicObject[] requireMpCalcItem(List<Long> evalIdList){
        QFilter mpCalcFilter = new QFilter("evaobj","in",evalIdList);
        DynamicObject[] mpCalcItemDyArr = new MpCalcItemEntityService().loadDynamicObjectArray(new QFilter[]{mpCalcFilter});
        return mpCalcItemDyArr;
    }

    /**
     * 将缺失的结果数据保存起来
     * @param evalObjDyArr
     */
    private void addNoExistMpCalcItem(List<Long> evalIdList,DynamicObject[] evalObjDyArr,PerfSumCalProcessInfo perfSumCalProcessInfo){

        // Existing items are loaded before the comparison so that only periods without an item are
        // generated.
        Map<Long, List<DynamicObject>> mpCalcItemMap = requireMpCalcItemMap(evalIdList);
        Map<Long, List<DynamicObject>> perfResultMap = requirePerfResultMap(perfSumCalProcessInfo);
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for (DynamicObject evalObjDy : evalObjDyArr){
            Long evalId = evalObjDy.getLong("id");
            Long personId = evalObjDy.getLong("person.id");

            List<DynamicObject> perfReusltList = perfResultMap.get(personId);
            List<DynamicObject> evalMpCalcItemList = mpCalcItemMap.get(evalId);
            this.diffCollCalcItemAndPerfRsult(perfReusltList,evalMpCalcItemList,evalObjDy,dyColl,perfSumCalProcessInfo);
        }
        // Numbers are fetched in one batch call using the first new item's entity type and then
        // given out by position, one per item, before the save.
        if (dyColl.size() > 0){
            int collSize = dyColl.size();
            DynamicObject dy = (DynamicObject) dyColl.get(0);
            String[] numbers = CodeRuleServiceHelper.getBatchNumber(dy.getDataEntityType().getName(), dy, null,collSize);
            for (int index = 0; index < collSize; index++){
                ((DynamicObject) dyColl.get(index)).set("number", numbers[index]);
            }
            new MpCalcItemEntityService().save(dyColl);
        }
    }

    /**
     * 比对已经存在的结果数据
     * @param perfReusltList
     * @param evalMpCalcItemList
     * @param evalObjDy
     * @param dyColl
     * @param perfSumCalProcessInfo
     */
    private void diffCollCalcItemAndPerfRsult(List<DynamicObject> perfReusltList, List<DynamicObject> evalMpCalcItemList, DynamicObject evalObjDy, DynamicObjectCollection dyColl, PerfSumCalProcessInfo perfSumCalProcessInfo) {
        // Items built from the evaluation object itself are made only when the object belongs to
        // the current period and the summary is not independent.
        Boolean isSaveEval = evalObjDy.getBoolean("iscurperiod") && !perfSumCalProcessInfo.isAloneSum();
        // With no existing items, every performance result becomes an item, plus one built from
        // the object when that is allowed.
        if (CollectionUtils.isEmpty(evalMpCalcItemList)){
            this.generateMpCalcItemResultList(perfReusltList,evalObjDy,dyColl);
            this.generateMpCalcItemByEval(evalObjDy,isSaveEval,dyColl,perfSumCalProcessInfo);
            return;
        }

        // Existing items are keyed by boid followed by the period text; for example, boid 1001 and
        // period "P1" give "1001P1". Results use boid plus assessperiod in the same form, so the
        // keys line up.
        Map<String,DynamicObject> mpCalcItemMap = evalMpCalcItemList.stream()
                .collect(Collectors.toMap(mpCalcItem -> String.valueOf(mpCalcItem.getLong("boid")) + mpCalcItem.getString("period"),v->v,(key1,key2)->key1));

        if (CollectionUtils.isNotEmpty(evalMpCalcItemList) && CollectionUtils.isNotEmpty(perfReusltList)){
            Map<String, DynamicObject> perfResultMap = perfReusltList.stream().collect(Collectors.toMap(perfResult -> String.valueOf(perfResult.getLong("boid")) + perfResult.getString("assessperiod"), v -> v, (key1, key2) -> key1));
            for (Map.Entry<String,DynamicObject> entry : perfResultMap.entrySet()){
                DynamicObject mpCalcItemDy = mpCalcItemMap.get(entry.getKey());
                if (!HRObjectUtils.isEmpty(mpCalcItemDy)){
                    continue;
                }
                DynamicObject perfResultDy = entry.getValue();
                // Only results without a matching item are added, which keeps repeated runs from
                // duplicating items.
                generateMpCalcItemByResult(perfResultDy,evalObjDy,dyColl);
            }
        }

        // An item built from the object carries the object id as boid and the activity period as
        // period, so this key finds one that was made earlier.
        DynamicObject evalMpCalcItemDy = mpCalcItemMap.get(String.valueOf(evalObjDy.getLong("id") + evalObjDy.getString("activity.period")));
        if (!HRObjectUtils.isEmpty(evalMpCalcItemDy)){
            return;
        }
        generateMpCalcItemByEval(evalObjDy,isSaveEval,dyColl,perfSumCalProcessInfo);
    }

    /**
     * Creates an item from the object's own score and level, tagged as EVAL_OBJ data with the
     * object id as boid, using the process info's score system and the assess form's level id.
     */
    private void generateMpCalcItemByEval(DynamicObject evalObjDy, Boolean isSaveEval, DynamicObjectCollection dyColl,PerfSumCalProcessInfo perfSumCalProcessInfo) {
        if (!isSaveEval){
            return;
        }
        DynamicObject dy = new MpCalcItemEntityService().generateEmptyDynamicObject();
        dy.set("category",CategoryEnum.COMPREHENSICE_SUM.getCode());
        dy.set("perffile",evalObjDy.getLong("perffile.id"));
        dy.set("evaobj",evalObjDy.getLong("id"));
        dy.set("activity",evalObjDy.getLong("activity.id"));
        dy.set("sop",evalObjDy.getBigDecimal("sop"));
        dy.set("lop",evalObjDy.getString("lop"));
        dy.set("scoresystem",perfSumCalProcessInfo.getScoreSystemId());
        dy.set("perfleve",perfSumCalProcessInfo.getEvalPerfLevelId());
        dy.set("year",evalObjDy.getDate("activity.year"));
        dy.set("period",evalObjDy.getString("activity.period"));

        Date yearDate = evalObjDy.getDate("activity.year");
        int year = HRDateTimeUtils.getYear(yearDate);
        String yearStr = Integer.toString(year);
        // The timetag is the activity period with every occurrence of the year digits removed,
        // which matches how rule entries name their periods.
        String timeTag = evalObjDy.getString("activity.period").replace(yearStr,"");
        dy.set("timetag",timeTag);
        dy.set("datasource", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
        dy.set("boid",evalObjDy.getLong("id"));
        dy.set("isused", true);
        dy.set("creator", RequestContext.get().getCurrUserId());
        dyColl.add(dy);
    }

    /**
     * A null or empty result list adds nothing.
     */
    private void generateMpCalcItemResultList(List<DynamicObject> perfReusltList, DynamicObject evalObjDy, DynamicObjectCollection dyColl) {
        if (CollectionUtils.isEmpty(perfReusltList)){
            return;
        }

        for (DynamicObject perfResult : perfReusltList){
            generateMpCalcItemByResult(perfResult,evalObjDy,dyColl);
        }
    }

    /**
     * Builds an item from one performance result, tagged RESULT_DETAIL, keeping the result's own
     * score system, level and boid while the year comes from the evaluation object's activity; the
     * item is both added to dyColl and returned.
     */
    private DynamicObject generateMpCalcItemByResult(DynamicObject perfReuslt, DynamicObject evalObjDy, DynamicObjectCollection dyColl) {
        DynamicObject dy = new MpCalcItemEntityService().generateEmptyDynamicObject();
        dy.set("category",CategoryEnum.COMPREHENSICE_SUM.getCode());
        dy.set("perffile",perfReuslt.getLong("perffilef7.id"));
        dy.set("evaobj",evalObjDy.getLong("id"));
        dy.set("activity",perfReuslt.getLong("activity.id"));
        dy.set("sop",perfReuslt.getBigDecimal("score"));
        dy.set("lop",perfReuslt.getString("assesslevel"));
        dy.set("scoresystem",perfReuslt.getLong("rulescoref7.id"));
        dy.set("perfleve",perfReuslt.getLong("perflevelf7.id"));
        dy.set("year",evalObjDy.getDate("activity.year"));
        dy.set("period",perfReuslt.getString("assessperiod"));

        Date yearDate = evalObjDy.getDate("activity.year");
        int year = HRDateTimeUtils.getYear(yearDate);
        String yearStr = Integer.toString(year);
        // Uses the same timetag rule as generateMpCalcItemByEval, applied to the result's
        // assessment period.
        String timeTag = perfReuslt.getString("assessperiod").replace(yearStr,"");
        dy.set("timetag",timeTag);
        dy.set("datasource", PerfSumDataSourceEnum.RESULT_DETAIL.getCode());
        dy.set("boid",perfReuslt.getLong("boid"));
        dy.set("isused", true);
        dy.set("creator", RequestContext.get().getCurrUserId());
        dyColl.add(dy);
        return dy;
    }

    /**
     * 设置任务状态
     * @param requestContext
     * @param taskDyArry
     * @param taskStatusEnum
     */
    private void setTaskDyStatus(RequestContext requestContext, DynamicObject[] taskDyArry, TaskStatusEnum taskStatusEnum) {
        // The modifier is taken from the passed context rather than from the current thread's.
        long userId = requestContext.getCurrUserId();
        Date date = new Date();
        for (DynamicObject dy : taskDyArry){
            dy.set("taskstatus",taskStatusEnum.getValue());
            dy.set("modifier",userId);
            dy.set("modifytime",date);
            // starttime is stamped only when a task enters PROCESSING, so it records when
            // processing began.
            if (taskStatusEnum == TaskStatusEnum.PROCESSING){
                dy.set("starttime",date);
            }
        }
        // Saves at once, so each status change is persisted apart from the processing work that
        // follows.
        new PerfSumCalEntryService().save(taskDyArry);
    }

    /**
     * 添加汇总对象时进行计算
     * @param objArr
     */
    public void sumCalByAdd(Object[] objArr) {

        // Null or empty input returns without doing anything.
        if (null == objArr || objArr.length <=0){
            return;
        }

        try {
            // Each element must be a DynamicObject with an id; the ids go through the same batch
            // path as other callers, with task type ADD_SUMEVALOBJ.
            List<Long> evalIdList = Arrays.stream(objArr).map(obj -> ((DynamicObject) obj).getLong("id")).collect(Collectors.toList());
            this.batchCalPerfSumData(evalIdList,PerfSumTaskTypeEnum.ADD_SUMEVALOBJ);
        } catch (Exception e){
            // Failures are only logged, with the message but no stack trace, so the add operation
            // that triggered this is not interrupted.
            log.error("sumCalcalByAdd Excp : {}",e.getMessage());
        }

    }

    /**
     * 非平均权重、非自定义比例汇总方式的计算
     */
    public void doCustomCalc(String mpMode, DynamicObject mpRuleDy, Map<String, DynamicObject> mpCalcItemMap,
                             DynamicObject evalObjDy, String timeFlagStr, PerfSumCalProcessInfo perfSumCalProcessInfo){
    }
}
