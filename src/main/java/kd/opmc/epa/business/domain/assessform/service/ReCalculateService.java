/*
 * Works out whether an assessment form's summary must be recalculated, and gathers the score and
 * weight figures the summary needs from area instances, their configurations and their
 * system-input indicators. isRecalculate reads two flags of the form. getExcludeWeightAndScore
 * first walks the area instances, adding the totals of closed areas directly. It lists the
 * participating, evaluable areas so their indicators can be added in a second pass. In that pass,
 * reverse-scoring areas subtract each indicator's full share and add back what it earned.
 * getAddSubAreaUpperLimit separately totals the score caps of plus/minus areas.
 */
package kd.opmc.epa.business.domain.assessform.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核表分类汇总后判断是否需要重新汇总
 *
 */
public class ReCalculateService   {

    private static final Log LOG = LogFactory.getLog(ReCalculateService.class);
    /**
     * Divisor for every percentage conversion, and the fallback maximum score in the indicator
     * pass when an area has no score system.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 根据考核表id判断是否需要重算汇总
     *
     * @param assessFormId
     * @return
     */
    public Boolean isRecalculate(Long assessFormId) {
        // 如果考核表id为null则需要重新汇总分数
        if (assessFormId == null) {
            // With no form to inspect, recalculation is always requested.
            return true;
        }
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessFormDy = assessFormEntityService.queryOne("isrecalculate,consistentwitharea", new QFilter[]{new QFilter("id", "=", assessFormId)});
        // A form that no longer exists also yields true; otherwise both isrecalculate must be set
        // and consistentwitharea must equal the string "1".
        return assessFormDy == null || (assessFormDy.getBoolean("isrecalculate") && HRStringUtils.equals("1", assessFormDy.getString("consistentwitharea")));
    }

    /**
     * 获取考核点积分和权重，并根据区域配置中的反向得分 计算的排除不能被考核分配的指标和区域的权重和分数
     * weight：总权重；score：总分数；indScore：指标、区域项总分数；totalScore：满分分数；isExistReversePoints：是否存在反向扣分
     *
     * @param areaIdList
     * @return
     */
    public Map<String, Object> getExcludeWeightAndScore(List<Long> areaIdList) {
        // Running totals, all starting at zero, so an empty or unmatched id list returns a map of
        // zeros with isExistReversePoints false.
        BigDecimal score = BigDecimal.ZERO, weight = BigDecimal.ZERO, indScore = BigDecimal.ZERO, totalScore = BigDecimal.ZERO;
        Boolean isExistReversePoints = false;

        ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
        QFilter areaInsFilter = new QFilter("id", "in", areaIdList);
        DynamicObject[] areaInsColl = objGenAreaInsEntityService.query("scoresystem.maxscore,areascore,areaweight,areaconf.scorecalcway,areaconf.indweightctrl,areaconf.reversepoints,areaconf.ispartin,areaconf.isalloweval", new QFilter[]{areaInsFilter});
        // Lets the indicator pass find each indicator's area instance by its instanceid.
        Map<Long, DynamicObject> areaInstIdToAreaInstDyMap = new HashMap<>(16);
        List<Long> importAreaIdList = new ArrayList<>(10);
        for (DynamicObject areaInsDy : areaInsColl) {
            DynamicObject areaConfDy = areaInsDy.getDynamicObject("areaconf");
            if (areaConfDy != null) {
                // The instance's score and weight are copied onto the configuration object because
                // the indicator pass reads the area weight from areaconf under the key "weight".
                areaConfDy.set("areascore", areaInsDy.getBigDecimal("areascore"));
                areaConfDy.set("weight", areaInsDy.getBigDecimal("areaweight"));
                String scoreCalcWay = areaConfDy.getString("scorecalcway");
                // 获取分值体系中的最大值
                DynamicObject scoreSystemDy = areaInsDy.getDynamicObject("scoresystem");
                // Zero here, unlike the indicator pass, so an area without a score system
                // contributes no full-score amount to the area-level totals.
                BigDecimal maxScore = BigDecimal.ZERO;
                if (scoreSystemDy != null) {
                    maxScore = scoreSystemDy.getBigDecimal("maxscore");
                }
                areaInstIdToAreaInstDyMap.put(areaInsDy.getLong("id"), areaInsDy);
                // ispartin、isalloweval均为true时，区域下的指标需要单独计算；反向扣分时另外累加区域的分数和权重
                if (areaConfDy.getBoolean("ispartin") && areaConfDy.getBoolean("isalloweval")) {
                    if (areaConfDy.getBoolean("reversepoints")) {
                        isExistReversePoints = true;
                        BigDecimal areaScore = areaInsDy.getBigDecimal("areascore"), areaWeight = areaInsDy.getBigDecimal("areaweight");
                        areaWeight = areaWeight == null ? BigDecimal.ZERO : areaWeight;
                        if (areaScore != null) {
                            score = score.add(areaScore);
                            weight = weight.add(areaWeight);
                            // A reverse area's own score is counted once here; its indicators
                            // later subtract their full share from score.
                            indScore = indScore.add(areaScore);
                        }
                        // 按权重计分时，区域满分=分值体系最大值*区域权重/100
                        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                            // Example: maxscore 100 and area weight 30 give an area full score of
                            // 30, which is added to both score and totalScore.
                            BigDecimal areaTotalScore = divideHundred(maxScore.multiply(areaWeight));
                            score = score.add(areaTotalScore);
                            totalScore = totalScore.add(areaTotalScore);
                        }
                        importAreaIdList.add(areaInsDy.getLong("id"));
                    } else {
                        importAreaIdList.add(areaInsDy.getLong("id"));
                    }
                } else {
                    // 取区域上的分值和权重累加
                    BigDecimal areaWeight = areaInsDy.getBigDecimal("areaweight"), areaScore = areaInsDy.getBigDecimal("areascore");
                    // Nulls count as zero, so an area with no score or weight still passes through
                    // without adding anything.
                    areaWeight = areaWeight == null ? BigDecimal.ZERO : areaWeight;
                    areaScore = areaScore == null ? BigDecimal.ZERO : areaScore;
                    weight = weight.add(areaWeight);
                    indScore = indScore.add(areaScore);
                    // Under weighted scoring the area's weighted full score counts toward totalScore.
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                        BigDecimal areaTotalScore = divideHundred(maxScore.multiply(areaWeight));
                        totalScore = totalScore.add(areaTotalScore);
                    }
                }
            }
        }
        // 按系统录入的指标计算参与评估且允许评价区域的分数和权重
        if (importAreaIdList.size() > 0) {
            OpmcEntityService indicatorEntity = new ObjGenAreaIndicatorEntityService();
            QFilter filter = new QFilter("instanceid", "in", importAreaIdList);
            // Only indicators whose evaluation mode is system input are counted.
            filter.and("evalmode", "=", EvalModeEnum.SYS_INPUT.getCode());
            DynamicObject[] indicatorColl = indicatorEntity.query("instanceid,weight,indctrscore,iecs", new QFilter[]{filter});
            for (DynamicObject indicatorDy : indicatorColl) {
                long instanceId = indicatorDy.getLong("instanceid");
                DynamicObject areaInstDy = areaInstIdToAreaInstDyMap.get(instanceId);
                // Indicators whose instance is not among the queried areas are ignored.
                if (areaInstDy != null) {
                    DynamicObject areaConfDy = areaInstDy.getDynamicObject("areaconf");
                    String scoreCalcWay = areaConfDy.getString("scorecalcway");
                    BigDecimal iecs = indicatorDy.getBigDecimal("iecs");
                    iecs = iecs == null ? BigDecimal.ZERO : iecs;
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                        BigDecimal maxScore = HUNDRED;
                        // 获取分值体系中的最大值
                        DynamicObject scoreSystemDy = areaInstDy.getDynamicObject("scoresystem");
                        if (scoreSystemDy != null) {
                            maxScore = scoreSystemDy.getBigDecimal("maxscore");
                        }
                        BigDecimal indicatorWeight = indicatorDy.getBigDecimal("weight");
                        indicatorWeight = indicatorWeight == null ? BigDecimal.ZERO : indicatorWeight;
                        String indWeightCtrl = areaConfDy.getString("indweightctrl");
                        // When indicator weights must total 100% within the area, the indicator
                        // weight is first scaled by the area weight. Example: indicator 40, area
                        // 50 gives 20, and an iecs of 90 becomes 90*20/100 = 18.
                        if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue().equals(indWeightCtrl)) {
                            BigDecimal areaWeight = areaConfDy.getBigDecimal("weight");
                            areaWeight = areaWeight == null ? BigDecimal.ZERO : areaWeight;
                            indicatorWeight = divideHundred(indicatorWeight.multiply(areaWeight));
                            iecs = divideHundred(iecs.multiply(indicatorWeight));
                        } else {
                            iecs = divideHundred(iecs.multiply(indicatorWeight));
                        }
                        if (areaConfDy.getBoolean("reversepoints")) {
                            // 反向扣分：扣除指标满分后加上指标得分
                            BigDecimal excludeIndTotalScore = divideHundred(maxScore.multiply(indicatorWeight));
                            score = score.subtract(excludeIndTotalScore).add(iecs);
                        } else {
                            // Non-reverse weighted indicators add their effective weight, their
                            // earned score and their share of the full score, here 100*20/100 =
                            // 20.
                            weight = weight.add(indicatorWeight);
                            score = score.add(iecs);
                            BigDecimal indTotalScore = divideHundred(maxScore.multiply(indicatorWeight));
                            totalScore = totalScore.add(indTotalScore);
                        }
                    } else {
                        // indctrscore：指标分值
                        BigDecimal indCtrScore = indicatorDy.getBigDecimal("indctrscore");
                        indCtrScore = indCtrScore == null ? BigDecimal.ZERO : indCtrScore;
                        if (areaConfDy.getBoolean("reversepoints")) {
                            // Under sum scoring a reverse area subtracts the indicator's
                            // configured score and adds its iecs; weight and totals are left
                            // unchanged.
                            score = score.subtract(indCtrScore).add(iecs);
                        } else {
                            score = score.add(iecs);
                            indScore = indScore.add(indCtrScore);
                        }
                    }
                }
            }
        }

        // The keys "score", "weight", "indScore", "totalScore" and "isExistReversePoints" are what
        // callers read; the four amounts are BigDecimal and the flag is Boolean.
        Map<String, Object> result = new HashMap<>(4);
        result.put("score", score);
        result.put("weight", weight);
        result.put("indScore", indScore);
        result.put("totalScore", totalScore);
        result.put("isExistReversePoints", isExistReversePoints);
        return result;
    }

    /**
     * 计算时BigDecimal除以100
     *
     * @param bigDecimal
     * @return
     */
    private BigDecimal divideHundred(BigDecimal bigDecimal) {
        if (bigDecimal != null) {
            // Keeps ten decimal places and truncates toward zero, so digits past the tenth place
            // are dropped rather than rounded; null yields zero.
            return bigDecimal.divide(HUNDRED, 10, RoundingMode.DOWN);
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 获取增减分区域的分值上限
     *
     * @param areaIdList
     * @return
     */
    public BigDecimal getAddSubAreaUpperLimit(List<Long> areaIdList) {
        BigDecimal result = BigDecimal.ZERO;
        // A null list returns zero without querying.
        if (areaIdList != null) {
            ObjAddSubAreaInsEntityService objAddSubAreaIndicatorEntityService = new ObjAddSubAreaInsEntityService();
            DynamicObject[] addSubAreaColl = objAddSubAreaIndicatorEntityService.query("maxareascore", new QFilter[]{new QFilter("id", "in", areaIdList)});
            for (DynamicObject addSubAreaDy : addSubAreaColl) {
                BigDecimal maxAreaScore = addSubAreaDy.getBigDecimal("maxareascore");
                // Areas with no maximum are skipped, so the result is the sum of the caps that are
                // set, or zero if none are.
                if (maxAreaScore != null) {
                    result = result.add(maxAreaScore);
                }
            }
        }
        return result;
    }

}
