/*
 * Resolves, for an evaluation flow task, the earlier task whose results should be reused, and
 * loads indicator evaluation records, custom and general area instances and process permission
 * settings for evaluation objects. The task lookups share one path: load the task, read its run
 * role, fetch candidate roles, keep those tied on the first candidate's turnoversort, and take the
 * last task among them. When no candidate roles come back, they fall back to a node-level lookup
 * by task id. Score, grade and evaluate variants also narrow the roles by a flag in each
 * definition role's node config. Two static maps pick the entity service for an area registration,
 * and every call builds fresh service objects, so the maps are the only shared state.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

public class ActEvalObjDetailDomainService {

    /**
     * Maps an area registration to the entity service that holds that area's indicator rows;
     * queryObjIndicatorAreaEntry, queryIndicatorById and deleteAreaIndicator call the looked-up
     * service without a null check, so every registration they receive needs an entry here.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
    /**
     * Maps an area registration to the entity service that holds per-task evaluation records for
     * indicators; only queryEvalRecordByIndicator reads it.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

    /**
     * Finds the earlier task through the not-cross role and node lookups and loads its indicator
     * evaluation records for the area. It returns an empty map, never null, when the area is null,
     * the task is missing or no earlier task is found.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 比该任务低一级的往回职责任务，比该任务小且序号最大的任务是上一环节任务

        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        // With no candidate roles, the not-cross node-level lookup by task id is used instead; a
        // null result leaves the map empty.
        if (roles == null || roles.length == 0) {
            Long lastTaskIdOfFinish = queryPreNotCrossNodeLastTaskByTaskId(taskId);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        } else {
            // Only roles tied on the first candidate's turnoversort compete, and the last task
            // among them supplies the records.
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        }
        // Guards against the helper returning null, so callers can always iterate the result.
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * Works like the not-cross variant but uses the general role and node lookups, and counts only
     * roles whose node config marks isscorenext when picking the earlier task.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 比该任务低一级的往回职责任务，比该任务小且序号最大的任务是上一环节任务

        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            indEvalRecordMap = queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else {
            // Inline form of getMaxOverSortRoleMap: it maps definition role id to run role id,
            // because queryIndicatorEvalRecord reads node config by definition role but looks up
            // tasks by run role.
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    // 序号最大的
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
            indEvalRecordMap = queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);
        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * Combines the not-cross role and node lookups with the isscorenext filtering of
     * queryIndicatorEvalScoreRecordOfPreRoleLastTask.
     */
    public Map<Long, DynamicObject> queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum) {
        if (areaRegEnum == null) {
            return new HashMap<>(16);
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            Map<Long, Long> roleMap = queryPreNotCrossNodeLastRoleMap(taskId);
            indEvalRecordMap = queryIndicatorEvalRecord(roleMap, areaRegEnum);
        } else {
            Map<Long, Long> sortRoleMap = new HashMap<>(16);
            DynamicObject maxSortRole = null;
            for (DynamicObject role : roles) {
                if (role == null) {
                    continue;
                }
                if (maxSortRole == null) {
                    maxSortRole = role;
                }
                int turnOverSort = role.getInt("turnoversort");
                int maxTurnOverSort = maxSortRole.getInt("turnoversort");
                if (maxTurnOverSort == turnOverSort) {
                    // 序号最大的
                    sortRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
                }
            }
            indEvalRecordMap = queryIndicatorEvalRecord(sortRoleMap, areaRegEnum);
        }
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

    /**
     * sortRoleMap maps definition role id to run role id. Node config is fetched for every
     * definition role, the run roles whose config has isscorenext TRUE are collected, and the last
     * task among them supplies the records. A null or FALSE flag, a missing config or no matching
     * task leaves the result an empty map.
     */
    private Map<Long, DynamicObject> queryIndicatorEvalRecord(Map<Long, Long> sortRoleMap, AreaRegEnum areaRegEnum) {
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        Set<Long> defRoleIdSet = sortRoleMap.keySet();
        List<Long> scoreNextRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Boolean isScoreNext = roleConfigBo.getIsscorenext();
                if (isScoreNext != null && isScoreNext) {
                    // The config map is keyed by definition role, so the run role id is read back
                    // from sortRoleMap for the task lookup.
                    scoreNextRoleIdList.add(sortRoleMap.get(next.getKey()));
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
        if (lastTaskIdOfFinish != null) {
            indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
        }
        return indEvalRecordMap;
    }

    /**
     * maxSortRole is set to the first non-null role and never replaced, so the list collects the
     * ids of every role whose turnoversort equals that first role's. It therefore yields the
     * largest sort only when roles arrive largest first. Example: sorts 3, 3, 1 give the ids of
     * the first two roles.
     */
    private List<Long> getMaxOverSortRoleList(DynamicObject[] roles) {
        List<Long> maxRoleList = new ArrayList<>(10);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort) {
                // 序号最大的
                maxRoleList.add(role.getLong("id"));
            }
        }
        return maxRoleList;
    }

    /**
     * Uses the same selection as getMaxOverSortRoleList but keys the result by flowdefrole id,
     * with the run role id as the value. If two tied roles share a definition role, only the later
     * one is kept.
     */
    private Map<Long, Long> getMaxOverSortRoleMap(DynamicObject[] roles) {
        Map<Long, Long> ruRoleMap = new HashMap<>(16);
        DynamicObject maxSortRole = null;
        for (DynamicObject role : roles) {
            if (role == null) {
                continue;
            }
            if (maxSortRole == null) {
                maxSortRole = role;
            }
            int turnOverSort = role.getInt("turnoversort");
            int maxTurnOverSort = maxSortRole.getInt("turnoversort");
            if (maxTurnOverSort == turnOverSort) {
                // 序号最大的
                ruRoleMap.put(role.getLong("flowdefrole.id"), role.getLong("id"));
            }
        }
        return ruRoleMap;
    }

    /**
     * Loads general area instances by id, with their area score, weight and forced type and each
     * entry's indicator score and weight.
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", "in", areaInstanceIds);
        return new ObjGenAreaInsEntityService()
                .query("areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight", new QFilter[]{idFilter});
    }

    /**
     * Sorting by createtime descending makes queryOne return the object's most recently created
     * custom area instance, with only its id loaded.
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId) {
        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);
        return new ObjCustomAreaInsEntityService()
                .queryOne("id", new QFilter[]{objIdFilter}, "createtime desc");
    }

    public DynamicObject queryLastCustomAreaRecordByObj(Long objId, Long areaConfId) {
        QFilter objIdFilter = new QFilter("actevalobj", "=", objId);
        QFilter confFilter = new QFilter("areaconf", "=", areaConfId);
        DynamicObject dynamicObject = new ObjCustomAreaInsEntityService()
                .queryOne("id", new QFilter[]{objIdFilter, confFilter}, "createtime desc");
        // When there is no instance for this area config, the object's newest instance of any
        // config is returned instead, which may still be null.
        if (dynamicObject == null) {
            dynamicObject = this.queryLastCustomAreaRecordByObj(objId);
        }
        return dynamicObject;
    }

    /**
     * Rows arrive newest first, so the first row seen for each area config is its latest and later
     * rows are skipped. Example: rows (A, t3), (B, t2), (A, t1) map A to the t3 row and B to the
     * t2 row. Only id and areaconf are loaded.
     */
    public Map<Long, DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long evalObjId) {
        Map<Long, DynamicObject> areaConfRecordMap = new HashMap<>(16);
        QFilter objIdFilter = new QFilter("actevalobj", "=", evalObjId);
        DynamicObject[] customAreaRecords = new ObjCustomAreaInsEntityService()
                .query("id, areaconf", new QFilter[]{objIdFilter}, "createtime desc");
        for (DynamicObject customAreaRecord : customAreaRecords) {
            long areaconfId = customAreaRecord.getLong("areaconf");
            if (!areaConfRecordMap.containsKey(areaconfId)) {
                areaConfRecordMap.put(areaconfId, customAreaRecord);
            }
        }
        return areaConfRecordMap;
    }

    /**
     * Reports whether the area instance has any indicator row in the entity chosen by its area
     * registration. For cross evaluation the query is also limited to the indicator ids that
     * areaRegIndicaMap lists under the instance id. A null map or a missing entry limits it to an
     * empty id list.
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, Long areaInsId, Boolean isCrossEvaluate, Map<Long, List<Long>> areaRegIndicaMap) {
        AreaRegEnum areaReg = AreaRegEnum.get(areaRegId);
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        QFilter filter = new QFilter("instanceid", "=", areaInsId);
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicaIds = new ArrayList<>(10);
            if (areaRegIndicaMap != null) {
                indicaIds = areaRegIndicaMap.get(areaInsId) == null ? new ArrayList<>(10) : areaRegIndicaMap.get(areaInsId);
            }
            QFilter idFilter = new QFilter("id", "in", indicaIds);
            filter.and(idFilter);
        }
        DynamicObject[] cols = indicatorEntity.query("id", new QFilter[]{filter});
        return cols.length > 0;
    }

    /**
     * Returns the last task of the previous role using the general lookups. It returns null when
     * the task is missing or no earlier task is found, and all roles tied on the first candidate's
     * turnoversort compete.
     */
    public Long queryPreRoleLastTask(Long taskId) {
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            Long lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
            return lastTaskIdOfFinish;
        }
        List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
        return lastTaskIdOfFinish;
    }

    /**
     * Not-cross counterpart of queryPreRoleLastTask: the same steps, with the not-cross role and
     * node lookups.
     */
    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return null;
        }
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 比该任务低一级的往回职责任务，比该任务小且序号最大的任务是上一环节任务
        DynamicObject[] roles = queryLessThanRoleSortNotCrossRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            return queryPreNotCrossNodeLastTaskByTaskId(taskId);
        }
        List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
        return queryLastTaskIdByRoleIds(maxOverSortRoleList);
    }

    /**
     * Reads the execute scheme id that the assessment activity references.
     */
    public Long queryExecuteSchemeByActivityID(Long activityId) {
        DynamicObject executeSchemeDy = new AssessActivityEntityService().queryOne("executescheme.id", new QFilter[]{new QFilter("id", "=", activityId)});
        return executeSchemeDy.getLong("executescheme.id");
    }

    /**
     * Returns the last task among the earlier roles whose node config marks isgradenext. It
     * returns null for a null id, for a first node and role, or when nothing matches.
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        if (taskId == null) {
            return null;
        }
        // A first node and role has no predecessor, so the method returns before loading the task.
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 比该任务低一级的往回职责任务，比该任务小且序号最大的任务是上一环节任务

        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            return getNextGradleLastTaskId(roleMap);
        } else {
            Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
            return getNextGradleLastTaskId(sortRoleDefMap);
        }
    }

    /**
     * Applies the same flag filtering as queryIndicatorEvalRecord, but reads isgradenext, skips
     * definition roles with no run role in the map, and returns the task id rather than its
     * records.
     */
    private Long getNextGradleLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();

        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Boolean isScoreNext = roleConfigBo.getIsgradenext();
                if (isScoreNext != null && isScoreNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /**
     * Evaluate counterpart of queryPreRoleLastTaskOfNextGrade, with the same early exits; roles
     * are filtered by isevaluatenext.
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        if (taskId == null) {
            return null;
        }
        boolean isFirstNodeAndRole = queryIsFirstNodeAndRole(taskId);
        if (isFirstNodeAndRole) {
            return null;
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 比该任务低一级的往回职责任务，比该任务小且序号最大的任务是上一环节任务

        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        if (roles == null || roles.length == 0) {
            Map<Long, Long> roleMap = queryPreNodeLastRoleMap(taskId);
            return getNextEvalLastTaskId(roleMap);
        }
        Map<Long, Long> sortRoleDefMap = getMaxOverSortRoleMap(roles);
        return getNextEvalLastTaskId(sortRoleDefMap);
    }

    /**
     * Keeps the run roles whose node config has isevaluatenext TRUE and returns the last task
     * among them. Missing entries, configs and run roles are skipped.
     */
    private Long getNextEvalLastTaskId(Map<Long, Long> sortRoleDefMap) {
        Set<Long> defRoleIdSet = sortRoleDefMap.keySet();

        List<Long> nextRuRoleIdList = new ArrayList<>(10);
        Map<Long, NodeRoleConfigBo> roleConfigBoMap = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
        if (roleConfigBoMap != null) {
            Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, NodeRoleConfigBo> next = iterator.next();
                if (next == null) {
                    continue;
                }
                NodeRoleConfigBo roleConfigBo = next.getValue();
                if (roleConfigBo == null) {
                    continue;
                }
                Boolean isNext = roleConfigBo.getIsevaluatenext();
                if (isNext != null && isNext) {
                    Long ruRoleId = sortRoleDefMap.get(next.getKey());
                    if (ruRoleId != null) {
                        nextRuRoleIdList.add(ruRoleId);
                    }
                }
            }
        }
        Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(nextRuRoleIdList);
        return lastTaskIdOfFinish;
    }

    /**
     * Loads one indicator row by primary key from the entity chosen by its area registration.
     */
    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum areaReg) {
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        return indicatorEntity.queryOne(indicatorId);
    }

    /**
     * Fetches the indicator's records ordered by node index, then by role turnoversort. It keeps
     * only those whose task status equals the PROCESSED code and whose task is not a co-task; the
     * stream filter preserves that order.
     */
    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum areaReg) {
        OpmcEntityService recordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter indicatorFilter = new QFilter("indicator", "=", indicatorId);
        DynamicObject[] recordDys = recordEntity
                .query("flowrutask.handler, flowrutask.taskstatus, flowrunode, flowrurole," +
                                "flowrutask.iscotask",
                        new QFilter[]{indicatorFilter}, "flowrunode.index asc, flowrurole.turnoversort asc");
        DynamicObject[] taskStatusDys = Arrays.stream(recordDys)
                .filter(recordDy -> HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
                        && !recordDy.getBoolean("flowrutask.iscotask"))
                .toArray(DynamicObject[]::new);

        return taskStatusDys;
    }

    /**
     * Deletes every indicator row of each non-custom area entry, matching rows on the entry's
     * areains instance id. Custom area entries are left untouched, and an empty or all-custom list
     * does nothing.
     */
    public void deleteAreaIndicator(List<DynamicObject> areaEntry) {
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(areaList)) {
            return;
        }
        for (DynamicObject areaInfo : areaList) {
            Long areaRegId = areaInfo.getLong("areareg.id");
            long areaInstId = areaInfo.getLong("areains");
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
            OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaRegEnum);
            indicatorEntity.deleteByFilter(new QFilter[]{new QFilter("instanceid", "=", areaInstId)});
        }
    }

    /**
     * @param permSettingId 权限配置id
     * @param defNodeId     节点id
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId, List<Long> areaConfigIds) {
        // Delegates to the permission setting entity service for the node's content area entries,
        // limited to the given area configs.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyField(permSettingId, defNodeId, areaConfigIds);
    }

    /**
     * @param permSettingIds 权限配置id
     * @param nodeDefIdList  节点id
     */
    public Map<Long, List<ContentAreaEntryEvaDto>> queryProcessPermSettingByKeyFieldNew(List<Long> permSettingIds, List<Long> nodeDefIdList) {
        // Batch form for several permission settings and nodes; the grouping of the map comes from
        // the entity service.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyFieldNew(permSettingIds, nodeDefIdList);
    }

    /**
     * @param permSettingId 权限配置id
     * @param defNodeId     节点id
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long permSettingId, Long defNodeId) {
        // Single-setting form of the batch lookup, returning one node's content area entries.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyFieldNew(permSettingId, defNodeId);
    }

    /**
     * @param permSettingId 权限配置id
     * @param defNodeId     节点id
     */
    public Map<String, Object> queryProcessPermSettingScope(Long permSettingId, Long defNodeId) {
        // Returns the scope settings of a permission setting for one node, as built by the entity
        // service.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingScope(permSettingId, defNodeId);
    }
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permSettingId, Long defNodeId) {
        // Uses the entity service's newer scope query with the same arguments as
        // queryProcessPermSettingScope.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingScopeNew(permSettingId, defNodeId);
    }
    /**
     * @param permSettingId 权限配置id
     * @param defNodeId     节点id
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId) {
        // Returns the node's content area entries without an area config limit.
        return new ObjProcessPermSettingEntityService().queryProcessPermSettingByKeyField(permSettingId, defNodeId);
    }

    /**
     * Loads the runtime node with only its id and flownodedef.id, so callers read the definition
     * node id from the returned row.
     */
    public DynamicObject queryFlowDefNodeIdByruNodeId(Long FlowRuNodeId) {
        QFilter filter = new QFilter("id", "=", FlowRuNodeId);
        return new FlowRuNodeEntityService().queryOne("id,flownodedef.id", filter);
    }
}
