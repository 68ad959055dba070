/*
 * Handles the result-summary stage for the evaluation objects of an assessment activity. It runs
 * the batch summary calculation, ends a summary by copying the summarized score and level into the
 * final-result fields, resets a summary back to the original result, and clears summary fields. It
 * also assigns nodes to old set-score records that have none. The public entry points that take an
 * object array check each object, append one line per failure to the caller's StringBuilder, and
 * return the failure count. Final-result settings come from reqPerfSumScoreAndLevel for ending,
 * reqFormScoreAndLevel for resetting and requireNumaccuracyAndScaletype for rounding; whether the
 * workflow scheme does independent summary decides which source applies. Object saves and the
 * related record saves or deletes run together in one TX.required() transaction.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.mp.enums.MprSourceEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumDataSourceEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.ListUtils;

/**
 * Holds no state except the static logger, and each method creates the entity and domain services
 * it needs, so one instance can serve any number of calls.
 */
public class PerfSumDomainService {
    private static final Log log = LogFactory.getLog(PerfSumDomainService.class);

    /**
     * Obtains the service through ServiceFactory instead of a constructor call.
     */
    public static PerfSumDomainService getInstance() {
        return ServiceFactory.getService(PerfSumDomainService.class);
    }

    /**
     * 处理【绩效结果汇总】的汇总操作：校验评估对象是否在“待汇总”列表中，然后调用绩效汇总计算服务进行批量汇总，并收集失败信息
     * 
     * @param message 表单的【失败信息】字段实体
     * @param evalDyArr 所有的评估对象
     * @param nodeIndex 绩效流程图的“当前节点索引”
     * @param activityId 评估活动id <br>
     * @return int 失败计数
     */
    public int dealSumCal(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
        // Returns 0 without calculating anything when HRObjectUtils judges the message buffer or
        // the object array to be empty.
        if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
            return 0;
        }
        // 失败计数（校验失败的以及计算时返回错误的）
        int failureCount = 0;
        // 正常的评估对象集合
        DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
        // A fresh PerfSumResultDomainService is used only for the per-object check against the
        // to-be-summarized list of nodeIndex.
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        for (DynamicObject evalDy : evalDyArr) {
            // An object that is not in the to-be-summarized list is reported and counted here and
            // never reaches the batch calculation. Each message line in this method ends with
            // CRLF.
            if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalDy)) {
                message.append(ResManager.loadKDString("{0}（{1}）：“结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。",
                    "PerfSumDomainService_0", "opmc-epa-business",
                    new Object[] {evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")}))
                    .append("\r\n");
                failureCount++;
                continue;
            }
            // 放于最后一步再进行批量汇总计算
            evalDyColl.add(evalDy);
        }
        // Only the objects that passed the check are calculated, in one batch call with task type
        // ARTIF_EXC rather than one call per object.
        if(CollectionUtils.isNotEmpty(evalDyColl)){
            List<Long> evalIdList = evalDyColl.stream().map(evalDy -> evalDy.getLong("id")).collect(Collectors.toList());
            PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalDomainService().batchCalPerfSumData(evalIdList, PerfSumTaskTypeEnum.ARTIF_EXC);
            // Maps id to object so that calculation errors, which carry only the evaluation object
            // id, can be reported with name and bill number. A duplicate id keeps the first
            // object: ids [5, 5, 7] give two entries.
            Map<Long,DynamicObject> evalDyMap = evalDyColl.stream().collect(Collectors.toMap(evalDy -> evalDy.getLong("id"), v -> v, (key1, key2) -> key1));
            List<PerfSumCalErrorInfo> errorInfoList = perfSumCalResultBo.getErrorInfoList();
            if(errorInfoList.size() > 0){
                for(PerfSumCalErrorInfo errorInfo : errorInfoList){
                    // Error ids are expected to be among evalIdList, because only those ids were
                    // submitted to the calculation.
                    DynamicObject evalInfoDy = evalDyMap.get(errorInfo.getEvalObjId());
                    message.append(MessageFormat.format("{0}（{1}）：{2}", evalInfoDy.getString("perffile.name"),
                            evalInfoDy.getString("perffile.billno"), errorInfo.getErrorMsg())).append("\r\n");
                    // The total adds validation rejections and calculation errors together: 2
                    // objects rejected by the check plus 1 calculation error returns 3.
                    failureCount++;
                }
            }
        }
        return failureCount;

    }

    /**
     * 获取结束汇总时最终结果使用的分值体系与等级
     * 
     * <pre>
     *     独立汇总时，按工作流方案的“汇总交换”设置取工作流方案的分值体系与等级；
     *     否则分值体系取考核方案的，开启等级交换时，等级按工作流方案的等级设置取考核方案或工作流方案的
     * </pre>
     * 
     * @param activityDy 评估活动
     * @return java.util.Map<java.lang.String, java.lang.Long>
     */
    private Map<String, Long> reqPerfSumScoreAndLevel(DynamicObject activityDy) {
        // Uses the keys "scoreSystem" and "sumPerfLevel". A key left absent makes dealEndEvalSum
        // write null into the matching final-result field.
        Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
        // 【绩效工作流方案】
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        // 是否独立汇总
        boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
        // The workflow scheme is always loaded, because its level-exchange switch and level
        // setting are also used on the non-independent path below.
        DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfWorkFlowId);
        // 是否进行绩效结果交换
        Boolean isMpSopExchange = perfWorkFlowDy.getBoolean("ismpsopexchange");
        Boolean isMpLevelExchange = perfWorkFlowDy.getBoolean("ismplevelexchange");
        // 绩效结果等级设置
        String mpLevelSet = perfWorkFlowDy.getString("mplevelset");
        Long scoreSystemIdByFlow = perfWorkFlowDy.getLong("scoresystem.id");
        Long sumPerfLevelIdByFlow = perfWorkFlowDy.getLong("sumperflevel.id");
        // Under independent summary, entries come only from the workflow scheme, and only for the
        // exchange switches that are on. With both switches off the map is empty. Level exchange
        // also sets scoreSystem, so either switch alone yields the flow's score system.
        if (isAloneSum) {
            if (isMpSopExchange) {
                scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);
            }
            if (isMpLevelExchange) {
                scoreAndLevelMap.put("scoreSystem", scoreSystemIdByFlow);
                scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
            }
            return scoreAndLevelMap;
        }
        // Without independent summary, the score system always comes from the assessment form,
        // whatever the score-exchange switch says.
        long assessFormId = activityDy.getLong("assessform.id");
        DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
        Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
        scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);
        if (isMpLevelExchange) {
            // 若在工作流方案中选择与考核方案数据一致
            if (HRStringUtils.isNotEmpty(mpLevelSet) && mpLevelSet.equals(MpLevelSetEnum.SAME_AS_ASSESSFORM.getCode())) {
                Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
                scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
            } else {
                scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdByFlow);
            }
        }
        return scoreAndLevelMap;
    }

    /**
     * 保留有效小数位数、舍入方式<br>
     * 独立汇总时取【绩效工作流方案】的汇总设置，否则取【考核方案】的设置，未取到时默认保留2位、四舍五入
     * 
     * @param activityId 当前的评估活动id
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> requireNumaccuracyAndScaletype(Long activityId) {
        // The defaults of 2 decimals and ROUND_HALF_UP are stored first, so every early return
        // still carries both keys.
        Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(16);
        // 保留有效小数位数
        String numaccuracy = "2";
        // 舍入方式
        String scaletype = ScalaTypeEnum.ROUND_HALF_UP.getValue();
        paramMap.put("numaccuracy", numaccuracy);
        paramMap.put("scaletype", scaletype);
        // 【评估活动】
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        // If no activity is found, the defaults are returned.
        if (HRObjectUtils.isEmpty(activityDy)) {
            return paramMap;
        }
        DynamicObject perfworkflowObj = activityDy.getDynamicObject("perfworkflow");
        // Without a workflow scheme on the activity, neither source is read and the defaults
        // remain.
        if (perfworkflowObj != null) {
            long perfworkFlowId = perfworkflowObj.getLong("id");
            // 是否独立汇总
            boolean isDependentSummary = new ActEvalObjManageDomainService().isDependentSummary(perfworkFlowId);
            if (isDependentSummary) {
                // 取“绩效工作流方案”的汇总设置
                DynamicObject perfWorkFlowDy = new PerfWorkFlowEntityService().queryOne(perfworkFlowId);
                // The values read here may be empty; the fallback at the end turns empty values
                // back into the defaults.
                numaccuracy = perfWorkFlowDy.getString("mpnumaccuracy");
                scaletype = perfWorkFlowDy.getString("mpscaletype");
            } else {
                // 取“考核方案”的设置
                long assessFormId = activityDy.getLong("assessform.id");
                // If the form is not found, the defaults are kept.
                DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
                if (!HRObjectUtils.isEmpty(assessForm)) {
                    numaccuracy = assessForm.getString("numaccuracy");
                    scaletype = assessForm.getString("scaletype");
                }
            }
        }
        // Each key falls back on its own: numaccuracy "" with scaletype set gives "2" together
        // with that scaletype. numaccuracy is later parsed as an int by dealEndEvalSum.
        paramMap.put("numaccuracy", HRStringUtils.isEmpty(numaccuracy) ? "2" : numaccuracy);
        paramMap.put("scaletype", HRStringUtils.isEmpty(scaletype) ? ScalaTypeEnum.ROUND_HALF_UP.getValue() : scaletype);
        return paramMap;
    }

    /**
     * 获取考核方案的分值体系与等级，独立汇总时返回空字典
     * 
     * @param activityDy 评估活动
     * @param isAloneSum 是否独立汇总
     * @return java.util.Map<java.lang.String, java.lang.Long> <br>
     */
    private Map<String, Long> reqFormScoreAndLevel(DynamicObject activityDy, boolean isAloneSum) {
        Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
        // Returns an empty map under independent summary, so the reset methods write null score
        // system and level for current-period objects.
        if (isAloneSum) {
            return scoreAndLevelMap;
        }
        long assessFormId = activityDy.getLong("assessform.id");
        // Unlike reqPerfSumScoreAndLevel, this always takes both the form's score system and its
        // level, and no exchange switch of the workflow scheme is consulted.
        DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
        Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
        scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);
        // 不与“工作流方案”产生关系
        Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
        scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
        return scoreAndLevelMap;
    }

    /**
     * @param message 表单的【失败信息】字段实体
     * @param evalDyArr 所有的评估对象
     * @param nodeIndex 绩效流程图的“当前节点索引”
     * @param activityId 评估活动id
     * @return int 失败计数
     */
    public int dealEndEvalSum(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
        if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
            return 0;
        }
        // 失败计数
        int failureCount = 0;
        // 正常的评估对象集合
        DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
        // 绩效活动记录，与评估对象，一一对应
        DynamicObjectCollection activityRecordDyColl = new DynamicObjectCollection();
        // 【评估活动】
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        // The score and level and the rounding settings are resolved once per call for the whole
        // activity and then applied to every object.
        Map<String, Long> scoreAndLevelMap = reqPerfSumScoreAndLevel(activityDy);
        // 保留有效小数位数、舍入方式
        Map<String, String> paramMap = requireNumaccuracyAndScaletype(activityId);
        String numaccuracy = paramMap.get("numaccuracy");
        String scaletype = paramMap.get("scaletype");

        DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
        // Node indexes start at 1, so the object is at the last step exactly when nodeIndex equals
        // the number of timeplanentry rows. With 4 steps and nodeIndex 4, the objects are
        // completed.
        boolean isLastNode = timeplanEntry.size() == nodeIndex;
        // One user id and one timestamp are shared by every object update and activity record of
        // this call, so all of them carry the same modify time.
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        PerfSumResultDomainService PERF_SUM_RESULT_DOMAIN_SERVICE = new PerfSumResultDomainService();
        for (DynamicObject evalDy : evalDyArr) {
            evalDy.getInt("nodeindex");
            Boolean isMpCalc = evalDy.getBoolean("ismpcalc");
            String mpsopgenway = evalDy.getString("mpsopgenway");
            // Here a CRLF is added before a message only when the buffer already has text, so the
            // result has no trailing newline, unlike dealSumCal.
            if (PERF_SUM_RESULT_DOMAIN_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalDy)) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\r\n");
                }
                message.append(ResManager.loadKDString("{0}（{1}）：“结果汇总>待汇总”列表中找不到该评估对象，请检查后再执行。",
                    "PerfSumDomainService_0", "opmc-epa-business",
                    new Object[] {evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")}));
                failureCount++;
                continue;
            }
            // An object can be ended only if a summary was calculated (ismpcalc) or its result was
            // generated by manual modify or import. An object with ismpcalc false and an empty
            // mpsopgenway is rejected.
            if (!isMpCalc && !(MpSopGenWayEnum.RESULT_MODIFY.getCode().equals(mpsopgenway)
                    || MpSopGenWayEnum.RESULT_IMPORT.getCode().equals(mpsopgenway))) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\r\n");
                }
                message.append(ResManager.loadKDString("{0}（{1}）：没有汇总结果，不支持结束汇总。",
                    "PerfSumDomainService_2", "opmc-epa-business",
                    new Object[] {evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")}));
                failureCount++;
            } else {
                // The activity record is built from the object's current fields and collected in
                // the same order as the object, so both lists are saved together later.
                activityRecordDyColl.add(addActivityRecord(nodeIndex, evalDy, date, userId));
                evalDy.set("modifier", userId);
                evalDy.set("modifytime", date);

                BigDecimal mpsop = evalDy.getBigDecimal("mpsop");
                // A missing summary score becomes zero without scaling. Otherwise it is rounded to
                // numaccuracy places with the configured mode: 87.456 with "2" and half-up gives
                // 87.46.
                mpsop = (null == mpsop ? BigDecimal.ZERO
                        : mpsop.setScale(Integer.parseInt(numaccuracy), ScalaTypeEnum.get(scaletype).getType()));
                evalDy.set("fsop", mpsop);
                // The final level copies the summary level unchanged, and fsopsource records that
                // the final score came from mpsop.
                evalDy.set("flop", evalDy.get("mplop"));
                evalDy.set("fsopsource", "mpsop");
                evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
                evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
                // 结束汇总方式
                evalDy.set("mpsopendway", MpSopEndWayEnum.END_SUMMARY.getCode());
                // 档案版本
                evalDy.set("perffilev", evalDy.get("perffile.sourcevid"));
                // At the last step the object is completed and its node fields are cleared.
                // Otherwise it stays on the summary node at the given index with status MPED.
                if (isLastNode) {
                    evalDy.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                    evalDy.set("assessnode", null);
                    evalDy.set("nodeindex", null);
                    evalDy.set("nodestatus", null);
                    evalDy.set("completetime", date);
                } else {
                    evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                    evalDy.set("nodeindex", nodeIndex);
                    evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
                    evalDy.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
                }
                evalDyColl.add(evalDy);
            }
        }
        // 保存评估对象与活动记录
        if (evalDyColl.size() > 0) {
            // Objects and activity records are saved in one transaction. If an exception occurs,
            // the transaction is marked for rollback and the error is logged, and the returned
            // count includes these objects.
            TXHandle txhandle = TX.required();
            try {
                new ActivityEvaluationObjectEntityService().save(evalDyColl);
                new ActivityObjRecordEntityService().save(activityRecordDyColl);
            } catch (Exception exc) {
                log.error("dealEndEvalSum -- e :{}", exc.getMessage());
                txhandle.markRollback();
                failureCount += evalDyColl.size();
            } finally {
                txhandle.close();
            }
        }
        return failureCount;

    }

    /**
     * 重置汇总：以原始绩效结果回填最终结果，清空汇总数据并恢复节点状态，删除结果汇总的活动记录与汇总计算项
     *
     * @param evalId
     *            评估对象Id
     * @param activityId
     *            评估活动Id
     * @return boolean 是否成功
     */
    public boolean dealResetEvalSumByInter(List<Long> evalId, Long activityId) {
        // 获取指定的【评估对象】
        if (CollectionUtils.isEmpty(evalId) || null == activityId || 0L == activityId.longValue()) {
            // An empty id list, or a null or zero activity id, returns false without touching any
            // data.
            return Boolean.FALSE;
        }
        // Filtering on the activity as well keeps ids that belong to other activities out. The
        // field list covers what the reset reads and writes.
        QFilter evalFilter = new QFilter("activity", "=", activityId);
        evalFilter.and("id", "in", evalId);
        DynamicObject[] evalDyArr =
            new ActivityEvaluationObjectEntityService().query("id,nodeindex,assessstaus,nodestatus,assessnode,creator, createtime, modifier,modifytime, completetime "
                + ", sop, lop "
                + ", fsop,flop ,fsopsource,fsopscoresystem,floplevel" + ",mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
                new QFilter[] {evalFilter});
        DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
        // 【评估活动】
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        // 是否独立汇总
        boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
        // Under independent summary this map is empty, so current-period objects get a null score
        // system and level.
        Map<String, Long> scoreAndLevelMap = reqFormScoreAndLevel(activityDy, isAloneSum);
        DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
        // 结果汇总节点的前一节点，默认为结果汇总节点本身
        Long assessnode = NodeTabMapEnum.PERF_SUM.getNodeId();
        // 是否为首节点
        boolean isFirstNode = Boolean.FALSE;
        int nodeIndex = 0;
        // Scans for the summary node to derive its 1-based index and the node before it. A summary
        // node in row 2 gives nodeIndex 3 and the activity id of row 1. If the node is not found,
        // nodeIndex stays 0 and isFirstNode stays false.
        for (int index = 0, size = timeplanEntry.size(); index < size; index++) {
            DynamicObject timePlanDy = (DynamicObject)timeplanEntry.get(index);
            Long assessNodeId = timePlanDy.getLong("activity.id");
            if (assessNodeId.longValue() == NodeTabMapEnum.PERF_SUM.getNodeId().longValue()) {
                if (index == 0) {
                    isFirstNode = Boolean.TRUE;
                    // 取值是从“1”开始
                    nodeIndex = index + 1;
                } else {
                    nodeIndex = index + 1;
                    assessnode = ((DynamicObject)timeplanEntry.get(index - 1)).getLong("activity.id");
                }
                break;
            }
        }
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject evalDy : evalDyArr) {
            // Every queried object is reset here without any status check, unlike
            // dealResetEvalSum, which first rejects archived objects or objects that have moved
            // on.
            Boolean isCurPeriod = evalDy.getBoolean("iscurperiod");
            // The summary score is zeroed and the summary level blanked, and the final result
            // falls back to the original sop and lop.
            evalDy.set("mpsop", BigDecimal.ZERO);
            evalDy.set("mplop", "");
            evalDy.set("fsop", evalDy.get("sop"));
            evalDy.set("flop", evalDy.get("lop"));
            // 独立汇总时不指定最终结果来源
            if (isAloneSum) {
                evalDy.set("fsopsource", null);
            } else {
                evalDy.set("fsopsource", "sop");
            }
            evalDy.set("ismpcalc", Boolean.FALSE);
            evalDy.set("modifier", userId);
            evalDy.set("modifytime", date);
            evalDy.set("mpsopendway", null);
            evalDy.set("mpsopgenway", null);
            evalDy.set("mpsopflag", null);
            evalDy.set("completetime", null);
            evalDy.set("mpcalcerrmsg", null);
            evalDy.set("ismprmodify", Boolean.FALSE);
            evalDy.set("mpgroup", null);
            evalDy.set("mprsource", null);
            evalDy.set("mprule", null);
            evalDy.set("mprealrule", null);
            // The status is JOINED when the summary node is the first step, otherwise in progress.
            if (isFirstNode) {
                evalDy.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            } else {
                evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            }
            // 非当前周期
            if (!isCurPeriod) {
                evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
                evalDy.set("nodeindex", nodeIndex);
                evalDy.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
                evalDy.set("fsopscoresystem", null);
                evalDy.set("floplevel", null);
            }
            // Current-period objects get the form's score system and level, or null under
            // independent summary. At the first step their node fields are cleared; otherwise they
            // return to the previous node at nodeIndex - 1 with status "30".
            if (isCurPeriod) {
                evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
                evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
                // 首节点时清空节点，否则退回到前一节点
                if (isFirstNode) {
                    evalDy.set("assessnode", null);
                    evalDy.set("nodeindex", null);
                    evalDy.set("nodestatus", null);
                } else {
                    evalDy.set("assessnode", assessnode);
                    evalDy.set("nodeindex", nodeIndex - 1);
                    evalDy.set("nodestatus", "30");
                }
            }
            evalIdList.add(evalDy.getLong("id"));
            evalDyColl.add(evalDy);
        }
        if (evalIdList.size() > 0) {
            // The save and the three deletes share one transaction. Any exception rolls all of
            // them back and returns false, which is the only false result after the argument
            // check.
            TXHandle txhandle = TX.required();
            try {
                new ActivityEvaluationObjectEntityService().save(evalDyColl);
                // 删除结果汇总的活动记录及设置得分记录
                QFilter recordFilter = new QFilter("actevalobj", "in", evalIdList);
                recordFilter.and("activity", "=", activityId);
                // Records are matched by object, activity and the MPED node id, so activity and
                // set-score records of other nodes remain.
                recordFilter.and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId());
                new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] {recordFilter});
                new ObjsetScoreRecordDomainService().deleteByFilter(new QFilter[] {recordFilter});
                // 删除汇总计算项数据
                QFilter mpCalcItemFilter = new QFilter("evaobj", "in", evalIdList);
                // Only calc items whose datasource is EVAL_OBJ are deleted for these objects.
                mpCalcItemFilter.and("datasource", "=", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
                new MpCalcItemEntityService().deleteByFilter(new QFilter[] {mpCalcItemFilter});
            } catch (Exception exc) {
                txhandle.markRollback();
                log.error("dealResetEvalSumByInter -- e :{}", exc.getMessage());
                return Boolean.FALSE;
            } finally {
                txhandle.close();
            }
        }
        // Also returns true when no object matched the filter, because nothing is saved or deleted
        // then.
        return Boolean.TRUE;
    }

    /**
     * 重置汇总（前端操作）：校验评估对象是否允许重置，以原始绩效结果回填最终结果，清空汇总数据并恢复节点状态，
     * 删除结果汇总的活动记录与汇总计算项
     *
     * @param message
     *            表单的【失败信息】字段实体
     * @param evalDyArr
     *            所有的评估对象
     * @param nodeIndex
     *            当前绩效方案的节点索引
     * @param activityId
     *            评估活动Id
     * @return int 失败计数
     */
    public int dealResetEvalSum(StringBuilder message, DynamicObject[] evalDyArr, int nodeIndex, Long activityId) {
        if (HRObjectUtils.isEmpty(message) || HRObjectUtils.isEmpty(evalDyArr)) {
            return 0;
        }
        // 失败计数
        int failureCount = 0;
        // 正常的评估对象集合
        DynamicObjectCollection evalDyColl = new DynamicObjectCollection();
        // 【评估活动】
        DynamicObject activityDy = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        // 是否独立汇总
        boolean isAloneSum = new ActEvalObjManageDomainService().isDependentSummary(perfWorkFlowId);
        Map<String, Long> scoreAndLevelMap = reqFormScoreAndLevel(activityDy, isAloneSum);
        DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
        // Here the summary position comes from the caller's nodeIndex rather than from a scan.
        // requireBeforeAssessNode gives the previous node, or the summary node itself when it is
        // first or missing.
        boolean isFirstNode = nodeIndex == 1;
        Long assessnode = requireBeforeAssessNode(NodeTabMapEnum.PERF_SUM.getNodeId(), timeplanEntry);
        // At the last step only an archived result blocks a reset. Before the last step, the
        // object must still sit on the summary node with status MPED.
        boolean isLastNode = timeplanEntry.size() == nodeIndex;
        long userId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        List<Long> evalIdList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject evalDy : evalDyArr) {
            Boolean isCurPeriod = evalDy.getBoolean("iscurperiod");
            // 已归档的不支持重置
            if (isLastNode && StringUtils.equals(evalDy.getString("ressyncstatus"), ResSyncStatusEnum.ARCHIVED.getCode())) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\r\n");
                }
                message.append(ResManager.loadKDString("{0}（{1}）：绩效结果已归档，不支持重置。",
                    "PerfSumDomainService_3", "opmc-epa-business",
                    new Object[] {evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")}));
                failureCount++;
            } else if (!isLastNode && !(NodeTabMapEnum.PERF_SUM.getNodeId().equals(evalDy.get("assessnode.id"))
                    && AssessNodeStatusEnum.MPED.getStatus().equals(evalDy.get("nodestatus")))) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\r\n");
                }
                // Rejects an object that has moved to another node or whose node status is no
                // longer MPED. A reset itself leaves an object with MPING or on the previous node,
                // so repeating a reset on it is rejected here.
                message.append(ResManager.loadKDString("{0}（{1}）：已进入其它“考核步骤”或已被“重置”，不支持重置。",
                    "PerfSumDomainService_4", "opmc-epa-business",
                    new Object[] {evalDy.getString("perffile.name"), evalDy.getString("perffile.billno")}));
                failureCount++;
            } else {
                // The field changes match dealResetEvalSumByInter; only objects that pass both
                // checks reach this point and are saved.
                evalDy.set("mpsop", BigDecimal.ZERO);
                evalDy.set("mplop", "");
                evalDy.set("fsop", evalDy.get("sop"));
                evalDy.set("flop", evalDy.get("lop"));
                // 独立汇总时不指定最终结果来源
                if (isAloneSum) {
                    evalDy.set("fsopsource", null);
                } else {
                    evalDy.set("fsopsource", "sop");
                }
                evalDy.set("ismpcalc", Boolean.FALSE);
                evalDy.set("modifier", userId);
                evalDy.set("modifytime", date);

                evalDy.set("mpsopendway", null);

                evalDy.set("mpsopgenway", null);
                evalDy.set("mpsopflag", null);
                evalDy.set("completetime", null);
                evalDy.set("mpcalcerrmsg", null);
                
                evalDy.set("ismprmodify", Boolean.FALSE);
                evalDy.set("mpgroup", null);
                evalDy.set("mprsource", null);
                evalDy.set("mprule", null);
                evalDy.set("mprealrule", null);
                if (isFirstNode) {
                    evalDy.set("assessstaus", AssessStausEnum.JOINED.getStatus());
                } else {
                    evalDy.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                }
                // 非当前周期
                if (!isCurPeriod) {
                    evalDy.set("assessnode", NodeTabMapEnum.PERF_SUM.getNodeId());
                    evalDy.set("nodeindex", nodeIndex);
                    evalDy.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
                    evalDy.set("fsopscoresystem", null);
                    evalDy.set("floplevel", null);
                }
                if (isCurPeriod) {
                    evalDy.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
                    evalDy.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
                    // 首节点时清空节点，否则退回到前一节点
                    if (isFirstNode) {
                        evalDy.set("assessnode", null);
                        evalDy.set("nodeindex", null);
                        evalDy.set("nodestatus", null);
                    } else {
                        evalDy.set("assessnode", assessnode);
                        evalDy.set("nodeindex", nodeIndex - 1);
                        evalDy.set("nodestatus", "30");
                    }
                }
                evalIdList.add(evalDy.getLong("id"));
                evalDyColl.add(evalDy);
            }
        }
        // If an exception occurs, the transaction is rolled back and logged, and the returned
        // count also includes the objects that were not saved.
        if (evalIdList.size() > 0) {
            TXHandle txhandle = TX.required();
            try {
                new ActivityEvaluationObjectEntityService().save(evalDyColl);
                // 删除结果汇总的活动记录及设置得分记录
                QFilter recordFilter = new QFilter("actevalobj", "in", evalIdList);
                recordFilter.and("activity", "=", activityId);
                recordFilter.and("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId());
                new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] {recordFilter});
                new ObjsetScoreRecordDomainService().deleteByFilter(new QFilter[] {recordFilter});
                // 删除汇总计算项数据
                QFilter mpCalcItemFilter = new QFilter("evaobj", "in", evalIdList);
                mpCalcItemFilter.and("datasource", "=", PerfSumDataSourceEnum.EVAL_OBJ.getCode());
                new MpCalcItemEntityService().deleteByFilter(new QFilter[] {mpCalcItemFilter});
            } catch (Exception exc) {
                txhandle.markRollback();
                log.error("dealResetEvalSum -- e :{}", exc.getMessage());
                failureCount += evalDyColl.size();
            } finally {
                txhandle.close();
            }
        }
        return failureCount;
    }

    /**
     * 清除评估活动下所有评估对象的汇总结果
     * 
     * @param activityId 评估活动id
     * @return boolean
     */
    public boolean clearPerfSumData(Long activityId) {

        // Takes every evaluation object of the activity, with no status, node or period filter.
        QFilter evalFilter = new QFilter("activity", "=", activityId);
        DynamicObject[] evalDyArr =
            new ActivityEvaluationObjectEntityService().query("id  " + ", mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
                new QFilter[] {evalFilter});
        // Clears only the summary score, level, error message, calculated flag, generation way and
        // flag. Final results, node state, end way and rules stay as they are.
        for (DynamicObject evalDy : evalDyArr) {
            evalDy.set("mpsop",null);
            evalDy.set("mplop", null);
            evalDy.set("mpcalcerrmsg",null);
            evalDy.set("ismpcalc",Boolean.FALSE);
            evalDy.set("mpsopgenway",null);
            evalDy.set("mpsopflag",null);
        }
        if (evalDyArr.length>0) {
            // The save runs only when objects were found; the method returns true on every path
            // that reaches the end.
            new ActivityEvaluationObjectEntityService().save(evalDyArr);
        }
        return Boolean.TRUE;
    }

    /**
     * 清除评估活动下规则来源为考核方案活动的评估对象的汇总结果及规则
     * 
     * @param activityId 评估活动id
     * @return boolean
     */
    public boolean clearPerfSumDataSyncScheme(Long activityId) {

        QFilter evalFilter = new QFilter("activity", "=", activityId);
        // Limited to objects whose rule source is FORM_ACTIVITY.
        evalFilter.and("mprsource", "=", MprSourceEnum.FORM_ACTIVITY.getCode());
        DynamicObject[] evalDyArr =
            new ActivityEvaluationObjectEntityService().query("id  " + ", mpsop,mplop,mpsopendway,mpsopflag,iscurperiod,mpsopgenway,ismprmodify,mpgroup,mprule,mprealrule,mprsource,ismpcalc,mpcalcerrmsg,mpsopsource",
                new QFilter[] {evalFilter});
        for (DynamicObject evalDy : evalDyArr) {
            evalDy.set("mpsop",null);
            evalDy.set("mplop", null);
            evalDy.set("mpcalcerrmsg",null);
            evalDy.set("mpsopflag",null);
            evalDy.set("ismpcalc",Boolean.FALSE);
            evalDy.set("mpsopgenway",null);
            // Besides the summary fields, the realized rule and the rule source are cleared as
            // well, so these objects no longer match this filter afterwards.
            evalDy.set("mprealrule",null);
            evalDy.set("mprsource",null);
        }
        if (evalDyArr.length>0) {
            new ActivityEvaluationObjectEntityService().save(evalDyArr);
        }
        return Boolean.TRUE;
    }


    /**
     * 获取“考核步骤”中目标节点的前一节点，目标节点为首节点或未找到时返回目标节点本身
     * 
     * @param curAssessNode 目标节点
     * @param timeplanEntry 当前评估活动的“考核步骤”的集合
     * @return java.lang.Long
     */
    public Long requireBeforeAssessNode(Long curAssessNode, DynamicObjectCollection timeplanEntry) {
        // A null or empty step list returns the target node itself.
        if (CollectionUtils.isEmpty(timeplanEntry)) {
            return curAssessNode;
        }
        // The first matching row wins. For steps with activity ids [11, 22, 33], target 33 returns
        // 22, target 11 returns 11, and target 44 returns 44.
        for (int index = 0; index < timeplanEntry.size(); index++) {
            DynamicObject timePlanDy = (DynamicObject)timeplanEntry.get(index);
            Long assessNodeId = timePlanDy.getLong("activity.id");
            if (assessNodeId.longValue() == curAssessNode.longValue()) {
                return index == 0 ? curAssessNode
                    : ((DynamicObject)timeplanEntry.get(index - 1)).getLong("activity.id");
            }
        }
        return curAssessNode;
    }

    /**
     * 添加评估对象的绩效活动记录
     * 
     * @param nodeIndex 流程图节点索引
     * @param evaluationObj 评估对象
     * @param date 创建时间
     * @param userId 当前用户id
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        // Builds a record that is not yet saved; dealEndEvalSum saves it inside its own
        // transaction.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        // Both node and status take the MPED values, which marks the summary step as finished for
        // this object at nodeIndex.
        activityRecord.set("assessnode", AssessNodeStatusEnum.MPED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        // Period, year, activity and organization are copied from the object, so the object must
        // have been loaded with these fields.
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

    public void upgradeSetScoreRecord(){
        //历史记录节点升级
        QFilter recordFilter = new QFilter("assessnode","=",0L);
        recordFilter.or("assessnode", "is null","");
        DynamicObject[] setScoreRecordArr= new ObjsetScoreRecordDomainService().query("id , assessnode ,actevalobj, createtime",
                new QFilter[] {recordFilter});
        // If there is nothing to assign, the method returns at once.
        if(null==setScoreRecordArr || setScoreRecordArr.length<=0){
            return ;
        }
        List<DynamicObject> list = Arrays.asList(setScoreRecordArr);
        //每500条数据执行一次
        ListUtils.excute(list, 500, this::batchUpgradeSetScoreRecord);
    }

    private void batchUpgradeSetScoreRecord(List<DynamicObject> setScoreRecordList){
        if(CollectionUtils.isEmpty(setScoreRecordList)){
            return ;
        }
        // Collects the evaluation object ids of the chunk so that their TO_BE_CONFIRMED activity
        // records can be fetched in one query.
        List<Long> evalIdList = setScoreRecordList.stream().map(setScoreRecord->setScoreRecord.getLong("actevalobj")).collect(Collectors.toList());
        QFilter actRecordFilter = new QFilter("actevalobj","in",evalIdList);
        actRecordFilter.and("assessnode","=", AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId());
        DynamicObject[] actRecordArr = new ActivityObjRecordEntityService().query("id ,actevalobj, endtime,createtime " , new QFilter[] {actRecordFilter});
        //按评估对象分组,设置得分记录
        Map<Long,List<DynamicObject>> setScoreRecordMap = setScoreRecordList.stream().collect(Collectors.groupingBy(obj->obj.getLong("actevalobj")));
        //按评估对象分组，评估对象活动记录
        Map<Long,List<DynamicObject>> actRecordMap = Arrays.asList(actRecordArr).stream().collect(Collectors.groupingBy(obj->obj.getLong("actevalobj")));
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        for(Map.Entry<Long,List<DynamicObject>> entry : setScoreRecordMap.entrySet()){
            Long entryId = entry.getKey();
            List<DynamicObject> setScoreRecordDyList = entry.getValue();
            List<DynamicObject> actRecordList = actRecordMap.get(entryId);
            for(DynamicObject setScoreRecordDy:setScoreRecordDyList){
                //无待确认的活动记录，更新为已评估
                if(CollectionUtils.isEmpty(actRecordList)){
                    setScoreRecordDy.set("assessnode",AssessNodeStatusEnum.EVALUATED.getNodeId());
                    dyColl.add(setScoreRecordDy);
                    continue;
                }
                //设置得分时间
                Date createTime =  setScoreRecordDy.getDate("createtime");
                //设置得分前是否有其他活动记录 true无 false有
                boolean isEvalNode = Boolean.TRUE;
                // If any activity record was created at or before the set-score time, the record
                // goes to TO_BE_CONFIRMED; if all were created strictly later, it goes to
                // EVALUATED. A score at 10:00 with records at 11:00 and 12:00 gives EVALUATED, and
                // a record at 10:00 gives TO_BE_CONFIRMED.
                for(DynamicObject actRecordDy:actRecordList){
                    Date actRecordCreateTime =  actRecordDy.getDate("createtime");
                    if(createTime.before(actRecordCreateTime)){
                        continue;
                    }else {
                        isEvalNode = Boolean.FALSE;
                    }
                }
                if(isEvalNode){
                    setScoreRecordDy.set("assessnode",AssessNodeStatusEnum.EVALUATED.getNodeId());
                }else{
                    setScoreRecordDy.set("assessnode",AssessNodeStatusEnum.TO_BE_CONFIRMED.getNodeId());
                }
                dyColl.add(setScoreRecordDy);
            }
        }
        // Every record of the chunk has been given a node by now, so the whole chunk is saved in
        // one call.
        new ObjsetScoreRecordDomainService().save(dyColl);
    }

}
