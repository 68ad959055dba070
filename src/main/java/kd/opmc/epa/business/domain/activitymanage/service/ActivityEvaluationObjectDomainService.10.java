/*
 * Loads evaluation objects' indicator-area instances and checks their scores against an evaluation
 * object's scoring system, and also answers simple questions about evaluation objects in an
 * activity or assessment period. The validation path needs three inputs built first. The
 * evaluation object list is turned into an instance-id-to-instance map by
 * queryEvaluationAreaInstance and an instance-id-to-area-config-id map by
 * queryEvaluationGenAreaConfId. Each object, with its scoring system and activity, is then passed
 * to validateEvalObj, which returns localized error messages. Indicator sums count only indicators
 * whose "addnodeindex" is not after the current node of the object's formulate flow. The remaining
 * public methods mostly delegate to entity services or build a QFilter and query.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScoreTypeEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;

public class ActivityEvaluationObjectDomainService {


    /**
     * Maps an area registration id to the entity service used to query that area's instances.
     * queryEvaluationAreaInstance reads it only with the normal-indicator area id.
     */
    private static final Map<Long , OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);


    /**
     * Collects every area instance id from the objects' "areaentry" rows and groups them by area
     * registration id. It then queries only the group for the normal-indicator area and returns
     * those instances keyed by their id. An empty list, or objects with no normal-indicator area
     * rows, gives an empty map, and no query is made.
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(List<DynamicObject> evaluationObjList) {
        // 根据区域注册查询实例id
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for(DynamicObject evaluationObj : evaluationObjList) {
            // 获取该评估对象下所有区域实例的id
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                // A missing group, or an empty list, gets a fresh list. The put after the add
                // stores it the first time and rewrites the same reference afterwards. The
                // capacity of twice the object count is only an initial sizing.
                if(ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.size() * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        // 通过实例id查询实例
        List<Long> areaInsIds = areaInstanceIdOfRegMap.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        // Stops before building an "in" filter and querying when no normal-indicator instance ids
        // exist.
        if(ObjectUtils.isEmpty(areaInsIds)) {
            return new HashMap<>(16);
        }
        OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        QFilter qFilter = new QFilter("id", "in", areaInsIds);
        // The selected fields cover what the validation steps read later: "areascore" for area
        // totals, "entryentity.indctrscore" and "entryentity.addnodeindex" for flow-filtered
        // indicator sums, and "indreqentity.scoretype" for indicator requirements.
        DynamicObject[] areaInsDys = areaInsEntity.query(
                "id,entryentity,entryentity.indctrscore,entryentity.weight,entryentity.indctrname,entryentity.addnodeindex,"
                        + "areascore,areaweight,indreqentity,indreqentity.indicatortype,indreqentity.score,indreqentity.scoretype,areaconf.areacustname",
                new QFilter[]{qFilter});

        // 再封装成对应的关系
        return Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
    }

    /**
     * 查询所有指标区域实例id与区域配置id的Map
     * @param evaluationObjList 评估对象数组
     * @return <key是areaInstance的ID ; value是areaConf的ID>
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evaluationObjList) {
        // 指标区域实例id与区域配置id的Map
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        // Only rows of the normal-indicator area registration are kept. If the same instance id
        // appears on several rows, the last row's "areaconf" wins.
        for(DynamicObject evaluationObj : evaluationObjList) {
            // 获取该评估对象下所有区域实例的id
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }

            }
        }
        return allInsOfConfMap;
    }

    /**
     * Returns only the "number" field of the given assessment groups, sorted by number.
     */
    public DynamicObject[] queryAssessGroup(List<Long> assGroupIds){
        QFilter filter = new QFilter("id", "in", assGroupIds);
        return new AssessGroupEntityService().query("number", new QFilter[]{filter}, "number");
    }

    /**
     * 校验评估对象是否正确
     * @param evaluationObj 被校验的评估对象
     * @param scoreSystemDy 评分系统
     * @param activityDy 活动
     * @param areaInstanceMap 所有的区域实例
     * @param areaConfMap 所有的区域实例对应的配置
     * @return 返回所有的错误信息
     */
    public List<String> validateEvalObj(DynamicObject evaluationObj, DynamicObject scoreSystemDy, DynamicObject activityDy,
                                        Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap) {
        // Messages accumulate in order: per-area score messages first, then the total-score
        // message. An empty result means the object passed.
        List<String> msgList = new ArrayList<>(10);
        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // 检查该评价对象的区域实例中指标的分值是否等于区域的分值，并将区域的值加起来
        BigDecimal sumAreaScore = checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, true);

        // 判断区域分值之和是否等于评分系统的最高分
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // compareTo ignores scale, so 100 and 100.00 count as equal. For areas scoring 60 and 30
        // against a max of 100, the sum of 90 fails.
        if(maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
            // stripTrailingZeros().toPlainString() prints a max of 100.00 as "100". Without
            // toPlainString, the stripped value would print in exponent form, as "1E+2".
            msgList.add(ResManager.loadKDString("{0}（{1}）：所有区域“分值”之和须等于评分分制的基准最高分“{2}”。", "ActivityEvaluationObjectDomainService_60",
                    "opmc-epa-business", new Object[]{evaluationObj.getString("person.name"),
                    evaluationObj.getString("person.number"), maxScoreOfSystem.stripTrailingZeros().toPlainString()}));
        }

        // 检查关键指标要求
        checkIndicatorReq(evaluationObj, activityDy, areaInstanceMap, areaEntry);
        return msgList;
    }

    /**
     * 检查关键指标是否满足要求
     * @param evaluationObj 评估对象
     * @param activityDy 活动
     * @param areaInstanceMap 区域实例Map
     * @param areaEntry 区域明细
     */
    private void checkIndicatorReq(DynamicObject evaluationObj, DynamicObject activityDy, Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry) {
        //判断该评价对象是否需要适用关键指标
        long currentAssGroupId = evaluationObj.getLong("assgroup_id");
        DynamicObjectCollection assGroupCollection = activityDy.getDynamicObjectCollection("assgroupentry");
        DynamicObject currentAssGroup = assGroupCollection.stream().filter(assGroup -> assGroup.getLong("assgroup_id") == currentAssGroupId).findFirst().orElse(null);
        boolean isRequire = currentAssGroup.getBoolean("isasstablerequire");

        if(isRequire){
            // 检测关键指标是否满足要求
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    continue;
                }
                long areaInstId = areaInfo.getLong("areains");
                DynamicObject areaInst = areaInstanceMap.get(areaInstId);
                DynamicObjectCollection indreqEntity = areaInst.getDynamicObjectCollection("indreqentity");
                if(ObjectUtils.isEmpty(indreqEntity)){
                    continue;
                }
                for(DynamicObject indicatorReq : indreqEntity){
                    String scoreType = indicatorReq.getString("scoretype");
                    if(HRStringUtils.equals(ScoreTypeEnum.SUGGEST_REQUIRE.getType(), scoreType)){
                        // 建议打分的指标暂不处理
                    }
                }
            }
        }
    }

    /**
     * 检查区域值是否正确，并返回区域分值之和
     */
    private BigDecimal checkAndAddAreaScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual) {
        // Adds up "areascore" over normal-indicator areas only, so other area types never affect
        // the total compared with the scoring system's max. Every instance id in "areaentry" must
        // be present in areaInstanceMap and areaConfMap.
        BigDecimal sumAreaScore = new BigDecimal(0);
        for(DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            //1、取该区域分值
            BigDecimal areaScore = areaInst.getBigDecimal("areascore");
            sumAreaScore = sumAreaScore.add(areaScore);
            //2、取该区域下各指标分值加总
            BigDecimal sumScore = getSumScore(evaluationObj,areaInst);
            //3、校验区域分值和区域下各指标分值相等
            //3.1 先取区域名称
            Long confId = areaConfMap.get(areaInstId);
            // Loads the area config once per area, only to get its custom name for the message.
            DynamicObject conf = new AssessRuleApplicationService().queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");
            // With isEqual true, area score 40 and indicators 25 + 10 = 35 is an error. With
            // isEqual false, it is an error only when the sum goes over, for example 25 + 20 = 45
            // > 40.
            if(isEqual) {
                if(sumScore.compareTo(areaScore) != 0){
                    msgList.add(ResManager.loadKDString("{0}（{1}）: 区域“{2}”中指标“分值”之和须等于区域“分值”。", "ActivityEvaluationObjectDomainService_61",
                            "opmc-epa-business", new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                }
            } else {
                if(sumScore.compareTo(areaScore) > 0){
                    msgList.add(ResManager.loadKDString("{0}（{1}）：区域“{2}”中指标“分值”之和应小于或等于区域“分值”。",
                            "ActivityEvaluationObjectDomainService_62",
                            "opmc-epa-business",
                            new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                }
            }
        }
        return sumAreaScore;
    }

    private BigDecimal checkAreaWeightScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual,
                                            boolean isIndWeightCtrl) {
        BigDecimal sumAreaWeight = new BigDecimal(0);
        StringBuilder failArea = new StringBuilder();
        for(DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            if(HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }
            //1、判断实例中的区域权重是否为0 ，如果为0直接跳过，不用做校验！
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
            if(areaWeight.compareTo(new BigDecimal(0)) == 0) {
                continue;
            }
            //2、将实例中的权重累加
            sumAreaWeight = sumAreaWeight.add(areaWeight);

            //3、取该区域下各指标权重加总
            BigDecimal weightScore = getWeightScore(evaluationObj, areaInst);

            //2.1 先取区域名称
            Long confId = areaConfMap.get(areaInstId);
            DynamicObject conf = new AssessRuleApplicationService().queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");

            if(isIndWeightCtrl) {
                //4、需要先判断下，是否为【指标】维度的，那需要单独处理
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))) {
                    //5、获取对应的指标维度的，所有权重
                    DynamicObject areaIns = areaInstanceMap.get(areaInfo.getLong("areains"));
                    BigDecimal count = areaIns.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                            .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if(isEqual){
                        if(count.compareTo(new BigDecimal(100)) != 0){
                            failArea.append(failArea.length() == 0 ? "" : "、").append(areaIns.getString("areaconf.areacustname"));
                        }
                    } else {
                        if(count.compareTo(new BigDecimal(100)) > 0){
                            failArea.append(failArea.length() == 0 ? "" : "、").append(areaIns.getString("areaconf.areacustname"));
                        }
                    }
                }

            } else {
                if(isEqual) {
                    if(weightScore.compareTo(areaWeight) != 0){
                        msgList.add(ResManager.loadKDString("{0}（{1}）：区域“{2}”中的指标“权重”之和须等于区域“权重”。",
                                "ActivityEvaluationObjectDomainService_63",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                    }
                } else {
                    if(weightScore.compareTo(areaWeight) > 0){
                        msgList.add(ResManager.loadKDString("{0}（{1}）: 区域“{2}”中的指标“权重”之和应小于或等于区域“权重”。", "ActivityEvaluationObjectDomainService_64",
                                "opmc-epa-business", new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                    }
                }
            }
        }
        if(isIndWeightCtrl && failArea.length() > 0){
            if(isEqual){
                msgList.add(ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于100%（区域：{2}）。",
                        "ActivityEvaluationObjectDomainService_81",
                        "opmc-epa-business",
                        new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), failArea.toString()}));
            } else {
                msgList.add(ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和已超过100%（区域：{2}）。",
                        "ActivityEvaluationObjectDomainService_82",
                        "opmc-epa-business",
                        new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), failArea.toString()}));
            }
        }
        return sumAreaWeight;
    }

    private BigDecimal getWeightScore(DynamicObject evalObj, DynamicObject areaInst) {
        DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        int index = 0;
        if (evalObj!=null) {
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            //如果流程id为0，表示流程可能没启动，或者已经走完流程。
            if (formulateflowinsid != 0l) {
                DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
                index = flowRuProc.getInt("currentnode.index");
            }
            for (DynamicObject entry : indicatorEntry) {
                if (entry.getInt("addnodeindex") <= index) {
                    indicatorEntryNew.add(entry);
                }
            }
        }

        return indicatorEntryNew.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Sums "indctrscore" over the area instance's indicator rows whose "addnodeindex" is at most
     * the current node index of the object's formulate flow. A null evaluation object leaves the
     * filtered collection empty and yields zero.
     */
    private BigDecimal getSumScore(DynamicObject evalObj, DynamicObject areaInst) {
        DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        Long activityEvaluationObjectId = areaInst.getLong("areaactevalobj");
        int index = 0;
        // The index stays 0 when no flow instance is linked. In that case only indicators with
        // "addnodeindex" of 0 or less are counted.
        if (evalObj!=null) {
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            //如果流程id为0，表示流程可能没启动，或者已经走完流程。
            if (formulateflowinsid != 0l) {
                // With a running flow, the node index comes from the flow's current node. Example:
                // at index 2, indicators added at nodes 0 and 2 count, and one added at node 3
                // does not.
                DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
                index = flowRuProc.getInt("currentnode.index");
            }
            for (DynamicObject entry : indicatorEntry) {
                if (entry.getInt("addnodeindex") <= index) {
                    indicatorEntryNew.add(entry);
                }
            }
        }
        // Null rows are dropped before summing. Starting the reduce from BigDecimal.ZERO makes an
        // empty selection return zero instead of failing.
        return indicatorEntryNew.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Loads the evaluation object by id and returns its formulate flow's current node index. It
     * returns 0 when the object is not found or when no flow instance id is set.
     */
    public int getCurrentNodeIndex(Long objId) {
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().loadSingle(objId);
        int index = 0;
        if (evalObj!=null) {
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            //如果流程id为0，表示流程可能没启动，或者已经走完流程。
            if (formulateflowinsid != 0l) {
                DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
                index = flowRuProc.getInt("currentnode.index");
            }
        }
        return  index;
    }

    /**
     * Delegates unchanged to the entity service, which decides whether the activity has an
     * evaluation object in the given assessment group.
     */
    public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId, Long groupId) {
        return new ActivityEvaluationObjectEntityService().queryAssGroupEvaObjExistsByActivityId(activityId, groupId);
    }

    /**
     * Delegates unchanged. The list of node indexes is passed to the entity service as given.
     */
    public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> nodeIndexs) {
        return new ActivityEvaluationObjectEntityService().queryMaxProgressNodeStatusByActId(activityId, nodeIndexs);
    }

    /**
     * Delegates unchanged to the entity service for the given activity.
     */
    public boolean isExistsInProgress(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExistsInProgress(activityId);
    }

    /**
     * Delegates unchanged, telling whether the activity has any evaluation object.
     */
    public boolean isExistsEvalObj(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExistsEvalObj(activityId);
    }

    /**
     * Returns only id, performance file, the file's archive status and the assessment status for
     * each object in the activity.
     */
    public DynamicObject[] queryEvaluationObjectByActId(Long actId) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectActivityId("id, perffile,perffile.archivesstatus,assessstaus", actId);
    }

    /**
     * Finds objects in any activity of the given period whose performance file is in the list and
     * whose status is not Exited. It returns just their id and performance file.
     */
    public DynamicObject[] queryExistEvalObjectByPersonId(String activityPeriod, List<Long> perffileIds) {
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject[] activities = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toList());
        // The activity filter uses the ids of all activities in the period, so an object counts no
        // matter which of that period's activities it belongs to.
        QFilter qFilter = new QFilter("activity", "in", actIds)
                .and("perffile", "in", perffileIds)
                .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());

        return new ActivityEvaluationObjectEntityService().query("id, perffile", new QFilter[]{qFilter});
    }

    /**
     * 查询该期间内业绩档案未退出的评估对象所属的活动
     * @param activityPeriod 绩效考核期间
     * @param perfFileIdList 业绩档案集合
     * @return 业绩档案和对应活动的Map
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String activityPeriod, List<Long> perfFileIdList) {
        // Uses the same period, performance file and not-Exited filter as
        // queryExistEvalObjectByPersonId, but also selects "activity" so each file can be mapped
        // to its activity.
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject[] activities = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "in", actIds)
                .and("perffile", "in", perfFileIdList)
                .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        DynamicObject[] evalObj = new ActivityEvaluationObjectEntityService()
                .query("id, perffile, activity", new QFilter[]{qFilter});
        // Keyed by performance file id. When one file has several non-exited objects in the
        // period, the merge function keeps the activity of the first row in query order instead of
        // throwing on the duplicate key.
        return Arrays.stream(evalObj).collect(Collectors.toMap(item -> item.getLong("perffile.id"), item -> item.getDynamicObject("activity"), (e1, e2) -> e1));
    }

}
