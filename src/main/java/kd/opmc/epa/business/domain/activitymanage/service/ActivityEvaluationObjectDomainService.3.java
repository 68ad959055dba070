/*
 * Builds the assessment-table regions of evaluation objects and saves them. Region instances are
 * created blank from a rule's region configurations, copied from an activity assessment group, or
 * copied from an indicator group. They are collected into a map keyed by region registration id,
 * so each kind of region can be saved in bulk alongside the evaluation objects. Region
 * configurations are cached per call by configuration id, and region-specific entity services are
 * looked up through AREA_INS_ENTITY_MAP. The indicator-group path first asks extension plugins
 * which region ids to skip and then runs an after-hook.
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
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.IndicatorSetGroupServiceImpl;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.common.utils.ListUtils;

public class ActivityEvaluationObjectDomainService {
    
    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
    
    /**
     * Shared static registry from region registration id to the entity service that creates, loads
     * and saves instances of that region kind; every method that reads it logs and skips a
     * registration id that has no entry.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    /**
     * 根据考核规则的评估表定义，初始化评估对象的评估区域
     *
     * @param assGroupDys     考核组
     * @param evalObjDys      评估对象
     * @param ruleId          考核规则（评估表）id
     */
    private void initEvalObjAssessTableInfoForRule(List<DynamicObject> assGroupDys,
                                                   DynamicObject[] evalObjDys, long ruleId) {

        // Only evaluation objects whose assgroup.id belongs to one of the given groups are rebuilt
        // and saved; the rest of the array is left untouched.
        Set<Long> assGroupIds = assGroupDys.stream().map(assGroupDy -> assGroupDy.getDynamicObject("assgroup").getLong("id"))
                .collect(Collectors.toSet());
        List<DynamicObject> evalObjDyList = Arrays.stream(evalObjDys).filter(evalObjDy ->
                assGroupIds.contains(evalObjDy.getLong("assgroup.id"))).collect(Collectors.toList());
        // 查询评估表
        DynamicObject ruleDy = new AssessFormEntityService().loadSingle(ruleId);
        // The rule's areaconfentry rows decide which regions each object receives, and in what
        // order.
        DynamicObjectCollection assTableConfOfRule = ruleDy.getDynamicObjectCollection("areaconfentry");
        // areaconf缓存
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        // <areareg,  areaInstance> 评估对象评估区域定义的缓存
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // The user id is read once and stamped on every object processed in this call.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject evalObjDy : evalObjDyList) {
            evalObjDy.set("modifytime", new Date());
            evalObjDy.set("modifier", userId);
            // 评估区域
            DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
            // Clearing first makes a rerun replace the object's region rows instead of appending
            // to them.
            areaEntry.clear();
            // 根据area定义生成区域
            for (DynamicObject assTableConf : assTableConfOfRule) {
                // One new row per configuration row and object: 3 objects and a rule with 2
                // configuration rows give 6 new region instances, with each object holding 2 rows.
                DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                long confId = assTableConf.getLong("areaconf");
                areaInstanceEntryRow.set("areareg", areaRegId);
                areaInstanceEntryRow.set("areaconf", confId);
                
                DynamicObject areaInstance;
                areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                // When the registration has no entity service, no instance is created and the row
                // is not added, so the object ends up with fewer rows than there are
                // configurations.
                if (areaInstance == null) {
                    continue;
                }
                // Grouping by registration lets saveEvalObject hand each entity service a single
                // array.
                List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                if (ObjectUtils.isEmpty(areaInstanceDys)) {
                    areaInstanceDys = new ArrayList<>(10);
                    areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                }
                areaInstanceDys.add(areaInstance);
                
                // The instance's primary key was already assigned in initAreaInstance, so the link
                // is valid before either side is saved.
                areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                areaEntry.add(areaInstanceEntryRow);
            }
        }
        saveEvalObject(evalObjDyList, areaInstanceListOfAreaRegMap);
    }

    /**
     * Saves region instances first, one registration at a time through its registered entity
     * service, then all evaluation objects in one call; unlike the array overload, this one opens
     * no transaction.
     */
    private void saveEvalObject(List<DynamicObject> evalObjDyList,
                                Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {

        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
            } else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
        }
        // 保存评估对象
        new ActivityEvaluationObjectEntityService().save(evalObjDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 在事务中分批保存评估对象及其区域实例
     * @param evalObjDys  评估对象
     * @param areaInstanceListOfAreaRegMap 按区域注册分组的区域实例
     */
    private void saveEvalObject(DynamicObject[] evalObjDys,
                                Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {
        // Everything below runs under one transaction handle, so the evaluation objects and all
        // their regions commit or roll back together.
        TXHandle txHandle = TX.required();
        try {
            List<DynamicObject> evalObjList = Arrays.asList(evalObjDys);
            // Evaluation objects are saved before their regions here, passed to ListUtils.excute
            // with 2000 as the batch size.
            ListUtils.excute(evalObjList, 2000, this::saveObj);
            // 保存区域
            for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
                long areaRegId = areaInstance.getKey();
    
                // Dispatch here uses the AreaRegEnum ids directly, not AREA_INS_ENTITY_MAP;
                // registration ids outside the four enum values are only logged.
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::saveNormArea);
                } else if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::savePlusMinusArea);
                } else if (AreaRegEnum.ATTACH_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::saveAttachArea);
                } else if (AreaRegEnum.CUSTOM_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::saveCustomArea);
                } else {
                    LOG.info("Excluded areaReg {}", areaRegId);
                }
            }
        } catch (Exception exc) {
            LOG.error("copyAssessTableInfo fail from set indicator group:", exc);
            txHandle.markRollback();
        } finally {
            // Closing in finally ends the transaction scope on both the success path and the
            // rollback path.
            txHandle.close();
        }
    }

    /**
     * Batch callback: each of these methods receives one slice of the list and saves it through a
     * fresh entity service for its kind.
     */
    private void saveObj(List<DynamicObject> evalObjList) {
        new ActivityEvaluationObjectEntityService().save(evalObjList.toArray(new DynamicObject[0]));
    }

    private void saveNormArea(List<DynamicObject> areaInstanceList) {
        new ObjGenAreaInsEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    private void savePlusMinusArea(List<DynamicObject> areaInstanceList) {
        new ObjAddSubAreaInsEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    private void saveAttachArea(List<DynamicObject> areaInstanceList) {
        new ObjAttachAreaInsEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    private void saveCustomArea(List<DynamicObject> areaInstanceList) {
        new ObjCustomAreaEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    /**
     * 按区域配置生成一个新的区域实例，区域注册不受支持时返回null
     */
    private DynamicObject initAreaInstance(Map<Long, DynamicObject> areaConfCache,
                                           long areaRegId,
                                           long confId) {
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        if (!ObjectUtils.isEmpty(entity)) {
            // The registered service supplies a blank instance of the entity type that matches
            // this region kind.
            DynamicObject areaInstance =
                    entity.generateEmptyDynamicObject();
            DynamicObject conf;
            // The configuration is fetched through the per-call cache, so a confId shared by many
            // evaluation objects is queried only once.
            conf = getAssessFormConf(areaConfCache, areaRegId, confId);
    
            // Standard indicator regions copy the configured score, the score system, and the
            // configuration's weight field into areaweight.
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                areaInstance.set("areascore", conf.get("areascore"));
                areaInstance.set("areaweight", conf.get("weight"));
                areaInstance.set("areaconf", confId);
                areaInstance.set("scoresystem", conf.get("scoresystem"));
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                // Plus-minus regions take the minus limit as their minimum score and the plus
                // limit as their maximum score, together with the ispartin flag.
                BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
                BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
                boolean isPartIn = conf.getBoolean("ispartin");
                areaInstance.set("minareascore", minusLimit);
                areaInstance.set("maxareascore", plusLimit);
                areaInstance.set("ispartin", isPartIn);
                areaInstance.set("areaconf", confId);
            } else if (areaRegId == AreaRegEnum.CUSTOM_AREA.getAreaPkId()) {
            areaInstance.set("areaconf", confId);
            }
            // Every kind except the custom region also copies the configuration description.
            if (areaRegId != AreaRegEnum.CUSTOM_AREA.getAreaPkId()) {
                areaInstance.set("description", conf.get("description"));
            }
            
            areaInstance.set("createtime", new Date());
            areaInstance.set("creator", RequestContext.get().getCurrUserId());
            // 设置id
            ORM.create().setPrimaryKey(areaInstance);
            return areaInstance;
        } else {
            // For an unregistered kind the method logs the error and returns null, and callers
            // skip that row.
            LOG.error("Excluded areaReg {0}", areaRegId);
        }
        return null;
    }

    /**
     * 按区域注册查询区域配置，结果按配置id缓存
     */
    private DynamicObject getAssessFormConf(Map<Long, DynamicObject> areaConfCache,
                                            long areaRegId,
                                            long confId) {
        // The cache is keyed by confId only; areaRegId just chooses which query runs on a miss.
        DynamicObject conf = areaConfCache.get(confId);
        if (ObjectUtils.isEmpty(conf)) {
            // Each registration kind has its own query on AssessRuleDomainService. An id that
            // matches none of them leaves conf null, and that null is still put in the cache.
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryNormalConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryPlusMinusConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.ATTACH_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryAttachConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.CUSTOM_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryCustomConfigByPk(confId);
            }
            areaConfCache.put(confId, conf);
        } 
        return conf;
    }

    /**
     * 初始化评估对象评估表信息，从活动考核组的评估表定义拷贝
     * @param assGroupDys     考核组
     * @param evalObjDys      评估对象
     */
    public void initEvalObjAssessTableInfoForActivity(List<DynamicObject> assGroupDys,
                                                      DynamicObject[] evalObjDys) {
        // Groups are keyed by assgroup id; when two entries share an id, the later one wins.
        Map<Long, DynamicObject> assGroupMap = assGroupDys.stream().collect(Collectors.toMap(
                assGroupDy -> assGroupDy.getDynamicObject("assgroup").getLong("id"), Function.identity(),
                (key1, key2) -> key2));
        // Objects whose group is not in the map are left out of this grouping, so they are neither
        // modified nor saved.
        Map<Long, List<DynamicObject>> evalObjDysGroupByAssGroups =
                Arrays.stream(evalObjDys)
                        .filter(evalObjDy -> assGroupMap.containsKey(evalObjDy.getLong("assgroup.id")))
                        .collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("assgroup.id")));
        // 查询评估表
        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMapOfActivityAssGroup(assGroupDys);

        // Only the objects that belong to a known group are collected here for saving.
        List<DynamicObject> evalObjOfCopy = new ArrayList<>(evalObjDys.length);
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by all objects modified in this call.
        Date currentDate = new Date();
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> evalObjDysGroupByAssGroup : evalObjDysGroupByAssGroups.entrySet()) {
            Long assGroupId = evalObjDysGroupByAssGroup.getKey();
            DynamicObject assGroupDy = assGroupMap.get(assGroupId);
            // The group's asstableconfentry rows drive what is copied into each of its objects.
            DynamicObjectCollection assTableConfEntry = assGroupDy.getDynamicObjectCollection("asstableconfentry");
            // 为评估对象拷贝指标
            List<DynamicObject> evalObjDysOfAssGroup = evalObjDysGroupByAssGroup.getValue();
            for (DynamicObject evalObjDyOfAssGroup : evalObjDysOfAssGroup) {

                evalObjDyOfAssGroup.set("modifier", userId);
                evalObjDyOfAssGroup.set("modifytime", currentDate);
                // 处理业绩评估区域和指标
                putAreaInstance(allAreaInstanceColl,
                        copyPreIndicatorToEvalObj(areaInstanceMap, assTableConfEntry, evalObjDyOfAssGroup, true));
            }
            evalObjOfCopy.addAll(evalObjDysOfAssGroup);
        }
        // This uses the list overload, which saves without opening a transaction.
        saveEvalObject(evalObjOfCopy, allAreaInstanceColl);
    }

    /**
     * 根据指标集初始化评估对象的评估表，并调用扩展点
     * @param indiGroup 指标集
     * @param evalObjDys 评估对象
     */
    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indiGroup, DynamicObject[] evalObjDys) {
        // One default implementation backs both extension points; plugins registered under the two
        // point names may replace it or run after it.
        IIndicatorSetGroupService setGroupService = new IndicatorSetGroupServiceImpl();
        HRPluginProxy<IIndicatorSetGroupService> proxy = HRPlugInProxyFactory.create(setGroupService,
                IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#getNotCopyAreaConfIds",
                (PluginFilter) null);
        // callReplaceIfPresent returns one set per implementation that answered. Null sets are
        // skipped and the rest are unioned, so {1,2}, null and {2,3} give {1,2,3}.
        List<Set<Long>> sets = proxy.callReplaceIfPresent(IIndicatorSetGroupService::getNotCopyAreaConfIds);
        Set<Long> set = new HashSet<>(16);
        sets.stream().filter(Objects::nonNull).forEach(set::addAll);
        HRPluginProxy<IIndicatorSetGroupService> pluginProxy = HRPlugInProxyFactory.create(setGroupService, IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#afterSetIndicatorGroup",
                (PluginFilter) null);
        // The after-hook receives the indicator group, the evaluation objects and the merged set
        // of excluded ids.
        pluginProxy.callAfter(groupService -> _lambda$initEvalObjAssessTableFromIndicatorGroup$19(indiGroup, evalObjDys, set,
                groupService));
    }

    /**
     * 在设置指标集后，初始化评估对象的评估表
     * @param indiGroup 指标集
     * @param evalObjDys 评估对象
     * @param notCopyAreaConfIds 不需要拷贝的区域
     */
    private void initEvalObjAssessTableInfoForActivity(DynamicObject indiGroup, DynamicObject[] evalObjDys, Set<Long> notCopyAreaConfIds) {
        // Nothing is changed or saved for an empty array or a null group.
        if (ObjectUtils.isEmpty(evalObjDys)) {
            return;
        }
        if (indiGroup == null) {
            return;
        }
        // 评估表定义
        DynamicObjectCollection indAreaConfEntry = indiGroup.getDynamicObjectCollection("indareaconfentry");
        // 是否有某些区域不需要拷贝
        if (notCopyAreaConfIds != null) {
            // Rows whose area.id is in the excluded set are removed before any other step, so they
            // affect neither the totals nor the copies; a null set keeps every row.
            indAreaConfEntry = indAreaConfEntry.stream().filter(indareaconf -> !notCopyAreaConfIds.contains(indareaconf.getLong("area.id")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        // 标准指标区域的全部区域实例
        Set<Long> areaInstanceIds = indAreaConfEntry.stream().filter(indareaconf ->
                AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(indareaconf.getLong("area.id")))
                .map(indareaconf -> indareaconf.getLong("areainstance"))
                .collect(Collectors.toSet());

        // These standard indicator region instances of the group are the only source of the score
        // and weight totals.
        DynamicObject[] genInstCollection = new AssessActivityApplicationService().queryGenInstance(areaInstanceIds);
        // Both totals add the given field across every entryentity row of all those instances.
        BigDecimal sumIndctrScore = getSumOfTarget(genInstCollection, "indctrscore");
        BigDecimal sumWeightScore = getSumOfTarget(genInstCollection, "weight");
        // The activity is read from the first object only, so all objects passed in must share one
        // activity.
        DynamicObject activityDy = evalObjDys[0].getDynamicObject("activity");
        IndicatorGroupDomainService indicatorGroupDomainService = new IndicatorGroupDomainService();
        // 获取到考核表
        DynamicObject assessFormDy = indicatorGroupDomainService.queryAssessFormByActivityId(activityDy.getLong("id"));
        // 计分方式
        DynamicObject scoreSystemDy = new ExecuteSchemeDomainService().queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
        // 保留小数位数
        String numAccuracy = assessFormDy.getString("numaccuracy");
        // 舍入方式
        String scaleType = assessFormDy.getString("scaletype");
        // Both numbers use the form's numaccuracy, parsed as an int, and a rounding mode looked up
        // by scaletype, then drop trailing zeros. With 2 places, 95.50 becomes "95.5" and 100.00
        // becomes "100".
        String score = sumIndctrScore
            .setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType())
            .stripTrailingZeros().toPlainString();
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore")
            .setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType())
            .stripTrailingZeros().toPlainString();
        // 评估区域
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        // <areainstance.id, areaInstance>
        Map<Long, DynamicObject> areaInstanceMapOfGroup = getAreaInstanceMapOfIndiGroup(indAreaConfEntry);
        // 评估对象的区域实例
        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMap(evalObjDys);

        // Every object receives the same group, weight and score string, because these are
        // computed once for the whole group.
        for (DynamicObject evalObjDy : evalObjDys) {
            evalObjDy.set("modifier", RequestContext.get().getCurrUserId());
            evalObjDy.set("modifytime", new Date());
            // 指标集
            evalObjDy.set("indigroup", indiGroup);
            // The weight total becomes a fraction with two decimals using rounding mode 1 (round
            // down): 85 gives 0.85 and 33.333 gives 0.33.
            evalObjDy.set("assweight", sumWeightScore.divide(new BigDecimal(100), 2, 1));
            // Stored as text, for example "95.5/100".
            evalObjDy.set("assscore", score + "/" + maxScoreOfSystem);
            putAreaInstance(allAreaInstanceColl,
                    copyPreIndicatorToEvalObj(areaInstanceMapOfGroup, areaInstanceMap, indAreaConfEntry, evalObjDy, notCopyAreaConfIds));
        }
        // This uses the array overload, which saves in batches inside one transaction.
        saveEvalObject(evalObjDys, allAreaInstanceColl);
    }

    /**
     * 根据各区域实例，获取全部的已存在的评估对象区域实例
     * @param evalObjDys 评估对象
     * @return 评估对象区域实例
     */
    private Map<Long, DynamicObject> getAreaInstanceMap(DynamicObject[] evalObjDys) {
        // {areaReg, areaInstanceId}
        Map<Long, List<Long>> areaInstanceIdMap = new HashMap<>(16);
        // 分类查询
        for (DynamicObject evalObjDy : evalObjDys) {
            // Instance ids are gathered per areareg.id across all objects, so each region kind is
            // loaded with a single query.
            DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : areaEntry) {
                long areaRegId = dynamicObject.getLong("areareg.id");
                List<Long> areaInstanceIdList = areaInstanceIdMap.get(areaRegId);
                if (areaInstanceIdList == null) {
                    // Capacity assumes about two instances of a kind per object; the list is put
                    // back into the map on every pass.
                    areaInstanceIdList = new ArrayList<>(evalObjDys.length * 2);
                }
                areaInstanceIdList.add(dynamicObject.getLong("areains"));
                areaInstanceIdMap.put(areaRegId, areaInstanceIdList);
            }
        }
        // 批量将各种区域实例查出来
        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : areaInstanceIdMap.entrySet()) {
            OpmcEntityService entityService = AREA_INS_ENTITY_MAP.get(entry.getKey());
            if (!ObjectUtils.isEmpty(entityService)) {
                // An id with no stored instance is absent from the result, and a registration with
                // no entity service is logged and skipped.
                DynamicObject[] objects = entityService.loadDynamicObjectArray(entry.getValue().toArray(new Long[0]));

                // All kinds share one map keyed by instance id; when ids collide, the later
                // instance is kept.
                Map<Long, DynamicObject> collect = Arrays.stream(objects)
                        .collect(Collectors.toMap(
                                areaInstance -> areaInstance.getLong("id"), Function.identity(),
                                (key1, key2) -> key2));
                areaInstanceMap.putAll(collect);
            } else {
                LOG.error("Excluded areaReg {0}", entry.getKey());
            }
        }
        return areaInstanceMap;
    }

    /**
     * 汇总各区域实例分录中指定字段的值
     * @param genInstCollection 标准指标区域实例
     * @param target 字段
     * @return 合计
     */
    private BigDecimal getSumOfTarget(DynamicObject[] genInstCollection,
                                      String target) {
        // Flattens the entryentity rows of every instance; an empty array yields BigDecimal.ZERO.
        List<BigDecimal> indctrScoreList =
                Arrays.stream(genInstCollection)
                        .flatMap(genInst -> genInst.getDynamicObjectCollection("entryentity").stream())
                        .map(item -> item.getBigDecimal(target))
                        .collect(Collectors.toList());
        return indctrScoreList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
