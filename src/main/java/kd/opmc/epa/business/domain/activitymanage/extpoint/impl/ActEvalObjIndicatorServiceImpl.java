/*
 * Gives rule indicators a share of a total weight of 100, counting only indicators in areas
 * registered as NORM_INDCTR_AREA whose area configuration takes part (ispartin). Each share is 100
 * divided by the indicator count, with the assessment form's numaccuracy and scaletype setting
 * precision and rounding. One indicator then takes the rounding remainder, so the weights add up
 * to exactly 100. averageIndicatorWeight covers one evaluation object with its own loop. The two
 * group-based methods share divideWeight: one covers an indicator group's instances and the other
 * each evaluation object that uses the group.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

public class ActEvalObjIndicatorServiceImpl implements IActEvalObjIndicatorService {

    /**
     * 为评价对象平均分配指标权重
     * step1 为每个指标分配平均权重
     * step2 将剩余权重分配到最后一个区域实例的最后一个指标上
     */
    @Override
    public int averageIndicatorWeight(Long objId) {
        // 查询评价对象信息
        ActivityEvaluationObjectEntityService objService = new ActivityEvaluationObjectEntityService();
        DynamicObject actEvalObj = objService.queryOne(objId);

        // 获取评价方案的id
        Long assessFormId = actEvalObj.getLong("activity.assessform.id");
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryOne(assessFormId);

        // 过滤出评价对象的规章指标区域实例分录
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        // Entries stay in area-entry order, and that order decides which instance later takes the
        // remainder.
        List<DynamicObject> genAreaInsEntry = areaEntry.stream().filter(areaInfo -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))).collect(Collectors.toList());
        List<Long> genAreaInsIds = genAreaInsEntry.stream().map(areaInfo -> areaInfo.getLong("areains")).collect(Collectors.toList());
        if (!genAreaInsIds.isEmpty()) {
            // 找出评价对象上规章指标部分租入的区域实例数
            ObjGenAreaInsEntityService objGenAreaInsService = new ObjGenAreaInsEntityService();
            QFilter genAreaInsFilter = new QFilter("id", "in", genAreaInsIds);
            // Instances whose configuration does not take part are never loaded, so they are
            // neither counted nor changed.
            genAreaInsFilter.and(new QFilter("areaconf.ispartin", "=", Boolean.TRUE));
            DynamicObject[] objGenAreaInsArr = objGenAreaInsService.loadDynamicObjectArray(new QFilter[]{genAreaInsFilter});
            // Keys are primary keys of a query by id, so toMap meets no duplicates.
            Map<Long, DynamicObject> objGenAreaInsMap = Arrays.stream(objGenAreaInsArr).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
            // 找出租入区域实例上的指标
            ObjGenAreaIndicatorEntityService objGenAreaIndicatorService = new ObjGenAreaIndicatorEntityService();
            List<Long> ispartinInsIds = Arrays.stream(objGenAreaInsArr).map(obj -> obj.getLong("id")).collect(Collectors.toList());
            QFilter genIndfilter = new QFilter("instanceid", "in", ispartinInsIds);
            // total counts indicator records linked by instanceid, while the loop below writes the
            // instances' entryentity rows. The remainder step absorbs any gap in the final sum.
            DynamicObject[] genAreaInds = objGenAreaIndicatorService.query(new QFilter[]{genIndfilter});
            int total = genAreaInds.length; // 定义评价对象规章指标个数
            if (total == 0) { // 如果没有指标就终止流程
                return 0;
            }
            String numAccuracy = assessForm.getString("numaccuracy");
            String scaleType = assessForm.getString("scaletype");
            // numaccuracy must parse as an int. Example: total 3 with accuracy 2 rounding down
            // gives 33.33, and rounding up gives 33.34.
            BigDecimal base_weight = new BigDecimal(100).divide(new BigDecimal(total), Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
            BigDecimal remainingWeight = new BigDecimal("100");
            DynamicObject LastObjGenAreaIns = null;
            // Walks ids in area-entry order. Ids dropped by the ispartin filter are missing from
            // the map and are skipped.
            for (Long objGenAreaInsId : genAreaInsIds) {
                DynamicObject objGenAreaIns = objGenAreaInsMap.get(objGenAreaInsId);
                if (ObjectUtils.isEmpty(objGenAreaIns)) {
                    continue;
                }
                DynamicObjectCollection objGenAreaIndCol = objGenAreaIns.getDynamicObjectCollection("entryentity");
                BigDecimal areaWeight = new BigDecimal("0");
                if (!objGenAreaIndCol.isEmpty()) {
                    // After the loop this holds the last instance in entry order that has at least
                    // one indicator.
                    LastObjGenAreaIns = objGenAreaIns;
                    for (DynamicObject objGenAreaInd : objGenAreaIndCol) {
                        objGenAreaInd.set("weight", base_weight);
                        areaWeight = areaWeight.add(base_weight);
                        objGenAreaInd.set("realweight", base_weight);
                        // remainingWeight ends as 100 minus base times entries written. With 33.33
                        // × 3 it is 0.01, and with 33.34 × 3 it is -0.02.
                        remainingWeight = remainingWeight.subtract(base_weight);
                    }
                    objGenAreaIns.set("areaweight", areaWeight);
                }

            }
            Object[] uptObjGenAreaInsArr;
            if (LastObjGenAreaIns != null) {
                // 将剩余的权重分配在最后一个区域实例内序号最大的指标上
                DynamicObjectCollection objGenAreaIndCol = LastObjGenAreaIns.getDynamicObjectCollection("entryentity");
                // The remainder goes to the entry with the largest seq, which need not be the last
                // entry in the collection.
                Optional<DynamicObject> objGenAreaIndOptional = objGenAreaIndCol.stream().max(Comparator.comparingInt(obj -> obj.getInt("seq")));
                if (objGenAreaIndOptional.isPresent()) {
                    DynamicObject objGenAreaInd = objGenAreaIndOptional.get();
                    // Example: 33.33 + 0.01 = 33.34. areaweight rises by the same 0.01 so it still
                    // equals the sum of its entries.
                    BigDecimal weight = base_weight.add(remainingWeight);
                    BigDecimal areaWeight = LastObjGenAreaIns.getBigDecimal("areaweight");
                    LastObjGenAreaIns.set("areaweight", areaWeight.add(remainingWeight));
                    objGenAreaInd.set("weight", weight);
                    objGenAreaInd.set("realweight", weight);
                }
            }
            // All loaded instances are written, including those with no entries. The count the
            // update returns is passed back to the caller.
            uptObjGenAreaInsArr = objGenAreaInsService.update(objGenAreaInsArr);
            return uptObjGenAreaInsArr.length;
        }
        return 0;


    }

    /**
     * 更新同一个指标组的租入评价指标
     */
    @Override
    public int updateIndicatorGroupAvgWeight(Long indicatorGroupId) {
        // 获取指标组
        DynamicObject indicGroup = new IndicatorGroupEntityService().queryOne(indicatorGroupId);
        // 查询方案
        long assessFormId = indicGroup.getLong("activity.assessform.id");
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessForm = assessFormEntityService.queryOne(assessFormId);

        // 找出方案的规章租入配置,非租入的规章区域不能纳入分配权重
        // 分录过滤评价方案区域配置
        List<Long> areaConfIds = assessForm.getDynamicObjectCollection("areaconfentry").stream()
                .filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf"))
                .collect(Collectors.toList());
        // 查找出评价方案规章指标区域配置信息
        NormalConfigEntityService normalConfigEntityService = new NormalConfigEntityService();
        // Loads the form's rule-indicator area configurations and keeps the ids that do not take
        // part. This is an exclusion list, so group rows whose areaconf is not among them still
        // count.
        DynamicObject[] dynamicObjects = normalConfigEntityService.queryOriginalConfByPks(areaConfIds);
        List<Long> notIspartinIds = Arrays.stream(dynamicObjects)
                .filter(area -> !area.getBoolean("ispartin"))
                .map(area -> area.getLong("id"))
                .collect(Collectors.toList());

        // 获取指标组上的指标区域实例
        DynamicObjectCollection entryentity = indicGroup.getDynamicObjectCollection("indareaconfentry");
        // Keeps the group's rule-indicator instances outside the excluded configurations; the Set
        // removes repeated instance ids.
        Set<Long> areaInstanceIds = entryentity.stream()
                .filter(indareaconf -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(indareaconf.getLong("area.id"))&&
                        !notIspartinIds.contains(indareaconf.getLong("areaconf")))
                .map(indareaconf -> indareaconf.getLong("areainstance")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(areaInstanceIds)){
            return 0;
        }
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject[] genInstCollection = assessActivityApplicationService.queryGenInstance(areaInstanceIds);
        // "epa_genareainstance" is not "epa_genareains_assign", so only weight is set here and
        // realweight is left as it was.
        divideWeight(genInstCollection,assessForm,"epa_genareainstance");
        new GenAreaInstanceEntityService().save(genInstCollection);

        // Always returns 0, whatever was saved.
        return 0;
    }

    /**
     * 按指标个数计算每个指标的平均权重
     */
    private BigDecimal getSumOfTarget(int total, DynamicObject assessForm) {
        String numAccuracy = assessForm.getString("numaccuracy");
        String scaleType = assessForm.getString("scaletype");
        // total must be non-zero, or divide throws ArithmeticException; divideWeight checks indSum
        // before calling.
        BigDecimal baseWeight = new BigDecimal(100).divide(new BigDecimal(total), Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
        return baseWeight;
    }

    private void divideWeight(DynamicObject[] genInstCollection, DynamicObject assessForm,String from) {
        // 计算评价指标个数
        List<Integer> collect = Arrays.stream(genInstCollection).map(genInst -> genInst.getDynamicObjectCollection("entryentity").size()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collect)){
            return ;
        }
       // Total entries across all given instances, e.g. sizes [2, 0, 1] give 3. Instances without
       // entries count 0.
       Integer indSum  = collect.stream().reduce(0,(a,b)->a+b);
        if (indSum == 0) {
            return;
        }
        BigDecimal indBaseWeight = this.getSumOfTarget(indSum, assessForm);
        // count numbers entries across instances from 1 to indSum. When it reaches indSum the
        // entry is the very last one overall and takes the remainder. Example: indSum 3, base
        // 33.33 gives 33.33, 33.33 and 33.34.
        BigDecimal indRemainWeight = new BigDecimal("100");
        // 计数
        int count = 1;
        // 给区域内指标均分权重，最后一个指标取剩余权重
        for (int i = 0; i < genInstCollection.length; i++) {
            DynamicObject genAreaIns = genInstCollection[i];
            DynamicObjectCollection genAreaIndCol = genAreaIns.getDynamicObjectCollection("entryentity");
            if (!genAreaIndCol.isEmpty()){
                for (int j = 0; j < genAreaIndCol.size(); j++) {
                    DynamicObject genAreaInd = genAreaIndCol.get(j);
                    if (count == indSum){
                        genAreaInd.set("weight",indRemainWeight);
                        // realweight is written only for the per-object caller, which passes
                        // "epa_genareains_assign".
                        if (from.equals("epa_genareains_assign")){
                            genAreaInd.set("realweight",indRemainWeight);
                        }
                        // count equals indSum only at the last entry overall, so the break ends
                        // the inner loop, which has no rows left anyway.
                        break;
                    }
                    genAreaInd.set("weight",indBaseWeight);
                    if (from.equals("epa_genareains_assign")){
                        genAreaInd.set("realweight",indBaseWeight);
                    }
                    indRemainWeight = indRemainWeight.subtract(indBaseWeight);
                    count++ ;
                }
            }
        }
        // 计算区域总权重
        for (int i = 0; i < genInstCollection.length; i++) {
            // Runs after every entry has a weight, so each areaweight equals the sum of its
            // entries, including the remainder.
            DynamicObject genAreaIns = genInstCollection[i];
            BigDecimal areaWeightSum = genAreaIns.getDynamicObjectCollection("entryentity").stream().map(genAreaInd -> genAreaInd.getBigDecimal("weight")).reduce(BigDecimal.ZERO,BigDecimal::add);
            genAreaIns.set("areaweight",areaWeightSum);
        }
    }

    @Override
    public int updateObjAvgWeightByGroup(Long indicatorGroupId) {
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvalObjsByIndicGroupId(indicatorGroupId);
        if (ObjectUtils.isEmpty(evalObjs)){
            return  0;
        }
        // The form is found from the first object's activity and is used for every object.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject assessFormDy = new AssessActivityApplicationService().queryAssessFormByActId(activityDy.getLong("id"));
        // This load supplies areaconfentry. Precision and rounding for divideWeight are read from
        // assessFormDy instead.
        DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormDy.getLong("id"));

        List<Long> areaConfIds = assessForm.getDynamicObjectCollection("areaconfentry").stream()
                .filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf"))
                .collect(Collectors.toList());
        // 查找出评价方案规章指标区域配置信息
        NormalConfigEntityService normalConfigEntityService = new NormalConfigEntityService();
        DynamicObject[] dynamicObjects = normalConfigEntityService.queryOriginalConfByPks(areaConfIds);
        // Same exclusion of non-participating rule configurations as in the group method.
        List<Long> notIspartinIds = Arrays.stream(dynamicObjects)
                .filter(area -> !area.getBoolean("ispartin"))
                .map(area -> area.getLong("id"))
                .collect(Collectors.toList());
        // 评价对象ID -> 其租入的规章指标区域实例ID
        Map<Long, Set<Long>> evalObjSetMap = new HashMap<>(16);
        // Maps each object to its own instances so that each object's indicators total 100 on
        // their own.
        for (int i = 0; i < evalObjs.length; i++) {
            DynamicObjectCollection entryentity = evalObjs[i].getDynamicObjectCollection("areaentry");
            Set<Long> areaInstanceIds = entryentity.stream()
                    .filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))&&
                            !notIspartinIds.contains(area.getLong("areaconf")))
                    .map(area -> area.getLong("areains"))
                    .collect(Collectors.toSet());
            // Objects without qualifying instances are left out, so nothing of theirs is loaded or
            // changed.
            if (!CollectionUtils.isEmpty(areaInstanceIds)){
                evalObjSetMap.put(evalObjs[i].getLong("id"),areaInstanceIds);
            }
        }
        // 所有areaInstanceIds
        Set<Long> allSetValues = evalObjSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        // Loads the instances of all objects in one query, then splits them per object below.
        DynamicObject[] objGenInstances = assessActivityApplicationService.queryObjGenInstance(allSetValues);

        for (Map.Entry<Long,Set<Long>> entry:evalObjSetMap.entrySet()
             ) {
            Set<Long> areaInstanceIds = entry.getValue();
            // Picks this object's instances from the shared array. divideWeight changes them in
            // place, so the single save below writes them.
            DynamicObject[] objGenInstanceArr = Arrays.stream(objGenInstances).filter(obj -> areaInstanceIds.contains(obj.getLong("id"))).toArray(DynamicObject[]::new);
            divideWeight(objGenInstanceArr,assessFormDy,"epa_genareains_assign");
        }
        GenAreaInstanceEntityService genAreaInstanceEntityService = new GenAreaInstanceEntityService();
        // Saves once after every object is weighted; the method always returns 0.
        genAreaInstanceEntityService.save(objGenInstances);

        return 0;
    }
}
