/*
 * Reads and writes an assessment object's evaluation data within a workflow task. That data covers
 * indicator rows per area, per-indicator evaluation records, area records and the task's summary
 * area record. It also passes workflow, scheme and assessment-form questions on to other domain
 * services. Two static maps keyed by AreaRegEnum choose the indicator entity and the
 * evaluation-record entity for an area, while the area-record methods choose their entity by
 * matching an area type id against AssessRuleConstants. Queries are QFilter conditions on fields
 * such as flowrutask, area, indicator and instanceid. queryIndicatorEvalRecordOfPreRoleLastTask
 * chains these: the current task's role leads to the preceding role or node, then to that side's
 * last finished task, then to its records for the area.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Holds no instance state; every method builds fresh entity or domain service objects per call, so
 * instances can be created freely and only the two static maps are shared.
 */
public class ActEvalObjDetailDomainService {

    /**
     * 指标数据表
     */
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
    /**
     * 指标评价记录实体表
     */
    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

    /**
     * A null task id or null id list returns a new empty mutable map without querying. Records are
     * keyed by their indicator id, and when a task has two records for one indicator the merge
     * keeps the later one in array order, e.g. records r1 and r2 both on indicator 7 give {7: r2}.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, List<Long> indicaterIds, AreaRegEnum areaReg) {
        if (taskId == null || indicaterIds == null) {
            return new HashMap<>(16);
        }
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter indicatorFilter = new QFilter("indicator", "in", indicaterIds);
        // Only taskFilter goes into the filter array, so the and call is relied on to extend
        // taskFilter in place with the indicator condition.
        taskFilter.and(indicatorFilter);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * Unlike the overload above there is no null guard; the raw array of records for the task
     * within one area instance is returned as loaded.
     */
    public DynamicObject[] queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg, Long areaInstanceId) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaInstanceFilter = new QFilter("area", "=", areaInstanceId);
        taskFilter.and(areaInstanceFilter);
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        return indRecordDys;
    }

    /**
     * 指标实例行
     *
     * @param areaId
     * @param areaReg         区域评价规则的枚举
     * @param isCrossEvaluate
     * @return
     */
    public DynamicObject[] queryIndicatorForActEval(Long areaId, AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        // The indicator entity comes from the static map by area rule, so areaReg must be a key
        // that map holds for the final query calls to work.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // 跨节点指标过滤 id
        QFilter filter = new QFilter("instanceid", "=", areaId);
        // In cross-node evaluation a null id list is replaced by an empty one, so the id filter is
        // always added in that mode and never skipped.
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicatorIds = new ArrayList<>(10);
            if (crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        String selectProps = "";
        String selectedFields = "";
        // Area types are matched by comparing area pk ids. Attach, normal and plus-minus areas
        // each get their own field list, and any other type, including a null areaReg, falls
        // through to a query with no field list. Every branch orders rows by entryseq ascending.
        if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if (areaReg != null && AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq,evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
            // System-input rows are left out here; queryIndicatorForGen selects exactly those rows
            // with the same code, so between them the two queries split a normal area instance's
            // indicators.
            filter.and("evalmode", "!=", EvalModeEnum.SYS_INPUT.getCode());
            return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
        } else if (areaReg != null && AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            selectedFields = "id,realfinishdate,qualityres,finishdesc,indctrname,iecs,entryseq";
            return indicatorEntity.query(selectedFields, new QFilter[]{filter}, orderField);
        }
        return indicatorEntity.query(new QFilter[]{filter}, orderField);
    }

    /**
     * The record entity is looked up before the null check; a null collection saves nothing.
     */
    public void saveIndicatorEvalRecord(AreaRegEnum areaReg, DynamicObjectCollection collection) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        if (collection != null) {
            indRecordEntity.save(collection);
        }
    }

    public DynamicObject[] queryAreaRecord(Long taskId, Long areaInstanceId) {
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaInsFilter = new QFilter("area", "=", areaInstanceId);
        taskFilter.and(areaInsFilter);
        new ObjGenAreaRecordEntityService().loadDynamicObject(taskFilter);
        // Always reads the general area record entity, whatever the area type, and returns only
        // record ids and entry-row ids for the task and area instance. Record ids are the form
        // deleteAreaRecordByPkID accepts.
        DynamicObject[] genAreaRecords = new ObjGenAreaRecordEntityService().query("id, entryentity.id", new QFilter[]{taskFilter});
        return genAreaRecords;
    }

    /**
     * A null or empty id list returns before any delete. Otherwise general area records are
     * removed by primary key; the variable named taskFilter actually filters on id.
     */
    public void deleteAreaRecordByPkID(List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return;
        }
        QFilter taskFilter = new QFilter("id", "in", idList);
        new ObjGenAreaRecordEntityService().deleteByFilter(new QFilter[]{taskFilter});
    }


    /**
     * Selects only the general area's system-input indicators of one instance, with no ordering,
     * as the counterpart of the normal-area branch of queryIndicatorForActEval.
     */
    public DynamicObject[] queryIndicatorForGen(Long areaId) {
        OpmcEntityService indicatorEntity = new ObjGenAreaIndicatorEntityService();
        QFilter filter = new QFilter("instanceid", "=", areaId);
        filter.and("evalmode", "=", EvalModeEnum.SYS_INPUT.getCode());
        StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,evalmode,iecs,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
        return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter});
    }

    /**
     * Null or zero ids give false without a query. The area type picks the record entity:
     * plus-minus goes to add/sub records, normal indicator to general records, attach to attach
     * records. Calling equals on the constant makes a null or unknown type id yield false rather
     * than an exception.
     */
    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        // 如果是参数无效
        if (taskId == null || taskId == 0L || areaId == null || areaId == 0L) {
            return false;
        }
        OpmcEntityService opmcEntityService = null;
        // 按区域类型选择区域记录实体
        if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjAddSubAreaRecordEntityService();
        } else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjGenAreaRecordEntityService();
        } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjAttachAreaRecordEntityService();
        }
        if (opmcEntityService != null) {
            QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
            QFilter areaFilter = new QFilter("area", "=", areaId);
            deleteFilter.and(areaFilter);
            return opmcEntityService.isExists(new QFilter[]{deleteFilter});
        }
        return false;
    }

    /**
     * Uses the same type-to-entity mapping as isExistsAreaRecordByTaskAndAreaId and
     * saveAreaRecord, so the three must change together. Invalid ids or an unknown type silently
     * delete nothing.
     */
    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        // 如果是参数无效
        if (taskId == null || taskId == 0L || areaId == null || areaId == 0L) {
            return;
        }
        OpmcEntityService opmcEntityService = null;
        // 按区域类型选择区域记录实体
        if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjAddSubAreaRecordEntityService();
        } else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjGenAreaRecordEntityService();
        } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjAttachAreaRecordEntityService();
        }
        if (opmcEntityService != null) {
            QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
            QFilter areaFilter = new QFilter("area", "=", areaId);
            deleteFilter.and(areaFilter);
            opmcEntityService.deleteByFilter(new QFilter[]{deleteFilter});
        }
    }

    /**
     * The summary area record is keyed only by task; null or zero ids answer false without a
     * query.
     */
    public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
        // 如果是参数无效
        if (taskId == null || taskId == 0L) {
            return false;
        }
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        return new ObjSumAreaRecordEntityService().isExists(new QFilter[]{deleteFilter});
    }


    /**
     * Removes every summary area record of the task; null or zero ids leave data untouched.
     */
    public void deleteSumAreaRecordByTaskId(Long taskId) {
        // 如果是参数无效
        if (taskId == null || taskId == 0L) {
            return;
        }
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        new ObjSumAreaRecordEntityService().deleteByFilter(new QFilter[]{deleteFilter});
    }

    /**
     * A null record is ignored rather than passed to the entity service.
     */
    public void saveSumAreaRecord(DynamicObject sumRecordDy) {
        if (sumRecordDy == null) {
            return;
        }
        new ObjSumAreaRecordEntityService().saveOne(sumRecordDy);
    }

    /**
     * Despite the method name, deletion goes through the general area record entity, matching on
     * task and area; null or zero ids delete nothing.
     */
    public void deleteAddSubAreaRecordByTaskAndAreaId(Long taskId, Long areaId) {
        // 如果是参数无效
        if (taskId == null || taskId == 0L || areaId == null || areaId == 0L) {
            return;
        }
        QFilter deleteFilter = new QFilter("flowrutask", "=", taskId);
        QFilter areaFilter = new QFilter("area", "=", areaId);
        deleteFilter.and(areaFilter);
        new ObjGenAreaRecordEntityService().deleteByFilter(new QFilter[]{deleteFilter});
    }


    /**
     * No id validation here; a null record or an area type outside the three known ones saves
     * nothing.
     */
    public void saveAreaRecord(DynamicObject areaRecord, Long areaTypeId) {
        OpmcEntityService opmcEntityService = null;
        // 按区域类型选择区域记录实体
        if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjAddSubAreaRecordEntityService();
        } else if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjGenAreaRecordEntityService();
        } else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaTypeId)) {
            opmcEntityService = new ObjAttachAreaRecordEntityService();
        }
        if (opmcEntityService != null && areaRecord != null) {
            opmcEntityService.saveOne(areaRecord);
        }
    }

    /**
     * 查询指标历史评价记录
     *
     * @param indicatorIds
     * @return
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum areaReg) {
        // Gathers records from every task whose status is PROCESSED, not just one task. Rows are
        // sorted by node index, then role id, then modify time, and grouping by indicator keeps
        // that order inside each list. Indicators with no record are absent from the map rather
        // than mapped to an empty list.
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        DynamicObject[] indRecordDys = indRecordEntity.query("id,indicator,flowrunode,flowrunode.iscrossnode,flowrurole,evaldesc,soe,modifier,modifytime,realfinishdate",
                new QFilter[]{taskFilter, indicatorFilter}, "flowrunode.index asc, flowrurole.id asc, modifytime asc");
        return Arrays.stream(indRecordDys).collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
    }

    /**
     * 查询指标历史评价记录 按时间倒序
     * @param indicatorIds
     * @param areaReg
     * @return
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum areaReg) {
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        QFilter taskFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // Same grouping as queryIndicatorEvalRecordHis, but newest modification first. It also
        // loads the task id and the modifier's name and picture fields for display.
        DynamicObject[] indRecordDys = indRecordEntity.query("id,indicator,flowrutask.id,flowrunode,flowrunode.iscrossnode, " +
                        "flowrurole,evaldesc,soe,modifier,modifier.name,modifier.picturefield,modifytime,realfinishdate",
                new QFilter[]{taskFilter, indicatorFilter}, "modifytime desc");
        return Arrays.stream(indRecordDys).collect(Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
    }

    /**
     * Pure delegation to FlowRunSupDomainService; nothing is cached or checked here.
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        return new FlowRunSupDomainService().queryTaskWeight(taskId);
    }

    /**
     * The scheme and form lookups below take primitive ids, so callers must unbox before calling.
     */
    public DynamicObject queryExecuteScheme(long pkId) {
        return new ExecuteSchemeEntityService().queryOne(pkId);
    }

    public DynamicObject queryExecuteAssessForm(long pkId) {
        return new AssessFormEntityService().queryOne(pkId);
    }

    /**
     * The level is computed entirely by AssessFormDomainService from the form id and the score
     * passed in.
     */
    public String calculateLevel(Long assessFormId, BigDecimal ose) {
        return new AssessFormDomainService().calculateLevel(assessFormId, ose);
    }

    /**
     * Both task methods delegate to FlowRuProcDomainService; they differ only in returning the
     * task object or a boolean result.
     */
    public DynamicObject processTaskAndGetTask(Long taskId) {
        return new FlowRuProcDomainService().processTaskAndGetTask(taskId);
    }

    public boolean processTask(Long taskId) {
        return new FlowRuProcDomainService().processTask(taskId);
    }

    /**
     * 同步指标的基础信息
     *
     * @param recordEntry 指标评价记录
     * @param areaReg     区域评价规则的枚举
     */
    public void syncIndicatorInfo(DynamicObjectCollection recordEntry, AreaRegEnum areaReg, List<Long> excludeIndicatorIds) {
        // Copies values entered on evaluation records back onto their indicator rows and saves
        // them. Records are keyed by indicator.id, and duplicates keep the later record.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // key: 指标id, value: 指标评价记录
        Map<Long, DynamicObject> recordMapOfIndicator = recordEntry.stream().collect(Collectors.toMap(record -> record.getLong("indicator.id"), Function.identity(), (v1, v2) -> v2));
        // The initial value is overwritten by every branch below. Each field list names exactly
        // the fields that the matching branch of the loop copies.
        String selectFields = "qualityres, realfinishdate, finishdesc";
        // Area rules are compared by enum identity here, while queryIndicatorForActEval compares
        // pk ids.
        if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
            selectFields = "qualityres, realfinishdate, finishdesc,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
        } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
            selectFields = "realfinishdate,customfield";
        } else {
            selectFields = "qualityres, realfinishdate, finishdesc";
        }
        // keySet is a live view of the map, so removing excluded ids also drops their records. For
        // records on indicators 1, 2 and 3 with exclude [2], only indicators 1 and 3 are queried
        // and updated.
        Set<Long> indicatorIdSet = recordMapOfIndicator.keySet();
        if (excludeIndicatorIds != null) {
            indicatorIdSet.removeAll(excludeIndicatorIds);
        }
        QFilter idFilter = new QFilter("id", "in", indicatorIdSet);
        DynamicObject[] indicators = indicatorEntity.query(selectFields, new QFilter[]{idFilter});
        for (DynamicObject indicator : indicators) {
            // Queried ids come from the map's own keys, so each returned indicator finds its
            // record.
            DynamicObject record = recordMapOfIndicator.get(indicator.getLong("id"));
            if (AreaRegEnum.NORM_INDCTR_AREA == areaReg) {
                indicator.set("qualityres", record.get("qualityres"));
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("finishdesc", record.get("finishdesc"));
                indicator.set("customfiled1", record.get("customfiled1"));
                indicator.set("customfiled2",record.get("customfiled2"));
                indicator.set("customfiled3",record.get("customfiled3"));
                indicator.set("customfiled4",record.get("customfiled4"));
                indicator.set("customfiled5",record.get("customfiled5"));
            } else if (AreaRegEnum.ATTACH_AREA == areaReg) {
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("customfield", record.get("customfield"));
            } else {
                indicator.set("qualityres", record.get("qualityres"));
                indicator.set("realfinishdate", record.get("realfinishdate"));
                indicator.set("finishdesc", record.get("finishdesc"));
            }
        }
        // All updated indicators are saved in a single call after the loop.
        indicatorEntity.save(indicators);
    }


    /**
     * 判断当前流程的某个任务是否是第一个节点的第一个角色
     *
     * @param taskId
     * @return
     */
    public boolean queryIsFirstNodeAndRole(Long taskId) {
        // An unknown task is treated as first and returns true. Otherwise the task must be in the
        // first node and its role must also be the first role.
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        if (taskObj == null) {
            return true;
        }
        if (new FlowRunSupDomainService().queryIsFirstNode(taskId)) {
            long flowRuRoleId = taskObj.getLong("flowrurole.id");
            return isFirstRole(flowRuRoleId);
        }
        return false;
    }

    /**
     * Returns the workflow service's roles ranked below the given role;
     * queryIndicatorEvalRecordOfPreRoleLastTask treats an empty result as having no earlier role.
     */
    public DynamicObject[] queryLessThanRoleSortRoles(Long flowRuRoleId) {
        return new FlowRunSupDomainService().queryLessThanRoleSortRoles(flowRuRoleId);
    }

    public boolean isFirstRole(Long flowRuRoleId) {
        return new FlowRunSupDomainService().isFirstRole(flowRuRoleId);
    }

    /**
     * Forwards to queryLessThanNotCrossRoleSortRoles, whose name orders the words differently from
     * this method's.
     */
    public DynamicObject[] queryLessThanRoleSortNotCrossRoles(Long flowRuRoleId) {
        return new FlowRunSupDomainService().queryLessThanNotCrossRoleSortRoles(flowRuRoleId);
    }

    /**
     * 查询角色列表的最后一个已完成的任务id
     *
     * @param ruRoleIds
     * @return
     */
    public Long queryLastTaskIdByRoleIds(List<Long> ruRoleIds) {
        // A null or empty role list returns null without asking the workflow service; otherwise
        // the id of the task it returns, or null if none.
        if (ruRoleIds == null || ruRoleIds.isEmpty()) {
            return null;
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(ruRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");
    }


    /**
     * 获取上一个节点最后一个已完成任务id
     *
     * @param taskId
     * @return
     */
    public Long queryPreNodeLastTaskByTaskId(Long taskId) {
        // Asks for the previous node's last roles, then the last task among them; null when no
        // such task exists.
        List<Long> lastRoleIds = new FlowRunSupDomainService().queryPreNodeLastRole(taskId);
        DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(lastRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");
    }

    /**
     * 获取上一个不是跨节点的节点的最后一个已完成任务id
     *
     * @param taskId
     * @return
     */
    public Long queryPreNotCrossNodeLastTaskByTaskId(Long taskId) {
        // Same as queryPreNodeLastTaskByTaskId, but the previous node is taken while skipping
        // nodes the workflow service marks as cross nodes.
        List<Long> lastRoleIds = new FlowRunSupDomainService().queryPreNotCrossNodeLastRole(taskId);
        DynamicObject taskObj = new FlowRunSupDomainService().queryLastTaskByRoleIds(lastRoleIds);
        if (taskObj == null) {
            return null;
        }
        return taskObj.getLong("id");
    }

    /**
     * 查询上一节点最后的角色集合
     *
     * @param taskId
     * @return <触发方角色, 流入角色>
     */
    public Map<Long, Long> queryPreNodeLastRoleMap(Long taskId) {
        // Returned as given by FlowRunSupDomainService, so a null or empty map passes straight
        // through.
        Map<Long, Long> roleDefMap = new FlowRunSupDomainService().queryPreNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * 查询上一个不是跨节点的节点的最后的角色集合
     *
     * @param taskId
     * @return <触发方角色, 流入角色>
     */
    public Map<Long, Long> queryPreNotCrossNodeLastRoleMap(Long taskId) {
        // Like queryPreNodeLastRoleMap, passed through unchanged, but the node is chosen while
        // skipping cross nodes.
        Map<Long, Long> roleDefMap = new FlowRunSupDomainService().queryPreNotCrossNodeLastRoleMap(taskId);
        return roleDefMap;
    }

    /**
     * 查询上一角色最后一次任务的评价记录
     *
     * @return
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum) {
        // 如果不存在评价记录实体, 直接进行返回
        if (areaRegEnum == null) {
            // A null area rule returns a new empty map before any workflow lookup.
            return new HashMap<>(16);
        }
        DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
        // An unknown task returns the empty map created just above.
        if (taskObj == null) {
            return indEvalRecordMap;
        }
        // The current task's role is the starting point; earlier roles are those the workflow
        // service ranks below it.
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        // 查询上一个角色的最后一个已完成的任务
        DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
        // 上一个角色的已完成任务
        Long lastTaskIdOfFinish;
        // 上一个可以跨节点的角色为空的话, 取上一个节点的最后的角色
        if (roles == null || roles.length == 0) {
            // With no earlier role (null or empty), the previous node's last finished task is used
            // instead; if that too is null, the empty map stays.
            lastTaskIdOfFinish = queryPreNodeLastTaskByTaskId(taskId);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        } else {
            // 获取上一角色最大的顺序号角色列表
            List<Long> maxOverSortRoleList = getMaxOverSortRoleList(roles);
            // The list from getMaxOverSortRoleList goes to queryLastTaskIdByRoleIds, which returns
            // null for an empty list, leaving the empty map.
            lastTaskIdOfFinish = queryLastTaskIdByRoleIds(maxOverSortRoleList);
            if (lastTaskIdOfFinish != null) {
                indEvalRecordMap = queryIndicatorEvalRecord(lastTaskIdOfFinish, areaRegEnum);
            }
        }
        // Guarantees callers a non-null map even if the record lookup returned null.
        return indEvalRecordMap == null ? new HashMap<>(16) : indEvalRecordMap;
    }

}
