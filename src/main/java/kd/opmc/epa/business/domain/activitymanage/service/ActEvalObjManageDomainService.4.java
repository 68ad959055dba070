/*
 * Builds the lists and batch requests behind managing evaluation objects inside an assessment
 * activity, with each step delegating to entity or domain services it creates on demand. It reads
 * formulation-stage flow roles into display rows and maps objects to their indicators and areas.
 * It also turns selected flow tasks into handler DTOs for batch add, modify or delete. Reset and
 * return both rewrite the object's node and status fields and null its score fields. Reset first
 * restarts each object's evaluation flow and then works only on the objects that restart returned.
 * Return keeps the current flow and recalculates the summary scores afterwards.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 测评管理 - 领域服务类
 */
public class ActEvalObjManageDomainService {

    /**
     * 初始化日志组件
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

    /**
     * 自定义区域所有字段名
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = new String[] {
            "customfield1", "customfield2", "customfield3", "customfield5",
            "customfield6", "customfield7", "customfield8", "customfield4",
            "customfield9", "customfield10"
    };

    /**
     * Returns one row per flow role of every object that has a formulation flow instance, joining
     * object, role and handler data, or an empty list when no role matches.
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData(Long activityId) {
        List<FormulatorRoleListDataBO> roleListDatas = new ArrayList<>(10);

        // 获取制定中的测评对象
        ActivityEvaluationObjectEntityService objectEntityService = new ActivityEvaluationObjectEntityService();
        // Only objects with a nonzero formulation flow instance id are kept below.
        // Collectors.toMap throws IllegalStateException if two objects share an instance id, so
        // each instance must belong to exactly one object.
        DynamicObject[] objs = objectEntityService.queryTobeFormulateObjs(activityId);

        // 筛选制定中的流程实例
        Map<Object, DynamicObject> formulateFlowInstIdMap = Arrays.stream(objs)
                .filter(obj -> obj.getLong("formulateflowins.id") != 0)
                .collect(Collectors.toMap((Function<DynamicObject, Object>) obj ->
                        obj.getLong("formulateflowins.id"), Function.identity()));

        // 获取制定中的流程角色及其处理人
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("flowruproc", "in", formulateFlowInstIdMap.keySet());
        // The id and the flowruproc, flowrunode and name paths read later are expected to come
        // back from this query. The rows returned depend on the activity and on the instance ids
        // collected above.
        String selectPro = "flowruproc, flowrunode, issethandler";
        FlowRuRoleEntityService roleEntityService = new FlowRuRoleEntityService();
        DynamicObject[] roleArr = roleEntityService.query(selectPro, new QFilter[]{filter});

        // 数据加工处理
        List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id"))
                .collect(Collectors.toList());
        // Handlers are fetched in one batch for all role ids, keyed by role id, to avoid one query
        // per role.
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                = new ActEvalObjManageApplicationService();
        Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .queryHandlerByRoleIds(roleIds);
        for (DynamicObject role : roleArr) {
            FormulatorRoleListDataBO dataBO = new FormulatorRoleListDataBO();

            // 流程实例和测评对象
            DynamicObject evalObj = formulateFlowInstIdMap.get(role.getLong("flowruproc.id"));

            // 原流程名字是 流程名+人名
            String personName = evalObj.getString("person.name");
            // The object's person name and number fill the row's name and number fields.
            dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
            dataBO.setName(personName);
            dataBO.setNumber(evalObj.getString("person.number"));

            // 流程名称
            String processName = role.getString("flowruproc.name").replace(personName, "");
            dataBO.setProcessName(processName);

            // 节点名称
            dataBO.setNodeName(role.getString("flowrunode.name"));
            // 处理人
            if (!ObjectUtils.isEmpty(roleHandlerMap)) {
                // A role with no entry in the handler map keeps a null handler field and does not
                // cause a failure.
                List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
                if (!ObjectUtils.isEmpty(roleHandleList)) {
                    // Null handlers are skipped, and each handler is rendered as name(number),
                    // joined with commas, for example two handlers give "A(001),B(002)".
                    String handler = roleHandleList.stream().filter(Objects::nonNull)
                            .map(roleHandler -> roleHandler.getString("name")
                                    + "(" + roleHandler.getString("number") + ")")
                            .collect(Collectors.joining(","));
                    dataBO.setHandle(handler);
                }
            }
            // 是否可设置处理人
            dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是",
                            "ActEvalObjManageDomainService_3", "opmc-epa-business", new Object[0])
                    : ResManager.loadKDString("否", "ActEvalObjManageDomainService_4",
                    "opmc-epa-business", new Object[0]));
            dataBO.setRole(role.getString("name"));
            // 岗位
            dataBO.setJob(evalObj.getString("empposrel.position.name"));
            // 所属行政组织
            dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
            // 所属公司
            dataBO.setBelongCom(evalObj.getString("empposrel.company.name"));

            roleListDatas.add(dataBO);
        }
        return roleListDatas;
    }


    /**
     * Delegates straight to the entity service with an id array and returns whatever objects that
     * query finds.
     */
    public DynamicObject[] queryActivityEvaluationObjectArrayById(Long[] actevalobjIds) {
        ActivityEvaluationObjectEntityService ACTIVITY_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        return ACTIVITY_ENTITY_SERVICE.queryActivityEvaluationObjectsByIds(actevalobjIds);
    }

    /**
     * 根据评估对象id查询评估对象信息
     *
     * @param evalObjIds 评估对象id集合
     * @return 评估对象信息
     */
    public DynamicObject[] queryActEvalObjByIds(List<Long> evalObjIds) {
        ActivityEvaluationObjectEntityService ACTIVITY_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        return ACTIVITY_ENTITY_SERVICE.queryActEvalObjByIds(evalObjIds);
    }

    /**
     * Builds a map of object id to a map of indicator id to area id from the cross-indicator rows.
     * Objects with no rows are absent, and a repeated indicator for one object keeps the last
     * row's area.
     */
    public Map<Long, Map<Long, Long>> queryIndicatorByObjIds(List<Long> evalObjIds) {
        ObjCrossIndicatorEntityService OBJ_CROSS_INDICATOR_ENTITY_SERVICE = new ObjCrossIndicatorEntityService();

        DynamicObject[] dys = OBJ_CROSS_INDICATOR_ENTITY_SERVICE.queryIndicatorByObjIds(evalObjIds);
        // 组装返回
        Map<Long, Map<Long, Long>> retMap = Maps.newHashMapWithExpectedSize(evalObjIds.size());
        for (DynamicObject dy : dys) {
            Long evalObjId = dy.getLong("actevalobj");
            Long indicatorId = dy.getLong("indicator");
            Long areaId = dy.getLong("area");

            // The inner map is created on the first row for an object and reused for that object's
            // later rows.
            Map<Long, Long> indicatorMap = retMap.computeIfAbsent(evalObjId, k -> new HashMap<>(16));

            indicatorMap.put(indicatorId, areaId);
        }
        return retMap;
    }

    /**
     * Builds one DTO per selected task, carrying its role, task id and object, with hand type 1.
     * All DTOs are then sent in one batch to the modify call.
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities,
                                                                Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);

        // 获取任务及其对应测评对象id
        Map<Long, Long> taskObjMap = dataEntities.stream()
                .collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowruproc.actevalobj")));

        // 获取任务及其对应角色id
        Map<Long, Long> taskRoleMap = dataEntities.stream()
                .collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id")));


        // 封装dto入参
        for (ExtendedDataEntity task : dataEntities) {
            long taskId = task.getDataEntity().getLong("id");
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            // All DTOs share the same list stored under the "handlers" key, and that list is null
            // if the key is absent.
            dto.setHandlerIds(handlerInfo.get("handlers"));
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 1);
            handlerParamDTOs.add(dto);
        }


        FlowHandlerBatchDomainService FLOW_HANDLER_SERVICE = new FlowHandlerBatchDomainService();
        return FLOW_HANDLER_SERVICE.modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * Unlike modify, this builds one DTO per distinct role, not per task, with no task id and hand
     * type 0. Two tasks of the same role therefore yield a single add request.
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities,
                                                             Map<String, List<Long>> handlerInfo) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);

        // 获取角色
        Set<Long> roleIds = dataEntities.stream().map(task -> task.getDataEntity().getLong("flowrurole.id"))
                .collect(Collectors.toSet());

        // 获取所有角色对应到测评对象信息
        Map<Long, Long> roleObjMap = new HashMap<>(16);
        // For a role that appears on several tasks, the first task encountered decides which
        // object id the role is linked to.
        dataEntities.stream().forEach(task -> {
                    long roleId = task.getDataEntity().getLong("flowrurole.id");
                    if (roleIds.contains(roleId) && !roleObjMap.containsKey(roleId)) {
                        roleObjMap.put(roleId, task.getDataEntity().getLong("flowruproc.actevalobj"));
                    }
                }
        );

        // 获取处理人
        List<Long> handlers = handlerInfo.get("handlers");

        // 封装dto入参
        for (Long roleId : roleIds) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(roleId);
            dto.setHandlerIds(handlers);
            dto.setActevaObj(roleObjMap.get(roleId));
            dto.setHandType((short) 0);
            handlerParamDTOs.add(dto);
        }


        FlowHandlerBatchDomainService FLOW_HANDLER_SERVICE = new FlowHandlerBatchDomainService();
        return FLOW_HANDLER_SERVICE.addHandlerAfterStartProcess(handlerParamDTOs);
    }

    /**
     * Delegates the lookup of a runtime node's index to the flow runtime procedure service.
     */
    public Integer getIndexByNodeId(Long nodeId) {
        FlowRuProcDomainService FLOW_RU_PROC_SERVICE = new FlowRuProcDomainService();
        return FLOW_RU_PROC_SERVICE.getIndexByRUNodeId(nodeId);
    }

    /**
     * Builds one DTO per task with hand type 2 and the given workflow type, and sets no handler
     * ids. Task ids must be unique for the two toMap calls.
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, String workFlowType) {
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        // 获取任务及其对应测评对象id
        Map<Long, Long> taskObjMap = dataEntities.stream()
                .collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowruproc.actevalobj")));

        // 获取任务及其对应角色id
        Map<Long, Long> taskRoleMap = dataEntities.stream()
                .collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                        task -> task.getDataEntity().getLong("flowrurole.id")));


        // 封装dto入参
        for (ExtendedDataEntity task : dataEntities) {
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            long taskId = task.getDataEntity().getLong("id");
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            dto.setActevaObj(taskObjMap.get(taskId));
            dto.setHandType((short) 2);
            dto.setWorkFlowType(workFlowType);
            handlerParamDTOs.add(dto);
        }
        FlowHandlerBatchDomainService FLOW_HANDLER_SERVICE = new FlowHandlerBatchDomainService();
        return FLOW_HANDLER_SERVICE.deleteHandlerAfterStartProcess(handlerParamDTOs);
    }


    /**
     * 添加被评估者
     *
     * @param addList 处理人参数集合
     * @return 处理结果
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> addList) {
        // The caller's DTOs are passed through unchanged to the batch add call, so they must
        // already carry their role, object and handler ids.
        FlowHandlerBatchDomainService FLOW_HANDLER_SERVICE = new FlowHandlerBatchDomainService();
        return FLOW_HANDLER_SERVICE.addHandlerAfterStartProcess(addList);
    }
    /**
     *  重置测评：重置流程，还原测评对象的节点及状态，并清空所有评分
     *  @param objIds 测评对象id集合
     *  @return 流程校验结果
     */
    public Map<Long, String> resetEval(List<Long> objIds) {
        // Resets the evaluation flows of the given objects first. Only objects that resetProcs
        // returned in its id map go through the data reset, with each key being an object id and
        // each value its new flow instance id.
        LOG.info("resetProcs start : {}", objIds.size());
        FlowRuSecondDomainService FLOW_RU_SPECIAL_SERVICE = new FlowRuSecondDomainService();
        FlowValidateResultBo flowValidateResultBo = FLOW_RU_SPECIAL_SERVICE.resetProcs(objIds,"2");
        Map<Long, Long> ruProcIdMap = flowValidateResultBo.getRuProcIdMap();
        LOG.info("resetProcs end : {}", ruProcIdMap.size());

        // When no flow was reset, no object, score or record data is touched, but the validation
        // map is still returned.
        if (!ruProcIdMap.isEmpty()) {
            // The object rows are rewritten before the scores and records are cleared, and this
            // step also stores each object's new flow instance id.
            resetActObjs(ruProcIdMap.keySet().toArray(), ruProcIdMap);
            deleteIndicatorScore(new ArrayList<>(ruProcIdMap.keySet()));
            deleteCustomAreaAndRecord(new ArrayList<>(ruProcIdMap.keySet()));
        }

        // The validation map from resetProcs is returned whether or not any object was actually
        // reset.
        return flowValidateResultBo.getValidateMap();


    }

    /**
     * 退回测评：重置测评对象数据，清空得分，并重新推算汇总得分
     *
     * @param objIds 测评对象id集合
     */
    public void returnEval(List<Long> objIds){
        // 1、处理绩效关联主表，即重置数据
        resetActObjs(objIds.toArray(), new HashMap<>(16));
        // 2、处理绩效指标得分表，清空所有得分
        deleteIndicatorScore(objIds);
        // 3、回退测评对象的录入数据
        deleteSont(objIds);
        // 4、重新推算绩效关联主表的汇总得分
        EvalResultCalcDomainService EVAL_RESULT_CALC_SERVICE = new EvalResultCalcDomainService();
        // Runs after the object fields and indicator scores have been cleared, so the summary
        // scores are recalculated from the emptied data.
        EVAL_RESULT_CALC_SERVICE.refreshScoreOnImportInd(objIds);

    }

    /**
     * 重置测评对象（绩效关联主表）数据：
     * 还原节点及状态，评分相关字段全部清空
     *
     * @param objIds     测评对象id集合
     * @param ruProcIdMap 测评对象id与流程实例id的映射
     */
    private void resetActObjs(Object[] objIds, Map<Long, Long> ruProcIdMap) {
        // The fields written below are set on the loaded objects and persisted in a single save at
        // the end.
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        DynamicObject[] objects = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryAllFieldsByPkValues(objIds);
        // Activity id and node index are read from the first object only, so all ids must resolve
        // to at least one object, all in the same activity.
        long activityId = objects[0].getLong("activity.id");

        // 还原节点索引
        int nodeindex = objects[0].getInt("nodeindex");
        // A zero index is replaced by the index of the activity's evaluation-process node, which
        // makes the previous-node lookup below meaningful.
        if (nodeindex == 0) {
            nodeindex = getNodeIndexByActId(activityId, NodeTabMapEnum.EVAL_PROCESS);
        }
        // The node one step before the current index becomes the target. For example, an index of
        // 3 reads the node at index 2, and on reset the object stores nodeindex 2.
        long lastNodeId = getNodeIdByActIdAndIndex(activityId, nodeindex - 1);
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId);

        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        boolean hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId,
                PassNodeConstants.SET_INDICATOR);
        boolean hasEvalNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId,
                PassNodeConstants.EVALUATE_PERF);
        // If the activity has an evaluation node but no indicator-setting node, there is no
        // earlier node to go back to. The target becomes node 0 with index 1, so a reset object
        // stores nodeindex 0.
        if (!hasIndicatorNode && hasEvalNode) {
            lastNodeId = 0L;
            nodeindex = 1;
        }

        for (DynamicObject obj : objects) {
            // A non-empty map means the reset path, which moves the object back to the previous
            // node and attaches its new flow instance. An empty map, as passed by returnEval,
            // places the object on the evaluating node at the current or derived index.
            if (!ruProcIdMap.isEmpty()) {
                Long flowInsId = ruProcIdMap.get((Long) obj.getPkValue());
                obj.set("evalflowins", flowInsId);
                obj.set("assessnode", lastNodeId);
                obj.set("nodestatus", nodeStatusEnum.getStatus());
                obj.set("nodeindex", nodeindex - 1);
            } else {
                obj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
                obj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
                obj.set("nodeindex", nodeindex);
            }
            obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // On reset, for an activity without an indicator-setting node, the status is
            // overridden to joined and the node status is blanked instead of using the values set
            // just above.
            if (!ruProcIdMap.isEmpty() && !hasIndicatorNode && hasEvalNode) {
                obj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
                obj.set("nodestatus", "");
            }
            // Completion info and every score, level and source field are nulled on both paths, so
            // later calculation starts from an empty object.
            obj.set("evalfinishtype", null);
            obj.set("completetime", null);

            obj.set(AssessScoreAbbrEnum.ATCS.getCode(), null);
            obj.set(AssessScoreAbbrEnum.ATCL.getCode(), null);

            obj.set(AssessScoreAbbrEnum.SOAT.getCode(), null);

            obj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), null);
            obj.set("soatsource", null);

            obj.set(AssessScoreAbbrEnum.SOAC.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOAC.getCode(), null);

            obj.set(AssessScoreAbbrEnum.SOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.LOP.getCode(), null);
            obj.set("sopsource", null);

            obj.set(AssessScoreAbbrEnum.FSOP.getCode(), null);
            obj.set(AssessScoreAbbrEnum.FLOP.getCode(), null);
            obj.set("fsopsource", null);

            // The current user and time are recorded as the modifier of every reset object.
            obj.set("modifier", UserServiceHelper.getCurrentUserId());
            obj.set("modifytime", new Date());
        }
        ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.save(objects);
    }

    /**
     * 清空测评对象所有指标得分
     *
     * @param actObjIds 测评对象id集合
     */
    private void deleteIndicatorScore(List<Long> actObjIds) {
        // The area instances must be loaded and cleared before their indicators, because their ids
        // are what the indicator queries below select by.
        ObjAddSubAreaInsEntityService ADD_SUB_AREA_INS_ENTITY_SERVICE = new ObjAddSubAreaInsEntityService();
        DynamicObject[] addSubAreas = ADD_SUB_AREA_INS_ENTITY_SERVICE.querySozByActObjId(actObjIds);
        // Both score fields are nulled on each add/subtract area instance.
        Arrays.stream(addSubAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        ADD_SUB_AREA_INS_ENTITY_SERVICE.save(addSubAreas);

        // General area instances are cleared the same way, and their ids feed the general
        // indicator query.
        ObjGenAreaInsEntityService GEN_AREA_INS_ENTITY_SERVICE = new ObjGenAreaInsEntityService();
        DynamicObject[] genAreas = GEN_AREA_INS_ENTITY_SERVICE.querySozByActObjId(actObjIds);
        Arrays.stream(genAreas).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOZ.getCode(), null);
            dy.set(AssessScoreAbbrEnum.CSOZ.getCode(), null);
        });
        GEN_AREA_INS_ENTITY_SERVICE.save(genAreas);

        List<Long> areaInsId = Arrays.stream(genAreas)
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        ObjGenAreaIndicatorEntityService GEN_AREA_INDICATOR_ENTITY_SERVICE = new ObjGenAreaIndicatorEntityService();
        // Indicator rows are selected by area instance id, not object id, despite the method name,
        // and three score fields are nulled on each.
        DynamicObject[] genInds = GEN_AREA_INDICATOR_ENTITY_SERVICE.queryScoreByActObjId(areaInsId);
        Arrays.stream(genInds).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        GEN_AREA_INDICATOR_ENTITY_SERVICE.save(genInds);

        // The ids of the add/subtract area instances loaded at the start select their indicator
        // rows, which are cleared the same way.
        List<Long> addSubAreaInsId = Arrays.stream(addSubAreas).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        ObjAddSubAreaIndicatorEntityService ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE = new ObjAddSubAreaIndicatorEntityService();
        DynamicObject[] addSubInd = ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE.queryScoreByActObjId(addSubAreaInsId);
        Arrays.stream(addSubInd).forEach(dy -> {
            dy.set(AssessScoreAbbrEnum.SOI.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IECS.getCode(), null);
            dy.set(AssessScoreAbbrEnum.IES.getCode(), null);
        });
        ADD_SUB_AREA_INDICATOR_ENTITY_SERVICE.save(addSubInd);
    }



    /**
     * 删除自定义区域及指标变化记录（回退为空）
     *
     * @param actObjIds 测评对象id集合
     */
    private void deleteCustomAreaAndRecord(List<Long> actObjIds) {
        // The parameter decides whether custom-area values survive a reset: only the value "1"
        // keeps them, while any other value, including null, clears them.
        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        String resetParam = perfParamConfAppService.getPerfCustomerParamConfig("RESET_WORKFLOW_NOTREPREINS");
        // 不重置预设指标修改 0:否 1:是
        if (!"1".equals(resetParam)) {
            ObjCustomAreaInsEntityService OBJ_CUSTOM_AREA_ENTITY_SERVICE = new ObjCustomAreaInsEntityService();
            DynamicObject[] customInds = OBJ_CUSTOM_AREA_ENTITY_SERVICE.queryByActObjId(actObjIds);
            // Each of the ten custom fields listed in CUSTOM_AREA_ALL_FIELDS is nulled on every
            // custom area row, and the rows are saved in one batch.
            Arrays.stream(customInds).forEach(custom ->
                    Arrays.stream(CUSTOM_AREA_ALL_FIELDS).forEach(field ->
                            custom.set(field, null)));
            OBJ_CUSTOM_AREA_ENTITY_SERVICE.save(customInds);
        }

        // 删除测评对象流转记录
        QFilter objFilter = new QFilter("actevalobj", "in", actObjIds);
        // Both deletions are limited to rows of these objects on the evaluation-process node, so
        // records from other nodes, such as formulation, are kept.
        QFilter nodeFilter = new QFilter("assessnode", "in", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD_ENTITY_SERVICE = new ActivityObjRecordEntityService();
        ACTIVITY_OBJ_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{objFilter, nodeFilter});

        // 删除指标变化记录
        ObjsetscorerecordEntityService OBJSETSCORERECORD_ENTITY_SERVICE = new ObjsetscorerecordEntityService();
        OBJSETSCORERECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{objFilter, nodeFilter});
    }


}
