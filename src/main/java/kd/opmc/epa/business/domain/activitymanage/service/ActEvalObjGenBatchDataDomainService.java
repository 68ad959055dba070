/*
 * Builds and stores the starting evaluation records for a batch of activity evaluation objects,
 * each tied to a workflow task. generateBatchData reads each object's id and task id from plain
 * maps, loads the objects, and passes them to genBatchData. genBatchData loads the tasks and sorts
 * each object's area instances into general-indicator, plus/minus and attach lists. It then
 * assembles records for each area kind and runs the custom and sum areas last, all inside one
 * transaction. For each kind, the existing rows for the batch's tasks are deleted before the new
 * ones are saved. The sum records are built from the general and plus/minus records, so those must
 * be assembled first.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * Has no instance state, so one instance can serve any number of calls. The static maps are filled
 * once in the static block and are only read afterwards.
 */
public class ActEvalObjGenBatchDataDomainService {

    /**
     * Maps an area registration primary key to the entity service that loads that area's
     * instances. Only the general-indicator, plus/minus and attach keys are filled, and
     * getAreaRecordMap depends on this map.
     */
    private final static Map<Long, OpmcEntityService> AREA_INDICATOR_INS_ENTITY_MAP = new HashMap<>(16);

    /**
     * Entity services for the per-area indicator data, keyed by the area registration enum rather
     * than by a raw primary key.
     */
    private final static Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP;
    /**
     * Evaluation-record entity services for the same three area kinds, also keyed by the area
     * registration enum.
     */
    private final static Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

    /**
     * Area-record entity services keyed by area registration primary key. Unlike
     * AREA_INDICATOR_INS_ENTITY_MAP, this map also covers the custom and sum areas.
     */
    private final static Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;


    static {
        // Only these three keys are registered. Any other key passed to getAreaRecordMap returns
        // no service.
        AREA_INDICATOR_INS_ENTITY_MAP.put(AssessRuleConstants.NORM_INDCTR_AREA_PK, new ObjGenAreaInsEntityService());
        AREA_INDICATOR_INS_ENTITY_MAP.put(AssessRuleConstants.PLUS_MINUS_AREA_PK, new ObjAddSubAreaInsEntityService());
        AREA_INDICATOR_INS_ENTITY_MAP.put(AssessRuleConstants.ATTACH_AREA_PK, new ObjAttachAreaInsEntityService());

        // The remaining maps are final, so they are assigned here in the static block rather than
        // at their declarations.
        AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, new ObjGenAreaIndicatorEntityService());
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, new ObjAddSubAreaIndicatorEntityService());
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, new ObjAttachAreaIndicatorEntityService());
        IND_RECORD_ENTITY_MAP = new HashMap<>(16);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, new ObjGenEvalRecordEntityService());
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, new ObjAddSubEvalRecordEntityService());
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, new ObjAttachEvalRecordEntityService());

        // Holds five entries: the three scored areas plus the custom and sum areas.
        AREA_RECORD_ENTITYSERVICE_MAP = new HashMap<>(16);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.NORM_INDCTR_AREA_PK, new ObjGenAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.PLUS_MINUS_AREA_PK, new ObjAddSubAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.ATTACH_AREA_PK, new ObjAttachAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.CUSTOM_AREA_PK, new ObjCustomAreaInsEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.SUM_AREA_PK, new ObjSumAreaRecordEntityService());
    }

    /**
     * Takes maps that must hold a Long under "actEvalObjId" and another under "taskId", because
     * both values are cast straight to Long. A null or empty list returns without touching the
     * database.
     */
    public void generateBatchData(List<Map<String, Object>> actEvalObjTaskList) {
        if (actEvalObjTaskList == null || actEvalObjTaskList.isEmpty()) {
            return;
        }
        // This id list keeps duplicates if an object appears twice in the input. The task map
        // built below keeps one task per object.
        List<Long> actEvalObjIdList = actEvalObjTaskList.stream().map(obj -> (Long) obj.get("actEvalObjId")).collect(Collectors.toList());
        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] actEvalObjs = activityEvaluationObjectEntityService.queryActEvalObjByIds(actEvalObjIdList);
        // If the same evaluation object appears more than once, the later task id wins. For
        // example, entries (7,100) then (7,200) leave 7 mapped to 200.
        Map<Long, Long> actEvalObjTaskMap = actEvalObjTaskList.stream().collect(Collectors.toMap(x -> (Long) x.get("actEvalObjId"), y -> (Long) y.get("taskId"),(v1,v2)->v2));
        genBatchData(actEvalObjs, actEvalObjTaskMap);
    }

    /**
     * Precondition: every object in actEvalObjs has an entry in actEvalObjTaskMap, and every
     * mapped task id can be loaded. The assemble methods unbox the task id and call methods on the
     * task object without any null check. A null or empty array returns at once.
     */
    public void genBatchData(DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap) {
        if (actEvalObjs == null || actEvalObjs.length <= 0) {
            return;
        }
        // The task ids serve two purposes: they load the task objects, and they are the delete
        // filter that clears records from earlier runs for the same tasks.
        List<Long> taskIdList = new ArrayList<>(actEvalObjTaskMap.values());
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskObjs = flowRuTaskEntityService.queryTaskByPks(taskIdList);
        // Indexes the loaded tasks by id so that the assemble methods can find each object's task
        // in constant time. A duplicate id keeps the later row.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs)
                .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(),(v1,v2)->v2));
        List<Long> genAreaInsIdList = new ArrayList<>(10);
        List<Long> addSubAreaInsIdList = new ArrayList<>(10);
        List<Long> attachAreaInsIdList = new ArrayList<>(10);
        // Collects area instance ids across the whole batch so that each area kind is loaded in
        // one query rather than once per object. Areas whose registration matches none of the
        // three kinds are not collected here.
        for (DynamicObject actEvalObj : actEvalObjs) {
            DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaObj : areaEntry) {
                // The registration id says what kind of area this is. The areains value is the id
                // of that area's instance, which is later loaded with its indicator entries.
                Long areaId = areaObj.getLong("areareg.id");
                Long areaInsId = areaObj.getLong("areains");

                // 通用指标区域部分
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaId)) {
                    genAreaInsIdList.add(areaInsId);
                } else if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaId)) {
                    // 加减分区域部分
                    addSubAreaInsIdList.add(areaInsId);
                } else if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaId)) {
                    // 附加分区域部分
                    attachAreaInsIdList.add(areaInsId);
                }
            }
        }
        // All five delete-and-save steps share this transaction handle, so a failure in a later
        // step can roll back the rows written by earlier ones.
        TXHandle txHandle = TX.required();
        try {
            // 组装通用指标区域部分评估记录
            List<DynamicObject> genAreaInsRecord = assembleGenAreaEvalRecord(genAreaInsIdList, actEvalObjs, actEvalObjTaskMap, taskMap);
            if (!genAreaInsIdList.isEmpty()) {
                ObjGenAreaRecordEntityService objGenAreaRecordEntityService = new ObjGenAreaRecordEntityService();
                // Old general-area records for the same tasks are deleted first, so that running
                // the batch again replaces the rows instead of adding a second copy.
                QFilter filter = new QFilter("flowrutask", "in", taskIdList);
                objGenAreaRecordEntityService.deleteByFilter(new QFilter[]{filter});
                objGenAreaRecordEntityService.save(genAreaInsRecord.toArray(new DynamicObject[0]));
            }


            // 组装加减分区域部分评估记录
            List<DynamicObject> addSubAreaInsRecord = assembleAddSubAreaEvalRecord(addSubAreaInsIdList, actEvalObjs, actEvalObjTaskMap, taskMap);
            if (!addSubAreaInsRecord.isEmpty()) {
                ObjAddSubAreaRecordEntityService objAddSubAreaRecordEntityService = new ObjAddSubAreaRecordEntityService();
                QFilter filter = new QFilter("flowrutask", "in", taskIdList);
                objAddSubAreaRecordEntityService.deleteByFilter(new QFilter[]{filter});
                objAddSubAreaRecordEntityService.save(addSubAreaInsRecord.toArray(new DynamicObject[0]));
            }

            // 组装附加分区域部分评估记录
            List<DynamicObject> attachAreaInsRecord = assembleAttachAreaEvalRecord(attachAreaInsIdList, actEvalObjs, actEvalObjTaskMap, taskMap);
            if (!attachAreaInsRecord.isEmpty()) {
                ObjAttachAreaRecordEntityService objAttachAreaRecordEntityService = new ObjAttachAreaRecordEntityService();
                QFilter filter = new QFilter("flowrutask", "in", taskIdList);
                objAttachAreaRecordEntityService.deleteByFilter(new QFilter[]{filter});
                objAttachAreaRecordEntityService.save(attachAreaInsRecord.toArray(new DynamicObject[0]));
            }

            // 组装自定义区域部分评估记录
            List<DynamicObject> customAreaInsRecord = assembleCustomAreaEvalRecord(actEvalObjs, actEvalObjTaskMap, taskMap);
            if (!customAreaInsRecord.isEmpty()) {
                ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
                QFilter filter = new QFilter("flowrutask", "in", taskIdList);
                objCustomAreaInsEntityService.deleteByFilter(new QFilter[]{filter});
                objCustomAreaInsEntityService.save(customAreaInsRecord.toArray(new DynamicObject[0]));
            }

            // 组装合计区域部分评估记录
            List<DynamicObject> sumAreaInsRecord = assembleSumAreaEvalRecord(genAreaInsRecord, addSubAreaInsRecord, actEvalObjs, actEvalObjTaskMap, taskMap);
            if (!sumAreaInsRecord.isEmpty()) {
                ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
                QFilter filter = new QFilter("flowrutask.id", "in", taskIdList);
                objSumAreaInsEntityService.deleteByFilter(new QFilter[]{filter});
                objSumAreaInsEntityService.save(sumAreaInsRecord.toArray(new DynamicObject[0]));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            txHandle.markRollback();
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
        } finally {
            // Closing the handle in finally ends the transaction on both paths. On the success
            // path the handle was never marked for rollback.
            txHandle.close();
        }
    }


    /**
     * 组装合计区域部分评估记录
     *
     * @param genAreaInsRecord       通用指标记录
     * @param addSubAreaInsRecord    加减分区域记录
     * @param actEvalObjs            活动评估对象列表
     * @param actEvalObjTaskMap      活动评估对象任务映射
     * @param taskMap                任务映射
     * @return 合计区域评估记录列表
     */
    private List<DynamicObject> assembleSumAreaEvalRecord(List<DynamicObject> genAreaInsRecord, List<DynamicObject> addSubAreaInsRecord, DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
        List<DynamicObject> sumAreaEvalRecordList = new ArrayList<>(10);
        ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
        // The activity, and from it the assess form, is read only from the first object. Every
        // object in the batch is therefore graded with that one form. The array is never empty
        // here, because genBatchData returns early when it is.
        DynamicObject actObj = actEvalObjs[0];
        long actId = actObj.getLong("activity.id");
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activityObj = assessActivityEntityService.queryAssessFormByActivity(actId);
        long assessFormId = activityObj.getLong("assessform.id");
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        assessFormEntityService.queryOne(assessFormId);
        ActEvalObjOverallDomainService actEvalObjOverallDomainService = new ActEvalObjOverallDomainService();
        // The current user and one timestamp are taken once, so every record in the batch shares
        // the same creator, modifier and times.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject actEvalObj : actEvalObjs) {
            long actEvalObjId = actEvalObj.getLong("id");
            long taskId = actEvalObjTaskMap.get(actEvalObjId);
            // 获取合计满意值
            BigDecimal ose = new BigDecimal("0");
            if (!genAreaInsRecord.isEmpty()) {
                // reduce starts from the current ose. This lets the plus/minus pass below continue
                // from the general total instead of replacing it.
                ose = genAreaInsRecord.stream().filter(obj -> obj.getLong("actevalobj") == actEvalObjId).map(obj -> obj.getBigDecimal("ssr")).reduce(ose, BigDecimal::add);
            }
            if (!addSubAreaInsRecord.isEmpty()) {
                ose = addSubAreaInsRecord.stream().filter(obj -> obj.getLong("actevalobj") == actEvalObjId).map(obj -> obj.getBigDecimal("ssr")).reduce(ose, BigDecimal::add);
            }
            // taskId is a primitive long unboxed from the map, so an object without a task entry
            // stops here with an exception.
            DynamicObject taskObj = taskMap.get(taskId);
            int assessyear = actEvalObj.getInt("assessyear");
            String assessperiod = actEvalObj.getString("assessperiod");
            long perforgId = actEvalObj.getLong("perforg.id");
            long activityId = actEvalObj.getLong("activity.id");
            DynamicObject sumAreaInsRecord = objSumAreaInsEntityService.generateEmptyDynamicObject();
            sumAreaInsRecord.set("assessyear", assessyear);
            sumAreaInsRecord.set("assessperiod", assessperiod);
            sumAreaInsRecord.set("activity", activityId);
            sumAreaInsRecord.set("perforg", perforgId);
            sumAreaInsRecord.set("actevalobj", actEvalObjId);
            sumAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
            sumAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
            sumAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
            sumAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
            sumAreaInsRecord.set("ose", ose);
            // 选择公式计算并赋值评估等级
            String ole = actEvalObjOverallDomainService.calculateLevel(assessFormId, ose);
            sumAreaInsRecord.set("ole", ole);
            // The evaluation text starts blank, for the evaluator to fill in later.
            sumAreaInsRecord.set("eval", "");
            sumAreaInsRecord.set("creator", userId);
            sumAreaInsRecord.set("modifier", userId);
            sumAreaInsRecord.set("createtime", now);
            sumAreaInsRecord.set("modifytime", now);
            sumAreaEvalRecordList.add(sumAreaInsRecord);
        }
        return sumAreaEvalRecordList;
    }



    /**
     * 组装自定义区域部分评估记录
     *
     * @param actEvalObjs            活动评估对象列表
     * @param actEvalObjTaskMap      活动评估对象任务映射
     * @param taskMap                任务映射
     * @return 自定义区域评估记录列表
     */
    private List<DynamicObject> assembleCustomAreaEvalRecord(DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
        List<DynamicObject> customAreaEvalRecordList = new ArrayList<>(10);
        ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
        // Like the sum area, the assess form is resolved from the first object's activity only, so
        // every object receives the same set of custom areas.
        DynamicObject actObj = actEvalObjs[0];
        long actId = actObj.getLong("activity.id");
        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activityObj = assessActivityEntityService.queryAssessFormByActivity(actId);
        long assessFormId = activityObj.getLong("assessform.id");
        AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
        DynamicObject assessFormObj = assessFormEntityService.queryOne(assessFormId);
        // Keeps only the form's configuration rows whose area registration is the custom area.
        // Their areaconf values become the areaconf of each new record.
        List<DynamicObject> areaList = assessFormObj.getDynamicObjectCollection("areaconfentry").stream()
                .filter(obj -> AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(obj.getLong("areareg.id"))).collect(Collectors.toList());
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject actEvalObj : actEvalObjs) {
            long actEvalObjId = actEvalObj.getLong("id");
            // The inner loop runs once for every custom area row, so each object's task and header
            // fields are read again on each pass.
            for (DynamicObject areaObj : areaList) {
                Long areaConfId = areaObj.getLong("areaconf");
                long taskId = actEvalObjTaskMap.get(actEvalObjId);
                DynamicObject taskObj = taskMap.get(taskId);
                int assessyear = actEvalObj.getInt("assessyear");
                String assessperiod = actEvalObj.getString("assessperiod");
                long perforgId = actEvalObj.getLong("perforg.id");
                long activityId = actEvalObj.getLong("activity.id");
                DynamicObject customAreaInsRecord = objCustomAreaInsEntityService.generateEmptyDynamicObject();
                customAreaInsRecord.set("assessyear", assessyear);
                customAreaInsRecord.set("assessperiod", assessperiod);
                customAreaInsRecord.set("activity", activityId);
                customAreaInsRecord.set("perforg", perforgId);
                customAreaInsRecord.set("actevalobj", actEvalObjId);
                customAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
                customAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
                customAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
                customAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
                // The text custom fields start as empty strings rather than being copied from any
                // source.
                customAreaInsRecord.set("customfield1", "");
                customAreaInsRecord.set("customfield2", "");
                customAreaInsRecord.set("customfield3", "");
                customAreaInsRecord.set("customfield5", "");
                customAreaInsRecord.set("customfield6", "");
                customAreaInsRecord.set("customfield7", "");
                customAreaInsRecord.set("customfield8", "");
                customAreaInsRecord.set("areaconf", areaConfId);
                customAreaInsRecord.set("creator", userId);
                customAreaInsRecord.set("modifier", userId);
                customAreaInsRecord.set("createtime", now);
                customAreaInsRecord.set("modifytime", now);
                customAreaEvalRecordList.add(customAreaInsRecord);
            }
        }
        return customAreaEvalRecordList;
    }

    /**
     * 组装附加分区域部分评估记录
     *
     * @param attachAreaInsIdList  附加分区域实例ID列表
     * @param actEvalObjs          活动评估对象列表
     * @param actEvalObjTaskMap    活动评估对象任务映射
     * @param taskMap              任务映射
     * @return 附加分区域评估记录列表
     */
    private List<DynamicObject> assembleAttachAreaEvalRecord(List<Long> attachAreaInsIdList, DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
        // Loads every attach instance of the batch in a single query, keyed by instance id, so the
        // loop below only needs map lookups.
        Map<Long, DynamicObject> objAttachAreaInsMap = getAreaRecordMap(attachAreaInsIdList, AssessRuleConstants.ATTACH_AREA_PK);
        List<DynamicObject> attachAreaEvalRecordList = new ArrayList<>(10);
        ObjAttachAreaRecordEntityService objAttachAreaRecordEntityService = new ObjAttachAreaRecordEntityService();
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject actEvalObj : actEvalObjs) {
            long actEvalObjId = actEvalObj.getLong("id");
            DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaObj : areaEntry) {
                Long areaId = areaObj.getLong("areareg.id");
                Long areaInsId = areaObj.getLong("areains");
                if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaId)) {
                    // An area instance that could not be loaded is skipped. That object then has
                    // no attach record for this area, and no exception is raised.
                    DynamicObject objAttachAreaInsObj = objAttachAreaInsMap.get(areaInsId);
                    if (objAttachAreaInsObj == null) {
                        continue;
                    }
                    DynamicObjectCollection indEntry = objAttachAreaInsObj.getDynamicObjectCollection("entryentity");
                    // A fresh entry collection is made for each area record, so indicator rows
                    // never mix between areas or objects.
                    DynamicObjectCollection entry = new DynamicObjectCollection();
                    long taskId = actEvalObjTaskMap.get(actEvalObjId);
                    DynamicObject taskObj = taskMap.get(taskId);
                    int assessyear = actEvalObj.getInt("assessyear");
                    String assessperiod = actEvalObj.getString("assessperiod");
                    long perforgId = actEvalObj.getLong("perforg.id");
                    long activityId = actEvalObj.getLong("activity.id");
                    for (DynamicObject indicator : indEntry) {
                        // Each entry row links back to its indicator, its area instance, and its
                        // object's workflow task through the ind-prefixed fields, and is marked
                        // editable.
                        DynamicObject attachAreaEvalRecord = objAttachAreaRecordEntityService.generateEmptyEntryDynamicObject("entryentity");
                        attachAreaEvalRecord.set("indicator", indicator.getLong("id"));
                        attachAreaEvalRecord.set("realfinishdate", indicator.getDate("realfinishdate"));
                        attachAreaEvalRecord.set("indarea", areaInsId);
                        attachAreaEvalRecord.set("indassessyear", assessyear);
                        attachAreaEvalRecord.set("indassessperiod", assessperiod);
                        attachAreaEvalRecord.set("indactivity", activityId);
                        attachAreaEvalRecord.set("indperforg", perforgId);
                        attachAreaEvalRecord.set("indactevalobj", actEvalObjId);
                        attachAreaEvalRecord.set("indflowrutask", taskObj.getLong("id"));
                        attachAreaEvalRecord.set("indflowruproc", taskObj.getLong("flowruproc.id"));
                        attachAreaEvalRecord.set("indflowrunode", taskObj.getLong("flowrunode.id"));
                        attachAreaEvalRecord.set("indflowrurole", taskObj.getLong("flowrurole.id"));
                        // The attach area copies its single customfield from the indicator, while
                        // the general area copies five customfiled fields.
                        attachAreaEvalRecord.set("customfield", indicator.get("customfield"));
                        attachAreaEvalRecord.set("iscanedit",true);
                        attachAreaEvalRecord.set("indcreator", userId);
                        attachAreaEvalRecord.set("indmodifier", userId);
                        attachAreaEvalRecord.set("indcreatetime", now);
                        attachAreaEvalRecord.set("indmodifytime", now);
                        entry.add(attachAreaEvalRecord);
                    }
                    // The area header is created after its entry rows, because it needs the
                    // finished entry collection.
                    DynamicObject attachAreaInsRecord = objAttachAreaRecordEntityService.generateEmptyDynamicObject();
                    attachAreaInsRecord.set("assessyear", assessyear);
                    attachAreaInsRecord.set("assessperiod", assessperiod);
                    attachAreaInsRecord.set("area", areaInsId);
                    attachAreaInsRecord.set("activity", activityId);
                    attachAreaInsRecord.set("perforg", perforgId);
                    attachAreaInsRecord.set("actevalobj", actEvalObjId);
                    attachAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
                    attachAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
                    attachAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
                    attachAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
                    attachAreaInsRecord.set("entryentity", entry);
                    attachAreaInsRecord.set("creator", userId);
                    attachAreaInsRecord.set("modifier", userId);
                    attachAreaInsRecord.set("createtime", now);
                    attachAreaInsRecord.set("modifytime", now);
                    attachAreaEvalRecordList.add(attachAreaInsRecord);
                }
            }
        }
        return attachAreaEvalRecordList;
    }

    /**
     * 组装加减分区域部分评估记录
     *
     * @param addSubAreaInsIdList  加减分区域实例ID列表
     * @param actEvalObjs          活动评估对象列表
     * @param actEvalObjTaskMap    活动评估对象任务映射
     * @param taskMap              任务映射
     * @return 加减分区域评估记录列表
     */
    private List<DynamicObject> assembleAddSubAreaEvalRecord(List<Long> addSubAreaInsIdList, DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
        Map<Long, DynamicObject> objAddSubAreaInsMap = getAreaRecordMap(addSubAreaInsIdList, AssessRuleConstants.PLUS_MINUS_AREA_PK);
        List<DynamicObject> addSubAreaEvalRecordList = new ArrayList<>(10);
        ObjAddSubAreaRecordEntityService objAddSubAreaRecordEntityService = new ObjAddSubAreaRecordEntityService();
        // 通过上下文获取用户id
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject actEvalObj : actEvalObjs) {
            long actEvalObjId = actEvalObj.getLong("id");
            DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaObj : areaEntry) {
                Long areaId = areaObj.getLong("areareg.id");
                Long areaInsId = areaObj.getLong("areains");
                if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaId)) {
                    DynamicObject objGenAreaInsObj = objAddSubAreaInsMap.get(areaInsId);
                    if (objGenAreaInsObj == null) {
                        continue;
                    }
                    DynamicObjectCollection indEntry = objGenAreaInsObj.getDynamicObjectCollection("entryentity");
                    // ssr starts at zero and gains soe once for each indicator.
                    BigDecimal ssr = new BigDecimal("0");
                    DynamicObjectCollection entry = new DynamicObjectCollection();
                    // soe is always 1 here, so every indicator starts with a score of one.
                    BigDecimal soe = new BigDecimal("1");
                    long taskId = actEvalObjTaskMap.get(actEvalObjId);
                    DynamicObject taskObj = taskMap.get(taskId);
                    int assessyear = actEvalObj.getInt("assessyear");
                    String assessperiod = actEvalObj.getString("assessperiod");
                    long perforgId = actEvalObj.getLong("perforg.id");
                    long activityId = actEvalObj.getLong("activity.id");
                    for (DynamicObject indicator : indEntry) {
                        DynamicObject addSubAreaEvalRecord = objAddSubAreaRecordEntityService.generateEmptyEntryDynamicObject("entryentity");
                        addSubAreaEvalRecord.set("indicator", indicator.getLong("id"));
                        addSubAreaEvalRecord.set("soe", soe);
                        // Accumulates the area total. For example, an instance with 4 indicator
                        // entries ends with ssr 4, and an instance with none ends with 0.
                        ssr = ssr.add(soe);
                        addSubAreaEvalRecord.set("evaldesc", "");
                        addSubAreaEvalRecord.set("realfinishdate", indicator.getDate("realfinishdate"));
                        addSubAreaEvalRecord.set("qualityres", indicator.getString("qualityres"));
                        addSubAreaEvalRecord.set("finishdesc", indicator.getString("finishdesc"));
                        addSubAreaEvalRecord.set("indarea", areaInsId);
                        addSubAreaEvalRecord.set("indassessyear", assessyear);
                        addSubAreaEvalRecord.set("indassessperiod", assessperiod);
                        addSubAreaEvalRecord.set("indactivity", activityId);
                        addSubAreaEvalRecord.set("indperforg", perforgId);
                        addSubAreaEvalRecord.set("indactevalobj", actEvalObjId);
                        addSubAreaEvalRecord.set("indflowrutask", taskObj.getLong("id"));
                        addSubAreaEvalRecord.set("indflowruproc", taskObj.getLong("flowruproc.id"));
                        addSubAreaEvalRecord.set("indflowrunode", taskObj.getLong("flowrunode.id"));
                        addSubAreaEvalRecord.set("indflowrurole", taskObj.getLong("flowrurole.id"));
                        addSubAreaEvalRecord.set("iscanedit",true);
                        addSubAreaEvalRecord.set("indcreator", userId);
                        addSubAreaEvalRecord.set("indmodifier", userId);
                        addSubAreaEvalRecord.set("indcreatetime", now);
                        addSubAreaEvalRecord.set("indmodifytime", now);
                        entry.add(addSubAreaEvalRecord);
                    }
                    DynamicObject addSubAreaInsRecord = objAddSubAreaRecordEntityService.generateEmptyDynamicObject();
                    // ssr and ssrec are both set to the same starting total.
                    // assembleSumAreaEvalRecord reads ssr to build ose.
                    addSubAreaInsRecord.set("ssr", ssr);
                    addSubAreaInsRecord.set("ssrec", ssr);
                    addSubAreaInsRecord.set("assessyear", assessyear);
                    addSubAreaInsRecord.set("assessperiod", assessperiod);
                    addSubAreaInsRecord.set("area", areaInsId);
                    addSubAreaInsRecord.set("activity", activityId);
                    addSubAreaInsRecord.set("perforg", perforgId);
                    addSubAreaInsRecord.set("actevalobj", actEvalObjId);
                    addSubAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
                    addSubAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
                    addSubAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
                    addSubAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
                    addSubAreaInsRecord.set("entryentity", entry);
                    addSubAreaInsRecord.set("creator", userId);
                    addSubAreaInsRecord.set("modifier", userId);
                    addSubAreaInsRecord.set("createtime", now);
                    addSubAreaInsRecord.set("modifytime", now);
                    addSubAreaEvalRecordList.add(addSubAreaInsRecord);
                }
            }
        }
        return addSubAreaEvalRecordList;
    }


    /**
     * 构建“普通区域”评估记录
     *
     * @param genAreaInsIdList     通用指标区域实例ID列表
     * @param actEvalObjs         活动评价对象列表
     * @param actEvalObjTaskMap   活动评价对象任务映射
     * @param taskMap             任务映射
     * @return                     通用指标区域评论记录列表
     */
    public List<DynamicObject> assembleGenAreaEvalRecord(List<Long> genAreaInsIdList, DynamicObject[] actEvalObjs, Map<Long, Long> actEvalObjTaskMap, Map<Long, DynamicObject> taskMap) {
        // An empty id list still goes through getAreaRecordMap, and no record is built because the
        // loop finds no matching instance.
        Map<Long, DynamicObject> objGenAreaInsMap = getAreaRecordMap(genAreaInsIdList, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<DynamicObject> genAreaEvalRecordList = new ArrayList<>(10);
        ObjGenAreaRecordEntityService objGenAreaRecordEntityService = new ObjGenAreaRecordEntityService();
        // 获取当前用户id
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject actEvalObj : actEvalObjs) {
            long actEvalObjId = actEvalObj.getLong("id");
            DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaObj : areaEntry) {
                Long areaId = areaObj.getLong("areareg.id");
                Long areaInsId = areaObj.getLong("areains");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaId)) {
                    DynamicObject objGenAreaInsObj = objGenAreaInsMap.get(areaInsId);
                    if (objGenAreaInsObj == null) {
                        continue;
                    }
                    DynamicObjectCollection indEntry = objGenAreaInsObj.getDynamicObjectCollection("entryentity");
                    BigDecimal ssr = new BigDecimal("0");
                    DynamicObjectCollection entry = new DynamicObjectCollection();
                    // Every indicator gets a starting score of 1. For example, 5 indicators give
                    // ssr 5 on the area record, and that value then feeds the sum area.
                    BigDecimal soe = new BigDecimal("1");
                    long taskId = actEvalObjTaskMap.get(actEvalObjId);
                    DynamicObject taskObj = taskMap.get(taskId);
                    int assessyear = actEvalObj.getInt("assessyear");
                    String assessperiod = actEvalObj.getString("assessperiod");
                    long perforgId = actEvalObj.getLong("perforg.id");
                    long activityId = actEvalObj.getLong("activity.id");
                    for (DynamicObject indicator : indEntry) {
                        DynamicObject genAreaEvalRecord = objGenAreaRecordEntityService.generateEmptyEntryDynamicObject("entryentity");
                        genAreaEvalRecord.set("indicator", indicator.getLong("id"));
                        genAreaEvalRecord.set("soe", soe);
                        ssr = ssr.add(soe);
                        // The adjustment starts at zero for each indicator row.
                        genAreaEvalRecord.set("adjustval", new BigDecimal("0"));
                        genAreaEvalRecord.set("evaldesc", "");
                        genAreaEvalRecord.set("realfinishdate", indicator.getDate("realfinishdate"));
                        genAreaEvalRecord.set("qualityres", indicator.getString("qualityres"));
                        genAreaEvalRecord.set("finishdesc", indicator.getString("finishdesc"));
                        genAreaEvalRecord.set("indarea", areaInsId);
                        genAreaEvalRecord.set("indassessyear", assessyear);
                        genAreaEvalRecord.set("indassessperiod", assessperiod);
                        genAreaEvalRecord.set("indactivity", activityId);
                        genAreaEvalRecord.set("indperforg", perforgId);
                        genAreaEvalRecord.set("indactevalobj", actEvalObjId);
                        genAreaEvalRecord.set("indflowrutask", taskObj.getLong("id"));
                        genAreaEvalRecord.set("indflowruproc", taskObj.getLong("flowruproc.id"));
                        genAreaEvalRecord.set("indflowrunode", taskObj.getLong("flowrunode.id"));
                        genAreaEvalRecord.set("indflowrurole", taskObj.getLong("flowrurole.id"));
                        genAreaEvalRecord.set("iscanedit",true);
                        // The five customfiled values are copied from the indicator into the entry
                        // as they are, without conversion.
                        genAreaEvalRecord.set("customfiled1", indicator.get("customfiled1"));
                        genAreaEvalRecord.set("customfiled2", indicator.get("customfiled2"));
                        genAreaEvalRecord.set("customfiled3", indicator.get("customfiled3"));
                        genAreaEvalRecord.set("customfiled4", indicator.get("customfiled4"));
                        genAreaEvalRecord.set("customfiled5", indicator.get("customfiled5"));
                        genAreaEvalRecord.set("indcreator", userId);
                        genAreaEvalRecord.set("indmodifier", userId);
                        genAreaEvalRecord.set("indcreatetime", now);
                        genAreaEvalRecord.set("indmodifytime", now);
                        entry.add(genAreaEvalRecord);
                    }
                    DynamicObject genAreaInsRecord = objGenAreaRecordEntityService.generateEmptyDynamicObject();
                    genAreaInsRecord.set("ssr", ssr);
                    genAreaInsRecord.set("ssrec", ssr);
                    genAreaInsRecord.set("assessyear", assessyear);
                    genAreaInsRecord.set("assessperiod", assessperiod);
                    genAreaInsRecord.set("area", areaInsId);
                    genAreaInsRecord.set("activity", activityId);
                    genAreaInsRecord.set("perforg", perforgId);
                    genAreaInsRecord.set("actevalobj", actEvalObjId);
                    genAreaInsRecord.set("flowrutask", taskObj.getLong("id"));
                    genAreaInsRecord.set("flowruproc", taskObj.getLong("flowruproc.id"));
                    genAreaInsRecord.set("flowrunode", taskObj.getLong("flowrunode.id"));
                    genAreaInsRecord.set("flowrurole", taskObj.getLong("flowrurole.id"));
                    // The score bounds come from the area instance, not from the activity or form,
                    // so two areas in the same batch can carry different bounds.
                    genAreaInsRecord.set("minareascore", objGenAreaInsObj.getBigDecimal("minareascore"));
                    genAreaInsRecord.set("maxareascore", objGenAreaInsObj.getBigDecimal("maxareascore"));
                    genAreaInsRecord.set("entryentity", entry);
                    genAreaInsRecord.set("creator", userId);
                    genAreaInsRecord.set("modifier", userId);
                    genAreaInsRecord.set("createtime", now);
                    genAreaInsRecord.set("modifytime", now);
                    genAreaEvalRecordList.add(genAreaInsRecord);
                }
            }
        }
        return genAreaEvalRecordList;
    }

    /**
     * 按区域注册ID加载区域实例，并按实例ID映射
     * @param areaInsIdList     区域实例ID列表
     * @param areaRegId         区域注册ID
     */
    public Map<Long, DynamicObject> getAreaRecordMap(List<Long> areaInsIdList, Long areaRegId) {
        OpmcEntityService opmcEntityService = AREA_INDICATOR_INS_ENTITY_MAP.get(areaRegId);
        // All instances are loaded in one batch call using the ids as an Object array. Ids that
        // are not found are simply missing from the result, which is why callers skip null
        // lookups.
        DynamicObject[] objAreaInsObjs = opmcEntityService.loadDynamicObjectArray(areaInsIdList.toArray());
        // If the same instance comes back twice, the later row is kept. This also covers an
        // instance id collected more than once when several objects share it.
        Map<Long, DynamicObject> objGenAreaInsMap = Arrays.stream(objAreaInsObjs)
                .collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(),(v1,v2)->v2));
        return objGenAreaInsMap;
    }
}
