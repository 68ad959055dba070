/*
 * Generates interview objects for an interview activity configuration and gets their workflow
 * started. genInterobjFromActi loads the configuration and gathers the evaluation objects of its
 * linked activities. It resolves the default workflows from the configured performance workflow,
 * then builds and saves one interview object per evaluation object, with its area instances.
 * Finally it pre-instantiates process tasks for type "3" workflows and publishes them. The static
 * map of area ids to entity services is shared: it is used both to create area instances and to
 * save them in groups. Helpers also update the activity's status and count its interview objects.
 */
package kd.opmc.epa.business.domain.intactivity.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.interform.entityservice.InterFormEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.ActInsEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterInsEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.SignatureInsEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.interview.IntAreaRegEnum;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class IntActivityDomainService {

    /**
     * Filled once in the static block and only read afterwards. Keys are area registration primary
     * keys, and an area whose id is absent gets no instance.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);
    private static final Log LOGGER = LogFactory.getLog(IntActivityDomainService.class);

    static {
        AREA_INS_ENTITY_MAP.put(IntAreaRegEnum.ACTCONF.getAreaPkId(), new ActInsEntityService());
        AREA_INS_ENTITY_MAP.put(IntAreaRegEnum.INTERCONF.getAreaPkId(), new InterInsEntityService());
        AREA_INS_ENTITY_MAP.put(IntAreaRegEnum.SIGCONF.getAreaPkId(), new SignatureInsEntityService());
    }

    /**
     * Returns the instance managed by ServiceFactory rather than a new object.
     */
    public static IntActivityDomainService getInstance() {
        return ServiceFactory.getService(IntActivityDomainService.class);
    }

    public DynamicObject queryOne(Object pk) {
        return new InterviewActivityConfEntityService().queryOne(pk);
    }

    public DynamicObject[] queryIntObjectArrayById(Long[] intObjIds) {
        return new InterviewObjEntityService().loadDynamicObjectArray(intObjIds);
    }

    /**
     * Does nothing when the configuration has no linked activities. Returns early, before saving
     * anything, when the performance workflow or its flow entries cannot be loaded.
     */
    public void genInterobjFromActi(Long interActConfId) {
        DynamicObject interActConfDy = new InterviewActivityConfEntityService().loadSingle(interActConfId);
        DynamicObjectCollection activityColl = interActConfDy.getDynamicObjectCollection("activityids");
        List<Long> activityIdList = new ArrayList<>(10);
        Map<String, Long> defaultWorkFlow = new HashMap<>(16);
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
        if (activityColl != null) {
            for (DynamicObject activityDy : activityColl) {
                activityIdList.add(activityDy.getLong("fbasedataid_id"));
            }
        }
        // The same field list is used for the evaluation-object query and, split on commas, for
        // copying values onto each interview object. Every name must therefore exist on both
        // entities.
        String selectFields = "person,employee,perffilev,perffile,affiliateadminorg,empposrel,perforg";
        if (activityIdList.size() > 0) {
            DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().queryByActivityIds(selectFields, activityIdList);
            DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(interActConfDy);
            defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
            // Null comes only from missing flow entries. An empty map does not stop processing;
            // the interview objects are then saved with no interflow.
            if (defaultWorkFlow == null) {
                return;
            }
            // Interview objects are saved before the process data is built, so buildIntProcBo
            // receives persisted objects.
            DynamicObject[] intObjs = genIntObjs(evalObjs, selectFields.split(","), interActConfDy, defaultWorkFlow);

            batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(intObjs, defaultWorkFlow, interActConfDy);
            // Each batch result is published with its own task type; the pre-creation step
            // currently yields exactly one result.
            for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
            }
        }
    }

    /**
     * 调用工作流接口预生成面谈流程实例（仅流程类型为 "3" 的流程）
     */
    private List<BatchFlowTaskResultBo> preCreateEvaluationObjectProcessInstance(
            DynamicObject[] evaluationObjectArr, Map<String, Long> defaultWorkFlow, DynamicObject interActConfDy) {
        // Builds a FlowRuProcBo for every pair of workflow type and evaluation object but keeps
        // only the type "3" ones. For example, 4 objects and types {"1","3"} build 8 and keep 4.
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);

        //生成流程运行实体实例list
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        //遍历默认流程类型，收集流程运行实体实例
        for (Map.Entry<String, Long> workFlow : defaultWorkFlow.entrySet()) {
            long workFlowVid = workFlow.getValue();
            String workFlowType = workFlow.getKey();
            for (DynamicObject activityEvaluationObject : evaluationObjectArr) {
                FlowRuProcBo flowRuProcBo = EvalObjUtils.buildIntProcBo(activityEvaluationObject, workFlowVid, workFlowType, interActConfDy);
                if ("3".equals(workFlowType)) {
                    formulatFlowRuProcBoList.add(flowRuProcBo);
                }
            }
        }
        BatchFlowTaskResultBo formulateResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(formulatFlowRuProcBoList,
                TaskTypeEnum.INT_PRE_INSTANTIATION.getValue());
        // The task type is also set on the result because the publish loop reads it from there.
        formulateResultBo.setTaskType(TaskTypeEnum.INT_PRE_INSTANTIATION.getValue());
        batchFlowTaskResultBoList.add(formulateResultBo);
        return batchFlowTaskResultBoList;
    }

    /**
     * 获取默认流程
     * 返回 map
     * key     ->流程类型
     * value   ->流程id
     */
    private Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
        // Null is passed back so genInterobjFromActi can abort.
        if (flowEntryColl == null) {
            return null;
        }
        Set<Long> defaultWorkFlowIdSet = new HashSet<>(16);
        List<String> passNodeIdSet = new ArrayList<>(10);
        //每个节点只取第一个默认流程id
        for (DynamicObject tempDynObj : flowEntryColl) {
            String passNodeId = tempDynObj.getString("passnode");
            // The check already requires the interview-performance pass node, so every qualifying
            // entry shares one passnode. Only the first qualifying entry's flowvid is collected,
            // and the set holds at most one id.
            if (checkDefaultEvalAndFormulateFlow(tempDynObj) && !passNodeIdSet.contains(passNodeId)) {
                defaultWorkFlowIdSet.add(tempDynObj.getLong("flowvid"));
                passNodeIdSet.add(passNodeId);
            }
        }
        DynamicObjectCollection workFlowDynObjColl = new WorkFlowEntityService().queryOriginalCollection(
                "id,workflowtype", new QFilter("id", "in", defaultWorkFlowIdSet).toArray());
        // Collectors.toMap throws on duplicate workflowtype keys. The map is keyed by workflow
        // type, so callers look up "3" rather than an id.
        return workFlowDynObjColl.stream().collect(
                Collectors.toMap(dynObj -> dynObj.getString("workflowtype"), dynObj -> dynObj.getLong("id"))
        );
    }

    /**
     * 判断是否为默认、已启用且节点为面谈绩效的流程
     */
    private boolean checkDefaultEvalAndFormulateFlow(DynamicObject workFlowDynObjTemp) {
        // All three conditions must hold; a default flow that is disabled or on another pass node
        // is ignored.
        return workFlowDynObjTemp.getBoolean("isdefaultflow") && workFlowDynObjTemp.getBoolean("isenable")
                && workFlowDynObjTemp.getLong("passnode") == PassNodeConstants.INTERVIEW_PERFORMANCE.longValue();
    }

    /**
     * 获取该面谈方案的流程分录
     */
    private DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject interActConfDy) {
        //从面谈方案找到其中的面谈流程
        long perfWorkFlowId = interActConfDy.getLong("perfworkflow.id");
        // Reads the workflow's flowentry rows; null here makes the whole generation stop.
        DynamicObject workFlowDynObj = new PerfWorkFlowDomainService().loadSingleWorkFlow(perfWorkFlowId);
        //获取该面谈方案的流程分录
        if (workFlowDynObj != null) {
            return workFlowDynObj.getDynamicObjectCollection("flowentry");
        }
        return null;
    }

    /**
     * 根据评估对象列表生成面谈对象列表
     *
     * @param evalObjs 评估对象列表
     */
    private DynamicObject[] genIntObjs(DynamicObject[] evalObjs, String[] selectFields, DynamicObject interActConfDy,
                                       Map<String, Long> defaultWorkFlowMap) {
        // A bos_user object carrying only the current user's id serves as the creator reference on
        // every interview object. Area instances instead store the raw id.
        DynamicObject userDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        userDy.set("id", RequestContext.get().getCurrUserId());

        List<DynamicObject> intObjList = new ArrayList<>(10);

        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // May be null when no type "3" workflow was resolved; interflow is then left null.
        Long evaluatorWorkFlowId = defaultWorkFlowMap.get("3");
        Long intFormId = interActConfDy.getLong("interform.id");
        // The interview form is loaded once and shared, so every interview object gets the same
        // area layout.
        DynamicObject intFormDy = new InterFormEntityService().loadSingle(intFormId);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject intObjNew = new InterviewObjEntityService().generateEmptyDynamicObject();
            for (String field : selectFields) {
                intObjNew.set(field, evalObj.get(field));
            }
            intObjNew.set("interact", interActConfDy.get("id"));
            intObjNew.set("evalobj", evalObj.get("id"));
            intObjNew.set("interstatus", InterActStatusEnum.TO_BE.getCode());
            intObjNew.set("creator", userDy);
            intObjNew.set("interflow", evaluatorWorkFlowId);
            setAreaInstance(intObjNew, intFormDy, areaInstanceListOfAreaRegMap);
            intObjList.add(intObjNew);
        }
        // All interview objects are saved in one batch. Their area entry rows already point at
        // area instance keys assigned in initAreaInstance, so the instances can be saved
        // afterwards.
        DynamicObject[] intObjs = (DynamicObject[]) new InterviewObjEntityService().save(intObjList.toArray(new DynamicObject[0]));
        // Each area's instances from all interview objects are saved in one call through that
        // area's entity service.
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
            } else {
                LOGGER.info("Excluded areaReg {}", areaRegId);
            }
        }
        return intObjs;
    }

    /**
     * Adds one areaentity row per form area that has a registered entity service. For example,
     * with areas A (registered) and B (unregistered), only A gets a row and an instance.
     */
    private void setAreaInstance(DynamicObject intObjNew, DynamicObject intFormDy, Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {
        DynamicObjectCollection areaConfColl = intFormDy.getDynamicObjectCollection("areaconfentry");
        DynamicObjectCollection areaEntry = intObjNew.getDynamicObjectCollection("areaentity");
        for (DynamicObject assTableConf : areaConfColl) {
            // Built before the registration check; on continue the row is dropped without being
            // added.
            DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
            long areaId = assTableConf.getDynamicObject("area").getLong("id");
            areaInstanceEntryRow.set("area", areaId);
            DynamicObject areaInstance = initAreaInstance(areaId);
            if (areaInstance == null) {
                continue;
            }
            List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaId);
            // Creates the group list the first time an area id appears. With 3 evaluation objects
            // and 2 registered areas, this gives 2 lists of 3 instances each.
            if (ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10);
                areaInstanceListOfAreaRegMap.put(areaId, areaInstanceDys);
            }
            areaInstanceDys.add(areaInstance);
            // Links the entry row to the instance's primary key, which was assigned before any
            // save.
            areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
            areaEntry.add(areaInstanceEntryRow);
        }
    }

    private DynamicObject initAreaInstance(long areaId) {
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaId);
        if (!ObjectUtils.isEmpty(entity)) {
            DynamicObject areaInstance = entity.generateEmptyDynamicObject();
            areaInstance.set("creator", RequestContext.get().getCurrUserId());
            // Assigns the primary key up front so setAreaInstance can reference it before the
            // instance is persisted.
            ORM.create().setPrimaryKey(areaInstance);
            return areaInstance;
        }
        // Returning null makes setAreaInstance skip this area for the interview object.
        LOGGER.error("Excluded areaReg {}", areaId);
        return null;
    }

    /**
     * 更新面谈方案状态
     *
     * @param interActConfId 面谈方案id
     */
    public void updateIntActivityStatus(Long interActConfId) {
        // Sets status code "20" and the startup time to now on the loaded configuration.
        DynamicObject intActivityDynObj = new InterviewActivityConfEntityService().queryOne(interActConfId);
        intActivityDynObj.set("activitystatus", "20");
        intActivityDynObj.set("startuptime", new Date());
        long perfWorkFlowId = intActivityDynObj.getLong("perfworkflow.id");
        // Replaces the perfworkflow reference with the object from getSourceDynamicObject before
        // the update is written.
        DynamicObject workFlowDynObj = new PerfWorkFlowDomainService().getSourceDynamicObject(perfWorkFlowId);
        intActivityDynObj.set("perfworkflow", workFlowDynObj);
        new InterviewActivityConfEntityService().updateOne(intActivityDynObj);
    }

    /**
     * Delegates the count of interview objects for one activity id to InterviewObjEntityService.
     */
    public int countIntActObjByIntActivityIds(Long intActivityId) {
        return new InterviewObjEntityService().countByIntActivityId(intActivityId);
    }
}
