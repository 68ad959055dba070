/*
 * Works out evaluation settings for one evaluated object in an assessment activity: the summary
 * limit its assessment form applies, whether it has only self-defined areas, and the highest and
 * lowest total score it can reach. Reads run from the evaluated object to its activity, then to
 * the assessment form, the score system, the performance workflow, and the area configurations and
 * instances named in the object's area entries. The score range depends on both the form's summary
 * limit and its score calculation way. A private helper also rebuilds a flow task's summary-area
 * records by copying given records and replacing the stored ones for that task.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

public class ActEvalObjDetailDomainService {

    /**
     * Maps an area register id to the entity service that stores that area's records; only the
     * entry for AssessRuleConstants.SUM_AREA_PK is read here, to create, delete and save
     * summary-area records.
     */
    private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;

    /**
     * Names of the fields copied one by one from each source summary-area record into its new copy
     * in genNewSumAreaRecord.
     */
    private static String[] SYNC_FIELDS;

    /**
     * 获取评估汇总限制
     */
    public EvaSumLimit requireEvaSumLimit(Long assessFormId) {

        // Only the evasumlimit column is needed; the form is read by primary key, so at most one
        // row matches.
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne(" evasumlimit , id ",new QFilter[]{assessFormFilter});
        String evasumlimitStr = assessForm.getString("evasumlimit");
        // An empty setting means the form sets no summary limit, and callers get null instead of
        // an enum value.
        if(HRStringUtils.isEmpty(evasumlimitStr)){
            return null;
        }
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
        return evaSumLimit;
    }


    /**
     * Returns true when the workflow has no visible target-formulation node, or when none of the
     * object's area entries is a normal indicator area or a plus/minus area; any one such entry
     * makes it false.
     */
    public boolean isOnlySelfDefineArea(Long actEvalObjId){
        QFilter actEvalObjFilter = new QFilter("id","=",actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf",new QFilter[]{actEvalObjFilter});
        // The activity is loaded in full only to reach the performance workflow it points to.
        DynamicObject activityDy = new AssessActivityApplicationService().queryOne(actEvalObj.getLong("activity.id"));
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        boolean isHasTargetFormulate = isHasTargetFormulate(perfWorkFlowId);
        // Without a visible target-formulation step the area entries are not checked at all.
        if(!isHasTargetFormulate){
            return Boolean.TRUE;
        }
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        for(DynamicObject area:areaEntry){
            Long areaRegId = area.getLong("areareg.id");
            if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)){
                return Boolean.FALSE;
            }else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Scans the workflow's node entries for the target-formulation node and returns that entry's
     * isshow flag; if no entry holds that node, the result is false.
     */
    public boolean isHasTargetFormulate(Long perfworkflowId){
        QFilter filter = new QFilter("id", "=", perfworkflowId);
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(filter);
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        for (DynamicObject dy: nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            // The first matching entry decides the result, so a duplicate entry for the same node
            // further down is never read.
            if(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().longValue() == node){
                return dy.getBoolean("isshow");
            }
        }
        return Boolean.FALSE;
    }


    /**
     * 获取非自定义考核项；自定义考核项本身就按等级套定义，无需归集
     * 最大总得分=所有考核项的最大总得分总和
     * 最小总得分=所有加减项的最小总得分总和
     */
    public Map<String,BigDecimal> getScoreRangeMap(Long actEvalObjId){
        // Result holds two keys, "maxscore" and "minscore"; both are always put, even when the
        // form has no summary limit.
        Map<String,BigDecimal> scoreRangeMap= new HashMap<>(16);
        BigDecimal maxScore = BigDecimal.ZERO;
        // Starts at zero but is replaced by the score system's minimum below when a score system
        // is found, so plus/minus minimums are added on top of that value.
        BigDecimal minScore = BigDecimal.ZERO;

        QFilter actEvalObjFilter = new QFilter("id","=",actEvalObjId);
        String selectProperties = "activity, areaentry.areareg, areaentry.areains, areaentry.areaconf";
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne(selectProperties, new QFilter[]{actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter = new QFilter("id","=",activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id","=",assessFormId);
        String assessFormProperty = "scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel";
        DynamicObject assessForm = new AssessFormEntityService().queryOne(assessFormProperty,new QFilter[]{assessFormFilter});
        String evalWayStr = assessForm.getString("evalway");
        EvalWayEnum.getEvalWay(evalWayStr);
        String scoreCalcWayStr = assessForm.getString("scorecalcway");// 分数计算方式
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        if(scoreSystemDy != null) {
             // A missing maxscore or minscore on the score system counts as zero.
             maxSysScore = scoreSystemDy.getBigDecimal("maxscore")==null?BigDecimal.ZERO:scoreSystemDy.getBigDecimal("maxscore");
             minScore = scoreSystemDy.getBigDecimal("minscore")==null?BigDecimal.ZERO:scoreSystemDy.getBigDecimal("minscore");
        }
        String evasumlimitStr = assessForm.getString("evasumlimit");
        // With no summary limit set, maxscore stays zero and minscore stays the score system's
        // minimum.
        if(HRStringUtils.isNotEmpty(evasumlimitStr)){
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            // 1.首先从考核评估项中取，无则取考核方案里设置的值
            DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
            // These lists collect configuration ids from the area entries, then the instance ids
            // of the entries whose configuration takes part.
            List<Long> genAreaConfIdList = new ArrayList<>(10);
            List<Long> genAreaInsIdList = new ArrayList<>(10);
            List<Long> addSubAreaConfIdList = new ArrayList<>(10);
            List<Long> addSubAreaInsIdList = new ArrayList<>(10);
            switch (evaSumLimit){
                // No limit: the maximum is the sum over participating normal indicator areas plus
                // the sum of participating plus/minus maximums, and the minimum is the score
                // system minimum plus the sum of plus/minus minimums.
                case NOT_LIMIT:
                    for(DynamicObject area:areaEntry){
                        Long areaRegId = area.getLong("areareg.id");
                        Long areaConfId = area.getLong("areaconf");// 取配置上的id
                        if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)){
                            genAreaConfIdList.add(areaConfId);
                        }else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
                            addSubAreaConfIdList.add(areaConfId);
                        }
                    }
                    if(!genAreaConfIdList.isEmpty()){
                        QFilter genAreaConfFilter = new QFilter("id","in",genAreaConfIdList);
                        String genAreaConfProp = "id, isalloweval, ispartin, areascore, weight";
                        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray(genAreaConfProp,new QFilter[]{genAreaConfFilter});
                        // A normal indicator area counts only when its configuration has both
                        // isalloweval and ispartin set.
                        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(obj -> {return obj.getBoolean("isalloweval") && obj.getBoolean("ispartin");}).map(obj -> {return obj.getLong("id");}).collect(Collectors.toList());
                        // If areas exist but none take part, maxScore stays zero here rather than
                        // falling back to the score system maximum.
                        if(partinGenAreaConfIdList!=null && !partinGenAreaConfIdList.isEmpty()){
                            // Entries are matched back by configuration id, so every entry sharing
                            // a participating configuration contributes its instance.
                            genAreaInsIdList = areaEntry.stream().filter(obj -> {
                                return partinGenAreaConfIdList.contains(obj.getLong("areaconf"));
                            }).map(obj -> {
                                return obj.getLong("areains");
                            }).collect(Collectors.toList());
                            QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
                            String genAreaInsPro = "areaweight, areascore, entryentity, entryentity.weight";
                            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().query(genAreaInsPro, new QFilter[]{genAreaFilter});
                            // 最大总得分=所有非自定义考核项的本项考核分值得分最大值总和；
                            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                                // Under SUM each area adds its own area score; under WEIGHT and
                                // AVG_WEIGHT each area adds its weight's share of the score system
                                // maximum; any other calculation way adds nothing.
                                if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
                                    BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                    maxScore = maxScore.add(areaScore);
                                } else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT || scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT) {
                                    BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");// 权重为百分数，此处需要转化为小数
                                    // Example: weights 30 and 70 with a score system maximum of
                                    // 100 give 0.3000000000 × 100 + 0.7000000000 × 100 = 100; the
                                    // quotient keeps ten decimals, rounded half up.
                                    BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10, RoundingMode.HALF_UP);
                                    BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                    maxScore = maxScore.add(areaScore);
                                }
                            }
                        }
                    }else{
                        // 如果没有选择非自定义考核项，则最大总得分=评分体系的最大分
                        maxScore = maxSysScore;
                    }
                    // The plus/minus configurations are queried even when the entries name none.
                    QFilter addSubAreaConfFilter = new QFilter("id","in",addSubAreaConfIdList);
                    String addSubAreaConfProp = "id, ispartin";
                    DynamicObject[] addSubAreaConfObjs = new PlusMinusConfigEntityService().queryOriginalArray(addSubAreaConfProp,new QFilter[]{addSubAreaConfFilter});
                    if(addSubAreaConfObjs!=null && addSubAreaConfObjs.length> 0){
                        // Plus/minus areas count only when their configuration has ispartin set;
                        // isalloweval is not checked for them.
                        List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream().filter(obj -> {return obj.getBoolean("ispartin");}).map(obj -> {return obj.getLong("id");}).collect(Collectors.toList());
                        if(partinASAreaConfIdList!=null && !partinASAreaConfIdList.isEmpty()){
                            addSubAreaInsIdList = areaEntry.stream().filter(obj -> {return partinASAreaConfIdList.contains(obj.getLong("areaconf"));}).map(obj ->{return obj.getLong("areains");}).collect(Collectors.toList());
                            QFilter addSubAreaFilter = new QFilter("id","in",addSubAreaInsIdList);
                            String addSubAreaInsPro = "minareascore, maxareascore, ispartin";
                            DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray(addSubAreaInsPro,new QFilter[]{addSubAreaFilter});
                            //最大总得分=所有非自定义考核项的本项考核分值得分最大值总和 + 所有加减项的最大值总和
                            //最小总得分=所有加减项的最小总得分总和
                            for(DynamicObject addSubAreaIns:addSubAreaInsObjs){
                                BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                                maxScore = maxScore.add(maxAreaScore);
                                BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                                minScore = minScore.add(minAreaScore);
                            }
                        }
                    }
                    break;
                // Limit on the sum: plus/minus areas are left out, so the maximum comes from
                // normal indicator areas alone and the minimum stays the score system minimum.
                case SUM_LIMIT:
                    for(DynamicObject area:areaEntry){
                        Long areaRegId = area.getLong("areareg.id");
                        Long areaConfId = area.getLong("areaconf");// 取配置上的id
                        if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)){
                            genAreaConfIdList.add(areaConfId);
                        }
                    }
                    if(!genAreaConfIdList.isEmpty()){
                        QFilter genAreaConfFilter = new QFilter("id","in",genAreaConfIdList);
                        String genAreaConfProp = "id, isalloweval, ispartin, areascore, weight";
                        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray(genAreaConfProp,new QFilter[]{genAreaConfFilter});
                        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(obj -> {return obj.getBoolean("isalloweval") && obj.getBoolean("ispartin");}).map(obj -> {return obj.getLong("id");}).collect(Collectors.toList());
                        if(partinGenAreaConfIdList!=null && !partinGenAreaConfIdList.isEmpty()){
                            // As in the no-limit case, entries are selected by participating
                            // configuration id and their instance ids are queried.
                            genAreaInsIdList = areaEntry.stream().filter(obj -> {return partinGenAreaConfIdList.contains(obj.getLong("areaconf"));}).map(obj -> {return obj.getLong("areains");}).collect(Collectors.toList());
                            QFilter genAreaFilter = new QFilter("id","in",genAreaInsIdList);
                            String genAreaInsPro = "areaweight, areascore, entryentity, entryentity.weight";
                            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().query(genAreaInsPro,new QFilter[]{genAreaFilter});
                            // 最大总得分=所有非自定义考核项的本项考核分值得分最大值总和；
                            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                                if(scoreCalcWay == ScoreCalcWayEnum.SUM){
                                    BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                    maxScore = maxScore.add(areaScore);
                                }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT || scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT){
                                    BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");// 权重为百分数，此处需要转化为小数
                                    BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10, RoundingMode.HALF_UP);
                                    BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                    maxScore = maxScore.add(areaScore);
                                }
                            }
                        }
                    }else{
                        // No normal indicator area on the object, so the maximum falls back to the
                        // score system maximum.
                        maxScore = maxSysScore;
                    }
                    break;
                case APPOINT_SUM_LIMIT:
                    // An appointed limit takes both bounds straight from the form, with a missing
                    // value read as zero, and ignores the area entries and the score system
                    // minimum.
                    maxScore = assessForm.getBigDecimal("limitmaxscore")==null?BigDecimal.ZERO:assessForm.getBigDecimal("limitmaxscore");
                    minScore = assessForm.getBigDecimal("limitminscore")==null?BigDecimal.ZERO:assessForm.getBigDecimal("limitminscore");
                    break;
                default:
                    // Any other limit value keeps the score system minimum and uses the score
                    // system maximum.
                    maxScore = maxSysScore;
            }
        }
        scoreRangeMap.put("maxscore",maxScore);
        scoreRangeMap.put("minscore",minScore);
        return scoreRangeMap;
    }

    /**
     * 查询具体评估对象的配置实例id，转为map
     * @return key: areaReg.id value: areaInsIds
     */
    private Map<Long,List<Long>> queryEvalObjAreaEntry2Map(Long actEvalObjId){
        // Groups the object's area instance ids by area register id, in the order the rows are
        // returned; a register id seen twice gets both instances in one list.
        QFilter filter = new QFilter("id","=",actEvalObjId);
        DynamicObject[] actObjAreaEntryArr = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,areaentry.areareg.id,areaentry.areains",new QFilter[]{filter});
        Map<Long,List<Long>> listMap = new HashMap<>(16);
        if(actObjAreaEntryArr!=null){
            for(DynamicObject actObjAreaEntry:actObjAreaEntryArr){
                if(actObjAreaEntry!=null){
                    long areaRegId = actObjAreaEntry.getLong("areaentry.areareg.id");
                    long areaIns = actObjAreaEntry.getLong("areaentry.areains");
                    // Reuses the list already stored for this register id, so putting it back only
                    // changes the map the first time the id appears.
                    List<Long> areaInsList = listMap.get(areaRegId)==null? new ArrayList<>(10) : listMap.get(areaRegId);
                    areaInsList.add(areaIns);
                    listMap.put(areaRegId,areaInsList);
                }
            }
        }
        return listMap;
    }

    /**
     * Rejects a null argument with a KDBizException whose message names the parameter, e.g.
     * "taskEvalBo param can not be null".
     */
    private void judgeObjNotNull(Object obj, String paramName) {
        if (obj == null) {
            String msg = String.format("%s param can not be null", paramName);
            throw new KDBizException(msg);
        }
    }

    /**
     *  当为总分的时候，需要平铺得到总分区域记录的改动
     * @param taskAreaRecordMap 各区域的记录实体类
     * @param taskEvalBo 任务评估信息
     */
    private void genNewSumAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // A null map means nothing to copy, and the task's stored records are left untouched.
        if(taskAreaRecordMap == null){
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.SUM_AREA_PK);
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
            // Each non-null source record becomes a new empty record that is tied to the task's
            // process, node and role and gets the SYNC_FIELDS values; null entries in the array
            // are skipped.
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // One Date is shared so that createtime and modifytime of a copy are exactly
                    // equal.
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);
                    for (String field : SYNC_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    saveDyList.add(newDynamicObj);

                }
            }
        }
        // Stored records are replaced only when at least one copy was built; with no source
        // records the old ones stay.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];

            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());

            // All summary-area records of this flow task are deleted before the copies are saved,
            // so the task ends up with exactly the new set instead of old and new side by side.
            entityService.deleteByFilter(new QFilter[]{filter});

            entityService.save(saveDyListArray);
        }

    }

}
