/*
 * Works out, for a calibration group or a calibration task, how many calibrated people fall under
 * each entry of a distribution rule, and builds rule objects that hold both the expected and the
 * real counts. Rule entries are collected from the rule's orgperfentry rows. Level names are
 * mapped to seq through BizScoreAndLevelUtils. Calibration records or group objects are grouped by
 * level seq and counted, and each rule entry then sums the counts of the levels it lists. Separate
 * helpers check a BigDecimal pair against an operator code and map a score to a level through
 * min/max conversion ranges. Every member is static, and no state is kept between calls.
 */
package kd.opmc.epa.business.domain.calibration.service.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.utils.BizScoreAndLevelUtils;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 校准组中分布规则helper
 */
@SdkDeprecated
public class CalibGroupNordisRuleHelper {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private CalibGroupNordisRuleHelper() {

    }

    /**
     * 组织绩效面板-分布规则分录 路由map
     *
     * @param nordisruleObj 组织绩效面板路由
     * @return map key:分录id,value:分录id dyn
     */
    public static Map<Long, DynamicObject> getRatioRuleEntryIdObjMapByNordisrule(DynamicObject nordisruleObj) {
        // LinkedHashMap keeps rule entries in the order they are walked (each orgperfentry row,
        // then its ratioruleentry rows). generateCalibNorDisRuleBosByNorDisRuleObj depends on this
        // order when it pairs entries by position. A repeated id replaces the stored value but
        // keeps its first position.
        Map<Long, DynamicObject> ratioRuleEntryMap = new LinkedHashMap<>(16);
        // A null rule gives an empty map.
        if (nordisruleObj != null) {
            DynamicObjectCollection orgperfentry =
                nordisruleObj.getDynamicObjectCollection("orgperfentry");
            for (DynamicObject entry : orgperfentry) {
                DynamicObjectCollection ratioruleentry =
                    entry.getDynamicObjectCollection("ratioruleentry");
                for (DynamicObject ratioEntry : ratioruleentry) {
                    ratioRuleEntryMap.put(ratioEntry.getLong("id"), ratioEntry);
                }
            }
        }
        return ratioRuleEntryMap;
    }

    /**
     * 校准组-分布规则分录
     *
     * @param calibGroupObj 校准组obj
     * @return map key:分布规则分录id,value:校准组分布规则分录
     */
    public static Map<Long, DynamicObject> getCalibGroupRatioRuleEntryMap(DynamicObject calibGroupObj) {
        // Entries are keyed by nordisruleentryid, which links each calibration-group row back to a
        // rule entry id. Insertion order follows nordisruleentry, and the "to be calibrated" path
        // reads these entries by position.
        Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = new LinkedHashMap<>(16);
        if (calibGroupObj != null) {
            DynamicObjectCollection nordisruleEntry =
                calibGroupObj.getDynamicObjectCollection("nordisruleentry");
            // A missing collection leaves the map empty instead of failing.
            if (nordisruleEntry != null) {
                for (DynamicObject entry : nordisruleEntry) {
                    calibGroupRatioRuleEntryMap.put(entry.getLong("nordisruleentryid"), entry);
                }

            }
        }
        return calibGroupRatioRuleEntryMap;
    }

    /**
     * 绩效等级 与 当前校准组 或 校准任务 交集 map
     *
     * @param perfLevelObj 绩效等级
     * @param ratioRuleEntryMap 分布规则集合
     * @param calibGroupId 校准组id
     * @param taskId 任务id
     * @return map key:ratioEntryId,value:count
     */
    public static Map<Long, Long> getRatioEntryIdCountMap(DynamicObject perfLevelObj,
        Map<Long, DynamicObject> ratioRuleEntryMap, Long calibGroupId, Long taskId) {
        Map<Long, Long> result = new LinkedHashMap<>(16);
        // A null level set returns an empty map and runs no query.
        if (perfLevelObj != null) {
            // 所有绩效等级集合
            Map<String, String> levelNameSeqMap =
                BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(perfLevelObj, "levelname",
                    "seq");
            // 计算当前校准组或任务下 各个绩效等级数量
            Map<String, Long> levelSeqCountMap =
                getLevelSeqCountMapByPerfLevel(levelNameSeqMap, calibGroupId, taskId);
            // levelNameSeqMap is used twice: first to count people per seq, then to turn each
            // entry's level names into seqs.
            result.putAll(getRatioEntryIdCountMap(ratioRuleEntryMap, levelNameSeqMap,
                levelSeqCountMap));
        }
        return result;
    }

    /**
     * 绩效等级 与 当前校准组 或 校准任务 交集 map
     *
     * @param ratioRuleEntryMap 分布规则 map key:分布规则分录id,value:分录dyn
     * @param levelNameSeqMap key:levelName,value:seq
     * @param levelSeqCountMap key:seq,value:count
     * @return map key:ratioEntryId,value:count
     */
    public static Map<Long, Long> getRatioEntryIdCountMap(Map<Long, DynamicObject> ratioRuleEntryMap,
        Map<String, String> levelNameSeqMap, Map<String, Long> levelSeqCountMap) {
        Map<Long, Long> result = new LinkedHashMap<>(16);
        // 分布规则 map
        if (ratioRuleEntryMap != null && levelNameSeqMap != null && levelSeqCountMap != null) {
            ratioRuleEntryMap.forEach((ratioEntryId, ratioEntry) -> {
                String scorelevels = ratioEntry.getString("scorelevels");
                // scorelevels 形如 ["C","B","A","D"]，去除括号与引号后按逗号拆分
                scorelevels = scorelevels.replace("[", "");
                scorelevels = scorelevels.replace("]", "");
                scorelevels = scorelevels.replace("\"", "");
                // Example: ["C","B","A"] becomes C, B, A. With names {A:1, B:2, C:3} and counts
                // {1:2, 2:5}, C adds nothing, B adds 5 and A adds 2, so the count is 7.
                String[] splitScorelevels = scorelevels.split(",");
                long count = 0;
                for (String splitScoreLevel : splitScorelevels) {
                    // Names missing from the level set, and seqs with no count, add nothing. Names
                    // are not trimmed, so " B" would not match "B".
                    String levelSeq = levelNameSeqMap.get(splitScoreLevel);
                    if (levelSeq != null && levelSeqCountMap.get(levelSeq) != null) {
                        count = count + levelSeqCountMap.get(levelSeq);
                    }
                }
                result.put(ratioEntryId, count);
            });
        }
        return result;
    }

    /**
     * 绩效等级 与 当前校准组 或 校准任务 交集 map
     *
     * @param levelNameSeqMap key:levelName,value:seq
     * @param calibGroupId 校准组id
     * @param taskId 任务id
     * @return map key:seq,value:count
     */
    public static Map<String, Long> getLevelSeqCountMapByPerfLevel(Map<String, String> levelNameSeqMap,
        Long calibGroupId, Long taskId) {
        Map<String, Long> levelSeqCountMap = new LinkedHashMap<>(16);
        // When both ids are given, only taskId filters the query. With only a group id, the
        // group's objects are counted. With no group id the result is an empty map.
        if (calibGroupId != null && taskId != null) {
            HRBaseServiceHelper calibRecordService = HRBaseServiceHelper.create("epa_calibrecord");
            // 查询已关联任务id的校准记录
            QFilter taskIdFilter = new QFilter("flowrutask", "=", taskId);
            DynamicObject[] calibRecords =
                calibRecordService.query("clop", new QFilter[] {taskIdFilter});
            // Passing false makes the records count directly by clop.
            levelSeqCountMap = getLevelSeqCountMapByPerfLevel(levelNameSeqMap, calibRecords, false);
        } else if (calibGroupId != null) {
            // 查询已关联校准组id的校准对象
            DynamicObject[] calibGroupObjs =
                new CalibGroupObjDomainService().queryCalibGroupObjById(calibGroupId);
            // Passing true makes the counting choose between clop and oclop, depending on the
            // state of the group's start node.
            levelSeqCountMap = getLevelSeqCountMapByPerfLevel(levelNameSeqMap, calibGroupObjs, true);
        }
        return levelSeqCountMap;
    }

    /**
     * 绩效等级 与 当前校准组 或 校准任务 交集 map(方法最后一步中间处理数据，业务看不到)
     *
     * @param levelNameSeqMap key:levelName,value:seq
     * @param calibRecordsOrCalibGroupObjs 校准记录或校准对象
     * @param isCalibGroupObjs 是否 是 校准对象集合，true 是,false 不是
     * @return map key:seq,value:count
     */
    private static Map<String, Long> getLevelSeqCountMapByPerfLevel(Map<String, String> levelNameSeqMap,
        DynamicObject[] calibRecordsOrCalibGroupObjs,
        boolean isCalibGroupObjs) {
        Map<String, Long> result = new LinkedHashMap<>(16);
        // If the array is null or empty, the else branch gives every known seq a count of 0. A
        // null level map gives an empty result.
        if (levelNameSeqMap != null && calibRecordsOrCalibGroupObjs != null
            && calibRecordsOrCalibGroupObjs.length > 0) {
            // Only the first object is used to find the process, so all objects are expected to
            // share one calibration group. If the first element is null, the result stays empty
            // instead of being filled with zeros.
            DynamicObject calibGroupObj = calibRecordsOrCalibGroupObjs[0];
            if (calibGroupObj != null) {
                // key:校准序列（放在绩效等级中的字段名称存在不统一性）,value:校准对象数量
                Map<String, Long> levelSeqCountMap;
                if (isCalibGroupObjs) {
                    // 数据状态
                    calibGroupObj.getString("calibgroup.datastatus");
                    // 获取流程实例id
                    long ruProcId = calibGroupObj.getLong("calibgroup.ruproc.id");
                    DynamicObject[] flowNodes =
                        new FlowRuNodeEntityService().queryAllNodeByProcIds(new Long[]{ruProcId});
                    // 启动节点
                    DynamicObject firstNode = Arrays.stream(flowNodes).min(Comparator.comparingInt(obj -> obj.getInt("index")))
                        .orElse(null);
                    // Once the start node is finished, objects are counted by clop. Before that
                    // they are counted by oclop, and objects whose oclop is null are skipped.
                    if (firstNode != null && FlowRuNodeStatusEnum.FINISHED.getCode().equals(firstNode.getString("nodestatus"))) {
                        // 启动节点已经结束
                        // key:校准序列（放在绩效等级中的字段名称存在不统一性）,value:校准对象数量
                        levelSeqCountMap = Arrays.stream(calibRecordsOrCalibGroupObjs)
                                .collect(Collectors.groupingBy(calibRecord -> calibRecord.getString("clop"),
                                        Collectors.counting()));
                    } else {
                        // key:校准序列（放在绩效等级中的字段名称存在不统一性）,value:校准对象数量
                        levelSeqCountMap = Arrays.stream(calibRecordsOrCalibGroupObjs)
                                .filter(calibRecord -> calibRecord.getString("oclop")!= null)
                                .collect(Collectors.groupingBy(calibRecord -> calibRecord.getString("oclop"),
                                        Collectors.counting()));
                    }
                } else {
                    // key:校准序列（放在绩效等级中的字段名称存在不统一性）,value:校准对象数量
                    levelSeqCountMap = Arrays.stream(calibRecordsOrCalibGroupObjs)
                            .collect(Collectors.groupingBy(calibRecord -> calibRecord.getString("clop"),
                                    Collectors.counting()));
                }
                // Results are keyed only by seqs from the level set, and missing counts become 0.
                // Example: levels {A:1, B:2} with counts {1:3, 9:1} give {1:3, 2:0}, and seq 9 is
                // dropped.
                levelNameSeqMap.forEach((levelName, seq) -> {
                    Long count = levelSeqCountMap.get(seq);
                    if (count == null) {
                        count = 0L;
                    }
                    result.put(seq, count);
                });
            }
        } else {
            // The seq keys are still emitted with 0, so callers always see every level even when
            // nothing was counted.
            if (levelNameSeqMap != null) {
                // 需要 空分布率则给出空 value
                levelNameSeqMap.forEach((levelName, seq) -> result.put(seq, 0L));
            }
        }
        return result;
    }

    /**
     * 校准过程中 校验 分布规则下的真实人数 规则
     *
     * @param b1 左值
     * @param b2 右值
     * @param ope 0 <, 1 ≤, 2 ==, 3 >, 4 ≥ 枚举值
     * @return 是否校验成功 true 成功,false 失败
     */
    public static boolean validateRealPersonCount(BigDecimal b1, BigDecimal b2, String ope) {
        // The check passes by default. A null operand, an empty code or an unknown code all return
        // true.
        boolean result = true;
        if (b1 != null && b2 != null && HRStringUtils.isNotEmpty(ope)) {
            // Each case returns false when "b1 ope b2" does not hold. Example: with b1=5 and b2=5,
            // code "0" fails because 5<5 is false, while code "1" passes because 5≤5 is true.
            switch (ope) {
                case "0":
                    // < 0
                    if (b1.compareTo(b2) >= 0) {
                        result = false;
                    }
                    break;
                case "1":
                    // ≤ 1
                    if (b1.compareTo(b2) > 0) {
                        result = false;
                    }
                    break;
                case "2":
                    // =2
                    if (b1.compareTo(b2) != 0) {
                        result = false;
                    }
                    break;
                case "3":
                    // >3
                    if (b1.compareTo(b2) <= 0) {
                        result = false;
                    }
                    break;
                case "4":
                    // ≥ 4
                    if (b1.compareTo(b2) < 0) {
                        result = false;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }


    /**
     * 根据分数计算等级[名称]
     *
     * @param score 分数
     * @param norDisRuleId 分布规则id
     * @return String 绩效等级[名称]
     */
    public static String calculateLevelStringByScore(BigDecimal score, Long norDisRuleId) {
        // A null rule id returns null without a query.
        if (norDisRuleId != null) {
            HRBaseServiceHelper norDisRuleService = HRBaseServiceHelper.create("pbs_nordisrule");
            // The pbs_nordisrule record is loaded by id with only the listed fields.
            DynamicObject norDisruleObj = norDisRuleService.queryOne(
                    "indperflevel,levelconvertentry.scoreminoperation,"
                            + "levelconvertentry.scoremaxoperation,"
                            + "levelconvertentry.minscore,levelconvertentry.maxscore,"
                            + "levelconvertentry.scorelevel", norDisRuleId);
            if (norDisruleObj != null) {
                DynamicObjectCollection orgPerfEntrys =
                        norDisruleObj.getDynamicObjectCollection("orgperfentry");
                // orgperfentry rows and their conversion rows are scanned in order. The first row
                // whose lower and upper checks both pass decides the result, so later overlapping
                // rows are never reached.
                for (DynamicObject orgPerfEntry : orgPerfEntrys) {
                    DynamicObjectCollection levelConvertEntry =
                            orgPerfEntry.getDynamicObjectCollection("levelconvertentry");
                    // 绩效level
                    if (levelConvertEntry != null) {
                        String levelName = null;
                        // The lower check is "minScore op score" and the upper check is "score op
                        // maxScore". Example: min 60 with "20" and max 80 with "10": a score of 80
                        // passes 60≤80 but fails 80<80, so the scan moves to the next row.
                        for (DynamicObject entry : levelConvertEntry) {
                            // 最小得分符号
                            String scoreMinOperation = entry.getString("scoreminoperation");
                            // 最大得分符号
                            String scoreMaxOperation = entry.getString("scoremaxoperation");
                            // 最小得分
                            BigDecimal minScore = entry.getBigDecimal("minscore");
                            // 最大得分
                            BigDecimal maxScore = entry.getBigDecimal("maxscore");
                            // 真实得分落入范围
                            if (levelConvertCompare(scoreMinOperation, minScore, score) && levelConvertCompare(scoreMaxOperation, score, maxScore)) {
                                // 取所在范围名称
                                levelName = entry.getString("scorelevel");
                                return levelName;
                            }
                        }

                    }
                }
            }
        }

        // null is returned when no row matches. A null score can match only a row whose two
        // operators are both blank.
        return null;
    }

    /**
     * 根据分数计算等级seq
     *
     * @deprecated
     * @param score 分数
     * @param norDisRuleId 分布规则id
     * @return String 绩效等级seq
     */
    @SdkDeprecated
    public static String calculateLevelSeqByScore(BigDecimal score, Long norDisRuleId) {
        // The range search is the same as in calculateLevelStringByScore, but the name is then
        // turned into a seq through indperflevel. Because the outer loop keeps going, a match in a
        // later orgperfentry overwrites an earlier result.
        String result = null;
        if (norDisRuleId != null) {
            HRBaseServiceHelper norDisRuleService = HRBaseServiceHelper.create("pbs_nordisrule");
            DynamicObject norDisruleObj = norDisRuleService.queryOne("indperflevel,levelconvertentry.scoreminoperation,"
                + "levelconvertentry.scoremaxoperation,"
                + "levelconvertentry.minscore,levelconvertentry.maxscore,"
                + "levelconvertentry.scorelevel", norDisRuleId);
            if (norDisruleObj != null) {
                DynamicObjectCollection orgPerfEntrys =
                    norDisruleObj.getDynamicObjectCollection("orgperfentry");
                for (DynamicObject orgPerfEntry : orgPerfEntrys) {
                    DynamicObjectCollection levelConvertEntry =
                        orgPerfEntry.getDynamicObjectCollection("levelconvertentry");
                    // 绩效level
                    if (levelConvertEntry != null) {
                        // levelName is reset for each orgperfentry. A row set with no match leaves
                        // the earlier result unchanged.
                        String levelName = null;
                        for (DynamicObject entry : levelConvertEntry) {
                            // 最小得分符号
                            String scoreMinOperation = entry.getString("scoreminoperation");
                            // 最大得分符号
                            String scoreMaxOperation = entry.getString("scoremaxoperation");
                            // 最小得分
                            BigDecimal minScore = entry.getBigDecimal("minscore");
                            // 最大得分
                            BigDecimal maxScore = entry.getBigDecimal("maxscore");
                            // 真实得分落入范围
                            if (levelConvertCompare(scoreMinOperation, minScore, score) && levelConvertCompare(scoreMaxOperation, score, maxScore)) {
                                // 取所在范围名称
                                levelName = entry.getString("scorelevel");
                                // break leaves only the inner loop, and the seq lookup for this
                                // orgperfentry follows.
                                break;
                            }
                        }
                        // 得到levelName
                        if (HRStringUtils.isNotEmpty(levelName)) {
                            // 绩效等级设置
                            DynamicObject indPerfLevelDyn = norDisruleObj.getDynamicObject("indperflevel");
                            // 计算绩效等级map key为levelName,value为seq
                            Map<String, String> levelMapByPerfLevelDyn =
                                BizScoreAndLevelUtils.getLevelMapByPerfLevelDyn(indPerfLevelDyn, "levelname", "seq");
                            // 得到levelSeq
                            result = levelMapByPerfLevelDyn.get(levelName);
                        }
                    }
                }

            }
        }

        return result;
    }

    /**
     * 比较等级转换规则
     *
     * @param compareSymbol 比较符号
     * @param leftScore 左分数
     * @param rightScore 右分数
     * @return boolean 是否符合规则 true 符合，false 不符合
     */
    private static boolean levelConvertCompare(String compareSymbol, BigDecimal leftScore,
        BigDecimal rightScore) {
        // 默认false
        boolean result = false;
        // "10" means strictly less and "20" means less or equal. Any other non-blank code, or a
        // null score, gives false.
        if (HRStringUtils.isNotEmpty(compareSymbol) && leftScore != null && rightScore != null) {
            switch (compareSymbol) {
                case "10":
                    //<
                    if (leftScore.compareTo(rightScore) < 0) {
                        result = true;
                    }
                    break;
                case "20":
                    //≤
                    if (leftScore.compareTo(rightScore) <= 0) {
                        result = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // 起始值与结束值可避免填写符号，默认true 无穷大和无穷小
        if (!HRStringUtils.isNotEmpty(compareSymbol)) {
            // A blank operator means that side of the range is open, whatever the scores are.
            // Example: min blank and max 60 with "10": a score of 30 gives true and 30<60, so it
            // matches.
            result = true;
        }
        return result;
    }

    /**
     * 根据校准组和分布规则生成校准组规则BO
     *
     * @deprecated
     * @param calibGroupObj 校准组
     * @param norDisRuleObj 绩效分布规则dyn
     * @param levelNameSeqMap 绩效等级seq
     * @param levelSeqCountMap 绩效等级seq 对应 数量
     * @return 校准组规则BOList
     * @see #getRatioEntryIdCountMap(Map, Map, Map)
     */
    @SdkDeprecated
    public static List<CalibNorDisRuleBO> generateCalibNorDisRuleBosByNorDisRuleObj(DynamicObject calibGroupObj,
        DynamicObject norDisRuleObj, Map<String,
        String> levelNameSeqMap, Map<String, Long> levelSeqCountMap) {
        // 分布规则 map
        Map<Long, DynamicObject> ratioRuleEntryMap = getRatioRuleEntryIdObjMapByNordisrule(norDisRuleObj);
        // 校准组规则map
        Map<Long, DynamicObject> calibGroupRatioRuleEntryMap = getCalibGroupRatioRuleEntryMap(calibGroupObj);
        // 分布规则分录id对应真实人数Map
        Map<Long, Long> ratioEntryIdCountMap =
            getRatioEntryIdCountMap(ratioRuleEntryMap, levelNameSeqMap,
                levelSeqCountMap);
        // One BO is built per rule entry, in rule-entry order.
        List<CalibNorDisRuleBO> result = new ArrayList<>(ratioRuleEntryMap.size());
        // The lambda cannot change a local int, so an AtomicInteger tracks the position of the
        // current rule entry.
        AtomicInteger index = new AtomicInteger();
        // calibGroupObj is read directly here, so it must be non-null even though
        // getCalibGroupRatioRuleEntryMap accepts null.
        String calibStatus = calibGroupObj.getString("datastatus");
        ratioRuleEntryMap.forEach((ratioRuleEntryId, ratioRuleEntry) -> {
            CalibNorDisRuleBO calibNorDisRuleBo = new CalibNorDisRuleBO();
            // 每个绩效等级数量
            Map<String, Integer> levelNameCountMap = new LinkedHashMap<>(16);
            // 带业务含义的scorelevels (前处理格式)
            String scoreLevels = ratioRuleEntry.getString("scorelevels");
            // scorelevels 形如 ["C","B","A","D"]，处理后为 C+B+A+D
            scoreLevels = scoreLevels.replace("[", "");
            scoreLevels = scoreLevels.replace("]", "");
            scoreLevels = scoreLevels.replace("\"", "");
            // Example: ["C","B"] becomes "C+B". That string is stored as the display form and
            // split on "+" again just below.
            scoreLevels = scoreLevels.replace(",", "+");
            // 包括的绩效等级seq集合
            List<Integer> perfLevelSeqList = new ArrayList<>(10);
            String[] scoreLevelNames = scoreLevels.split("\\+");
            for (String scoreLevelName : scoreLevelNames) {
                // 获取绩效等级level承载的seq 并保存
                String seq = levelNameSeqMap.get(scoreLevelName);
                // Names without a seq are left out of both the seq list and the count map. A seq
                // must be numeric for Integer.valueOf.
                if (HRStringUtils.isNotEmpty(seq)) {
                    perfLevelSeqList.add(Integer.valueOf(seq));
                    // 获取绩效等级level对应的校准对象数量并保存
                    Long levelSeqCount = levelSeqCountMap.get(seq);
                    // A level with no count is left out here instead of being stored as 0.
                    // getLevelSeqCountMapByPerfLevel, however, fills 0 for every known seq.
                    if (levelSeqCount != null) {
                        levelNameCountMap.put(scoreLevelName, levelSeqCount.intValue());
                    }
                }

            }
            calibNorDisRuleBo.setScoreLevels(scoreLevels);
            calibNorDisRuleBo.setPerfLevelSeqList(perfLevelSeqList);
            calibNorDisRuleBo.setLevelNameCountMap(levelNameCountMap);
            calibNorDisRuleBo.setExpType(ratioRuleEntry.getString("exptype"));
            calibNorDisRuleBo.setOpeOne(ratioRuleEntry.getString("opeone"));
            calibNorDisRuleBo.setOpeTwo(ratioRuleEntry.getString("opetwo"));
            // 数据状态 “待校准”按分录顺序取校准组分布规则，否则按分布规则分录id取
            if (CalibGroupDataStatusEnum.TO_BE_CAILB.getValue().equals(calibStatus)) {
                // In "to be calibrated" status, the nth rule entry is paired with the nth group
                // entry and ids are ignored. The group must therefore hold at least as many
                // entries as the rule. The list is rebuilt for each entry.
                DynamicObject calibRatioRuleEntry =
                    calibGroupRatioRuleEntryMap.values().stream().collect(
                        Collectors.toList()).get(index
                        .get());
                if (calibRatioRuleEntry != null) {
                    BigDecimal numOne = calibRatioRuleEntry.getBigDecimal("numone");
                    BigDecimal numTwo = calibRatioRuleEntry.getBigDecimal("numtwo");
                    // intValue truncates, so 2.9 becomes 2. A null value leaves the BO's default
                    // in place.
                    if (numOne != null) {
                        calibNorDisRuleBo.setNumOne(numOne.intValue());
                    }
                    if (numTwo != null) {
                        calibNorDisRuleBo.setNumTwo(numTwo.intValue());
                    }
                    calibNorDisRuleBo.setPersonCountOne(calibRatioRuleEntry.getInt("personcountone"));
                    calibNorDisRuleBo.setPersonCountTwo(calibRatioRuleEntry.getInt("personcounttwo"));
                }
            } else {
                // In every other status the group entry is matched by rule entry id. Entries with
                // no match keep the BO defaults.
                DynamicObject calibRatioRuleEntry = calibGroupRatioRuleEntryMap.get(ratioRuleEntryId);
                if (calibRatioRuleEntry != null) {
                    BigDecimal numOne = calibRatioRuleEntry.getBigDecimal("numone");
                    BigDecimal numTwo = calibRatioRuleEntry.getBigDecimal("numtwo");
                    if (numOne != null) {
                        calibNorDisRuleBo.setNumOne(numOne.intValue());
                    }
                    if (numTwo != null) {
                        calibNorDisRuleBo.setNumTwo(numTwo.intValue());
                    }
                    calibNorDisRuleBo.setPersonCountOne(calibRatioRuleEntry.getInt("personcountone"));
                    calibNorDisRuleBo.setPersonCountTwo(calibRatioRuleEntry.getInt("personcounttwo"));
                }
            }
            // This is the sum from getRatioEntryIdCountMap. It is present for every entry when the
            // three maps given to that method are non-null.
            Long realPersonCount = ratioEntryIdCountMap.get(ratioRuleEntryId);
            if (realPersonCount != null) {
                calibNorDisRuleBo.setRealPersonCount(realPersonCount.intValue());
            }
            // The counter advances on every entry in both branches, so index always equals this
            // entry's position in ratioRuleEntryMap.
            index.getAndIncrement();
            result.add(calibNorDisRuleBo);
        });
        return result;
    }
}
