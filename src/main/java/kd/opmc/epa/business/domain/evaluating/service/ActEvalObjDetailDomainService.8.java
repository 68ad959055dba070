/*
 * Recomputes area composite scores after score adjustments, and provides the lookups that
 * evaluation-object detail views use. In the recalculation, each area record's assessment form
 * decides whether indicator scores are weighted or simply summed. Weighted totals are rescaled to
 * the form's score system, every total is rounded to the form's precision, and only records whose
 * score actually changed are updated and returned. The public methods build QFilter queries over
 * workflow tasks, adjustment records, summary records, custom-area records and performance levels,
 * creating a new entity service on each call and sharing no state.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Has no fields, so instances carry no state between calls.
 */
public class ActEvalObjDetailDomainService {

    /**
     * 调整后重新计算区域的综合得分，返回得分有变化的评估记录
     */
    private List<DynamicObject> calculateGenSsrForAdjust(DynamicObject[] updateEvalRecord,
            Map<Long, DynamicObject> areaAssessFormMap, Map<Long, List<Long>> excludeTaskIndicatorMap) {
        // The time and user are read once, so every record changed in this pass gets the same
        // modify time and modifier.
        List<DynamicObject> updateSSREvalRecordList = new ArrayList<>(10);
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        // 按权重计算的评估对象
        List<Long> areaObjIDList = new ArrayList<>(10);
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                long areaId = areaRecord.getLong("area.id");
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null
                        && ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                    long actevalobjID = areaRecord.getLong("actevalobj");
                    areaObjIDList.add(actevalobjID);
                }
            }
        }
        // An empty id list still reaches the query; the entry fields are read from each returned
        // row.
        QFilter qFilter = new QFilter("id", "in", areaObjIDList);
        DynamicObject[] actEvalObjs = new ActivityEvaluationObjectEntityService()
                .queryOriginalArray("id,areaentry.areains,areaentry.areaconf,areaentry.areareg.id",
                        new QFilter[]{qFilter});
        // 评估对象 -> (区域实例 -> 区域配置)
        Map<Long, Map<Long, Long>> actEvalObjAreaMap = new HashMap<>(16);
        List<Long> genConfigIdList = new ArrayList<>(10);
        if (actEvalObjs != null && actEvalObjs.length > 0) {
            for (DynamicObject actEvalObj : actEvalObjs) {
                if (actEvalObj != null) {
                    long id = actEvalObj.getLong("id");
                    long regId = actEvalObj.getLong("areaentry.areareg.id");
                    long confId = actEvalObj.getLong("areaentry.areaconf");
                    long insId = actEvalObj.getLong("areaentry.areains");
                    // Only entries registered as the normal indicator area are kept; rows with the
                    // same object id merge their instance-to-configuration pairs into one inner
                    // map.
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() == regId) {
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(id) == null ? new HashMap<>(16)
                                : actEvalObjAreaMap.get(id);
                        insConfMap.put(insId, confId);
                        actEvalObjAreaMap.put(id, insConfMap);
                        // The list can repeat a configuration id; that does not affect the "in"
                        // filter below.
                        genConfigIdList.add(confId);
                    }
                }
            }
        }
        // 区域配置 -> 评分体系
        Map<Long, DynamicObject> configScoreSystemMap = new HashMap<>(16);
        // The configuration query runs only when at least one normal indicator area was found.
        if (genConfigIdList != null && !genConfigIdList.isEmpty()) {
            QFilter filter = new QFilter("id", "in", genConfigIdList);
            DynamicObject[] normalConfigs = new NormalConfigEntityService()
                    .query("id,scoresystem.id,scoresystem.maxscore", new QFilter[]{filter});
            if (normalConfigs != null) {
                for (DynamicObject normalConfig : normalConfigs) {
                    if (normalConfig != null) {
                        long id = normalConfig.getLong("id");
                        DynamicObject scoreSystem = normalConfig.getDynamicObject("scoresystem");
                        // Each configuration maps to its score system, including the maximum score
                        // the rescaling needs.
                        configScoreSystemMap.put(id, scoreSystem);
                    }
                }
            }
        }
        // The second pass computes the new total per record; a record whose area has no assessment
        // form in the map is left untouched and is not returned.
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                BigDecimal oldSSR = areaRecord.getBigDecimal("ssr");
                long areaId = areaRecord.getLong("area.id");
                BigDecimal ssr = BigDecimal.ZERO;
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                    // Weighted way: each indicator's score is multiplied by its weight as a
                    // fraction of 100 and the products are added.
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // 按权重加权求和
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                            BigDecimal weight = indicator.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            // Ten decimal places keep the fraction exact for ordinary weights,
                            // e.g. weight 30 gives 0.3000000000, and a score of 90 then adds 27 to
                            // the total.
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            BigDecimal soeRes = soe.multiply(percent);
                            ssr = ssr.add(soeRes);
                        }
                        // The area's score system is found through object id, then area id (as the
                        // instance key), then configuration id; if any step is missing, null is
                        // passed and no rescaling takes place.
                        DynamicObject areaScoreSys = null;
                        long actevalobjID = areaRecord.getLong("actevalobj");
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(actevalobjID);
                        if (insConfMap != null) {
                            Long configID = insConfMap.get(areaId);
                            areaScoreSys = configScoreSystemMap.get(configID);
                        }
                        ssr = scoreSystemExchangeScale(ssr, assessForm, areaScoreSys);
                    } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // 直接求和
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            ssr = ssr.add(ies);
                        }
                    }
                    // With any other calculation way the total stays zero, and it is still rounded
                    // and compared with the stored score below.
                    Tuple<Integer, Integer> scale = getScale(assessForm);
                    if (ssr != null) {
                        ssr = ssr.setScale(scale.item1, scale.item2);
                    }
                    // A null old or new score compares as zero, so a record with no score whose
                    // new total is 0 is not marked changed. With old 85.00 and new 87.50 the
                    // record is updated.
                    BigDecimal compareOldSsr = oldSSR;
                    if (compareOldSsr == null) {
                        compareOldSsr = BigDecimal.ZERO;
                    }
                    BigDecimal compareNewSsr = ssr;
                    if (compareNewSsr == null) {
                        compareNewSsr = BigDecimal.ZERO;
                    }
                    if (compareOldSsr != null && compareOldSsr.compareTo(compareNewSsr) != 0) {
                        // The record is changed in place and also added to the returned list;
                        // persisting it is left to the caller.
                        areaRecord.set("modifytime", date);
                        areaRecord.set("modifier", currUserId);
                        areaRecord.set("ssr", ssr);
                        updateSSREvalRecordList.add(areaRecord);
                    }
                }
            }
        }
        return updateSSREvalRecordList;
    }

    /**
     * 指标是否被排除在综合得分计算之外
     */
    private boolean isExculudeCalSsr(Map<Long, List<Long>> excludeTaskIndicatorMap, DynamicObject indEvalRecord) {
        // The excluded indicator ids are looked up by the record's indicator task id. The result
        // is true only when the map, the list and the indicator all exist and the list holds the
        // indicator's id.
        long indFlowruTaskID = indEvalRecord.getLong("indflowrutask");
        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
        if (excludeTaskIndicatorMap != null) {
            List<Long> exculudeInds = excludeTaskIndicatorMap.get(indFlowruTaskID);
            if (indicator != null) {
                long indId = indicator.getLong("id");
                if (exculudeInds != null && exculudeInds.contains(indId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when the form's consistentwitharea flag is "0" and the area's score
     * system id differs from the form's. Any other flag value counts as consistent.
     */
    private boolean isConsistentWithArea(DynamicObject assessForm, long areaScoreSystemId) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        long formScoreSystemId = scoreSystem.getLong("id");
        String consistentWithArea = assessForm.getString("consistentwitharea");
        if ("0".equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId) {
            return false;
        }
        return true;
    }

    /**
     * 区域评分体系与考核表评分体系不一致时按满分折算
     */
    private BigDecimal scoreSystemExchangeScale(BigDecimal ssr, DynamicObject assessForm, DynamicObject areaScoreSystem) {
        // The form must have a score system, because both branches read it.
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        Tuple<Integer, Integer> scale = getScale(assessForm);
        // With no area score system the id stays 0, which differs from the form's id, so a form
        // flagged "0" takes the rescaling branch. The area maximum then falls back to the form's,
        // so the ratio is 1.
        long areaScoreSysId = 0L;
        if (areaScoreSystem != null) {
            areaScoreSysId = areaScoreSystem.getLong("id");
        }
        if (!isConsistentWithArea(assessForm, areaScoreSysId)) {
            BigDecimal areaMaxScore = scoreSystem.getBigDecimal("maxscore");
            if (areaScoreSystem != null) {
                areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
            }
            BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
            // The score is converted to the form's scale, using the form's precision and rounding.
            // For example, 8.5 under an area maximum of 10 becomes 85.00 under a form maximum of
            // 100 at precision 2.
            ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1, scale.item2);
        } else {
            ssr = ssr.setScale(scale.item1, scale.item2);
        }
        return ssr;
    }

    /**
     * 精度与舍入方式
     */
    private Tuple<Integer, Integer> getScale(DynamicObject assessForm) {
        // Returns the number of decimal places as item1 and the rounding-mode code from
        // ScalaTypeEnum as item2, matching BigDecimal.setScale(int, int).
        String scaleTypeStr = assessForm.getString("scaletype");
        String numAccuracy = assessForm.getString("numaccuracy");
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        // A blank precision defaults to two decimal places; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        int scale = Integer.parseInt(numAccuracy);
        return Tuple.create(scale, scaleType);
    }

    /**
     * 区域实例 -> 考核表
     */
    private Map<Long, DynamicObject> queryAreaAssessFormMap(DynamicObject[] areaIns) {
        // Resolves each area instance to its activity, each activity to its assessment form, and
        // loads the form fields that scoring and rescaling read.
        Map<Long, DynamicObject> ret = Maps.newHashMapWithExpectedSize(areaIns.length);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each instance id
        // must appear only once in the input.
        Map<Long, Long> insActivityMap = Arrays.stream(areaIns)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("areaactivity")));
        Set<Long> activityIds = Arrays.stream(areaIns).map(item -> item.getLong("areaactivity"))
                .collect(Collectors.toSet());
        // Only the assessment form field is selected, and the id used as the map key is read from
        // the results.
        DynamicObject[] activity = new AssessActivityEntityService()
                .query("assessform", new QFilter("id", "in", activityIds).toArray());
        Map<Long, Long> actFormMap = Arrays.stream(activity)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("assessform.id")));
        Set<Long> assessFormIds = Arrays.stream(activity).map(item -> item.getLong("assessform.id"))
                .collect(Collectors.toSet());
        DynamicObject[] assessForm = new AssessFormEntityService()
                .query("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, indweightctrl, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                        new QFilter("id", "in", assessFormIds).toArray());
        Map<Long, DynamicObject> idAssessFormMap = Arrays.stream(assessForm)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        // An instance whose activity or form is not found maps to null, which
        // calculateGenSsrForAdjust treats as "skip this record".
        for (Map.Entry<Long, Long> entry : insActivityMap.entrySet()) {
            ret.put(entry.getKey(), idAssessFormMap.get(actFormMap.get(entry.getValue())));
        }
        return ret;
    }

    /**
     * Finds the single custom-area record for a task and an area configuration, with its ten
     * custom fields, its edit flag and its modify time.
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId, Long confId) {
        QFilter objCustFilter = new QFilter("flowrutask", "=", taskId);
        objCustFilter.and(new QFilter("areaconf", "=", confId));
        return new ObjCustomAreaInsEntityService()
                .queryOne("id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10,iscanedit,modifytime",
                        new QFilter[]{objCustFilter});
    }

    /**
     * Returns adjustment records of an evaluation object, limited to main tasks because
     * collaborative tasks are filtered out.
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long objId) {
        QFilter objFilter = new QFilter("actevalobj", "=", objId);
        QFilter mainTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
        return new EvalAdjustmentEntityService().query(
                "flowrunode, flowrurole, flowrutask.hadder, flowrutask.taskstatus, batcs, atcs, batcl, batcl, atcl, ins",
                new QFilter[]{objFilter,mainTaskFilter});
    }

    /**
     * 查询评估对象参与的调整记录
     *
     * @param actEvalObjId 评估对象
     * @return 调整记录
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
        // The task must exist, because its role and process id are read directly from the result.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");
        // The evaluation object and processed-status conditions always apply.
        QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        adjFilter.and(new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        // The combined condition keeps main tasks of other roles within the same process, or else
        // the given task itself under its own role.
        QFilter coTaskFilter = (new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId))
                .and(new QFilter("flowrutask.iscotask", "=", false))
                .and(new QFilter("flowruproc", "=", flowRuProcId));
        coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId)
                .and(new QFilter("flowrutask.id", "=", taskId)));
        adjFilter.and(coTaskFilter);
        // Results are ordered with the most recently modified record first.
        return new EvalAdjustmentEntityService().queryOriginalArray(
                "atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                new QFilter[]{adjFilter},
                "modifytime desc");
    }

    /**
     * 查询评估对象参与的综合结果调整（总分和等级调整）记录
     *
     * @param actEvalObjId 评估对象
     * @return 调整记录
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
        // Uses the same task rule as queryAdjRecordByActEvalObjId, but against summary
        // (total-score and level) records.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");
        QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter coTaskFilter = (new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId))
                .and(new QFilter("flowrutask.iscotask", "=", false))
                .and(new QFilter("flowruproc", "=", flowRuProcId));
        coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId)
                .and(new QFilter("flowrutask.id", "=", taskId)));
        // The task condition is attached to the status filter, and the two filters in the array
        // below are combined by AND.
        taskStatus.and(coTaskFilter);
        return new ObjSumAreaRecordEntityService().query(
                "actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
                new QFilter[] { sumRecordFilter,taskStatus }, "modifytime desc");
    }

    /**
     * Follows task, then activity, then assessment form; both the task and its activity must
     * exist, because their fields are read without checks.
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[]{taskFilter});
        // 流程活动
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = (new AssessFormEntityService())
                .queryOne("allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scaletype, numaccuracy, sumconf, sumperflevel ",
                        new QFilter[]{assessFormFilter});
        return assessFormObj;
    }

    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        QFilter taskFilter = new QFilter("id", "in", taskIdList);
        // Tasks come back ordered by node index, highest first.
        return new FlowRuTaskEntityService().queryOriginalArray(
                "id, activity,flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.name,flowrurole.id,  taskstatus, handler.id, handler.picturefield, handler.name,flowrurole.turnoversort",
                new QFilter[]{taskFilter},"flowrunode.index desc");
    }

    /**
     * 绩效等级顺序 返回对应的绩效等级名称
     */
    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        // Id 0 means no performance level and gives an empty list without a query.
        if(perfLevelId==0){
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // Each item shows the level name and uses the row's sequence number, as a string, as
            // its value, so items can be matched by level order.
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 获取流程Bo对象
     *
     * @param evalflowinsId 流程id
     * @return 流程实例Bo对象
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        // Delegates to FlowRunSupDomainService, creating a new instance on each call.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.getRuProcInstance(evalflowinsId);
    }

    /**
     * 根据评估对象来查询生成结果记录
     *
     * @param actEvalObjId 评估对象
     * @return 生成结果记录
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        // Returns every node result record of the evaluation object, with no status or task
        // condition.
        QFilter activityFilter = new QFilter("actevalobj", "=", actEvalObjId);
        return new ObjNodeResEntityService().queryOriginalArray(
                "flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[]{activityFilter});
    }

    /**
     * 根据任务id来查询调整记录
     *
     * @param taskId 任务id
     * @return 调整记录
     */
    public DynamicObject queryAdjRecordByTask(Long taskId) {
        // Returns one adjustment record for the task, read through the service's queryOne.
        QFilter adjFilter = new QFilter("flowrutask.id", "=", taskId);
        return new EvalAdjustmentEntityService().queryOne(
                "atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                new QFilter[]{adjFilter});
    }

}
