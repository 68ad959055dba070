/*
 * Runs as a scheduled job that submits a batch of evaluation-object workflow tasks and reports the
 * outcome to the page that started it. execute decodes Base64-serialized parameters from the job
 * map and screens each task in turn. Tasks in a non-operable status go to status fail lists, and
 * the rest must pass must-fill field validation (isValidateMust with getAreaObjects).
 * Cross-evaluation indicator checks and area record checks then remove further tasks. The
 * remaining tasks are expanded with their merged task ids, hidden custom area records and
 * host-task record copies are written, and the tasks are submitted. Successful tasks have their
 * records locked, their area results zeroed and their indicators synced, while failures roll back
 * host task records.
 */
package kd.opmc.epa.business.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 批量提交任务
 */
public class SubmitBatchEvalObjTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(SubmitBatchEvalObjTask.class);

    /**
     * Keys for the status-based fail lists inside the failMap sent back to the front end; the
     * other lists in that map are stored under literal keys in execute.
     */
    private static final String FAIL_PROCESSED_KEY = "processed";
    private static final String FAIL_RETURNED_KEY = "returned";
    private static final String FAIL_EXPIRED_KEY = "expired";
    private static final String FAIL_MUTEXED_KEY = "mutexed";

    /**
     * 是否跨节点
     *
     * @param taskIdlist
     * @return
     */
    public boolean getIsCrossNode(List<Long> taskIdlist) {

        // A null or empty list counts as not cross-node, so no query is run with an empty IN
        // filter.
        if (taskIdlist == null || taskIdlist.isEmpty()) {
            return false;
        }
        QFilter taskFilter = new QFilter("id", "in", taskIdlist);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        // The answer for the whole list comes from the first non-null row the query returns; the
        // flags of later rows are never read.
        DynamicObject[] taskDys = flowRuTaskEntityService.query("id,flowrunode.iscrossnode", new QFilter[]{taskFilter});
        for (DynamicObject taskDy : taskDys) {

            if (taskDy != null) {
                return taskDy.getBoolean("flowrunode.iscrossnode");
            }
        }
        return false;
    }

    /**
     * 查询任务信息
     *
     * @param taskIdlist
     * @return
     */
    public DynamicObject[] getTaskDys(List<Long> taskIdlist) {

        // There is no null or empty guard here; getPermInfoMap checks first. The selected fields
        // cover everything the getXxxFromTask helpers read: activity, node definition, cross
        // flags, indicator entry rows and the evaluation object of the task's process.
        QFilter taskFilter = new QFilter("id", "in", taskIdlist);
        FlowRuTaskEntityService flowRuTaskEntityService = new FlowRuTaskEntityService();
        DynamicObject[] taskDys = flowRuTaskEntityService.query(
                "id,activity,flowrunode.flownodedef.id,flowrunode.iscrossnode,iscrossevaluate," +
                "entryentity.indicatorid,entryentity.arearegid,flowruproc.actevalobj", new QFilter[]{taskFilter});
        return taskDys;
    }

    /**
     * 获取任务活动ID
     *
     * @param taskDys
     * @return
     */
    public List<Long> getActivityIdListFromTask(DynamicObject[] taskDys) {
        // Adds one id per non-null task row, keeping duplicates when tasks share an activity; the
        // list is only used as IN filter values, so duplicates do not change the query result.
        List<Long> activityIdList = new ArrayList<>(10);
        for (DynamicObject taskDy : taskDys) {
            if (taskDy != null) {
                long activityId = taskDy.getLong("activity");
                activityIdList.add(activityId);
            }
        }
        return activityIdList;
    }

    /**
     * 获取定义节点id
     *
     * @param taskDys
     * @return
     */
    public List<Long> getDefNodeIdListFromTask(DynamicObject[] taskDys) {
        // Reads the definition id of each task's runtime node, keeping duplicates; getPermInfoMap
        // passes this list to the permission-setting query so settings for every node in the batch
        // are loaded at once.
        List<Long> nodeDefIdList = new ArrayList<>(10);
        for (DynamicObject taskDy : taskDys) {
            if (taskDy != null) {
                long nodeDefId = taskDy.getLong("flowrunode.flownodedef.id");
                nodeDefIdList.add(nodeDefId);
            }
        }
        return nodeDefIdList;
    }

    /**
     * 获取任务与对象映射
     *
     * @param taskDys
     * @return
     */
    public Map<Long, Long> getTaskActObjMapFromTask(DynamicObject[] taskDys) {
        // Maps each task id to the evaluation object reached through the task's process
        // (flowruproc.actevalobj); getPermInfoMap later uses it to find the object's area
        // instances.
        Map<Long, Long> taskActObjMap = new HashMap<>(16);
        for (DynamicObject taskDy : taskDys) {
            if (taskDy != null) {
                long taskId = taskDy.getLong("id");
                long actEvalObjId = taskDy.getLong("flowruproc.actevalobj");
                taskActObjMap.put(taskId, actEvalObjId);
            }
        }
        return taskActObjMap;
    }

    /**
     * 获取区域维度 是否有指标
     *
     * @param taskDys
     * @return
     */
    public Map<Long, Boolean> getAreaInsHasIndicatorMapFromTask(DynamicObject[] taskDys) {

        // Only tasks flagged iscrossevaluate contribute. Each indicator entry row with a non-zero
        // indicator id marks its arearegid as true, and rows with no indicator add nothing, so a
        // missing key means no indicator. getPermInfoMap looks this map up with the area instance
        // ids from getActEvalObjAreaConInsMap.
        Map<Long, Boolean> areaInsHasIndicatorMap = new HashMap<>(16);
        for (DynamicObject taskDy : taskDys) {
            if (taskDy != null) {
                boolean isCross = taskDy.getBoolean("iscrossevaluate");
                if (isCross) {
                    DynamicObjectCollection entryEntity = taskDy.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null) {
                        for (DynamicObject entry : entryEntity) {
                            if (entry == null) {
                                continue;
                            }

                            long areaRegId = entry.getLong("arearegid");
                            long indicatorId = entry.getLong("indicatorid");
                            if (indicatorId != 0) {
                                areaInsHasIndicatorMap.put(areaRegId, true);
                            }
                        }
                    }
                }
            }
        }
        return areaInsHasIndicatorMap;
    }

    /**
     * 获取任务id与流程定义节点映射关系
     *
     * @param taskDys
     * @return
     */
    public Map<Long, Map<String, Object>> getTaskInfoMapFromTask(DynamicObject[] taskDys) {
        // Each task id gets a small map under the keys "activityId" and "nodeDefId";
        // getPermInfoMap reads it back by exactly these keys and casts the values to Long.
        Map<Long, Map<String, Object>> taskInfoMap = new HashMap<>(16);
        for (DynamicObject taskDy : taskDys) {
            if (taskDy != null) {
                long taskId = taskDy.getLong("id");
                long activityId = taskDy.getLong("activity");
                long nodeDefId = taskDy.getLong("flowrunode.flownodedef.id");
                Map<String, Object> dataMap = new HashMap<>(16);
                dataMap.put("activityId", activityId);
                dataMap.put("nodeDefId", nodeDefId);
                taskInfoMap.put(taskId, dataMap);
            }
        }
        return taskInfoMap;
    }


    /**
     * 获取评估对象下区域所有区域配置和区域评估实例的对应关系
     *
     * @param taskActObjMap
     * @return
     */
    public Map<Long, Map<Long, Long>> getActEvalObjAreaConInsMap(Map<Long, Long> taskActObjMap) {
        // values() can repeat an evaluation object id when several tasks share one object; the IN
        // filter returns each object once.
        Collection<Long> actEvalObjColl = taskActObjMap.values();
        QFilter actEvalObjFilter = new QFilter("id", "in", actEvalObjColl);
        ActivityEvaluationObjectEntityService actEvalObjEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] actEvalObjDys = actEvalObjEntityService.query(
                "id,areaentry.areaconf,areaentry.areains", new QFilter[]{actEvalObjFilter});


        //评估对象下 区域 和 区域评估实例之间的对应关系
        Map<Long, Map<Long, Long>> evalObjAreaConfInsMap = new HashMap<>(16);
        for (DynamicObject actEvalObjDy : actEvalObjDys) {
            if (actEvalObjDy != null) {
                long actEvalObjId = actEvalObjDy.getLong("id");
                DynamicObjectCollection areaEntryColl = actEvalObjDy.getDynamicObjectCollection("areaentry");

                // The get-or-create form lets repeated rows for the same evaluation object merge
                // into one inner map instead of replacing it.
                Map<Long, Long> confInsAreaMap =
                        evalObjAreaConfInsMap.get(actEvalObjId) == null ? new HashMap<>(16)
                                : evalObjAreaConfInsMap.get(actEvalObjId);
                if (areaEntryColl != null) {
                    for (DynamicObject areaEntry : areaEntryColl) {
                        if (areaEntry == null) {
                            continue;
                        }
                        long areaConfId = areaEntry.getLong("areaconf");
                        long areaInsId = areaEntry.getLong("areains");

                        // Inner map: area configuration id → area evaluation instance id. A second
                        // entry row with the same configuration overwrites the earlier instance
                        // id. Example: rows (conf 11 → ins 501) and (conf 12 → ins 502) give
                        // {11=501, 12=502}.
                        confInsAreaMap.put(areaConfId, areaInsId);
                    }
                }
                evalObjAreaConfInsMap.put(actEvalObjId, confInsAreaMap);
            }
        }
        return evalObjAreaConfInsMap;
    }

    /**
     * 获取活动与流程权限映射
     *
     * @param activityIdList
     * @return
     */
    public Map<Long, Long> getActivityPermissionMap(List<Long> activityIdList) {

        // Returns activity id → process permission setting id (dynamicpermission.id); activities
        // that share a setting map to the same value.
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        QFilter activityFilter = new QFilter("id", "in", activityIdList);
        DynamicObject[] activityDys = activityEntityService.query("id,assessform.id,dynamicpermission.id",
                new QFilter[]{activityFilter});
        Map<Long, Long> activityPermIdMap = new HashMap<>(16);
        for (DynamicObject activityDy : activityDys) {
            if (activityDy != null) {
                long permissionId = activityDy.getLong("dynamicpermission.id");
                activityPermIdMap.put(activityDy.getLong("id"), permissionId);
            }
        }
        return activityPermIdMap;
    }

    /**
     * 获取必录字段信息
     *
     * @param taskIdlist 任务id集合
     * @return key 任务id  value map<areaNumber,必填字段>
     */
    public Map<Long, Map<String, Object>> getPermInfoMap(List<Long> taskIdlist) {

        // An empty result is returned instead of null, so execute can call get on it for every
        // task.
        if (taskIdlist == null || taskIdlist.isEmpty()) {
            return new HashMap<>(16);
        }
        // A single task query feeds all the extraction helpers below; getIsCrossNode runs its own
        // query on the same ids.
        DynamicObject[] taskDys = getTaskDys(taskIdlist);

        List<Long> activityIdList = getActivityIdListFromTask(taskDys);
        List<Long> defNodeIdList = getDefNodeIdListFromTask(taskDys);
        Map<Long, Long> taskActObjMap = getTaskActObjMapFromTask(taskDys);
        Map<Long, Boolean> areaInsHasIndicatorMap = getAreaInsHasIndicatorMapFromTask(taskDys);
        Map<Long, Map<String, Object>> taskInfoMap = getTaskInfoMapFromTask(taskDys);
        boolean isCrossNode = getIsCrossNode(taskIdlist);

        // Gives evaluation object id → (area configuration id → area instance id), used below to
        // move from an area setting to the object's instance.
        Map<Long, Map<Long, Long>> evalObjAreaConfInsMap = getActEvalObjAreaConInsMap(taskActObjMap);


        Map<Long, Long> activityPermIdMap = getActivityPermissionMap(activityIdList);
        // The permission ids are copied into a list for the batch settings query; they can contain
        // duplicates when activities share a setting.
        List<Long> permissionIdList = new ArrayList<>(10);
        Collection<Long> permissionIdColl = activityPermIdMap.values();
        permissionIdList.addAll(permissionIdColl);

        // Result is keyed by permission id. Each list holds area settings for all the node
        // definitions passed, and every DTO carries its own node in getPflowDefNodeId, which the
        // loop below uses to filter by task.
        Map<Long, List<ContentAreaEntryEvaDto>> permissionMap =
                new ActEvalObjDetailApplicationService().queryProcessPermSettingByKeyFieldNew(permissionIdList, defNodeIdList);
        if (permissionMap == null) {
            permissionMap = new HashMap<>(16);
        }

        // These three lookups each scan all DTOs and run one query: the reverse-points flag per
        // normal area configuration, the cross-score flag per plus/minus configuration, and the
        // field number per area field id.
        Map<Long, Boolean> normalReverseMap = getNormalReverseMap(permissionMap);
        Map<Long, Boolean> addSubAreaCrossMap = getAddSubAreaCrossMap(permissionMap);
        Map<Long, String> fieldNumMap = getFieldNumMap(permissionMap);

        Map<Long, Map<String, Object>> taskPermissionMap = new HashMap<>(16);
        // Tasks with no row in taskInfoMap (not returned by the task query) are skipped and get no
        // entry in the result.
        for (Long taskId : taskIdlist) {
            if (taskId == null) {
                continue;
            }
            Map<String, Object> dataMap = taskInfoMap.get(taskId);
            if (dataMap == null) {
                continue;
            }
            Long activityId = (Long) dataMap.get("activityId");
            Long nodeDefId = (Long) dataMap.get("nodeDefId");
            Long permissionId = activityPermIdMap.get(activityId);
            // When the activity has no permission setting, or the setting has no area list, the
            // empty list leaves this task without an entry.
            List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos = permissionMap.get(permissionId);
            if (contentAreaEntryEvaDtos == null) {
                contentAreaEntryEvaDtos = new ArrayList<>(10);
            }
            for (ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos) {
                if (areaEntryEvaDto == null) {
                    continue;
                }

                Long pFlowDefNodeId = areaEntryEvaDto.getPflowDefNodeId();
                // Only settings belonging to the task's own node definition apply. The boxed ids
                // are compared with longValue so equal values match even when they are different
                // Long objects.
                if (nodeDefId == null || pFlowDefNodeId == null || nodeDefId.longValue() != pFlowDefNodeId.longValue()) {
                    continue;
                }
                // Get-or-create; the map is stored back at the end of each DTO that passes the
                // display check. A DTO that adds no key still stores it, so a task can end up
                // mapped to an empty map.
                Map<String, Object> permFieldMap = taskPermissionMap.get(taskId);
                if (permFieldMap == null) {
                    permFieldMap = new HashMap<>(16);
                }
                Long areaPageId = areaEntryEvaDto.getAreaPageId();
                if (areaPageId == null) {
                    // A null area page id becomes 0, so the compareTo calls below cannot fail and
                    // match neither area constant.
                    areaPageId = 0L;
                }

                List<ContentFieldEntryEvaDto> contentFieldEntry = areaEntryEvaDto.getContentfieldentry();
                Boolean areaDisplayItem = areaEntryEvaDto.getAreaDisplayItem();
                // Hidden areas, with the display flag false or null, never add required fields.
                areaDisplayItem = areaDisplayItem == null ? false : areaDisplayItem;

                Long actEvalObjId = taskActObjMap.get(taskId);
                Map<Long, Long> areaConfInsMap = evalObjAreaConfInsMap.get(actEvalObjId) == null ? new HashMap<>(16)
                        : evalObjAreaConfInsMap.get(actEvalObjId);
                if (!areaDisplayItem) {
                    continue;
                }
                // getAreaPageInsId holds the area configuration id here; it is the key used by
                // areaConfInsMap, normalReverseMap and addSubAreaCrossMap.
                Long confId = areaEntryEvaDto.getAreaPageInsId();

                // Normal indicator area: needs a configuration id, and that configuration's
                // instance for this object must have an indicator in the task. Only then are its
                // must-fill fields recorded.
                if (areaPageId.compareTo(AssessRuleConstants.NORM_INDCTR_AREA_PK) == 0) {
                    //常规(指标)

                    if (confId == null) {
                        continue;
                    }
                    Long areaIns = areaConfInsMap.get(confId);
                    Boolean hasIndicator = areaInsHasIndicatorMap.get(areaIns) == null ? false
                            : areaInsHasIndicatorMap.get(areaIns);
                    if (!hasIndicator) {
                        continue;
                    }
                    // getFieldNumSet always builds a new set, so adding adjustval below does not
                    // leak into another task's list.
                    Set<String> fieldNumSet = getFieldNumSet(fieldNumMap, contentFieldEntry) == null ? new HashSet<>(16)
                            : getFieldNumSet(fieldNumMap, contentFieldEntry);

                    Boolean reverse = normalReverseMap.get(confId) == null ? false : normalReverseMap.get(confId);
                    // When the normal area configuration has reverse points enabled, adjustval is
                    // also required on top of the fields flagged must-input.
                    if (reverse) {
                        fieldNumSet.add("adjustval");
                    }

                    List<String> fieldNumList = new ArrayList<>(10);
                    fieldNumList.addAll(fieldNumSet);
                    // Example: confId 1001 gives the key "NORMAREAMUST_1001". getAreaObjects and
                    // isValidateMust split this key back into "1001" to filter records and
                    // instances.
                    String key = "NORMAREAMUST_" + confId;
                    permFieldMap.put(key, fieldNumList);
                } else if (areaPageId.compareTo(AssessRuleConstants.PLUS_MINUS_AREA_PK) == 0) {
                    //加减分
                    //是否跨节点

                    if (isCrossNode) {
                        // Plus/minus fields count only in cross-node flows, when the object's
                        // instance has an indicator and the configuration allows cross scoring.
                        Long areaIns = areaConfInsMap.get(confId);
                        Boolean hasIndicator = areaInsHasIndicatorMap.get(areaIns) == null ? false
                                : areaInsHasIndicatorMap.get(areaIns);
                        if (!hasIndicator) {
                            continue;
                        }
                        Boolean openCross = addSubAreaCrossMap.get(confId) == null ? false
                                : addSubAreaCrossMap.get(confId);
                        if (!openCross) {
                            continue;
                        }
                        Set<String> fieldNumSet = getFieldNumSet(fieldNumMap, contentFieldEntry) == null ? new HashSet<>(16)
                                : getFieldNumSet(fieldNumMap, contentFieldEntry);

                        List<String> fieldNumList = new ArrayList<>(10);
                        fieldNumList.addAll(fieldNumSet);
                        // All matching plus/minus areas share this single key, so the last one
                        // processed decides the list. The key is one of the switch cases in
                        // getAreaObjects.
                        permFieldMap.put("PLUS_MINUS_AREA_mustInputFields", fieldNumList);
                    }
                }
                taskPermissionMap.put(taskId, permFieldMap);
            }
        }
        return taskPermissionMap;
    }

    /**
     * Collects field numbers only for entries flagged must-input whose id maps to a non-blank
     * number in fieldNumMap. The resulting names are joined into a select list in getAreaObjects.
     */
    private Set<String> getFieldNumSet(Map<Long, String> fieldNumMap, List<ContentFieldEntryEvaDto> contentFieldEntry) {
        Set<String> fieldNumSet = new HashSet<>(16);

        for (ContentFieldEntryEvaDto fieldEntryEvaDto : contentFieldEntry) {
            if (fieldEntryEvaDto == null) {
                continue;
            }
            Long areaFieldId = fieldEntryEvaDto.getAreaFieldId();
            Boolean fieldMustInputItem = fieldEntryEvaDto.getFieldMustInputItem();
            fieldMustInputItem = fieldMustInputItem == null ? false : fieldMustInputItem;

            String fieldNum = fieldNumMap.get(areaFieldId);
            if (fieldMustInputItem && !HRStringUtils.isBlank(fieldNum)) {
                // The evalscore field number is stored as soe, and that name is what the later
                // record query selects and checks.
                if ("evalscore".equals(fieldNum)) {
                    fieldNum = "soe";
                }
                fieldNumSet.add(fieldNum);
            }
        }
        return fieldNumSet;
    }

    /**
     * Gathers field ids only from DTOs of the five area kinds listed below, then resolves them all
     * with one query on epa_areafieldreg. Ids of any other area kind are never resolved, and the
     * result maps field id to number.
     */
    private Map<Long, String> getFieldNumMap(Map<Long, List<ContentAreaEntryEvaDto>> permissionMap) {

        if (permissionMap == null) {
            return new HashMap<>(16);
        }

        Set<Long> fieldIdSet = new HashSet<>(16);
        for (Iterator<Map.Entry<Long, List<ContentAreaEntryEvaDto>>> iterator = permissionMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, List<ContentAreaEntryEvaDto>> next = iterator.next();
            List<ContentAreaEntryEvaDto> areaEntryEvaDtos = next.getValue();
            if (areaEntryEvaDtos == null) {
                continue;
            }
            for (ContentAreaEntryEvaDto entryEvaDto : areaEntryEvaDtos) {
                if (entryEvaDto == null) {
                    continue;
                }
                Long areaPageId = entryEvaDto.getAreaPageId();
                if (areaPageId == null) {
                    // A null area page id is treated as 0, so the DTO fails every comparison and
                    // is skipped.
                    areaPageId = 0L;
                }
                if (areaPageId.compareTo(AssessRuleConstants.NORM_INDCTR_AREA_PK) != 0
                        && areaPageId.compareTo(AssessRuleConstants.PLUS_MINUS_AREA_PK) != 0
                        && areaPageId.compareTo(AssessRuleConstants.ATTACH_AREA_PK) != 0
                        && areaPageId.compareTo(AssessRuleConstants.SUM_AREA_PK) != 0
                        && areaPageId.compareTo(AssessRuleConstants.CUSTOM_AREA_PK) != 0) {
                    continue;
                }

                List<ContentFieldEntryEvaDto> contentFieldEntry = entryEvaDto.getContentfieldentry();
                if (contentFieldEntry == null) {
                    continue;
                }
                for (ContentFieldEntryEvaDto fieldEntryEvaDto : contentFieldEntry) {
                    if (fieldEntryEvaDto == null) {
                        continue;
                    }
                    Long areaFieldId = fieldEntryEvaDto.getAreaFieldId();
                    if (areaFieldId != null) {
                        fieldIdSet.add(areaFieldId);
                    }
                }
            }
        }

        QFilter fieldFilter = new QFilter("id", "in", fieldIdSet);
        HRBaseServiceHelper epaAreaFieldRegService = new HRBaseServiceHelper("epa_areafieldreg");
        DynamicObject[] fieldRegDys = epaAreaFieldRegService.query("id,number", new QFilter[]{fieldFilter});
        Map<Long, String> fieldNumMap = new HashMap<>(16);
        for (DynamicObject fieldRegDy : fieldRegDys) {
            if (fieldRegDy != null) {
                long id = fieldRegDy.getLong("id");
                String number = fieldRegDy.getString("number");
                fieldNumMap.put(id, number);
            }
        }
        return fieldNumMap;
    }

    /**
     * Gathers configuration ids of normal indicator areas and loads their reversepoints flag from
     * epa_normalconf. getPermInfoMap treats ids missing from the result as false.
     */
    private Map<Long, Boolean> getNormalReverseMap(Map<Long, List<ContentAreaEntryEvaDto>> permissionMap) {

        Map<Long, Boolean> normalReverseMap = new HashMap<>(16);
        if (permissionMap == null) {
            return normalReverseMap;
        }
        Set<Long> normalConfIdSet = new HashSet<>(16);
        for (Iterator<Map.Entry<Long, List<ContentAreaEntryEvaDto>>> iterator = permissionMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, List<ContentAreaEntryEvaDto>> next = iterator.next();
            List<ContentAreaEntryEvaDto> areaEntryEvaDtos = next.getValue();
            if (areaEntryEvaDtos == null) {
                continue;
            }
            for (ContentAreaEntryEvaDto areaEntryEvaDto : areaEntryEvaDtos) {
                if (areaEntryEvaDto == null) {
                    continue;
                }
                Long areaPageId = areaEntryEvaDto.getAreaPageId();
                if (areaPageId == null) {
                    areaPageId = 0L;
                }
                if (areaPageId.compareTo(AssessRuleConstants.NORM_INDCTR_AREA_PK) == 0) {
                    Long areaConfId = areaEntryEvaDto.getAreaPageInsId();
                    normalConfIdSet.add(areaConfId);
                }
            }
        }
        QFilter normalFilter = new QFilter("id", "in", normalConfIdSet);
        HRBaseServiceHelper epaNormalService = new HRBaseServiceHelper("epa_normalconf");

        DynamicObject[] normalConfDys = epaNormalService.query("id,reversepoints", new QFilter[]{normalFilter});
        for (DynamicObject normalConfDy : normalConfDys) {
            if (normalConfDy != null) {
                normalReverseMap.put(normalConfDy.getLong("id"), normalConfDy.getBoolean("reversepoints"));
            }
        }
        return normalReverseMap;
    }

    /**
     * Gathers configuration ids of plus/minus areas and loads their iscrossscore flag. In
     * getPermInfoMap a configuration missing from the result counts as not allowing cross scoring.
     */
    private Map<Long, Boolean> getAddSubAreaCrossMap(Map<Long, List<ContentAreaEntryEvaDto>> permissionMap) {
        Map<Long, Boolean> addSubCrossMap = new HashMap<>(16);
        if (permissionMap == null) {
            return addSubCrossMap;
        }
        Set<Long> addSubAreaConfIdSet = new HashSet<>(16);
        for (Iterator<Map.Entry<Long, List<ContentAreaEntryEvaDto>>> iterator = permissionMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, List<ContentAreaEntryEvaDto>> next = iterator.next();
            List<ContentAreaEntryEvaDto> areaEntryEvaDtos = next.getValue();
            if (areaEntryEvaDtos == null) {
                continue;
            }
            for (ContentAreaEntryEvaDto areaEntryEvaDto : areaEntryEvaDtos) {
                if (areaEntryEvaDto == null) {
                    continue;
                }
                Long areaPageId = areaEntryEvaDto.getAreaPageId();
                if (areaPageId == null) {
                    areaPageId = 0L;
                }
                if (areaPageId.compareTo(AssessRuleConstants.PLUS_MINUS_AREA_PK) == 0) {
                    Long areaConfId = areaEntryEvaDto.getAreaPageInsId();
                    addSubAreaConfIdSet.add(areaConfId);
                }
            }
        }
        QFilter addSubFilter = new QFilter("id", "in", addSubAreaConfIdSet);
        PlusMinusConfigEntityService plusMinusConfigEntityService = new PlusMinusConfigEntityService();
        DynamicObject[] addSubConfDys = plusMinusConfigEntityService.query("id,iscrossscore",
                new QFilter[]{addSubFilter});
        for (DynamicObject addSubConfDy : addSubConfDys) {
            if (addSubConfDy != null) {
                addSubCrossMap.put(addSubConfDy.getLong("id"), addSubConfDy.getBoolean("iscrossscore"));
            }
        }
        return addSubCrossMap;
    }

    /**
     * Keys the DTOs by area page instance id, skipping null entries; when two DTOs share an id,
     * the later one replaces the earlier.
     */
    private Map<Long, ContentAreaEntryEvaDto> convert2MapByAreaConf(List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtos) {
        Map<Long, ContentAreaEntryEvaDto> returnMap = new HashMap<>(16);
        if (contentAreaEntryEvaDtos != null) {
            for (ContentAreaEntryEvaDto areaEntryEvaDto : contentAreaEntryEvaDtos) {
                if (areaEntryEvaDto == null) {
                    continue;
                }
                Long areaPageInsId = areaEntryEvaDto.getAreaPageInsId();
                returnMap.put(areaPageInsId, areaEntryEvaDto);
            }
        }
        return returnMap;
    }

    /**
     * 执行任务方法
     *
     * @param requestContext
     * @param map
     * @throws KDException
     */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Every parameter arrives as a Base64 string of a serialized object, and
        // map.get(...).toString() requires each key to be present. taskMap maps task id →
        // evaluation object id, and the later loops use both sides of it.
        List<Long> objIds = (List<Long>) SerializationUtils.deSerializeFromBase64(map.get("evaluationObjectIds").toString());
        Map<Long, Long> taskMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(map.get("taskMap").toString());
        // 任务映射可能为空
        if (taskMap == null) {
            // A null taskMap becomes empty so the key list and iteration below still work.
            taskMap = new HashMap<>(16);
        }
        // taskIndsList is Base64 around a JSON string; it is decoded only when non-empty,
        // otherwise an empty map is passed to the cross indicator check.
        String taskIndsCache = map.get("taskIndsList").toString();
        Map<Long, List<Long>> taskIndsMap = new HashMap<>(10);
        if (HRStringUtils.isNotEmpty(taskIndsCache)) {
            String mergeTaskListStr = (String) SerializationUtils.deSerializeFromBase64(taskIndsCache);
            taskIndsMap = (Map<Long, List<Long>>) JSON.parse(mergeTaskListStr);
        }
        //合并任务ID
        Map<Long, String> mergeTaskMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(map.get("mergeTaskMap").toString());

        HashMap<Object, Object> mustInputFields = (HashMap<Object, Object>) SerializationUtils.deSerializeFromBase64(map.get("mustInputFields").toString());
        // Task order follows taskMap's key iteration. Later, tasklist.get(0) decides
        // iscrossevaluate for the whole batch, and tasklist.size() is the total in the result.
        List<Long> tasklist = taskMap.keySet().stream().collect(Collectors.toList());

        //是否跨节点
        boolean isCrossNode = getIsCrossNode(tasklist);
        // Stays empty unless the flow is cross-node; then the per-task fields from permissions
        // replace the caller's mustInputFields inside the loop.
        Map<Long, Map<String, Object>> permInfoMap = new HashMap<>(16);

        if (isCrossNode) {
            permInfoMap = getPermInfoMap(tasklist);
        }
        if (!HRObjectUtils.isEmpty(mustInputFields)) {
            LOG.info("mustInputFields: {}", mustInputFields);
        }
        String currentShowTaskId = (String) SerializationUtils.deSerializeFromBase64(map.get("currentShowTaskId").toString());
        HashMap<String, Object> isAllImportIndicators = (HashMap<String, Object>)
                SerializationUtils.deSerializeFromBase64(map.get("isAllImportIndicators").toString());
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作。", "SubmitBatchEvalObjTask_0", "opmc-epa-business", new Object[0]);
        // First progress step at 20 percent, sent before the early return so the page always sees
        // the message.
        this.feedbackProgress(20, desc, null);
        // An empty object list ends the job here without sending any custom result data.
        if (ObjectUtils.isEmpty(objIds)) {
            return;
        }
        // Each fail list holds localized messages naming the person, and all of them are collected
        // into failMap at the end.
        Map<String, Object> failMap = new HashMap<>(16);
        List<String> processedList = new ArrayList<>(10);
        List<String> returnedList = new ArrayList<>(10);
        List<String> expiredList = new ArrayList<>(10);
        List<String> mutexedList = new ArrayList<>(10);
        List<String> validateMustList = new ArrayList<>(10);
        List<String> notEvalList = new ArrayList<>(10);
        List<String> errorList = new ArrayList<>(16);
        //合法提交的任务
        List<Long> canSubmitTask = new ArrayList<>(16);
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();

        // taskMap must hold at least one task, because the cross-evaluation flag for the whole
        // batch is read from the first task only.
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(tasklist.get(0));
        boolean isCrossEvaluate = taskObj.getBoolean("iscrossevaluate");
        // Tasks found here are treated as not operable. A found task's status is matched against
        // the processed, returned and expired codes; one with any other status lands in no list
        // and is not submitted either.
        DynamicObject[] taskDys = new FlowRuProcApplicationService().queryNoOperateTasksById(tasklist);
        // Evaluation object id → person name and number, used in every message the job produces.
        Map<Long, String> personNameAndNumberMap =
                new ActivityEvaluationObjectApplicationService().getPersonNameAndNumberByIds(objIds);
        Iterator<Map.Entry<Long, Long>> taskMapIte = taskMap.entrySet().iterator();
        while (taskMapIte.hasNext()) {

            Map.Entry<Long, Long> taskEntry = taskMapIte.next();
            Long taskId = taskEntry.getKey();
            // In cross-node flows the same HashMap is cleared and refilled for each task, so
            // isValidateMust sees only the current task's required fields.
            if (isCrossNode) {
                Map<String, Object> mustFieldsMap = permInfoMap.get(taskId) == null ? new HashMap<>(16)
                        : permInfoMap.get(taskId);
                if (mustInputFields == null) {
                    mustInputFields = new HashMap<>(16);
                }
                mustInputFields.clear();
                mustInputFields.putAll(mustFieldsMap);
            }
            Long id = taskEntry.getValue();
            LOG.info("obj:{} ,submitTask taskId:{}", id, taskId);

            // A null status means the task was not among the non-operable tasks and goes on to
            // validation.
            String taskStatus = getInNoOperateTaskStatus(taskId, taskDys);
            String personNameAndNumber = personNameAndNumberMap.get(id);
            if (taskStatus != null) {
                // The three codes differ, so at most one of these calls adds a message.
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.PROCESSED.getCode(), processedList);
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.RETURNED.getCode(), returnedList);
                setFailList(taskStatus, personNameAndNumber, FlowRuTaskStatusEnum.EXPIRED.getCode(), expiredList);
            } else {
                boolean flag = false;
                // Starts from false; a true result means a required field was empty or the task is
                // not evaluated, and the task is left out of canSubmitTask.
                flag = isValidateMust(mustInputFields, validateMustList, taskId, personNameAndNumber, flag,
                        notEvalList, currentShowTaskId, isAllImportIndicators, mergeTaskMap, isCrossEvaluate);
                if (flag) {
                    continue;
                }
                canSubmitTask.add(taskId);
            }
        }
        // Cross evaluation only. Messages are kept only for tasks still in canSubmitTask, so tasks
        // that already failed are not reported twice, but every task id the check returns is
        // removed.
        if (isCrossEvaluate) {
            List<Map<String, Object>> errorCheckIndMsgList =
                    APP_SERVICE.batchCheckIndicatorOfCross(taskMap, mergeTaskMap, taskIndsMap);
            if (!errorCheckIndMsgList.isEmpty()) {
                List<String> errorMsgList = errorCheckIndMsgList.stream()
                        .filter(obj -> canSubmitTask.contains((Long) obj.get("taskId")))
                        .map(obj -> (String) obj.get("errorMsg"))
                        .collect(Collectors.toList());
                if (!errorMsgList.isEmpty()) {
                    errorList.addAll(errorMsgList);
                }
                List<Long> errorTaskIdList = errorCheckIndMsgList.stream().map(obj -> (Long) obj.get("taskId"))
                        .collect(Collectors.toList());
                if (!errorTaskIdList.isEmpty()) {
                    canSubmitTask.removeAll(errorTaskIdList);
                }
            }
        }

        // The area record check covers every task in taskMap; every message it returns is added
        // and the task ids it names are removed.
        List<Map<String, Object>> errorCheckRecordList = APP_SERVICE.batchCheckAreaRecord(taskMap, mergeTaskMap);
        if (!errorCheckRecordList.isEmpty()) {
            List<Long> errorTaskIdList = errorCheckRecordList.stream().map(obj -> (Long) obj.get("taskId"))
                    .collect(Collectors.toList());
            if (!errorTaskIdList.isEmpty()) {
                canSubmitTask.removeAll(errorTaskIdList);
            }
            List<String> errorMsgList = errorCheckRecordList.stream().map(obj -> (String) obj.get("errorMsg")).collect(Collectors.toList());
            if (!errorMsgList.isEmpty()) {
                errorList.addAll(errorMsgList);
            }
        }


        // Second progress step, after all checks and before any record is written.
        this.feedbackProgress(60, desc, null);
        List<Long> submitTaskSuccessList = new LinkedList<>();
        Set<Long> submitTaskFailSet = new HashSet<>(16);

        // A mergeTaskMap value holding a comma lists the merged task ids to submit in place of the
        // task. Example: task 7 with "7,8,9" adds 7, 8 and 9. A value without a comma, or no
        // value, adds only the task's own id.
        List<Long> canSubmitTaskWithMergeTask = new ArrayList<>(10);
        for (Long taskIdTmp : canSubmitTask) {
            String mergeTaskStr = mergeTaskMap.get(taskIdTmp);
            if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
                for (String mergeTaskId : mergeTaskStr.split(",")) {
                    canSubmitTaskWithMergeTask.add(Long.valueOf(mergeTaskId));
                }
            } else {
                canSubmitTaskWithMergeTask.add(taskIdTmp);
            }
        }
        // Hidden custom records and host-task copies are written before submission, so the
        // submitted tasks already carry these records.
        batchGenHiddenCustomAreaRecord(canSubmitTaskWithMergeTask);
        batchGenHostTaskAreaRecord(map, canSubmitTaskWithMergeTask);
        // Returns task id → submit success for every id passed, including merged ids.
        Map<Long, Boolean> taskIdResultMap = new FlowRuProcApplicationService().submitTask(canSubmitTaskWithMergeTask);
        for (Long taskId : canSubmitTask) {
            Long id = taskMap.get(taskId);
            LOG.info("obj:{} ,submitTask taskId:{}", id, taskId);
            // taskIdResultMap must hold an entry for every id in canSubmitTask, since the Boolean
            // result is unboxed directly.
            boolean submitTask = taskIdResultMap.get(taskId);

            if (submitTask) {
                // Success is counted per evaluation object, which is the value side of taskMap.
                submitTaskSuccessList.add(id);
            } else {
                submitTaskFailSet.add(taskId);
                String msg = ResManager.loadKDString("“{0}”的任务提交失败，请联系管理员或稍后再试。", "SubmitBatchEvalObjTask_1",
                        "opmc-epa-business", new Object[]{personNameAndNumberMap.get(id)});
                errorList.add(msg);
            }
        }
        // Walks every submit result, including merged task ids, to split the ids actually
        // submitted from the failed ones.
        List<Long> realSuccessTaskIdList = new ArrayList<>(10);
        //实际提交成功的任务id
        if (taskIdResultMap != null) {
            for (Map.Entry<Long, Boolean> entry : taskIdResultMap.entrySet()) {
                if (entry == null) {
                    continue;
                }
                Long taskId = entry.getKey();
                Boolean success = entry.getValue();
                if (taskId == null || success == null) {
                    continue;
                }
                if (success) {
                    realSuccessTaskIdList.add(taskId);
                } else {
                    submitTaskFailSet.add(taskId);
                }
            }
        }
        ActEvalObjDetailApplicationService ACTEVAL_APP_SERVICE = new ActEvalObjDetailApplicationService();
        if (!realSuccessTaskIdList.isEmpty()) {

            //将成功任务的记录都更新为不可编辑
            ACTEVAL_APP_SERVICE.updateGenIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateAddSubIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateAttachIndRecordCanEditByTask(realSuccessTaskIdList, false);
            ACTEVAL_APP_SERVICE.updateCustomRecordCanEditByTask(realSuccessTaskIdList, false);

            //评估成功后需要将本任务的各个评估区域计算结果置为0
            ACTEVAL_APP_SERVICE.updateObjEvalSumAreaIns2Zero(realSuccessTaskIdList);
            ACTEVAL_APP_SERVICE.updateObjEvalAddSubAreaIns2Zero(realSuccessTaskIdList);

            // Copies co-task records to host tasks a second time, now reading the records after
            // they were locked and zeroed above.
            batchGenHostTaskAreaRecord(map, realSuccessTaskIdList);
        }

        //任务提交失败，主任务回滚
        if (!submitTaskFailSet.isEmpty()) {
            // Rolls back host task records for every id collected in the fail set.
            ACTEVAL_APP_SERVICE.rollBackHostTaskRecord(new ArrayList<>(submitTaskFailSet));
        }

        if (!realSuccessTaskIdList.isEmpty()) {
            // Indicator info is synced only for tasks that really were submitted.
            ACTEVAL_APP_SERVICE.batchSyncIndicatorInfos(realSuccessTaskIdList);
        }

        // Third progress step before the result map is built and sent.
        this.feedbackProgress(80, desc, null);
        HashMap<String, Object> resultMap = new HashMap<>(16);
        failMap.put(FAIL_PROCESSED_KEY, processedList);
        failMap.put(FAIL_RETURNED_KEY, returnedList);
        failMap.put(FAIL_EXPIRED_KEY, expiredList);
        failMap.put(FAIL_MUTEXED_KEY, mutexedList);
        failMap.put("validateMustList", validateMustList);
        failMap.put("notEvalList", notEvalList);
        failMap.put("errorList", errorList);
        resultMap.put("failMap", failMap);
        // success counts submitted objects; fail is total tasks minus that, so screened-out tasks
        // count as failures. Example: 5 tasks with 3 submitted gives success 3, fail 2, total 5.
        resultMap.put("success", submitTaskSuccessList.size());
        resultMap.put("fail", tasklist.size() - submitTaskSuccessList.size());
        resultMap.put("total", tasklist.size());
        //反馈数据到前端
        this.feedbackCustomdata(resultMap);

    }

    /**
     * For custom areas hidden at the current node, writes a fresh non-editable custom area
     * instance per task, deleting any existing one for the same task and configuration first. The
     * permission setting, node definition and assess form come from the first activity and the
     * first task, so they apply to the whole list. Duplicate ids in the lookup maps keep the last
     * row.
     */
    private void batchGenHiddenCustomAreaRecord(List<Long> mergeTaskList) {
        if (mergeTaskList != null & !mergeTaskList.isEmpty()) {
            ActEvalObjDetailApplicationService ACTEVAL_APP_SERVICE =
                    new ActEvalObjDetailApplicationService();
            DynamicObject[] taskObjs = ACTEVAL_APP_SERVICE.queryTaskInfos(mergeTaskList);
            Map<Long, DynamicObject> taskMap =
                    Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
            List<Long> activityIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("activity")).collect(Collectors.toList());
            DynamicObject[] activityObjs = ACTEVAL_APP_SERVICE.queryActivityInfos(activityIds);
            Map<Long, DynamicObject> activityMap =
                    Arrays.stream(activityObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
            List<Long> flowruprocIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("flowruproc.id")).collect(Collectors.toList());
            DynamicObject[] flowruprocObjs = ACTEVAL_APP_SERVICE.queryFlowRuProcInfos(flowruprocIds);
            Map<Long, DynamicObject> flowruprocMap =
                    Arrays.stream(flowruprocObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
            List<Long> actEvalObjIds = Arrays.stream(flowruprocObjs).map(obj -> obj.getLong("actevalobj")).collect(Collectors.toList());
            DynamicObject[] actEvalObjs = ACTEVAL_APP_SERVICE.queryActEvalObjInfos(actEvalObjIds);
            Map<Long, DynamicObject> actEvalObjsMap =
                    Arrays.stream(actEvalObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
            // Both ids come from the first element, so one permission setting and node definition
            // decide hidden areas for every task in the list.
            long processPermSettingId = activityObjs[0].getLong("dynamicpermission.id");
            long flowNodeDefId = taskObjs[0].getLong("flowrunode.flownodedef.id");
            List<ContentAreaEntryEvaDto> contentAreaEntryEvaDtoList =
                    ACTEVAL_APP_SERVICE.queryProcessPermSettingByKeyFieldNew(Long.valueOf(processPermSettingId),
                            Long.valueOf(flowNodeDefId));

            Map<Long, ContentAreaEntryEvaDto> contentAreaEntryEvaDtoMap = new HashMap<>(16);
            if (contentAreaEntryEvaDtoList != null && !contentAreaEntryEvaDtoList.isEmpty()) {
                // Keyed by area page instance id, which is the area configuration id matched
                // against customAreaConf at the lookup below.
                contentAreaEntryEvaDtoMap = contentAreaEntryEvaDtoList.stream().collect(Collectors.toMap(x -> x.getAreaPageInsId(), Function.identity(), (v1, v2) -> v2));
            }

            long assessFormId = activityObjs[0].getLong("assessform.id");
            DynamicObject assessForm = ACTEVAL_APP_SERVICE.queryExecuteAssessForm(assessFormId);
            // Keeps only assess form area entries whose registered area is the custom area.
            List<DynamicObject> customAreaConfEntry = assessForm.getDynamicObjectCollection("areaconfentry").stream().filter(obj -> AssessRuleConstants.CUSTOM_AREA_PK.equals(obj.getLong("areareg.id"))).collect(Collectors.toList());
            if (!customAreaConfEntry.isEmpty()) {
                ObjCustomAreaInsEntityService objCustomAreaInsEntityService = new ObjCustomAreaInsEntityService();
                long userId = RequestContext.get().getCurrUserId();
                Date now = new Date();
                DynamicObjectCollection customAreaDynamicCollection = new DynamicObjectCollection();
                // Every task is paired with every custom area configuration; pairs with no setting
                // for the node are left as they are.
                for (int i = 0; i < taskObjs.length; i++) {
                    long taskId = taskObjs[i].getLong("id");
                    for (DynamicObject customAreaConf : customAreaConfEntry) {
                        long areaConfId = customAreaConf.getLong("areaconf");
                        ContentAreaEntryEvaDto contentAreaEntryEvaDto = contentAreaEntryEvaDtoMap.get(areaConfId);
                        if (contentAreaEntryEvaDto != null) {
                            boolean areaDisplayItem = contentAreaEntryEvaDto.getAreaDisplayItem();
                            // Only hidden areas get generated records; visible areas keep whatever
                            // the users entered.
                            if (!areaDisplayItem) {
                                // The existing instance for this task and configuration is deleted
                                // first, so a resubmission does not leave two records.
                                QFilter filter = new QFilter("flowrutask", "=", taskId).and(new QFilter("areaconf", "=", areaConfId));
                                objCustomAreaInsEntityService.deleteByFilter(new QFilter[]{filter});
                                DynamicObject customAreaObj =
                                        objCustomAreaInsEntityService.generateEmptyDynamicObject();
                                customAreaObj.set("flowrutask", taskId);
                                DynamicObject task = taskMap.get(taskId);
                                // Process, node, role, activity, year, period, org and evaluation
                                // object are copied from the task, activity and process rows
                                // loaded above.
                                long flowruprocId = task.getLong("flowruproc.id");
                                customAreaObj.set("flowruproc", flowruprocId);
                                customAreaObj.set("flowrunode", task.getLong("flowrunode.id"));
                                customAreaObj.set("flowrurole", task.getLong("flowrurole.id"));
                                long activityId = task.getLong("activity");
                                customAreaObj.set("activity", activityId);
                                DynamicObject activity = activityMap.get(activityId);
                                DynamicObject flowruprocObj = flowruprocMap.get(flowruprocId);
                                customAreaObj.set("assessyear", flowruprocObj.getInt("assessyear"));
                                customAreaObj.set("assessperiod", activity.getString("period"));
                                customAreaObj.set("perforg", activity.getLong("org.id"));
                                long actEvalObjId = flowruprocObj.getLong("actevalobj");
                                customAreaObj.set("actevalobj", actEvalObjId);
                                customAreaObj.set("areaconf", areaConfId);
                                // Generated records are read-only and share the current user and
                                // one timestamp for creation and modification.
                                customAreaObj.set("iscanedit", false);
                                customAreaObj.set("creator", userId);
                                customAreaObj.set("createtime", now);
                                customAreaObj.set("modifier", userId);
                                customAreaObj.set("modifytime", now);
                                customAreaDynamicCollection.add(customAreaObj);
                            }
                        }
                    }
                }

                if (!customAreaDynamicCollection.isEmpty()) {
                    // All generated records are saved in one call after the loops.
                    objCustomAreaInsEntityService.save(customAreaDynamicCollection);
                }
            }
        }
    }

    /**
     * iscotask must be present as a Boolean in the job map; when it is false nothing happens. For
     * co-tasks, each task's area records are copied onto its host task.
     */
    private void batchGenHostTaskAreaRecord(Map<String, Object> map, List<Long> taskIds) {
        boolean iscotask = (Boolean) map.get("iscotask");
        if (iscotask) {
            ActEvalObjDetailApplicationService ACTEVAL_APP_SERVICE = new ActEvalObjDetailApplicationService();
            DynamicObject[] hostTaskObjs = ACTEVAL_APP_SERVICE.queryTaskInfos(taskIds);
            // Task id → host task id; duplicate ids keep the last row.
            Map<Long, Long> hostTaskMap =
                    Arrays.stream(hostTaskObjs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("hosttask.id"),
                            (v1, v2) -> v2));
            for (Long taskId : taskIds) {
                // A task with no host mapping passes null, and genAreaRecord then copies nothing.
                genHostTaskAreaRecord(taskId, hostTaskMap.get(taskId));
            }
        }
    }

    /**
     * Reads the task's area record ids keyed by prefix plus area id and copies each record to the
     * host task with the matching entity and service. Any exception is logged and swallowed, so
     * one task's failure does not stop the rest of the batch.
     */
    private void genHostTaskAreaRecord(Long taskId, Long hosttaskId) {
        try {
            Map<String, Object> evalRecordIdMap =
                    new ActEvalObjDetailApplicationService().queryAreaEvalRecordId(taskId);
            if (evalRecordIdMap != null && evalRecordIdMap.size() > 0) {
                for (Map.Entry<String, Object> evalRecordIdEntry : evalRecordIdMap.entrySet()) {
                    String evalRecordIdKey = evalRecordIdEntry.getKey();
                    Object areaRecordId = evalRecordIdEntry.getValue();
                    if (HRStringUtils.isNotEmpty(evalRecordIdKey) && !HRObjectUtils.isEmpty(areaRecordId)) {
                        // The area id is parsed from the key suffix; sum area keys keep 0 because
                        // genAreaRecord does not filter sum instances by area.
                        Long areaId = 0L;
                        if (evalRecordIdKey.startsWith("GEN_AREA_")) {
                            areaId = getAreaId(evalRecordIdKey, "GEN_AREA_");
                            genAreaRecord(hosttaskId, areaId, areaRecordId,
                                    "epa_genarearecord", new ObjGenEvalRecordEntityService());
                        } else if (evalRecordIdKey.startsWith("ADD_SUBAREA_")) {
                            areaId = getAreaId(evalRecordIdKey, "ADD_SUBAREA_");
                            genAreaRecord(hosttaskId, areaId, areaRecordId,
                                    "epa_addsubarearecord", new ObjAddSubEvalRecordEntityService());
                        } else if (evalRecordIdKey.startsWith("ATTACH_AREA_")) {
                            areaId = getAreaId(evalRecordIdKey, "ATTACH_AREA_");
                            genAreaRecord(hosttaskId, areaId, areaRecordId,
                                    "epa_attacharearecord", new ObjAttachEvalRecordEntityService());
                        } else if (evalRecordIdKey.startsWith("SUM_AREA_")) {
                            genAreaRecord(hosttaskId, areaId, areaRecordId,
                                    "epa_evalsumareains", new ObjSumAreaInsEntityService());
                        } else if (evalRecordIdKey.startsWith("CUSTOM_AREA_")) {
                            areaId = getAreaId(evalRecordIdKey, "CUSTOM_AREA_");
                            genAreaRecord(hosttaskId, areaId, areaRecordId,
                                    "epa_objcustomareains", new ObjCustomAreaInsEntityService());
                        }

                    }
                }
            }
        } catch (Exception e) {
            // The error is logged together with both task ids, and the loop in
            // batchGenHostTaskAreaRecord goes on with the next task.
            LOG.error("cotaskId:{},hosttaskId:{},batchGenHostTaskAreaRecord error：{}", taskId, hosttaskId, e);
        }


    }

    /**
     * Loads the record by id, clones it and, for a non-zero host task, moves the clone onto the
     * host task's process, node, role and modifier. It then deletes the host's existing record in
     * the same scope and saves the clone. The scope is the host task alone for sum instances, host
     * task plus areaconf for custom instances, and host task plus area for the rest.
     */
    private void genAreaRecord(Long hosttaskId, Long areaId, Object areaRecordId, String entityName, OpmcEntityService entityService) {
        DynamicObject areaRecord = BusinessDataServiceHelper.loadSingle(Long.valueOf(areaRecordId.toString()), entityName);
        if (areaRecord != null) {
            CloneUtils cloneUtils = new CloneUtils(false, true);
            Object areaRecordNewObj = cloneUtils.clone(areaRecord);
            DynamicObject areaRecordNew = (DynamicObject) areaRecordNewObj;
            // A null or 0 host task id means there is no host, and nothing is copied.
            if (hosttaskId != null && !HRStringUtils.equals("0", hosttaskId.toString())) {
                DynamicObject hosttaskObj = new ActEvalObjDetailApplicationService().queryTaskById(hosttaskId);
                if (hosttaskObj != null) {
                    areaRecordNew.set("flowruproc", hosttaskObj.getLong("flowruproc.id"));
                    areaRecordNew.set("modifier", hosttaskObj.get("handler"));
                    setEntryRecord(entityName, areaRecordNew, hosttaskObj);
                    QFilter filter = new QFilter("flowrutask", "=", hosttaskId);
                    if (HRStringUtils.equals(entityName, "epa_evalsumareains")) {
                        // The sum instance takes the host task object itself plus node and role
                        // ids; custom instances take plain ids, and the other record kinds take
                        // the host's node and role values as loaded.
                        areaRecordNew.set("flowrutask", hosttaskObj);
                        areaRecordNew.set("flowrunode", hosttaskObj.getLong("flowrunode.id"));
                        areaRecordNew.set("flowrurole", hosttaskObj.getLong("flowrurole.id"));
                    } else if (HRStringUtils.equals(entityName, "epa_objcustomareains")) {
                        areaRecordNew.set("flowrutask", hosttaskId);
                        areaRecordNew.set("flowrunode", hosttaskObj.getLong("flowrunode.id"));
                        areaRecordNew.set("flowrurole", hosttaskObj.getLong("flowrurole.id"));
                        filter.and(new QFilter("areaconf", "=", areaId));
                    } else {
                        areaRecordNew.set("flowrutask", hosttaskId);
                        areaRecordNew.set("flowrunode", hosttaskObj.get("flowrunode"));
                        areaRecordNew.set("flowrurole", hosttaskObj.get("flowrurole"));
                        filter.and(new QFilter("area", "=", areaId));
                    }
                    // Delete then save replaces the host's record instead of adding a second one.
                    entityService.deleteByFilter(new QFilter[]{filter});
                    entityService.saveOne(areaRecordNew);
                }
            }
        }
    }

    /**
     * Only general, add/sub and attach records have entry rows here. Each row is stamped with the
     * host task id, the host handler and the record's own modifytime.
     */
    private void setEntryRecord(String entityName, DynamicObject areaRecordNew, DynamicObject hosttaskObj) {
        if (HRStringUtils.equals(entityName, "epa_genarearecord")
                || HRStringUtils.equals(entityName, "epa_addsubarearecord")
                || HRStringUtils.equals(entityName, "epa_attacharearecord")) {
            long hostHandlerId = hosttaskObj.getLong("handler.id");
            Date modifytime = areaRecordNew.getDate("modifytime");
            long hosttaskId = hosttaskObj.getLong("id");
            DynamicObjectCollection dynamicObjectCollection = areaRecordNew.getDynamicObjectCollection("entryentity");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("indflowrutask", hosttaskId);
                    dynamicObject.set("indmodifier", hostHandlerId);
                    dynamicObject.set("indmodifytime", modifytime);
                }
            }
        }
    }

    /**
     * Example: "GEN_AREA_55".split("GEN_AREA_") gives ["", "55"], and index 1 yields 55. split
     * takes a regex, and these prefixes contain only letters and underscores, so they match
     * literally.
     */
    private Long getAreaId(String evalRecordIdKey, String areaKey) {
        Long areaId = 0L;
        if (evalRecordIdKey.startsWith(areaKey)) {
            String[] evalRecord = evalRecordIdKey.split(areaKey);
            if (evalRecord != null && evalRecord.length > 0) {
                areaId = Long.valueOf(evalRecord[1]);
            }
        }
        return areaId;
    }

    /**
     * Joins the field list into a select list and loads the area records of all merged task ids.
     * The three fixed keys are handled by the switch, and the NORMAREAMUST_ and CUSTAREAMUST_
     * prefixes are filtered by configuration id after it. Other keys return null, which
     * isValidateMust treats as nothing to check.
     */
    private DynamicObject[] getAreaObjects(String areaKey, List<String> mustInputFieldList, Long taskId, String personNameAndNumber,
                                           List<String> notEvalList, String currentShowTaskId, HashMap<String, Object> isAllImportIndicators,
                                           List<Long> mergeTaskIdList, List<Long> areaInsIdList, Boolean isCrossEvaluate) {
        DynamicObject[] areaObjects = null;
        StringBuilder mustInputField = new StringBuilder();
        // Example: ["soe", "adjustval"] becomes "soe,adjustval".
        for (int i = 0; i < mustInputFieldList.size(); i++) {
            mustInputField.append(mustInputFieldList.get(i));
            if (i < mustInputFieldList.size() - 1) {
                mustInputField.append(",");
            }
        }
        String mustInputFieldStr = mustInputField.toString();
        QFilter qFilter = new QFilter("flowrutask", "in", mergeTaskIdList);
        QFilter[] flowrutasksFilter = {qFilter};
        switch (areaKey) {
            case "PLUS_MINUS_AREA_mustInputFields":
                areaObjects = new ObjAddSubEvalRecordEntityService().query(mustInputFieldStr, flowrutasksFilter);
                break;
            case "ATTACH_AREA_mustInputFields":
                areaObjects = new ObjAttachEvalRecordEntityService().query(mustInputFieldStr, flowrutasksFilter);
                break;
            case "SUM_AREA_mustInputFields":
                areaObjects = new ObjSumAreaInsEntityService().query(mustInputFieldStr, flowrutasksFilter);
                break;
            default:
                break;
        }

        if (areaKey.startsWith("NORMAREAMUST_")) {
            String[] areaKeyArr = areaKey.split("NORMAREAMUST_");
            String confId = areaKeyArr[1];
            // area is added to the select list so each record can be traced to its general area
            // instance; every record triggers one instance query.
            DynamicObject[] normAreaObjects = new ObjGenEvalRecordEntityService().query(mustInputFieldStr + ",area", flowrutasksFilter);
            if (!HRObjectUtils.isEmpty(normAreaObjects)) {
                List<DynamicObject> normAreaList = Arrays.stream(normAreaObjects).filter(areaObject -> {
                    long areaId = areaObject.getLong("area");
                    DynamicObject[] genareainsObjects = new ObjGenAreaInsEntityService().query("areaconf", new QFilter[]{new QFilter("id", "=", areaId)});
                    if (!HRObjectUtils.isEmpty(genareainsObjects) && genareainsObjects.length > 0) {
                        // Cross evaluation also requires the record's area instance to be one the
                        // task's indicator entries point at.
                        if (isCrossEvaluate) {
                            String areaconfId = genareainsObjects[0].getString("areaconf.id");
                            return areaInsIdList.contains(areaId) && HRStringUtils.equals(confId, areaconfId);
                        } else {
                            String areaconfId = genareainsObjects[0].getString("areaconf.id");
                            return HRStringUtils.equals(confId, areaconfId);
                        }
                    } else {
                        return false;
                    }
                }).collect(Collectors.toList());
                // When no record matches, areaObjects stays null rather than empty, so the
                // not-evaluated checks here and in isValidateMust do not apply to this key.
                if (!HRObjectUtils.isEmpty(normAreaList)) {
                    areaObjects = normAreaList.toArray(new DynamicObject[normAreaList.size()]);
                }
            }
        }
        if (areaKey.startsWith("CUSTAREAMUST_")) {
            String[] areaKeyArr = areaKey.split("CUSTAREAMUST_");
            String confId = areaKeyArr[1];

            DynamicObject[] custAreaObjects = new ObjCustomAreaInsEntityService().query(mustInputFieldStr + ",areaconf", flowrutasksFilter);
            if (!HRObjectUtils.isEmpty(custAreaObjects)) {
                List<DynamicObject> custAreaList = Arrays.stream(custAreaObjects).filter(areaObject -> {
                    // The areaconf value is read as a string and compared with the configuration
                    // id string taken from the key.
                    String areaconfId = areaObject.getString("areaconf");
                    return HRStringUtils.equals(confId, areaconfId);
                }).collect(Collectors.toList());
                if (!HRObjectUtils.isEmpty(custAreaList)) {
                    areaObjects = custAreaList.toArray(new DynamicObject[custAreaList.size()]);
                }
            }
        }
        // An empty result, for a task other than the one currently shown and an area not marked
        // fully imported, records a not-evaluated message.
        if (areaObjects != null && areaObjects.length == 0 && !HRStringUtils.equals(taskId.toString(), currentShowTaskId)
                && !isValidateNotEval(areaKey, isAllImportIndicators)) {
            notEvalList.add(ResManager.loadKDString("{0}：任务未评估完成。", "SubmitBatchEvalObjTask_2", "opmc-epa-business", new Object[]{personNameAndNumber}));
        }
        return areaObjects;
    }

    /**
     * Returns true when the caller marked all indicators imported for the area. Normal areas use
     * the key "isAllImportIndicators_" plus the configuration id, and plus/minus keys use
     * "isAllImportIndicators_PLUS_MINUS". The value is compared through toString with "true", so a
     * Boolean true or the string "true" both count.
     */
    private boolean isValidateNotEval(String areaKey, HashMap<String, Object> isAllImportIndicators) {
        if (areaKey.startsWith("NORMAREAMUST_")) {
            String[] areaKeyArr = areaKey.split("NORMAREAMUST_");
            String confId = areaKeyArr[1];
            String isAllImportIndicatorsKey = "isAllImportIndicators_" + confId;
            Object isAllImport = isAllImportIndicators.get(isAllImportIndicatorsKey);
            if (isAllImport != null && HRStringUtils.equals(isAllImport.toString(), "true")) {
                return true;
            }
        } else if (areaKey.startsWith("PLUS_MINUS_AREA_")) {
            Object isAllImport = isAllImportIndicators.get("isAllImportIndicators_PLUS_MINUS");
            if (isAllImport != null && HRStringUtils.equals(isAllImport.toString(), "true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the task must not be submitted; execute passes flag as false. It expands
     * the merged task ids and, for cross evaluation, collects the area instance ids (areareg) of
     * the tasks' indicator entries. Then it checks each area key in mustInputFields in turn.
     */
    private boolean isValidateMust(HashMap<Object, Object> mustInputFields, List<String> validateMustList, Long taskId,
                                   String personNameAndNumber, boolean flag, List<String> notEvalList, String currentShowTaskId,
                                   HashMap<String, Object> isAllImportIndicators, Map<Long, String> mergeTaskMap, Boolean isCrossEvaluate) {
        if (!HRObjectUtils.isEmpty(mustInputFields)) {
            String mergeTaskStr = mergeTaskMap.get(taskId);
            List<Long> mergeTaskIdList = new ArrayList<>(10);
            if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
                for (String mergeTaskId : mergeTaskStr.split(",")) {
                    mergeTaskIdList.add(Long.valueOf(mergeTaskId));
                }
            } else {
                mergeTaskIdList.add(taskId);
            }
            List<Long> areaInsIdList = new ArrayList<>(10);
            if (isCrossEvaluate) {
                FlowRuTaskIndEntryService flowRuTaskIndEntryService = new FlowRuTaskIndEntryService();
                DynamicObject[] indTasks = flowRuTaskIndEntryService.queryRuTaskIndEntrysByTaskIds(mergeTaskIdList);
                if (indTasks != null && indTasks.length > 0) {
                    // distinct keeps each area instance id once even when several indicators share
                    // it.
                    areaInsIdList = Arrays.stream(indTasks).map(obj -> obj.getLong("areareg")).
                            distinct().collect(Collectors.toList());
                }
            }

            for (Iterator<Map.Entry<Object, Object>> iterator = mustInputFields.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Object, Object> mustFieldsEntry = iterator.next();
                String areaKey = (String) mustFieldsEntry.getKey();
                List<String> mustInputFieldList = (List<String>) mustFieldsEntry.getValue();
                // An empty field list for a key skips that key, and the keys after it are still
                // checked.
                if (flag) {
                    return flag;
                }
                if (HRObjectUtils.isEmpty(mustInputFieldList)) {
                    continue;
                }
                // Normal area: if the evaluation object's instance for this configuration has no
                // entry rows, this key is skipped and the remaining keys are still checked.
                if (areaKey.startsWith("NORMAREAMUST_")) {
                    String[] areaKeyArr = areaKey.split("NORMAREAMUST_");
                    String confId = areaKeyArr[1];
                    ActEvalObjDetailApplicationService ACTEVAL_APP_SERVICE =
                            new ActEvalObjDetailApplicationService();
                    DynamicObject taskObj = ACTEVAL_APP_SERVICE.queryTaskInfo(taskId);
                    DynamicObject actEvalObj = ACTEVAL_APP_SERVICE.queryActEvalObjByFlowInsId(taskObj.getLong("flowruproc.id"));
                    DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
                    DynamicObject areaObj = areaEntry.stream().filter(obj -> confId.equals(String.valueOf(obj.getLong("areaconf")))).findFirst().orElse(null);
                    if (areaObj != null) {
                        DynamicObject genInsObj = new ObjGenAreaInsEntityService().queryOne("areaconf, entryentity", new QFilter[]{new QFilter("id", "=", areaObj.getLong("areains"))});
                        DynamicObjectCollection genEntry = genInsObj.getDynamicObjectCollection("entryentity");
                        if (genEntry.isEmpty()) {
                            continue;
                        }
                    }
                }
                DynamicObject[] areaObjects = getAreaObjects(areaKey, mustInputFieldList, taskId, personNameAndNumber, notEvalList,
                        currentShowTaskId, isAllImportIndicators, mergeTaskIdList, areaInsIdList, isCrossEvaluate);
                // A null result, from an unknown key or no matching normal or custom record, skips
                // this key.
                if (areaObjects != null) {
                    // Same condition as in getAreaObjects; here it also marks the task as not
                    // submittable.
                    if (areaObjects.length == 0 && !HRStringUtils.equals(taskId.toString(), currentShowTaskId)
                            && !isValidateNotEval(areaKey, isAllImportIndicators)) {
                        flag = true;
                        return flag;
                    }
                    // Any record with an empty required field, including an empty multi-basedata
                    // collection, fails the task. The first failure adds one message and stops
                    // both loops.
                    for (DynamicObject areaObject : areaObjects) {
                        if (flag) {
                            break;
                        }
                        for (String areaValiField : mustInputFieldList) {
                            Object fieldValue = areaObject.get(areaValiField);
                            if (HRObjectUtils.isEmpty(fieldValue)) {
                                LOG.info("areaKey:{} ,areaValiField:{} ,fieldValue:{}", areaKey, areaValiField, fieldValue);
                                validateMustList.add(ResManager.loadKDString("{0}：请填写必填项。", "SubmitBatchEvalObjTask_3",
                                        "opmc-epa-business", new Object[]{personNameAndNumber}));
                                flag = true;
                                break;
                            } else if (fieldValue instanceof MulBasedataDynamicObjectCollection) {
                                if (((MulBasedataDynamicObjectCollection) fieldValue).isEmpty()) {
                                    LOG.info("areaKey:{} ,areaValiField:{} ,fieldValue:{}", areaKey, areaValiField, fieldValue);
                                    validateMustList.add(ResManager.loadKDString("{0}：请填写必填项。", "SubmitBatchEvalObjTask_3",
                                            "opmc-epa-business", new Object[]{personNameAndNumber}));
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return flag;
        }
        return flag;
    }

    /**
     * Adds a localized message with the person and the status label only when the task status
     * equals the given code.
     */
    private void setFailList(String taskStatus, String personNameAndNumber, String code, List<String> failList) {
        if (HRStringUtils.equals(taskStatus, code)) {
            failList.add(ResManager.loadKDString("{0}：任务{1}", "SubmitBatchEvalObjTask_4", "opmc-epa-business",
                    new Object[]{personNameAndNumber, getStatusText(taskStatus)}));
        }
    }

    /**
     * Maps each known status code to its localized label; any other code yields an empty string.
     */
    private String getStatusText(String taskStatus) {
        switch (taskStatus) {
            case "20":
                return ResManager.loadKDString("待评估", "SubmitBatchEvalObjTask_5", "opmc-epa-business", new Object[0]);
            case "30":
                return ResManager.loadKDString("评估中", "SubmitBatchEvalObjTask_6", "opmc-epa-business", new Object[0]);
            case "40":
                return ResManager.loadKDString("已评估", "SubmitBatchEvalObjTask_7", "opmc-epa-business", new Object[0]);
            case "60":
                return ResManager.loadKDString("已失效", "SubmitBatchEvalObjTask_8", "opmc-epa-business", new Object[0]);
            case "80":
                return ResManager.loadKDString("已退回", "SubmitBatchEvalObjTask_9", "opmc-epa-business", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Linear search over the non-operable task rows; returns that task's status, or null when the
     * task is not among them.
     */
    private String getInNoOperateTaskStatus(Long taskId, DynamicObject[] taskDys) {
        for (DynamicObject dy : taskDys) {
            if (dy != null && taskId.longValue() == dy.getLong("id")) {
                return dy.getString("taskstatus");
            }
        }
        return null;
    }
}
