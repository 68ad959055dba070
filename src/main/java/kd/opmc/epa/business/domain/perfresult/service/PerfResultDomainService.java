/*
 * Builds performance result records from an assessment activity's evaluated objects, stores them
 * as a new history version, and pushes the saved records to the "hrpi" service. The array overload
 * of savePerfResult loads the activity and its assessment form, collects overall evaluations from
 * summary areas and adjustment records, and turns each non-exited object into a PerfResultBo. The
 * list overload maps those into flat result entities, filling level and overall entries and
 * choosing score and level fields from the activity's year-end flags and shown workflow nodes. It
 * then numbers them by code rule, saves them as a version without timeline and, on success, syncs
 * the new ids in batches. The other public methods are bulk maintenance jobs that backfill
 * redundant fields, management org and cycle type, or rescale scores; all state lives in locals
 * and fresh entity service instances.
 */
package kd.opmc.epa.business.domain.perfresult.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.RuleGradeEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.hbss.entityservice.CycleTypeEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfresult.entity.OverAllResultEntityBo;
import kd.opmc.epa.business.domain.perfresult.entity.PerfResultBo;
import kd.opmc.epa.business.domain.perfresult.entityservice.PerfResultEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.DataSourceEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.ListUtils;

/**
 * <p>
 * 业务-领域层-绩效结果：保存，更新，查询
 * </p>
 */
public class PerfResultDomainService {

    private static final Log log = LogFactory.getLog(PerfResultDomainService.class);
    /**
     * 综合绩效等级
     */
    private static final String SUMPERFLEVEL_ID = "sumperflevel.id";
    /**
     * 评分体系,作为规则得分
     */
    private static final String SCORESYSTEM_ID = "scoresystem.id";

    /**
     * Obtains the service through ServiceFactory rather than constructing it; how instances are
     * created or reused is up to the factory.
     */
    public static PerfResultDomainService getInstance() {
        return ServiceFactory.getService(PerfResultDomainService.class);
    }

    /**
     * 根据绩效结果生成绩效考核方案结果数据
     *
     * @param evalObjs:  评价对象
     * @param activityId:  考核活动ID
     * @return HisResponse
     */
    public HisResponse<VersionChangeRespData> savePerfResult(DynamicObject[] evalObjs, Long activityId) {
        // Both guards return null rather than an empty response, so every caller must handle a
        // null result as "nothing saved".
        if(ObjectUtils.isEmpty(evalObjs)){
            log.error("evalObjs is empty");
            return null;
        }
        // Loads the whole activity so that its assessment form, scheme and id are available to the
        // rest of the method.
        DynamicObject activity = this.queryActivity(activityId);
        if(ObjectUtils.isEmpty(activity)){
            log.error("activity is null");
            return null;
        }
        // 1.根据评价对象，生成绩效结果的结构：结构1为 BO ， 结构2为 扁平
        // 1.1结构1的数据
        List<DynamicObject> evalObjList = Arrays.stream(evalObjs)
            .filter(evalObj -> !HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.Exited.getStatus()))
            .collect(Collectors.toList());
        // 1.1.1组装绩效结果BO数据
        String numaccuracy = null;
        // Defaults used when the activity has no assessment form: no precision text, rounding
        // chosen from a null scale type (half-up), and 0 for both the rule score id and the
        // summary level id.
        String scaletype = null;
        Long scoresystemId = 0L;
        Long sumperflevelId = 0L;
        if(activity.getDynamicObject("assessform") != null) {
            DynamicObject assessForm = activity.getDynamicObject("assessform");
            // Reloads the form by its primary key and reads precision, scale type and the
            // scoresystem and sumperflevel ids from the loaded record.
            assessForm = new AssessFormEntityService().loadSingle(assessForm.getPkValue());
            numaccuracy = assessForm.getString("numaccuracy");
            scaletype = assessForm.getString("scaletype");
            scoresystemId = assessForm.getLong(SCORESYSTEM_ID);
            sumperflevelId = assessForm.getLong(SUMPERFLEVEL_ID);
        }

        // The score scale defaults to 6 decimal places; a non-blank numaccuracy must be an integer
        // string, otherwise parseInt throws NumberFormatException and nothing is saved.
        int numAccuracy = 6;
        if(StringUtils.isNotBlank(numaccuracy)) {
            numAccuracy = Integer.parseInt(numaccuracy);
        }
        // Scale type "10" rounds away from zero, "20" truncates toward zero, and any other value
        // including null keeps half-up. Example at scale 2 for 3.14159: "10" gives 3.15, "20"
        // gives 3.14, and half-up gives 3.14.
        int roundingMode = BigDecimal.ROUND_HALF_UP;
        if(StringUtils.equals(scaletype, "10")) {
            roundingMode = BigDecimal.ROUND_UP;
        } else if(StringUtils.equals(scaletype, "20")) {
            roundingMode = BigDecimal.ROUND_DOWN;
        }
        List<PerfResultBo> perfResultBos = new ArrayList<>(16);

        // Ids of the non-exited objects, so that summary areas and adjustment records for all of
        // them are read in one query each instead of one query per object.
        List<Long> objIds = evalObjList.stream().map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        // Summary area rows are restricted to both the listed objects and this activity, so rows
        // the same object has under other activities are excluded.
        DynamicObject[] allSumAreaDy = new ObjSumAreaInsEntityService().query("actevalobj,"
            + "eval,flowrutask.taskstatus,flowrutask.iscotask,flowrurole,modifytime", new QFilter[]{
            new QFilter("actevalobj", "in", objIds),
            new QFilter("activity", "=", activity.getLong("id")),
        });
        // Grouping by actevalobj lets the loop find an object's rows by its id; an object with no
        // rows gets null from the map, which the isEmpty check treats as no evaluations.
        Map<Long, List<DynamicObject>> sumAreaMap = Arrays.stream(allSumAreaDy)
            .collect(Collectors.groupingBy(area -> area.getLong("actevalobj")));
        // Adjustment records are read the same way; their "ins" field plays the part that "eval"
        // plays for summary areas.
        DynamicObject[] allAdjustRecords = new EvalAdjustmentEntityService().query("actevalobj,"
            + "ins,flowrutask.taskstatus,flowrutask.iscotask,flowrurole, modifytime", new QFilter[]{
            new QFilter("actevalobj", "in", objIds),
            new QFilter("activity", "=", activity.getLong("id")),
        });
        Map<Long, List<DynamicObject>> adjustRecordMap = Arrays.stream(allAdjustRecords)
            .collect(Collectors.groupingBy(area -> area.getLong("actevalobj")));

        // Each remaining object yields exactly one PerfResultBo, in the order of evalObjList.
        for (DynamicObject evalObj : evalObjList) {
            List<DynamicObject> sumAreaDys = sumAreaMap.get(evalObj.getLong("id"));
            // Collects this object's overall evaluations from both sources; their order here does
            // not matter because setOverAllResultEntity re-sorts them by time.
            List<OverAllResultEntityBo> overAllResultBos = new ArrayList<>(10);
            if(!ObjectUtils.isEmpty(sumAreaDys)){
                for (DynamicObject object : sumAreaDys) {
                    // Only rows whose flow task has status PROCESSED and is not a co-task
                    // contribute; pending tasks and co-tasks are skipped.
                    if(FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(object.getString("flowrutask.taskstatus")) == FlowRuTaskStatusEnum.PROCESSED
                    && !object.getBoolean("flowrutask.iscotask")) {
                        // The roleTypeId stored here is the flowrurole id, not a role type;
                        // setOverAllResultEntity later translates it into the role's roletype id.
                        OverAllResultEntityBo overAllResultBo = OverAllResultEntityBo.builder()
                            .roleTypeId(object.getLong("flowrurole"))
                            .userid(object.getLong("flowrutask.handler.id"))
                            .overall(object.getString("eval"))
                            .overallTime(object.getDate("modifytime"))
                            .build();
                        overAllResultBos.add(overAllResultBo);
                    }
                }
            }

            // Adjustment evaluations are appended to the same list as the summary-area ones, so
            // one object can carry several entries from the same role.
            List<DynamicObject> adjustRecords = adjustRecordMap.get(evalObj.getLong("id"));
            if(!ObjectUtils.isEmpty(adjustRecords)) {
                for (DynamicObject object : adjustRecords) {
                    if(FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(object.getString("flowrutask.taskstatus")) == FlowRuTaskStatusEnum.PROCESSED
                        && !object.getBoolean("flowrutask.iscotask")) {
                        OverAllResultEntityBo overAllResultBo = OverAllResultEntityBo.builder()
                            .roleTypeId(object.getLong("flowrurole"))
                            .userid(object.getLong("flowrutask.handler.id"))
                            .overall(object.getString("ins"))
                            .overallTime(object.getDate("modifytime"))
                            .build();
                        overAllResultBos.add(overAllResultBo);
                    }
                }
            }
            // The BO score is fsop scaled with the form's precision and rounding mode, so fsop
            // must be non-null or setScale fails. Example: fsop 87.456 with numaccuracy "2" and
            // scaletype "20" gives 87.45. ruleScoreId and perfLevelId carry the form's ids and are
            // only used by the year-end branch of the list overload.
            PerfResultBo perfResultBo = PerfResultBo.builder()
                    .name(evalObj.getString("perffile.person.name"))
                    .personId(evalObj.getLong("perffile.person.id"))
                    .empPosRelId(evalObj.getLong("perffile.empposrel.id"))
                    .employeeId(evalObj.getLong("employee.id"))
                    .affiliateAdminOrgId(evalObj.getLong("affiliateadminorg.id"))
                    .depempId(evalObj.getLong("perffile.depemp.id"))
                    .perfFileId(evalObj.getLong("perffile.id"))
                    .activityId(evalObj.getLong("activity.id"))
                    .schemeId(activity.getLong("scheme.id"))
                    .assessLevel(evalObj.getString("flop"))
                    .perfLevelF7(evalObj.getLong("floplevel.id"))
                    .overAllResultEntityBos(overAllResultBos)
                    .score(evalObj.getBigDecimal("fsop").setScale(numAccuracy, roundingMode))
                    .ruleScoreF7(evalObj.getLong("fsopscoresystem.id"))
                    .ruleScoreId(scoresystemId)
                    .perfLevelId(sumperflevelId)
                    .pmdOrgId(evalObj.getLong("perffile.pmdorg.id"))
                    .build();
            perfResultBos.add(perfResultBo);
        }
        // Passes the filtered list, so objects with the exited status never reach the saving step
        // or its period and year-end decisions.
        return savePerfResult(perfResultBos, activity,evalObjList);
    }

    /**
     * 根据绩效结果生成绩效考核方案结果数据
     *
     * @param perfResultBos:  绩效结果Bo
     * @param activityDy:  考核活动
     * @return HisResponse
     */
    public HisResponse<VersionChangeRespData>  savePerfResult(List<PerfResultBo> perfResultBos, DynamicObject activityDy, List<DynamicObject> evalObjList) {
        // An empty or null BO list returns null before any workflow or perf file lookup.
        if(ObjectUtils.isEmpty(perfResultBos)) {
            log.error("perfResultBos is null");
            return null;
        }
        // 是否年总年底绩效
        boolean isYearSum = activityDy.getBoolean("isneedmpgenway");
        // Year-end figures replace the regular ones only when isneedmpgenway and isgenextmpsop are
        // both true, mpsopcategory equals the YEAR ref, mpgenway is "1", and both the MPED and
        // EVALUATED nodes are shown; these flags also decide the other branches below.
        boolean isGenExtMpSop = activityDy.getBoolean("isgenextmpsop");
        // 年底绩效周期类别
        String mpSopCategory = activityDy.getString("mpsopcategory");
        //成绩取值方式（1年终；2平均）
        String mpGenWay = activityDy.getString("mpgenway");
        //判断是否有年结年终节点
        DynamicObject workFlowDy = new AssessActivityDomainService().queryPerfWorkFlow(activityDy.getLong("id"));
        // queryPerfWorkFlow must return a workflow with an entryentity collection; nodes that
        // exist but are not marked isshow count as absent.
        DynamicObjectCollection nodeEntry = workFlowDy.getDynamicObjectCollection("entryentity");
        // isExistSum alone also controls whether files outside the current period get a record,
        // while the year-end decision needs both nodes.
        boolean isExistSum = nodeEntry.stream().anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.MPED.getNodeId() && nodeInfo.getBoolean("isshow"));
        boolean isExistAssess = nodeEntry.stream().anyMatch(nodeInfo -> nodeInfo.getLong("node.id") == AssessNodeStatusEnum.EVALUATED.getNodeId() && nodeInfo.getBoolean("isshow"));
        //过滤出本期纳入的绩效档案
        Set<Long> curPeriodPerfFiles = evalObjList.stream().filter(obj -> obj.getBoolean("iscurperiod"))
            .map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
        // 1.2结构2的数据
        Map<Long, DynamicObject> evalObjMap = evalObjList.stream().collect(Collectors.toMap(obj -> obj.getLong("perffile.id"), Function.identity(), (v1, v2) -> v1));
        // 1.2.1组装绩效结果扁平数据
        List<DynamicObject> perfResultListOfAssess = new ArrayList<>(16);
        // 年底绩效
        boolean isSop = isYearSum && isGenExtMpSop && isExistSum && isExistAssess
            && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())
            && HRStringUtils.equals(mpGenWay, "1");
        // 用于填充绩效方案结果分录过滤查询条件
        Set<Long> perfIds = evalObjMap.keySet();
        // Loads the perf files behind the evaluated objects, keyed by id with the first kept on
        // duplicates; copyProperties leaves cycle, period and org names unset for any file missing
        // from this map.
        DynamicObject[] perfList = new AssessActivityDomainService().getPerffileListByIds(new ArrayList<>(perfIds));
        Map<Long, DynamicObject> perfMap = Arrays.stream(perfList).collect(Collectors.toMap(perf -> perf.getLong("id"), Function.identity(), (v1, v2) -> v1));
        // For each BO: a current-period file always yields one record; another file yields one
        // only if the MPED node is shown and the activity is not yearly year-end. Example with all
        // year-end conditions true: a current-period BO gets a sop/lop record plus a yearly record
        // below, while a non-current BO gets only the yearly record.
        for (PerfResultBo perfResultBo : perfResultBos) {
            //过滤出本期纳入的绩效档案
            if(curPeriodPerfFiles.contains(perfResultBo.getPerfFileId())) {
                // 结构2保存绩效结果数据， 除必录部分（绩效方案，绩效档案，员工....），其他为扁平结构
                DynamicObject perfResultObject = new PerfResultEntityService().generateEmptyDynamicObject();
                // 除评价对象之外的基本数据拷贝
                this.copyProperties(perfResultBo, perfResultObject, activityDy, evalObjMap.get(perfResultBo.getPerfFileId()), perfMap);
                // Score and level are read again from the raw evaluated object, so the stored
                // score is the unscaled fsop rather than the rounded BO score. These fields must
                // be set before setLevelResultEntity, which reads perflevelf7 and assesslevel back
                // from this object.
                perfResultObject.set("rulescoref7", perfResultBo.getRulescoref7());
                perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("fsop"));
                perfResultObject.set("perflevelf7", perfResultBo.getPerflevelf7());
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));
                // When year-end figures apply, sop and lop replace fsop and flop and the form's
                // scoresystem and sumperflevel ids replace the per-object references; with no form
                // both ids are 0, so setLevelResultEntity logs and adds no level entries.
                if(isSop) {
                    perfResultObject.set("rulescoref7", perfResultBo.getRuleScoreId());
                    perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("sop"));
                    perfResultObject.set("perflevelf7", perfResultBo.getPerfLevelId());
                    perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("lop"));
                }
                // 填充 标尺等级结果分录
                this.setLevelResultEntity(perfResultObject, perfResultBo);
                //填充 总体评价结果分录
                this.setOverAllResultEntity(perfResultObject, perfResultBo.getOverAllResultEntityBos());
                // Records built per object in these two branches carry result source "10", while
                // the yearly block below marks its records "20".
                perfResultObject.set("resultsource", "10");
                perfResultListOfAssess.add(perfResultObject);
            } else if(isExistSum && (!isYearSum || !isGenExtMpSop || !HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef()))){
                // Same construction as the current-period branch, but never with the year-end
                // override.
                DynamicObject perfResultObject = new PerfResultEntityService().generateEmptyDynamicObject();
                // 除评价对象之外的基本数据拷贝
                this.copyProperties(perfResultBo, perfResultObject, activityDy, evalObjMap.get(perfResultBo.getPerfFileId()), perfMap);
                perfResultObject.set("rulescoref7", perfResultBo.getRulescoref7());
                perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("fsop"));
                perfResultObject.set("perflevelf7", perfResultBo.getPerflevelf7());
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));
                // 填充 标尺等级结果分录
                this.setLevelResultEntity(perfResultObject, perfResultBo);
                //填充 总体评价结果分录
                this.setOverAllResultEntity(perfResultObject, perfResultBo.getOverAllResultEntityBos());
                perfResultObject.set("resultsource", "10");
                perfResultListOfAssess.add(perfResultObject);
            }
        }
        //结果来源为绩效考核是年底或年度方案结果来源为年度
        if(isYearSum && isGenExtMpSop && HRStringUtils.equals(mpSopCategory, CycleTypeEnum.YEAR.getRef())) {
            // The yearly block runs for every BO, current period or not, and adds an extra record
            // per BO on top of any built above.
            Date yearDate = activityDy.getDate("year");
            // The activity's year must be non-null; assessPeriod is that four-digit year followed
            // by the YEAR ref.
            int year = HRDateTimeUtils.getYear(yearDate);
            String assessPeriod = year + CycleTypeEnum.YEAR.getRef();
            for (PerfResultBo perfResultBo : perfResultBos) {
                // Also overwrites the BO's own score and level with the unscaled fsop and flop;
                // the BOs belong to the caller's list, so the caller sees these values afterwards.
                perfResultBo.setScore(evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("fsop"));
                perfResultBo.setAssessLevel(evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));

                DynamicObject perfResultObject = new PerfResultEntityService().generateEmptyDynamicObject();
                // 除评价对象之外的基本数据拷贝
                this.copyProperties(perfResultBo, perfResultObject, activityDy, evalObjMap.get(perfResultBo.getPerfFileId()), perfMap);
                perfResultObject.set("rulescoref7", perfResultBo.getRulescoref7());
                perfResultObject.set("score", evalObjMap.get(perfResultBo.getPerfFileId()).getBigDecimal("fsop"));
                perfResultObject.set("perflevelf7", perfResultBo.getPerflevelf7());
                perfResultObject.set("assesslevel", evalObjMap.get(perfResultBo.getPerfFileId()).getString("flop"));
                // 填充 标尺等级结果分录
                this.setLevelResultEntity(perfResultObject, perfResultBo);
                // 绩效考核活动的 年度周期
                perfResultObject.set("cycletype", 1363179570613844992L);
                //周期设置为评估日期yyyy
                perfResultObject.set("assessperiod", assessPeriod);
                // The fixed cycle type, the year-based assessperiod and this period overwrite what
                // copyProperties derived from the activity; overall result entries are never
                // filled for these yearly records.
                perfResultObject.set("period", CycleTypeEnum.YEAR.getRef());
                perfResultObject.set("resultsource", "20");
                perfResultListOfAssess.add(perfResultObject);
            }
        }
        // When no branch produced a record, the method returns null without calling the code rule
        // or the history model.
        if(HRObjectUtils.isEmpty(perfResultListOfAssess) || perfResultListOfAssess.size() == 0) {
            return null;
        }
        // Numbers are injected by the code rule of "epa_performanceresult" before saving; that
        // entity number must match the one passed to the history parameter.
        CodeRuleServiceHelper.injectNumbers("epa_performanceresult", perfResultListOfAssess);
        DynamicObject[] dycs = perfResultListOfAssess.toArray(new DynamicObject[0]);
        // Versions take effect immediately and are all written in one atomic transaction, using
        // the save mode without a timeline.
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setAtomicTrans(true);
        hisVersionParamBo.setEntityNumber("epa_performanceresult");
        //无时间轴保存版本
        hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        //绩效结果数据
        hisVersionParamBo.setHisDyns(dycs);
        // The hrpi sync runs only when the response code is SUCCESS and data is present; otherwise
        // the response is returned as is and nothing is synced.
        HisResponse<VersionChangeRespData> response = HisModelController.getInstance().noLineTimeHisVersionChange(hisVersionParamBo);
        if (StringUtils.equals(EnumResponseCode.SUCCESS.getCode(), response.getCode()) && response.getData() != null) {
            DynamicObject[] perfResults = response.getData().getNewDynamicObjects();
            // Primary keys of the newly saved objects are cast to Long; batchSynHrpiAttachTable
            // matches them against the boid field of result records.
            List<Long> perfResultIds = Arrays.stream(perfResults).map(perfResult -> (Long) perfResult.getPkValue()).collect(Collectors.toList());
            this.synToHrpiAttachTable(perfResultIds);
        }
        return response;
    }

    /**
     * Full resync: collects ids of every current-version result and sends them through the batched
     * sync, so the cost grows with the whole table.
     */
    public void synToHrpiAttachTable() {
        QFilter filter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
        DynamicObject[] dys = new PerfResultEntityService().query("id", new QFilter[]{filter});
        List<Long> perfResultIds = Arrays.stream(dys).map(perfResult -> (Long) perfResult.getPkValue()).collect(Collectors.toList());
        synToHrpiAttachTable(perfResultIds);
    }

    public void synToHrpiAttachTable(List<Long> perfResultIds) {
        // Hands the ids to ListUtils.excute with a batch size of 500 and batchSynHrpiAttachTable
        // as the per-batch handler.
        ListUtils.excute(perfResultIds, 500, this::batchSynHrpiAttachTable);
    }

    /**
     * Loads complete result objects whose boid is in the batch, converts each to a map, and sends
     * the whole list in one call to sysPerfResult of IHRPIPerfResultService; an empty batch still
     * sends an empty list.
     */
    private void batchSynHrpiAttachTable(List<Long> perfResultIds) {
        QFilter filter = new QFilter("boid", "in", perfResultIds);
        DynamicObject[] perfResultDys = new PerfResultEntityService().loadDynamicObjectArray(new QFilter[]{filter});
        // 同步数据到hrpi
        List<Map<String, Object>> paramList = new ArrayList<>(perfResultDys.length);
        for (DynamicObject perfResultDy : perfResultDys) {
            Map<String, Object> param = this.formatParam(perfResultDy);
            paramList.add(param);
        }
        HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPerfResultService", "sysPerfResult", new Object[]{paramList});
    }

    /**
     * Builds the flat map the remote service receives: references are sent as ids, and several
     * keys differ from the source fields, e.g. perffile from perffilef7, scheme from schemef7,
     * rulescore from rulescoref7 and perflevel from perflevelf7; pmdperson is read through the
     * perf file.
     */
    private Map<String, Object> formatParam(DynamicObject perfResultDy) {
        Map<String, Object> param = new HashMap<>(64);
        param.put("id", perfResultDy.get("id"));
        param.put("number", perfResultDy.get("number"));
        param.put("name", perfResultDy.get("name"));
        param.put("empposrel", perfResultDy.get("empposrel.id"));
        param.put("person", perfResultDy.get("person.id"));
        param.put("employee", perfResultDy.get("employee.id"));
        param.put("depemp", perfResultDy.get("depemp.id"));
        param.put("affiliateadminorg", perfResultDy.get("affiliateadminorg.id"));
        param.put("perffile", perfResultDy.get("perffilef7.id"));
        param.put("confirmstatus", perfResultDy.get("confirmstatus"));
        param.put("appealstatus", perfResultDy.get("appealstatus"));
        param.put("pmdorg", perfResultDy.get("pmdorg.id"));
        param.put("pmdperson", perfResultDy.get("perffilef7.pmdperson.id"));
        param.put("scheme", perfResultDy.get("schemef7.id"));
        param.put("schemename", perfResultDy.get("schemef7.name"));
        param.put("activity", perfResultDy.get("activity.id"));
        param.put("activityname", perfResultDy.get("activityname"));
        param.put("periodstartdate", perfResultDy.get("activity.periodstartdate"));
        param.put("periodenddate", perfResultDy.get("activity.periodenddate"));
        param.put("assessperiod", perfResultDy.get("assessperiod"));
        param.put("cycletype", perfResultDy.get("cycletype.id"));
        param.put("rulescore", perfResultDy.get("rulescoref7.id"));
        param.put("score", perfResultDy.get("score"));
        param.put("perflevel", perfResultDy.get("perflevelf7.id"));
        param.put("assesslevel", perfResultDy.get("assesslevel"));
        param.put("assessleveltext", perfResultDy.get("assessleveltext"));
        param.put("datasource", perfResultDy.get("datasource"));
        param.put("year", perfResultDy.get("year"));
        param.put("period", perfResultDy.get("period"));
        param.put("adminorgname", perfResultDy.get("adminorgname"));
        param.put("companyname", perfResultDy.get("companyname"));
        param.put("positionname", perfResultDy.get("positionname"));
        param.put("jobname", perfResultDy.get("jobname"));
        param.put("creator", perfResultDy.get("creator.id"));
        param.put("createtime", perfResultDy.get("createtime"));
        param.put("modifier", perfResultDy.get("modifier.id"));
        param.put("modifytime", perfResultDy.get("modifytime"));
        param.put("initdatasource", perfResultDy.get("initdatasource"));
        param.put("initstatus", perfResultDy.get("initstatus"));
        param.put("datastatus", perfResultDy.get("datastatus"));
        param.put("initbatch", perfResultDy.get("initbatch"));
        param.put("boid", perfResultDy.get("boid"));
        param.put("iscurrentversion", perfResultDy.get("iscurrentversion"));
        param.put("hisversion", perfResultDy.get("hisversion"));
        // levelresultentity
        List<Map<String, Object>> levelResultParam = this.getLevelResultParam(perfResultDy);
        param.put("levelresultentity", levelResultParam);
        List<Map<String, Object>> overAllResultParam = this.getOverAllResultParam(perfResultDy);
        param.put("overallresultentity", overAllResultParam);
        return param;
    }

    /**
     * One map per overall result entry, keeping its seq and its primary key as id; an empty
     * collection yields an empty list, and key names, including "oeveralldefshow", are copied
     * exactly as the entry fields are spelled.
     */
    private List<Map<String, Object>> getOverAllResultParam(DynamicObject perfResultDy) {
        List<Map<String, Object>> overAllResultParam = new ArrayList<>(10);
        DynamicObjectCollection overAllResultEntity = perfResultDy.getDynamicObjectCollection("overallresultentity");
        for (DynamicObject overAllResultDy : overAllResultEntity) {
            Map<String, Object> overAllResult = new HashMap<>(16);
            overAllResult.put("roletype", overAllResultDy.get("roletype.id"));
            overAllResult.put("assessuser", overAllResultDy.get("assessuser.id"));
            overAllResult.put("overall", overAllResultDy.get("overall"));
            overAllResult.put("entryboidall", overAllResultDy.get("entryboidall"));
            overAllResult.put("overalldetail", overAllResultDy.get("overalldetail"));
            overAllResult.put("overalltime", overAllResultDy.get("overalltime"));
            overAllResult.put("oeveralldefshow", overAllResultDy.get("oeveralldefshow"));
            overAllResult.put("seq", overAllResultDy.get("seq"));
            overAllResult.put("id", overAllResultDy.getPkValue());
            overAllResultParam.add(overAllResult);
        }
        return overAllResultParam;
    }

    /**
     * One map per level result entry, sending the rule grade as its id together with seq and the
     * entry primary key.
     */
    private List<Map<String, Object>> getLevelResultParam(DynamicObject perfResultDy) {
        List<Map<String, Object>> levelResults = new ArrayList<>(10);
        DynamicObjectCollection levelResultEntity = perfResultDy.getDynamicObjectCollection("levelresultentity");
        for (DynamicObject levelResultDy : levelResultEntity) {
            Map<String, Object> levelParam = new HashMap<>(16);
            levelParam.put("rulelevelnumber", levelResultDy.get("rulelevelnumber"));
            levelParam.put("rulelevelname", levelResultDy.get("rulelevelname"));
            levelParam.put("rulelevel", levelResultDy.get("rulelevel"));
            levelParam.put("entryboidrule", levelResultDy.get("entryboidrule"));
            levelParam.put("leveldetail", levelResultDy.get("leveldetail"));
            levelParam.put("rulegrade", levelResultDy.get("rulegrade.id"));
            levelParam.put("levelrankshow", levelResultDy.get("levelrankshow"));
            levelParam.put("seq", levelResultDy.get("seq"));
            levelParam.put("id", levelResultDy.getPkValue());
            levelResults.add(levelParam);
        }
        return levelResults;
    }

    /**
     * 根据activityID 获取 activity
     *
     * @param pkId:  活动ID
     * @return DynamicObject
     */
    public DynamicObject queryActivity(long pkId) {
        // Loads one activity by primary key through the activity entity service.
        return new AssessActivityEntityService().loadSingle(pkId);
    }

    /**
     * 拷贝属性为结构1：绩效档案，员工，考核活动，方案等属性数据
     *
     * @param perfResultBo:  绩效结果自定义对象
     * @param perfResultObject:  待转化标准对象
     */
    private void copyProperties(PerfResultBo perfResultBo, DynamicObject perfResultObject, DynamicObject activity,
                                DynamicObject evalObj, Map<Long, DynamicObject> perfMap) {
        // 拷贝属性
        perfResultObject.set("fsopisnull", evalObj.getString("fsopisnull"));
        // Identity, position and organization ids come from the BO, while fsopisnull just above is
        // read from the raw evaluated object, which must therefore be non-null.
        perfResultObject.set("name", perfResultBo.getName());
        perfResultObject.set("person", perfResultBo.getPersonId());
        perfResultObject.set("empposrel", perfResultBo.getEmpPosRelId());
        perfResultObject.set("employee", perfResultBo.getEmployeeId());
        perfResultObject.set("affiliateadminorg", perfResultBo.getAffiliateAdminOrgId());
        perfResultObject.set("depemp", perfResultBo.getDepempId());

        perfResultObject.set("perffilef7", perfResultBo.getPerfFileId());
        perfResultObject.set("activity", perfResultBo.getActivityId());
        perfResultObject.set("assessmodelf7", perfResultBo.getAssessModelId());
        perfResultObject.set("schemef7", perfResultBo.getSchemeId());
        perfResultObject.set("pmdorg", perfResultBo.getPmdOrgId());
        // Every record built in this class is marked with the EXT_INTEGRATION data source, status
        // "C" and enable "1"; updateScoreByForm later selects records by this data source.
        perfResultObject.set("datasource", DataSourceEnum.EXT_INTEGRATION.getCode());
        perfResultObject.set("status", "C");
        perfResultObject.set("enable", "1");
        // 补充评估期间，评估方案，评估活动,
        // 绩效档案不存在，则不填充
        DynamicObject perfDy = perfMap.get(perfResultBo.getPerfFileId());
        // With no loaded perf file the method stops here, leaving cycle type, year, periods,
        // activity name, person number and org and position names empty.
        if(ObjectUtils.isEmpty(perfDy)) {
            return;
        }
        // Requires the activity's scheme and its cycletype to be loaded, and a non-null period of
        // at least four characters.
        long cycleTypeId = activity.getDynamicObject("scheme").getDynamicObject("cycletype").getLong("id");
        Object year = activity.get("year");
        String assessPeriod = activity.getString("period");
        String activityName = activity.getString("name");
        String personNumber = perfDy.getDynamicObject("person").getString("number");
        perfResultObject.set("cycletype", cycleTypeId);
        perfResultObject.set("year", year);
        perfResultObject.set("assessperiod", assessPeriod);
        // The stored period is the activity period text after its first four characters, so a
        // six-character period keeps its last two.
        perfResultObject.set("period", assessPeriod.substring(4));
        perfResultObject.set("activityname", activityName);
        perfResultObject.set("personNumber", personNumber);
        // The perf file must have an empposrel; its admin org, company, position and job names are
        // copied as plain text.
        DynamicObject empposrelObject = perfDy.getDynamicObject("empposrel");
        perfResultObject.set("adminorgname", empposrelObject.getString("adminorg.name"));
        perfResultObject.set("companyname", empposrelObject.getString("company.name"));
        perfResultObject.set("positionName", empposrelObject.getString("position.name"));
        perfResultObject.set("jobname", empposrelObject.getString("job.name"));
    }

    /**
     * 填充结构1：标尺等级结果分录属性数据
     *
     * @param perfResultObject:  待转化标准对象
     * @param perfResultBo:  绩效结果自定义对象
     *
     */
    private void setLevelResultEntity(DynamicObject perfResultObject, PerfResultBo perfResultBo) {
        // Reads perflevelf7 back from the object, so callers must set it first; a missing or zero
        // id logs an error and adds no level entries.
        Long perfLevelId = perfResultObject.getLong("perflevelf7");
        if(ObjectUtils.isEmpty(perfLevelId) || perfLevelId == 0) {
            log.error("填充标尺等级结果分录失败, 评估对象[{}]的绩效等级名称为空！", perfResultObject.get("name"));
            return;
        }
        // 绩效等级结果
        String assessLevel = perfResultObject.getString("assesslevel");
        // A blank assessment level also stops here, before any perf level is queried.
        if(HRStringUtils.isEmpty(assessLevel)) {
            log.error("填充标尺等级结果分录失败, 评估对象[{}]的综合绩效等级为空！", perfResultObject.get("name"));
            return;
        }
        // assesslevel must be a 1-based numeric string: level "3" selects index 2 both in the perf
        // level's entryentity and in each mapping's rulesubentryentity. Non-numeric text throws
        // NumberFormatException, and a level beyond those entries throws
        // IndexOutOfBoundsException.
        int index = Integer.parseInt(assessLevel) - 1;
        // 绩效等级汇总配置(排名绩效等级)
        DynamicObject perfLevel = new PerfLevelEntityService().queryOne(perfLevelId);
        // 绩效等级配置
        DynamicObjectCollection levelConf = perfLevel.getDynamicObjectCollection("entryentity");
        // The level text is the levelname at that index, wrapped in a LocaleString.
        perfResultObject.set("assessleveltext", new LocaleString(levelConf.get(index).getString("levelname")));
        // 标尺等级从绩效等级与标尺映射单据体获取
        DynamicObjectCollection ruleMapEntryEntity = perfLevel.getDynamicObjectCollection("rulemapentryentity");
        // 未配置绩效等级与标尺映射分录，不进行标尺等级结果填充
        if(ObjectUtils.isEmpty(ruleMapEntryEntity)) {
            // assessleveltext has already been set at this point, so a level without rule mappings
            // still gets its display text.
            log.error("填充标尺等级结果分录失败, 评估对象[{}]的等级与标尺映射关联分录为空！", perfResultObject.get("name"));
            return;
        }
        DynamicObjectCollection levelResultEntity = perfResultObject.getDynamicObjectCollection("levelresultentity");
        // 根据标尺id排序，levelResultEntity顺序和明细顺序一致
        List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream().sorted(Comparator.comparing(ruleMapDy ->
            ruleMapDy.getDynamicObject("rulegrade").getString("id"))).collect(Collectors.toList());
        // Mappings are ordered by rule-grade id compared as strings, so "100" sorts before "99";
        // synHisPerfResultField sorts the same way and relies on position i of both lists
        // matching.
        for (int i = 0; i < ruleMapSorted.size(); i++) {
            DynamicObject ruleGrade = ruleMapSorted.get(i).getDynamicObject("rulegrade");
            String number = ruleGrade.getString("number");
            String ruleGradeName = ruleGrade.getString("name");
            DynamicObjectCollection rulesubentryentity = ruleMapSorted.get(i).getDynamicObjectCollection("rulesubentryentity");
            long ruleGradeId = ruleGrade.getLong("id");
            // Queries each mapped rule grade separately to read its gradeconfigentry.
            DynamicObject dynamicObject = new RuleGradeEntityService().queryOne(ruleGradeId);
            DynamicObjectCollection gradeConfigEntry = dynamicObject.getDynamicObjectCollection("gradeconfigentry");
            // Two-step lookup: the sub entry at the level index gives a 1-based rulegradelevel,
            // which then picks the grade text. Example: level "2" reads sub entry 1; if its
            // rulegradelevel is 3, the grade comes from gradeconfigentry index 2.
            int ruleGradeLevelIndex = rulesubentryentity.get(index).getInt("rulegradelevel") - 1;
            String rulegrade = gradeConfigEntry.get(ruleGradeLevelIndex).getString("rulegrade");
            DynamicObject levelResultDy = levelResultEntity.addNew();
            // 第一条默认显示
            levelResultDy.set("levelrankshow", i == 0);
            levelResultDy.set("rulelevelnumber", number);
            levelResultDy.set("rulelevelname",ruleGradeName);
            levelResultDy.set("rulelevel",rulegrade);
            // The detail label is fixed localized text loaded with key PerfResultDomainService_0.
            levelResultDy.set("leveldetail", ResManager.loadKDString("标尺等级详情", "PerfResultDomainService_0", "opmc-epa-business"));
            // 取出标尺等级相关信息，在维护详细信息时用
            levelResultDy.set("rulegrade", ruleGradeId);
        }
    }

    /**
     * 填充结构1： 填充 总体评价结果分录
     *
     * @param perfResultObject:  待转化标准对象
     * @param overAllResultEntityBos:  总体评价信息
     *
     */
    private void setOverAllResultEntity(DynamicObject perfResultObject, List<OverAllResultEntityBo> overAllResultEntityBos) {

        // A null or empty list adds no overall entries.
        if(ObjectUtils.isEmpty(overAllResultEntityBos)) {
            return;
        }
        DynamicObjectCollection overallResultEntity = perfResultObject.getDynamicObjectCollection("overallresultentity");
        // 根据时间倒序排列
        List<OverAllResultEntityBo> sortedCollect = overAllResultEntityBos.stream()
            .sorted(Comparator.comparing(OverAllResultEntityBo::getOverallTime).reversed())
            .filter(bo -> !HRStringUtils.isEmpty(((OverAllResultEntityBo) bo).getOverall()))
            .collect(Collectors.toList());
        // Entries are ordered newest first by overallTime and those with an empty overall are then
        // dropped; every overallTime must be non-null, because the natural-order comparator throws
        // NullPointerException on null keys.
        List<Long> roleTypeIdList = sortedCollect.stream().map(bo -> bo.getRoleTypeId()).collect(Collectors.toList());
        // The ids here are flowrurole ids; the query maps each to its roletype id. An unknown id
        // leaves the entry's role type null, and duplicate ids in the result would make toMap
        // throw IllegalStateException.
        DynamicObject[] dynamicObjects = new FlowRuRoleEntityService().queryByRuRoleIds(roleTypeIdList);
        Map<Long, Long> roleTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dynamicObject
            -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getLong("roletype.id")));
        for (int i = 0; i < sortedCollect.size(); i++) {
            OverAllResultEntityBo bo = sortedCollect.get(i);
            DynamicObject overAllResultDy = overallResultEntity.addNew();

            // Only the newest evaluation is flagged to show by default.
            overAllResultDy.set("oeveralldefshow", i == 0);
            overAllResultDy.set("roletype", roleTypeMap.get(bo.getRoleTypeId()));
            overAllResultDy.set("assessuser", bo.getUserid());
            overAllResultDy.set("overall", bo.getOverall());
            overAllResultDy.set("overalldetail",  ResManager.loadKDString("总评详情", "PerfResultDomainService_1", "opmc-epa-business"));
            overAllResultDy.set("overalltime", bo.getOverallTime());
        }
    }

    /**
     * 更新绩效结果
     *
     * @param dobjs:  动态对象
     * @return Object[]
     */
    public Object[] update(DynamicObject[] dobjs) {
        // Delegates the update of the given objects to the entity service.
        return new PerfResultEntityService().update(dobjs);
    }

    /**
     * 同步绩效结果的管理团队
     */
    public void synPmdOrg() {
        // Picks results whose pmdorg is 0 or null and sets it to the perf file's org; only pmdorg
        // and perffilef7.org are loaded, and every matched record is saved, even when that org is
        // also empty.
        QFilter filter = new QFilter("pmdorg", "=", 0L).or("pmdorg", "is null", "");
        DynamicObject[] dys = new PerfResultEntityService().query("pmdorg, perffilef7.org", new QFilter[]{filter});
        for (DynamicObject dy : dys) {
            dy.set("pmdorg", dy.getLong("perffilef7.org.id"));
        }
        new PerfResultEntityService().save(dys);
    }

    /**
     * Saves the given objects directly, without the code-rule numbering and history-version call
     * used by the list overload.
     */
    public void savePerfResult(DynamicObject[] dys) {
        new PerfResultEntityService().save(dys);
    }

    /**
     * 根据历史绩效结果的期间获取绩效结果的周期类型
     *
     * @param period 期间
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public DynamicObject getCycleTypeId(String period) {
        // The first CycleTypeEnum constant whose ref occurs in the period decides the number, so
        // constant order matters when refs overlap; with no match the number falls back to
        // "1010S". period must be non-null.
        String number = Arrays.stream(CycleTypeEnum.values()).filter(cycleTypeEnum -> period.contains(cycleTypeEnum.getRef()))
            .map(CycleTypeEnum::getNumber).findFirst().orElse("1010S");
        return new CycleTypeEntityService().getIdByNumber(number);
    }

    /**
     * Batch form: numbers are resolved once into a set, read with a single query, then mapped back
     * per period; a period whose number has no record maps to null.
     */
    public Map<String, DynamicObject> getCycleTypeId(List<String> periods) {
        Set<String> numbers = new HashSet<>(16);
        for (String period : periods) {
            String number = Arrays.stream(CycleTypeEnum.values()).filter(cycleTypeEnum -> period.contains(cycleTypeEnum.getRef()))
                .map(CycleTypeEnum::getNumber).findFirst().orElse("1010S");
            numbers.add(number);
        }
        // Duplicate numbers among the loaded cycle types would make the toMap below throw
        // IllegalStateException.
        QFilter qFilter = new QFilter("number", "in", numbers);
        DynamicObject[] cycleTypeDys = new CycleTypeEntityService().query("id, number", new QFilter[]{qFilter});
        Map<String, DynamicObject> result = new HashMap<>(16);
        Map<String, DynamicObject> cycleTypeDyMap = Arrays.stream(cycleTypeDys).collect(Collectors.toMap(dy ->
            dy.getString("number"), Function.identity()));
        for (String period : periods) {
            String number = Arrays.stream(CycleTypeEnum.values()).filter(cycleTypeEnum -> period.contains(cycleTypeEnum.getRef()))
                .map(CycleTypeEnum::getNumber).findFirst().orElse("1010S");
            result.put(period, cycleTypeDyMap.get(number));
        }
        return result;
    }

    /**
     * 同步非历史来源绩效结果的冗余字段
     */
    public void synHisPerfResultField() {
        // Loads full objects for every result not from the historical source, so the whole set is
        // updated and saved in one pass.
        QFilter filter = new QFilter("datasource", "!=", DataSourceEnum.HIS_PERRESULT.getCode());
        DynamicObject[] dys = new PerfResultEntityService().loadDynamicObjectArray(new QFilter[]{filter});
        List<Long> perfIds = Arrays.stream(dys).map(dy -> dy.getLong("perffilef7.id")).collect(Collectors.toList());
        // Perf files are keyed by primary key, keeping the first on duplicates, for the org and
        // position name backfill below.
        DynamicObject[] perffileList = new AssessActivityDomainService().getPerffileListByIds(perfIds);
        Map<Object, DynamicObject> perffileMap = Arrays.stream(perffileList).collect(
            Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (k1, k2) -> k1));
        // Distinct assessment form ids, skipping results without an activity or form, so each form
        // is loaded once.
        Object[] assessformIds = Arrays.stream(dys).map(dy -> {
                if(dy.getDynamicObject("activity") == null ||
                        dy.getDynamicObject("activity").getDynamicObject("assessform") == null) {
                    return null;
                }
                return dy.getDynamicObject("activity").getDynamicObject("assessform").getPkValue();
            } ).filter(Objects::nonNull)
            .distinct().toArray();
        DynamicObject[] assessForms = new AssessFormEntityService().loadDynamicObjectArray(assessformIds);
        // Forms without a sumperflevel are left out of the map, so their results skip the level
        // entry step while still getting the other fields.
        Map<Object, Object> assessFormMap = Arrays.stream(assessForms)
            .filter(dy -> dy.getDynamicObject("sumperflevel") != null)
            .collect(Collectors.toMap(DataEntityBase::getPkValue,
                dy -> dy.getDynamicObject("sumperflevel").getPkValue(), (k1, k2) -> k1));
        // Perf levels are loaded once per distinct sumperflevel id and keyed by primary key.
        DynamicObject[] perfLevels = new PerfLevelEntityService().loadDynamicObjectArray(
            assessFormMap.values().stream().distinct().toArray());
        Map<Object, DynamicObject> perfLevelMap = Arrays.stream(perfLevels).collect(
            Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (k1, k2) -> k1));
        // Cycle type is refreshed only when the scheme and its cycletype exist; otherwise the
        // stored value stays.
        for (DynamicObject dy : dys) {
            if(dy.getDynamicObject("schemef7") != null && dy.getDynamicObject("schemef7").getDynamicObject("cycletype") != null) {
                long cycleTypeId = dy.getDynamicObject("schemef7").getDynamicObject("cycletype").getLong("id");
                dy.set("cycletype", cycleTypeId);
            }
            // 考核期间, 名称
            if(dy.getDynamicObject("activity") != null) {
                Object year = dy.getDynamicObject("activity").get("year");
                String assessPeriod = dy.getDynamicObject("activity").getString("period");
                String activityName = dy.getDynamicObject("activity").getString("name");
                // assessperiod and period are written only for a non-blank period, with period
                // dropping the first four characters; year and activity name are always
                // overwritten, even with null.
                if(StringUtils.isNotBlank(assessPeriod)) {
                    dy.set("assessperiod", assessPeriod);
                    dy.set("period", assessPeriod.substring(4));
                }
                dy.set("year", year);
                dy.set("activityname", activityName);
            }
            String personNumber = dy.getString("person.number");
            dy.set("personNumber", personNumber);
            // 员工工作履历填充
            Object perfId = dy.getLong("perffilef7.id");
            DynamicObject perffile = perffileMap.get(perfId);
            if(perffile != null) {
                DynamicObject empposrelObject = perffile.getDynamicObject("empposrel");
                if(empposrelObject != null) {
                    if(empposrelObject.getDynamicObject("adminorg") != null) {
                        dy.set("adminorgname", empposrelObject.getString("adminorg.name"));
                    }
                    if(empposrelObject.getDynamicObject("company") != null) {
                        dy.set("companyname", empposrelObject.getString("company.name"));
                    }
                    if(empposrelObject.getDynamicObject("position") != null) {
                        dy.set("positionName", empposrelObject.getString("position.name"));
                    }
                    if(empposrelObject.getDynamicObject("job") != null) {
                        dy.set("jobname", empposrelObject.getString("job.name"));
                    }
                }
            }

            // Level entries are touched only when the chain activity, form, sumperflevel, perf
            // level and non-empty mapping all resolve; otherwise the record moves on but is still
            // saved with its other fields.
            if(dy.getDynamicObject("activity") == null || dy.getDynamicObject("activity").getDynamicObject("assessform") == null) {
                continue;
            }
            Object assessformId = dy.getDynamicObject("activity").getDynamicObject("assessform").getPkValue();
            Object sumperflevelId = assessFormMap.get(assessformId);
            if(sumperflevelId == null) {
                continue;
            }
            DynamicObject perfLevel = perfLevelMap.get(sumperflevelId);
            if(perfLevel == null) {
                continue;
            }
            // 绩效等级与标尺映射关联分录
            DynamicObjectCollection ruleMapEntryEntity = perfLevel.getDynamicObjectCollection("rulemapentryentity");
            // 未配置绩效等级与标尺映射分录，不进行标尺等级结果填充
            if(ObjectUtils.isEmpty(ruleMapEntryEntity)) {
                 continue;
            }
            DynamicObjectCollection levelResultEntity = dy.getDynamicObjectCollection("levelresultentity");
            // 根据标尺id排序，levelResultEntity顺序和明细顺序一致
            List<DynamicObject> ruleMapSorted = ruleMapEntryEntity.stream().sorted(Comparator.comparing(ruleMapDy ->
                ruleMapDy.getDynamicObject("rulegrade").getString("id"))).collect(Collectors.toList());
            // Uses the same string-id order as setLevelResultEntity so that position i matches the
            // i-th existing entry; only rulegrade is rewritten, null mappings are skipped, and
            // mappings beyond the existing entries are ignored.
            for (int i = 0; i < ruleMapSorted.size(); i++) {
                if(ruleMapSorted.get(i) == null || ruleMapSorted.get(i).getDynamicObject("rulegrade") == null) {
                    continue;
                }
                long ruleGradeId = ruleMapSorted.get(i).getDynamicObject("rulegrade").getLong("id");
                // 取出标尺等级相关信息，在维护详细信息时用
                if(i < levelResultEntity.size()) {
                    levelResultEntity.get(i).set("rulegrade", ruleGradeId);
                }
            }
        }
        // All loaded records are saved in one call, whether or not anything in them changed.
        new PerfResultEntityService().save(dys);
    }

    /**
     * 同步历史绩效结果的周期类型、员工及部门任职
     */
    public void synPerfResultField() {
        // Only historical-source results are touched, and only the listed fields are loaded.
        QFilter filter = new QFilter("datasource", "=", DataSourceEnum.HIS_PERRESULT.getCode());
        DynamicObject[] dys = new PerfResultEntityService().query("perffilef7.depemp, perffilef7.employee, period, cycletype, depemp, employee", new QFilter[]{filter});
        for (DynamicObject dy : dys) {
            String period = dy.getString("period");
            if(StringUtils.isNotBlank(period)) {
                // Resolves the cycle type for each record separately through the single-period
                // overload, so this costs one query per record with a period.
                DynamicObject cycleType = this.getCycleTypeId(period);
                dy.set("cycletype", cycleType);
            }
            DynamicObject perffile = dy.getDynamicObject("perffilef7");
            if(perffile != null) {
                // Employee and department assignment are copied from the perf file's references;
                // records without a perf file keep their values.
                dy.set("employee", perffile.getDynamicObject("employee"));
                dy.set("depemp", perffile.getDynamicObject("depemp"));
            }
        }
        new PerfResultEntityService().save(dys);
    }

    /**
     * 根据绩效档案id查询绩效结果
     *
     * @param perfFileBoId 绩效档案id
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        // Delegates the lookup of results by perf file id to the entity service.
        return new PerfResultEntityService().queryByPerfBoId(perfFileBoId);
    }

    /**
     * 根据评估表更新评价分
     *
     */
    public void updateScoreByForm() {
        // Targets integrated results whose scorebak is 0 or null, meaning not yet processed; the
        // backup written below makes a rerun skip them, unless the original score was 0.
        QFilter filter = new QFilter("datasource", "=", DataSourceEnum.EXT_INTEGRATION.getCode())
                .and(new QFilter("scorebak", "=", 0L).or("scorebak", "is null", null));
        DynamicObject[] dys = new PerfResultEntityService()
            .query("boid,scorebak,score,activity.assessform,activity.executescheme", new QFilter[]{filter});
        // Execute scheme ids lead to assessment forms in two steps: scheme to form id, then form
        // to precision and scale type.
        Set<Long> executeSchemeIds = Arrays.stream(dys).map(dy -> dy.getLong("activity.executescheme.id")).collect(Collectors.toSet());
        List<Long> boIdList = Arrays.stream(dys).map(dy -> dy.getLong("boid")).distinct().collect(Collectors.toList());
        // 评估方案查询
        QFilter executeSchemeIdFilter = new QFilter("id", "in", executeSchemeIds);
        DynamicObject[] executeSchemeDys = new ExecuteSchemeEntityService().queryOriginalArray("id,assessform",
            new QFilter[]{executeSchemeIdFilter});
        // 评估表查询
        Set<Long> assessFormIds = Arrays.stream(executeSchemeDys).map(dy -> dy.getLong("assessform")).collect(Collectors.toSet());
        QFilter assessFormIdFilter = new QFilter("id", "in", assessFormIds);
        DynamicObject[] assessFormDys = new AssessFormEntityService().query("numaccuracy,scaletype", new QFilter[]{assessFormIdFilter});
        Map<Long, DynamicObject> assessFormMap = Arrays.stream(assessFormDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
            Function.identity()));
        // Maps each execute scheme id to its loaded form; a form that was not loaded maps to null
        // and its results use the defaults below.
        Map<Long, DynamicObject> executeSchemeAssessFromMap = new HashMap<>(16);
        for (DynamicObject executeSchemeDy : executeSchemeDys) {
            executeSchemeAssessFromMap.put(executeSchemeDy.getLong("id"), assessFormMap.get(executeSchemeDy.getLong("assessform")));
        }
        for (DynamicObject dy : dys) {
            BigDecimal score = dy.getBigDecimal("score");
            // The original score is kept in scorebak before rounding; score must be non-null, or
            // setScale below fails.
            dy.set("scorebak", score);
            DynamicObject assForm = executeSchemeAssessFromMap.get(dy.getLong("activity.executescheme.id"));
            // Defaults without a form are 2 decimals and scale type "30"; ScalaTypeEnum.get turns
            // the scale type into the rounding mode passed to setScale.
            String numAccuracy = "2";
            String scaleType = "30";
            if(!ObjectUtils.isEmpty(assForm)) {
                numAccuracy = assForm.getString("numaccuracy");
                scaleType = assForm.getString("scaletype");
            }

            // The form's numaccuracy must be an integer string, and its scaletype must be known to
            // ScalaTypeEnum.
            BigDecimal updateScore = score.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
            dy.set("score", updateScore);
        }
        // All records are saved before the boids collected earlier are synced to hrpi through the
        // batched sync.
        new PerfResultEntityService().save(dys);
        // 同步数据到hrpi
        this.synToHrpiAttachTable(boIdList);
    }
}
