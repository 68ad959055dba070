/*
 * Validates and reads the flow tasks through which a user evaluates an assessment object, and
 * submits them. checkTaskInfo and its overload check that a task exists, that the current user
 * handles it, and that its process and task status still allow work; checkTaskList runs that check
 * over several tasks. Other methods build a task's permission settings, read the anonymity setup,
 * choose edit or view mode, release the node view lock and submit the task. Each call creates
 * fresh entity and domain services, and the only shared state is the static maps filled once at
 * class load.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * Holds no instance fields, so one instance can serve every caller; the static helpers need no
 * instance at all.
 */
public class ActEvalObjDetailDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

    /**
     * Maps each area kind (normal indicator, plus/minus, attachment) to the entity service for
     * that area's indicators; it holds three entries in a table sized 16.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
    /**
     * Maps the same three area kinds to the entity services that store per-indicator evaluation
     * records; it is assigned in the static block.
     */
    private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;
    /**
     * Comma-separated select list for record queries; the dotted names read the status and handler
     * of the linked flow task in the same query.
     */
    private static final String RECORD_SELECT_PROPERTIES = "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole";
    //根据规则主键获取数据实体
    private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;

    /**
     * Property-name lists grouped by area kind; the *_ENTRYFIELDS lists name the entry-level
     * properties, whose names mostly carry an "ind" prefix mirroring the header fields.
     */
    private static String[] SYNC_FIELDS = new String[]{"initdatasource","initstatus","initbatch","ole","ose","eval","actevalobj","assessyear","assessperiod", "activity", "perforg", "creator","modifier"};
    private static String[] CUSTOM_SYNC_FIELDS = new String[]{"initdatasource","initstatus","initbatch","assessyear","assessperiod", "activity", "perforg", "actevalobj", "areaconf","creator","modifier"};
    private static String[] CUSTOM_LANG_FIELDS = new String[]{"customfield1","customfield2","customfield3","customfield5","customfield6","customfield7","customfield8"};
    private static String[] CUSTOM_ATTACH_FIELDS = new String[]{"customfield4","customfield9","customfield10"};
    private static String[] ATTACH_FIELDS =  new String[]{"initdatasource","initstatus","initbatch","assessyear","assessperiod", "activity", "perforg", "actevalobj", "area","creator","modifier"};
    private static String[] ATTACH_SYNC_ENTRYFIELDS = new String[]{"indicator", "indarea", "indassessyear", "indassessperiod","indactivity","indperforg","indactevalobj","seq","indcreator","indmodifier"};
    private static String[] ADDSUB_FIELDS =  new String[]{"initdatasource","initstatus","initbatch","ssrec","assessyear","assessperiod", "activity", "ssr","perforg", "actevalobj", "minareascore","maxareascore","area","creator","modifier"};
    private static String[] ADDSUB_SYNC_ENTRYFIELDS = new String[]{"indicator","evaldesc", "indarea", "indassessyear", "indassessperiod","indactivity","indperforg","indactevalobj","soe","seq","indcreator","indmodifier"};
    private static String[] GEN_FIELDS =  new String[]{"initdatasource","initstatus","initbatch","ssrec","assessyear","assessperiod", "activity", "ssr","perforg", "actevalobj","flowruproc", "minareascore","maxareascore","area","creator","modifier"};
    private static String[] GEN_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indassessyear", "indassessperiod","indactivity","indperforg","indactevalobj","soe","adjustval","seq","iscanedit","indcreator","indmodifier"};
    private static final String[] CUSTOM_AREA_FIELDS = new String[]{"customfield1","customfield2","customfield3","customfield5","customfield6","customfield7","customfield8"};
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = new String[]{"customfield4","customfield9","customfield10"};

    static {
        // Runs once at class load, so all three maps are complete before any method reads them,
        // and every caller shares the same service instances.
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, new ObjGenAreaIndicatorEntityService());
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, new ObjAddSubAreaIndicatorEntityService());
        AREA_INDICATOR_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, new ObjAttachAreaIndicatorEntityService());
        // 指标评价-指标记录
        IND_RECORD_ENTITY_MAP = new HashMap<>(16);
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA, new ObjGenEvalRecordEntityService());
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA, new ObjAddSubEvalRecordEntityService());
        IND_RECORD_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA, new ObjAttachEvalRecordEntityService());


        // Keys are the rule primary keys from AssessRuleConstants, so a lookup must use the rule's
        // id, not an AreaRegEnum value.
        AREA_RECORD_ENTITYSERVICE_MAP=new HashMap<>(16);
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.NORM_INDCTR_AREA_PK,new ObjGenAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.PLUS_MINUS_AREA_PK,new ObjAddSubAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.ATTACH_AREA_PK,new ObjAttachAreaRecordEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.CUSTOM_AREA_PK,new ObjCustomAreaInsEntityService());
        AREA_RECORD_ENTITYSERVICE_MAP.put(AssessRuleConstants.SUM_AREA_PK,new ObjSumAreaRecordEntityService());
    }

    /**
     * Returns the instance that ServiceFactory manages for this class.
     */
    public static ActEvalObjDetailDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjDetailDomainService.class);
    }

    /**
     * Single-row lookup by primary key that reads only the listed fields, including
     * dynamicpermission, which queryPermissionConfig also reads from the activity; whatever
     * queryOne yields when no row matches is returned unchanged.
     */
    public static DynamicObject queryActivityById(Long activityId) {
        QFilter activityFilter = new QFilter("id", "=", activityId);
        DynamicObject activityDy = new AssessActivityEntityService().queryOne("id, name, year, periodname, assessform, dynamicpermission", new QFilter[]{activityFilter});
        return activityDy;
    }

    /**
     * Returns without acting on a null or zero task id or a null handler. Otherwise it finds the
     * task's node, reads the lock held on that node's id in the "default_netctrl" group for
     * epa_actevalobj, and releases the "nodeview" lock only when the recorded user is non-zero and
     * equals the handler. For example, a lock recorded for user 1001 is released for handler 1001
     * but left in place for handler 1002.
     */
    public void releaseViewLock(Long taskId,Long handlerId) {
        if(taskId == null || taskId == 0L || handlerId == null){
            return;
        }
        Long nodeId =  new FlowRunSupDomainService().queryNodeId(taskId);
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
        if(lockInfoMap != null){
            // The lock info stores the user id as a string, so it is parsed before comparing it
            // with the Long handler id.
            long userId = Long.parseLong(lockInfoMap.get("userid"));
            if(userId != 0 && handlerId.equals(userId)){
                MutexHelper.release("epa_actevalobj", "nodeview", nodeId.toString());
            }
        }
    }

    /**
     * Keeps only permission-setting rows whose score content is ANONYMOUS and maps each row's flow
     * definition node to its score-show-area number. If two rows share a node, the later row's
     * value replaces the earlier one. An id that matches nothing gives an empty map.
     */
    public static Map<Long, String> queryAnonymity(Long procPermId) {
        Map<Long, String> anonymityMap = new HashMap<>(16);
        QFilter procPermFilter = new QFilter("id", "=", procPermId);
        procPermFilter.and(new QFilter("scopeareaentry.scorecontent.number", "=", ProcPermContentEnum.ANONYMOUS.getCode()));
        DataSet procPermDataSet = new ProcessPermsettingEntityService().queryDataSet("epa_processpermsetting", "scopeareaentry.aflowdefnode, scopeareaentry.scorecontent.number, scopeareaentry.scoreshowarea.number", new QFilter[]{procPermFilter});
        for (Row row : procPermDataSet) {
            Long aflowdefnode = row.getLong("scopeareaentry.aflowdefnode");
            String scoreContent = row.getString("scopeareaentry.scoreshowarea.number");
            anonymityMap.put(aflowdefnode, scoreContent);
        }
        procPermDataSet.close();
        return anonymityMap;
    }

    /**
     * Follows three lookups: the task gives the activity and run node; the activity gives the
     * dynamic permission setting; the run node gives its flow node definition. The permission
     * scope for that setting and definition is then queried and returned with four extra keys
     * added: flowrunodeId, flowrunodeIndex (taken from the node record), flowruroleId and
     * turnoversort.
     */
    public static Map<String, Object> queryPermissionConfig(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity, flowruproc, flowrunode, flowrunode.index,flowrurole", new QFilter[]{taskFilter});
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("executescheme, processpermsetting,dynamicpermission", new QFilter[]{activityFilter});
        QFilter flowrunodeFilter = new QFilter("id", "=", flowruTaskObj.getLong("flowrunode.id"));
        DynamicObject flowrunodeObj = new FlowRuNodeEntityService().queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
        Long procPermId = activityObj.getLong("dynamicpermission.id");
        Map<String, Object> permissionConfig = new ObjProcessPermSettingEntityService().queryProcessPermSettingScopeNew(procPermId, flowrunodeObj.getLong("flownodedef.id"));
        permissionConfig.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
        permissionConfig.put("flowrunodeIndex", flowrunodeObj.getInt("index"));
        permissionConfig.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
        permissionConfig.put("turnoversort",flowruTaskObj.getInt("flowrurole.turnoversort"));
        return permissionConfig;
    }

    /**
     * Checks run in a fixed order and the first failure is returned. A missing task, or one whose
     * handler is not the current user, gives the not-exist message. A stopped process gives a
     * message naming its status, and a deprecated process gives the invalid message. Otherwise a
     * REJECTED or EXPIRED task is invalid. Success is (TRUE, "") so callers read only the key.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }
        DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
        // Comparing the request's user with handler.id means a task id handed to anyone other than
        // its handler fails the same way as a missing task.
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        } else {
            String flowStatus = taskDy.getString("flowruproc.procstatus");
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
                return new Pair(Boolean.FALSE, ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。", "ActEvalObjDetailDomainService_1", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
            } else if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
                return new Pair(Boolean.FALSE, ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText()}));
            } else {
                // Task status is read only after both process checks pass, so a stopped process
                // reports the process status even when the task itself has expired.
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
                return taskStatus != FlowRuTaskStatusEnum.REJECTED && taskStatus != FlowRuTaskStatusEnum.EXPIRED ? new Pair(Boolean.TRUE,"") : new Pair(Boolean.FALSE, ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[]{taskStatus.getText()}));
            }
        }
    }

    /**
     * Same checks in the same order as the single-argument version; strType is placed into every
     * failure message except the not-exist one, and the stop message uses it three times.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId, String strType) {
        if (StringUtils.isEmpty(String.valueOf(taskId))) {
            return new Pair(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        }
        DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(taskDy) || userId != taskDy.getLong("handler.id")) {
            return new Pair(Boolean.FALSE, ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]));
        } else {
            String flowStatus = taskDy.getString("flowruproc.procstatus");
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
                return new Pair(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，{2}流程恢复正常后将发送通知消息给您，之后您可再{3}。", "ActEvalObjDetailDomainService_3", "opmc-epa-business", new Object[]{strType, FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(),strType,strType}));
            } else if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
                return new Pair(Boolean.FALSE, ResManager.loadKDString("{0}流程{1}，已无需{2}", "ActEvalObjDetailDomainService_4", "opmc-epa-business", new Object[]{strType,FlowRuProcStatusEnum.getFlowRuProcStatusByCode(flowStatus).getText(),strType}));
            } else {
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
                return taskStatus != FlowRuTaskStatusEnum.REJECTED && taskStatus != FlowRuTaskStatusEnum.EXPIRED ? new Pair(Boolean.TRUE,"") : new Pair(Boolean.FALSE, ResManager.loadKDString("“{0}”的任务的状态为“{1}”，不支持处理。", "ActEvalObjDetailDomainService_5", "opmc-epa-business", new Object[]{strType,taskStatus.getText()}));
            }
        }
    }


    /**
     * Runs checkTaskInfo on each id in turn. Passing ids go into "checkedTaskList" in input order,
     * and "status" is set to TRUE once any task passes; for [5, 6] where only 5 passes, the result
     * is status TRUE with checkedTaskList [5]. When nothing passes, neither key is set and
     * "errorMsg" comes from the checks below, each later match overwriting an earlier one. An
     * empty input gives an empty map.
     */
    public Map<String, Object> checkTaskList(List<Long> taskIdList) {
        Map<String, Object> result = new HashMap<>(16);
        List<Long> checkedTaskList = new ArrayList<>(10);
        List<String> errorMsgList = new ArrayList<>(10);
        for (Long taskId : taskIdList) {
            Pair<Boolean, String> checkResult = checkTaskInfo(taskId);
            if (checkResult.getKey()) {
                result.put("status", Boolean.TRUE);
                checkedTaskList.add(taskId);
            } else {
                errorMsgList.add(checkResult.getValue());
            }
        }
        if (checkedTaskList.size() > 0) {
            result.put("checkedTaskList", checkedTaskList);
        } else {
            if (errorMsgList.contains("not_exist")) {
                result.put("errorMsg", ResManager.loadKDString("任务已失效", "ActEvalObjDetailDomainService_6", "opmc-epa-business", new Object[0]));
            }
            if (errorMsgList.contains("stop")) {
                result.put("errorMsg", ResManager.loadKDString("任务已暂停", "ActEvalObjDetailDomainService_7", "opmc-epa-business", new Object[0]));
            }
            if (errorMsgList.contains("not_exist")) {
                result.put("errorMsg", ResManager.loadKDString("任务不存在", "ActEvalObjDetailDomainService_8", "opmc-epa-business", new Object[0]));
            }
        }
        return result;
    }

    /**
     * Delegates to AssessFormDomainService and adds no logic of its own.
     */
    public DynamicObject queryAssessForm(long assessFormId) {
        return new AssessFormDomainService().queryAssessForm(assessFormId);
    }

    /**
     * Only PROCESSING and WAITING tasks open for editing; every other status, finished ones
     * included, gives VIEW.
     */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        DynamicObject taskDy = new FlowRunSupDomainService().queryTaskByPk(taskId);
        FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskDy.getString("taskstatus"));
        return taskStatus != FlowRuTaskStatusEnum.PROCESSING && taskStatus != FlowRuTaskStatusEnum.WAITING ? OperationStatus.VIEW : OperationStatus.EDIT;
    }

    /**
     * Runs checkEvalTaskAndProcStatus before anything is submitted, then submits the single task.
     * The result map is keyed by the Long task id, so the string is converted again for the
     * lookup. A null map or a missing entry both count as failure. A non-numeric id makes
     * Long.parseLong throw NumberFormatException.
     */
    public boolean submitEvalTask(String taskId) {
        checkEvalTaskAndProcStatus(taskId);
        Map<Long, Boolean> resultMap = new FlowRuProcDomainService().submitTask(Collections.singletonList(Long.parseLong(taskId)));
        if (resultMap != null) {
            Boolean success = resultMap.get(Long.valueOf(taskId));
            return success != null ? success : false;
        } else {
            return false;
        }
    }
    /**
     * A blank id returns EXPIRED without any query, so callers treat it like an expired task;
     * otherwise the task's stored status code is mapped back to the enum.
     */
    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        if(HRStringUtils.isBlank(taskId)){
            return FlowRuTaskStatusEnum.EXPIRED;
        }
        DynamicObject evalTask = (new FlowRuProcDomainService()).getEvalTask(Long.parseLong(taskId));
        return FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
    }

}
