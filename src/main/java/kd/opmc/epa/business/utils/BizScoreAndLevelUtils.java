/*
 * Gathers the performance-level objects an assessment activity uses at its evaluation, summary and
 * calibration nodes, turns them into per-level maps of entry fields, and maps a score to a level
 * sequence. getAllPerfLevelByActivityId and getPerfLevelByNodeIdAndActivityId both load the
 * activity's score and level configuration and swap in a freshly queried workflow carrying the
 * level-exchange fields. They pass it to getPerfLevelByNodeIdAndActivityDyn, which picks levels
 * per node type. The collected level ids go to getPerfLevelEntryMapByPerfLevelIds, which loads the
 * levels and builds one map per level from two caller-named entry fields. calculateLevel stands
 * apart: it walks one level's score ranges for a given score system.
 */
package kd.opmc.epa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.mp.enums.MpLevelSetEnum;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 用于获取分散在各处的分数与绩效等级结构的工具类。
 */
@SdkDeprecated
public class BizScoreAndLevelUtils {

    /**
     * Only static methods are offered; the private constructor keeps instances from being made.
     */
    private BizScoreAndLevelUtils() {
    }

    private static final Log log = LogFactory.getLog(BizScoreAndLevelUtils.class);

    /**
     * Helper for the epa_actevalobj entity, queried for the calibration levels of evaluated
     * objects.
     */
    private static final HRBaseServiceHelper EPA_ACT_EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    /**
     * 通过活动id获取该活动下的所有等级集合，并根据等级集合获取等极序号与等级名称的映射集合
     *
     * @param activityId 活动id
     * @param keyStr     映射关系左侧字段名称
     * @param valueStr   映射关系右侧字段名称
     * @return 等极序号与等级名称的映射集合集合
     */
    public static Map<Long, Map<String, String>> getPerfLevelIdLevelSeqLevelNameMap(long activityId, String keyStr, String valueStr) {
        List<DynamicObject> allPerfLevelByActivityId = getAllPerfLevelByActivityId(activityId);
        // Only ids are passed on, and the next call reloads the levels in full, so the result
        // holds one map per id that load returns.
        List<Long> perfLevelIds = allPerfLevelByActivityId.stream()
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return getPerfLevelEntryMapByPerfLevelIds(perfLevelIds, keyStr, valueStr);
    }

    /**
     * 获取一个活动下的所有绩效等级集合
     *
     * @param activityId 活动id
     * @return 该活动中对应的所有绩效等级
     */
    private static List<DynamicObject> getAllPerfLevelByActivityId(long activityId) {
        List<DynamicObject> resultList = new ArrayList<>(10);
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // 获取此活动对应的元数据
        DynamicObject activityDy = activityEntityService.queryScoreAndLevelConfigByActivity(activityId);
        if (activityDy != null) {
            // The activity's perfworkflow reference is replaced by a workflow loaded with just the
            // level-exchange and score fields. The per-node lookup reads these through
            // perfworkflow paths.
            DynamicObject perfWorkflow = new PerfWorkFlowEntityService()
                    .queryOne("ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem", activityDy.getLong("perfworkflow.id"));
            activityDy.set("perfworkflow", perfWorkflow);

            // 倒序遍历该活动中的考核节点集合
            DynamicObjectCollection timeplanentry = activityDy.getDynamicObjectCollection("timeplanentry");
            // Walking backwards puts levels from later nodes first in the list; the final map is
            // keyed by id, so that order does not survive there.
            for (int i = timeplanentry.size() - 1; i >= 0; i--) {
                // 按节点类型收集对应节点的绩效等级
                DynamicObject entry = timeplanentry.get(i);
                // Nodes other than these three add nothing, and a node type that appears in
                // several entries adds its levels once per entry.
                if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()) {
                    resultList.addAll(getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), activityDy));
                } else if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.PERF_SUM.getNodeId()) {
                    resultList.addAll(getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.PERF_SUM.getNodeId(), activityDy));
                } else if (entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.PERF_CALIBRATION.getNodeId()) {
                    resultList.addAll(getPerfLevelByNodeIdAndActivityDyn(NodeTabMapEnum.PERF_CALIBRATION.getNodeId(), activityDy));
                }
            }
        }
        return resultList;
    }

    /**
     * 根据考核节点id和活动元数据对象获取对应节点的绩效等级
     *
     * @param assessNodeId 考核节点
     * @param activityDy   活动元数据
     * @return 对应节点的绩效等级
     */
    private static List<DynamicObject> getPerfLevelByNodeIdAndActivityDyn(long assessNodeId, DynamicObject activityDy) {
        List<DynamicObject> result = new ArrayList<>();
        if (activityDy != null) {
            // Loaded for every node type, though only the evaluation and summary branches read it.
            DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(activityDy.getLong("assessform.id"));
            // 评估节点：取考核表绩效等级
            if (assessNodeId == NodeTabMapEnum.EVAL_PROCESS.getNodeId() && assessForm != null && assessForm.getDynamicObject("sumperflevel") != null) {
                result.add(assessForm.getDynamicObject("sumperflevel"));
            } else if (assessNodeId == NodeTabMapEnum.PERF_SUM.getNodeId()) {
                // 汇总结果：开启绩效等级转换时，等级配置为空或自定义且工作流设置了绩效等级，则取工作流绩效等级，否则取考核表绩效等级
                boolean isMpLevelExchange = activityDy.getBoolean("perfworkflow.ismplevelexchange");
                // With level exchange switched off, the summary node contributes no level at all.
                if (isMpLevelExchange) {
                    String mpLevelSet = activityDy.getString("perfworkflow.mplevelset");
                    // Because && binds tighter than ||, the form level is used when the setting is
                    // non-empty and not custom, or when the workflow has no summary level. The
                    // workflow level is used only when the setting is empty or custom and that
                    // level exists. For example, an empty setting with a workflow level present
                    // picks the workflow level.
                    if (!HRStringUtils.isEmpty(mpLevelSet) && !HRStringUtils.equals(MpLevelSetEnum.CUSTOM.getCode(), mpLevelSet)
                            || activityDy.getDynamicObject("perfworkflow.sumperflevel") == null) {
                        if (assessForm != null && assessForm.getDynamicObject("sumperflevel") != null) {
                            result.add(assessForm.getDynamicObject("sumperflevel"));
                        }
                    } else {
                        result.add(activityDy.getDynamicObject("perfworkflow.sumperflevel"));
                    }
                }
            } else if (assessNodeId == NodeTabMapEnum.PERF_CALIBRATION.getNodeId()) {// 中间校准
                // The set is shared by both fields, so a level used as both csoplevel and
                // ocsoplevel is added once.
                Set<Long> perfLevelIdSet = new HashSet<>();
                // 获取所有被评估人明细
                QFilter activityIdFilter = new QFilter("activity.id", "=", activityDy.getLong("id"));
                DynamicObject[] actEvalObjs = EPA_ACT_EVAL_OBJ_HELPER.query("csoplevel,ocsoplevel",
                        new QFilter[]{activityIdFilter});
                for (DynamicObject actEvalObj : actEvalObjs) {
                    // 收集不重复的 csoplevel、ocsoplevel 绩效等级
                    if (actEvalObj.getLong("csoplevel.id") != 0 && !perfLevelIdSet.contains(actEvalObj.getLong("csoplevel.id"))) {
                        perfLevelIdSet.add(actEvalObj.getLong("csoplevel.id"));
                        if (actEvalObj.getDynamicObject("csoplevel") != null) {
                            result.add(actEvalObj.getDynamicObject("csoplevel"));
                        }
                    }
                    if (actEvalObj.getLong("ocsoplevel.id") != 0 && !perfLevelIdSet.contains(actEvalObj.getLong("ocsoplevel.id"))) {
                        perfLevelIdSet.add(actEvalObj.getLong("ocsoplevel.id"));
                        if (actEvalObj.getDynamicObject("ocsoplevel") != null) {
                            result.add(actEvalObj.getDynamicObject("ocsoplevel"));
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * 根据绩效等级集合获取等极序号与等级名称的映射集合
     *
     * @param perfLevelIds 绩效等级id
     * @param keyStr       映射关系左侧字段名称
     * @param valueStr     映射关系右侧字段名称
     * @return 等极序号与等级名称的映射集合集合
     */
    public static Map<Long, Map<String, String>> getPerfLevelEntryMapByPerfLevelIds(List<Long> perfLevelIds, String keyStr, String valueStr) {
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        // Loads every id in one call; ids that resolve to nothing are simply absent from the
        // result map.
        DynamicObject[] perfLevelDyns = perfLevelEntityService.loadDynamicObjectArray(perfLevelIds.toArray());
        if (perfLevelDyns != null && perfLevelDyns.length > 0) {
            // 根据绩效等级元数据，封装等级与等极名称的关系集合
            for (DynamicObject perfLevelDyn : perfLevelDyns) {
                DynamicObjectCollection perfLevelEntry = perfLevelDyn.getDynamicObjectCollection("entryentity");
                // LinkedHashMap keeps the entry rows in stored order. If two rows share a key
                // value, the later row's value wins.
                Map<String, String> levelEntryMap = new LinkedHashMap<>(perfLevelEntry.size());
                // String.valueOf turns a null field into the text null rather than skipping the
                // row.
                perfLevelEntry.forEach(dy -> levelEntryMap.put(String.valueOf(dy.get(keyStr)), String.valueOf(dy.get(valueStr))));
                resultMap.put(perfLevelDyn.getLong("id"), levelEntryMap);
            }

        }
        return resultMap;
    }

    /**
     * 根据考核节点、活动id获取活动下的考核节点绩效等级
     *
     * @param assessNodeId 考核节点
     * @param activityId   活动id
     * @return 该活动中对应考核节点的绩效等级
     */
    public static List<DynamicObject> getPerfLevelByNodeIdAndActivityId(long assessNodeId, long activityId) {
        List<DynamicObject> result = new ArrayList<>();
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        // 获取此活动对应的元数据
        DynamicObject activityDy = activityEntityService.queryScoreAndLevelConfigByActivity(activityId);
        if (activityDy != null) {
            DynamicObject perfWorkflow = new PerfWorkFlowEntityService()
                    .queryOne("ismplevelexchange,mplevelset,mpnumaccuracy,mpscaletype,sumperflevel,scoresystem"
                            , activityDy.getLong("perfworkflow.id"));
            activityDy.set("perfworkflow", perfWorkflow);
            // Same loading as getAllPerfLevelByActivityId, but limited to one node type; an
            // activity that cannot be found yields an empty list.
            result.addAll(getPerfLevelByNodeIdAndActivityDyn(assessNodeId, activityDy));
        }
        return result;
    }

    /**
     * 获取单个绩效等级的分录映射集合
     *
     * @param perfLevelDyn 绩效等级动态对象
     */
    @SdkDeprecated
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevelDyn, String keyStr, String valueStr) {
        // An empty map is returned when the object is null or its level cannot be loaded.
        // Otherwise the map built for that id is returned as is.
        Map<String, String> resultMap = new HashMap<>(16);

        if (perfLevelDyn != null) {
            long perfLevelId = perfLevelDyn.getLong("id");
            Map<Long, Map<String,String>> perfLevelEntryMapByPerfLevelIds = getPerfLevelEntryMapByPerfLevelIds(Collections.singletonList(perfLevelId), keyStr, valueStr);

            if(perfLevelEntryMapByPerfLevelIds.containsKey(perfLevelId)){
                resultMap = perfLevelEntryMapByPerfLevelIds.get(perfLevelId);
            }
        }
        return resultMap;
    }


    /**
     * @param sumPerfLevelId 使用activity.perfworkflow.sumperflevel时，表示汇总结果时，用工作流绩效等级
     *                       使用activity.assessform.sumperflevel时，表示其他节点时，用考核表绩效等级
     */
    public static String calculateLevel(Long scoreSystemId, Long sumPerfLevelId, BigDecimal score) {
        // 根据用工作流绩效等级或者考核表绩效等级Id来查询到对应的绩效等级对象
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);

        // 获取传入的评分与对应绩效等级对应的分数方案结构
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // Only the first mapping row for the given score system is used.
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> (scoreMap.getLong("scoresystem.id") == scoreSystemId))
                .findFirst().orElse(null);

        if (scoreMapDy == null) {
            log.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return "";
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // Mapping rows with code 20 are not evaluated and yield an empty result.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            log.error("Mapping by default is not supported");
            return "";
        }

        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // 轮询每一个绩效系数对应的分数区间配置，如果找到合适的区间，则返回这个序号
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            // A null or zero bound counts as no bound. Operation 10 is strict, 20 is inclusive,
            // and any other code leaves that side unchecked.
            if(maxScore != null && !(maxScore.compareTo(BigDecimal.ZERO) == 0)){
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                    maxCompare = maxScore.compareTo(score) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                    maxCompare = maxScore.compareTo(score) >= 0;
                }
            }

            boolean minCompare = true;
            if(minScore != null && !(minScore.compareTo(BigDecimal.ZERO) == 0)){
                if (HRStringUtils.equals(scoreMinOperation, "10")) {
                    minCompare = score.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                    minCompare = score.compareTo(minScore) >= 0;
                }
            }
            // Example: min 60 with operation 20 and max 80 with operation 10 accepts 60 and 79.9
            // but not 80. Because a zero minimum is ignored, a row from 0 to 60 also accepts
            // negative scores.
            if (maxCompare && minCompare) {
                return scoreLevelMap.getString("seq");
            }
        }
        // No matching row gives an empty string, the same result as the two error cases above.
        return "";
    }

    /**
     * 根据考核表计算分数对应的等级
     */
    public static String calculateLevel(Long assessFormId, BigDecimal score) {
        // Delegates to ActEvalObjAdjDomainService, which works from the assess form instead of an
        // explicit score system and level.
        return new ActEvalObjAdjDomainService().calculateLevel(assessFormId, score);
    }
}
