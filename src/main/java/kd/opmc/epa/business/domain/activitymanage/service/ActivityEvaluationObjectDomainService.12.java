/*
 * Computes per-evaluation-object totals and consistency checks over the area entries registered as
 * the normal indicator area (AreaRegEnum.NORM_INDCTR_AREA). Most methods take the same path:
 * filter each object's "areaentry" rows by "areareg.id", collect their "areains" ids, look those
 * ids up in an area-instance map, and then sum a BigDecimal field on the area instances or on
 * their "entryentity" indicator rows. The area-instance map is either passed in or built by
 * queryEvaluationAreaInstance. Results are maps keyed by the evaluation object's "id", and objects
 * that are not flagged get no key. The update methods recompute "assweight" and "assscore" from
 * these sums and write the objects back.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;

/**
 * Has no fields; each method creates the entity and domain services it calls, so results depend
 * only on the arguments and the data those services return.
 */
public class ActivityEvaluationObjectDomainService {
    
    /**
     * 查找每个考核对象对应的一般类指标分组权重和
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return
     */
    public Map<Long, BigDecimal> getNormalAreaWeightSumMap(DynamicObject[] evalObjs,
        Map<Long, DynamicObject> areaInstanceMap) {
        // Stays empty when there are no area instances, so callers must treat a missing key as "no
        // weight" rather than as zero.
        Map<Long, BigDecimal> weightScoreMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return weightScoreMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // Collecting into a Set means an area instance listed twice on one object is counted
            // once.
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                // Ids absent from the map add null here; the nonNull filter below drops them, so
                // they count as zero weight.
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            // Sums "areaweight" on the area instances themselves, not on their indicator rows; for
            // example, areas weighted 30 and 70 give 100 for that object.
            BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("areaweight")).reduce(BigDecimal.ZERO, BigDecimal::add);
            weightScoreMap.put(evalObj.getLong("id"), reduce);
        }
        return weightScoreMap;
    }
    
    /**
     * 查询所有一般类的指标信息并求和
     * 
     * @param evalObjs
     * @param target 指标tag字段
     * @return
     */
    private Map<Long, BigDecimal> getSumScoreMap(DynamicObject[] evalObjs, String target) {
        Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);
        // Area instances are queried once for the whole batch rather than once per object.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return sumScoreMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // Flattens every indicator row of every normal area for the object, so the sum spans
            // areas; for example, rows of 10 and 20 in one area and 15 in another give 45.
            List<DynamicObject> allNormIndicator = areaInstList.stream()
                .flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
            // Sums "target" on each indicator row with no node-index filter, unlike getSumScore,
            // which only counts rows added up to the current flow node.
            BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            sumScoreMap.put(evalObj.getLong("id"), reduce);
        }
        return sumScoreMap;
    }
    
    /**
     * Flags an object when one of its forced-control normal areas has zero "target" while the
     * object's total over all normal areas is positive and differs from limit. Only true values
     * are stored, so callers test for the key's presence.
     */
    public Map<Long, Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limit) {
        Map<Long, Boolean> isZeroMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return isZeroMap;
        }
        // Gathers config ids from every object first so the normal configs are fetched in one
        // query for the whole batch.
        Set<Long> areaConfIdAll = new HashSet<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toSet());
            areaConfIdAll.addAll(areaConfIds);
        }
        
        DynamicObject[] normalConfigAll = new AssessFormDomainService().queryNormalConfigByIds(areaConfIdAll);
        // Collectors.toMap throws IllegalStateException if the query returns two configs with the
        // same id.
        Map<Long, DynamicObject> normalConfigMap = Arrays.stream(normalConfigAll).collect(Collectors.toMap(nc -> nc.getLong("id"), nc -> nc));
        
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toSet());
            // Maps each area instance to its config; unlike the Sets above, toMap throws if the
            // same "areains" appears on two normal rows of one object.
            Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                    .collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
            List<DynamicObject> normalConfigList = new ArrayList<>(10);
            for (Long areaConfigId : areaConfIds) {
                // Config ids that the query did not return are skipped, so an area without a
                // loaded config can never be flagged.
                if (null != normalConfigMap.get(areaConfigId)) {
                    normalConfigList.add(normalConfigMap.get(areaConfigId));
                }
            }

            
            DynamicObject[] normalConfigs = normalConfigList.toArray(new DynamicObject[0]);
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // The total is the sum of "target" across the object's normal area instances, computed
            // once and reused for every area in the check below.
            BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
            areaInstList.forEach(areaInst->{
                // Finds the config for this area by going from the area instance id, through
                // areaInsConfIdMaps, to the config id.
                DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"),areaInsConfIdMaps.get(areaInst.getLong("id"))))
                        .findFirst().orElse(null);
                if(dynamicObject!=null&&dynamicObject.getBoolean("isforcedcontrol")){
                    BigDecimal areaWeight = areaInst.getBigDecimal(target);
                    // With limit 100: weights 0 and 60 give a total of 60, which is positive and
                    // not 100, so the object is flagged. Weights 0 and 100 match the limit and are
                    // not flagged. All zeros give a total of 0 and are not flagged.
                    if(BigDecimal.ZERO.compareTo(areaWeight) == 0 && BigDecimal.ZERO.compareTo(reduce) < 0 && 0 !=  limit.compareTo(reduce)){
                        isZeroMap.put(evalObj.getLong("id"), true); 
                    }
                }
            });
        }
        return isZeroMap;
    }
    
    
    /**
     * 检查区域内指标权重增加校验
     * @param evalObjs
     * @param target
     * @return
     */
    public Map<Long, Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limitMaxRatioBD) {
        Map<Long, Boolean> isZeroMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return isZeroMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                            .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toSet());
            Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                    .collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
            
            // This query runs once per evaluation object, inside the loop.
            DynamicObject[] normalConfigs = new AssessFormDomainService().queryNormalConfigByIds(areaConfIds);
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
            areaInstList.forEach(areaInst->{
                DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"),areaInsConfIdMaps.get(areaInst.getLong("id"))))
                        .findFirst().orElse(null);
                if(dynamicObject!=null&&dynamicObject.getBoolean("isforcedcontrol")){
                    BigDecimal areaWeight = areaInst.getBigDecimal(target);
                    //当前区域权重为0且整体权重在0到100之间,或者整体权重超过最大占比
                    if((BigDecimal.ZERO.compareTo(areaWeight) == 0 && BigDecimal.ZERO.compareTo(reduce) < 0) && (0 <  (new BigDecimal(100)).compareTo(reduce)) || ((limitMaxRatioBD).compareTo(reduce) < 0) ){
                        isZeroMap.put(evalObj.getLong("id"), true); 
                    }
                }
            });
        }
        return isZeroMap;
    }
    
    /**
     * 计算所有一般类指标得分
     * 
     * @param evalObjs
     * @return
     */
    public Map<Long, BigDecimal> getSumIndctrScoreMap(DynamicObject[] evalObjs) {
        // Uses "indctrscore" on the indicator rows, so the result is each object's summed
        // indicator score across all its normal areas.
        return getSumScoreMap(evalObjs, "indctrscore");
    }
    
    /**
     * 根据关键字查询考核对象
     * 
     * @param evalObjectIdList
     */
    public Map<Long, DynamicObject> queryEvalObjectsByIds(List<Long> evalObjectIdList) {
        // Limits the query to the listed ids; the returned map holds only ids that were found.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] evals = new ActivityEvaluationObjectEntityService().query(
            "evalflow,person, assessnode, nodestatus, nodeindex", new QFilter[]{idFilter}, "modifytime desc");
        
        // Rows are keyed by id, so callers look objects up by id rather than relying on the
        // "modifytime desc" order.
        Map<Long, DynamicObject> ret = Arrays.stream(evals).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        return ret;
    }
    
    /**
     * Loads one object, recomputes both fields from its normal areas and saves it. Each of the two
     * getters queries the area instances for the object again.
     */
    public void updateWeightAndIndctrScore(Long objId) {
        DynamicObject obj = new ActivityEvaluationObjectEntityService().loadSingle(objId);
        obj.set("assweight", getAssweight(obj));
        obj.set("assscore", getAssscore(obj));
        new ActivityEvaluationObjectEntityService().updateOne(obj);
    }
    
    /**
     * Reads and writes the objects in one call each, but every object still triggers its own area,
     * flow and assess-form lookups through getAssweight and getAssscore.
     */
    public void batchUpdateWeightAndIndctrScore(List<Long> objIds) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(objIds);
        for (DynamicObject obj : objs) {
            obj.set("assweight", getAssweight(obj));
            obj.set("assscore", getAssscore(obj));
        }
        new ActivityEvaluationObjectEntityService().update(objs);
    }
    
    private BigDecimal getAssweight(DynamicObject evalObj) {
        // Converts the summed indicator weight to a ratio using rounding-mode constant 1
        // (BigDecimal.ROUND_DOWN): 150 becomes 1.50 and 33.333 becomes 0.33.
        return getSumScore(evalObj, "weight").divide(new BigDecimal(100), 2, 1);
    }
    
    /**
     * Builds an "earned/maximum" string, formatting both numbers with the assess form's
     * "numaccuracy" and "scaletype". Integer.parseInt throws if "numaccuracy" is not an integer
     * string.
     */
    private String getAssscore(DynamicObject evalObj) {
        BigDecimal sumIndctrScore = getSumScore(evalObj, "indctrscore");
        DynamicObject activityDy = evalObj.getDynamicObject("activity");
        DynamicObject assessFormDy = new AssessActivityApplicationService().queryAssessFormByActId(activityDy.getLong("id"));
        DynamicObject scoreSystemDy = new ExecuteSchemeDomainService().queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
        String numAccuracy = assessFormDy.getString("numaccuracy");
        String scaleType = assessFormDy.getString("scaletype");
        // 当前分
        String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
        // 总分
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros()
            .toPlainString();
        // With "numaccuracy" "2", a sum of 85.50 and a maximum of 100: stripTrailingZeros gives
        // 85.5 and 1E+2, and toPlainString yields "85.5/100".
        return score + "/" + maxScoreOfSystem;
        
    }
    
    /**
     * Produces the same "earned/maximum" format as getAssscore, but the form, score system and
     * maps come from the caller instead of being queried for this one object.
     */
    private String getAssessScore(DynamicObject evalObj, DynamicObject assessFormDy, DynamicObject scoreSystemDy,
        Map<Long, DynamicObject> areaInstanceMap, Map<Long, DynamicObject> flowRuProcIdDynObjMap) {
        // 当前分
        BigDecimal sumIndctrScore = getNormalIndSumScore(evalObj, areaInstanceMap, flowRuProcIdDynObjMap);
        
        String numAccuracy = assessFormDy.getString("numaccuracy");
        String scaleType = assessFormDy.getString("scaletype");
        String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros()
            .toPlainString();
        return score + "/" + maxScoreOfSystem;

    }
    
    /**
     * 查询所有一般类的指标信息并求和
     * 
     * @param evalObj
     * @param target 指标tag字段
     * @return
     */
    private BigDecimal getSumScore(DynamicObject evalObj, String target) {
        // Queries the area instances for this single object on every call, which is why the batch
        // update issues one query per object.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Collections.singletonList(evalObj));
        DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
        Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
            .map(area -> area.getLong("areains")).collect(Collectors.toSet());
        
        List<DynamicObject> areaInstList = new ArrayList<>();
        areaInstIds.forEach(areaInstId -> {
            areaInstList.add(areaInstanceMap.get(areaInstId));
        });
        
        // Unlike the other sums, an id missing from areaInstanceMap is not filtered out before the
        // flatMap.
        List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream())
            .collect(Collectors.toList());
        Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
        int index = 0;
        // An id of 0 means the object has no formulation flow instance; index then stays 0, and
        // only indicators with "addnodeindex" of 0 or less are counted.
        if (formulateflowinsid != 0L) {
            DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
            index = flowRuProc.getInt("currentnode.index");
        }
        // The lambda needs an effectively final copy of index.
        int finalIndex = index;
        // Only indicators added at or before the flow's current node are counted. If the current
        // node index is 2, rows added at nodes 0, 1 and 2 are summed and a row added at node 3 is
        // skipped.
        BigDecimal reduce =
            allNormIndicator.stream().filter(Objects::nonNull).filter(dy -> dy.getInt("addnodeindex") <= finalIndex)
                .map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
        return reduce;
    }
    
    /**
     * 过滤当前指标分求和结果不等于区域指标分的数据
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return ret:key考核对象id,value 对应的区域id
     */
    public Map<Long, Long> getAreaSumScoreNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        // Uses the caller's areaInstanceMap without querying it.
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // Each area is checked separately. Only one area id is kept per object, so when
            // several areas mismatch, the one visited last overwrites the others.
            areaInstList.forEach(areaInst -> {
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaScore = areaInst.getBigDecimal("areascore");
                // compareTo ignores scale, so 90.0 and 90 count as equal. Indicator scores of 40
                // and 50 against an "areascore" of 100 record this area.
                if (count.compareTo(areaScore) != 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }
    
    /**
     * 过滤当前指标权重求和结果不等于区域指标权重的数据
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return
     */
    public Map<Long, Long> getAreaSumWeightNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // Same per-area check as the score variant, comparing the summed indicator "weight"
            // with "areaweight"; for example, 30 + 30 against 70 records the area.
            areaInstList.forEach(areaInst -> {
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
                if (count.compareTo(areaWeight) != 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }
    
    /**
     * 过滤当前指标求和结果不等于总分数的数据,考核对象->区域
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return
     */
    public Map<Long, Long> getAreaSumNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap,
        String assFormat) {
        // An empty map returns a new empty map before either checker runs, which keeps them from
        // looking up ids in an empty map.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return new HashMap<>(16);
        }
        // Assess format WEIGHTING compares weights; any other format compares scores.
        return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? getAreaSumWeightNotEqMap(evalObjs, areaInstanceMap)
            : getAreaSumScoreNotEqMap(evalObjs, areaInstanceMap);
    }
    
    public DynamicObject[] queryById(String properties, List<Long> actEvaObjId) {
        // Only the columns listed in properties are loaded, so callers must name every field they
        // read later.
        return new ActivityEvaluationObjectEntityService().query(properties, new QFilter[]{new QFilter("id", "in", actEvaObjId)});
    }
    
    /**
     * 根据分组ID查询受评对象
     * 
     * @param indicGroupId
     * @return
     */
    public DynamicObject[] queryEvalObjsByIndicGroupId(long indicGroupId) {
        // Delegates the lookup entirely to the entity service.
        return new ActivityEvaluationObjectEntityService().queryEvalObjsByIndicGroupId(indicGroupId);
    }
    
}
