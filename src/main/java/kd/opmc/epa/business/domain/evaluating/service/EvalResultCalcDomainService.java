/*
 * Computes assessment scores for evaluation objects that move through a workflow and writes them
 * back to node results, indicators, area instances and the evaluation object. At node level,
 * calcRuNodeResult turns per-indicator node scores (SON) into one node total (SONT), either by
 * adding area sums or by averaging summary records per role. It then clamps that total to the
 * form's limits and saves it. At process level, calcRuProcResult runs the node step for the given
 * node, weights each node's SON by the node's percentage weight into indicator scores (IECS, SOI)
 * and area scores (CSOZ, SOZ), and then weights each node's SONT into the object's totals and
 * level. refreshScoreOnImportInd replays these steps on a shared thread pool per evaluation object
 * and process, flagging the objects while the work runs.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.AbstractAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.ext.ICalcAreaOnSumNodeService;
import kd.opmc.epa.business.domain.ext.ICalcCrossNodeService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.RuNodeTaskBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * Holds no instance fields; every method creates the entity and domain services it needs on each
 * call and passes all data along as DynamicObject rows.
 */
public class EvalResultCalcDomainService {

    private static final Log LOG = LogFactory.getLog(EvalResultCalcDomainService.class);

    /**
     * Static pool shared by every instance; refreshScoreOnImportInd submits one task per
     * node-and-task bundle to it and never waits for them.
     */
    private static final ThreadPool THREAD_POOL =
            ThreadPools.newCachedThreadPool("EvalResultCalcDomainService#&", 2, 8);

    /**
     * Resolves the instance through ServiceFactory instead of constructing it directly.
     */
    public static EvalResultCalcDomainService getInstance() {
        return ServiceFactory.getService(EvalResultCalcDomainService.class);
    }

    /**
     * 计算节点的考核结果，存入节点目标评估结果
     *
     * @param ruNodeId 运行节点id
     * @param actEvalObjId 目标id
     */
    public void calcRuNodeResult(Long ruNodeId, Long actEvalObjId) {
        // 查询运行节点
        DynamicObject ruNode = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
        // 不是评估得分节点不计算
        if (notNeedCalc(ruNode.getLong("flownodedef.nodetype.id"))) {
            // Only evaluate-score and batch summary-score nodes produce a node result; any other
            // node type returns here without loading or saving anything.
            return;
        }
        // Loads the evaluation object with the query meant for node calculation; later steps read
        // its activity's assessment form id and its areaentry rows.
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryForCalcNodeResult(actEvalObjId);
        // The form supplies the score calculation way, score systems, weight controls and total
        // limits used in every step below.
        DynamicObject assessForm = new AssessFormEntityService()
                .queryAssessFormByPk(actEvalObj.getLong("activity.assessform.id"));
        /*
        分别计算:
        考核项目计分考核项目树,加减分考核项目树,跨节点计分考核项目树。
        计算完成后保存数据存入节点目标评估结果
        */
        calcRuNodeResult(actEvalObj, assessForm, ruNode);
    }

    /**
     * Returns true when the id matches neither constant; a null id matches neither and also
     * returns true.
     */
    private boolean notNeedCalc(Long nodeTypeId) {
        // 不是评估得分、且不是节点批量考核得分节点
        return !NodeTypeConstants.EVALUATE_SCORE.equals(nodeTypeId) &&
                !NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeTypeId);
    }

    private void calcRuNodeResult(DynamicObject actEvalObj, DynamicObject assessForm, DynamicObject ruNode) {
        // 运行节点id
        Long ruNodeId = ruNode.getLong("id");
        // 节点类型
        long nodeType = ruNode.getLong("flownodedef.nodetype.id");
        // 是否跨流程节点
        boolean isCrossNode = ruNode.getBoolean("flownodedef.crossscore");
        // In the test below && binds tighter than ||, so it reads: batch summary node, or evaluate
        // node that is not cross-node. An evaluate node with crossscore true therefore takes the
        // else branch and goes to the cross-node calculation.
        BigDecimal sont;
        //  节点类型为节点批量考核得分时或者评估得分节点[不含跨节点],考核项目树中为汇总节点
        if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType) ||
                NodeTypeConstants.EVALUATE_SCORE.equals(nodeType) && !isCrossNode) {
            // Summary path: the SONT is the role-weighted average of this node's summary area
            // records.
            sont = calcSumNodeResult(ruNodeId);
        } else {
            // 跨节点类型，依赖跨节点插件计算
            if (isCrossNode) {
                // Cross-node path: an extension computes the node scores first, then the stored
                // results are summed.
                sont = calcCrossNodeResult(ruNodeId, assessForm, actEvalObj);
            } else {
                // Runs the SON calculation for both trees here, then sums the area results.
                sont = calcNormNodeResult(ruNodeId, assessForm, actEvalObj);
            }
        }
        // 考核项目汇总限制
        sont = getFormScoreInLimit(sont, assessForm);
        // 保存数据存入节点目标评估结果
        new ObjNodeResEntityService().saveNodeRes(actEvalObj, sont, ruNodeId);
    }

    /**
     * Builds the extension proxy on every call and passes the node id to a registered
     * ICalcCrossNodeService. The SONT below is summed from node results queried from storage, so
     * it reflects only what has been saved when those queries run.
     */
    private BigDecimal calcCrossNodeResult(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj) {
        // 扩展点
        HRPluginProxy<ICalcCrossNodeService> CALC_CROSS_NODE_PROXY =
                new HRPluginProxy<ICalcCrossNodeService>(ICalcCrossNodeService.getInstance(),
                        ICalcCrossNodeService.class,
                        "kd.opmc.epa.business.domain.ext.ICalcCrossNodeService#calcCrossNodeSon",
                        (PluginFilter) null);
        // 跨节点计算分值
        CALC_CROSS_NODE_PROXY.callReplaceIfPresent(plugin -> plugin.calcCrossNodeSon(ruNodeId));
        // SONT is the normal-area total plus the plus/minus-area total, each computed separately
        // from the stored node results of this node.
        BigDecimal sont = BigDecimal.ZERO;
        sont = sont.add(calcNormAreaForSONT(ruNodeId, assessForm, actEvalObj));
        sont = sont.add(calcPlusMinusAreaForSONT(ruNodeId));
        return sont;
    }

    /**
     * Calculates SON for the normal indicator tree and then the plus/minus tree before summing,
     * because the SONT sums query node results and must run after that calculation.
     */
    private BigDecimal calcNormNodeResult(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj) {
        // 普通考核项目树计算
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);

        // 加减分树计算
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);

        BigDecimal sont = BigDecimal.ZERO;
        sont = sont.add(calcNormAreaForSONT(ruNodeId, assessForm, actEvalObj));
        sont = sont.add(calcPlusMinusAreaForSONT(ruNodeId));
        return sont;
    }

    /**
     * Runs calcSON for both trees, but that output is not used in the value returned here. The
     * returned SONT comes only from summary area records: the average 'ose' per role, weighted by
     * the role's percentage and then summed.
     */
    private BigDecimal calcSumNodeResult(Long ruNodeId) {
        // 普通考核项目树计算
        // 加减分树计算
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        new CalcSonService().calcSON(ruNodeId, AssessRuleConstants.PLUS_MINUS_AREA_PK);

        BigDecimal sont = BigDecimal.ZERO;
        // 查询考核汇总区域考核记录
        DynamicObject[] records = new ObjSumAreaRecordEntityService().queryRecordsByRuNodeId(ruNodeId);
        // With no summary records the SONT is zero; the SON calculation above has still run.
        if (records.length <= 0) {
            return sont;
        }
        // 角色得分
        Map<Long, List<BigDecimal>> calcMap = new HashMap<>(16);
        // Groups each record's overall score by its flow run role; a role with several records
        // keeps all of them for averaging.
        for (DynamicObject record : records) {
            // 得分角色id
            Long ruRoleId = record.getLong("flowrurole");
            // 角色得分  整体得分
            BigDecimal ose = record.getBigDecimal("ose");
            List<BigDecimal> oseList;
            if (calcMap.containsKey(ruRoleId)) {
                oseList = calcMap.get(ruRoleId);
            } else {
                oseList = new ArrayList<>();
                calcMap.put(ruRoleId, oseList);
            }
            oseList.add(ose);
        }
        // 角色权重
        Map<Long, BigDecimal> roleWeightMap = new FlowRunSupDomainService().queryRoleWeightByNodeId(ruNodeId);
        // Role weights are percentages keyed by role id, and both divisions round to 6 places
        // half-up. Example: role A with records 80 and 90 and weight 60 gives 85.000000 × 60 / 100
        // = 51.000000; role B with one record 70 and weight 40 gives 28.000000; the SONT is
        // 79.000000.
        for (Map.Entry<Long, List<BigDecimal>> roleOseEntry : calcMap.entrySet()) {
            BigDecimal roleScoreSum = BigDecimal.ZERO;
            for (BigDecimal ose : roleOseEntry.getValue()) {
                roleScoreSum = roleScoreSum.add(ose);
            }
            // 角色得分
            BigDecimal roleScore = roleScoreSum
                    .divide(new BigDecimal(roleOseEntry.getValue().size()), 6, RoundingMode.HALF_UP)
                    .multiply(roleWeightMap.get(roleOseEntry.getKey()))
                    .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
            sont = sont.add(roleScore);
        }
        return sont;
    }

    // 计算加减分树结果SONT(一次性计算)
    private BigDecimal calcPlusMinusAreaForSONT(Long ruNodeId) {
        // 封装节点目标评估结果
        DynamicObject[] nodeResults = new ObjAddSubNodeResEntityService().queryNodeResByRuNodeId(ruNodeId);
        // Plus/minus SONT: sums SON per area instance over this node's plus/minus results, clamps
        // each participating area to its own min/max with getAreaScoreInLimit and adds the clamped
        // values; with no results it returns zero.
        if (nodeResults.length <= 0) {
            return BigDecimal.ZERO;
        }
        Map<Long, BigDecimal> soznMap = new HashMap<>(16);
        // 首先统计节点结果中按照区域的的节点结果值
        for (DynamicObject nodeResult : nodeResults) {
            // 区域实例
            Long areaId = nodeResult.getLong("area");
            // 节点得分
            BigDecimal son = nodeResult.getBigDecimal(AssessScoreAbbrEnum.SON.getCode());
            // The first result for an area starts that area's sum; later results add to it.
            BigDecimal sozn = soznMap.get(areaId);
            soznMap.put(areaId, sozn == null ? son : sozn.add(son));
        }

        // 考核区域
        DynamicObject[] areas = new ObjAddSubAreaInsEntityService().queryAreaInfoByIds(soznMap.keySet());
        BigDecimal sontArea = BigDecimal.ZERO;
        for (DynamicObject area : areas) {
            // 参与计分的区域
            if (area.getBoolean("areaconf.ispartin")) {
                Long areaId = area.getLong("id");
                // Clamping happens per area before adding: an area capped at 10 with a raw sum of
                // 14 contributes 10, whatever the other areas hold.
                sontArea = sontArea.add(getAreaScoreInLimit(soznMap.get(areaId), area));
            }
        }
        return sontArea;
    }

    // 计算普通树/加权树结果SONT(一次性计算)
    private BigDecimal calcNormAreaForSONT(Long ruNodeId, DynamicObject assessForm, DynamicObject actEvalObj) {
        // 计分方式
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        // 封装节点目标评估结果
        DynamicObject[] nodeResults = new ObjGenNodeResEntityService().queryNodeResByRuNodeId(ruNodeId, calcWayEnum);
        // Normal-tree SONT: per area, sums the node's SON (weighted by indicator weight under
        // WEIGHT or AVG_WEIGHT) and the imported indicators' IECS weighted the same way. It then
        // applies the area weight when enabled and rescales to the form's score system when the
        // systems differ. The participating areas are added together.
        Map<Long, BigDecimal> soznMap = new HashMap<>(16);

        // 目标区域
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        // Seeds every normal indicator area of the object with zero, so an area without node
        // results is still looked up and can still collect imported indicator scores.
        for (DynamicObject areaInfo : areaEntry) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))) {
                soznMap.put(areaInfo.getLong("areains"), BigDecimal.ZERO);
            }
        }

        // 首先统计节点结果中按照区域的的节点结果值
        for (DynamicObject nodeResult : nodeResults) {
            // 区域实例
            Long areaId = nodeResult.getLong("area");
            // 节点得分
            BigDecimal son = nodeResult.getBigDecimal(AssessScoreAbbrEnum.SON.getCode());

            // 权重系数
            if (calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT) {
                // Indicator weight is a percentage: SON 80 with realweight 25 gives 80 × 25 / 100
                // = 20.000000.
                son = son.multiply(nodeResult.getBigDecimal("indicator.realweight"))
                        .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
            }

            BigDecimal sozn = soznMap.get(areaId);
            // Results for areas that were not seeded above start their own sum here.
            soznMap.put(areaId, sozn == null ? son : sozn.add(son));
        }

        // Only the exact string "1" sets this flag. It is passed to the area query and, when true,
        // skips the score-system rescaling below.
        Boolean isSameScoreSystem = "1".equals(assessForm.getString("consistentwitharea"));
        DynamicObject[] areas = new ObjGenAreaInsEntityService().queryAreaInfoByIds(soznMap.keySet(), isSameScoreSystem);
        BigDecimal sontArea = BigDecimal.ZERO;
        // 考核方案中的计分维度
        DynamicObject formScoreSystem = assessForm.getDynamicObject("scoresystem");
        // 查询引入指标：针对区域- 按照得分来做
        DynamicObject[] inds = new ObjGenAreaIndicatorEntityService().queryImportIndByAreaIds(soznMap.keySet());
        // Imported indicators are grouped by the area instance id held in instanceid.
        Map<Long, List<DynamicObject>> areaImportIndMap = Maps.newHashMapWithExpectedSize(areas.length);
        for (DynamicObject ind : inds) {
            Long areaId = ind.getLong("instanceid");
            List<DynamicObject> areaInds = areaImportIndMap.computeIfAbsent(areaId, k -> new ArrayList<>());
            areaInds.add(ind);
        }
        // 是否单区域指标权重且区域内指标权重同时使能
        boolean isIndWeightCtrl = calcWayEnum == ScoreCalcWayEnum.WEIGHT
                && HRStringUtils.equals(assessForm.getString("areaweightctrl"), "10")
                && HRStringUtils.equals(assessForm.getString("indweightctrl"), "20");
        // The area weight applies only when the way is WEIGHT (not AVG_WEIGHT) and areaweightctrl
        // and indweightctrl hold exactly the codes "10" and "20" tested above.
        for (DynamicObject area : areas) {
            // 参与计分的区域
            if (area.getBoolean("areaconf.ispartin")) {
                Long areaId = area.getLong("id");
                BigDecimal sozn = soznMap.get(areaId);
                // 累加引入指标的得分
                List<DynamicObject> areaInds = areaImportIndMap.get(areaId);
                // Imported indicators add their IECS to the area sum, weighted by their realweight
                // percentage under WEIGHT or AVG_WEIGHT, before any area weight is applied.
                if (CollectionUtils.isNotEmpty(areaInds)) {
                    for (DynamicObject areaInd : areaInds) {
                        BigDecimal socre = areaInd.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());

                        // 权重系数
                        if (calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT) {
                            socre = socre.multiply(areaInd.getBigDecimal("realweight"))
                                    .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
                        }
                        sozn = sozn.add(socre);
                    }
                }
                // 区域权重计算soz
                if (isIndWeightCtrl) {
                    // The area weight is a percentage of the whole area sum: 90 with areaweight 40
                    // gives 36.000000.
                    sozn = sozn.multiply(area.getBigDecimal("areaweight"))
                            .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
                }
                if (!isSameScoreSystem) {
                    DynamicObject areaScoreSystem = area.getDynamicObject("scoresystem");
                    // Rescales in proportion to the two maximums: 4 on an area system with max 5
                    // becomes 4 / 5 = 0.800000 × 100 = 80.000000 on a form system with max 100.
                    if (formScoreSystem.getLong("id") != areaScoreSystem.getLong("id")) {
                        sozn = sozn.divide(areaScoreSystem.getBigDecimal("maxscore"), 6, RoundingMode.HALF_UP)
                                .multiply(formScoreSystem.getBigDecimal("maxscore"));
                    }
                }
                // No per-area min/max clamp is applied to normal areas; only the form-level clamp
                // in the caller limits the total.
                sontArea = sontArea.add(sozn);
            }
        }
        return sontArea;
    }

    /**
     * 计算流程的考核结果，存入流程目标评估结果
     *
     * @param ruNodeId 运行节点id[节点流程顺序号最大的节点]
     * @param ruProcId 流程id
     * @param actEvalObjId 目标id
     */
    public void calcRuProcResult(Long ruNodeId, Long ruProcId, Long actEvalObjId) {
        // 查询运行节点
        DynamicObject ruNode = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
        // Same node-type gate as the single-node entry: other types return without touching node,
        // area or object data.
        if (notNeedCalc(ruNode.getLong("flownodedef.nodetype.id"))) {
            return;
        }
        // Loaded with the process-level query; calcFormResult later writes the totals onto this
        // same row and saves it.
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryForCalcProcResult(actEvalObjId);
        DynamicObject assessForm = new AssessFormEntityService()
                .queryAssessFormByPk(actEvalObj.getLong("activity.assessform.id"));
        // 计算运行节点[flowRuNodeId代表的节点 ]的跨节点结果，同单节点计算
        calcRuNodeResult(actEvalObj, assessForm, ruNode);

        // 查询流程各节点权重
        Map<Long, BigDecimal> nodeWeightMap = new FlowRunSupDomainService().queryNodeWeightByProcId(ruProcId);
        // nodeWeightMap maps each run node of the process to its percentage weight, and its key
        // set is also the set of nodes whose results the area steps read. At this point the given
        // node's SONT has already been saved by calcRuNodeResult, and calcFormResult reads it back
        // along with the other nodes' results.
        boolean existEvalSumNode = !new FlowRunSupDomainService().notExistEvalSumNode(ruProcId);
        // 计算普通树/加权树结果
        calcNormAreaForProc(assessForm, nodeWeightMap, actEvalObj);
        // 计算加减分树结果
        calcPlusMinusAreaForProc(assessForm, nodeWeightMap);

        // 存在汇总节点时计算区域得分
        if (existEvalSumNode) {
            // 扩展点
            HRPluginProxy<ICalcAreaOnSumNodeService> CALC_AREA_ON_SUM_NODE_PROXY =
                    new HRPluginProxy<ICalcAreaOnSumNodeService>(ICalcAreaOnSumNodeService.getInstance(),
                            ICalcAreaOnSumNodeService.class,
                            "kd.opmc.epa.business.domain.ext.ICalcAreaOnSumNodeService#calcAreaForProc",
                            (PluginFilter) null);
            // Runs only when the process has an evaluation summary node: a registered
            // ICalcAreaOnSumNodeService extension receives the form and node weights after both
            // area trees have been saved.
            CALC_AREA_ON_SUM_NODE_PROXY.callReplaceIfPresent(plugin -> plugin.calcAreaForProc(assessForm, nodeWeightMap));
        }

        // The negated isNotEmpty means the finish type is empty. Totals are written only then or
        // for FINISHED_UPDATE_EVAL; otherwise the area and indicator scores above stay saved but
        // the object's totals are left as they were.
        String evalFinishType = actEvalObj.getString("evalfinishtype");
        // 完成方式为空或为完结更新评估时，计算流程结果
        if (!HRStringUtils.isNotEmpty(evalFinishType) ||
                HRStringUtils.equals(EvalfinishtypeEnum.FINISHED_UPDATE_EVAL.getType(), evalFinishType)) {
            // 计算流程结果
            calcFormResult(ruProcId, actEvalObj, assessForm, nodeWeightMap);
        }
    }

    // 计算指标iecs得分与区域soz得分
    private Map<Long, BigDecimal> calcIecsAndSoz(DynamicObject[] nodeResults, Long areaTypeId,
                                                 DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap) {
        // 考核指标服务
        AbstractAreaIndicatorEntityService areaIndicatorEntityService;
        // 指标服务
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            // The area type decides whether normal or plus/minus indicator rows are loaded and
            // saved.
            areaIndicatorEntityService = new ObjGenAreaIndicatorEntityService();
        } else {
            areaIndicatorEntityService = new ObjAddSubAreaIndicatorEntityService();
        }

        // 按照区域、指标对节点进行归集
        Map<Long, Map<Long, List<DynamicObject>>> calcMap = new HashMap<>(16);
        // Groups node results as area, then indicator, then the list of that indicator's results
        // across all nodes of the process.
        buildAreaCalcMap(calcMap, nodeResults);
        Map<Long, BigDecimal> areaResMap = new HashMap<>(16);
        Map<Long, Tuple<BigDecimal, BigDecimal>> indicatorResMap = new HashMap<>(16);
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        // 是否有加权系数
        boolean isHaveWeight = AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId) &&
                (calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT);
        // 按照节点权重对指标得分[IECS]进行计分
        for (Map.Entry<Long, Map<Long, List<DynamicObject>>> calcMapEntry : calcMap.entrySet()) {
            // IECS of an indicator is the sum of SON × node weight / 100 over its results. SOI
            // equals IECS except for the normal tree under WEIGHT or AVG_WEIGHT, where it is IECS
            // × realweight / 100. An area's SOZ is the sum of its SOI values.
            BigDecimal soz = BigDecimal.ZERO;
            for (Map.Entry<Long, List<DynamicObject>> indicatorNodeResEntry : calcMapEntry.getValue().entrySet()) {
                BigDecimal iecs = BigDecimal.ZERO;
                // 按照节点流程权重  计算指标iecs
                for (DynamicObject nodeRes : indicatorNodeResEntry.getValue()) {
                    // Example: SON 80 in a node weighted 60 and SON 90 in a node weighted 40 give
                    // IECS 48.000000 + 36.000000 = 84.000000; with realweight 50 the SOI is
                    // 42.000000.
                    iecs = iecs.add(nodeRes.getBigDecimal(AssessScoreAbbrEnum.SON.getCode())
                            .multiply(nodeWeightMap.get(nodeRes.getLong("flowrunode")))
                            .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP));
                }
                // 计算指标soi
                BigDecimal soi = isHaveWeight ? iecs
                        .multiply(indicatorNodeResEntry.getValue().get(0).getBigDecimal("indicator.realweight"))
                        .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP) : iecs;
                // realweight comes from the first result of the list, so all results of one
                // indicator are expected to carry the same weight.
                indicatorResMap.put(indicatorNodeResEntry.getKey(), new Tuple(iecs, soi));
                soz = soz.add(soi);
            }
            // The returned map holds only areas that had node results; callers add any missing
            // areas themselves.
            areaResMap.put(calcMapEntry.getKey(), soz);
        }

        // 保存指标计算结果值
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // Only indicators that appeared in node results are updated; IES is set to the same value
        // as IECS.
        DynamicObject[] indicators = areaIndicatorEntityService.queryIndicatorByIds(indicatorResMap.keySet());
        for (DynamicObject indicator : indicators) {
            Tuple<BigDecimal, BigDecimal> tuple = indicatorResMap.get(indicator.getLong("id"));
            indicator.set(AssessScoreAbbrEnum.IECS.getCode(), tuple.item1);
            indicator.set(AssessScoreAbbrEnum.IES.getCode(), tuple.item1);
            indicator.set(AssessScoreAbbrEnum.SOI.getCode(), tuple.item2);
            indicator.set("modifier", userId);
            indicator.set("modifytime", date);
        }
        // Indicator rows are saved here, so both callers have persisted indicator scores before
        // they touch area rows.
        areaIndicatorEntityService.save(indicators);
        return areaResMap;
    }

    // 计算普通考核/加权树结果,区域和指标iecs计算
    private void calcNormAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap,
                                     DynamicObject actEvalObj) {
        // 封装节点目标评估结果
        DynamicObject[] nodeResults = new ObjGenNodeResEntityService().queryNodeResByRuNodeId(nodeWeightMap.keySet());
        // Area SOZ from the normal-tree node results of all weighted nodes; this call also saves
        // the indicators' IECS, IES and SOI.
        Map<Long, BigDecimal> areaResMap = calcIecsAndSoz(nodeResults, AssessRuleConstants.NORM_INDCTR_AREA_PK,
                assessForm, nodeWeightMap);
        // 目标区域
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        for (DynamicObject areaInfo : areaEntry) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))) {
                // putIfAbsent keeps computed sums and adds zero only for the object's normal areas
                // without node results, so their imported indicators still count.
                areaResMap.putIfAbsent(areaInfo.getLong("areains"), BigDecimal.ZERO);
            }
        }

        // 考核方案中的计分维度
        DynamicObject formScoreSystem = assessForm.getDynamicObject("scoresystem");
        Boolean isSameScoreSystem = "1".equals(assessForm.getString("consistentwitharea"));
        DynamicObject[] areas = new ObjGenAreaInsEntityService().queryAreaInfoByIds(areaResMap.keySet(), isSameScoreSystem);
        // 查询引入指标：针对区域- 按照得分来做
        DynamicObject[] inds = new ObjGenAreaIndicatorEntityService().queryImportIndByAreaIds(areaResMap.keySet());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        ScoreCalcWayEnum calcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(assessForm.getString("scorecalcway"));
        Map<Long, List<DynamicObject>> areaImportIndMap = Maps.newHashMapWithExpectedSize(areas.length);
        // Each imported indicator's SOI is its IECS, weighted by realweight / 100 under WEIGHT or
        // AVG_WEIGHT. It is stored on the row before the area loop below reads it back.
        for (DynamicObject indicator : inds) {
            Long areaId = indicator.getLong("instanceid");
            List<DynamicObject> areaInds = areaImportIndMap.computeIfAbsent(areaId, k -> new ArrayList<>());
            areaInds.add(indicator);
            BigDecimal soi = indicator.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
            // 权重、平均权重系数
            if (calcWayEnum == ScoreCalcWayEnum.WEIGHT || calcWayEnum == ScoreCalcWayEnum.AVG_WEIGHT) {
                soi = soi.multiply(indicator.getBigDecimal("realweight"))
                        .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP);
            }
            indicator.set(AssessScoreAbbrEnum.SOI.getCode(), soi);
        }

        // Every returned area is processed here whatever its ispartin flag, and no area weight is
        // applied.
        for (DynamicObject area : areas) {
            Long areaId = area.getLong("id");
            // 区域整体得分
            BigDecimal csoz = areaResMap.get(areaId);
            // 累加引入指标的得分
            List<DynamicObject> areaInds = areaImportIndMap.get(areaId);
            if (CollectionUtils.isNotEmpty(areaInds)) {
                for (DynamicObject areaInd : areaInds) {
                    csoz = csoz.add(areaInd.getBigDecimal(AssessScoreAbbrEnum.SOI.getCode()));
                }
            }
            // CSOZ keeps the area's own scale. SOZ is rescaled to the form's score system by the
            // ratio of maximums only when the form is not flagged consistent and the system ids
            // differ; for example, 4 of max 5 becomes 80 of max 100.
            BigDecimal soz = csoz;
            // 区域与考核方案计分维度不一致时，按考核方案的最大值折算整体得分
            if (!isSameScoreSystem) {
                DynamicObject areaScoreSystem = area.getDynamicObject("scoresystem");
                if (formScoreSystem.getLong("id") != areaScoreSystem.getLong("id")) {
                    soz = csoz.divide(areaScoreSystem.getBigDecimal("maxscore"), 6, RoundingMode.HALF_UP)
                            .multiply(formScoreSystem.getBigDecimal("maxscore"));
                }
            }

            area.set(AssessScoreAbbrEnum.CSOZ.getCode(), csoz);
            area.set(AssessScoreAbbrEnum.SOZ.getCode(), soz);
            area.set("modifier", userId);
            area.set("modifytime", date);
        }
        // Imported indicators are saved with their new SOI before the area rows.
        new ObjGenAreaIndicatorEntityService().save(inds);
        new ObjGenAreaInsEntityService().save(areas);
    }

    /**
     * Plus/minus areas at process level: an empty result set returns before anything is saved.
     * Otherwise each area's SOZ from calcIecsAndSoz is clamped to its min/max and stored as both
     * CSOZ and SOZ, without consulting ispartin and without score-system rescaling.
     */
    private void calcPlusMinusAreaForProc(DynamicObject assessForm, Map<Long, BigDecimal> nodeWeightMap) {
        DynamicObject[] nodeResults = new ObjAddSubNodeResEntityService().queryNodeResByRuNodeId(nodeWeightMap.keySet());
        if (nodeResults.length <= 0) {
            return;
        }
        Map<Long, BigDecimal> areaResMap = calcIecsAndSoz(nodeResults, AssessRuleConstants.PLUS_MINUS_AREA_PK, assessForm, nodeWeightMap);
        DynamicObject[] areas = new ObjAddSubAreaInsEntityService().queryAreaByIds(areaResMap.keySet());
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject area : areas) {
            Long areaId = area.getLong("id");
            BigDecimal soz = areaResMap.get(areaId);
            // 区域得分 应用界限最大/最小值
            soz = getAreaScoreInLimit(soz, area);
            area.set(AssessScoreAbbrEnum.CSOZ.getCode(), soz);
            area.set(AssessScoreAbbrEnum.SOZ.getCode(), soz);
            area.set("modifier", userId);
            area.set("modifytime", date);
        }
        new ObjAddSubAreaInsEntityService().save(areas);
    }

    // 按照区域、指标对节点进行归集
    private void buildAreaCalcMap(Map<Long, Map<Long, List<DynamicObject>>> calcMap, DynamicObject[] nodeResults) {
        // Mutates the caller's map in place; within each list the results keep the order of the
        // input array.
        for (DynamicObject nodeResult : nodeResults) {
            Long indicatorId = nodeResult.getLong("indicator.id");
            Long areaId = nodeResult.getLong("area");
            Map<Long, List<DynamicObject>> indicatorNodeResMap;
            if (calcMap.containsKey(areaId)) {
                indicatorNodeResMap = calcMap.get(areaId);
            } else {
                indicatorNodeResMap = new HashMap<>(16);
                calcMap.put(areaId, indicatorNodeResMap);
            }
            List<DynamicObject> nodeResList;
            if (indicatorNodeResMap.containsKey(indicatorId)) {
                nodeResList = indicatorNodeResMap.get(indicatorId);
            } else {
                nodeResList = new ArrayList<>();
                indicatorNodeResMap.put(indicatorId, nodeResList);
            }
            nodeResList.add(nodeResult);
        }
    }

    /**
     * 区域得分 应用界限最大/最小值
     */
    private BigDecimal getAreaScoreInLimit(BigDecimal areaScore, DynamicObject area) {
        // 区域得分上限
        BigDecimal maxAreaScore = area.getBigDecimal("maxareascore");
        // The upper bound is checked first, so a score equal to the maximum returns the maximum,
        // and if the minimum exceeded the maximum a high score would still get the maximum.
        // Example with max 10 and min -5: 12 gives 10, -7 gives -5, and 3 stays 3.
        if (areaScore.compareTo(maxAreaScore) >= 0) {
            return maxAreaScore;
        }
        // 区域得分下限
        BigDecimal minAreaScore = area.getBigDecimal("minareascore");
        if (minAreaScore.compareTo(areaScore) >= 0) {
            return minAreaScore;
        }
        return areaScore;
    }

    /**
     * 考核项目方案得分范围过滤
     */
    private BigDecimal getFormScoreInLimit(BigDecimal formScore, DynamicObject assessForm) {
        // Chooses bounds from the form's evasumlimit setting; any value other than the three
        // handled returns the score unchanged.
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(assessForm.getString("evasumlimit"));
        BigDecimal maxScore;
        BigDecimal minScore;
        if (evaSumLimit == EvaSumLimit.NOT_LIMIT) {
            // 不限制（取绩效方案的计分维度的最大最小值 + 加减分最大最小值之和）
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            // 引入考核区域 加减分区域
            DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
            // Plus/minus area rows are those whose areareg primary key equals the plus/minus area
            // constant.
            List<DynamicObject> plusMinusList = areaEntry.stream()
                    .filter(entry -> AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(entry.getDynamicObject("areareg")
                            .getPkValue()))
                    .collect(Collectors.toList());
            // Example: a score system from 0 to 100 with one plus/minus area whose pluslimit is 10
            // and minuslimit is -5 gives bounds of -5 to 110.
            maxScore = scoresystem.getBigDecimal("maxscore");
            minScore = scoresystem.getBigDecimal("minscore");
            if (CollectionUtils.isNotEmpty(plusMinusList)) {
                // 累加各加减分区域的加分上限和减分下限
                for (DynamicObject plusMinusDy : plusMinusList) {
                    Long areaConf = plusMinusDy.getLong("areaconf");
                    // Each plus/minus area loads its configuration by its areaconf id, so this
                    // makes one query per such area.
                    DynamicObject plusMinusConfigDy = new AssessRuleDomainService().queryPlusMinusConfigByPk(areaConf);
                    maxScore = maxScore.add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                    minScore = minScore.add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                }
            }
        } else if (evaSumLimit == EvaSumLimit.SUM_LIMIT) {
            // 考核项目级最大最小值
            maxScore = assessForm.getBigDecimal("scoresystem.maxscore");
            minScore = assessForm.getBigDecimal("scoresystem.minscore");
        } else if (evaSumLimit == EvaSumLimit.APPOINT_SUM_LIMIT) {
            // 指定最大最小值
            maxScore = assessForm.getBigDecimal("limitmaxscore");
            minScore = assessForm.getBigDecimal("limitminscore");
        } else {
            return formScore;
        }

        // Same order as getAreaScoreInLimit: maximum first, then minimum, and a value equal to a
        // bound returns that bound.
        if (formScore.compareTo(maxScore) >= 0) {
            return maxScore;
        }
        if (minScore.compareTo(formScore) >= 0) {
            return minScore;
        }
        return formScore;
    }

    /**
     * Aggregates the process's node SONT values into the object's total ATCS, picks a level,
     * copies both into the derived score fields and saves the object once.
     */
    private void calcFormResult(Long ruProcId, DynamicObject actEvalObj, DynamicObject assessForm, Map<Long,
            BigDecimal> nodeWeightMap) {

        // Reads the saved node results of every node in the process, including the one
        // recalculated just before.
        DynamicObject[] nodeResults = new ObjNodeResEntityService().queryNodeResByProcId(ruProcId);
        BigDecimal atcs = BigDecimal.ZERO;

        // 按节点权重汇总各节点结果sont
        for (DynamicObject nodeResult : nodeResults) {
            // Node weight is a percentage, and a node missing from the map counts as zero.
            // Example: SONT 80 at weight 70 and SONT 90 at weight 30 give 56.000000 + 27.000000 =
            // 83.000000.
            atcs = atcs.add(nodeResult.getBigDecimal(AssessScoreAbbrEnum.SONT.getCode())
                    .multiply(nodeWeightMap.get(nodeResult.getLong("flowrunode")) == null ? new BigDecimal("0.0") :
                            nodeWeightMap.get(nodeResult.getLong("flowrunode")))
                    .divide(new BigDecimal(100), 6, RoundingMode.HALF_UP));
        }
        // 原始方案计分维度
        Long scoreSystemIdByForm = assessForm.getLong("scoresystem.id");
        // 原始方案性能等级
        Long perfLevelIdForm = assessForm.getLong("sumperflevel.id");
        // The weighted total goes through the same form-level clamp as each node's SONT.
        atcs = getFormScoreInLimit(atcs, assessForm);

        String level = "";
        // Level sources are tried in order: the latest summary record of the process's level
        // tasks, then the latest record of the process. Only when both give an empty string is the
        // level computed from the clamped total by the assessment rule.
        List<Long> taskIdList = new FlowRunSupDomainService().queryLevelTask(ruProcId);
        // 取最新的一条汇总记录
        if (taskIdList.size() > 0) {
            level = new ObjSumAreaRecordEntityService().queryLastRecordByTaskId(taskIdList);
        }
        if (StringUtils.isEmpty(level)) {
            // 按照流程实例，查询最新的一条汇总记录
            level = new ObjSumAreaRecordEntityService().queryLastRecordByProc(ruProcId);
        }
        if (StringUtils.isEmpty(level)) {
            level = new AssessRuleDomainService().calculateLevel(assessForm, atcs);
        }
        // 原始考核总分
        actEvalObj.set(AssessScoreAbbrEnum.ATCS.getCode(), atcs);
        // 原始考核总等级
        actEvalObj.set(AssessScoreAbbrEnum.ATCL.getCode(), level);
        // 待考核总分 = 原始考核总分
        actEvalObj.set(AssessScoreAbbrEnum.SOAT.getCode(), atcs);
        // 待考核总等级
        actEvalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
        // 待考核分来源 = 原始考核总分
        actEvalObj.set("soatsource", AssessScoreAbbrEnum.ATCS.getCode());
        // 最终考核总分 = 待考核总分
        actEvalObj.set(AssessScoreAbbrEnum.SOAC.getCode(), atcs);
        // 最终考核总等级
        actEvalObj.set(AssessScoreAbbrEnum.LOAC.getCode(), level);

        // 历史评估得分
        String numAccuracy = assessForm.getString("numaccuracy");
        // ATCS, SOAT and SOAC keep the 6-place total, while SOP and FSOP are rounded to
        // numaccuracy places with the rounding mode ScalaTypeEnum gives for scaletype. Under
        // half-up at 2 places, 83.456789 becomes 83.46. numaccuracy must parse as an integer, or
        // parseInt throws before anything is saved.
        String scaleType = assessForm.getString("scaletype");
        // 按方案的精度和舍入方式取值
        BigDecimal sop = atcs.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
        actEvalObj.set(AssessScoreAbbrEnum.SOP.getCode(), sop);
        actEvalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
        // The source fields name the field each value was copied from: SOAT from ATCS, SOP from
        // SOAC and FSOP from SOP.
        actEvalObj.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());
        // 最终历史评估得分 = 历史评估得分
        actEvalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), sop);
        actEvalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
        actEvalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
        // 最终历史评估得分的计分维度 = 原始计分维度
        actEvalObj.set("fsopscoresystem", scoreSystemIdByForm);
        // 最终历史评估得分的性能等级 = 原始性能等级
        actEvalObj.set("floplevel", perfLevelIdForm);
        // Modifier and time are stamped just before the single save that persists every field set
        // above.
        actEvalObj.set("modifier", UserServiceHelper.getCurrentUserId());
        actEvalObj.set("modifytime", new Date());
        new ActivityEvaluationObjectEntityService().saveOne(actEvalObj);
    }

    /**
     * Marks the given objects that have bundles as in calculation, queues one refresh per node-and-task bundle on
     * the shared pool and returns without waiting, so scores may not be updated yet when the call
     * returns. An empty id list, or no bundles found, returns before any flag is set.
     */
    public void refreshScoreOnImportInd(List<Long> actEvalObjIdList) {

        if (CollectionUtils.isEmpty(actEvalObjIdList)) {
            return;
        }
        List<RuNodeTaskBo> ruNodeTaskBoList = new FlowAssistDomainService().getRuNodeAndTask(actEvalObjIdList);
        if (CollectionUtils.isEmpty(ruNodeTaskBoList)) {
            return;
        }
        // 更新考核对象刷新标记
        updateRefreshMark(ruNodeTaskBoList.stream().map(RuNodeTaskBo::getEvaObj).distinct()
                .collect(Collectors.toList()), true);
        for (RuNodeTaskBo ruNodeTaskBo : ruNodeTaskBoList) {
            // Each task clears its own object's flag after refreshScore, whether refreshScore
            // finished or threw; an exception is only logged.
            THREAD_POOL.execute(() -> {
                try {
                    refreshScore(ruNodeTaskBo);
                } catch (Exception e) {
                    LOG.error("refreshScore error: evaObjId[{}], ruProcId[{}]",
                            ruNodeTaskBo.getEvaObj(), ruNodeTaskBo.getRuProc(), e);
                }
                Long evaObj = ruNodeTaskBo.getEvaObj();
                // 关闭当前考核对象刷新标记
                updateRefreshMark(Collections.singletonList(evaObj), false);
            });
        }
    }

    /**
     * Sets isincalc on every loaded object and saves them all in one batch.
     */
    private void updateRefreshMark(List<Long> actEvalObjIdList, boolean isInCalc) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryByObjIds(actEvalObjIdList);
        for (DynamicObject obj : objs) {
            obj.set("isincalc", isInCalc);
        }
        new ActivityEvaluationObjectEntityService().save(objs);
    }

    /**
     * Collects the task ids of evaluate-score and batch-adjust nodes. It refreshes evaluation
     * records first, so the recalculation sees them, then recalculates finished scoring nodes in
     * list order and updates batch-adjust records last.
     */
    private void refreshScore(RuNodeTaskBo ruNodeTaskBo) {
        List<RuNodeBo> ruNodeBoList = ruNodeTaskBo.getNodeBoList();
        List<Long> evalTaskIdList = new ArrayList<>();
        List<Long> adjustTaskIdList = new ArrayList<>();
        for (RuNodeBo ruNodeBo : ruNodeBoList) {
            Long nodeType = ruNodeBo.getNodeType();
            List<Long> ruTaskIdList = ruNodeBo.getRuTaskIdList();
            // Nodes without run tasks add no ids.
            if (CollectionUtils.isNotEmpty(ruTaskIdList)) {
                if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)) {
                    evalTaskIdList.addAll(ruTaskIdList);
                } else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                    adjustTaskIdList.addAll(ruTaskIdList);
                }
            }
        }
        if (evalTaskIdList.size() > 0) {
            LOG.info("evalTaskIdList id:{}", evalTaskIdList.toString());
            new ActEvalObjDetailDomainService().updateEvalRecordEvaluation(evalTaskIdList);
        }

        for (int i = 0; i < ruNodeBoList.size(); i++) {
            RuNodeBo ruNodeBo = ruNodeBoList.get(i);
            Long nodeType = ruNodeBo.getNodeType();
            if (FlowRuNodeStatusEnum.FINISHED == ruNodeBo.getNodeStatus()
                && (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)
                || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType))) {
                // List position decides the calculation: a finished scoring node that is last, or
                // directly followed by a batch-adjust node, gets the full process result; other
                // finished scoring nodes get only a node result. Example: [evaluate, evaluate,
                // adjust] gives a node result for the first and a process result for the second.
                if (i == ruNodeBoList.size() - 1 ||
                        NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(ruNodeBoList.get(i + 1).getNodeType())) {
                    calcRuProcResult(ruNodeBo.getRuNodeId(), ruNodeTaskBo.getRuProc(), ruNodeTaskBo.getEvaObj());
                } else {
                    calcRuNodeResult(ruNodeBo.getRuNodeId(), ruNodeTaskBo.getEvaObj());
                }
            }
        }
        // Batch-adjust records are updated only after every score has been recalculated.
        if (adjustTaskIdList.size() > 0) {
            LOG.info("adjustTaskIdList id:{}", adjustTaskIdList.toString());
            new ActEvalObjDetailDomainService().updateEvalRecordBatchAdjust(adjustTaskIdList);
        }
    }
}
