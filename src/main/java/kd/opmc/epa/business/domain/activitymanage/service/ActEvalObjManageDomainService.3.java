/*
 * Collects the evaluation-object and workflow-runtime operations behind one class. Most methods
 * create a new entity or domain service on each call and delegate to it; the others query tasks,
 * roles, nodes and evaluation objects with QFilter and reshape the rows into maps keyed by id. The
 * modify and delete methods convert task rows or cross rows into AssignHandlerParamDTO lists,
 * always with workflow type "2" and hand type 1 for modify or 2 for delete. They pass these lists
 * to the batch handler service and index the returned VOs by task id or row id. getEvalObjMap
 * builds the role-to-object map that deleteEvalPersonCross takes as input. The logger is the only
 * shared state.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;

public class ActEvalObjManageDomainService {

    /**
     * Only the two delete methods use the logger, to record their serialized batch results.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return new FlowRuSecondDomainService().batchRollbackTasks(taskIds, reason);
    }

    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        return new FlowHandlerDomainService().reminderProcess(taskIds);
    }

    public Map<Long, Boolean> pushObjTask(List<Long> ObjIds) {
        return new FlowHandlerDomainService().reminderProcessByActevalObj(ObjIds);
    }

    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        return new FlowHandlerDomainService().startProcessAfterWaiting(taskIds);
    }

    /**
     * Loads only the listed fields plus the primary key. Ids with no matching row do not appear in
     * the returned map. Filtering by primary key keeps keys unique, so toMap's duplicate-key
     * exception cannot occur here.
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        QFilter idFilter = new QFilter("id", "in", objIds);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService()
                .query("person, assessnode, nodestatus, nodeindex, formulateflowins, formulateflow", new QFilter[]{idFilter});
        return Arrays.stream(objDys).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return new FlowRuTaskEntityService().queryTaskByPks(taskIds);
    }

    /**
     * Each role key from the handler map gets the text "name(number)" for each handler, joined by
     * commas. Null handlers are skipped. index counts only appended handlers, so a skipped null
     * never leaves a leading or doubled comma. Example: handlers (A,001), null, (B,002) give
     * "A(001),B(002)". Role ids that the handler service leaves out of its map get no entry.
     */
    public Map<Long, String> queryEvaluator(List<Long> roleIds) {
        // An empty or null handler list still maps its role to an empty string, so callers can
        // tell "no handler" apart from "role not returned".
        Map<Long, String> evaluatorMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> handerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
        for (Map.Entry<Long, List<DynamicObject>> set : handerMap.entrySet()) {
            List<DynamicObject> handerList = set.getValue();
            if (ObjectUtils.isEmpty(handerList)) {
                evaluatorMap.put(set.getKey(), "");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            int index = 0;
            for (DynamicObject hander : handerList) {
                if (hander != null) {
                    if (index != 0) {
                        builder.append(",");
                    }
                    builder.append(hander.getString("name"));
                    String number = String.format("(%s)", hander.getString("number"));
                    builder.append(number);
                    index++;
                }
            }
            evaluatorMap.put(set.getKey(), builder.toString());
        }
        return evaluatorMap;
    }

    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        return new FlowHandlerDomainService().assignHandlerBeforeStartProcess(roleRuIds, evals);
    }

    /**
     * Loads the task fields that modifyEvalPerson and deleteEvalPerson read: role, process
     * evaluation object and current handler.
     */
    public DynamicObject[] queryTaskById(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        return new FlowRuTaskEntityService().query("flowrurole.flowdefrole, taskstatus, flowruproc.actevalobj, handler.name", new QFilter[]{idFilter});
    }

    /**
     * Every task gets the same single handler. evaluator must be a decimal long, or Long.parseLong
     * throws NumberFormatException before any change is sent. Each task row must have
     * flowrurole.id and flowruproc.actevalobj available. The result is keyed by task id, so two
     * returned VOs with the same task id make toMap throw IllegalStateException.
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> taskDys, String evaluator) {
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long) taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 1);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().modifyHandlerAfterStartProcess(collect);
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity()));
    }

    /**
     * Handles cross rows, which point at a runtime task through "rutask". The evaluation object is
     * not read from the row. It is looked up through the task's runtime role with getEvalObjMap,
     * so a role with no runtime record yields a null object id.
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> modifyList, String evaluator) {

        List<Long> ruRoleIds = modifyList.stream().map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        Map<Object, Long> roleToObjMap = getEvalObjMap(ruRoleIds);
        List<AssignHandlerParamDTO> collect = modifyList.stream().map(dy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setId((Long) dy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(Long.parseLong(evaluator)));
            assignHandlerDTO.setTaskId(dy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(dy.getLong("indicator"));
            assignHandlerDTO.setActevaObj(roleToObjMap.get(dy.getLong("rutask.flowrurole.id")));
            assignHandlerDTO.setHandType((short) 1);
            assignHandlerDTO.setWorkFlowType("2");

            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().modifyHandlerCrossAfterStartProcess(collect);
        // The result is keyed by the cross-row id and not the task id, because several cross rows
        // (one per indicator) can belong to the same task.
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity()));
    }

    /**
     * Returns every runtime role whose runtime node is an instance of the given node definition,
     * across all process instances.
     */
    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        QFilter qFilter = new QFilter("flowrunode.flownodedef", "=", nodeDefId);
        return new FlowRuRoleEntityService().query("id, name, flowdefrole", new QFilter[]{qFilter});
    }

    /**
     * Delegates; the selection rule for "to be formulated" objects lives in the entity service.
     */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);

    }

    /**
     * Same inputs as setEvaluatorByRoleRuId, but it calls the variant meant for processes that
     * have already started.
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        return new FlowHandlerDomainService().assignHandlerAfterStartProcess(roleRuIds, evals);
    }

    /**
     * Resolves tasks to their runtime roles first, then looks up handlers. The returned map is
     * therefore keyed by role id, not task id, and tasks that share a role fold into one entry.
     */
    public Map<Long, List<DynamicObject>> queryHandlerByTaskIds(List<Long> ruTaskIds) {
        QFilter idFilter = new QFilter("id", "in", ruTaskIds);
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowrurole.id", new QFilter[]{idFilter});
        List<Long> roleIds = Arrays.stream(taskDys).map(task -> task.getLong("flowrurole.id")).collect(Collectors.toList());
        return new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
    }

    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection assessObject) {
        new ActivityEvaluationObjectDomainService().addEvaluationObjectsWithInput(view, assessObject, activity);
    }

    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> ruRoleIds) {
        return new FlowHandlerDomainService().queryHandlerByRuleIds(ruRoleIds);
    }

    /**
     * The handler to remove is the task's own current handler.id, so each task drops exactly the
     * handler it holds now. The result is keyed by task id, like modifyEvalPerson.
     */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> taskDys) {
        List<AssignHandlerParamDTO> collect = taskDys.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setTaskId((Long) taskDy.getPkValue());
            assignHandlerDTO.setHandlerIds(Collections.singletonList(taskDy.getLong("handler.id")));
            assignHandlerDTO.setRoleId(taskDy.getLong("flowrurole.id"));
            assignHandlerDTO.setWorkFlowType("2");
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setActevaObj(taskDy.getLong("flowruproc.actevalobj"));
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().deleteHandlerAfterStartProcess(collect);
        LOG.info("delete evaluator result : {}", SerializationUtils.toJsonString(assignHandlerVOs));

        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getTaskId, Function.identity()));
    }

    /**
     * roleToObjMap must be keyed by runtime-role primary key, as getEvalObjMap returns it. A role
     * missing from it leaves the DTO's evaluation object null. Unlike modifyEvalPersonCross, the
     * role id is also set on each DTO.
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> delList, Map<Object, Long> roleToObjMap) {
        List<AssignHandlerParamDTO> collect = delList.stream().map(taskDy -> {
            AssignHandlerParamDTO assignHandlerDTO = new AssignHandlerParamDTO();
            assignHandlerDTO.setId((Long) taskDy.getPkValue());
            assignHandlerDTO.setTaskId(taskDy.getLong("rutask.id"));
            assignHandlerDTO.setIndicatorId(taskDy.getLong("indicator"));
            assignHandlerDTO.setHandType((short) 2);
            assignHandlerDTO.setWorkFlowType("2");
            long ruRoleId = taskDy.getLong("rutask.flowrurole.id");

            Long objId = roleToObjMap.get(ruRoleId);
            assignHandlerDTO.setActevaObj(objId);
            assignHandlerDTO.setRoleId(ruRoleId);
            return assignHandlerDTO;
        }).collect(Collectors.toList());
        List<AssignHandlerVO> assignHandlerVOs = new FlowHandlerBatchDomainService().deleteHandlerCrossAfterStartProcess(collect);
        LOG.info("delete evaluator cross result : {}", SerializationUtils.toJsonString(assignHandlerVOs));
        return assignHandlerVOs.stream().collect(Collectors.toMap(AssignHandlerVO::getId, Function.identity()));
    }

    /**
     * Maps each found runtime role's primary key to the evaluation object of its process. Ids with
     * no matching role are absent, and primary keys keep toMap free of duplicates.
     */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy.getLong("flowruproc.actevalobj")));
    }

    /**
     * Same lookup as getEvalObjMap, but keeps the whole role row as the value.
     */
    public Map<Object, DynamicObject> getRoleMap(List<Long> ruRoleIds) {
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(ruRoleIds);
        return Arrays.stream(ruRoles).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    /**
     * Picks the activity's objects in the target-formulating node, with status "to be formulated"
     * or "formulating", on the given formulate flow. It groups them by their current runtime node
     * and then merges groups whose nodes share a node definition. Example: nodes 11 and 12 are
     * both instances of definition 7 and hold objects [a] and [b, c], giving 7 -> [a, b, c].
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(Long flowId, Long activityId) {
        List<String> nodeStatus = Arrays.stream(
            new String[]{AssessNodeStatusEnum.TO_BE_FORMULATED.getStatus(), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()}).collect(
                Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId).and("nodestatus", "in", nodeStatus).and("assessnode", "=",
            AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()).and("formulateflow", "=", flowId);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("id, formulateflowins.currentnode", new QFilter[]{qFilter});
        // Every node id queried here comes from an object, so each returned node has a non-null
        // group in objGroupByNodeMap.
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("formulateflowins.currentnode.id")).collect(Collectors.toList());
        DynamicObject[] nodeDys = new FlowRuNodeEntityService().query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});

        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(
            Collectors.groupingBy(obj -> obj.getLong("formulateflowins.currentnode.id")));
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);

            // The first node of a definition stores its group list directly. Later nodes of the
            // same definition append into that same list, which also changes the grouping map's
            // entry.
            if (ObjectUtils.isEmpty(resultMap.get(nodeDefId))) {
                resultMap.put(nodeDefId, objListByNode);
            } else {
                List<DynamicObject> objListByNodeDef = resultMap.get(nodeDefId);
                objListByNodeDef.addAll(objListByNode);
                resultMap.put(nodeDefId, objListByNodeDef);
            }
        }

        return resultMap;
    }

    /**
     * For each evaluation object, builds a description of the roles on its current evaluation
     * node, such as "RoleA（status）,RoleB（status）". It uses full-width parentheses and a comma
     * between roles, with no comma after the last. The status text comes from mapping the
     * rolestatus code through FlowRuRoleStatusEnum.
     */
    public Map<Long, String> queryEvalObjRoleInfo(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] objList = new ActivityEvaluationObjectEntityService().query("evalflowins.currentnode", new QFilter[]{idFilter});
        List<Long> nodeIds = Arrays.stream(objList).map(obj -> obj.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        // Fetches the roles of all current nodes in one query, then groups them by node so each
        // object can find its roles in memory.
        QFilter nodeIdFilter = new QFilter("flowrunode", "in", nodeIds);
        DynamicObject[] roleDys = new FlowRuRoleEntityService().query("id, rolestatus, flowrunode, flowdefrole.rolename",
            new QFilter[]{nodeIdFilter});
        Map<Long, List<DynamicObject>> nodeDyMap = Arrays.stream(roleDys).collect(
            Collectors.groupingBy(nodeDy -> nodeDy.getLong("flowrunode.id")));
        return Arrays.stream(objList).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> {
            Long nodeId = obj.getLong("evalflowins.currentnode.id");
            List<DynamicObject> nodeDys = nodeDyMap.get(nodeId);
            StringBuilder roleInfo = new StringBuilder();
            for (int i = 0; i < nodeDys.size(); i++) {
                roleInfo.append(nodeDys.get(i).getString("flowdefrole.rolename")).append('（').append(
                    FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(nodeDys.get(i).getString("rolestatus")).getText()).append('）').append(
                    i == nodeDys.size() - 1 ? "" : ',');
            }
            return roleInfo.toString();

        }));
    }

    /**
     * One BO per evaluation object. The process flag is set when a record is in the
     * target-formulating node, by both the assessnode label id and the nodeindex, with status
     * "formulating". The distri flag is set for the same node with status "formulated". Other
     * records yield a BO with neither flag.
     */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        DynamicObject[] records = new ActivityObjRecordEntityService().queryActRecordByObjIds(objIds);
        return Arrays.stream(records).collect(Collectors.toMap(records1 -> records1.getLong("actevalobj"), records2 -> {
            ToBeFormulateActRecordBO actRecordBO = new ToBeFormulateActRecordBO();
            if (AssessNodeStatusEnum.TARGET_FORMULATING.getStatus().equals(records2.getString("nodestatus")) && Long.parseLong(
                ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId() == records2.getLong("nodeindex")) {
                actRecordBO.setProcess(true);
            } else if (AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(records2.getString("nodestatus")) && Long.parseLong(
                ProcessManageApEnum.TARGET_FORMULATING.getLabId()) == records2.getLong("assessnode")
                && AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId() == records2.getLong("nodeindex")) {
                actRecordBO.setDistri(true);
            }
            return actRecordBO;
        }, (records1, records2) -> records1.isProcess() ? records1 : records2.isDistri() ? records2 : records1));
    }


}
