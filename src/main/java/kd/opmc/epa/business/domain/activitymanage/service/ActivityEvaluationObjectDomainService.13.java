/*
 * Checks and prepares evaluation-object data for performance evaluation activities. The check
 * methods walk each object's "areaentry" rows and keep only normal indicator area rows. They
 * resolve the area instances from a caller-supplied map keyed by instance id, then compare summed
 * indicator scores or weights, or summed area values, against limits. Each returns object ids
 * mapped to an offending instance id or to the sum. saveObjCrossIndicator first calls
 * prepareIndData, which batch-loads indicators, area configurations and plus-minus cross-score
 * flags into shared maps, then builds cross-indicator rows per object and replaces the objects'
 * existing rows. getEntrySeq and getTask delegate lookups to entity and workflow services.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

/**
 * Holds no fields; every method creates the services it needs on each call, so nothing is shared
 * between calls.
 */
public class ActivityEvaluationObjectDomainService {

    /**
     * 获取 普通考评区 指标分数之和大于区分数的数据map
     *
     * @param evalObjs        考评对象列表
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区实例id
     */
    public Map<Long, Long> getAreaSumScoreGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        // Keyed by evaluation object id. At most one area instance id is kept per object, because
        // a later put for the same object replaces an earlier one.
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> {
                        // Only rows registered to the normal indicator area count. Collecting into
                        // a set collapses duplicate instance ids, so each instance is checked once
                        // per object.
                        return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"));
                    }
            ).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                // Instances are resolved from areaInstanceMap rather than queried, so the caller
                // must have loaded every normal-area instance these objects reference.
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            areaInstList.forEach(areaInst -> {
                // Sums indctrscore over the instance's indicator rows, starting from zero, so an
                // instance with no indicator rows sums to 0. Example: indicators scored 30, 40 and
                // 40 give 110, which exceeds an area score of 100, so the object is reported.
                BigDecimal count = (BigDecimal) areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaScore = areaInst.getBigDecimal("areascore");
                // The comparison is strictly greater: a sum equal to areascore is accepted and
                // only an overshoot is flagged.
                if (count.compareTo(areaScore) > 0) {
                    // If two instances of one object both overshoot, the one the set iteration
                    // yields last wins.
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }

    /**
     * 获取 普通考评区 指标权重之和大于区权重的数据map
     *
     * @param evalObjs        考评对象列表
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区实例id
     */
    public Map<Long, Long> getAreaSumWeightGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> {
                        return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"));
                    }
            ).map(area -> area.getLong("areains")).collect(Collectors.toSet());

            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            areaInstList.forEach(areaInst -> {
                // Same walk as the score check, but sums the weight column and compares it to
                // areaweight. Example: weights 50, 30 and 30 sum to 110 against an area weight of
                // 100, so the object maps to this instance.
                BigDecimal count = (BigDecimal) areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
                // A total weight equal to areaweight passes; only a total above it is recorded.
                if (count.compareTo(areaWeight) > 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }

    /**
     * 获取考评区指标权重或分数之和大于区权重/区分数的数据
     *
     * @param evalObjs        考评对象数组
     * @param areaInstanceMap 区实例id与区实例的map
     * @param assFormat       考评方式
     * @return key：考评对象id  value：区实例id
     */
    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjs,
                                                 Map<Long, DynamicObject> areaInstanceMap,
                                                 String assFormat) {
        // An empty instance map short-circuits both checks, so no object is reported when no
        // instances were loaded.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return new HashMap<>(16);
        }
        // Only the weighting assessment format compares weights. Any other code, including null,
        // falls through to the score comparison.
        return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ?
                getAreaSumWeightGtMap(evalObjs, areaInstanceMap) :
                getAreaSumScoreGtMap(evalObjs, areaInstanceMap);
    }


    /**
     * 通过任务id获取任务
     *
     * @param taskId 任务id
     * @return 任务单DB
     */
    public DynamicObject getTask(Long taskId) {
        // A new workflow process service is created on each call, and its getEvalTask result is
        // returned unchanged.
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        return flowRuProcDomainService.getEvalTask(taskId);
    }

    /**
     * 获取 考评区字段 均大于0 且之和不等于比较值的数据map
     *
     * @param evalObjs        考评对象
     * @param target          区指标列值 （整数百分比 或者 映像比列值 ）
     * @param compareVal      比较值   （100 、 映像区考核比例（换算到100） ）
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区字段之和
     */
    public Map<Long, BigDecimal> getAreaValNotEqMap(DynamicObject[] evalObjs, String target, BigDecimal compareVal, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);

        // With no instances loaded nothing can be summed, so the empty map is returned before any
        // object is read.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }

        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());

            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            // The sum is checked only when every normal-area instance has a positive value in the
            // target column; one zero or negative value skips the whole object. An object with no
            // normal-area instances passes this check vacuously with a sum of 0.
            if (areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0)) {
                BigDecimal count = (BigDecimal) areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Any difference counts, whether above or below. Example: target values 40 and 50
                // sum to 90, so with compareVal 100 the object maps to 90, while 40 and 60 match
                // and are left out. A vacuous sum of 0 is reported whenever compareVal is not
                // zero.
                if (count.compareTo(compareVal) != 0) {
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }

    /**
     * 获取 区列值之和 大于传入最大值 或者 小于100的数据
     *
     * @param evalObjs        考评对象
     * @param target          区指标列值 （整数百分比 或者 映像比列值 ）
     * @param limitMaxRatioBD 最大值（总权重 或 总分数。百分比）
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区列值之和
     */
    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjs, String target, BigDecimal limitMaxRatioBD, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);

        // Returns the empty map when no instances were loaded, as in getAreaValNotEqMap.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> {
                        return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"));
                    }
            ).map(area -> area.getLong("areains")).collect(Collectors.toSet());

            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            // Uses the same positivity gate as getAreaValNotEqMap: an object with any zero or
            // negative instance value is skipped entirely.
            if (areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0)) {
                BigDecimal count = (BigDecimal) areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // An object is reported when its sum falls outside the closed range from 100 to
                // limitMaxRatioBD. Example with a limit of 120: 90 is too low, 130 is too high,
                // and 100 or 120 pass. If the limit is below 100, every sum that reaches this line
                // is reported.
                if (count.compareTo(limitMaxRatioBD) > 0 || count.compareTo(new BigDecimal(100)) < 0) {
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }

    //获取不同实例表最大实例序号
    public int getEntrySeq(String entity, Long id) {
        // Stays null when entity names none of the three area instance tables, and that case
        // returns 0.
        DynamicObject[] dynamicObjects = null;
        //普通区实例表
        if ("epa_objgenareaind".equals(entity)) {
            ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
            dynamicObjects = objGenAreaInsEntityService.queryAreaEntryById(id);
        }
        //加减分区实例表
        else if ("epa_objaddsubareaind".equals(entity)) {
            ObjAddSubAreaInsEntityService objSubAreaInsEntityService = new ObjAddSubAreaInsEntityService();
            dynamicObjects = objSubAreaInsEntityService.queryAreaEntryById(id);
        }
        //依存区实例表
        else if ("epa_objattachareaind".equals(entity)) {
            ObjAttachAreaInsEntityService objAttachAreaInsEntityService = new ObjAttachAreaInsEntityService();
            dynamicObjects = objAttachAreaInsEntityService.queryAreaEntryById(id);
        }
        // No matching record returns 0, the same as a record with no entry rows.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return 0;
        } else {
            // Only the first returned record's entry rows are scanned.
            DynamicObjectCollection dyc = dynamicObjects[0].getDynamicObjectCollection("entryentity");
            // Starting at 0 means the result is never negative and any non-positive seq values are
            // ignored. Example: rows with seq 1, 3 and 2 give 3.
            int seq = 0;
            for (DynamicObject dy : dyc) {
                if (dy.getInt("seq") > seq) {
                    seq = dy.getInt("seq");
                }
            }
            return seq;
        }
    }

    /**
     * 保存普通考评区和加减分区的单点指标
     *
     * @param evalObjs 考评对象数组
     */
    public void saveObjCrossIndicator(DynamicObject[] evalObjs) {
        // The user id and timestamp are taken once, so every row saved in this call shares the
        // same creator, modifier and times.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> indicatorDyList = new ArrayList<>(10);
        //普通考评区所有名称映射map
        Map<Long, DynamicObject> normalConfsMap = new HashMap<>(16);
        //所有加减分区名称映射map
        Map<Long, DynamicObject> pMConfsMap = new HashMap<>(16);
        //加减分区配置（是否单点打分）映射map
        Map<Long, DynamicObject> pluMinusConfMap = new HashMap<>(16);

        //区考评指标   key--区实例id  value--List<indicatorDys>
        Map<Long, List<DynamicObject>> indicatorMap = new HashMap<>(16);

        // Must run before the loop. It fills the four maps below from batched queries, and the
        // loop only reads them.
        prepareIndData(evalObjs, normalConfsMap, pMConfsMap, pluMinusConfMap, indicatorMap);

        //循环考评对象来组装数据
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");

            // Objects with no areas, or with no normal or plus-minus areas, produce no rows, but
            // their existing rows are still removed by the delete after the loop.
            if (ObjectUtils.isEmpty(areaEntry)) {
                continue;
            }
            //筛选普通考评区+加减分区
            List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> {
                return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))
                        || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"));
            }).collect(Collectors.toList());

            if (ObjectUtils.isEmpty(areaList)) {
                continue;
            }

            List<DynamicObject> confList = new ArrayList<>(10);
            // Configuration ids of this object's areas, used to pick records from the batch-loaded
            // normal and plus-minus configuration maps.
            List<Long> confIds = areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
            //根据区Id获取相对应的区名称
            List<DynamicObject> normalConfList = new ArrayList<>(10);
            for (Long confId : confIds) {
                if (!(null == normalConfsMap.get(confId))) {
                    normalConfList.add(normalConfsMap.get(confId));
                }
            }
            DynamicObject[] normalConfs = normalConfList.toArray(new
                    DynamicObject[0]);
            Arrays.stream(normalConfs).forEach(normalConf -> {
                confList.add(normalConf);
            });
            //加减分区
            List<DynamicObject> pMConfsList = new ArrayList<>(10);
            for (Long confId : confIds) {
                if (!(null == pMConfsMap.get(confId))) {
                    pMConfsList.add(pMConfsMap.get(confId));
                }
            }
            DynamicObject[] pMConfs = pMConfsList.toArray(new
                    DynamicObject[0]);
            Arrays.stream(pMConfs).forEach(pMConf -> {
                confList.add(pMConf);
            });
            // Maps configuration id to its custom area name, which is stamped onto each new row.
            // Normal configurations are added before plus-minus ones.
            Map<Long, ILocaleString> confNameMap = confList.stream().collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getLocaleString("areacustname")));
            //遍历当前考评对象的考评区集合
            for (DynamicObject areaInfo : areaList) {
                long areaConfId = areaInfo.getLong("areaconf");
                long areaReg = areaInfo.getLong("areareg.id");
                long areaInstId = areaInfo.getLong("areains");
                //如果不是加减分区 那么直接走下面。 加减区必须判断区字段是否被勾上
                if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                    DynamicObject plusminusconf = pluMinusConfMap.get(areaConfId);
                    boolean iscrossscore = plusminusconf != null && plusminusconf.getBoolean("iscrossscore");
                    if (!iscrossscore) {
                        continue;
                    }
                }
                // Indicators were grouped by area instance id in prepareIndData; an instance with
                // no indicators is skipped.
                List<DynamicObject> indicatorList = indicatorMap.get(areaInstId);
                DynamicObject[] indicatorDys = new DynamicObject[0];
                if (!CollectionUtils.isEmpty(indicatorList)) {
                    indicatorDys = indicatorList.toArray(new DynamicObject[0]);
                }
                //如果区下指标为空，那么遍历下一个
                if (ObjectUtils.isEmpty(indicatorDys)) {
                    continue;
                }
                for (DynamicObject indicatorDy : indicatorDys) {
                    //普通考评区中系统录入的指标不生成单点指标
                    if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)
                            && HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(),
                            indicatorDy.getString("evalmode"))) {
                        continue;
                    }
                    // Each new row links the person, activity, assessment period, organization and
                    // evaluation object to one indicator of one area instance, and starts with
                    // issetted false.
                    DynamicObject objCrossIndicator = new ObjCrossIndicatorEntityService().generateEmptyDynamicObject();
                    objCrossIndicator.set("createtime", date);
                    objCrossIndicator.set("modifytime", date);
                    objCrossIndicator.set("modifier", currUserId);
                    objCrossIndicator.set("creator", currUserId);
                    objCrossIndicator.set("person", evalObj.getLong("person.id"));
                    objCrossIndicator.set("activity", evalObj.getLong("activity.id"));
                    objCrossIndicator.set("assessyear", evalObj.getInt("assessyear"));
                    objCrossIndicator.set("assessperiod", evalObj.getString("assessperiod"));
                    objCrossIndicator.set("perforg", evalObj.getLong("perforg.id"));
                    objCrossIndicator.set("actevalobj", evalObj.getLong("id"));
                    // If no configuration names were found at all, areaname is left unset.
                    if (!ObjectUtils.isEmpty(confNameMap)) {
                        objCrossIndicator.set("areaname", confNameMap.get(areaConfId));
                    }
                    objCrossIndicator.set("indicator", indicatorDy.getLong("id"));
                    objCrossIndicator.set("area", areaInstId);
                    objCrossIndicator.set("areareg", areaReg);
                    objCrossIndicator.set("indctrname", indicatorDy.getString("indctrname"));
                    objCrossIndicator.set("issetted", false);
                    indicatorDyList.add(objCrossIndicator);
                }
            }
        }
        // The delete filter covers every object passed in, not only those that produced rows.
        List<Long> evalObjIds = Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("actevalobj", "in", evalObjIds);
        // 删除考评对象已有的单点指标后重新保存
        new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[]{qFilter});
        // Saving after the delete replaces the rows instead of adding to them; swapping the two
        // calls would remove the rows just saved. When nothing was generated, an empty array still
        // reaches save.
        new ObjCrossIndicatorEntityService().save(indicatorDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 过滤关联考核档案待考评对象
     *
     * @param joinInAssessObjectLists 关联考核档案待考评对象
     * @param activityDynObj          活动单
     * @return DynamicObject[]
     */
    public DynamicObject[] filterPerffileAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        // Keeps, in input order, the objects for which comparePerffilePeriod returns true, and
        // returns them as a new array.
        return Arrays.stream(joinInAssessObjectLists)
                .filter(joinInAssessObject -> comparePerffilePeriod(joinInAssessObject, activityDynObj))
                .toArray(DynamicObject[]::new);
    }

    private boolean comparePerffilePeriod(DynamicObject joinInAssessObject, DynamicObject activityDynObj) {
        return true;
    }

    /**
     * Fills the caller's four maps in place with batched queries, so saveObjCrossIndicator needs
     * no lookups per object. A first pass collects configuration ids and groups instance ids by
     * area registration. Indicators, configuration names and cross-score flags are then each
     * loaded once.
     */
    private void prepareIndData(DynamicObject[] evalObjs, Map<Long, DynamicObject> normalConfsMap, Map<Long, DynamicObject> pMConfsMap, Map<Long, DynamicObject> pluMinusConfMap, Map<Long, List<DynamicObject>> indicatorMap) {
        Set<Long> allConfIdSet = new HashSet<>(16);
        // Holds plus-minus configuration ids only; it drives the cross-score flag query.
        Set<Long> plusMinusAreaConfIds = new HashSet<>(16);
        //key--区注册id  value--区实例id列表
        Map<Long, List<Long>> areaInstIdsMap = new HashMap<>(16);
        //一次循环获取所有考评对象中所有的区id（普通、加减分）
        Arrays.stream(evalObjs)
                .forEach(evalObj -> {
                    DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
                    if (!ObjectUtils.isEmpty(areaEntry)) {
                        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo -> {
                            return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))
                                    || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"));
                        }).collect(Collectors.toList());
                        if (!ObjectUtils.isEmpty(areaList)) {
                            List<Long> confIds = areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
                            allConfIdSet.addAll(confIds);
                            //在area中遍历获取实例ID,如果已有相同key，那么追加值
                            for (DynamicObject areaInfo : areaList) {
                                long areaConfId = areaInfo.getLong("areaconf");
                                long areaReg = areaInfo.getLong("areareg.id");
                                long areaInstId = areaInfo.getLong("areains");
                                // Groups instance ids by area registration id, so indicators can
                                // be queried once per area type. The same instance id is appended
                                // again when several objects reference it.
                                if (null == areaInstIdsMap.get(areaReg)) {
                                    List<Long> areaInstIdList = new ArrayList<>();
                                    areaInstIdList.add(areaInstId);
                                    areaInstIdsMap.put(areaReg, areaInstIdList);
                                } else {
                                    List<Long> areaInstIdList = areaInstIdsMap.get(areaReg);
                                    areaInstIdList.add(areaInstId);
                                    areaInstIdsMap.put(areaReg, areaInstIdList);
                                }
                                if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                                    plusMinusAreaConfIds.add(areaConfId);
                                }
                            }
                        }
                    }
                });


        //区考评指标   key--区实例id  value--List<indicatorDys>
        List<DynamicObject> allIndicatorDyList = new ArrayList<>(10);
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        for (Map.Entry<Long, List<Long>> entry : areaInstIdsMap.entrySet()) {
            // The registration id is turned back into its AreaRegEnum, so the detail service
            // receives the area type together with that type's instance ids.
            DynamicObject[] indicatorDyns = actEvalObjDetailApplicationService.queryIndicatorByAreaIds(entry.getValue(), AreaRegEnum.get(entry.getKey()));
            allIndicatorDyList.addAll(Arrays.asList(indicatorDyns));
        }
        if (!ObjectUtils.isEmpty(allIndicatorDyList)) {
            // Indicators are grouped by their instanceid field, which saveObjCrossIndicator
            // matches against each area row's areains value.
            indicatorMap.putAll(allIndicatorDyList.stream().collect(Collectors.groupingBy(ind -> ind.getLong("instanceid"), Collectors.mapping(role -> role, Collectors.toList()))));
        }

        //一次性查询出普通考评区中所有区
        DynamicObject[] allNormalConfs = new NormalConfigEntityService().queryConfNameByPks(new ArrayList<>(allConfIdSet));
        // Both configuration lookups receive the full mixed set of normal and plus-minus
        // configuration ids, and their results are keyed by id into separate maps.
        if (!ObjectUtils.isEmpty(allNormalConfs)) {
            normalConfsMap.putAll(Arrays.stream(allNormalConfs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        //一次性查询出加减分区中所有区名称
        DynamicObject[] allPMConfs = new PlusMinusConfigEntityService().queryConfNameByPks(new ArrayList<>(allConfIdSet));
        if (!ObjectUtils.isEmpty(allPMConfs)) {
            pMConfsMap.putAll(Arrays.stream(allPMConfs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        //一次性查询出加减分区中所有区的单点打分配置
        DynamicObject[] pluMinusConfDyns = new DynamicObject[0];
        // The flag query runs only when some object has a plus-minus area. It selects only
        // iscrossscore, and the results are keyed by configuration id below.
        if (!CollectionUtils.isEmpty(plusMinusAreaConfIds)) {
            QFilter filter = new QFilter("id", "in", plusMinusAreaConfIds);
            pluMinusConfDyns = new HRBaseServiceHelper("epa_plusminusconf").query("iscrossscore", new QFilter[]{filter});
        }
        if (!ObjectUtils.isEmpty(pluMinusConfDyns)) {
            pluMinusConfMap.putAll(Arrays.stream(pluMinusConfDyns)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }

    }
}
