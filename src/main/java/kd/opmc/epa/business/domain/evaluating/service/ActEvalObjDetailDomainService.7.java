/*
 * Computes an evaluated object's per-task total scores from its business-area evaluation records,
 * clamps those totals to a score range, and maps each total to a performance-level sequence from
 * the form's configured level table. Area scores come from single-business and multi-business area
 * records; imported scores replace computed ones, and only areas whose configuration counts toward
 * the total are summed. calculateSumArea chains the steps: load the assessment form, clamp with
 * getFormScoreInLimit, grade with calculateLevel, then write ose and ole onto the summary rows.
 * calculateGenSsr recomputes one area record's score from its indicator and system-calculated
 * entries, using weighted or plain-sum rules.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.extpoint.IEvaluateSoeLimtService;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.EvaluateSoeLimtServiceImpl;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Stateless apart from the shared logger: every method creates its entity services on each call,
 * so instances hold no cached data between calls.
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

    /**
     * 获取所有单业务表单key -&gt; value 被考核对象 流程任务id -&gt; 业务领域得分之和。
     * @param  importAreaSsr 导入业务域ssr key -&gt; 岗位业务域评价明细id value -&gt; ssr
     * @param  evalObjId 被考核对象id
     * @return 以流程任务id为key，被考核对象在这个业务域中的得分为value的map。partin=true算总分，partin=false学习记分
     */
    private Map<Long, BigDecimal> queryGenNAddSubSsr(Map<Long, BigDecimal> importAreaSsr, Long evalObjId) {
        // key为taskID，value为taskID对应的业务域得分之和
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(16);
        // 加载单业务表单的评价记录
        QFilter actEvalObjFilter = new QFilter("actevalobj", "=", evalObjId);

        /*
         * 处理单业务表单
         */
        DynamicObject[] genRecord = new ObjGenAreaRecordEntityService()
            .query("flowrutask, area, ssr, ssrec", actEvalObjFilter.toArray());
        // With no single-business records the whole block is skipped, so ret stays empty and,
        // because of the check further down, no multi-business score can be added either.
        if (genRecord.length != 0) {
            // 有单业务表单
            // 查询单业务表单配置中配置的业务域是否归入总分
            // 筛选除本次考核以外的业务域id
            Set<Long> areaIds = Arrays.stream(genRecord) // 筛选除本次考核以外的业务域id
                .filter(item -> !importAreaSsr.containsKey(item.getLong("id"))).map(item -> item.getLong("area.id"))
                .collect(Collectors.toSet());
            // 单业务表单
            final QFilter qFilter = new QFilter("id", "in", areaIds);
            // Only areas not covered by imported scores are looked up, so the part-in map has no
            // entry for records resolved through importAreaSsr.
            DynamicObject[] genAreaInsConf = new ObjGenAreaInsEntityService().query("areaconf.ispartin",
                qFilter.toArray());
            // The map is keyed by each instance's own id but read with a record's area.id;
            // Collectors.toMap throws IllegalStateException if two instances share an id.
            Map<Long, Boolean> genAreaIsPartIn =
                Arrays.stream(genAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item -> {
                    return item.getBoolean("areaconf.ispartin");
                }));

            // Example: task 7 has one record with imported ssr 20 and one part-in record with ssr
            // 30, giving ret{7=50}. A record whose area is not part-in adds nothing.
            for (DynamicObject record : genRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                long areaRecordEntryId = record.getLong("id");
                // An imported score takes priority over the part-in check, so it is added even
                // when the area would otherwise be excluded.
                if (importAreaSsr.containsKey(areaRecordEntryId)) {
                    // 如果是导入覆盖的业务域，直接累加导入业务域的ssr
                    ret.put(task,
                        ret.getOrDefault(task, BigDecimal.ZERO).add(importAreaSsr.get(areaRecordEntryId)));
                }
                // 业务域配置中归入总分的才进行累加
                else if (genAreaIsPartIn.get(area)) {
                    // A null stored ssr counts as zero, so a record not yet scored leaves the task
                    // total unchanged.
                    BigDecimal ssr =
                        record.getBigDecimal("ssr") == null ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }

        /*
         * 处理多业务表单
         */
        DynamicObject[] addSubRecord = new ObjAddSubAreaRecordEntityService().query("flowrutask, area, ssr, ssrec",
            actEvalObjFilter.toArray());
        // Multi-business records go through the same part-in lookup, but imported scores are never
        // added in this pass.
        if (addSubRecord.length != 0) {
            Set<Long> areaIds = Arrays.stream(addSubRecord) // 筛选除本次考核以外的业务域id
                .filter(item -> !importAreaSsr.containsKey(item.getLong("id"))).map(item -> item.getLong("area.id"))
                .collect(Collectors.toSet());
            // 多业务表单
            final QFilter qFilter = new QFilter("id", "in", areaIds);
            DynamicObject[] addSubAreaInsConf = new ObjAddSubAreaInsEntityService().query("areaconf.ispartin",
                qFilter.toArray());
            Map<Long, Boolean> addSubAreaIsPartIn =
                Arrays.stream(addSubAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item -> {
                    return item.getBoolean("areaconf.ispartin");
                }));

            // Continuing the example, a multi-business part-in record for task 7 with ssr 5 gives
            // 55. A record for task 9, which has no single-business entry, is ignored.
            for (DynamicObject record : addSubRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                long areaRecordEntryId = record.getLong("id");
                // 仅当单业务表单已处理过该流程任务时才累加
                BigDecimal res = ret.get(task);
                // Presence in ret is the gate, so a task whose single-business records all failed
                // the part-in check still gets no entry, since nothing was put for it.
                if (res != null && addSubAreaIsPartIn.get(area)) {
                    BigDecimal ssr =
                        record.getBigDecimal("ssr") == null ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }
        // The map holds only tasks that have at least one counted single-business record; callers
        // must treat a missing task as having no summed score.
        return ret;
    }

    /**
     * Requires a non-empty sumAreaIns: the activity and evaluated object are read from the first
     * row and assumed to be shared by all rows. Results are set only on the in-memory objects
     * passed in.
     */
    private void calculateSumArea(DynamicObject[] sumAreaIns, Map<Long, BigDecimal> taskOseMap, List<Long> taskIds) {
        long activityId = sumAreaIns[0].getLong("activity");
        long actEvalObjId = sumAreaIns[0].getLong("actevalobj");
        DynamicObject assessActivity = new AssessActivityEntityService().queryOne("assessform",
            new QFilter("id", "=", activityId).toArray());
        DynamicObject assessForm = new AssessFormEntityService().queryOne(
            "scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore,sumperflevel ",
            new QFilter("id", "=", assessActivity.getLong("assessform.id")).toArray());

        // Clamping runs before grading, so levels are always chosen from the limited score, not
        // the raw sum.
        Map<Long, BigDecimal> oseMap = getFormScoreInLimit(taskOseMap, assessForm, actEvalObjId);

        // calculate level all task
        Map<Long, String> oleMap = calculateLevel(assessForm, oseMap);

        for (DynamicObject sumAreaIn : sumAreaIns) {
            long taskId = sumAreaIn.getLong("flowrutask.id");

            // The node role config is looked up from the first element of taskIds on every pass,
            // so all rows share the same grade-compute decision.
            NodeRoleConfigBo roleConfig = new ActEvalObjOverallDomainService().queryNodeRoleConfigByTask(taskIds.get(0));
            // ole is written only when the role config enables grade computation and a level was
            // matched; otherwise any existing ole on the row is left as it was.
            if (roleConfig.getIsgradecompute()) {
                String ole = oleMap.get(taskId);
                if (StringUtils.isNotEmpty(ole)) {
                    sumAreaIn.set("ole", ole);
                }
            }
            // ose is always overwritten; a task missing from oseMap gets null.
            sumAreaIn.set("ose", oseMap.get(taskId));
        }
    }

    /**
     * Returns task id to level seq. A task absent from the result matched no level, and the map is
     * empty when the form lacks a score system or summary level, or when no usable mapping exists.
     */
    public Map<Long, String> calculateLevel(DynamicObject assessFormDy, Map<Long, BigDecimal> oseMap) {
        Map<Long, String> ret = Maps.newHashMapWithExpectedSize(oseMap.size());
        // 获取总分的总分绩效等级配置，不是空且不是默认映射的时候，按照配置进行等级的计算
        if (assessFormDy.getDynamicObject("scoresystem") == null
            || assessFormDy.getDynamicObject("sumperflevel") == null) {
            // Both references are required because the mapping row is selected by score-system id
            // inside the summary level.
            return ret;
        }

        Long scoreSystemId = (Long)assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long)assessFormDy.getDynamicObject("sumperflevel").getPkValue();

        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // 获取当前考核标准对应的评分体系对应的映射
        DynamicObject scoreMapDy = scoreMapEntry.stream()
            .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        // Only the first mapping row for the form's score system is used; later rows with the same
        // system are ignored.
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                scoreSystemId, sumPerfLevelId);
            return ret;
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // A mapping mode of "20" is logged and rejected, leaving every task ungraded.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            // 默认映射现在不支持
            LOG.error("Mapping by default is not supported");
            return ret;
        }
        // Each task's score is tested against every level row with no early exit, so when ranges
        // overlap the last matching row in entry order wins.
        for (Map.Entry<Long, BigDecimal> soeEntry : oseMap.entrySet()) {
            BigDecimal ose = soeEntry.getValue();
            DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
            for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
                // maxScore为空或者0时不限制上限
                // 获取等级配置中上限的比较符
                BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
                String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
                String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
                BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
                // 上限比较结果
                boolean maxCompare = true;
                // A null or zero bound means that side is unbounded. A configured lower bound of
                // exactly 0 therefore cannot be enforced and behaves as no limit.
                if ((maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0)) {
                    // 判断总分绩效等级是否处于配置的上下限范围内
                    if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                        // Operator "10" is strict and "20" is inclusive; any other value leaves
                        // the bound passing. Example: max 90 with "10" rejects 90, while min 80
                        // with "20" accepts 80.
                        maxCompare = maxScore.compareTo(ose) > 0;
                    } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                        maxCompare = maxScore.compareTo(ose) >= 0;
                    }
                }
                // 下限比较结果
                boolean minCompare = true;
                // Same rules for the lower bound, compared in the other direction: the score is
                // tested against minScore.
                if ((minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0)) {
                    // 判断总分绩效等级是否处于配置的上下限范围内
                    if (HRStringUtils.equals(scoreMinOperation, "10")) {
                        minCompare = ose.compareTo(minScore) > 0;
                    } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                        minCompare = ose.compareTo(minScore) >= 0;
                    }
                }
                // Example: levels [seq 1: min 90 inclusive] and [seq 2: min 80 inclusive, max 90
                // strict]. A score of 92 gets seq 1 and 85 gets seq 2, while 70 gets no entry.
                if (maxCompare && minCompare) {
                    ret.put(soeEntry.getKey(), scoreLevelMap.getString("seq"));
                }
            }
        }
        return ret;
    }

    /**
     * 按照设置范围截取计算之后的总分
     * @param formScore formScore
     * @param assessForm assessForm
     * @param actEvalObjId actEvalObjId
     * @return Map
     */
    private Map<Long, BigDecimal> getFormScoreInLimit(Map<Long, BigDecimal> formScore, DynamicObject assessForm,
        Long actEvalObjId) {
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(formScore.size());
        // Baseline range for the evaluated object; it is written to below, so the returned map
        // must be mutable.
        Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);

        final IEvaluateSoeLimtService evaluateSoeLimtService = new EvaluateSoeLimtServiceImpl();
        final HRPluginProxy<IEvaluateSoeLimtService> proxy = HRPlugInProxyFactory.create(evaluateSoeLimtService,
            IEvaluateSoeLimtService.class, IEvaluateSoeLimtService.class.getName(), null);
        // The extension point may supply a replacement range. Only the first map of a non-empty
        // result is used, and it replaces both bounds together, even when one of them is null.
        List<Map<String, BigDecimal>> result = proxy.callReplaceIfPresent(
            service -> _lambda$getFormScoreInLimit$50(actEvalObjId, (IEvaluateSoeLimtService) service));
        if (result != null && !result.isEmpty()) {
            Map<String, BigDecimal> newScoreRangeMap = result.get(0);
            if (newScoreRangeMap != null) {
                scoreRangeMap.put("maxscore", newScoreRangeMap.get("maxscore"));
                scoreRangeMap.put("minscore", newScoreRangeMap.get("minscore"));
            }
        }
        final BigDecimal maxScore = scoreRangeMap.get("maxscore");
        final BigDecimal minScore = scoreRangeMap.get("minscore");

        // Both bounds must be non-null, because compareTo on null throws a NullPointerException.
        for (Map.Entry<Long, BigDecimal> formScoreEntry : formScore.entrySet()) {
            BigDecimal ose = formScoreEntry.getValue();
            // Raise to the minimum first, then cap at the maximum. Example: with range 0..100, 105
            // becomes 100 and -3 becomes 0. If min exceeds max, every score ends up as max.
            ose = ose.compareTo(minScore) > 0 ? ose : minScore;
            ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
            ret.put(formScoreEntry.getKey(), ose);
        }
        return ret;
    }

    /**
     * 计算某一个业务域评价记录ssr
     * @param updateEvalRecord 多业务表单下所涉及的流程任务的评价记录
     * @param genAreaIndicator 更新多业务表单时的被改变的多业务表单的业务域实例
     * @param areaAssessFormMap 业务域id -&gt; 考核表单
     * @return 返回需要更新业务域评价记录子单据体的业务域评价记录id -&gt; 业务域评价记录的得分
     */

    private Map<Long, BigDecimal> calculateGenSsr(DynamicObject[] updateEvalRecord, DynamicObject[] genAreaIndicator,
        Map<Long, DynamicObject> areaAssessFormMap) {
        // 业务域评价记录子单据体主键id -&gt;业务域评价记录子单据实体得分
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(genAreaIndicator.length);
        // 多业务表单中被改变的业务域id -&gt; 被改变业务域实例
        Map<Long, DynamicObject> idAreaIndMap = Arrays.stream(genAreaIndicator).collect(Collectors.toMap(item -> {
            return item.getLong("id");
        }, item -> item));
        // 得到taskIds
        List<Long> taskIds = Arrays.stream(updateEvalRecord).map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        // 查询流程任务信息
        DynamicObject[] taskObjs = queryTaskInfos(taskIds);
        // 变为map,便于获取
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        // Records whose area is not among the changed instances are skipped and get no entry in
        // the returned map.
        for (DynamicObject areaRecord : updateEvalRecord) {
            long areaId = areaRecord.getLong("area.id");
            // 如果需要更新的业务域评价记录对应的业务域是被改变的多业务表单中的业务域
            if (idAreaIndMap.containsKey(areaId)) {
                // ssr starts at zero, so a score-calc way other than weighted, average-weighted or
                // sum yields zero.
                BigDecimal ssr = BigDecimal.ZERO;

                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                DynamicObject areaIns = idAreaIndMap.get(areaId);
                // 被改变业务域指标引用记录
                DynamicObjectCollection areaInd = areaIns.getDynamicObjectCollection("entryentity");
                BigDecimal areaweight = areaIns.getBigDecimal("areaweight");
                DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                // 总分的算分方式，在业务域里一定只能是读取。
                String scoreCalcWay = assessForm.getString("scorecalcway");
                // 如果是加权或者平均值加权
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
                        || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                    // 指标看分范围规则：百分之百归一和各自100%两种情况
                    String indWeightCtrl = assessForm.getString("indweightctrl");

                    // Weighted sum over manually scored entries: each contributes soe × weight/100
                    // × areaPercent, with the divisions done at 10 decimal places, HALF_UP.
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        BigDecimal hundred = new BigDecimal("100");
                        // areaPercent stays 1 unless indicator weights are controlled as 100% per
                        // area. In that case the area weight scales every entry, e.g. areaweight
                        // 50 gives 0.5.
                        BigDecimal areaPercent = new BigDecimal("1");
                        if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum
                            .getEnum(indWeightCtrl)) {
                            // 各自业务域下，指标或计算项权重100%的规则才会有业务域权重这个东西
                            areaPercent = areaweight.divide(hundred, 10, BigDecimal.ROUND_HALF_UP);
                        }
                        // 指标引用记录
                        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                        BigDecimal weight = indicator.getBigDecimal("weight");
                        BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                        BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        // 指标在业务域的范围内只需要乘了这个权重就可以得到总分了
                        BigDecimal soeRes = soe.multiply(percent).multiply(areaPercent);
                        // Example: soe 80, indicator weight 40, areaweight 50 under per-area 100%
                        // control gives 80 × 0.4 × 0.5 = 16.
                        ssr = ssr.add(soeRes);
                    }

                    // System-calculated indicators on the area instance add their iecs value with
                    // the same weighting; indicators with other eval modes are handled through the
                    // record entries above.
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
                            BigDecimal hundred = new BigDecimal("100");
                            BigDecimal areaPercent = new BigDecimal("1");
                            // 各自业务域下，指标或计算项权重100%的规则才会有业务域权重这个东西
                            if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum
                                .getEnum(indWeightCtrl)) {
                                areaPercent = areaweight.divide(hundred, 10, BigDecimal.ROUND_HALF_UP);
                            }
                            BigDecimal weight = ind.getBigDecimal("weight");
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            BigDecimal iesRes = ies.multiply(percent).multiply(areaPercent);
                            ssr = ssr.add(iesRes);
                        }
                    }
                    // 获取当前被考核对象的评分体系，并按照业务域的包含关系换算分数
                    ssr = scoreSystemExchangeScale(ssr, assessForm, areaIns.getDynamicObject("scoresystem"));
                }
                // 对于算分方式是累加的情况下。单业务下的ssr需要和多业务表单计算结果取总和
                else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                    // 累加评分记录所有指标的oseSum
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        // In sum mode no weights apply: the record entries' soe values and the
                        // system-input iecs values are simply added, and a null value throws.
                        BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        ssr = ssr.add(ies);
                    }
                    // 累加评分记录所有系统计算值的iecsSum
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            ssr = ssr.add(ies);
                        }
                    }
                }
                // 以下代码为被考核对象在业务域中的ssr认定，如果是归入总分则ssr等于oseSum
                long areaRecordId = areaRecord.getLong("id");
                // A non-part-in area reports zero in the returned map, but the computed ssr is
                // still what is stored on the record below.
                if (areaIns.getBoolean("areaconf.ispartin")) {
                    ret.put(areaRecordId, ssr);
                } else {
                    // 置零
                    ret.put(areaRecordId, BigDecimal.ZERO);
                }
                // taskMap must contain every record's task; a missing task gives null here and
                // fails on getBoolean.
                Long taskId = areaRecord.getLong("flowrutask");
                DynamicObject task = taskMap.get(taskId);
                Boolean isCrossEvaluate = task.getBoolean("iscrossevaluate");
                // 仅非跨期任务在此更新ssr
                if (!isCrossEvaluate) {
                    // Only the in-memory record is updated, and cross-evaluation tasks keep their
                    // stored ssr even though the returned map still carries the new value.
                    areaRecord.set("ssr", ssr);
                }
            }
        }

        return ret;
    }
}
