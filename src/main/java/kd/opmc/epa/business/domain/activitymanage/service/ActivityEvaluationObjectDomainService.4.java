/*
 * Builds and refreshes the indicator area instances attached to an activity evaluation object by
 * copying them from preinstall packages or from activity assessment groups. It also provides
 * queries that load joined evaluation objects, objects awaiting assignment and assessment form
 * settings. The source-instance lookups (getAreaInstanceMapOf...) gather instance IDs per area and
 * return maps keyed by instance ID. The copyPreIndicatorToEvalObj overloads take those maps as
 * input, copy each source instance into a target instance through initAreaInstance or
 * copyAreaInstance, and stamp it with the evaluation object's keys. Both copy paths resolve the
 * per-area entity service through the static AREA_INS_ENTITY_MAP, and both return the copied
 * instances grouped by area registration ID.
 */
package kd.opmc.epa.business.domain.activitymanage.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

// 考核活动评价对象搭建预装包指标关系类
public class ActivityEvaluationObjectDomainService {

    /**
     * Records skipped copies, such as an area with no registered entity service, a missing target
     * instance or a missing source instance, instead of failing the whole batch.
     */
    private final static Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    /**
     * Static and shared by every instance of this class; keyed by area registration ID. Both copy
     * paths read it, and any area without an entry is logged and skipped rather than copied.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    /**
     * 按指标区域合并指标实例
     *
     * @param allAreaInstanceColl 汇总结果
     * @param areaInstanceColl    待合并的指标实例
     */
    private void putAreaInstance(Map<Long, List<DynamicObject>> allAreaInstanceColl,
                                 Map<Long, List<DynamicObject>> areaInstanceColl) {
        // Merges per area: a key missing from the target takes the incoming list object itself,
        // not a copy; an existing list is extended. Example: target {1:[a]} plus input
        // {1:[b],2:[c]} gives {1:[a,b],2:[c]}.
        for (Map.Entry<Long, List<DynamicObject>> entry : areaInstanceColl.entrySet()) {
            List<DynamicObject> dynamicObjects = allAreaInstanceColl.get(entry.getKey());
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                allAreaInstanceColl.put(entry.getKey(), entry.getValue());
                continue;
            }
            dynamicObjects.addAll(entry.getValue());
        }
    }

    /**
     * 考核表单指标初始化
     *
     * @param areaInstanceMap
     * @param assTableConfEntry
     * @param evalObjDy
     * @return
     */
    private Map<Long, List<DynamicObject>> copyPreIndicatorToEvalObj(Map<Long, DynamicObject> areaInstanceMap,
                                                                     DynamicObjectCollection assTableConfEntry, DynamicObject evalObjDy, boolean isActivityCopy) {
        // Groups the new instances by area registration ID so the caller can save them per area
        // entity type.
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
        DynamicObject activityDy = evalObjDy.getDynamicObject("activity");
        // The existing rows are dropped before rebuilding, so if every configuration is later
        // skipped the evaluation object ends up with an empty areaentry.
        areaEntry.clear();
        //清空实例后copy分录
        ORM orm = ORM.create();
        for (DynamicObject assTableConf : assTableConfEntry) {
            DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
            long areaRegId;
            long areaInstanceIdOfConf;
            // Activity assessment table configurations carry the area in "area" and the source
            // instance ID in "areainstance"; other configurations use "areareg" and "areains".
            if (isActivityCopy) {
                areaRegId = assTableConf.getDynamicObject("area").getLong("id");
                areaInstanceIdOfConf = assTableConf.getLong("areainstance");
            } else {
                areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                areaInstanceIdOfConf = assTableConf.getLong("areains");
            }
            areaInstanceEntryRow.set("areareg", areaRegId);
            areaInstanceEntryRow.set("areaconf", assTableConf.getLong("areaconf"));

            // The source instance must be present in areaInstanceMap under the configuration's
            // instance ID, because initAreaInstance reads its id and entries directly.
            DynamicObject areaInstance = initAreaInstance(areaInstanceMap.get(areaInstanceIdOfConf), activityDy, orm, areaRegId, isActivityCopy);
            // When no entity service exists for the area, the row built above is dropped, so
            // areaentry only receives rows that point at a real instance.
            if (areaInstance == null) {
                continue;
            }
            // Links the copied instance back to this evaluation object and its year, period,
            // activity and performance org.
            areaInstance.set("areaactevalobj", evalObjDy.getLong("id"));
            areaInstance.set("areaassessyear", evalObjDy.getInt("assessyear"));
            areaInstance.set("areaassessperiod", evalObjDy.getString("assessperiod"));
            areaInstance.set("areaactivity", evalObjDy.getLong("activity.id"));
            areaInstance.set("areaperforg", evalObjDy.getLong("perforg.id"));
            // The primary key was assigned by orm.setPrimaryKey inside initAreaInstance, so the
            // row references the new instance and not the source.
            areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
            areaEntry.add(areaInstanceEntryRow);

            //按指标区域归集指标实例
            List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
            if (ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10);
                areaInstanceColl.put(areaRegId, areaInstanceDys);
            }
            areaInstanceDys.add(areaInstance);
        }
        return areaInstanceColl;
    }

    /**
     * 考核表单指标初始化
     *
     * @param areaInstanceMapOfgroup 预装包指标实例
     * @param areaInstanceMap        评价对象指标实例
     * @param indAreaConfEntry       预装包指标配置
     * @param evalObjDy              评价对象
     * @param notCopyAreaConfIds     不copy指标的指标区域ID
     * @return
     */
    private Map<Long, List<DynamicObject>> copyPreIndicatorToEvalObj(Map<Long, DynamicObject> areaInstanceMapOfgroup,
                                                                     Map<Long, DynamicObject> areaInstanceMap,
                                                                     DynamicObjectCollection indAreaConfEntry,
                                                                     DynamicObject evalObjDy,
                                                                     Set<Long> notCopyAreaConfIds) {
        // Unlike the first overload, this one overwrites instances that already exist on the
        // evaluation object instead of creating new ones; areaentry is only read here.
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
        // The filter produces a new collection, so the evaluation object's own areaentry keeps
        // every row. A null set means no area is excluded.
        if (notCopyAreaConfIds != null) {
            //筛选出需要copy的指标配置
            areaEntry = areaEntry.stream().filter(indareaconf -> !notCopyAreaConfIds.contains(indareaconf.getLong("areareg_id")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        DynamicObject activityDy = evalObjDy.getDynamicObject("activity");
        List<DynamicObject> collect = indAreaConfEntry;
        // Acts as a guard. Example: three remaining entries against two package configurations
        // returns an empty map and copies nothing.
        if (areaEntry.size() != collect.size()) {
            return areaInstanceColl;
        }
        // Collectors.toMap throws IllegalStateException when two entries share an areaconf, so
        // each area configuration may appear only once among the remaining entries.
        Map<Long, Long> areaMap = areaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areaconf"), area -> area.getLong("areains")));
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject indAreaConf = collect.get(i);
            // Unboxing the map result throws NullPointerException when a package configuration's
            // areaconf has no matching entry, so every configuration must be covered by the
            // entries.
            long areaInstId = areaMap.get(indAreaConf.getLong("areaconf"));
            long areaRegId = indAreaConf.getLong("area.id");
            // areaInstanceMap holds the evaluation object's existing instances by ID. A missing
            // one is logged and left out of the result.
            DynamicObject areaInstance = areaInstanceMap.get(areaInstId);
            if (ObjectUtils.isEmpty(areaInstance)) {
                LOG.error("areaInstance=isnull={0}", areaInstId);
                continue;
            }
            // The source comes from the package map by the configuration's areainstance ID.
            // Passing true marks every copied indicator as preinstalled.
            copyAreaInstance(areaInstanceMapOfgroup.get(indAreaConf.getLong("areainstance")), activityDy, areaRegId, true, areaInstance);
            areaInstance.set("areaactevalobj", evalObjDy.getLong("id"));
            areaInstance.set("areaassessyear", evalObjDy.getInt("assessyear"));
            areaInstance.set("areaassessperiod", evalObjDy.getString("assessperiod"));
            areaInstance.set("areaactivity", evalObjDy.getLong("activity.id"));
            areaInstance.set("areaperforg", evalObjDy.getLong("perforg.id"));
            //按指标区域归集指标实例
            List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
            if (ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10);
                areaInstanceColl.put(areaRegId, areaInstanceDys);
            }
            areaInstanceDys.add(areaInstance);
        }
        return areaInstanceColl;
    }

    /**
     * Overwrites an existing instance in place from a source instance while keeping the target's
     * own id. Custom-area instances (epa_objcustomarea) only get the header copy; other instances
     * also have their indicator rows restamped.
     */
    private void copyAreaInstance(DynamicObject areaInstanceOfGroup, DynamicObject activityDy, long areaRegId,
                                  boolean isActivityCopy, DynamicObject areaInstance) {
        // Excluding "id" through getIgnoreKeys keeps the target's primary key, and areafrom then
        // records which source it came from.
        HRDynamicObjectUtils.copy(areaInstanceOfGroup, areaInstance, getIgnoreKeys());
        areaInstance.set("areafrom", areaInstanceOfGroup.getLong("id"));
        if ("epa_objcustomarea".equals(areaInstance.getDynamicObjectType().getName())) {
            return;
        }
        DynamicObjectCollection indicatorDys = areaInstance.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection areaInstDys = areaInstanceOfGroup.getDynamicObjectCollection("entryentity");
        // Rows are paired by position, so source row i supplies "from" and the weight for target
        // row i. The source must have at least as many rows as the target.
        for (int i = 0; i < indicatorDys.size(); i++) {
            DynamicObject indicatorDy = indicatorDys.get(i);
            if (isActivityCopy) {
                indicatorDy.set("ispreinstall", "1");
            }
            // Only the year number of the activity's year date is stored on each indicator.
            indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
            indicatorDy.set("assessperiod", activityDy.get("period"));
            indicatorDy.set("activity", activityDy.getPkValue());
            indicatorDy.set("from", areaInstDys.get(i).getLong("id"));
            // Only the normal indicator area copies the source weight into realweight; the other
            // areas keep whatever the copy produced.
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId)) {
                indicatorDy.set("realweight", areaInstDys.get(i).getBigDecimal("weight"));
            }
        }
    }
    /**
     * copy指标实例中的指标到待copy数据
     *
     * @param activityDy       活动对象
     * @param areaRegId        指标区域ID
     * @param sourceAreaInstId 指标实例源ID
     * @param targetAreaInstId 指标实例ID
     * @return 待copy指标
     */
    private DynamicObject copyAreaInstance(DynamicObject activityDy, long areaRegId, long sourceAreaInstId, long targetAreaInstId) {
        // Loads both instances by ID through the area's entity service. It returns null when the
        // area has no service or the source is not found, and otherwise returns the modified
        // target, which is not saved here.
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        if (ObjectUtils.isEmpty(entity)) {
            LOG.error("Excluded areaReg {0}", areaRegId);
            return  null;
        }
        DynamicObject targetAreaInst = entity.queryOne(targetAreaInstId);
        DynamicObject sourceAreaInst = entity.queryOne(sourceAreaInstId);
        if (ObjectUtils.isEmpty(sourceAreaInst)) {
            LOG.error("copyAreaInstance method param：[sourceAreaInst] is empty");
            return null;
        }
        HRDynamicObjectUtils.copy(sourceAreaInst, targetAreaInst, getIgnoreKeys());
        targetAreaInst.set("areafrom", sourceAreaInst.getLong("id"));
        DynamicObjectCollection targetIndicatorDys = targetAreaInst.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceIndicatorDys = sourceAreaInst.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < targetIndicatorDys.size(); i++) {
            DynamicObject indicatorDy = targetIndicatorDys.get(i);
            // Unlike the other copy paths, this one always marks indicators as preinstalled, with
            // no flag to turn it off.
            indicatorDy.set("ispreinstall", "1");
            indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
            indicatorDy.set("assessperiod", activityDy.get("period"));
            indicatorDy.set("activity", activityDy.getPkValue());
            // Rows are again paired by index with the source's entryentity, so the source needs at
            // least as many indicator rows as the target.
            indicatorDy.set("from", sourceIndicatorDys.get(i).getLong("id"));
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId)) {
                indicatorDy.set("realweight", sourceIndicatorDys.get(i).getBigDecimal("weight"));
            }
        }
        return targetAreaInst;
    }

    /**
     * Returns a new set on each call, holding only "id", so that copies never overwrite a target's
     * primary key.
     */
    private Set<String> getIgnoreKeys() {
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("id");
        return ignoreKeys;
    }

    /**
     * 指标实例初始化
     *
     * @param areaInstanceOfActivity 考核活动中指标实例
     * @param activityDy             考核活动
     * @param orm                    orm
     * @return 初始化后的指标实例
     */
    private DynamicObject initAreaInstance(DynamicObject areaInstanceOfActivity, DynamicObject activityDy, ORM orm,
                                           long areaRegId, boolean isActivityCopy) {
        // Creates a new instance from the area's entity service rather than loading one, so the
        // result is unsaved and the caller is responsible for persisting it.
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        if (ObjectUtils.isEmpty(entity)) {
            LOG.error("Excluded areaReg {0}", areaRegId);
            return  null;
        }
        DynamicObject areaInstance = entity.generateEmptyDynamicObject();
        // Unlike copyAreaInstance, no ignore keys are passed here. The primary key is set
        // afterwards through orm.setPrimaryKey.
        HRDynamicObjectUtils.copy(areaInstanceOfActivity, areaInstance);
        areaInstance.set("areafrom", areaInstanceOfActivity.getLong("id"));
        DynamicObjectCollection indicatorDys = areaInstance.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection areaInstDys = areaInstanceOfActivity.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < indicatorDys.size(); i++) {
            DynamicObject indicatorDy = indicatorDys.get(i);
            if (isActivityCopy) {
                indicatorDy.set("ispreinstall", "1");
            }
            indicatorDy.set("assessyear", HRDateTimeUtils.getYear(activityDy.getDate("year")));
            indicatorDy.set("assessperiod", activityDy.get("period"));
            indicatorDy.set("activity", activityDy.getPkValue());
            indicatorDy.set("from", areaInstDys.get(i).getLong("id"));
            // realweight is taken from the source weight for every area here, not only for the
            // normal indicator area.
            indicatorDy.set("realweight", areaInstDys.get(i).getBigDecimal("weight"));
        }
        // The key must be assigned before returning, because the caller stores getPkValue() in the
        // evaluation object's areains.
        orm.setPrimaryKey(areaInstance);
        return areaInstance;
    }

    /**
     * Collects instance IDs per area across all assessment groups so that each area is queried
     * only once. Example: configurations (area 1, inst 10), (1, 11) and (2, 20) lead to two
     * queries, area 1 with [10, 11] and area 2 with [20].
     */
    private Map<Long, DynamicObject> getAreaInstanceMapOfActivityAssGroup(List<DynamicObject> assGroupDys) {
        Map<Long, List<Long>> assTableConfOfAreaMap = new HashMap<>(16);
        for (DynamicObject assGroupDy : assGroupDys) {
            DynamicObjectCollection assTableConfEntry = assGroupDy.getDynamicObjectCollection("asstableconfentry");
            for (DynamicObject assTableConf : assTableConfEntry) {
                long areaId = assTableConf.getDynamicObject("area").getLong("id");
                List<Long> assTableList = assTableConfOfAreaMap.get(areaId);
                // Repeated instance IDs are kept in the list as they are; the duplicates collapse
                // only later, in the ID-keyed map.
                if (!ObjectUtils.isEmpty(assTableList)) {
                    assTableList.add(assTableConf.getLong("areainstance"));
                } else {
                    assTableList = new ArrayList<>(10);
                    assTableList.add(assTableConf.getLong("areainstance"));
                    assTableConfOfAreaMap.put(areaId, assTableList);
                }
            }
        }

        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        for (Map.Entry<Long, List<Long>> assTableConfOfArea : assTableConfOfAreaMap.entrySet()) {
            DynamicObject[] areaInstanceDys = assessActivityDomainService.queryAreaAssessTable(assTableConfOfArea.getKey(), assTableConfOfArea.getValue());
            // When the same ID comes back twice, the later object wins. The result is keyed by
            // instance ID, which matches the areainstance lookups made by the copy methods.
            Map<Long, DynamicObject> collect = Arrays.stream(areaInstanceDys).collect(Collectors.toMap(areaInstance -> areaInstance.getLong("id"), Function.identity(), (key1, key2) -> key2));
            areaInstanceMap.putAll(collect);
        }
        return areaInstanceMap;
    }

    /**
     * Same per-area batching as above, but for a single preinstall package configuration entry,
     * where the area is read through the "area.id" path.
     */
    private Map<Long, DynamicObject> getAreaInstanceMapOfIndiGroup(DynamicObjectCollection indAreaConfEntry) {
        Map<Long, List<Long>> confOfAreaMap = new HashMap<>(16);
        for (DynamicObject areaConf : indAreaConfEntry) {
            long areaId = areaConf.getLong("area.id");
            List<Long> assTableList = confOfAreaMap.get(areaId);
            if (!ObjectUtils.isEmpty(assTableList)) {
                assTableList.add(areaConf.getLong("areainstance"));
            } else {
                assTableList = new ArrayList<>(10);
                assTableList.add(areaConf.getLong("areainstance"));
                confOfAreaMap.put(areaId, assTableList);
            }
        }

        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        for (Map.Entry<Long, List<Long>> assTableConfOfArea : confOfAreaMap.entrySet()) {
            DynamicObject[] areaInstanceDys = assessActivityDomainService.queryAreaAssessTable(assTableConfOfArea.getKey(), assTableConfOfArea.getValue());
            // The merge function keeps the last object for a duplicate ID, so the map has one
            // source instance per ID.
            Map<Long, DynamicObject> collect = Arrays.stream(areaInstanceDys).collect(Collectors.toMap(areaInstance -> areaInstance.getLong("id"), Function.identity(), (key1, key2) -> key2));
            areaInstanceMap.putAll(collect);
        }
        return areaInstanceMap;
    }
    /**
     * Keeps only the evaluation objects whose assessstaus equals the JOINED status; all other
     * statuses are dropped after loading.
     */
    public List<DynamicObject> getJoinActivityObjects(Long selectId) {
        DynamicObject[] activityEvaluationObjects = queryActivityEvaluationObjectActivityId("id,assessyear,nodeindex,targetmodel,perffile.depemp.id,person,employee,assessstaus,assessnode,nodestatus,assignuser,affiliateadminorg,assgroup", selectId);
        return Arrays.stream(activityEvaluationObjects).filter(activityEvaluationObject -> HRStringUtils.equals(activityEvaluationObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
    }

    /**
     * Same JOINED filter as above, applied to objects loaded by evaluation ID; this variant also
     * selects the activity field.
     */
    public List<DynamicObject> getJoinActivityObjects(List<Long> evaluationIds) {
        DynamicObject[] activityEvaluationObjects = queryActivityEvaluationObjectById("id,assessyear,nodeindex,targetmodel,perffile.depemp.id,person,employee,assessstaus,assessnode,nodestatus,assignuser,affiliateadminorg,assgroup,activity", evaluationIds);
        return Arrays.stream(activityEvaluationObjects).filter(activityEvaluationObject -> HRStringUtils.equals(activityEvaluationObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
    }

    /**
     * 获取当前操作人待分数据
     *
     * @param activityId
     * @return
     */
    public DynamicObject[] queryEvaluationObjectOfAssigner(long activityId) {
        // The current user is read from the request context, so the result depends on who makes
        // the call.
        long userId = RequestContext.get().getCurrUserId();
        QFilter assignUserFilter = new QFilter("assignuser", "=", userId);
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        // The node and the node status must both match the target-formulating values; an object at
        // that node in any other status is excluded.
        QFilter nodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        QFilter nodeStatusFilter = new QFilter("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        // Only person and perffile are selected, so callers cannot read other fields from these
        // objects.
        return new ActivityEvaluationObjectEntityService().query("person, perffile", new QFilter[]{activityFilter, assignUserFilter, nodeFilter, nodeStatusFilter});
    }

    /**
     * Delegates to queryAssessForm, so ruleId is used directly as the assessment form ID.
     */
    public DynamicObject queryAssessRule(long ruleId) {
        return queryAssessForm(ruleId);
    }

    public DynamicObject loadAssessForm(Object formId) {
        // Loads the whole form, whereas queryAssessForm selects only a listed set of fields.
        return  new AssessFormEntityService().loadSingle(formId);
    }

    public DynamicObject queryAssessForm(long formId) {
        // The field list covers the scoring, limit and weight-control settings plus the area
        // configuration rows with their seq, areaconf and areareg.
        return new AssessFormEntityService().queryOne("consistentwitharea,scorecalcway,evalway,numaccuracy,scoresystem,scoresystem.maxscore,scoresystem.minscore,allowexceedupper,limitmaxscore,allowexceedlower,limitminscore,empinfoconf,areaconfentry, areaconfentry.seq, areaconfentry.areaconf,areaconfentry.areareg,evasumlimit,limitmaxratio,areaweightctrl,indweightctrl", Long.valueOf(formId));
    }

    public DynamicObject queryScoreSystemByForm(Long formId) {
        // Narrower than queryAssessForm: it returns only the area configuration rows and the score
        // system with its maximum score.
        return new AssessFormEntityService().queryOne("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, scoresystem, scoresystem.maxscore", formId);
    }

    public DynamicObject[] loadDynamicObjectArray(Long[] ids) {
        // Loads complete evaluation objects for the given ID array, with no field selection and no
        // status filter.
        return  new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(ids);
    }
}
