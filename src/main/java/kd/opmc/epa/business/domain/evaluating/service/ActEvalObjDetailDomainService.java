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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.collect.Maps;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.openapi.common.util.Pair;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.entity.EvalAdjustmentEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaloverall.entity.ProcessPermsettingEntityService;
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.extpoint.IEvaluateSoeLimtService;
import kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.EvaluateSoeLimtServiceImpl;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.IsUpdateSoeServiceImpl;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.IndWeightCtrlEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.evaloverall.EvalTypeEnum;
import kd.opmc.epa.common.enums.evaloverall.ProcPermContentEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.SysUserServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowPreTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.BatchTaskmapEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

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
    /**
     * Names of the fields copied one by one from each source summary-area record into its new copy
     * in genNewSumAreaRecord.
     */
    private static String[] SYNC_FIELDS = new String[]{"initdatasource","initstatus","initbatch","ole","ose","eval","actevalobj","assessyear","assessperiod", "activity", "perforg", "creator","modifier"};
    /**
     * Header fields copied from custom-area templates; the delete step reads areaconf from them.
     */
    private static String[] CUSTOM_SYNC_FIELDS = new String[]{"initdatasource","initstatus","initbatch","assessyear","assessperiod", "activity", "perforg", "actevalobj", "areaconf","creator","modifier"};
    /**
     * Language fields taken from the earlier task's custom-area record only when that record is
     * found.
     */
    private static String[] CUSTOM_LANG_FIELDS = new String[]{"customfield1","customfield2","customfield3","customfield5","customfield6","customfield7","customfield8"};
    /**
     * Multi-valued attachment fields of the custom area; each is rebuilt as a new collection of
     * copied rows.
     */
    private static String[] CUSTOM_ATTACH_FIELDS = new String[]{"customfield4","customfield9","customfield10"};
    /**
     * Header fields copied from attachment-area templates; they must supply area for the delete
     * filter.
     */
    private static String[] ATTACH_FIELDS =  new String[]{"initdatasource","initstatus","initbatch","assessyear","assessperiod", "activity", "perforg", "actevalobj", "area","creator","modifier"};
    /**
     * Entry fields copied from attachment-area template entries; completion matching needs the
     * indicator among them.
     */
    private static String[] ATTACH_SYNC_ENTRYFIELDS = new String[]{"indicator", "indarea", "indassessyear", "indassessperiod","indactivity","indperforg","indactevalobj","seq","indcreator","indmodifier"};
    /**
     * Header fields copied from plus-minus templates; they must supply area for the delete filter.
     */
    private static String[] ADDSUB_FIELDS =  new String[]{"initdatasource","initstatus","initbatch","ssrec","assessyear","assessperiod", "activity", "ssr","perforg", "actevalobj", "minareascore","maxareascore","area","creator","modifier"};
    /**
     * Entry fields copied from plus-minus template entries; completion matching needs the
     * indicator among them.
     */
    private static String[] ADDSUB_SYNC_ENTRYFIELDS = new String[]{"indicator","evaldesc", "indarea", "indassessyear", "indassessperiod","indactivity","indperforg","indactevalobj","soe","seq","indcreator","indmodifier"};
    /**
     * Header fields copied from normal indicator templates; they must supply area for the delete
     * filter.
     */
    private static String[] GEN_FIELDS =  new String[]{"initdatasource","initstatus","initbatch","ssrec","assessyear","assessperiod", "activity", "ssr","perforg", "actevalobj","flowruproc", "minareascore","maxareascore","area","creator","modifier"};
    /**
     * Entry fields copied from normal indicator template entries. The indicator among them feeds
     * both the id list for the cross-node lookup and the completion matching.
     */
    private static String[] GEN_SYNC_ENTRYFIELDS = new String[]{"indicator", "evaldesc", "indarea", "indassessyear", "indassessperiod","indactivity","indperforg","indactevalobj","soe","adjustval","seq","iscanedit","indcreator","indmodifier"};
    //自定义区域内需要必录的字段(标准字段)
    /**
     * Field numbers that are checked as string values: a required field from this list fails when
     * its string is empty.
     */
    private static final String[] CUSTOM_AREA_FIELDS = new String[]{"customfield1","customfield2","customfield3","customfield5","customfield6","customfield7","customfield8"};
    //自定义区域内需要必录的字段(附件)
    /**
     * Field numbers that are checked as attachment collections: a required field from this list
     * fails when its collection is null or has no rows.
     */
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
            String notExistMsg = ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0", "opmc-epa-business", new Object[0]);
            String invalidMsg = ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailDomainService_2", "opmc-epa-business", new Object[0]);
            String stopMsg = ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。", "ActEvalObjDetailDomainService_1", "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(FlowRuProcStatusEnum.STOP.getCode()).getText()});
            if (errorMsgList.contains(invalidMsg)) {
                result.put("errorMsg", ResManager.loadKDString("任务已失效", "ActEvalObjDetailDomainService_6", "opmc-epa-business", new Object[0]));
            }
            if (errorMsgList.contains(stopMsg)) {
                result.put("errorMsg", ResManager.loadKDString("任务已暂停", "ActEvalObjDetailDomainService_7", "opmc-epa-business", new Object[0]));
            }
            if (errorMsgList.contains(notExistMsg)) {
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

    /**
     * 查询评估任务状态，任务状态为已退回、已过期、已处理或未激活时返回该状态，否则返回空；空列表时返回：过期
     *
     * @param taskIds 评估任务ID列表
     * @return 任务状态
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        // An empty or null list is reported as expired rather than as "no blocking status", so
        // callers treat it the same as an expired task.
        if (taskIds == null || taskIds.isEmpty()) {
            return FlowRuTaskStatusEnum.EXPIRED;
        }
        FlowRuProcDomainService procDomainService = new FlowRuProcDomainService();
        // Tasks are scanned in the order the flow service returns them, and the first one with a
        // blocking status decides the result. For example, if the first task is processed and the
        // second is returned, PROCESSED is returned.
        DynamicObject[] evalTasks = procDomainService.getEvalTasks(taskIds);
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                if (evalTask == null) {
                    continue;
                }
                // A status code that maps to no enum value is ignored here, so that task never
                // blocks.
                FlowRuTaskStatusEnum taskStatusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                if (taskStatusEnum != null) {
                    String statusCode = taskStatusEnum.getCode();
                    // Unlike the submit checks below, this list also treats NOT_ACTIVE as
                    // blocking.
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode) ||
                            FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(statusCode)
                    ) {
                        return taskStatusEnum;
                    }
                }
            }
        }
        // Null means no task had one of the four blocking statuses, or none could be loaded.
        return null;
    }

    /**
     * 校验是否满足评估要求
     * 1、流程状态是否满足要求
     * 2、流程的任务状态是否满足要求
     *
     * @param taskId 任务ID
     */
    public void checkEvalTaskAndProcStatus(String taskId) {
        // A blank id is rejected before Long.parseLong is called. A non-blank but non-numeric id
        // still fails in parseLong with a NumberFormatException, not with this business message.
        if (HRStringUtils.isBlank(taskId)) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                    "opmc-epa-business", new Object[0]));
        }
        FlowRuProcDomainService procDomainService = new FlowRuProcDomainService();
        DynamicObject evalTask = procDomainService.getEvalTask(Long.parseLong(taskId));
        // The current request's user must be the task handler. A missing task and a task owned by
        // someone else raise the same "task not found" message.
        long userId = RequestContext.get().getCurrUserId();
        if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                    "opmc-epa-business", new Object[0]));
        } else {
            // The task status is checked before the process status, so a processed task in a
            // stopped process reports the task status.
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
            if (taskStatus != null) {
                String statusCode = taskStatus.getCode();
                // Returned, expired and processed tasks cannot be submitted. Not-active tasks and
                // unknown codes pass this check.
                if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                        FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                        FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                ) {
                    String res = ResManager.loadKDString("任务状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business",
                            new Object[]{taskStatus.getText()});
                    throw new KDBizException(res);
                }
            }
            // Process checks run only when the task links to a process. A task without one passes
            // on the task-status check alone.
            DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
            if (ruProc != null) {
                String procStatus = ruProc.getString("procstatus");
                // A stopped process gets a message saying the task will be resent once the process
                // recovers. A deprecated process gets a plain refusal. Other process states,
                // including pending, are allowed.
                if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                    // The status text is looked up again from the same code, which is known to
                    // match STOP at this point, so the lookup yields an enum value.
                    String tips = ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。", "ActEvalObjDetailDomainService_1",
                            "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                    throw new KDBizException(tips);
                } else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                    String tips = ResManager.loadKDString("评估流程的状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_10",
                            "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                    throw new KDBizException(tips);
                }
            }
        }
    }

    /**
     * 批量检查评估任务和流程状态（只要有一个任务不满足，则全部抛异常终止操作）
     * 1、流程状态是否满足要求
     * 2、流程的任务状态是否满足要求
     *
     * @param taskIdList 任务ID列表
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIdList) {
        // An empty or null id list is rejected up front with the same "task not found" message as
        // the single-task check.
        if (taskIdList == null || taskIdList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                    "opmc-epa-business", new Object[0]));
        }
        FlowRuProcDomainService procDomainService = new FlowRuProcDomainService();
        // Validation is all-or-nothing. The first failing task throws, and nothing after it is
        // checked.
        DynamicObject[] evalTasks = procDomainService.getEvalTasks(taskIdList);
        // The current user is read once and compared against every task's handler.
        long userId = RequestContext.get().getCurrUserId();

        // Only the tasks the flow service returns are checked. If it returns null, the method
        // finishes without throwing.
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                // Null slots in the returned array are skipped rather than treated as missing
                // tasks.
                if (evalTask == null) {
                    continue;
                }
                // Same ownership rule as the single-task version: each task's handler must be the
                // current user.
                if (ObjectUtils.isEmpty(evalTask) || userId != evalTask.getLong("handler.id")) {
                    throw new KDBizException(ResManager.loadKDString("任务信息不存在", "ActEvalObjDetailDomainService_0",
                            "opmc-epa-business", new Object[0]));
                } else {
                    // The same per-task status and process rules as the single-id overload are
                    // applied inside the loop.
                    FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                    if (taskStatus != null) {
                        String statusCode = taskStatus.getCode();
                        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode) ||
                                FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode) ||
                                FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)
                        ) {
                            String res = ResManager.loadKDString("任务状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_9", "opmc-epa-business",
                                    new Object[]{taskStatus.getText()});
                            throw new KDBizException(res);
                        }
                    }
                    DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
                    if (ruProc != null) {
                        String procStatus = ruProc.getString("procstatus");
                        // As in the single-task check, only STOP and DEPRECATED process states
                        // block submission here.
                        if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                            String tips = ResManager.loadKDString("评估流程的状态为“{0}”恢复正常后，评估任务将重新发送，之后您可再评估。", "ActEvalObjDetailDomainService_1",
                                    "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                            throw new KDBizException(tips);
                        } else if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                            String tips = ResManager.loadKDString("评估流程的状态为“{0}”，不支持提交。", "ActEvalObjDetailDomainService_10",
                                    "opmc-epa-business", new Object[]{FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText()});
                            throw new KDBizException(tips);
                        }
                    }
                }
            }
        }
    }

    /**
     * 批量驳回评估任务
     *
     * @param taskIds 任务ID
     */
    public FlowValidateResultBo rollBackEvalTask(List<Long> taskIds, String reason) {
        // Delegates to the flow service. The returned result object carries the outcome, and this
        // method adds no checks of its own.
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.batchRollbackTasks(taskIds, reason);
    }

    /**
     * 驳回至指定任务
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> rollbackParamBos) {
        // Each RollbackParamBo names a task and its rollback target. The flow service does the
        // whole rollback and returns its validation result.
        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
        return flowRuSecondDomainService.rollbackToSpecifiedTask(rollbackParamBos);
    }


    /**
     * 当前评估流程是否处于暂停状态
     *
     * @param taskId 评估任务ID
     * @return true：暂停中，false：其它
     */
    public boolean isEvalTaskProcStatusPending(Long taskId) {
        // A null task id or a missing process gives a null status, which never equals PENDING, so
        // the answer is false.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.PENDING.getCode().equals(procStatus);
    }

    /**
     * 当前评估流程是否处于停止状态
     *
     * @param taskId 评估任务ID
     * @return true：停止中，false：其它
     */
    public boolean isEvalTaskProcStatusStop(Long taskId) {
        // Same lookup as the pending check, compared against STOP. It is false when the status
        // cannot be found.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.STOP.getCode().equals(procStatus);
    }

    /**
     * 当前评估流程是否处于已作废状态
     *
     * @param taskId 评估任务ID
     * @return true：已作废，false：其它
     */
    public boolean isEvalTaskProcStatusDeprecated(Long taskId) {
        // Same lookup compared against DEPRECATED. A null status yields false.
        String procStatus = getTaskProcStatus(taskId);
        return FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus);
    }

    /**
     * Shared by the three status predicates. It returns the raw process status code, or null when
     * the id is null or no process is linked to the task.
     */
    private static String getTaskProcStatus(Long taskId) {
        if (taskId == null) {
            return null;
        }
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        DynamicObject procDynamicObj = flowRuProcDomainService.getTaskProcDynamicObj(taskId);
        if (procDynamicObj == null) {
            return null;
        }
        String procStatus = procDynamicObj.getString("procstatus");
        return procStatus;
    }


    /**
     * 根据评估被评估对象ID查询汇总评估记录
     *
     * @param evalObjId 被评估对象ID
     * @return 汇总评估记录
     */
    public DynamicObject[] querySumAreaEvalRecord(long evalObjId) {
        // Both filters are applied in the query: records of this evaluated object whose task is a
        // main task, not a co-task.
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        QFilter mainTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // The query passes no sort order, so the order of the returned records is not set here.
        DynamicObject[] recordDys = sumAreaRecordEntityService.query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, mainTaskFilter});
        // Status is filtered in memory after the query. Only records whose task is PROCESSED
        // survive, and an empty array results when none qualify.
        return Arrays.stream(recordDys).filter(recordDy ->
                        HRStringUtils.equals(recordDy.getString("flowrutask.taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode()))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 根据评估被评估对象ID查询汇总评估记录
     *
     * @param evalObjId 被评估对象ID
     * @return 汇总评估记录
     */
    public DynamicObject[] querySumAreaEvalRecordDesc(long evalObjId) {
        // Unlike the overload above, this keeps co-task records and records of any task status.
        QFilter evalObjFilter = new QFilter("actevalobj", "=", evalObjId);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // Records come back newest first by modifytime, so index 0 is the most recently changed
        // summary record.
        return sumAreaRecordEntityService.query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }


    /**
     * 根据被评估对象ID列表批量查询汇总评估记录
     *
     * @param actEvaObjIds 被评估对象ID列表
     * @return 汇总评估记录
     */
    public DynamicObject[] querySumAreaEvalRecordBatch(List<Long> actEvaObjIds) {
        // One query covers all listed objects. The results for different objects are mixed
        // together, ordered only by modifytime descending.
        QFilter evalObjFilter = new QFilter("actevalobj", "in", actEvaObjIds);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // Callers must group the results by the actevalobj field themselves.
        return sumAreaRecordEntityService.query(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter}, "modifytime desc");
    }

    /**
     * 根据流程任务ID查询流程任务
     *
     * @param taskId 流程任务ID
     * @return 流程任务对象
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        // A thin pass-through to the flow support service, which returns the task's record loaded
        // by primary key.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryTaskByPk(taskId);
    }

    /**
     * 根据流程任务ID集合查询流程任务
     *
     * @param taskIds 流程任务ID集合
     * @return 流程任务对象
     */
    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        // The batch form of queryTaskInfo, delegated to the same flow support service.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryTaskByPks(taskIds);
    }

    /**
     * 根据汇总配置ID查询汇总配置
     *
     * @param sumConfId 汇总配置ID
     * @return 汇总配置对象
     */
    public DynamicObject querySumConfInfoById(long sumConfId) {
        // Reads the summary configuration through the assessment form service by its primary key.
        AssessFormDomainService assessFormDomainService = new AssessFormDomainService();
        return assessFormDomainService.querySumConfigByPk(sumConfId);
    }

    /**
     * 根据节点角色查找上一个节点的任务ID
     *
     * @param taskId   当前正在评估的任务ID
     * @param confProp 上一个节点角色
     * @return 上一个节点角色的任务ID
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        // The flow support service walks back from the current task to the earlier node whose role
        // matches confProp and returns that task's id.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryLastNodeTaskByRoleProp(taskId, confProp);
    }

    /**
     * 根据被评估对象和流程任务查询汇总评估记录
     *
     * @param actEvalObjId 被评估对象ID
     * @param taskId       流程任务ID
     * @return 汇总评估记录
     */
    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId) {
        QFilter evalObjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        ObjSumAreaRecordEntityService sumAreaRecordEntityService = new ObjSumAreaRecordEntityService();
        // The filter is on both object and task, so at most one summary record is expected for
        // this pair.
        return sumAreaRecordEntityService.queryOne(
                "modifytime, ole, ose, eval, actevalobj, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
                new QFilter[]{evalObjFilter, taskFilter});
    }

    /**
     * 查询绩效等级
     *
     * @param assessFormId 评估计划ID
     * @return 绩效等级
     */
    public List<ComboItem> queryPerfLevelByRule(Long assessFormId) {
        //评估计划
        DynamicObject assessFormDy = this.queryAssessForm(assessFormId);
        // The assessment form's summary performance level is read. An id of 0 means none is set.
        long perfLevelId = assessFormDy.getLong("sumperflevel.id");
        // The list is always returned, so callers can bind it to a combo field without a null
        // check.
        List<ComboItem> comboItems = new ArrayList<>(10);
        // With no performance level configured, the dropdown is empty rather than failing on a
        // lookup of id 0.
        if (perfLevelId == 0L) {
            return comboItems;
        }
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        DynamicObject perfLevelDy = perfLevelEntityService.queryOne(perfLevelId);
        // Items follow the entry order of the level's entry collection.
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // The entry's seq is used as the combo value, and levelname as the caption. For
            // example, an entry with seq 2 and name "B" gives the caption "B" and the value "2".
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 根据流程任务查询角色
     *
     * @param taskId 流程任务ID
     * @return 角色配置
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        // Returns the node role configuration as a business object. queryNodeRoleByTask returns
        // the raw role record instead.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryNodeRoleConfigByTask(taskId);
    }


    /**
     * 根据流程任务查询角色
     *
     * @param taskId 流程任务ID
     * @return 角色配置
     */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        // The raw role record lets callers read fields that NodeRoleConfigBo does not carry.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.queryNodeRoleByTask(taskId);
    }

    /**
     * 根据评分体系ID查询评分体系
     *
     * @param scoreSystemId 评分体系ID
     * @return 评分体系
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        // Loads one scoring system by primary key through its entity service.
        ScoreSystemEntityService scoreSystemEntityService = new ScoreSystemEntityService();
        return scoreSystemEntityService.queryOne(scoreSystemId);
    }

    /**
     * 查询本次评估任务下各领域评估情况，键值：流程任务ID+领域ID
     *
     * @param taskId 流程任务ID
     * @return 领域评估记录ID
     */
    public Map<String, Object> queryAreaEvalRecord(Long taskId) {
        // A null task returns an empty map without querying.
        if (taskId == null) {
            return new HashMap<>(0);
        }
        // Results from the general, add/subtract and attachment area record entities are merged
        // into one map.
        Map<String, Object> areaRecordMap = new HashMap<>(16);
        // The merge order matters: a later putAll overwrites an equal key from an earlier one, so
        // attachment records win over add/subtract records, which win over general records.
        areaRecordMap.putAll(queryAreaRecordMap(new ObjGenAreaRecordEntityService(), taskId));
        areaRecordMap.putAll(queryAreaRecordMap(new ObjAddSubAreaRecordEntityService(), taskId));
        areaRecordMap.putAll(queryAreaRecordMap(new ObjAttachAreaRecordEntityService(), taskId));
        return areaRecordMap;
    }

    /**
     * 查询流程任务下的自定义领域实例
     *
     * @param taskId 流程任务ID
     * @return 自定义领域实例
     */
    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        // Selects the instance id and ten custom fields of the custom-area instance bound to this
        // task.
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        ObjCustomAreaInsEntityService customAreaInsService = new ObjCustomAreaInsEntityService();
        // queryOne is used, so one custom-area instance per task is expected.
        return customAreaInsService.queryOne("id, customfield1, customfield2, customfield3, customfield4, customfield5, " +
                "customfield6, customfield7, customfield8, customfield9, customfield10", new QFilter[]{taskFilter});
    }

    /**
     * 将记录储存为键值
     */
    private Map<String, Object> queryAreaRecordMap(OpmcEntityService entityService, Long taskId) {
        // Loads only the id and the area reference for every record of the given entity under this
        // task.
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        DynamicObject[] genAreaRecords = entityService.query("id, area", new QFilter[]{taskFilter});
        // The key is the task id followed directly by the area id, with no separator. For example,
        // task 12 and area 345 give "12345", which is also what task 123 and area 45 give. The
        // value is the record's primary key.
        return Arrays.stream(genAreaRecords).collect(Collectors.toMap(
                areaRecord -> String.valueOf(taskId).concat(String.valueOf(areaRecord.getLong("area.id"))),
                areaRedord -> areaRedord.getPkValue(), (v1, v2) -> v2));
    }

    /**
     * 根据领域区域查询绩效信息
     *
     * @param areaId          领域ID
     * @param areaReg         领域类型
     * @param isCrossEvaluate 是否交叉评估
     * @return 指标信息
     */
    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        // Picks the entity service holding indicators for this area type from the static map.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // Indicators are tied to an area instance through instanceid.
        QFilter filter = new QFilter("instanceid", "=", areaId);
        // In cross evaluation, only the listed indicators are returned. A null list becomes an
        // empty "in" list.
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicatorIds = new ArrayList<>(10);
            if (crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        // Indicators always come back in entry sequence order.
        String orderField = "entryseq asc";
        // Attachment areas need only the completion date and the custom field.
        if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            //附加绩效
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if (areaReg != null && (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())
                || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))) {
            //常规绩效和加减分
            StringBuilder selectPropBuild = new StringBuilder("id,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
            }
            return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter}, orderField);
        } else {
            // Any other area type loads all of the entity's fields.
            return indicatorEntity.query(new QFilter[]{filter}, orderField);
        }
    }

    /**
     * 根据领域区域查询绩效信息
     *
     * @param areaIdList        领域ID
     * @param areaReg         领域类型
     * @param isCrossEvaluate 是否交叉评估
     * @return 指标信息
     */
    public DynamicObject[] queryIndicatorByAreaIds(List<Long> areaIdList, AreaRegEnum areaReg, Boolean isCrossEvaluate, List<Long> crossIndicatorIds) {
        // The same logic as queryIndicator, but over many area instances in one query.
        OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaReg);
        // An "in" filter on instanceid replaces the single-area equality.
        QFilter filter = new QFilter("instanceid", "in", areaIdList);
        // The cross-evaluation narrowing works exactly as in the single-area version.
        if (isCrossEvaluate != null && isCrossEvaluate) {
            List<Long> indicatorIds = new ArrayList<>(10);
            if (crossIndicatorIds != null) {
                indicatorIds.addAll(crossIndicatorIds);
            }
            QFilter idFilter = new QFilter("id", "in", indicatorIds);
            filter.and(idFilter);
        }
        String orderField = "entryseq asc";
        if (areaReg != null && AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
            //附加绩效
            String selectProps = "id,realfinishdate,customfield";
            return indicatorEntity.query(selectProps, new QFilter[]{filter}, orderField);
        } else if (areaReg != null && (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())
                || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg.getAreaPkId()))) {
            //常规绩效和加减分
            StringBuilder selectPropBuild = new StringBuilder("id,instanceid,realfinishdate,qualityres,finishdesc,indctrname,iecs,evalmode");
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg.getAreaPkId())) {
                selectPropBuild.append(",evalmode,minevalscore,maxevalscore,customfiled1,customfiled2,customfiled3,customfiled4,customfiled5");
            }
            return indicatorEntity.query(selectPropBuild.toString(), new QFilter[]{filter}, orderField);
        } else {
            // For other area types, full objects are loaded, and instanceid is included in them.
            return indicatorEntity.query(new QFilter[]{filter}, orderField);
        }
    }

    /**
     * 查询绩效指标评估记录数据
     *
     * @param taskId  流程任务ID
     * @param areaReg 领域类型
     * @return 指标的评估记录
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg) {
        // Picks the entity holding indicator evaluation records for this area type.
        OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
        QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
        // Full records are loaded rather than selected fields, so every property is available to
        // the caller.
        DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});
        // The map is keyed by indicator id. If an indicator has two records under the task, the
        // later one is kept.
        return Arrays.stream(indRecordDys).collect(Collectors.toMap(
                indRecord -> indRecord.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
    }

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

	//是否跨过上一个角色的节点
	public boolean isCrossNodeOfPreRole(Long taskId){
		//当前待办
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		// With no task there is no role or node to inspect, so the answer defaults to false.
		if(taskObj == null){
			return false;
		}
		//获取关联上个角色
		Long flowRuRoleId = taskObj.getLong("flowrurole.id");
		// The roles returned for the task's flow role are taken as the preceding role candidates;
		// an empty or null result means the task belongs to the first role.
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if(roles != null && roles.length > 0){
			// Only the first non-null role decides the result; if every element is null, the loop
			// ends and the method falls through to the final false.
			for(DynamicObject role : roles){
				if(role != null){
					return role.getBoolean("iscrossrole");
				}
			}
		}else{
			//第一个角色,获取关联上个节点是否跨过
			Long procId = taskObj.getLong("flowruproc.id");//流转实例
			int index = taskObj.getInt("flowrunode.index");//节点序号
			// Node index 1 has no earlier node, so the flag is read from the task's own node
			// instead.
			if(index == 1){
				Long ruNodeId = taskObj.getLong("flowrunode.id");
				DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
				if(ruNodeDy != null){
					return ruNodeDy.getBoolean("iscrossnode");
				}
			}else{
				// Example: a task on node index 3 reads iscrossnode from the node with index 2 in
				// the same flow process instance.
				DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index - 1);
				if(ruNodeDy != null){
					return ruNodeDy.getBoolean("iscrossnode");
				}
			}
		}
		// Reached when the looked-up node is missing or every returned role is null.
		return false;
	}

	/**
	 * @param taskId
	 * @param confId
	 * @return 通过定义节点等找到当前节点的权限配置, 然后根据自定义区域的配置id找出对应配置的字段权限设置
	 */
	public Map<String, Object> queryCustomAreaPerm(Long taskId, Long confId){

		//当前待办
		QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
		// The task, activity and node lookups are used without null checks, so taskId must name an
		// existing task whose activity and node also exist.
		DynamicObject flowruTaskObj =
				new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

		//活动实例
		QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = new AssessActivityEntityService()
				.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

		//节点实例对象
		QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

		// The result has one of two shapes: the single key "areadisplayitem" mapped to false when
		// the area is hidden, or field numbers mapped to their three permission flags.
		Map<String, Object> custPermMapNew = new HashMap<>(16);
		//权限
		List<Long> defNodeIdList = new ArrayList<>(10);
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		// The defined-node id is the key into the permission config, so that only this node's
		// settings are returned.
		long defNodeId = flowrunodeObj.getLong("flownodedef.id");
		defNodeIdList.add(defNodeId);
		Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

		// The permission config is requested for just this one defined node, identified by the
		// activity's dynamic-permission id.
		DynamicPermissionConfigVO dynamicPermissions =
				dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

		//获取自定义区域配置的字段id
		List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);

		Map<Long, String> fieldNumMap = new HashMap<>(16);
		// A single "in" query turns every configured area-field id into its standard field number,
		// so the loop below needs no further queries.
		QFilter filter = new QFilter("id", QCP.in, areaFileIdList);
		DynamicObject[] fieldArr =
				new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
		if(fieldArr != null){
			for(DynamicObject fieldDy : fieldArr){
				if(fieldDy != null){
					fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
				}
			}
		}

		if(dynamicPermissions != null){
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
					dynamicPermissions.getContentAreaEntriesMap();
			if(contentAreaEntriesMap != null){
				//根据所属节点取对应权限
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
				if(contentAreaEntries != null){
					for(ContentAreaEntry areaEntry : contentAreaEntries){
						if(areaEntry == null){
							continue;
						}
						//自定义区域配置实例id
						Long areaPageInsId = areaEntry.getAreapageInsId();
						// A null confId never matches, so the method then returns an empty map.
						if(confId != null && confId.equals(areaPageInsId)){
							//区域是否显示
							Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE
									: areaEntry.getAreaDisplay();
							// A hidden area returns at once without any field permissions, since
							// its fields cannot be shown anyway.
							if(!areadisplayitem){
								custPermMapNew.put("areadisplayitem", areadisplayitem);
								return custPermMapNew;
							}else{
								List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
								if(fieldEntries != null){
									for(ContentFieldEntry fieldEntry : fieldEntries){
										if(fieldEntry == null){
											continue;
										}
										Boolean display = fieldEntry.getFieldDisplay();
										Boolean mustInput = fieldEntry.getFieldMustInput();
										Boolean fieldModify = fieldEntry.getFieldModify();
										//区域字段(实例)对应标准的number
										String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
										Map<String, Boolean> fieldMap = new HashMap<>(16);
										fieldMap.put("fielddisplayitem", display);
										fieldMap.put("fieldmustinputitem", mustInput);
										fieldMap.put("fieldmodifyitem", fieldModify);
										// If more than one entry matches the same confId, a later
										// field with the same number overwrites the earlier flags.
										custPermMapNew.put(areaFieldNumber, fieldMap);
									}
								}
							}
						}
					}
				}
			}
		}
		// Empty when no permission config, node entry or matching area exists.
		return custPermMapNew;
	}

	/**
	 * 通过定义节点等找到当前节点的权限配置, 然后根据自定义区域的配置id找出对应的区域权限配置
	 *
	 * @param taskId
	 * @param confId
	 * @return
	 */
	public ContentAreaEntry queryAreaPerm(Long taskId, Long confId){

		//当前待办
		QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
		// Resolves the permission config through the same task, activity and node chain as
		// queryCustomAreaPerm, but returns the matching area entry itself rather than a flag map.
		DynamicObject flowruTaskObj =
				new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

		//活动实例
		QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = new AssessActivityEntityService()
				.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

		//节点实例对象
		QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

		//权限
		List<Long> defNodeIdList = new ArrayList<>(10);
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		long defNodeId = flowrunodeObj.getLong("flownodedef.id");
		defNodeIdList.add(defNodeId);
		Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

		DynamicPermissionConfigVO dynamicPermissions =
				dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

		if(dynamicPermissions != null){
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
					dynamicPermissions.getContentAreaEntriesMap();
			if(contentAreaEntriesMap != null){
				//根据所属节点取对应权限
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
				if(contentAreaEntries != null){
					for(ContentAreaEntry areaEntry : contentAreaEntries){
						if(areaEntry == null){
							continue;
						}
						//自定义区域配置实例id
						Long areaPageInsId = areaEntry.getAreapageInsId();
						// The first entry whose instance id equals confId wins; a null confId or
						// no match leads to null.
						if(confId != null && confId.equals(areaPageInsId)){
							return areaEntry;
						}
					}
				}
			}
		}
		return null;
	}


	/**
	 * Batch form of queryCustomAreaPerm: it resolves the node's permission config once and
	 * returns, keyed by area-page instance id, the same two result shapes for every requested
	 * configuration id that appears among the node's entries.
	 */
	public Map<Long, Map<String, Object>> queryCustomAreaPermByTaskIdAndConfIds(Long taskId,
			List<Long> confIds){

		//当前待办
		QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
		DynamicObject flowruTaskObj =
				new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

		//活动实例
		QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = new AssessActivityEntityService()
				.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

		//节点实例对象
		QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

		//权限
		List<Long> defNodeIdList = new ArrayList<>(10);
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		long defNodeId = flowrunodeObj.getLong("flownodedef.id");
		defNodeIdList.add(defNodeId);
		Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

		DynamicPermissionConfigVO dynamicPermissions =
				dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

		//获取自定义区域配置的字段id
		Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
		// Each configuration gets its own list of field ids, built from the same permission config
		// and defined node.
		for(Long confId : confIds){
			List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
			confIdAreaFieldListMap.put(confId, areaFileIdList);
		}

		List<Long> areaFieldListSum = new ArrayList<>(16);
		// The lists are merged so that a single query can map every field id of every
		// configuration to its number.
		confIdAreaFieldListMap.forEach((confIdKey, areaFieldList) -> {
			areaFieldListSum.addAll(areaFieldList);
		});

		Map<Long, String> fieldNumMap = new HashMap<>(16);
		QFilter filter = new QFilter("id", QCP.in, areaFieldListSum);
		DynamicObject[] fieldArr =
				new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
		if(fieldArr != null){
			for(DynamicObject fieldDy : fieldArr){
				if(fieldDy != null){
					fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
				}
			}
		}

		Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);

		if(dynamicPermissions != null){
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
					dynamicPermissions.getContentAreaEntriesMap();
			if(contentAreaEntriesMap != null){
				//根据所属节点取对应权限
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
				if(contentAreaEntries != null){
					for(ContentAreaEntry areaEntry : contentAreaEntries){
						if(areaEntry == null){
							continue;
						}
						//自定义区域配置实例id
						Long areaPageInsId = areaEntry.getAreapageInsId();
						// A new map is created for each area entry, so entries never share field
						// flags.
						Map<String, Object> custPermMapNew = new HashMap<>(16);
						// Entries whose instance id is not in confIds are skipped; ids with no
						// entry are absent from the result.
						if(confIds.contains(areaPageInsId)){
							//区域是否显示
							Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE
									: areaEntry.getAreaDisplay();
							if(!areadisplayitem){
								custPermMapNew.put("areadisplayitem", areadisplayitem);
								confPermMap.put(areaPageInsId, custPermMapNew);

								// When a matching area is hidden, the method returns at once, so
								// areas after it in the node's list are absent from the result.
								return confPermMap;
							}else{
								List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
								if(fieldEntries != null){
									for(ContentFieldEntry fieldEntry : fieldEntries){
										if(fieldEntry == null){
											continue;
										}
										Boolean display = fieldEntry.getFieldDisplay();
										Boolean mustInput = fieldEntry.getFieldMustInput();
										Boolean fieldModify = fieldEntry.getFieldModify();
										//区域字段(实例)对应标准的number
										String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
										Map<String, Boolean> fieldMap = new HashMap<>(16);
										fieldMap.put("fielddisplayitem", display);
										fieldMap.put("fieldmustinputitem", mustInput);
										fieldMap.put("fieldmodifyitem", fieldModify);
										custPermMapNew.put(areaFieldNumber, fieldMap);
									}
								}
								// A later entry with the same instance id replaces this map.
								confPermMap.put(areaPageInsId, custPermMapNew);
							}
						}
					}
				}
			}
		}
		return confPermMap;
	}


	/**
	 * Returns one failure record per custom area that has a required field left empty; an empty
	 * list means every required field is filled or no field is required.
	 */
	public List<Map<String, Object>> checkCustomMustInput(Long taskId, DynamicObject billObj){

		List<Map<String, Object>> customValidateList = new ArrayList<>(16);
		List<Long> confIdList = new ArrayList<>(16);
		DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
		Map<Long, Integer> confIdSeqMap = new HashMap<>(16);
		// The loop index i is the area's zero-based row position in areaentry, and it is later
		// reported as the row of the error.
		for(int i = 0; i < areaEntry.size(); i++){
			Long confId = areaEntry.get(i).getLong("areaconf");
			DynamicObject areaReg = areaEntry.get(i).getDynamicObject("areareg");
			long areaRegId = areaReg.getLong("id");
			//自定义类型
			if(areaRegId == 6){
				confIdList.add(confId);
				// If two rows share a configuration id, the later row's index is kept.
				confIdSeqMap.put(confId, i);
			}
		}

		DynamicObject[] customConfigs =
				new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[]{}));
		// Collectors.toMap throws IllegalStateException if two loaded configs share an id.
		Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(
				Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

		//查询自定义区域的权限
		Map<Long, Map<String, Object>> confPermMapMap = queryCustomAreaPermByTaskIdAndConfIds(taskId, confIdList);

		//获取必录区域、字段(区域实例,以及该实例的必录字段);这里的必录字段已经和权限过滤
		Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry, confPermMapMap);

		List<Long> hasEmptyAreaList = new ArrayList<>(16);//有必填项没填的区域

		//区域实例,以及区域实例配置id
		Map<Long, Long> areaInsConfIdMap =
				areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"), dy -> dy.getLong("areaconf")));

		//必填的区域实例id
		Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
		// When no instance has a required field, no area instances are loaded.
		if(areaInsIds.size() == 0){//无字段必填
			return customValidateList;
		}
		DynamicObject[] objCustomAreaArr =
				new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIds.toArray(new Long[]{}));

		for(DynamicObject objCustomAreaDy : objCustomAreaArr){
			//必填的字段
			List<String> fieldList = areaInsIdFieldMustIn.get(objCustomAreaDy.getLong("id"));
			for(String field : fieldList){
				// A standard field fails when its string value is empty according to
				// HRStringUtils.isEmpty.
				if(Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)
						&& HRStringUtils.isEmpty(objCustomAreaDy.getString(field))){
					hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
					//已经知道该实例属于名单,跳出该实例的字段
					break;
				}
				// An attachment field fails when its collection is null or has no rows.
				if(Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)){//附件
					DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
					if(attachColl == null || attachColl.size() == 0){
						hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
						//已经知道该实例属于名单,跳出该实例的字段
						break;
					}
				}
			}
		}

		// An area is reported once for each instance that failed, so two failing instances with
		// the same configuration produce two records.
		for(Long confIdEmp : hasEmptyAreaList){
			Map<String, Object> validateInfo = new HashMap<>(16);
			DynamicObject confDy = idConfDyMap.get(confIdEmp);
			String areaName = confDy.getString("areacustname");
			String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。",
					"ActEvalObjDetailDomainService_14", "opmc-epa-business", areaName);
			validateInfo.put("areaname", areaName);
			validateInfo.put("success", false);
			// seq is the zero-based row recorded earlier for this configuration.
			validateInfo.put("seq", confIdSeqMap.get(confIdEmp));
			List<Map<String, Object>> errorInfoList = new ArrayList<>();
			Map<String, Object> errInfoMap = new HashMap<>();
			// The same row index fills the entity, row and sub-row positions, since each custom
			// area occupies one areaentry row.
			errInfoMap.put("dataEntityIndex", confIdSeqMap.get(confIdEmp));
			errInfoMap.put("rowIndex", confIdSeqMap.get(confIdEmp));
			errInfoMap.put("subRowIndex", confIdSeqMap.get(confIdEmp));
			errInfoMap.put("message", msg);
			// Failures are reported at the Warning level, both as level and as errorLevel.
			errInfoMap.put("level", "Warning");
			errInfoMap.put("errorLevel", "Warning");
			errorInfoList.add(errInfoMap);
			validateInfo.put("errorInfo", errorInfoList);
			customValidateList.add(validateInfo);
		}
		return customValidateList;
	}

	/**
	 * taskDys是要检查的任务，ObjDys是被评估对象动态对象，taskIdObjIdMap是任务id与被评估对象id的映射
	 * 返回值taskIdErrorMsgMap存放的是任务id与必填项未填写的错误信息的映射
	 *
	 * @param taskDys        任务
	 * @param ObjDys         被评估对象
	 * @param taskIdObjIdMap 任务id与被评估对象id的映射
	 * @return 任务id与错误信息的映射
	 */
	public Map<Long, String> queryTaskIdMustInMsgMap(DynamicObject[] taskDys, DynamicObject[] ObjDys, Map<Long, Long> taskIdObjIdMap) {
		// With no evaluated objects there is nothing to check, so every task counts as valid; an
		// empty map means no errors.
		if (ObjDys.length == 0) {
			return new HashMap<>();
		}
		// confIdList保存的是第一个被评估对象中自定义项区域（areareg为6）的区域配置id
		List<Long> confIdList = new ArrayList<>(16);
		// Only the first object's area entries are used to collect config ids, so all objects in
		// one call are assumed to share the same area layout.
		DynamicObjectCollection areaEntry0 = ObjDys[0].getDynamicObjectCollection("areaentry");
		for (int i = 0; i < areaEntry0.size(); i++) {
			Long confId = ((DynamicObject) areaEntry0.get(i)).getLong("areaconf");
			DynamicObject areaReg = ((DynamicObject) areaEntry0.get(i)).getDynamicObject("areareg");
			long areaRegId = areaReg.getLong("id");
			// Only area entries whose areareg id is 6 are collected; other areas are never checked
			// here.
			if (areaRegId == 6) {
				confIdList.add(confId);
			}
		}
		// Task order here drives the order of every later loop; a task id listed twice is
		// processed again and overwrites its own map entries.
		List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
		// taskIdPermMap保存的是整体动态权限每个任务、每个区域、每个字段的动态权限
		Map<Long, Object> taskIdPermMap = queryTaskIdCustomAreaPermMap(taskIdList, confIdList);

		// 通过区域配置id获取自定义区域配置
		DynamicObject[] customConfigs = new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[0]));
		// Collectors.toMap throws on a duplicate key, so config and object ids must be unique in
		// the loaded arrays.
		Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

		// idObjMap：id，被评估对象
		Map<Long, DynamicObject> idObjMap = Arrays.stream(ObjDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
		// taskIdAreaInsIdFieldMustInMap保存的是每个任务动态权限中必填字段的情况
		Map<Long, Map<Long, List<String>>> taskIdAreaInsIdFieldMustInMap = new HashMap<>(16);
		Map<Long, Map<Long, Long>> taskIdAreaInsConfIdMap = new HashMap<>(16);
		Map<Long, Set<Long>> taskIdAreaInsIdsMap = new HashMap<>(16);
		for (Long taskId : taskIdList) {
			// Precondition: every task must map through taskIdObjIdMap to an object in ObjDys;
			// otherwise objDy is null and the next line fails.
			DynamicObject objDy = idObjMap.get(taskIdObjIdMap.get(taskId));
			DynamicObjectCollection areaEntry = objDy.getDynamicObjectCollection("areaentry");
			Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry,
					(Map<Long, Map<String, Object>>) taskIdPermMap.get(taskId));
			taskIdAreaInsIdFieldMustInMap.put(taskId, areaInsIdFieldMustIn);
			// Maps area instance to area config so that a failing instance can later be reported
			// by its config name. A repeated areains in one object's entries makes toMap throw.
			Map<Long, Long> areaInsConfIdMap = areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"), dy -> dy.getLong("areaconf")));
			// Only instances with at least one required field become keys, so areas with nothing
			// required are never loaded or checked.
			Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
			taskIdAreaInsConfIdMap.put(taskId, areaInsConfIdMap);
			taskIdAreaInsIdsMap.put(taskId, areaInsIds);
		}

		// Instance ids from all tasks are merged so that the custom areas load in a single query
		// rather than once per task.
		Set<Long> areaInsIdAll = new HashSet<>(16);
		taskIdAreaInsIdsMap.forEach((taskId, areaInsIds) -> {
			areaInsIdAll.addAll(areaInsIds);
		});
		DynamicObject[] objCustomAreaArr = new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIdAll.toArray(new Long[0]));
		Map<Long, DynamicObject> idObjCustomAreaMap = Arrays.stream(objCustomAreaArr).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
		Map<Long, List<DynamicObject>> taskIdObjCustomAreaList = new HashMap<>(16);
		// Each task gets its own list of loaded areas. Task ids are map keys, so the append branch
		// only runs if a list already exists; normally a new list is created.
		taskIdAreaInsIdsMap.forEach((taskId, areaInsIds) -> {
			List<DynamicObject> objCustomAreaList = taskIdObjCustomAreaList.get(taskId);
			if (objCustomAreaList != null) {
				for (Long areaInsId : areaInsIds) {
					objCustomAreaList.add(idObjCustomAreaMap.get(areaInsId));
				}
			} else {
				List<DynamicObject> objCustomAreaListNew = new ArrayList<>(16);
				for (Long areaInsId : areaInsIds) {
					objCustomAreaListNew.add(idObjCustomAreaMap.get(areaInsId));
				}
				taskIdObjCustomAreaList.put(taskId, objCustomAreaListNew);
			}

		});

		Map<Long, String> taskIdErrorMsgMap = new HashMap<>(16);
		for (Long taskId : taskIdList) {
			// Collects the config ids of failing areas for this task; each area is added at most
			// once because of the breaks below.
			List<Long> hasEmptyAreaList = new ArrayList<>();
			List<DynamicObject> objCustomAreaDyList = taskIdObjCustomAreaList.get(taskId);
			for (DynamicObject objCustomAreaDy : objCustomAreaDyList) {
				// Never null: the areas in this list were taken from the keys of the same must-in
				// map.
				List<String> fieldList = taskIdAreaInsIdFieldMustInMap.get(taskId).get(objCustomAreaDy.getLong("id"));
				for (String field : fieldList) {
					// A field from the text list fails when its value is empty; the first failing
					// field marks the whole area, and the remaining fields are skipped.
					if (Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)
							&& HRStringUtils.isEmpty(objCustomAreaDy.getString(field))) {
						hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
						break;
					}
					// A field from the attachment list fails on a null or empty collection. A
					// field that is in neither list is never checked.
					if (Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)) {
						DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
						if (attachColl == null || attachColl.size() == 0) {
							hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
							break;
						}
					}
				}
			}
			// Builds one message line per failing area. For areas A and B the text is
			// "msgA\nmsgB\n"; the substring below removes the trailing newline, so no error is
			// stored when no area fails.
			StringBuilder strB = new StringBuilder();
			for (Long confIdEmp : hasEmptyAreaList) {
				DynamicObject confDy = idConfDyMap.get(confIdEmp);
				String areaName = confDy.getString("areacustname");
				String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。", "ActEvalObjDetailDomainService_14", "opmc-epa-business", new Object[]{areaName});
				strB.append(msg);
				strB.append("\n");
			}
			if (strB.length() > 1) {
				String errMsg = strB.substring(0, strB.length() - 1);
				taskIdErrorMsgMap.put(taskId, errMsg);
			}
		}
		return taskIdErrorMsgMap;
	}

	/**
	 * areaEntry 被评估对象的分录
	 * confPermMapMap 该任务下权限
	 *
	 * @return 自定义项的必填字段
	 */
	private Map<Long, List<String>> getAreaInsIdFieldMustIn(DynamicObjectCollection areaEntry, Map<Long, Map<String, Object>> confPermMapMap) {
		// The result maps area instance id to the field numbers required in it; only areareg 6
		// entries with a permission map for their config are used.
		Map<Long, List<String>> areaInsIdFieldMustIn = new HashMap<>(16);
		for (int i = 0; i < areaEntry.size(); i++) {
			Long confId = ((DynamicObject) areaEntry.get(i)).getLong("areaconf");
			Long areaInsId = ((DynamicObject) areaEntry.get(i)).getLong("areains");
			DynamicObject areaReg = ((DynamicObject) areaEntry.get(i)).getDynamicObject("areareg");
			long areaRegId = areaReg.getLong("id");
			if (areaRegId == 6) {
				Map<String, Object> confPermMap = confPermMapMap.get(confId);
				if (confPermMap != null) {
					// Entries that are not maps, such as an "areadisplayitem" flag, are skipped,
					// so a hidden area yields no required fields.
					confPermMap.forEach((field, permMap) -> {
						if (permMap instanceof Map) {
							Map<String, Boolean> fieldPermMap = (Map<String, Boolean>) permMap;
							Boolean mustBool = fieldPermMap.get("fieldmustinputitem");
							// The must-input flag is unboxed here, so each field permission map
							// must hold a non-null fieldmustinputitem.
							if (mustBool) {
								List<String> fieldList = areaInsIdFieldMustIn.get(areaInsId);
								if (fieldList != null) {
									fieldList.add(field);
								} else {
									List<String> fieldListNew = new ArrayList<>(16);
									fieldListNew.add(field);
									areaInsIdFieldMustIn.put(areaInsId, fieldListNew);
								}
							}
						}
					});
				}
			}
		}
		return areaInsIdFieldMustIn;
	}


	/**
	 * 返回值：key：任务id，value：confPermMap
	 * confPermMap：key：区域实例id，value：字段number与fieldPermMap的映射
	 * fieldPermMap: 字段权限map：key：fielddisplayitem,fieldmustinputitem,fieldmodifyitem  value：boolean
	 *
	 * @param taskIds 任务id集合
	 * @param confIds 自定义区域实例id
	 * @return 动态权限
	 */
	private Map<Long, Object> queryTaskIdCustomAreaPermMap(List<Long> taskIds, List<Long> confIds) {
		// Result per task: a map from config id to field number to its display, must-input and
		// modify flags. The lookups run in a chain: task to activity and run node, activity to
		// permission id, run node to node definition.
		QFilter taskFilter = new QFilter("id", "in", taskIds);
		DynamicObject[] flowruTaskObj = new FlowRuTaskEntityService().query("activity, flowrunode", new QFilter[]{taskFilter});
		Map<Long, Long> taskIdActivityIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("activity")));
		List<Long> activityIds = Arrays.stream(flowruTaskObj).map(dy -> dy.getLong("activity")).collect(Collectors.toList());
		QFilter activityFilter = new QFilter("id", "in", activityIds);
		DynamicObject[] activityObj = new AssessActivityEntityService().query("executescheme, dynamicpermission", new QFilter[]{activityFilter});
		List<Long> ruNodeIds = Arrays.stream(flowruTaskObj).map(dy -> dy.getLong("flowrunode.id")).collect(Collectors.toList());
		Map<Long, Long> taskIdRuNodeIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowrunode.id")));
		QFilter flowrunodeFilter = new QFilter("id", "in", ruNodeIds);
		DynamicObject[] flowrunodeObj = new FlowRuNodeEntityService().query("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
		Map<Long, Long> ruNodeIdDefIdMap = Arrays.stream(flowrunodeObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flownodedef.id")));
		// Collectors.toMap rejects null values, so every activity is expected to carry a dynamic
		// permission and every run node a node definition.
		Map<Long, Long> actIdPermissionIdMap = Arrays.stream(activityObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("dynamicpermission.id")));
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		Map<Long, Object> taskIdPermMapMap = new HashMap<>(16);
		for (Long taskId : taskIds) {
			Long actId = taskIdActivityIdMap.get(taskId);
			Long permissionId = actIdPermissionIdMap.get(actId);
			Long ruNodeId = taskIdRuNodeIdMap.get(taskId);
			Long defNodeId = ruNodeIdDefIdMap.get(ruNodeId);
			List<Long> defNodeIdList = new ArrayList<>(10);
			defNodeIdList.add(defNodeId);
			// Permissions are requested for the task's one node definition only, and then read
			// from the entries stored under that same node id.
			DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permissionId, defNodeIdList);

			// Gathers the area-field ids of all requested configs so that their numbers can be
			// resolved in one query per task.
			Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
			for (Long confId : confIds) {
				List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
				confIdAreaFieldListMap.put(confId, areaFileIdList);
			}
			List<Long> areaFieldListSum = new ArrayList<>(16);
			confIdAreaFieldListMap.forEach((confIdKey, areaFieldList) -> {
				areaFieldListSum.addAll(areaFieldList);
			});
			Map<Long, String> fieldNumMap = new HashMap<>(16);
			QFilter filter = new QFilter("id", "in", areaFieldListSum);
			// Converts area-field ids to field numbers, because the checks and permission maps use
			// field numbers as keys.
			DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
			if (fieldArr != null) {
				for (DynamicObject fieldDy : fieldArr) {
					if (fieldDy != null) {
						fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
					}
				}
			}
			Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);

			if (dynamicPermissions != null) {
				Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();

				if (contentAreaEntriesMap != null) {
					List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);

					if (contentAreaEntries != null) {
						for (ContentAreaEntry areaEntry : contentAreaEntries) {
							if (areaEntry == null) {
								continue;
							}
							Long areaPageInsId = areaEntry.getAreapageInsId();
							Map<String, Object> custPermMapNew = new HashMap<>(16);
							// Only area entries whose page instance id is one of the requested
							// config ids are kept; other areas are ignored.
							if (confIds.contains(areaPageInsId)) {
								// A missing display flag counts as hidden. A hidden area is stored
								// with only its display flag, and the loop over this node's areas
								// stops at that point.
								Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE : areaEntry.getAreaDisplay();
								if (!areadisplayitem) {
									custPermMapNew.put("areadisplayitem", areadisplayitem);
									confPermMap.put(areaPageInsId, custPermMapNew);
									break;
								}
								List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();

								if (fieldEntries != null) {
									for (ContentFieldEntry fieldEntry : fieldEntries) {
										if (fieldEntry == null) {
											continue;
										}
										Boolean display = fieldEntry.getFieldDisplay();
										Boolean mustInput = fieldEntry.getFieldMustInput();
										Boolean fieldModify = fieldEntry.getFieldModify();
										// The field number comes from the query above; if the
										// field id did not resolve, the flags are stored under a
										// null key.
										String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
										Map<String, Boolean> fieldMap = new HashMap<>(16);
										fieldMap.put("fielddisplayitem", display);
										fieldMap.put("fieldmustinputitem", mustInput);
										fieldMap.put("fieldmodifyitem", fieldModify);
										custPermMapNew.put(areaFieldNumber, fieldMap);
									}
								}
								confPermMap.put(areaPageInsId, custPermMapNew);
							}
						}
					}
				}
			}

			// A task that has no permission config still gets an empty map, so the callers'
			// lookups return empty rather than null.
			taskIdPermMapMap.put(taskId, confPermMap);
		}
		return taskIdPermMapMap;
	}

	/**
	 * Collects the area-field ids in the entries for defNodeId whose page instance id equals
	 * confId; a null confId or null permissions give an empty list.
	 */
	private List<Long> extrectAreaFieldIds(Long confId, long defNodeId, DynamicPermissionConfigVO dynamicPermissions) {
		List<Long> areaFileIdList = new ArrayList<>(10);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();

			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);

				if (contentAreaEntries != null) {
					for (ContentAreaEntry areaEntry : contentAreaEntries) {
						if (areaEntry == null) {
							continue;
						}
						Long areapageInsId = areaEntry.getAreapageInsId();
						if (confId != null && confId.equals(areapageInsId)) {
							List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
							if (fieldEntries != null) {
								for (ContentFieldEntry fieldEntry : fieldEntries) {
									if (fieldEntry == null) {
										continue;
									}
									areaFileIdList.add(fieldEntry.getAreaFieldId());
								}
							}
						}
					}
				}
			}
		}
		return areaFileIdList;
	}

	/**
	 * Saves one summary-area record object as given; nothing is recalculated.
	 */
	public void updateSumAreaRecord(DynamicObject customAreaObj) {
		new ObjSumAreaRecordEntityService().saveOne(customAreaObj);
	}

	/**
	 * Returns the first result from the registered extension; when no extension answers, the
	 * default is true, so summary results are updated.
	 */
	public boolean isUpdateSoe() {
		// 扩展插件存在时以插件返回值为准，否则默认更新
		IsUpdateSoeServiceImpl isUpdateSoeService = new IsUpdateSoeServiceImpl();
		HRPluginProxy<IIsUpdateSoeService> proxy = HRPlugInProxyFactory.create(isUpdateSoeService, IIsUpdateSoeService.class,
				"kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService#isUpdateSoe", (PluginFilter) null);
		// callReplaceIfPresent runs the extension implementation if one is registered; the result
		// list is checked for null and empty before it is read.
		List<Boolean> booleans = proxy.callReplaceIfPresent(service -> service.isUpdateSoe());
		if (booleans != null && booleans.size() > 0) {
			return booleans.get(0);
		}
		return true;
	}

	/**
	 * Recomputes the general-area evaluation records for these tasks, then the summary areas. The
	 * general-area records are always saved, while the summary instances are saved only when
	 * isUpdateSoe allows.
	 */
	public void updateEvalRecordEvaluation(List<Long> taskIds) {
		QFilter taskFilter = new QFilter("flowrutask", "in", taskIds);
		DynamicObject[] updateEvalRecord = new ObjGenAreaRecordEntityService().query("flowrutask ,area, ssr, ssrec, actevalobj, entryentity.soe, entryentity.adjustval, entryentity.indicator",
				new QFilter[]{taskFilter});
		// Without evaluation records there is nothing to recompute, and nothing is saved.
		if (updateEvalRecord.length == 0) {
			return;
		}
		List<Long> areaInsIds = Arrays.stream(updateEvalRecord).map(item -> item.getLong("area.id")).collect(Collectors.toList());
		// 只取分录评估方式为系统录入的区域实例
		QFilter instanceId = new QFilter("id", "in", areaInsIds);
		// Keeps only area instances that have an entry whose eval mode is the system-input code;
		// the records of other areas are still saved unchanged.
		QFilter evalModeFilter =  instanceId.and(new QFilter("entryentity.evalmode", "=", EvalModeEnum.SYS_INPUT.getCode()));
		DynamicObject[] genAreaIndicator = new ObjGenAreaInsEntityService().query("areaconf, areaactivity,scoresystem, areaweight, entryentity.iecs,entryentity.weight, entryentity.evalmode",
				new QFilter[]{evalModeFilter});
		if (genAreaIndicator.length == 0) {
			return;
		}
		// The area assess forms and the area scores computed from them are passed to the total
		// score calculation that follows.
		Map<Long, DynamicObject> areaAssessFormMap = queryAreaAssessFormMap(genAreaIndicator);
		Map<Long, BigDecimal> importAreaSsr = calculateGenSsr(updateEvalRecord, genAreaIndicator, areaAssessFormMap);
		// The evaluated object is taken from the first record, so all the given tasks must belong
		// to the same evaluated object.
		Long objId = updateEvalRecord[0].getLong("actevalobj");
		Map<Long, BigDecimal> taskOseMap = queryGenNAddSubSsr(importAreaSsr, objId);

		// Reuses the task filter as an array to load the summary-area instances of the same tasks.
		DynamicObject[] updateSumAreaIn = new ObjSumAreaInsEntityService().query("ole,ose,actevalobj,activity, flowrutask", taskFilter.toArray());
		// With no summary instances, only the general-area records are saved, and the extension
		// check is skipped.
		if (updateSumAreaIn.length == 0) {
			new ObjGenAreaRecordEntityService().save(updateEvalRecord);
			return;
		}
		calculateSumArea(updateSumAreaIn, taskOseMap, taskIds);
		new ObjGenAreaRecordEntityService().save(updateEvalRecord);
		// The summary instances are recalculated in memory in every case but are written only when
		// the extension point allows it.
		if (isUpdateSoe()) {
			new ObjSumAreaInsEntityService().save(updateSumAreaIn);
		}
	}

	/**
	 * Batch adjustment of evaluated object scores runs only when isUpdateSoe returns true;
	 * otherwise the call does nothing.
	 */
	public void updateEvalRecordBatchAdjust(List<Long> taskIds) {
		if (isUpdateSoe()) {
			new ActEvalObjAdjDomainService().adjActEvalObjScoreByImportInd(taskIds);
		}

	}

    /**
     * 获取所有单业务表单key -&gt; value 被考核对象 流程任务id -&gt; 业务领域得分之和。
     * @param  importAreaSsr 导入业务域ssr key -&gt; 岗位业务域评价明细id value -&gt; ssr
     * @param  evalObjId 被考核对象id
     * @return 以流程任务id为key，被考核对象在这个业务域中的得分为value的map。partin=true算总分，partin=false学习记分
     */
    private Map<Long, BigDecimal> queryGenNAddSubSsr(Map<Long, BigDecimal> importAreaSsr, Long evalObjId) {
        // key为taskID，value为taskID对应的业务域得分之和
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(16);
        // 加载单业务表单的评价记录
        QFilter actEvalObjFilter = new QFilter("actevalobj", "=", evalObjId);

        /*
         * 处理单业务表单
         */
        DynamicObject[] genRecord = new ObjGenAreaRecordEntityService()
            .query("flowrutask, area, ssr, ssrec", actEvalObjFilter.toArray());
        // With no single-business records the whole block is skipped, so ret stays empty and,
        // because of the check further down, no multi-business score can be added either.
        if (genRecord.length != 0) {
            // 有单业务表单
            // 查询单业务表单配置中配置的业务域是否归入总分
            // 筛选除本次考核以外的业务域id
            Set<Long> areaIds = Arrays.stream(genRecord) // 筛选除本次考核以外的业务域id
                .filter(item -> !importAreaSsr.containsKey(item.getLong("id"))).map(item -> item.getLong("area.id"))
                .collect(Collectors.toSet());
            // 单业务表单
            final QFilter qFilter = new QFilter("id", "in", areaIds);
            // Only areas not covered by imported scores are looked up, so the part-in map has no
            // entry for records resolved through importAreaSsr.
            DynamicObject[] genAreaInsConf = new ObjGenAreaInsEntityService().query("areaconf.ispartin",
                qFilter.toArray());
            // The map is keyed by each instance's own id but read with a record's area.id;
            // Collectors.toMap throws IllegalStateException if two instances share an id.
            Map<Long, Boolean> genAreaIsPartIn =
                Arrays.stream(genAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item -> {
                    return item.getBoolean("areaconf.ispartin");
                }));

            // Example: task 7 has one record with imported ssr 20 and one part-in record with ssr
            // 30, giving ret{7=50}. A record whose area is not part-in adds nothing.
            for (DynamicObject record : genRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                long areaRecordEntryId = record.getLong("id");
                // An imported score takes priority over the part-in check, so it is added even
                // when the area would otherwise be excluded.
                if (importAreaSsr.containsKey(areaRecordEntryId)) {
                    // 如果是导入覆盖的业务域，直接累加导入业务域的ssr
                    ret.put(task,
                        ret.getOrDefault(task, BigDecimal.ZERO).add(importAreaSsr.get(areaRecordEntryId)));
                }
                // 业务域配置中归入总分的才进行累加
                else if (genAreaIsPartIn.get(area)) {
                    // A null stored ssr counts as zero, so a record not yet scored leaves the task
                    // total unchanged.
                    BigDecimal ssr =
                        record.getBigDecimal("ssr") == null ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }

        /*
         * 处理多业务表单
         */
        DynamicObject[] addSubRecord = new ObjAddSubAreaRecordEntityService().query("flowrutask, area, ssr, ssrec",
            actEvalObjFilter.toArray());
        // Multi-business records go through the same part-in lookup, but imported scores are never
        // added in this pass.
        if (addSubRecord.length != 0) {
            Set<Long> areaIds = Arrays.stream(addSubRecord) // 筛选除本次考核以外的业务域id
                .filter(item -> !importAreaSsr.containsKey(item.getLong("id"))).map(item -> item.getLong("area.id"))
                .collect(Collectors.toSet());
            // 多业务表单
            final QFilter qFilter = new QFilter("id", "in", areaIds);
            DynamicObject[] addSubAreaInsConf = new ObjAddSubAreaInsEntityService().query("areaconf.ispartin",
                qFilter.toArray());
            Map<Long, Boolean> addSubAreaIsPartIn =
                Arrays.stream(addSubAreaInsConf).collect(Collectors.toMap(item -> item.getLong("id"), item -> {
                    return item.getBoolean("areaconf.ispartin");
                }));

            // Continuing the example, a multi-business part-in record for task 7 with ssr 5 gives
            // 55. A record for task 9, which has no single-business entry, is ignored.
            for (DynamicObject record : addSubRecord) {
                long area = record.getLong("area.id");
                long task = record.getLong("flowrutask");
                long areaRecordEntryId = record.getLong("id");
                // 仅当单业务表单已处理过该流程任务时才累加
                BigDecimal res = ret.get(task);
                // Presence in ret is the gate, so a task whose single-business records all failed
                // the part-in check still gets no entry, since nothing was put for it.
                if (res != null && addSubAreaIsPartIn.get(area)) {
                    BigDecimal ssr =
                        record.getBigDecimal("ssr") == null ? BigDecimal.ZERO : record.getBigDecimal("ssr");
                    ret.put(task, ret.getOrDefault(task, BigDecimal.ZERO).add(ssr));
                }
            }
        }
        // The map holds only tasks that have at least one counted single-business record; callers
        // must treat a missing task as having no summed score.
        return ret;
    }

    /**
     * Requires a non-empty sumAreaIns: the activity and evaluated object are read from the first
     * row and assumed to be shared by all rows. Results are set only on the in-memory objects
     * passed in.
     */
    private void calculateSumArea(DynamicObject[] sumAreaIns, Map<Long, BigDecimal> taskOseMap, List<Long> taskIds) {
        long activityId = sumAreaIns[0].getLong("activity");
        long actEvalObjId = sumAreaIns[0].getLong("actevalobj");
        DynamicObject assessActivity = new AssessActivityEntityService().queryOne("assessform",
            new QFilter("id", "=", activityId).toArray());
        DynamicObject assessForm = new AssessFormEntityService().queryOne(
            "scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore,sumperflevel ",
            new QFilter("id", "=", assessActivity.getLong("assessform.id")).toArray());

        // Clamping runs before grading, so levels are always chosen from the limited score, not
        // the raw sum.
        Map<Long, BigDecimal> oseMap = getFormScoreInLimit(taskOseMap, assessForm, actEvalObjId);

        // calculate level all task
        Map<Long, String> oleMap = calculateLevel(assessForm, oseMap);

        for (DynamicObject sumAreaIn : sumAreaIns) {
            long taskId = sumAreaIn.getLong("flowrutask.id");

            // The node role config is looked up from the first element of taskIds on every pass,
            // so all rows share the same grade-compute decision.
            NodeRoleConfigBo roleConfig = new ActEvalObjOverallDomainService().queryNodeRoleConfigByTask(taskIds.get(0));
            // ole is written only when the role config enables grade computation and a level was
            // matched; otherwise any existing ole on the row is left as it was.
            if (roleConfig.getIsgradecompute()) {
                String ole = oleMap.get(taskId);
                if (StringUtils.isNotEmpty(ole)) {
                    sumAreaIn.set("ole", ole);
                }
            }
            // ose is always overwritten; a task missing from oseMap gets null.
            sumAreaIn.set("ose", oseMap.get(taskId));
        }
    }

    /**
     * Returns task id to level seq. A task absent from the result matched no level, and the map is
     * empty when the form lacks a score system or summary level, or when no usable mapping exists.
     */
    public Map<Long, String> calculateLevel(DynamicObject assessFormDy, Map<Long, BigDecimal> oseMap) {
        Map<Long, String> ret = Maps.newHashMapWithExpectedSize(oseMap.size());
        // 获取总分的总分绩效等级配置，不是空且不是默认映射的时候，按照配置进行等级的计算
        if (assessFormDy.getDynamicObject("scoresystem") == null
            || assessFormDy.getDynamicObject("sumperflevel") == null) {
            // Both references are required because the mapping row is selected by score-system id
            // inside the summary level.
            return ret;
        }

        Long scoreSystemId = (Long)assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long)assessFormDy.getDynamicObject("sumperflevel").getPkValue();

        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // 获取当前考核标准对应的评分体系对应的映射
        DynamicObject scoreMapDy = scoreMapEntry.stream()
            .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        // Only the first mapping row for the form's score system is used; later rows with the same
        // system are ignored.
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]",
                scoreSystemId, sumPerfLevelId);
            return ret;
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // A mapping mode of "20" is logged and rejected, leaving every task ungraded.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            // 默认映射现在不支持
            LOG.error("Mapping by default is not supported");
            return ret;
        }
        // Each task's score is tested against every level row with no early exit, so when ranges
        // overlap the last matching row in entry order wins.
        for (Map.Entry<Long, BigDecimal> soeEntry : oseMap.entrySet()) {
            BigDecimal ose = soeEntry.getValue();
            DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
            for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
                // maxScore为空或者0时不限制上限
                // 获取等级配置中上限的比较符
                BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
                String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
                String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
                BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
                // 上限比较结果
                boolean maxCompare = true;
                // A null or zero bound means that side is unbounded. A configured lower bound of
                // exactly 0 therefore cannot be enforced and behaves as no limit.
                if ((maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0)) {
                    // 判断总分绩效等级是否处于配置的上下限范围内
                    if (HRStringUtils.equals(scoreMaxOperation, "10")) {
                        // Operator "10" is strict and "20" is inclusive; any other value leaves
                        // the bound passing. Example: max 90 with "10" rejects 90, while min 80
                        // with "20" accepts 80.
                        maxCompare = maxScore.compareTo(ose) > 0;
                    } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {
                        maxCompare = maxScore.compareTo(ose) >= 0;
                    }
                }
                // 下限比较结果
                boolean minCompare = true;
                // Same rules for the lower bound, compared in the other direction: the score is
                // tested against minScore.
                if ((minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0)) {
                    // 判断总分绩效等级是否处于配置的上下限范围内
                    if (HRStringUtils.equals(scoreMinOperation, "10")) {
                        minCompare = ose.compareTo(minScore) > 0;
                    } else if (HRStringUtils.equals(scoreMinOperation, "20")) {
                        minCompare = ose.compareTo(minScore) >= 0;
                    }
                }
                // Example: levels [seq 1: min 90 inclusive] and [seq 2: min 80 inclusive, max 90
                // strict]. A score of 92 gets seq 1 and 85 gets seq 2, while 70 gets no entry.
                if (maxCompare && minCompare) {
                    ret.put(soeEntry.getKey(), scoreLevelMap.getString("seq"));
                }
            }
        }
        return ret;
    }

    /**
     * 按照设置范围截取计算之后的总分
     * @param formScore formScore
     * @param assessForm assessForm
     * @param actEvalObjId actEvalObjId
     * @return Map
     */
    private Map<Long, BigDecimal> getFormScoreInLimit(Map<Long, BigDecimal> formScore, DynamicObject assessForm,
        Long actEvalObjId) {
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(formScore.size());
        // Baseline range for the evaluated object; it is written to below, so the returned map
        // must be mutable.
        Map<String, BigDecimal> scoreRangeMap = getScoreRangeMap(actEvalObjId);

        final IEvaluateSoeLimtService evaluateSoeLimtService = new EvaluateSoeLimtServiceImpl();
        final HRPluginProxy<IEvaluateSoeLimtService> proxy = HRPlugInProxyFactory.create(evaluateSoeLimtService,
            IEvaluateSoeLimtService.class, IEvaluateSoeLimtService.class.getName(), null);
        // The extension point may supply a replacement range. Only the first map of a non-empty
        // result is used, and it replaces both bounds together, even when one of them is null.
        List<Map<String, BigDecimal>> result = proxy.callReplaceIfPresent(
            service -> ((IEvaluateSoeLimtService) service).getSoeLimt(actEvalObjId));
        if (result != null && !result.isEmpty()) {
            Map<String, BigDecimal> newScoreRangeMap = result.get(0);
            if (newScoreRangeMap != null) {
                scoreRangeMap.put("maxscore", newScoreRangeMap.get("maxscore"));
                scoreRangeMap.put("minscore", newScoreRangeMap.get("minscore"));
            }
        }
        final BigDecimal maxScore = scoreRangeMap.get("maxscore");
        final BigDecimal minScore = scoreRangeMap.get("minscore");

        // Both bounds must be non-null, because compareTo on null throws a NullPointerException.
        for (Map.Entry<Long, BigDecimal> formScoreEntry : formScore.entrySet()) {
            BigDecimal ose = formScoreEntry.getValue();
            // Raise to the minimum first, then cap at the maximum. Example: with range 0..100, 105
            // becomes 100 and -3 becomes 0. If min exceeds max, every score ends up as max.
            ose = ose.compareTo(minScore) > 0 ? ose : minScore;
            ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;
            ret.put(formScoreEntry.getKey(), ose);
        }
        return ret;
    }

    /**
     * 计算某一个业务域评价记录ssr
     * @param updateEvalRecord 多业务表单下所涉及的流程任务的评价记录
     * @param genAreaIndicator 更新多业务表单时的被改变的多业务表单的业务域实例
     * @param areaAssessFormMap 业务域id -&gt; 考核表单
     * @return 返回需要更新业务域评价记录子单据体的业务域评价记录id -&gt; 业务域评价记录的得分
     */

    private Map<Long, BigDecimal> calculateGenSsr(DynamicObject[] updateEvalRecord, DynamicObject[] genAreaIndicator,
        Map<Long, DynamicObject> areaAssessFormMap) {
        // 业务域评价记录子单据体主键id -&gt;业务域评价记录子单据实体得分
        Map<Long, BigDecimal> ret = Maps.newHashMapWithExpectedSize(genAreaIndicator.length);
        // 多业务表单中被改变的业务域id -&gt; 被改变业务域实例
        Map<Long, DynamicObject> idAreaIndMap = Arrays.stream(genAreaIndicator).collect(Collectors.toMap(item -> {
            return item.getLong("id");
        }, item -> item));
        // 得到taskIds
        List<Long> taskIds = Arrays.stream(updateEvalRecord).map(obj -> obj.getLong("flowrutask")).collect(Collectors.toList());
        // 查询流程任务信息
        DynamicObject[] taskObjs = queryTaskInfos(taskIds);
        // 变为map,便于获取
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        // Records whose area is not among the changed instances are skipped and get no entry in
        // the returned map.
        for (DynamicObject areaRecord : updateEvalRecord) {
            long areaId = areaRecord.getLong("area.id");
            // 如果需要更新的业务域评价记录对应的业务域是被改变的多业务表单中的业务域
            if (idAreaIndMap.containsKey(areaId)) {
                // ssr starts at zero, so a score-calc way other than weighted, average-weighted or
                // sum yields zero.
                BigDecimal ssr = BigDecimal.ZERO;

                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                DynamicObject areaIns = idAreaIndMap.get(areaId);
                // 被改变业务域指标引用记录
                DynamicObjectCollection areaInd = areaIns.getDynamicObjectCollection("entryentity");
                BigDecimal areaweight = areaIns.getBigDecimal("areaweight");
                DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                // 总分的算分方式，在业务域里一定只能是读取。
                String scoreCalcWay = assessForm.getString("scorecalcway");
                // 如果是加权或者平均值加权
                if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)
                        || ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)) {
                    // 指标看分范围规则：百分之百归一和各自100%两种情况
                    String indWeightCtrl = assessForm.getString("indweightctrl");

                    // Weighted sum over manually scored entries: each contributes soe × weight/100
                    // × areaPercent, with the divisions done at 10 decimal places, HALF_UP.
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        BigDecimal hundred = new BigDecimal("100");
                        // areaPercent stays 1 unless indicator weights are controlled as 100% per
                        // area. In that case the area weight scales every entry, e.g. areaweight
                        // 50 gives 0.5.
                        BigDecimal areaPercent = new BigDecimal("1");
                        if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum
                            .getEnum(indWeightCtrl)) {
                            // 各自业务域下，指标或计算项权重100%的规则才会有业务域权重这个东西
                            areaPercent = areaweight.divide(hundred, 10, BigDecimal.ROUND_HALF_UP);
                        }
                        // 指标引用记录
                        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                        BigDecimal weight = indicator.getBigDecimal("weight");
                        BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                        BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        // 指标在业务域的范围内只需要乘了这个权重就可以得到总分了
                        BigDecimal soeRes = soe.multiply(percent).multiply(areaPercent);
                        // Example: soe 80, indicator weight 40, areaweight 50 under per-area 100%
                        // control gives 80 × 0.4 × 0.5 = 16.
                        ssr = ssr.add(soeRes);
                    }

                    // System-calculated indicators on the area instance add their iecs value with
                    // the same weighting; indicators with other eval modes are handled through the
                    // record entries above.
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
                            BigDecimal hundred = new BigDecimal("100");
                            BigDecimal areaPercent = new BigDecimal("1");
                            // 各自业务域下，指标或计算项权重100%的规则才会有业务域权重这个东西
                            if (IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER == IndWeightCtrlEnum
                                .getEnum(indWeightCtrl)) {
                                areaPercent = areaweight.divide(hundred, 10, BigDecimal.ROUND_HALF_UP);
                            }
                            BigDecimal weight = ind.getBigDecimal("weight");
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            BigDecimal iesRes = ies.multiply(percent).multiply(areaPercent);
                            ssr = ssr.add(iesRes);
                        }
                    }
                    // 获取当前被考核对象的评分体系，并按照业务域的包含关系换算分数
                    ssr = scoreSystemExchangeScale(ssr, assessForm, areaIns.getDynamicObject("scoresystem"));
                }
                // 对于算分方式是累加的情况下。单业务下的ssr需要和多业务表单计算结果取总和
                else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                    // 累加评分记录所有指标的oseSum
                    for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                        // In sum mode no weights apply: the record entries' soe values and the
                        // system-input iecs values are simply added, and a null value throws.
                        BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                        ssr = ssr.add(ies);
                    }
                    // 累加评分记录所有系统计算值的iecsSum
                    for (DynamicObject ind : areaInd) {
                        if (EvalModeEnum.SYS_INPUT.getCode().equals(ind.get("evalmode"))) {
                            BigDecimal ies = ind.getBigDecimal(AssessScoreAbbrEnum.IECS.getCode());
                            ssr = ssr.add(ies);
                        }
                    }
                }
                // 以下代码为被考核对象在业务域中的ssr认定，如果是归入总分则ssr等于oseSum
                long areaRecordId = areaRecord.getLong("id");
                // A non-part-in area reports zero in the returned map, but the computed ssr is
                // still what is stored on the record below.
                if (areaIns.getBoolean("areaconf.ispartin")) {
                    ret.put(areaRecordId, ssr);
                } else {
                    // 置零
                    ret.put(areaRecordId, BigDecimal.ZERO);
                }
                // taskMap must contain every record's task; a missing task gives null here and
                // fails on getBoolean.
                Long taskId = areaRecord.getLong("flowrutask");
                DynamicObject task = taskMap.get(taskId);
                Boolean isCrossEvaluate = task.getBoolean("iscrossevaluate");
                // 仅非跨期任务在此更新ssr
                if (!isCrossEvaluate) {
                    // Only the in-memory record is updated, and cross-evaluation tasks keep their
                    // stored ssr even though the returned map still carries the new value.
                    areaRecord.set("ssr", ssr);
                }
            }
        }

        return ret;
    }

    /**
     * 调整后重新计算区域的综合得分，返回得分有变化的评估记录
     */
    private List<DynamicObject> calculateGenSsrForAdjust(DynamicObject[] updateEvalRecord,
            Map<Long, DynamicObject> areaAssessFormMap, Map<Long, List<Long>> excludeTaskIndicatorMap) {
        // The time and user are read once, so every record changed in this pass gets the same
        // modify time and modifier.
        List<DynamicObject> updateSSREvalRecordList = new ArrayList<>(10);
        Date date = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        // 按权重计算的评估对象
        List<Long> areaObjIDList = new ArrayList<>(10);
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                long areaId = areaRecord.getLong("area.id");
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null
                        && ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                    long actevalobjID = areaRecord.getLong("actevalobj");
                    areaObjIDList.add(actevalobjID);
                }
            }
        }
        // An empty id list still reaches the query; the entry fields are read from each returned
        // row.
        QFilter qFilter = new QFilter("id", "in", areaObjIDList);
        DynamicObject[] actEvalObjs = new ActivityEvaluationObjectEntityService()
                .queryOriginalArray("id,areaentry.areains,areaentry.areaconf,areaentry.areareg.id",
                        new QFilter[]{qFilter});
        // 评估对象 -> (区域实例 -> 区域配置)
        Map<Long, Map<Long, Long>> actEvalObjAreaMap = new HashMap<>(16);
        List<Long> genConfigIdList = new ArrayList<>(10);
        if (actEvalObjs != null && actEvalObjs.length > 0) {
            for (DynamicObject actEvalObj : actEvalObjs) {
                if (actEvalObj != null) {
                    long id = actEvalObj.getLong("id");
                    long regId = actEvalObj.getLong("areaentry.areareg.id");
                    long confId = actEvalObj.getLong("areaentry.areaconf");
                    long insId = actEvalObj.getLong("areaentry.areains");
                    // Only entries registered as the normal indicator area are kept; rows with the
                    // same object id merge their instance-to-configuration pairs into one inner
                    // map.
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() == regId) {
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(id) == null ? new HashMap<>(16)
                                : actEvalObjAreaMap.get(id);
                        insConfMap.put(insId, confId);
                        actEvalObjAreaMap.put(id, insConfMap);
                        // The list can repeat a configuration id; that does not affect the "in"
                        // filter below.
                        genConfigIdList.add(confId);
                    }
                }
            }
        }
        // 区域配置 -> 评分体系
        Map<Long, DynamicObject> configScoreSystemMap = new HashMap<>(16);
        // The configuration query runs only when at least one normal indicator area was found.
        if (genConfigIdList != null && !genConfigIdList.isEmpty()) {
            QFilter filter = new QFilter("id", "in", genConfigIdList);
            DynamicObject[] normalConfigs = new NormalConfigEntityService()
                    .query("id,scoresystem.id,scoresystem.maxscore", new QFilter[]{filter});
            if (normalConfigs != null) {
                for (DynamicObject normalConfig : normalConfigs) {
                    if (normalConfig != null) {
                        long id = normalConfig.getLong("id");
                        DynamicObject scoreSystem = normalConfig.getDynamicObject("scoresystem");
                        // Each configuration maps to its score system, including the maximum score
                        // the rescaling needs.
                        configScoreSystemMap.put(id, scoreSystem);
                    }
                }
            }
        }
        // The second pass computes the new total per record; a record whose area has no assessment
        // form in the map is left untouched and is not returned.
        for (DynamicObject areaRecord : updateEvalRecord) {
            if (areaRecord != null) {
                BigDecimal oldSSR = areaRecord.getBigDecimal("ssr");
                long areaId = areaRecord.getLong("area.id");
                BigDecimal ssr = BigDecimal.ZERO;
                DynamicObject assessForm = areaAssessFormMap.get(areaId);
                if (assessForm != null) {
                    DynamicObjectCollection indEvalRecordEntry = areaRecord.getDynamicObjectCollection("entryentity");
                    // Weighted way: each indicator's score is multiplied by its weight as a
                    // fraction of 100 and the products are added.
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // 按权重加权求和
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
                            BigDecimal weight = indicator.getBigDecimal("weight");
                            BigDecimal hundred = new BigDecimal("100");
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            // Ten decimal places keep the fraction exact for ordinary weights,
                            // e.g. weight 30 gives 0.3000000000, and a score of 90 then adds 27 to
                            // the total.
                            BigDecimal percent = weight.divide(hundred, 10, RoundingMode.HALF_UP);
                            BigDecimal soe = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            BigDecimal soeRes = soe.multiply(percent);
                            ssr = ssr.add(soeRes);
                        }
                        // The area's score system is found through object id, then area id (as the
                        // instance key), then configuration id; if any step is missing, null is
                        // passed and no rescaling takes place.
                        DynamicObject areaScoreSys = null;
                        long actevalobjID = areaRecord.getLong("actevalobj");
                        Map<Long, Long> insConfMap = actEvalObjAreaMap.get(actevalobjID);
                        if (insConfMap != null) {
                            Long configID = insConfMap.get(areaId);
                            areaScoreSys = configScoreSystemMap.get(configID);
                        }
                        ssr = scoreSystemExchangeScale(ssr, assessForm, areaScoreSys);
                    } else if (ScoreCalcWayEnum.SUM.getValue().equals(assessForm.getString("scorecalcway"))) {
                        // 直接求和
                        for (DynamicObject indEvalRecord : indEvalRecordEntry) {
                            BigDecimal ies = indEvalRecord.getBigDecimal(AssessScoreAbbrEnum.SOE.getCode());
                            boolean exculudeCalSsr = isExculudeCalSsr(excludeTaskIndicatorMap, indEvalRecord);
                            if (exculudeCalSsr) {
                                continue;
                            }
                            ssr = ssr.add(ies);
                        }
                    }
                    // With any other calculation way the total stays zero, and it is still rounded
                    // and compared with the stored score below.
                    Tuple<Integer, Integer> scale = getScale(assessForm);
                    if (ssr != null) {
                        ssr = ssr.setScale(scale.item1, scale.item2);
                    }
                    // A null old or new score compares as zero, so a record with no score whose
                    // new total is 0 is not marked changed. With old 85.00 and new 87.50 the
                    // record is updated.
                    BigDecimal compareOldSsr = oldSSR;
                    if (compareOldSsr == null) {
                        compareOldSsr = BigDecimal.ZERO;
                    }
                    BigDecimal compareNewSsr = ssr;
                    if (compareNewSsr == null) {
                        compareNewSsr = BigDecimal.ZERO;
                    }
                    if (compareOldSsr != null && compareOldSsr.compareTo(compareNewSsr) != 0) {
                        // The record is changed in place and also added to the returned list;
                        // persisting it is left to the caller.
                        areaRecord.set("modifytime", date);
                        areaRecord.set("modifier", currUserId);
                        areaRecord.set("ssr", ssr);
                        updateSSREvalRecordList.add(areaRecord);
                    }
                }
            }
        }
        return updateSSREvalRecordList;
    }

    /**
     * 指标是否被排除在综合得分计算之外
     */
    private boolean isExculudeCalSsr(Map<Long, List<Long>> excludeTaskIndicatorMap, DynamicObject indEvalRecord) {
        // The excluded indicator ids are looked up by the record's indicator task id. The result
        // is true only when the map, the list and the indicator all exist and the list holds the
        // indicator's id.
        long indFlowruTaskID = indEvalRecord.getLong("indflowrutask");
        DynamicObject indicator = indEvalRecord.getDynamicObject("indicator");
        if (excludeTaskIndicatorMap != null) {
            List<Long> exculudeInds = excludeTaskIndicatorMap.get(indFlowruTaskID);
            if (indicator != null) {
                long indId = indicator.getLong("id");
                if (exculudeInds != null && exculudeInds.contains(indId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when the form's consistentwitharea flag is "0" and the area's score
     * system id differs from the form's. Any other flag value counts as consistent.
     */
    private boolean isConsistentWithArea(DynamicObject assessForm, long areaScoreSystemId) {
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        long formScoreSystemId = scoreSystem.getLong("id");
        String consistentWithArea = assessForm.getString("consistentwitharea");
        if ("0".equals(consistentWithArea) && areaScoreSystemId != formScoreSystemId) {
            return false;
        }
        return true;
    }

    /**
     * 区域评分体系与考核表评分体系不一致时按满分折算
     */
    private BigDecimal scoreSystemExchangeScale(BigDecimal ssr, DynamicObject assessForm, DynamicObject areaScoreSystem) {
        // The form must have a score system, because both branches read it.
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        Tuple<Integer, Integer> scale = getScale(assessForm);
        // With no area score system the id stays 0, which differs from the form's id, so a form
        // flagged "0" takes the rescaling branch. The area maximum then falls back to the form's,
        // so the ratio is 1.
        long areaScoreSysId = 0L;
        if (areaScoreSystem != null) {
            areaScoreSysId = areaScoreSystem.getLong("id");
        }
        if (!isConsistentWithArea(assessForm, areaScoreSysId)) {
            BigDecimal areaMaxScore = scoreSystem.getBigDecimal("maxscore");
            if (areaScoreSystem != null) {
                areaMaxScore = areaScoreSystem.getBigDecimal("maxscore");
            }
            BigDecimal formMaxScore = scoreSystem.getBigDecimal("maxscore");
            // The score is converted to the form's scale, using the form's precision and rounding.
            // For example, 8.5 under an area maximum of 10 becomes 85.00 under a form maximum of
            // 100 at precision 2.
            ssr = ssr.multiply(formMaxScore).divide(areaMaxScore, scale.item1, scale.item2);
        } else {
            ssr = ssr.setScale(scale.item1, scale.item2);
        }
        return ssr;
    }

    /**
     * 精度与舍入方式
     */
    private Tuple<Integer, Integer> getScale(DynamicObject assessForm) {
        // Returns the number of decimal places as item1 and the rounding-mode code from
        // ScalaTypeEnum as item2, matching BigDecimal.setScale(int, int).
        String scaleTypeStr = assessForm.getString("scaletype");
        String numAccuracy = assessForm.getString("numaccuracy");
        int scaleType = ScalaTypeEnum.get(scaleTypeStr).getType();
        // A blank precision defaults to two decimal places; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        if (HRStringUtils.isBlank(numAccuracy)) {
            numAccuracy = "2";
        }
        int scale = Integer.parseInt(numAccuracy);
        return Tuple.create(scale, scaleType);
    }

    /**
     * 区域实例 -> 考核表
     */
    private Map<Long, DynamicObject> queryAreaAssessFormMap(DynamicObject[] areaIns) {
        // Resolves each area instance to its activity, each activity to its assessment form, and
        // loads the form fields that scoring and rescaling read.
        Map<Long, DynamicObject> ret = Maps.newHashMapWithExpectedSize(areaIns.length);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each instance id
        // must appear only once in the input.
        Map<Long, Long> insActivityMap = Arrays.stream(areaIns)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("areaactivity")));
        Set<Long> activityIds = Arrays.stream(areaIns).map(item -> item.getLong("areaactivity"))
                .collect(Collectors.toSet());
        // Only the assessment form field is selected, and the id used as the map key is read from
        // the results.
        DynamicObject[] activity = new AssessActivityEntityService()
                .query("assessform", new QFilter("id", "in", activityIds).toArray());
        Map<Long, Long> actFormMap = Arrays.stream(activity)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("assessform.id")));
        Set<Long> assessFormIds = Arrays.stream(activity).map(item -> item.getLong("assessform.id"))
                .collect(Collectors.toSet());
        DynamicObject[] assessForm = new AssessFormEntityService()
                .query("scorecalcway, scoresystem, evalway, numaccuracy, scaletype, indweightctrl, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
                        new QFilter("id", "in", assessFormIds).toArray());
        Map<Long, DynamicObject> idAssessFormMap = Arrays.stream(assessForm)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        // An instance whose activity or form is not found maps to null, which
        // calculateGenSsrForAdjust treats as "skip this record".
        for (Map.Entry<Long, Long> entry : insActivityMap.entrySet()) {
            ret.put(entry.getKey(), idAssessFormMap.get(actFormMap.get(entry.getValue())));
        }
        return ret;
    }

    /**
     * Finds the single custom-area record for a task and an area configuration, with its ten
     * custom fields, its edit flag and its modify time.
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId, Long confId) {
        QFilter objCustFilter = new QFilter("flowrutask", "=", taskId);
        objCustFilter.and(new QFilter("areaconf", "=", confId));
        return new ObjCustomAreaInsEntityService()
                .queryOne("id, customfield1, customfield2, customfield3, customfield4, customfield5, customfield6, customfield7, customfield8, customfield9, customfield10,iscanedit,modifytime",
                        new QFilter[]{objCustFilter});
    }

    /**
     * Returns adjustment records of an evaluation object, limited to main tasks because
     * collaborative tasks are filtered out.
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long objId) {
        QFilter objFilter = new QFilter("actevalobj", "=", objId);
        QFilter mainTaskFilter = new QFilter("flowrutask.iscotask", "=", false);
        return new EvalAdjustmentEntityService().query(
                "flowrunode, flowrurole, flowrutask.handler, flowrutask.taskstatus, batcs, atcs, batcl, batcl, atcl, ins",
                new QFilter[]{objFilter,mainTaskFilter});
    }

    /**
     * 查询评估对象参与的调整记录
     *
     * @param actEvalObjId 评估对象
     * @return 调整记录
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
        // The task must exist, because its role and process id are read directly from the result.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");
        // The evaluation object and processed-status conditions always apply.
        QFilter adjFilter = new QFilter("actevalobj", "=", actEvalObjId);
        adjFilter.and(new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));
        // The combined condition keeps main tasks of other roles within the same process, or else
        // the given task itself under its own role.
        QFilter coTaskFilter = (new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId))
                .and(new QFilter("flowrutask.iscotask", "=", false))
                .and(new QFilter("flowruproc", "=", flowRuProcId));
        coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId)
                .and(new QFilter("flowrutask.id", "=", taskId)));
        adjFilter.and(coTaskFilter);
        // Results are ordered with the most recently modified record first.
        return new EvalAdjustmentEntityService().queryOriginalArray(
                "atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                new QFilter[]{adjFilter},
                "modifytime desc");
    }

    /**
     * 查询评估对象参与的综合结果调整（总分和等级调整）记录
     *
     * @param actEvalObjId 评估对象
     * @return 调整记录
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
        // Uses the same task rule as queryAdjRecordByActEvalObjId, but against summary
        // (total-score and level) records.
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        long flowRuRoleId = taskObj.getLong("flowrurole.id");
        long flowRuProcId = taskObj.getLong("flowruproc.id");
        QFilter sumRecordFilter = new QFilter("actevalobj", "=", actEvalObjId);
        QFilter taskStatus = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter coTaskFilter = (new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId))
                .and(new QFilter("flowrutask.iscotask", "=", false))
                .and(new QFilter("flowruproc", "=", flowRuProcId));
        coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId)
                .and(new QFilter("flowrutask.id", "=", taskId)));
        // The task condition is attached to the status filter, and the two filters in the array
        // below are combined by AND.
        taskStatus.and(coTaskFilter);
        return new ObjSumAreaRecordEntityService().query(
                "actevalobj, ose, ole, eval, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode.iscrossnode",
                new QFilter[] { sumRecordFilter,taskStatus }, "modifytime desc");
    }

    /**
     * Follows task, then activity, then assessment form; both the task and its activity must
     * exist, because their fields are read without checks.
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        QFilter taskFilter = new QFilter("id", "=", taskId);
        DynamicObject flowruTaskObj = new FlowRuTaskEntityService().queryOne("activity", new QFilter[]{taskFilter});
        // 流程活动
        QFilter activityFilter = new QFilter("id", "=", flowruTaskObj.getLong("activity"));
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessFormObj = (new AssessFormEntityService())
                .queryOne("allowexceedupper, allowexceedlower, limitmaxscore, limitminscore, scoresystem, evalway, scaletype, numaccuracy, sumconf, sumperflevel ",
                        new QFilter[]{assessFormFilter});
        return assessFormObj;
    }

    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        QFilter taskFilter = new QFilter("id", "in", taskIdList);
        // Tasks come back ordered by node index, highest first.
        return new FlowRuTaskEntityService().queryOriginalArray(
                "id, activity,flowruproc.id, flowrunode.id, flowrunode.index, flowrunode.iscrossnode, flowrunode.name, flowrunode.nodeweight, flowrunode.flownodedef.id, flowrurole.name,flowrurole.id,  taskstatus, handler.id, handler.picturefield, handler.name,flowrurole.turnoversort",
                new QFilter[]{taskFilter},"flowrunode.index desc");
    }

    /**
     * 绩效等级顺序 返回对应的绩效等级名称
     */
    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        List<ComboItem> comboItems = new ArrayList<>(10);
        // Id 0 means no performance level and gives an empty list without a query.
        if(perfLevelId==0){
            return comboItems;
        }
        DynamicObject perfLevelDy = new PerfLevelEntityService().queryOne(perfLevelId);
        DynamicObjectCollection levelConf = perfLevelDy.getDynamicObjectCollection("entryentity");
        for (DynamicObject level : levelConf) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(level.getString("levelname")));
            // Each item shows the level name and uses the row's sequence number, as a string, as
            // its value, so items can be matched by level order.
            comboItem.setValue(level.getString("seq"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 获取流程Bo对象
     *
     * @param evalflowinsId 流程id
     * @return 流程实例Bo对象
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        // Delegates to FlowRunSupDomainService, creating a new instance on each call.
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        return flowRunSupDomainService.getRuProcInstance(evalflowinsId);
    }

    /**
     * 根据评估对象来查询生成结果记录
     *
     * @param actEvalObjId 评估对象
     * @return 生成结果记录
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        // Returns every node result record of the evaluation object, with no status or task
        // condition.
        QFilter activityFilter = new QFilter("actevalobj", "=", actEvalObjId);
        return new ObjNodeResEntityService().queryOriginalArray(
                "flowruproc, flowrunode, sont, activity, actevalobj", new QFilter[]{activityFilter});
    }

    /**
     * 根据任务id来查询调整记录
     *
     * @param taskId 任务id
     * @return 调整记录
     */
    public DynamicObject queryAdjRecordByTask(Long taskId) {
        // Returns one adjustment record for the task, read through the service's queryOne.
        QFilter adjFilter = new QFilter("flowrutask.id", "=", taskId);
        return new EvalAdjustmentEntityService().queryOne(
                "atcs, ins, atcl, actevalobj, flowrutask.id, flowrutask.taskstatus",
                new QFilter[]{adjFilter});
    }

	/**
	 * 通过前跨任务流程返回跨任务指标评价记录并合并
	 * 
	 * @param taskMap
	 * @param areaRegEnum
	 */
	public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskMap, AreaRegEnum areaRegEnum) {
		// One BO accumulates records across all tasks; its two maps are only assigned inside the
		// loop, so an empty taskMap returns it without either setter ever being called.
		IndicatorEvalRecordBo indicatorEvalRecordBo = new IndicatorEvalRecordBo();
		Map<Long, List<Long>> taskMapTmp = null;
		for (Map.Entry<Long, List<Long>> taskEntry : taskMap.entrySet()) {
			// A fresh single-entry map per task makes each getPreTask call resolve the preceding
			// task for this one task only, not for the whole batch.
			taskMapTmp = new HashMap<>(16);
			Long taskId = taskEntry.getKey();
			List<Long> indIdList = taskEntry.getValue();
			taskMapTmp.put(taskId, indIdList);
			// The result fetched with flag false feeds the finished map and the one fetched with
			// flag true feeds the score map; both go through the same lookup below.
			FlowPreTaskResultBo flowPreTaskResultBo = new FlowRunSupDomainService().getPreTask(taskMapTmp, false);
			FlowPreTaskResultBo flowPreTaskScoreResultBo = new FlowRunSupDomainService().getPreTask(taskMapTmp, true);
			Map<Long, DynamicObject> finishIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskResultBo, areaRegEnum);
			// Keeps only the indicators that the caller asked for under this task and drops any
			// other records the preceding task returned.
			finishIndicatorMap = finishIndicatorMap.entrySet().stream()
					.filter(entry -> indIdList.contains(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			Map<Long, DynamicObject> scoreIndicatorMap = getIndicatorEvalRecordMap(flowPreTaskScoreResultBo,
					areaRegEnum);
			scoreIndicatorMap = scoreIndicatorMap.entrySet().stream()
					.filter(entry -> indIdList.contains(entry.getKey()))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
			// The first task's map is adopted as is, and later tasks are merged in with putAll, so
			// when two tasks list the same indicator id the later one in taskMap's iteration order
			// wins. For example, tasks A [1,2] and B [2,3] give keys 1, 2 and 3, with 2 taken from
			// B.
			Map<Long, DynamicObject> finishEvalRecordMap = indicatorEvalRecordBo.getFinishEvalRecordMap();
			if (finishEvalRecordMap == null) {
				finishEvalRecordMap = finishIndicatorMap;
			} else {
				finishEvalRecordMap.putAll(finishIndicatorMap);
			}
			indicatorEvalRecordBo.setFinishEvalRecordMap(finishEvalRecordMap);
			Map<Long, DynamicObject> scoreEvalRecordMap = indicatorEvalRecordBo.getScoreEvalRecordMap();
			if (scoreEvalRecordMap == null) {
				scoreEvalRecordMap = scoreIndicatorMap;
			} else {
				scoreEvalRecordMap.putAll(scoreIndicatorMap);
			}
			indicatorEvalRecordBo.setScoreEvalRecordMap(scoreEvalRecordMap);
		}
		return indicatorEvalRecordBo;
	}

	/**
	 * 查询指标的评价记录
	 * 
	 * @param flowPreTaskResultBo
	 *            前跨任务结果
	 */
	private Map<Long, DynamicObject> getIndicatorEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo,
			AreaRegEnum areaRegEnum) {
		// A null result, a null cross flag, or a non-cross result without a preceding task all
		// return an empty map, so callers never receive null.
		if (flowPreTaskResultBo != null) {
			Boolean cross = flowPreTaskResultBo.getCross();
			// NPE处理
			if (cross == null) {
				return new HashMap<>(16);
			}
			// When cross is true, the indicators may come from different preceding tasks, so the
			// per-indicator task map is used. Otherwise all records come from the single preTask.
			if (cross) {
				// 存在跨任务
				Map<Long, DynamicObject> finishIndicatorEvalRecord = getIndEvalRecordMap(flowPreTaskResultBo,
						areaRegEnum);
				return finishIndicatorEvalRecord;
			} else {
				// 不跨任务
				Long preTaskId = flowPreTaskResultBo.getPreTask();
				if (preTaskId != null) {
					// The two-argument overload is given no indicator filter; the caller trims the
					// result to the requested ids afterwards.
					Map<Long, DynamicObject> finishIndicatorEvalRecord = queryIndicatorEvalRecord(preTaskId,
							areaRegEnum);
					return finishIndicatorEvalRecord;
				}
			}
		}
		return new HashMap<>(16);
	}

	/**
	 * 获取体系指标的评价记录
	 * 
	 * @param flowPreTaskResultBo
	 *            前跨任务结果
	 */
	private Map<Long, DynamicObject> getIndEvalRecordMap(FlowPreTaskResultBo flowPreTaskResultBo,
			AreaRegEnum areaRegEnum) {
		// 返回指标ID与工作流任务ID对应关系
		Map<Long, Long> indicatorTaskMap = flowPreTaskResultBo.getIndicatorTaskMap();
		// 任务指标关系列表
		Map<Long, List<Long>> taskIndicatorMap = new HashMap<>(16);
		// Stays empty and is returned as is when the result carries no indicator-to-task map.
		Map<Long, DynamicObject> finishIndicatorEvalRecord = new HashMap<>(16);
		if (indicatorTaskMap != null) {
			// 循环判断指标和对应的工作流任务ID
			for (Iterator<Map.Entry<Long, Long>> iterator = indicatorTaskMap.entrySet().iterator(); iterator.hasNext();) {
				// 指标的工作流任务
				Map.Entry<Long, Long> entry = iterator.next();
				if (entry == null) {
					continue;
				}
				Long indicatorId = entry.getKey();
				Long taskId = entry.getValue();
				if (taskId != null) {
					// Reuses the list already stored for the task or starts a new one, then stores
					// it back, so indicators that share a task collect in one list.
					List<Long> indicatorIds = taskIndicatorMap.get(taskId) == null ? new ArrayList<>(10)
							: taskIndicatorMap.get(taskId);
					indicatorIds.add(indicatorId);
					taskIndicatorMap.put(taskId, indicatorIds);
				}
			}
			if (taskIndicatorMap != null) {
				for (Iterator<Map.Entry<Long, List<Long>>> entryIterator = taskIndicatorMap.entrySet()
						.iterator(); entryIterator.hasNext();) {
					Map.Entry<Long, List<Long>> next = entryIterator.next();
					if (next == null) {
						continue;
					}
					Long taskId = next.getKey();
					List<Long> indicatorIDs = next.getValue();
					if (taskId != null && indicatorIDs != null) {
						// Each indicator id is a key of the source map and so sits under exactly
						// one task, which means putAll here never has two tasks competing for the
						// same indicator.
						Map<Long, DynamicObject> indicatorEvalRecord = queryIndicatorEvalRecord(taskId, indicatorIDs,
								areaRegEnum);
						finishIndicatorEvalRecord.putAll(indicatorEvalRecord);
					}
				}
			}
		}
		return finishIndicatorEvalRecord;
	}

	/**
	 * 保存自定义领域实例
	 * 
	 * @param custObj
	 */
	public void saveUpdateCustomArea(DynamicObject custObj) {
		// The instance is identified by the pair of workflow task and area configuration; both
		// values are read from the incoming object itself.
		Long flowrutaskId = custObj.getLong("flowrutask");
		Long confId = custObj.getLong("areaconf");
		QFilter custFilter = new QFilter("flowrutask", "=", flowrutaskId);
		custFilter.and(new QFilter("areaconf", "=", confId));
		Long userId = UserServiceHelper.getCurrentUserId();
		Date now = new Date();
		ObjCustomAreaInsEntityService OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE = new ObjCustomAreaInsEntityService();
		// TX.required puts the delete and the save in the same transaction, so a failure in either
		// rolls back both.
		TXHandle txHandle = TX.required();
		try {
			// The object saved is a clone of custObj, stamped with the current user and time, not
			// custObj itself.
			CloneUtils cloneUtils = new CloneUtils(false, true);
			QFilter customAreaRecordFilter = new QFilter("flowrutask", "=", flowrutaskId);
			customAreaRecordFilter.and(new QFilter("areaconf", "=", confId));
			// Existing instances for the same task and configuration are deleted before the save,
			// which leaves exactly one row per pair. Swapping the two steps would remove the row
			// that was just written.
			OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.deleteByFilter(new QFilter[] { customAreaRecordFilter });
			DynamicObject customAreaObj = (DynamicObject) cloneUtils.clone(custObj);
			customAreaObj.set("modifier", userId);
			customAreaObj.set("modifytime", now);
			OBJ_CUSTOM_AREA_INS_ENTITY_SERVICE.saveOne(customAreaObj);
		} catch (Exception ex) {
			// The exception is consumed after marking rollback and is not rethrown, so the method
			// returns normally even when nothing was persisted.
			txHandle.markRollback();
		} finally {
			// Closing in finally ends the handle on both the commit and the rollback path.
			txHandle.close();
		}
	}

	/**
	 * 查询综合评价领域评价记录
	 * 
	 * @param taskIds
	 *            流程任务ID
	 * @return 实例评价领域对象数组
	 */
	public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
		// 获取待查询的流程任务ID
		QFilter taskIdsFilter = new QFilter("flowrutask", "in", taskIds);
		// 查询领域评价记录
		return new ObjSumAreaRecordEntityService().queryOriginalArray(
				"flowrutask.id,flowrutask.taskstatus,ose,ole,activity", new QFilter[] { taskIdsFilter });
	}
	
	/**
	 * 
	 * 获取录入评价指标，指标的录入满分
	 * @param actEvalObjId 当前活动评价对象id
	 */
	public Map<String, BigDecimal> getInputScoreMap(Long actEvalObjId){

        // Five totals are built: the input indicators' full scores, their entered scores, the
        // minimum and maximum reachable with all areas, and the maximum of the non-input
        // indicators.
        BigDecimal inputIndicatorScore = BigDecimal.ZERO;
        BigDecimal inputIndSumScore = BigDecimal.ZERO;
        BigDecimal maxScore = BigDecimal.ZERO;
        BigDecimal minScore = BigDecimal.ZERO;
        // A linked map keeps the five keys in insertion order. It is returned empty when no normal
        // area takes part or when no input score exists.
        Map<String, BigDecimal> inputScoreMap = Maps.newLinkedHashMapWithExpectedSize(16);
        //根据评价对象id获取相应的领域和领域配置
        QFilter actEvalObjFilter = new QFilter("id", "=", actEvalObjId);
        // Resolves the chain evaluation object → activity → assess form → score system; each step
        // reads the id needed by the next query.
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf", new QFilter[] {actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");
        //根据活动id获取相应的考核方案
        QFilter activityFilter = new QFilter("id", "=", activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[] {activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        //根据考核方案id获取相应的考核方案
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm= new AssessFormEntityService().queryOne("scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel,indweightctrl",new QFilter[] {assessFormFilter});
        // indweightctrl chooses whether area weight is multiplied into indicator weight, and
        // scorecalcway chooses between raw sums and weighted values.
        String indWeightCtrl = assessForm.getString("indweightctrl");
        String scoreCalcWayStr = assessForm.getString("scorecalcway");
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        // With no score system, or with null bounds, maxSysScore and the starting minimum stay
        // zero, so every weighted contribution below becomes zero.
        if(null != scoreSystemDy) {
            maxSysScore = (scoreSystemDy.getBigDecimal("maxscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("maxscore")) ;
            minScore = (scoreSystemDy.getBigDecimal("minscore") == null ? BigDecimal.ZERO : scoreSystemDy.getBigDecimal("minscore"));
        }
        // A calculation way other than SUM or WEIGHT matches no branch, so both input totals stay
        // zero and the method returns the empty map.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        List<Long> genAreaConfIdList = new ArrayList<>(10);
        List<Long> addSubAreaConfIdList = new ArrayList<>(10);
        List<Long> addSubAreaInsIdList = new ArrayList<>(10);
        // Splits area entries by area type into normal-indicator configs and plus/minus configs;
        // entries of any other area type take no part in the totals.
        for(DynamicObject area: areaEntry) {
            Long areaRegId = area.getLong("areareg.id");
            Long areaConfId = area.getLong("areaconf");
            if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                genAreaConfIdList.add(areaConfId);
            }else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
                addSubAreaConfIdList.add(areaConfId);
            }
        }
        //根据领域配置id获取常规指标领域配置并筛选出参评指标领域配置
        QFilter genAreaConfFilter = new QFilter("id", "in", genAreaConfIdList);
        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray("id, isalloweval, ispartin, areascore, weight",new QFilter[] {genAreaConfFilter});
        // A normal area counts only when its config both allows evaluation and participates; if
        // none does, the empty map is returned.
        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(obj -> obj.getBoolean("isalloweval") && obj.getBoolean("ispartin")).map(obj-> obj.getLong("id")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(partinGenAreaConfIdList)) {  return inputScoreMap;}
        //根据领域配置id在领域实例中获取相应的领域实例
        List<Long> genAreaInsIdList = areaEntry.stream().filter(obj -> partinGenAreaConfIdList.contains(obj.getLong("areaconf"))).map(obj -> obj.getLong("areains")).collect(Collectors.toList());
        QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
        DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id , entryentity,scoresystem.maxscore", new QFilter[] {genAreaFilter});


        // Instances are keyed by their entryentity value, and the first one wins on duplicates.
        // The lookups below use an indicator row's id, so that id must equal this key or the
        // lookup returns null.
        Map<Long, DynamicObject> indMap = Arrays.stream(genAreaInsObjs).collect(Collectors.toMap(key -> key.getLong("entryentity"), value -> value, (key1,key2) -> key1));

        //获取领域实例体系指标中的录入信息
        List<Long> entryIdList = Arrays.stream(genAreaInsObjs).map(row -> row.getLong("entryentity")).collect(Collectors.toList());
        QFilter genAreaFilter1 = new QFilter("id", "in", entryIdList);
        DynamicObject[] genAreaIndObjs = new ObjGenAreaIndicatorEntityService().query("indctrscore,weight,evalscore,evalmode,ies,maxevalscore",new QFilter[] {genAreaFilter1});

        // First pass, over input-mode indicators only. SUM adds indctrscore and ies as they are.
        // WEIGHT scales both: with maxSysScore 100, areaweight 60, weight 50 and
        // area-times-indicator weighting, the full score adds 100×0.6×0.5=30, and ies 4 on an area
        // scale of 5 adds 0.8×30=24. Without that weighting, area weight is ignored: 50 and 40.
        for (DynamicObject genAreaIndObj : genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            if(HRStringUtils.equals(evalMode,EvalModeEnum.SYS_INPUT.getCode())) {
                if(scoreCalcWay == ScoreCalcWayEnum.SUM) {
                    inputIndicatorScore = inputIndicatorScore.add(genAreaIndObj.getBigDecimal("indctrscore"));
                    inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies"));
                } else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                    DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                    BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                    // Percentages are divided at scale 10 with HALF_UP rounding; the same scale is
                    // used for every weight and ratio in this method.
                    BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                    if(HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(), indWeightCtrl)) {
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                        inputIndicatorScore = inputIndicatorScore.add(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent));
                        inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP).multiply(
                                maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                    } else {
                        BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                        BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                        inputIndicatorScore = inputIndicatorScore.add(maxSysScore.multiply(weightPercent));
                        inputIndSumScore = inputIndSumScore.add(genAreaIndObj.getBigDecimal("ies").divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP).multiply(
                                maxSysScore.multiply(weightPercent)));
                    }
                }
            }
        }

        // Both input totals must be zero for the early return; a non-zero value in either one goes
        // on to compute the bounds.
        if(inputIndicatorScore.compareTo(BigDecimal.ZERO) == 0
                && inputIndSumScore.compareTo(BigDecimal.ZERO) == 0) {
            return inputScoreMap;
        }

        //对于非录入得分的指标，采用配置的分数系统判断最大值
        BigDecimal adjustScoreMax = BigDecimal.ZERO;
        // Second pass, over non-input indicators whose maxevalscore is positive; null or
        // non-positive maxima are skipped. SUM adds the maximum as is. WEIGHT scales it like ies:
        // a maximum of 5 on a scale of 5 with weights 60/50 adds 1×30=30.
        for(DynamicObject genAreaIndObj: genAreaIndObjs) {
            String evalMode = genAreaIndObj.getString("evalmode");
            if(!HRStringUtils.equals(evalMode, EvalModeEnum.SYS_INPUT.getCode())) {
                BigDecimal maxEvalScore = genAreaIndObj.getBigDecimal("maxevalscore");
                if(null != maxEvalScore && BigDecimal.ZERO.compareTo(maxEvalScore) < 0) {
                    if(scoreCalcWay == ScoreCalcWayEnum.SUM) {
                        adjustScoreMax = adjustScoreMax.add(maxEvalScore);
                    }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                        DynamicObject genAreaInsObj = indMap.get(genAreaIndObj.getLong("id"));
                        BigDecimal areaWeight = genAreaInsObj.getBigDecimal("areaweight");
                        BigDecimal areaWeightPercent = areaWeight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                        if(HRStringUtils.equals(IndWeightCtrlEnum.AREA_IND_WEIGHT_EQ_100PER.getValue(), indWeightCtrl)) {
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                            adjustScoreMax = adjustScoreMax.add(maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP)
                            		.multiply(maxSysScore.multiply(areaWeightPercent).multiply(weightPercent)));
                        } else {
                            BigDecimal weight = genAreaIndObj.getBigDecimal("weight");
                            BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                            adjustScoreMax = adjustScoreMax.add(maxEvalScore.divide(genAreaInsObj.getBigDecimal("scoresystem.maxscore"),10, RoundingMode.HALF_UP).multiply(maxSysScore.multiply(weightPercent)));
                        }
                    } 
                }
            }
        }


        // Area instances are queried again without entryentity. SUM adds each areascore. WEIGHT
        // adds maxSysScore×areaweight/100, so areas weighted 60 and 40 on a 100-point system give
        // a maximum of 60+40=100.
        DynamicObject[] genAreaInsObjs1 = new ObjGenAreaInsEntityService().queryOriginalArray("areaweight, areascore,id ,scoresystem.maxscore", new QFilter[] {genAreaFilter});
        for(DynamicObject genAreaInsObj: genAreaInsObjs1) {
            if(scoreCalcWay == ScoreCalcWayEnum.SUM) {
                BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                maxScore = maxScore.add(areaScore);
            }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT) {
                BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");
                BigDecimal weightPercent = weight.divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                BigDecimal areaScore  = maxSysScore.multiply(weightPercent);
                maxScore = maxScore.add(areaScore);
            }
        }
        //根据配置id和参与与否
        QFilter addSubAreaConfFilter = new QFilter("id", "in", addSubAreaConfIdList);
        // Plus/minus areas only widen the bounds, and only when their config participates.
        DynamicObject[]  addSubAreaConfObjs = new PlusMinusConfigEntityService().queryOriginalArray("id, ispartin", new QFilter[] {addSubAreaConfFilter});

        if(null != addSubAreaConfObjs && addSubAreaConfObjs.length > 0) {
            List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream().filter(obj -> obj.getBoolean("ispartin")).map(obj-> obj.getLong("id")).collect(Collectors.toList());
            if(partinASAreaConfIdList != null && !partinASAreaConfIdList.isEmpty()) {
                // Participating plus/minus configurations are turned into instance ids through the
                // area entries in the same way as the normal areas above.
                addSubAreaInsIdList = areaEntry.stream().filter(obj -> partinASAreaConfIdList.contains(obj.getLong("areaconf"))).map(obj -> obj.getLong("areains")).collect(Collectors.toList());
                QFilter addSubAreaFilter = new QFilter("id", "in", addSubAreaInsIdList);
                DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray("minareascore, maxareascore, ispartin", new QFilter[] {addSubAreaFilter});
                // Each plus/minus instance adds its own maximum and minimum. For example, a 0–100
                // system with one area of −10 to +5 gives a minimum of −10 and a maximum of 105.
                for(DynamicObject addSubAreaIns: addSubAreaInsObjs) {
                    BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                    maxScore = maxScore.add(maxAreaScore);
                    BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                    minScore = minScore.add(minAreaScore);
                }
            }
        }
        // The callers read these key strings, so renaming a key changes what every caller sees.
        inputScoreMap.put("inputIndicatorScore", inputIndicatorScore);
        inputScoreMap.put("inputIndSumScore", inputIndSumScore);
        inputScoreMap.put("minScoreWithArea", minScore);
        inputScoreMap.put("maxScoreWithArea", maxScore);
        inputScoreMap.put("adjustScoreMax", adjustScoreMax);
	    return inputScoreMap;
	}

    /**
     * 获取评估汇总限制
     */
    public EvaSumLimit requireEvaSumLimit(Long assessFormId) {

        // Only the evasumlimit column is needed; the form is read by primary key, so at most one
        // row matches.
        QFilter assessFormFilter = new QFilter("id", "=", assessFormId);
        DynamicObject assessForm = new AssessFormEntityService().queryOne(" evasumlimit , id ",new QFilter[]{assessFormFilter});
        String evasumlimitStr = assessForm.getString("evasumlimit");
        // An empty setting means the form sets no summary limit, and callers get null instead of
        // an enum value.
        if(HRStringUtils.isEmpty(evasumlimitStr)){
            return null;
        }
        EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
        return evaSumLimit;
    }


    /**
     * Returns true when the workflow has no visible target-formulation node, or when none of the
     * object's area entries is a normal indicator area or a plus/minus area; any one such entry
     * makes it false.
     */
    public boolean isOnlySelfDefineArea(Long actEvalObjId){
        QFilter actEvalObjFilter = new QFilter("id","=",actEvalObjId);
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne("activity, areaentry.areareg, areaentry.areains, areaentry.areaconf",new QFilter[]{actEvalObjFilter});
        // The activity is loaded in full only to reach the performance workflow it points to.
        DynamicObject activityDy = new AssessActivityApplicationService().queryOne(actEvalObj.getLong("activity.id"));
        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        boolean isHasTargetFormulate = isHasTargetFormulate(perfWorkFlowId);
        // Without a visible target-formulation step the area entries are not checked at all.
        if(!isHasTargetFormulate){
            return Boolean.TRUE;
        }
        DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
        for(DynamicObject area:areaEntry){
            Long areaRegId = area.getLong("areareg.id");
            if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)){
                return Boolean.FALSE;
            }else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Scans the workflow's node entries for the target-formulation node and returns that entry's
     * isshow flag; if no entry holds that node, the result is false.
     */
    public boolean isHasTargetFormulate(Long perfworkflowId){
        QFilter filter = new QFilter("id", "=", perfworkflowId);
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(filter);
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        for (DynamicObject dy: nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            // The first matching entry decides the result, so a duplicate entry for the same node
            // further down is never read.
            if(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().longValue() == node){
                return dy.getBoolean("isshow");
            }
        }
        return Boolean.FALSE;
    }


    /**
     * 获取非自定义考核项；自定义考核项本身就按等级套定义，无需归集
     * 最大总得分=所有考核项的最大总得分总和
     * 最小总得分=所有加减项的最小总得分总和
     */
    public Map<String,BigDecimal> getScoreRangeMap(Long actEvalObjId){
        // Result holds two keys, "maxscore" and "minscore"; both are always put, even when the
        // form has no summary limit.
        Map<String,BigDecimal> scoreRangeMap= new HashMap<>(16);
        BigDecimal maxScore = BigDecimal.ZERO;
        // Starts at zero but is replaced by the score system's minimum below when a score system
        // is found, so plus/minus minimums are added on top of that value.
        BigDecimal minScore = BigDecimal.ZERO;

        QFilter actEvalObjFilter = new QFilter("id","=",actEvalObjId);
        String selectProperties = "activity, areaentry.areareg, areaentry.areains, areaentry.areaconf";
        DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne(selectProperties, new QFilter[]{actEvalObjFilter});
        Long activityId = actEvalObj.getLong("activity.id");
        QFilter activityFilter = new QFilter("id","=",activityId);
        DynamicObject activityObj = new AssessActivityEntityService().queryOne("assessform", new QFilter[]{activityFilter});
        Long assessFormId = activityObj.getLong("assessform.id");
        QFilter assessFormFilter = new QFilter("id","=",assessFormId);
        String assessFormProperty = "scaletype, evasumlimit, limitmaxscore, limitminscore, scoresystem, evalway, scorecalcway, numaccuracy, sumconf, sumperflevel";
        DynamicObject assessForm = new AssessFormEntityService().queryOne(assessFormProperty,new QFilter[]{assessFormFilter});
        String evalWayStr = assessForm.getString("evalway");
        EvalWayEnum.getEvalWay(evalWayStr);
        String scoreCalcWayStr = assessForm.getString("scorecalcway");// 分数计算方式
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        Long scoreSystemId = assessForm.getLong("scoresystem.id");
        DynamicObject scoreSystemDy = new ScoreSystemEntityService().queryOne(scoreSystemId);
        BigDecimal maxSysScore = BigDecimal.ZERO;
        if(scoreSystemDy != null) {
             // A missing maxscore or minscore on the score system counts as zero.
             maxSysScore = scoreSystemDy.getBigDecimal("maxscore")==null?BigDecimal.ZERO:scoreSystemDy.getBigDecimal("maxscore");
             minScore = scoreSystemDy.getBigDecimal("minscore")==null?BigDecimal.ZERO:scoreSystemDy.getBigDecimal("minscore");
        }
        String evasumlimitStr = assessForm.getString("evasumlimit");
        // With no summary limit set, maxscore stays zero and minscore stays the score system's
        // minimum.
        if(HRStringUtils.isNotEmpty(evasumlimitStr)){
            EvaSumLimit evaSumLimit = EvaSumLimit.getEvaSumLimit(evasumlimitStr);
            // 1.首先从考核评估项中取，无则取考核方案里设置的值
            DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
            // These lists collect configuration ids from the area entries, then the instance ids
            // of the entries whose configuration takes part.
            List<Long> genAreaConfIdList = new ArrayList<>(10);
            List<Long> genAreaInsIdList = new ArrayList<>(10);
            List<Long> addSubAreaConfIdList = new ArrayList<>(10);
            List<Long> addSubAreaInsIdList = new ArrayList<>(10);
            switch (evaSumLimit){
                // No limit: the maximum is the sum over participating normal indicator areas plus
                // the sum of participating plus/minus maximums, and the minimum is the score
                // system minimum plus the sum of plus/minus minimums.
                case NOT_LIMIT:
                    for(DynamicObject area:areaEntry){
                        Long areaRegId = area.getLong("areareg.id");
                        Long areaConfId = area.getLong("areaconf");// 取配置上的id
                        if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)){
                            genAreaConfIdList.add(areaConfId);
                        }else if(AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)){
                            addSubAreaConfIdList.add(areaConfId);
                        }
                    }
                    if(!genAreaConfIdList.isEmpty()){
                        QFilter genAreaConfFilter = new QFilter("id","in",genAreaConfIdList);
                        String genAreaConfProp = "id, isalloweval, ispartin, areascore, weight";
                        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray(genAreaConfProp,new QFilter[]{genAreaConfFilter});
                        // A normal indicator area counts only when its configuration has both
                        // isalloweval and ispartin set.
                        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(obj -> {return obj.getBoolean("isalloweval") && obj.getBoolean("ispartin");}).map(obj -> {return obj.getLong("id");}).collect(Collectors.toList());
                        // If areas exist but none take part, maxScore stays zero here rather than
                        // falling back to the score system maximum.
                        if(partinGenAreaConfIdList!=null && !partinGenAreaConfIdList.isEmpty()){
                            // Entries are matched back by configuration id, so every entry sharing
                            // a participating configuration contributes its instance.
                            genAreaInsIdList = areaEntry.stream().filter(obj -> {
                                return partinGenAreaConfIdList.contains(obj.getLong("areaconf"));
                            }).map(obj -> {
                                return obj.getLong("areains");
                            }).collect(Collectors.toList());
                            QFilter genAreaFilter = new QFilter("id", "in", genAreaInsIdList);
                            String genAreaInsPro = "areaweight, areascore, entryentity, entryentity.weight";
                            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().query(genAreaInsPro, new QFilter[]{genAreaFilter});
                            // 最大总得分=所有非自定义考核项的本项考核分值得分最大值总和；
                            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                                // Under SUM each area adds its own area score; under WEIGHT and
                                // AVG_WEIGHT each area adds its weight's share of the score system
                                // maximum; any other calculation way adds nothing.
                                if (scoreCalcWay == ScoreCalcWayEnum.SUM) {
                                    BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                    maxScore = maxScore.add(areaScore);
                                } else if (scoreCalcWay == ScoreCalcWayEnum.WEIGHT || scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT) {
                                    BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");// 权重为百分数，此处需要转化为小数
                                    // Example: weights 30 and 70 with a score system maximum of
                                    // 100 give 0.3000000000 × 100 + 0.7000000000 × 100 = 100; the
                                    // quotient keeps ten decimals, rounded half up.
                                    BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10, RoundingMode.HALF_UP);
                                    BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                    maxScore = maxScore.add(areaScore);
                                }
                            }
                        }
                    }else{
                        // 如果没有选择非自定义考核项，则最大总得分=评分体系的最大分
                        maxScore = maxSysScore;
                    }
                    // The plus/minus configurations are queried even when the entries name none.
                    QFilter addSubAreaConfFilter = new QFilter("id","in",addSubAreaConfIdList);
                    String addSubAreaConfProp = "id, ispartin";
                    DynamicObject[] addSubAreaConfObjs = new PlusMinusConfigEntityService().queryOriginalArray(addSubAreaConfProp,new QFilter[]{addSubAreaConfFilter});
                    if(addSubAreaConfObjs!=null && addSubAreaConfObjs.length> 0){
                        // Plus/minus areas count only when their configuration has ispartin set;
                        // isalloweval is not checked for them.
                        List<Long> partinASAreaConfIdList = Arrays.asList(addSubAreaConfObjs).stream().filter(obj -> {return obj.getBoolean("ispartin");}).map(obj -> {return obj.getLong("id");}).collect(Collectors.toList());
                        if(partinASAreaConfIdList!=null && !partinASAreaConfIdList.isEmpty()){
                            addSubAreaInsIdList = areaEntry.stream().filter(obj -> {return partinASAreaConfIdList.contains(obj.getLong("areaconf"));}).map(obj ->{return obj.getLong("areains");}).collect(Collectors.toList());
                            QFilter addSubAreaFilter = new QFilter("id","in",addSubAreaInsIdList);
                            String addSubAreaInsPro = "minareascore, maxareascore, ispartin";
                            DynamicObject[] addSubAreaInsObjs = new ObjAddSubAreaInsEntityService().queryOriginalArray(addSubAreaInsPro,new QFilter[]{addSubAreaFilter});
                            //最大总得分=所有非自定义考核项的本项考核分值得分最大值总和 + 所有加减项的最大值总和
                            //最小总得分=所有加减项的最小总得分总和
                            for(DynamicObject addSubAreaIns:addSubAreaInsObjs){
                                BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
                                maxScore = maxScore.add(maxAreaScore);
                                BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
                                minScore = minScore.add(minAreaScore);
                            }
                        }
                    }
                    break;
                // Limit on the sum: plus/minus areas are left out, so the maximum comes from
                // normal indicator areas alone and the minimum stays the score system minimum.
                case SUM_LIMIT:
                    for(DynamicObject area:areaEntry){
                        Long areaRegId = area.getLong("areareg.id");
                        Long areaConfId = area.getLong("areaconf");// 取配置上的id
                        if(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)){
                            genAreaConfIdList.add(areaConfId);
                        }
                    }
                    if(!genAreaConfIdList.isEmpty()){
                        QFilter genAreaConfFilter = new QFilter("id","in",genAreaConfIdList);
                        String genAreaConfProp = "id, isalloweval, ispartin, areascore, weight";
                        DynamicObject[] genAreaConfObjs = new NormalConfigEntityService().queryOriginalArray(genAreaConfProp,new QFilter[]{genAreaConfFilter});
                        List<Long> partinGenAreaConfIdList = Arrays.asList(genAreaConfObjs).stream().filter(obj -> {return obj.getBoolean("isalloweval") && obj.getBoolean("ispartin");}).map(obj -> {return obj.getLong("id");}).collect(Collectors.toList());
                        if(partinGenAreaConfIdList!=null && !partinGenAreaConfIdList.isEmpty()){
                            // As in the no-limit case, entries are selected by participating
                            // configuration id and their instance ids are queried.
                            genAreaInsIdList = areaEntry.stream().filter(obj -> {return partinGenAreaConfIdList.contains(obj.getLong("areaconf"));}).map(obj -> {return obj.getLong("areains");}).collect(Collectors.toList());
                            QFilter genAreaFilter = new QFilter("id","in",genAreaInsIdList);
                            String genAreaInsPro = "areaweight, areascore, entryentity, entryentity.weight";
                            DynamicObject[] genAreaInsObjs = new ObjGenAreaInsEntityService().query(genAreaInsPro,new QFilter[]{genAreaFilter});
                            // 最大总得分=所有非自定义考核项的本项考核分值得分最大值总和；
                            for (DynamicObject genAreaInsObj : genAreaInsObjs) {
                                if(scoreCalcWay == ScoreCalcWayEnum.SUM){
                                    BigDecimal areaScore = genAreaInsObj.getBigDecimal("areascore");
                                    maxScore = maxScore.add(areaScore);
                                }else if(scoreCalcWay == ScoreCalcWayEnum.WEIGHT || scoreCalcWay == ScoreCalcWayEnum.AVG_WEIGHT){
                                    BigDecimal weight = genAreaInsObj.getBigDecimal("areaweight");// 权重为百分数，此处需要转化为小数
                                    BigDecimal weightPercent = weight.divide(new BigDecimal("100"),10, RoundingMode.HALF_UP);
                                    BigDecimal areaScore = maxSysScore.multiply(weightPercent);
                                    maxScore = maxScore.add(areaScore);
                                }
                            }
                        }
                    }else{
                        // No normal indicator area on the object, so the maximum falls back to the
                        // score system maximum.
                        maxScore = maxSysScore;
                    }
                    break;
                case APPOINT_SUM_LIMIT:
                    // An appointed limit takes both bounds straight from the form, with a missing
                    // value read as zero, and ignores the area entries and the score system
                    // minimum.
                    maxScore = assessForm.getBigDecimal("limitmaxscore")==null?BigDecimal.ZERO:assessForm.getBigDecimal("limitmaxscore");
                    minScore = assessForm.getBigDecimal("limitminscore")==null?BigDecimal.ZERO:assessForm.getBigDecimal("limitminscore");
                    break;
                default:
                    // Any other limit value keeps the score system minimum and uses the score
                    // system maximum.
                    maxScore = maxSysScore;
            }
        }
        scoreRangeMap.put("maxscore",maxScore);
        scoreRangeMap.put("minscore",minScore);
        return scoreRangeMap;
    }

    /**
     * 查询具体评估对象的配置实例id，转为map
     * @return key: areaReg.id value: areaInsIds
     */
    private Map<Long,List<Long>> queryEvalObjAreaEntry2Map(Long actEvalObjId){
        // Groups the object's area instance ids by area register id, in the order the rows are
        // returned; a register id seen twice gets both instances in one list.
        QFilter filter = new QFilter("id","=",actEvalObjId);
        DynamicObject[] actObjAreaEntryArr = new ActivityEvaluationObjectEntityService().queryOriginalArray("id,areaentry.areareg.id,areaentry.areains",new QFilter[]{filter});
        Map<Long,List<Long>> listMap = new HashMap<>(16);
        if(actObjAreaEntryArr!=null){
            for(DynamicObject actObjAreaEntry:actObjAreaEntryArr){
                if(actObjAreaEntry!=null){
                    long areaRegId = actObjAreaEntry.getLong("areaentry.areareg.id");
                    long areaIns = actObjAreaEntry.getLong("areaentry.areains");
                    // Reuses the list already stored for this register id, so putting it back only
                    // changes the map the first time the id appears.
                    List<Long> areaInsList = listMap.get(areaRegId)==null? new ArrayList<>(10) : listMap.get(areaRegId);
                    areaInsList.add(areaIns);
                    listMap.put(areaRegId,areaInsList);
                }
            }
        }
        return listMap;
    }

    /**
     * Rejects a null argument with a KDBizException whose message names the parameter, e.g.
     * "taskEvalBo param can not be null".
     */
    private void judgeObjNotNull(Object obj, String paramName) {
        if (obj == null) {
            String msg = String.format("%s param can not be null", paramName);
            throw new KDBizException(msg);
        }
    }

    /**
     *  当为总分的时候，需要平铺得到总分区域记录的改动
     * @param taskAreaRecordMap 各区域的记录实体类
     * @param taskEvalBo 任务评估信息
     */
    private void genNewSumAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        // A null map means nothing to copy, and the task's stored records are left untouched.
        if(taskAreaRecordMap == null){
            return;
        }
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.SUM_AREA_PK);
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {
            // Each non-null source record becomes a new empty record that is tied to the task's
            // process, node and role and gets the SYNC_FIELDS values; null entries in the array
            // are skipped.
            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // One Date is shared so that createtime and modifytime of a copy are exactly
                    // equal.
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);
                    for (String field : SYNC_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    saveDyList.add(newDynamicObj);

                }
            }
        }
        // Stored records are replaced only when at least one copy was built; with no source
        // records the old ones stay.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];

            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());

            // All summary-area records of this flow task are deleted before the copies are saved,
            // so the task ends up with exactly the new set instead of old and new side by side.
            entityService.deleteByFilter(new QFilter[]{filter});

            entityService.save(saveDyListArray);
        }

    }

    /**
     * Creates one custom-area record per non-null template under the custom area key. The template
     * supplies CUSTOM_SYNC_FIELDS; when an earlier task is found, the language and attachment
     * fields come from that task's record with the same area configuration. A null map returns at
     * once, and a missing or empty array leaves nothing to save, so nothing is deleted either.
     */
    private void genNewCustomAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        // The service is first used inside the loop, so its entry must exist whenever the map
        // holds custom templates.
        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.CUSTOM_AREA_PK);
        if (dynamicObjectArray != null && dynamicObjectArray.length > 0) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {
                    // Each record starts as a blank object from the service, so any field not set
                    // below keeps the value the blank object has.
                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // One timestamp is taken per record and used for both fields, so a newly built
                    // record always has equal createtime and modifytime.
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步字段值
                    for (String field  : CUSTOM_SYNC_FIELDS) {
                        // Nothing else in this method sets areaconf, so the areaconf read later
                        // for the delete filter is present only if CUSTOM_SYNC_FIELDS carries it.
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }

                    //上版本已完成数据
                    Long preRoleTaskId = queryPreRoleOfNoCrossLastTask(taskEvalBo.getTaskId());
                    // A null earlier-task id skips all carry-over, and the record keeps only the
                    // task context and the synced template fields.
                    if (preRoleTaskId != null) {
                        // Matching uses the template's areaconf, so carried values come from the
                        // earlier task's record for the same area configuration.
                        long confId = dynamicObject.getLong("areaconf");
                        DynamicObject indicatorDy = queryCustomAreaEvalRecordByConfId(preRoleTaskId, confId);
                        // An empty or missing earlier record leaves the language and attachment
                        // fields as the blank object had them.
                        if (!ObjectUtils.isEmpty(indicatorDy)) {
                            //同步多语言字段值
                            for (int i = 0; i < (CUSTOM_LANG_FIELDS).length; i++) {
                                String fieldKey = CUSTOM_LANG_FIELDS[i];
                                // These fields are set after the CUSTOM_SYNC_FIELDS copy, so where
                                // both arrays name a field, the earlier task's value wins.
                                newDynamicObj.set(fieldKey, indicatorDy.get(fieldKey));
                            }
                            //同步附件
                            for (int i = 0; i < (CUSTOM_ATTACH_FIELDS).length; i++) {
                                String fieldKey = CUSTOM_ATTACH_FIELDS[i];
                                DynamicObjectCollection attachColl = indicatorDy.getDynamicObjectCollection(fieldKey);
                                DynamicObjectType objectType = attachColl.getDynamicObjectType();
                                // The new collection is owned by the new record. Each attachment
                                // row is copied into a new object before it is added, so the new
                                // record holds its own row objects rather than those of the
                                // earlier record.
                                MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, newDynamicObj);
                                if (attachColl != null) {
                                    for (DynamicObject attach : attachColl) {
                                        if (attach == null) {
                                            // Null rows in the earlier collection are skipped
                                            // rather than copied.
                                            continue;
                                        }
                                        DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
                                        DynamicObjectUtils.copy(attach, copedDy);
                                        collection.add(copedDy);
                                    }
                                }
                                // The field is replaced only when at least one row was copied;
                                // otherwise the new record keeps whatever the blank object had for
                                // it.
                                if (collection.size() > 0) {
                                    newDynamicObj.set(fieldKey, collection);
                                }
                            }
                        }
                    }
                    saveDyList.add(newDynamicObj);
                }
            }

        }
        // This task's stored records whose areaconf matches a record being saved are deleted
        // before the save. Running the builder again for the same task therefore replaces its
        // custom records instead of adding a second set.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // Example: for two new records with areaconf 11 and 12, the filter becomes
                // flowrutask equal to the task id and areaconf in [11, 12]. The task's records for
                // other configurations are left alone.
                long areaId = dynamicObject.getLong("areaconf");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("areaconf", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }

    }

    /**
     * Builds attachment-area records. The header takes ATTACH_FIELDS; each template entry becomes
     * a new entry stamped with the task context and ATTACH_SYNC_ENTRYFIELDS. Then realfinishdate
     * and customfield are filled from the earlier task's indicator records where indicator ids
     * match. Unlike the custom builder, deletion is keyed on area.id rather than areaconf.
     */
    private void genNewAttachAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.ATTACH_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.ATTACH_AREA_PK);
        if (dynamicObjectArray != null) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {

                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步主单字段值
                    for (String field : ATTACH_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    // A template with no entries still produces a header record; only its entry
                    // collection stays unset.
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        // The collection is created against the new header. Each entry is built
                        // from the service's entry type rather than copied, so only the listed
                        // entry fields travel from the template entry.
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);
                            //复制同步分录字段值
                            for (String syncEntryField : ATTACH_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }
                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }

                        //设置指标实际完成情况
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.ATTACH_AREA);
                        // The lookup runs once per template record, after all its entries exist,
                        // and returns earlier records keyed by indicator id. A null map leaves
                        // every entry without completion values.
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                // Entries are matched on indicator.id, which is present only if
                                // ATTACH_SYNC_ENTRYFIELDS carries the indicator. An indicator
                                // absent from the map keeps blank completion fields.
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    // These two values are set after the entry-field copy, so they
                                    // replace anything that copy put into the same keys.
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("customfield", finishRecord.get("customfield"));
                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            // Entries are attached only when at least one was built.
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }

                    saveDyList.add(newDynamicObj);
                }
            }

        }

        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // The delete filter takes area.id from the new header, so ATTACH_FIELDS must carry
                // the area. This task's stored records for exactly these areas are then removed
                // before the save.
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }
    }

    /**
     * Follows the attachment builder's flow for the plus-minus area, with two differences: the
     * header also stores node and role weights from taskEvalBo, and the carried completion values
     * are realfinishdate, qualityres and finishdesc.
     */
    private void genNewAddSubAreaRecord(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.PLUS_MINUS_AREA_PK);
        if (dynamicObjectArray != null) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {

                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowruproc", taskEvalBo.getFlowruProcId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // Both weights are taken from taskEvalBo as they stand when the record is
                    // built and are stamped on every header.
                    newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                    newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步主单字段值
                    for (String field : ADDSUB_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    // Templates without entries still yield a header record; only templates with
                    // entries get a new collection.
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);

                            //复制同步分录字段值
                            for (String syncEntryField : ADDSUB_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }

                            newEntryDy.getLong("indicator.id");
                            newEntryColl.add(newEntryDy);
                        }

                        //设置指标实际完成情况
                        Map<Long, DynamicObject> indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskEvalBo.getTaskId(), AreaRegEnum.PLUS_MINUS_AREA);
                        // A null map skips carry-over. Otherwise each matched entry has the three
                        // completion values replaced by the earlier record's values, overriding
                        // anything the entry-field copy put there.
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                // An indicator with no earlier record keeps the values from the
                                // template entry copy.
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                }
                            }
                        }
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }

                    saveDyList.add(newDynamicObj);
                }
            }

        }

        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                // The area ids come from ADDSUB_FIELDS through the header copy. The delete removes
                // this task's stored plus-minus records for these areas before the new ones are
                // saved.
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }

    }

    /**
     * Builds normal indicator area records. It is the only builder that chooses between two
     * sources of earlier completion data. When the preceding role is not across nodes, it uses the
     * lookup by task; otherwise it asks for cross-node records for this task's indicator ids.
     */
    private void genNewGenAreaRecordObject(Map<Long, DynamicObject[]> taskAreaRecordMap, RuTaskEvalBo taskEvalBo) {
        if (taskAreaRecordMap == null) {
            return;
        }

        OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        List<DynamicObject> saveDyList = new ArrayList<>(10);
        DynamicObject[] dynamicObjectArray = taskAreaRecordMap.get(AssessRuleConstants.NORM_INDCTR_AREA_PK);
        if (dynamicObjectArray != null) {

            for (DynamicObject dynamicObject : dynamicObjectArray) {
                if (dynamicObject != null) {

                    DynamicObject newDynamicObj = entityService.generateEmptyDynamicObject();
                    newDynamicObj.set("flowrutask", taskEvalBo.getTaskId());
                    newDynamicObj.set("flowrunode", taskEvalBo.getFlowruNodeId());
                    newDynamicObj.set("flowrurole", taskEvalBo.getFlowruroleId());
                    // Node and role weights are stamped on each header, as in the plus-minus
                    // builder.
                    newDynamicObj.set("nodeweight", taskEvalBo.getNodeWeight());
                    newDynamicObj.set("roleweight", taskEvalBo.getRoleWeight());
                    Date date = new Date();
                    newDynamicObj.set("createtime", date);
                    newDynamicObj.set("modifytime", date);

                    //复制同步主单字段值
                    for (String field : GEN_FIELDS) {
                        newDynamicObj.set(field, dynamicObject.get(field));
                    }
                    // Indicator ids are gathered per template record, in entry order, because the
                    // cross-node lookup needs them as the value list for this task.
                    List<Long> indicatorIdList = new ArrayList<>(10);
                    DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        DynamicObjectCollection newEntryColl = entityService.generateEmptyEntryCollection(newDynamicObj, "entryentity");
                        for (DynamicObject entry : entryentity) {
                            DynamicObject newEntryDy = entityService.generateEmptyEntryDynamicObject("entryentity");
                            newEntryDy.set("indflowrutask", taskEvalBo.getTaskId());
                            newEntryDy.set("indflowruproc", taskEvalBo.getFlowruProcId());
                            newEntryDy.set("indflowrunode", taskEvalBo.getFlowruNodeId());
                            newEntryDy.set("indflowrurole", taskEvalBo.getFlowruroleId());
                            newEntryDy.set("indcreatetime", date);
                            newEntryDy.set("indmodifytime", date);

                            //复制同步分录字段值
                            for (String syncEntryField : GEN_SYNC_ENTRYFIELDS) {
                                newEntryDy.set(syncEntryField, entry.get(syncEntryField));
                            }

                            // The id is read after the GEN_SYNC_ENTRYFIELDS copy, so it reflects
                            // the indicator of the template entry.
                            long indicatorId = newEntryDy.getLong("indicator.id");
                            indicatorIdList.add(indicatorId);
                            newEntryColl.add(newEntryDy);
                        }

                        //设置指标实际完成情况
                        //是否跨节点、角色
                        boolean crossNodeOfPreRule = isCrossNodeOfPreRole(taskEvalBo.getTaskId());
                        // The default is an empty map. If the cross-node lookup returns null, the
                        // loop below still runs but finds no matches.
                        Map<Long, DynamicObject> indEvalRecordMap = new HashMap<>(16);
                        if (!crossNodeOfPreRule) {
                            indEvalRecordMap = queryIndicatorEvalRecordOfPreRoleLastTask(taskEvalBo.getTaskId(), AreaRegEnum.NORM_INDCTR_AREA);
                        } else {
                            Map<Long, List<Long>> taskMap = new HashMap<>(16);
                            // The map holds a single task: for task 500 with indicators 1 and 2,
                            // it is {500: [1, 2]}.
                            taskMap.put(taskEvalBo.getTaskId(), indicatorIdList);
                            IndicatorEvalRecordBo evalRecordBo = queryPreTaskCrossEvalRecord(taskMap, AreaRegEnum.NORM_INDCTR_AREA);
                            if (evalRecordBo != null) {
                                // Only the finish-record map of the result is used. It may be
                                // null, which the check below handles.
                                indEvalRecordMap = evalRecordBo.getFinishEvalRecordMap();
                            }
                        }
                        if (indEvalRecordMap != null) {
                            for (DynamicObject newEntryObj : newEntryColl) {
                                long indicatorId = newEntryObj.getLong("indicator.id");
                                DynamicObject finishRecord = indEvalRecordMap.get(indicatorId);
                                // Besides realfinishdate, qualityres and finishdesc, five custom
                                // fields are carried under the customfiled spelling that both
                                // records share.
                                if (finishRecord != null) {
                                    newEntryObj.set("realfinishdate", finishRecord.get("realfinishdate"));
                                    newEntryObj.set("qualityres", finishRecord.get("qualityres"));
                                    newEntryObj.set("finishdesc", finishRecord.get("finishdesc"));
                                    newEntryObj.set("customfiled1", finishRecord.get("customfiled1"));
                                    newEntryObj.set("customfiled2", finishRecord.get("customfiled2"));
                                    newEntryObj.set("customfiled3", finishRecord.get("customfiled3"));
                                    newEntryObj.set("customfiled4", finishRecord.get("customfiled4"));
                                    newEntryObj.set("customfiled5", finishRecord.get("customfiled5"));
                                }
                            }
                        }
                        // Entries are attached only when at least one was built.
                        if (newEntryColl != null && !newEntryColl.isEmpty()) {
                            newDynamicObj.set("entryentity", newEntryColl);
                        }
                    }

                    saveDyList.add(newDynamicObj);
                }
            }

        }

        // The delete-then-save step mirrors the other builders, keyed on area.id from GEN_FIELDS.
        if (!saveDyList.isEmpty()) {
            DynamicObject[] saveArr = new DynamicObject[saveDyList.size()];
            DynamicObject[] saveDyListArray = saveDyList.toArray(saveArr);

            List<Long> areaInsIdList = new ArrayList<>(10);
            for (DynamicObject dynamicObject : saveDyListArray) {
                long areaId = dynamicObject.getLong("area.id");
                areaInsIdList.add((long) areaId);
            }
            if (areaInsIdList.size() > 0) {
                QFilter filter = new QFilter("flowrutask", "=", taskEvalBo.getTaskId());
                filter.and(new QFilter("area", "in", areaInsIdList));
                entityService.deleteByFilter(new QFilter[]{filter});
            }

            entityService.save(saveDyListArray);
        }

    }

	/**
	 * 生成跳转节点的评价记录
	 * @param taskId	当前评价任务uniqueId
	 * @param actEvalObjId	考核评价对象uniqueId
	 * @param jumpTaskIds	跳转任务的uniqueIds
	 */
	public boolean genEvalRecordForJump(Long taskId, Long actEvalObjId, List<Long> jumpTaskIds) {

		// Stays true unless generation throws; a current task that cannot be found returns false
		// directly instead.
		boolean isSuccess = true;

		// 当前评价任务
		judgeObjNotNull(taskId, "taskId");

		// 考核评价对象
		judgeObjNotNull(actEvalObjId, "actEvalObjId");

		// 跳转目标任务
		judgeObjNotNull(jumpTaskIds, "jumpTaskIds");

		// Everything generated for all jump targets runs under this handle: any exception marks it
		// for rollback, and finally always closes it.
		TXHandle txHandle = TX.required();

		// 组装评价任务信息
		Map<Long,RuTaskEvalBo> taskEvalBoMap = getLongRuTaskEvalBoMap(taskId, jumpTaskIds);

		try {
			// 当前节点获取
			RuTaskEvalBo ruTaskEvalBo = taskEvalBoMap.get(taskId);

			// The finally block still closes the handle here, with no rollback mark.
			if (ruTaskEvalBo == null) {
				LOG.error("taskId:{}, ruTaskEvalBo is null", taskId);
				return false;
			}

			// 当前节点类型
			Long nodeTypeId = ruTaskEvalBo.getFlowNodedefNodeTypeId();

			// 当前任务各域的评价记录
			Map<Long, DynamicObject[]> taskAreaRecordMap = getAreaEvalRecord(taskId, actEvalObjId, nodeTypeId);

			// 针对每个跳转任务生成评价记录
			// 1. 当前节点为单人评分、目标节点为单人评分时，生成各域的评价记录及汇总评价记录；
			// 目标节点为批量评分时，只生成汇总评价记录
			// 2. 当前节点为批量评分时，只生成汇总评价记录
			for (Long jumpTaskId : jumpTaskIds) {

				// Null ids and ids with no loaded task are skipped without error, so a list that
				// holds only unknown targets still returns true.
				if (jumpTaskId == null) {
					continue;
				}

				// 跳转节点的任务信息
				RuTaskEvalBo taskEvalBo = taskEvalBoMap.get(jumpTaskId);

				if (taskEvalBo == null) {
					continue;
				}

				// 目标节点节点类型
				Long nodeDefNodeTypeId = taskEvalBo.getFlowNodedefNodeTypeId();

				// 当前节点为单人评分
				if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {

					// When the current node is single-person scoring, a target of any other node
					// type gets no records at all.
					if (NodeTypeEnum.EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
						// 生成指标评价记录
						genNewGenAreaRecordObject(taskAreaRecordMap, taskEvalBo);
						// 生成增减分评价记录
						genNewAddSubAreaRecord(taskAreaRecordMap, taskEvalBo);
						// 生成权重加减分评价记录
						genNewAttachAreaRecord(taskAreaRecordMap, taskEvalBo);
						// 生成自定义评价记录
						genNewCustomAreaRecord(taskAreaRecordMap, taskEvalBo);
						// 生成汇总评价记录
						genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
					}
					else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
						// 生成汇总评价记录
						genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
					}
				}
				else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {
					// 生成汇总评价记录
					genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
				}
			}

		} catch (Exception ee) {

			// The rollback covers the whole transaction, so records already generated for earlier
			// targets are discarded as well.
			LOG.error("jump eval task fail:", ee);
			txHandle.markRollback();
			isSuccess = false;
			return isSuccess;

		} finally {
			txHandle.close();
		}

		return isSuccess;
	}

	/**
	 * 获取域的评价记录
	 * @param taskId	当前节点任务ID
	 * @param actEvalObjId	考核评价对象ID
	 * @param nodeTypeId	节点类型ID
	 */
	private Map<Long, DynamicObject[]> getAreaEvalRecord(Long taskId, Long actEvalObjId, Long nodeTypeId) {

		// Maps area registration pk to that area's records; a node type that is neither single nor
		// batch scoring returns this map empty.
		Map<Long, DynamicObject[]> taskAreaRecordMap = new HashMap<>(16);

		// 单人评分
		if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {

			// 获取考核对象域信息
			Map<Long, List<Long>> areaEntryMap = queryEvalObjAreaEntry2Map(actEvalObjId);

			// 考核对象域定义按域分组
			if (areaEntryMap != null) {

				// Only the indicator, add/subtract and attach areas are loaded by area instance;
				// other area keys from the object's area entries are ignored, and an area with no
				// instances gets no entry in the map.
				Iterator<Map.Entry<Long, List<Long>>> entryIterator = areaEntryMap.entrySet().iterator();

				while (entryIterator.hasNext()) {

					Map.Entry<Long, List<Long>> next = entryIterator.next();

					if (next != null) {

						Long areaReg = next.getKey();

						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaReg)
								|| AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaReg)
								|| AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg)) {

							List<Long> areaInsList = next.getValue();

							if (areaInsList == null || areaInsList.isEmpty()) {

								continue;
							}

							OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(areaReg);

							// Limits the load to this task's records that belong to the object's
							// listed area instances.
							QFilter filter = new QFilter("flowrutask", "=", taskId);
							filter.and(new QFilter("area", "in", areaInsList));

							DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});

							taskAreaRecordMap.put(areaReg, dynamicObjectArray);
						}
					}
				}
			}

			// 汇总评价
			OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);

			// Summary records are matched by task alone, with no area filter.
			QFilter filter = new QFilter("flowrutask", "=", taskId);

			DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});

			taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);

			// 自定义评价
			// 获取该对象自定义域的ID
			DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().
					queryOriginalOne("id,activity.id", actEvalObjId);

			// The custom area is found through the object's activity, then that activity's assess
			// form, whose areaconfentry rows registered as the custom area supply the areaconf
			// ids.
			long activityId = actEvalObj.getLong("activity.id");

			QFilter activityFilter = new QFilter("id", "=", activityId);

			DynamicObject activityObj = new AssessActivityEntityService().
					queryOne("assessform", new QFilter[]{activityFilter});

			long assessFormId = activityObj.getLong("assessform.id");

			DynamicObject assessFormDy = queryExecuteAssessForm(assessFormId);

			DynamicObjectCollection areaConfEntry = assessFormDy.getDynamicObjectCollection("areaconfentry");

			List<Long> configIdList = new ArrayList<>(10);

			for (DynamicObject areaDy : areaConfEntry) {

				Long areaRegId = areaDy.getLong("areareg.id");

				if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {

					configIdList.add(areaDy.getLong("areaconf"));
				}
			}

			// If the form has no custom area configuration, the map gets no CUSTOM_AREA_PK entry.
			if (!configIdList.isEmpty()) {

				// 获取自定义评价记录
				entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);

				QFilter customFilter = new QFilter("flowrutask", "=", taskId);
				customFilter.and(new QFilter("areaconf", "in", configIdList));

				DynamicObject[] customDyArr = entityService.loadDynamicObjectArray(new QFilter[]{customFilter});

				taskAreaRecordMap.put(AssessRuleConstants.CUSTOM_AREA_PK, customDyArr);
			}

		} // 批量评分
		else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {

			// Batch scoring loads only the summary records of the task.
			OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);

			QFilter filter = new QFilter("flowrutask", "=", taskId);

			DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});

			taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);
		}

		return taskAreaRecordMap;
	}

	/**
	 * 组装任务评价信息
	 * @param taskId	当前节点任务ID
	 * @param jumpTaskIds	跳转任务ID
	 */
	private Map<Long, RuTaskEvalBo> getLongRuTaskEvalBoMap(Long taskId, List<Long> jumpTaskIds) {

		// The order of ids does not matter because the result is keyed by id; an id that appears
		// twice ends up as one entry.
		List<Long> taskIdList = new ArrayList<>(10);
		taskIdList.add(taskId);
		taskIdList.addAll(jumpTaskIds);

		// 流程任务信息
		String selectFields = "id,flowruproc.id,flowrunode.id,flowrurole.id,flowrunode.flownodedef.nodetype,flowrunode.nodeweight,flowrurole.roleweight";

		QFilter filter = new QFilter("id", "in", taskIdList);

		DynamicObject[] taskDynamicArr = new FlowRuTaskEntityService()
				.queryOriginalArray(selectFields, new QFilter[]{filter});

		// 任务ID -> 任务评价信息
		Map<Long,RuTaskEvalBo> taskEvalBoMap = new HashMap<>(16);

		// Tasks not found by the query are just absent from the map; the caller treats a missing
		// current task as failure and a missing target as skip.
		if (taskDynamicArr != null) {

			for (DynamicObject taskDy : taskDynamicArr) {

				if (taskDy == null) {
					continue;
				}

				long taskID = taskDy.getLong("id");

				RuTaskEvalBo ruTaskEvalBo = new RuTaskEvalBo();

				// 流程任务uniqueId
				ruTaskEvalBo.setTaskId(taskID);

				// 流程实例uniqueId
				ruTaskEvalBo.setFlowruProcId(taskDy.getLong("flowruproc.id"));

				// 流程运行节点uniqueId
				ruTaskEvalBo.setFlowruNodeId(taskDy.getLong("flowrunode.id"));

				// 流程运行角色uniqueId
				ruTaskEvalBo.setFlowruroleId(taskDy.getLong("flowrurole.id"));

				// 节点定义的节点类型
				ruTaskEvalBo.setFlowNodedefNodeTypeId(taskDy.getLong("flowrunode.flownodedef.nodetype"));

				// 节点设置的节点权重
				ruTaskEvalBo.setNodeWeight(taskDy.getBigDecimal("flowrunode.nodeweight"));

				// 流程角色设置的角色权重
				ruTaskEvalBo.setRoleWeight(taskDy.getBigDecimal("flowrurole.roleweight"));

				taskEvalBoMap.put(taskID, ruTaskEvalBo);
			}
		}

		return taskEvalBoMap;
	}

	public Map<Long, DynamicObject> queryIndEvalRecordByTaskIds(AreaRegEnum areaReg,
																List<Long> taskId,
																List<Long> indIdList) {

		OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

		QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
		taskFilter.and(new QFilter("indicator", "in", indIdList));

		DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});

		// Keyed by indicator id across all given tasks; when two records share an indicator the
		// merge keeps the later one, e.g. tasks 1 and 2 both holding indicator 7 give the record
		// seen second.
		return Arrays.stream(indRecordDys)
				.collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
						Function.identity(),
						(v1, v2) -> v2));
	}

	/**
	 * For each task, lists the indicator ids that already have a record in the given area; tasks
	 * with null or empty indicator lists are skipped, and tasks with no matching records are
	 * absent from the result.
	 */
	public Map<Long,List<Long>> queryEvalRecord(AreaRegEnum areaReg,
			Long areaId,
			Map<Long,List<Long>> taskIndicatorMap) {

		Map<Long,List<Long>> taskIndRecordMap = new HashMap<>(16);

		if (taskIndicatorMap != null) {

			OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

			for (Map.Entry<Long, List<Long>> entry : taskIndicatorMap.entrySet()) {

				if (entry == null) {
					continue;
				}

				Long taskId = entry.getKey();
				List<Long> indicators = entry.getValue();

				if (taskId == null || indicators == null || indicators.isEmpty()) {
					continue;
				}

				// One query runs per task entry, filtered by that task, its indicators and the
				// area id.
				QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
				taskFilter.and(new QFilter("indicator", "in", indicators));
				taskFilter.and(new QFilter("area", "=", areaId));

				DynamicObject[] valRecords = indRecordEntity.queryOriginalArray(
						"id,flowrutask.id,indicator",
						new QFilter[]{taskFilter});

				if (valRecords != null) {

					for (DynamicObject record : valRecords) {

						if (record == null) {
							continue;
						}

						long taskIdTmp = record.getLong("flowrutask.id");
						long indicatorIdTmp = record.getLong("indicator");

						// Groups indicator ids by task; an indicator with several records for the
						// same task appears that many times.
						List<Long> indList = taskIndRecordMap.get(taskIdTmp
					) == null ? new ArrayList<>(10) : taskIndRecordMap.get(taskIdTmp);

						indList.add(indicatorIdTmp);

						taskIndRecordMap.put(taskIdTmp, indList);
					}
				}
			}
		}

		return taskIndRecordMap;
	}

	public Map<Long, DynamicObject> queryIndEvalRecordByTaskId(AreaRegEnum areaReg,
																Long taskId,
																List<Long> indIdList) {

		OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		taskFilter.and(new QFilter("indicator", "in", indIdList));

		// The listed fields are loaded through query rather than queryOriginalArray, and the map
		// keeps the later record when two share an indicator.
		DynamicObject[] indRecordDys = indRecordEntity.query(
				"soe,realfinishdate,qualityres,finishdesc,"
						+ "customfiled1,customfiled2,customfiled3,"
						+ "customfiled4,customfiled5,evaldesc,"
						+ "indicator",
				new QFilter[]{taskFilter});

		return Arrays.stream(indRecordDys)
				.collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
						Function.identity(),
						(v1, v2) -> v2));
	}

	/**
	 * 提交评价任务
	 * 提交前校验任务及流程状态
	 */
	public Map<String, Object> submitEvalTask(String taskId, List<Long> mergeTaskIds) {

		// Starts true, so a null or empty result map reports success with an empty id list.
		boolean submitSuccess = true;

		List<Long> successTaskIds = new ArrayList<>(10);

		List<Long> taskIds = new ArrayList<>(10);

		// A blank taskId is left out; a non-numeric one throws NumberFormatException from
		// Long.parseLong.
		if (!HRStringUtils.isBlank(taskId)) {

			taskIds.add(Long.parseLong(taskId));
		}

		if (mergeTaskIds != null) {

			taskIds.addAll(mergeTaskIds);
		}

		// The status check covers the main task together with the merged tasks.
		checkEvalTaskAndProcStatus(taskIds);

		Map<Long, Boolean> resultMap = new FlowRuProcDomainService().submitTask(mergeTaskIds);

		if (resultMap != null) {

			Iterator<Map.Entry<Long, Boolean>> iterator = resultMap.entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry<Long, Boolean> next = iterator.next();

				if (next == null) {
					continue;
				}

				Long taskIdTemp = next.getKey();
				// A null result counts as failure, so success is never null after this line.
				Boolean success = next.getValue() == null
						? Boolean.FALSE : next.getValue();

				if (success != null && success) {

					successTaskIds.add(taskIdTemp);
				}

				// One failed task makes the overall flag false while succeeded ids are still
				// returned, e.g. {1:true, 2:false} gives false with [1].
				if (success != null && !success) {

					submitSuccess = false;
				}
			}
		}

		// The caller reads the result through these two keys.
		Map<String, Object> map = new HashMap<>(16);
		map.put("submitSuccess", submitSuccess);
		map.put("successTaskIds", successTaskIds);

		return map;
	}

	/**
	 * 更新指标评价记录是否可编辑字段
	 */
	public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		updateIndRecordCanEditByTask(AreaRegEnum.NORM_INDCTR_AREA, taskIds, isCanEdit);
	}

	/**
	 * 更新增减分评价记录是否可编辑字段
	 */
	public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		updateIndRecordCanEditByTask(AreaRegEnum.PLUS_MINUS_AREA, taskIds, isCanEdit);
	}

	/**
	 * 更新权重加减分评价记录是否可编辑字段
	 */
	public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		updateIndRecordCanEditByTask(AreaRegEnum.ATTACH_AREA, taskIds, isCanEdit);
	}

	/**
	 * 更新自定义评价记录是否可编辑字段
	 */
	public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		// A null or empty list does nothing, so no query is run with an empty "in" list.
		if (taskIds == null || taskIds.isEmpty()) {

			return;
		}

		QFilter filter = new QFilter("flowrutask", "in", taskIds);

		DynamicObject[] dynamicObjects = new ObjCustomAreaInsEntityService()
				.query("id,iscanedit",
						new QFilter[]{filter});

		if (dynamicObjects != null && dynamicObjects.length > 0) {

			for (DynamicObject dynamicObject : dynamicObjects) {

				if (dynamicObject != null) {

					dynamicObject.set("iscanedit", isCanEdit);
				}
			}

			// Only id and iscanedit were loaded, and the update writes those records back through
			// a new service instance.
			new ObjCustomAreaInsEntityService().update(dynamicObjects);
		}
	}

	/**
	 * 按任务更新对应域评价记录是否可编辑字段
	 */
	public void updateIndRecordCanEditByTask(AreaRegEnum areaReg, List<Long> taskIds, boolean isCanEdit) {

		if (taskIds == null || taskIds.isEmpty()) {

			return;
		}

		// An area with no registered service does nothing.
		OpmcEntityService opmcEntityService = IND_RECORD_ENTITY_MAP.get(areaReg);

		if (opmcEntityService == null) {

			return;
		}

		QFilter filter = new QFilter("flowrutask", "in", taskIds);

		DynamicObject[] dynamicObjects = opmcEntityService.query("id,iscanedit",
				new QFilter[]{filter});

		if (dynamicObjects != null && dynamicObjects.length > 0) {

			for (DynamicObject dynamicObject : dynamicObjects) {

				if (dynamicObject != null) {

					dynamicObject.set("iscanedit", isCanEdit);
				}
			}

			opmcEntityService.update(dynamicObjects);
		}
	}

	/**
	 * 评价任务、指标处于可编辑状态
	 * @param paramList	<taskId,type,indicatorIds>
	 *                	  <p>taskId 任务ID
	 *                	  <p>type 评价方式
	 *                	  <p>indicatorIds 指标ID，为空时为整体评价方式
	 */
	public void updateGenIndRecordCanEditByTask(List<Map<String,Object>> paramList) {

		if (paramList == null || paramList.isEmpty()) {
			return;
		}

		// A whole-type entry with no indicators unlocks every area of its task; whole entries with
		// indicators and cross entries with indicators are gathered per task for indicator-level
		// unlocking; cross entries with no indicators and other types are ignored.
		List<Long> wholeTaskIdList = new ArrayList<>(10);
		Map<Long,List<Long>> updateTaskIndicatorMap = new HashMap<>(16);

		for (Map<String, Object> map : paramList) {

			if (map == null) {
				continue;
			}

			// These casts throw ClassCastException if the map holds values of other types under
			// these keys.
			Long taskId = (Long) map.get("taskId");

			if (taskId == null) {
				continue;
			}

			String type = (String) map.get("type");

			if (EvalTypeEnum.WHOLE.getCode().equals(type)) {

				List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");

				if (indicatorIds == null || indicatorIds.isEmpty()) {

					wholeTaskIdList.add(taskId);
				} else {

					// Entries for the same task are merged, e.g. two entries for task 5 with [1,2]
					// and [3] give 5 -> [1,2,3].
					List<Long> oldIndList = updateTaskIndicatorMap.get(taskId
						) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);

					oldIndList.addAll(indicatorIds);

					updateTaskIndicatorMap.put(taskId, oldIndList);
				}
			} else if (EvalTypeEnum.CROSS.getCode().equals(type)) {

				List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");

				if (indicatorIds != null && !indicatorIds.isEmpty()) {

					List<Long> oldIndList = updateTaskIndicatorMap.get(taskId
					) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);

					oldIndList.addAll(indicatorIds);

					updateTaskIndicatorMap.put(taskId, oldIndList);
				}
			}
		}

		// Whole-task unlocking covers all four areas, including the custom area.
		if (wholeTaskIdList != null && !wholeTaskIdList.isEmpty()) {

			// 指标域
			updateGenIndRecordCanEditByTask(wholeTaskIdList, true);

			// 增减分域
			updateAddSubIndRecordCanEditByTask(wholeTaskIdList, true);

			// 权重加减分域
			updateAttachIndRecordCanEditByTask(wholeTaskIdList, true);

			// 自定义域
			updateCustomRecordCanEditByTask(wholeTaskIdList, true);
		}

		// Indicator-level unlocking covers only the indicator and add/subtract areas; the attach
		// and custom areas are unlocked only by whole-task entries.
		updateGenIndRecordCanEditOfCross(updateTaskIndicatorMap);

		// 增减分域按指标更新
		updateAddSubIndRecordCanEditOfCross(updateTaskIndicatorMap);
	}

	/**
	 * 按任务及指标更新增减分评价记录为可编辑
	 * @param crossIndMap	任务ID -> 指标ID
	 */
	private void updateAddSubIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap) {

		// Runs one query and one update per task, and always sets the flag to true.
		Iterator<Map.Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();

		while (entryIterator.hasNext()) {

			Map.Entry<Long, List<Long>> next = entryIterator.next();

			if (next == null) {
				continue;
			}

			Long taskId = next.getKey();

			List<Long> indicatorIds = next.getValue();

			if (taskId == null || indicatorIds == null || indicatorIds.isEmpty()) {
				continue;
			}

			// Matches the add/subtract records of this task whose indicator is in the list.
			QFilter filter = new QFilter("flowrutask", "=", taskId);

			filter.and(new QFilter("indicator", "in", indicatorIds));

			ObjAddSubEvalRecordEntityService objAddSubEvalRecordEntityService
					= new ObjAddSubEvalRecordEntityService();

			DynamicObject[] dynamicObjects = objAddSubEvalRecordEntityService.query("id,iscanedit",
					new QFilter[]{filter});

			if (dynamicObjects != null && dynamicObjects.length > 0) {

				for (DynamicObject dynamicObject : dynamicObjects) {

					if (dynamicObject != null) {

						dynamicObject.set("iscanedit", true);
					}
				}

				objAddSubEvalRecordEntityService.update(dynamicObjects);
			}
		}
	}

    /**
     * @param crossIndMap 任务指标
     */
    private void updateGenIndRecordCanEditOfCross(Map<Long,List<Long>> crossIndMap){
        // For each task, sets iscanedit to true on the indicator evaluation records that belong to
        // that task and to one of its listed indicators, then writes them back in one update per
        // task. Entries with a null key, a null list or an empty list are skipped, so no query is
        // issued for them.
        Iterator<Map.Entry<Long, List<Long>>>  entryIterator = crossIndMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, List<Long>> next = entryIterator.next();
            if (next == null) {
                continue;
            }
            Long taskId = next.getKey();
            List<Long> indicatorIds = next.getValue();
            if(taskId == null || indicatorIds == null || indicatorIds.isEmpty()){
                continue;
            }
            QFilter filter = new QFilter("flowrutask", "=",taskId);
            filter.and(new QFilter("indicator", "in",indicatorIds));
            ObjGenEvalRecordEntityService objGenEvalRecordEntityService = new ObjGenEvalRecordEntityService();
            // Only id and iscanedit are loaded, which is enough for the update below to change the
            // flag.
            DynamicObject[] dynamicObjects = objGenEvalRecordEntityService.query("id,iscanedit", new QFilter[]{filter});
            if(dynamicObjects != null && dynamicObjects.length > 0 ){
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (dynamicObject != null) {
                        dynamicObject.set("iscanedit", true);
                    }
                }
                objGenEvalRecordEntityService.update(dynamicObjects);
            }
        }
    }

    /**
     * 根据任务查询指标
     */
    public Map<Long,List<Long>> queryTaskIndicators(List<Long> taskIdList,Long areaInsId){
        // Groups the rows returned for the tasks within one area instance by task id. Each row
        // carries one indicator entry, so rows (7,100), (7,101), (8,100) become {7: [100, 101], 8:
        // [100]}. Indicator ids are appended in row order and repeats are kept.
        Map<Long,List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators = new FlowRuSecondDomainService().queryTaskIndicators(taskIdList,areaInsId);
        if(taskIndicators != null){
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    // Reuses the task's existing list when there is one; the put below then only
                    // re-stores the same list, and for a new task it registers the fresh list.
                    List<Long> indList =
                            taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }

    /**
     * Same grouping as the overload above, but the delegate query is not narrowed to an area
     * instance.
     */
    public Map<Long,List<Long>> queryTaskIndicators(List<Long> taskIdList){
        Map<Long,List<Long>> taskIndMap = new HashMap<>(16);
        DynamicObject[] taskIndicators = new FlowRuSecondDomainService().queryTaskIndicators(taskIdList);
        if(taskIndicators != null){
            for (DynamicObject taskIndicator : taskIndicators) {
                if (taskIndicator != null) {
                    long taskID = taskIndicator.getLong("id");
                    List<Long> indList =
                        taskIndMap.get(taskID) == null ? new ArrayList<>(10) : taskIndMap.get(taskID);
                    long indicatorId = taskIndicator.getLong("entryentity.indicatorid");
                    indList.add(indicatorId);
                    taskIndMap.put(taskID, indList);
                }
            }
        }
        return taskIndMap;
    }

    /**
     * 获取批量任务-任务列表
     * @param taskId 批量任务ID
     * @return 任务信息列表
     */
    public List<Map<String, Object>> getBatchTaskList(Long taskId, QFilter cusFilter) {
        List<Map<String, Object>> taskListMap = new ArrayList<>(10);
        // 批量任务查询
        BatchTaskmapEntityService batchTaskService = new BatchTaskmapEntityService();
        // If the id names a batch task, it is swapped for the first task mapped to that batch;
        // when the query returns nothing, the id is used as a plain task id.
        DynamicObject[] batchTaskDyns = batchTaskService.queryTaskByBatchTaskIds(Collections.singletonList(taskId));
        // 待评价信息收集
        if (batchTaskDyns.length > 0) {
            taskId = batchTaskDyns[0].getLong("rutask.id");
        }
        // 根据ID查询待评价信息集合
        DynamicObject taskDyo = new FlowRuTaskEntityService().queryTaskByPk(taskId);
        // An unknown task yields an empty list rather than null.
        if (null == taskDyo) {
            return taskListMap;
        }
        // 查询条件拼接
        QFilter taskFilter = new QFilter("handler", "=", taskDyo.getDynamicObject("handler").getLong("id"));
        taskFilter.and("activity", "=", taskDyo.getLong("activity"));
        taskFilter.and("flowrurole.flowdefrole.id", "=",taskDyo.getLong("flowrurole.flowdefrole.id"));
        if (null != cusFilter) {
            taskFilter.and(cusFilter);
        }
        DynamicObject[] taskDyns = new FlowRuTaskEntityService().loadTasksByCusFilter(taskFilter);
        for (DynamicObject task : taskDyns) {
            // Each task becomes a map with fixed keys that callers read by name; indicatorColl
            // holds the task's entryentity collection object itself.
            Map<String, Object> taskMap = new HashMap<>(16);
            taskMap.put("taskId", task.getLong("id"));
            taskMap.put("actEvaObjId", task.getLong("flowruproc.actevalobj"));
            taskMap.put("taskStatus", task.getString("taskstatus"));
            taskMap.put("indicatorColl", task.getDynamicObjectCollection("entryentity"));
            taskMap.put("iscrossevaluate", task.getBoolean("iscrossevaluate"));
            taskMap.put("activity", task.getLong("activity"));
            taskMap.put("flowrunode", task.getLong("flowrunode.id"));
            taskMap.put("flowrurole", task.getLong("flowrurole.id"));
            taskMap.put("handler", task.getLong("handler.id"));
            taskListMap.add(taskMap);
        }
        return taskListMap;
    }

    /**
     * 根据流程实例查询
     *
     * @param evalflowinsId 流程实例ID
     * @return 活动评价对象
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalflowinsId) {
        // Matches an evaluation object whose evaluation flow instance or formulation flow instance
        // equals the id, so one id can look up either kind. The person and area entry fields are
        // loaded with it.
        QFilter filter = new QFilter("evalflowins", "=", evalflowinsId);
        filter.or(new QFilter("formulateflowins", "=", evalflowinsId));
        return new ActivityEvaluationObjectEntityService().queryOne(
            "id, person.id, areaentry, areaentry.areareg, areaentry.areains, areaentry.areaconf",
            new QFilter[] {filter});
    }
    /**
     * 获取用户id
     * @param personIds 人员id
     * @return 用户id
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds){
        // Resolves persons to users in two passes. The first collects the user ids so their
        // enablement can be fetched in one batch; the second keeps only persons whose user is
        // enabled. Example: person 1 maps to user 10 (enabled), person 2 to user 20 (forbidden),
        // and person 3 has no user, so the result is {1: 10}.
        Map<Long,Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        personIdMap.put("person",personIds);
        Map<String, Object> userIdByPersonInfo = new HashMap<>(16);
        // A failure of the HR person service is logged and not rethrown; the response map stays
        // empty and an empty result is returned.
        try{
            IHRPIPersonService personService = new HRPIPersonService();
            userIdByPersonInfo = personService.getUserIdByPersonInfo(personIdMap);
        }catch(Exception e){
            LOG.error("【OPMC】-getUserIdsByPersonIds error,personIds:{}",personIds);
            LOG.error(e);
        }
        if(userIdByPersonInfo.isEmpty()){
            return retMap;
        }
        // The response carries a success flag and, under data, a map from person id to a map whose
        // user key holds the user id.
        Boolean success = (Boolean)userIdByPersonInfo.get("success");
        if(success){
            Map<Long,Object> userInfo = (Map)userIdByPersonInfo.get("data");
            List<Long> userIds = new ArrayList<>(personIds.size());
            for(Long personId : personIds){
                Map<String,Long> user = (Map)userInfo.get(personId);
                if(user != null){
                    Long userId = user.get("user");
                    userIds.add(userId);
                }
            }
            Map<Long, Boolean> userIsEnableMap = batchQueryUserIsEnable(userIds);

            for(Long personId : personIds){
                Map<String,Long> user = (Map)userInfo.get(personId);
                if(user != null){
                    Long userId = user.get("user");
                    // Users missing from the enablement map count as disabled.
                    if(userIsEnableMap.getOrDefault(userId,false))
                        retMap.put(personId,userId);
                }
            }
        }

        return retMap;
    }
    private Map<Long, Boolean>  batchQueryUserIsEnable(List<Long> userIds){

        // Loads id, isforbidden and enable for all users at once. A user counts as enabled only
        // when isforbidden is false and enable equals the string "1". An empty result gives an
        // empty map, which leaves every person out of the caller's result.
        List<Map<String, Object>> userInfo =
            SysUserServiceHelper.getSysUserInfo(userIds, new String[] {"id", "isforbidden", "enable"});
        Map<Long,Boolean> ret = new HashMap<>(16);
        if(CollectionUtils.isEmpty(userInfo)){
            return ret;
        }
        for (Map<String, Object> user : userInfo) {
            ret.put((Long)user.get("id"),!((Boolean)user.get("isforbidden")) && "1".equals(user.get("enable")));
        }
        return ret;
    }
    /**
     * @param idList 单个指标评级结果id
     */
    public void delGenIndEvaRecordByIds(List<Long> idList){
        // Deletes indicator evaluation records by primary key, passing each id in the list as an
        // array element.
        new ObjGenEvalRecordEntityService().delete(idList.toArray());
    }

    /**
     * 调整任务负责人熟悉重新计算总得分
     * @param taskIndicatorMap 要调整的任务以及指标
     */
    public void updateEvalRecordForAdjustEvalPer(Map<Long,List<Long>> taskIndicatorMap) {
        // Recomputes the area records of the given tasks, then deletes the indicator evaluation
        // records of the listed indicators, both inside one transaction.
        if(taskIndicatorMap == null || taskIndicatorMap.isEmpty()){
            return;
        }
        Set<Long>taskIdSet = taskIndicatorMap.keySet();
        QFilter taskFilter = new QFilter("flowrutask", "in",taskIdSet);
        ObjGenAreaRecordEntityService OBJ_GEN_AREA_RECORD_ENTITY_SERVICE = new ObjGenAreaRecordEntityService();
        DynamicObject[] updateEvalRecord = OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.query(
            "id,activity,flowrutask ,area, ssr, ssrec, modifytime, actevalobj, modifier, entryentity.soe, entryentity.adjustval, entryentity.indicator,entryentity.indflowrutask",
            new QFilter[]{taskFilter});
        // When no area record exists for these tasks, the method returns before the transaction,
        // so no indicator record is deleted either.
        if(updateEvalRecord == null || updateEvalRecord.length <= 0){
            return;
        }
        // Maps each area id to its assessment form through the record's activity. This map and the
        // task indicators feed calculateGenSsrForAdjust, whose returned records are saved below.
        Map<Long,DynamicObject> instanceIdFormMap = getInstanceIdFormMap(updateEvalRecord);
        List<DynamicObject> genAreaRecordList =
                calculateGenSsrForAdjust(updateEvalRecord, instanceIdFormMap,taskIndicatorMap);
        // The save and the per-task deletes share this transaction. An exception marks it for
        // rollback so that neither is kept, and finally closes the handle in every case.
        TXHandle txHandle = TX.required();
        try{
            if(genAreaRecordList != null && !genAreaRecordList.isEmpty()){
                DynamicObject[] updates = new DynamicObject[genAreaRecordList.size()];
                updates = genAreaRecordList.toArray(updates);
                new ObjGenAreaRecordEntityService().save(updates);
            }
            Set<Map.Entry<Long, List<Long>>> entrySet = taskIndicatorMap.entrySet();
            for (Map.Entry<Long, List<Long>> entry : entrySet) {
                if (entry == null) {
                    continue;
                }
                Long taskID = entry.getKey();
                List<Long> inds = entry.getValue();
                if(taskID == null || inds == null || inds.isEmpty()){
                    continue;
                }
                // Each task's delete is limited to its own listed indicators, so other indicator
                // records of the same task survive.
                QFilter filter = new QFilter("flowrutask","=",taskID);
                filter.and(new QFilter("indicator","in",inds));
                LOG.info("adjust person indicator delete filter：{}",filter.toString());
                new ObjGenEvalRecordEntityService().deleteByFilter(new QFilter[]{filter});
            }
        }catch (Exception ex){
            LOG.error("adjust person indicator error ",ex);
            txHandle.markRollback();
        }finally {
            txHandle.close();
        }
    }

    private Map<Long,DynamicObject> getInstanceIdFormMap(DynamicObject[] updateEvalRecord){
        // Maps each area to its record's activity; when several records share an area, the last
        // one read wins.
        Map<Long, Long> areaActivityMap = new HashMap<>(16);
        for (DynamicObject genAreaRecord : updateEvalRecord) {
            if (genAreaRecord != null) {
                long areaID = genAreaRecord.getLong("area.id");
                long activityID = genAreaRecord.getLong("activity");
                areaActivityMap.put(areaID, activityID);
            }
        }
        // Activities are loaded once for all distinct activity ids, and their assessment forms
        // once for all distinct form ids, rather than with a query per record.
        Set<Long> activityIdSet = getActivityIdSet(updateEvalRecord);
        AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE  = new AssessActivityEntityService();
        DynamicObject[] activitys =
            ASSESS_ACTIVITY_ENTITY_SERVICE.queryOriginalArray("id,assessform.id", new QFilter("id","in",activityIdSet).toArray());
        Map<Long, Long> actvityFormMap = getActvityFormMap(activitys);
        DynamicObject[] accessForms = getAccessForm(activitys);
        Map<Long, DynamicObject> formMap = getFormMap(accessForms);

        Map<Long,DynamicObject> instanceIdFormMap = new HashMap<>(16);
        // Chains area, then activity, then form id, then form object. An area whose activity or
        // form was not found still gets an entry, with a null value, because the map lookup
        // returns null for a missing id. Example: area 5 in activity 9, whose form is 3, maps to
        // form object 3.
        for (Map.Entry<Long, Long> entry : areaActivityMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Long activityID = entry.getValue();
            if(actvityFormMap != null){
                Long formId = actvityFormMap.get(activityID);
                if(formMap != null){
                    instanceIdFormMap.put(entry.getKey(), formMap.get(formId));
                }
            }
        }
        return instanceIdFormMap;
    }

    private Map<Long,DynamicObject> getFormMap(DynamicObject[] accessForms){
        Map<Long,DynamicObject> accessFormMap = new HashMap<>(16);
        // Indexes the loaded forms by id for the lookup in getInstanceIdFormMap; null elements are
        // skipped.
        for (DynamicObject accessForm : accessForms) {
            if (accessForm != null) {
                accessFormMap.put(accessForm.getLong("id"), accessForm);
            }
        }
        return accessFormMap;
    }

    private static Map<Long,Long> getActvityFormMap(DynamicObject[] activitys){
        Map<Long,Long> actvityFormMap = new HashMap<>(16);
        if(activitys != null){
            for (DynamicObject activity : activitys) {
                if (activity != null) {
                    // Keyed by activity id, with the form id read from the activity's assessform
                    // reference.
                    long actvityId = activity.getLong("id");
                    long assessFormId = activity.getLong("assessform.id");
                    actvityFormMap.put(actvityId, assessFormId);
                }
            }
        }
        return actvityFormMap;
    }

    private DynamicObject[] getAccessForm(DynamicObject[] activitys) {

        // The set removes repeated form ids when many activities share a form, so the in filter
        // lists each id once. The fields loaded are the form's scoring settings, such as
        // calculation way, accuracy and score limits.
        Set<Long> assessFormIds = new HashSet<>(16);
        if(activitys != null){
            for(DynamicObject activity: activitys){
                if(activity != null){
                    assessFormIds.add(activity.getLong("assessform.id"));
                }
            }
        }
        DynamicObject[] assessForms =  new AssessFormEntityService().query(
            "scorecalcway, scoresystem, evalway, numaccuracy, scaletype, allowexceedupper, limitmaxscore, allowexceedlower, limitminscore, consistentwitharea",
            new QFilter("id", "in",assessFormIds).toArray());
        return assessForms;
    }

    private Set<Long> getActivityIdSet(DynamicObject[] updateEvalRecord){
        // Distinct activity ids of the records, used as the in filter for the activity query.
        Set<Long> actitviIds = new HashSet<>(16);
        for (DynamicObject evalRecord : updateEvalRecord) {
            if (evalRecord != null) {
                actitviIds.add(evalRecord.getLong("activity"));
            }
        }
        return actitviIds;
    }

    /***
     * 查询任务详情信息
     * @param taskIdList
     * @return
     */
    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIdList) {
        // Indexes each loaded task by id to a map holding its own id and its node, process and
        // role ids, under the keys that saveMergeGenAreaRecord copies onto rebuilt area records.
        Map<Long, Map<String, Object>> taskMap = new HashMap<>(16);
        DynamicObject[] taskObjs = new FlowRuTaskEntityService().queryTaskByPks(taskIdList);
        for (DynamicObject taskItem : taskObjs) {
            Map<String, Object> taskItemMap = new HashMap<>(16);
            Long taskId = taskItem.getLong("id");
            taskItemMap.put("flowrutask", taskId);

            Long flowrunodeId = taskItem.getLong("flowrunode.id");
            taskItemMap.put("flowrunode", flowrunodeId);

            Long flowruprocId = taskItem.getLong("flowruproc.id");
            taskItemMap.put("flowruproc", flowruprocId);

            Long flowruroleId = taskItem.getLong("flowrurole.id");
            taskItemMap.put("flowrurole", flowruroleId);


            taskMap.put(taskId, taskItemMap);
        }
        return taskMap;
    }

    /***
     * 合并，删除原来的进行重新生成
     * @param genAreaRecordObj
     * @param scoreCalcWay
     */
    public void saveMergeGenAreaRecord(DynamicObject genAreaRecordObj, String scoreCalcWay){
        // Null input does nothing. Each entry of the record names its task through indflowrutask;
        // the method splits the entries by that task and writes one fresh area record per task.
        if(genAreaRecordObj != null){
            DynamicObjectCollection genAreaObjColls = new DynamicObjectCollection();
            BigDecimal ssr = genAreaRecordObj.getBigDecimal("ssr");
            BigDecimal ssrec = genAreaRecordObj.getBigDecimal("ssrec");
            Long areaInsId = genAreaRecordObj.getLong("area.id");
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObjectCollection evalRecords = genAreaRecordObj.getDynamicObjectCollection("entryentity");
            // Distinct task ids across all entries; they scope both deletes and the task lookup.
            Set<Long> taskIds = evalRecords.stream().map(obj -> {
                return obj.getLong("indflowrutask");
            }).collect(Collectors.toSet());

            List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
            // Task node, process and role ids are fetched before the transaction opens and are
            // reused for every rebuilt record.
            Map<Long, Map<String, Object>> taskFlowMap = queryTaskMap(taskIdList);

            Long userId = RequestContext.get().getCurrUserId();
            Date currentDate = new Date();
            // The deletes and the final save run in one transaction. An exception marks it for
            // rollback, so the deletes are undone along with the save, and is rethrown to the
            // caller; finally closes the handle.
            TXHandle txHandle = TX.required();
            ObjGenEvalRecordEntityService OBJ_GEN_EVAL_RECORD_ENTITY_SERVICE = new ObjGenEvalRecordEntityService();
            ObjGenAreaRecordEntityService OBJ_GEN_AREA_RECORD_ENTITY_SERVICE = new ObjGenAreaRecordEntityService();
            try{
                // Existing area records and indicator records of these tasks in this area are
                // removed first, because the rebuilt records replace them rather than update them.
                QFilter genAreaRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genAreaRecordFilter.and(new QFilter("area", "=",areaInsId));
                //删除以前生成的数据
                OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genAreaRecordFilter});

                QFilter genEvalRecordFilter = new QFilter("flowrutask", "in", taskIds);
                genEvalRecordFilter.and(new QFilter("area", "=", areaInsId));
                OBJ_GEN_EVAL_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genEvalRecordFilter});

                Map<Long, List<DynamicObject>> genEvalGroupRecords =
                    evalRecords.stream().collect(Collectors.groupingBy(obj -> {
                        return obj.getLong("indflowrutask");
                    }));
                //重新进行保存
                //查询权重
                List<Long> indicatorIdList = evalRecords.stream().map(obj -> {
                    return obj.getLong("indicator.id");
                }).collect(Collectors.toList());
                QFilter indicatorFilter = new QFilter("id","in", indicatorIdList);
                DynamicObject[] indicatorObjs = new ObjGenAreaIndicatorEntityService().queryOriginalArray("id, weight", new QFilter[]{indicatorFilter});
                Map<Long, DynamicObject> indicatorMap = Arrays.stream(indicatorObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
                for (Map.Entry<Long, List<DynamicObject>> genEvalGroupRecord : genEvalGroupRecords.entrySet()) {
                    Long taskId = genEvalGroupRecord.getKey();
                    List<DynamicObject> evalRecordList = genEvalGroupRecord.getValue();
                    // Per task, WEIGHT sums the weights of the task's indicators, and any other
                    // calculation way sums the entries' soe values; a null counts as zero in both.
                    BigDecimal item_ssr = BigDecimal.ZERO;
                    //百分制 权重累加
                    BigDecimal item_weight = BigDecimal.ZERO;
                    DynamicObjectCollection entrys = new DynamicObjectCollection();
                    Map<String, Object> taskFlowObj = taskFlowMap.get(taskId);
                    for(DynamicObject evalObj: evalRecordList){
                        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                            Long indicatorId = evalObj.getLong("indicator.id");
                            DynamicObject indObj = indicatorMap.get(indicatorId);
                            BigDecimal weight = indObj.getBigDecimal("weight");
                            item_weight = item_weight.add(weight != null ? weight : BigDecimal.ZERO);
                        } else {
                            item_ssr = item_ssr.add(evalObj.getBigDecimal("soe") != null ? evalObj.getBigDecimal("soe") : BigDecimal.ZERO);
                        }
                        // Each entry is cloned and stamped with the current user as creator and
                        // modifier and with fresh timestamps, so the saved entries are new copies.
                        DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
                        newEvalObj.set("indcreator", userId);
                        newEvalObj.set("indcreatetime", new Date());
                        newEvalObj.set("indmodifier", userId);
                        newEvalObj.set("indmodifytime", new Date());
                        entrys.add(newEvalObj);
                    }
                    // The source record is cloned once per task and given that task's flow node,
                    // role and process from taskFlowMap.
                    DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(genAreaRecordObj);
                    newAreaRecordObj.set("flowrutask", taskId);
                    newAreaRecordObj.set("flowrunode", taskFlowObj.get("flowrunode"));
                    newAreaRecordObj.set("flowrurole", taskFlowObj.get("flowrurole"));
                    newAreaRecordObj.set("flowruproc", taskFlowObj.get("flowruproc"));
                    // Under WEIGHT the score is the source ssr scaled by the summed weight
                    // percent, rounded half up to 10 places: ssr 90 with weights 30 and 20 gives
                    // 90 × 50 / 100 = 45. Otherwise it is the summed soe; for example, 40 and null
                    // give 40.
                    newAreaRecordObj.set("ssr", ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay) ? ssr.multiply(item_weight).divide(new BigDecimal("100"), 10, BigDecimal.ROUND_HALF_UP) : item_ssr);
                    // ssrec takes item_ssr, which only the non-weight branch adds to.
                    newAreaRecordObj.set("ssrec", item_ssr);
                    newAreaRecordObj.set("creator", userId);
                    newAreaRecordObj.set("createtime", new Date());
                    newAreaRecordObj.set("modifier", userId);
                    newAreaRecordObj.set("modifytime", new Date());
                    newAreaRecordObj.set("entryentity", entrys);
                    genAreaObjColls.add(newAreaRecordObj);
                }
                // All rebuilt records are saved together at the end, after both deletes.
                OBJ_GEN_AREA_RECORD_ENTITY_SERVICE.save(genAreaObjColls);
            }catch (Exception ex){
                txHandle.markRollback();
                throw ex;
            }finally {
                txHandle.close();
            }
        }
    }

	/**
	 * 批量查询任务保密节点匹配的保密信息
	 * 
	 * @param taskIdList
	 *            taskIdList
	 * @return 返回key为flownodeId 即任务节点对应的流程模型定义节点ID，value为对应的保密信息map
	 */
	public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
		// This empty map is returned as-is when there are no tasks or none are found, so callers
		// never get null.
		Map<Long, Object> permCfgMap = new HashMap<>(16);
		if (taskIdList == null || taskIdList.isEmpty()) {
			return permCfgMap;
		}
		// 查询任务对应的视图对象
		DynamicObject[] taskObjs = queryTaskById(taskIdList);
		if (taskObjs == null || taskObjs.length <= 0) {
			return permCfgMap;
		}
		// 第一条任务对应的活动id
		Long activityId = taskObjs[0].getLong("activity");
		// 根据活动id查询活动
		DynamicObject activityObj = queryActivityById(activityId);
		// 动态保密id
		Long procPermId = activityObj.getLong("dynamicpermission.id");
		// 查询所有的flowDefNodeId
		Set<Long> nodeDefIdSet = Arrays.stream(taskObjs).map(
				obj -> obj.getLong("flowrunode.flownodedef.id"))
				.collect(Collectors.toSet());
		// Holds the distinct node definition ids, so each setting is fetched once; for example,
		// five tasks on two nodes give a two-element list.
		List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);

		// 根据nodeDefId查询对应的保密信息
		ObjProcessPermSettingEntityService objProcessPermSettingEntityService = new ObjProcessPermSettingEntityService();
		// The settings map, keyed by node definition id, replaces the empty map; its values are
		// cast below to Map<String,Object> and enriched in place.
		permCfgMap = objProcessPermSettingEntityService.queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);

		//构建保密信息
		for (int i = 0; i < taskObjs.length; i++) {
			DynamicObject flowruTaskObj = taskObjs[i];
			Long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");
			// Tasks on the same node definition fetch the same map object, so for two such tasks
			// the runtime node, index, role and sort values left in it are those of the later task
			// in the array.
			Map<String,Object> permItemMap = (Map<String,Object>)permCfgMap.get(flowNodeDefId);
			if(permItemMap != null) {
				permItemMap.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
				permItemMap.put("flowrunodeIndex", flowruTaskObj.getInt("flowrunode.index"));
				permItemMap.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
				permItemMap.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
			}
		}

		return permCfgMap;
	}

	/**
	 * Performs the same settings lookup without resolving tasks: the caller supplies the
	 * permission id and node definition ids and gets the raw map, with no runtime node or role
	 * values added.
	 */
	public Map<Long, Object> queryNodeAnonymity(Long procPermId, List<Long> flowDefNodeList) {
		ObjProcessPermSettingEntityService objProcessPermSettingEntityService = new ObjProcessPermSettingEntityService();
		return objProcessPermSettingEntityService.queryBatchProcessPermSettingScope(procPermId, flowDefNodeList);
	}


	/**
	 * 依据当前任务，查询其上一角色排序最大的任务对应的评分和串评模式评语
	 * @param taskId 当前任务id
	 * @return 评分、串评聚合数据
	 */
	public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {

		//查询当前任务对应的流程业务角色id
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		// An unknown task id yields null instead of a record.
		if (taskObj == null) {
			return null;
		}
		long flowRuRoleId = taskObj.getLong("flowrurole.id");

		// 查询排序小于当前角色的流程角色
		DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
		// When no role sorts lower than the current one, the method falls back to the roles of the
		// preceding node, keyed the same way (definition role id to runtime role id).
		if (roles == null || roles.length == 0) {
			//该任务所对应的角色之前的节点角色对应的最后任务
			Map<Long,Long> roleMap = queryPreNodeLastRoleMap(taskId);
			return queryLastTaskSumAreaEvalRecord(roleMap);
		}else {
			// Collects definition role id to runtime role id for every role sharing the sort value
			// of the first non-null role returned; for example, sorts [3,3,2] keep the two roles
			// with sort 3.
			Map<Long,Long> sortRoleMap = new HashMap<>(16);
			DynamicObject maxSortRole = null;
			for(DynamicObject role : roles) {
				if(role == null) {
					continue;
				}
				if(maxSortRole == null){
					maxSortRole = role;
				}
				int turnOverSort = role.getInt("turnoversort");
				int maxTurnOverSort = maxSortRole.getInt("turnoversort");
				if(maxTurnOverSort != turnOverSort) {
					continue;
				}
				sortRoleMap.put(role.getLong("flowdefrole.id"),role.getLong("id"));
			}
			return queryLastTaskSumAreaEvalRecord(sortRoleMap);
		}
	}

	/**
	 * Keeps only roles whose node role config carries the score (isgradenext) or the comment
	 * (isevaluatenext) to the next role. It then finds the last finished task among them and
	 * returns that task's summary record, with the part that is not carried marked.
	 */
	private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long,Long> sortRoleMap){
		Set<Long> defRoleIdSet = sortRoleMap.keySet();
		List<Long> scoreNextRoleIdList = new ArrayList<>(10);
		// 查询流程角色定义对应的节点角色配置
		Map<Long,NodeRoleConfigBo> roleConfigBoMap  = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
		Map<Long,Boolean> isCarryLevelMap = new HashMap<>(16);
		Map<Long,Boolean> isCarryEvaluMap = new HashMap<>(16);
		if(roleConfigBoMap != null) {
			// Entries without a config are skipped, so such roles never contribute a task.
			for(Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();iterator.hasNext();) {
				Map.Entry<Long, NodeRoleConfigBo>  next = iterator.next();
				if(next == null) {
					continue;
				}
				NodeRoleConfigBo roleConfigBo = next.getValue();
				if(roleConfigBo == null) {
					continue;
				}
				Long runRoleId = sortRoleMap.get(next.getKey());
				Boolean isgradenext = roleConfigBo.getIsgradenext();
				if(isgradenext!= null && isgradenext.booleanValue()) {
					isCarryLevelMap.put(runRoleId,true);
					scoreNextRoleIdList.add(runRoleId);
				}
				Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
				if(isevaluatenext!= null && isevaluatenext.booleanValue()) {
					isCarryEvaluMap.put(runRoleId,true);
					// A role that carries both score and comment is listed once.
					if(!scoreNextRoleIdList.contains(runRoleId)){
						scoreNextRoleIdList.add(runRoleId);
					}
				}
			}
		}

		//依据角色开启的串联项查询最后一级已完结任务id
		Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
		if(lastTaskIdOfFinish != null) {
			DynamicObject dynamicObject = new ActEvalObjOverallApplicationService().querySumAreaEvalRecord(lastTaskIdOfFinish);
			if(dynamicObject != null) {
				//未开启串联的项设置成不需串联标记
				DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(lastTaskIdOfFinish);
				long flowRuRoleId = taskObj.getLong("flowrurole.id");
				// If the comment is carried but the score is not, "ole" is marked. If the comment
				// is not carried, "eval" is marked whatever the score flag says. If both are
				// carried, the record is left untouched. For example, a role with only isgradenext
				// gets "eval" set to $$NOTNEEDCARRY$$.
				if(isCarryEvaluMap.get(flowRuRoleId) != null && isCarryEvaluMap.get(flowRuRoleId).booleanValue()) {
					if(isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId).booleanValue()) {
						dynamicObject.set("ole", "$$NOTNEEDCARRY$$");
					}
				}else {
					dynamicObject.set("eval", "$$NOTNEEDCARRY$$");
				}
				return dynamicObject;
			}
		}
		return null;
	}

	/**
	 * 重置复核回退的标记
	 * @param taskIdList 当前任务id
	 */
	public boolean resetRollBackedMark(List<Long> taskIdList){
		// Delegates to the flow process service and returns its result unchanged.
		return new FlowRuProcDomainService().resetRollBackedMark(taskIdList);
	}

	/**
	 * 保存合并的子评价、子评分
	 */
	public void saveMergeAddSubAreaRecord(DynamicObject addSubAreaRecordObj){
		// A null record makes the method a no-op.
		if(addSubAreaRecordObj != null){
			DynamicObjectCollection addSubAreaObjColls = new DynamicObjectCollection();
			CloneUtils cloneUtils = new CloneUtils(false,true);
			Long areaInsId = addSubAreaRecordObj.getLong("area.id");
			DynamicObjectCollection evalRecords = addSubAreaRecordObj.getDynamicObjectCollection("entryentity");
			//获取对应的task集合
			Set<Long> taskIds = evalRecords.stream().map(obj -> obj.getLong("indflowrutask")).collect(Collectors.toSet());
			List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
			// Maps each task id to its runtime node, role and process, which are used to stamp
			// each cloned area record.
			Map<Long,Map<String,Object>> taskFlowMap = queryTaskMap(taskIdList);
			// One user id and one timestamp stamp every cloned record and entry, so the whole
			// merge carries identical audit values.
			Long userId = RequestContext.get().getCurrUserId();
			Date now = new Date();
			// The deletes and the save share this transaction. Any exception marks it for rollback
			// and is rethrown to the caller, so the earlier merged rows remain if the save fails.
			TXHandle txHandle = TX.required();
			ObjAddSubAreaRecordEntityService OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE = new ObjAddSubAreaRecordEntityService();
			ObjAddSubEvalRecordEntityService OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE = new ObjAddSubEvalRecordEntityService();
			try{
				//删除历史合并数据
				QFilter genAreaRecordFilter = new QFilter("flowrutask","in",taskIds);
				genAreaRecordFilter.and(new QFilter("area","=",areaInsId));
				OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genAreaRecordFilter});

				QFilter genEvalRecordFilter = new QFilter("flowrutask","in",taskIds);
				genEvalRecordFilter.and(new QFilter("area","=",areaInsId));
				OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genEvalRecordFilter});

				//依据taskId进行分组
				Map<Long,List<DynamicObject>> addSubEvalGroupRecords =  evalRecords.stream().collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask")));
				for(Map.Entry<Long,List<DynamicObject>> addSubEvalGroupRecord : addSubEvalGroupRecords.entrySet()){
					Long taskId = addSubEvalGroupRecord.getKey();
					List<DynamicObject> evalRecordList = addSubEvalGroupRecord.getValue();
					Map<String,Object> taskFlowObj = taskFlowMap.get(taskId);
					//子评分求和
					BigDecimal item_ssr = BigDecimal.ZERO;
					DynamicObjectCollection entrys = new DynamicObjectCollection();
					for(DynamicObject evalObj : evalRecordList){
						//指标数值
						item_ssr = item_ssr.add(evalObj.getBigDecimal("soe") == null ? BigDecimal.ZERO : evalObj.getBigDecimal("soe"));
						//clone一份 合并数据
						DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
						newEvalObj.set("indcreator",userId);
						newEvalObj.set("indcreatetime",now);
						newEvalObj.set("indmodifier",userId);
						newEvalObj.set("indmodifytime",now);

						entrys.add(newEvalObj);
					}
					//clone 子评价、子评分合并记录
					DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(addSubAreaRecordObj);
					newAreaRecordObj.set("flowrutask",taskId);
					newAreaRecordObj.set("flowrunode",taskFlowObj.get("flowrunode"));
					newAreaRecordObj.set("flowrurole",taskFlowObj.get("flowrurole"));
					newAreaRecordObj.set("flowruproc",taskFlowObj.get("flowruproc"));
					newAreaRecordObj.set("ssr",item_ssr);
					newAreaRecordObj.set("ssrec",item_ssr);

					newAreaRecordObj.set("creator",userId);
					newAreaRecordObj.set("createtime",now);
					newAreaRecordObj.set("modifier",userId);
					newAreaRecordObj.set("modifytime",now);
					newAreaRecordObj.set("entryentity",entrys);

					addSubAreaObjColls.add(newAreaRecordObj);
				}
				// All merged records are saved in one call after the loop, so nothing is written
				// if any task fails earlier.
				OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE.save(addSubAreaObjColls);
			}catch(Exception ex){
				txHandle.markRollback();
				throw ex;
			}finally {
				txHandle.close();
			}
		}
	}

	/**
	 * 依据考核对象ID，查询已处理任务的标准区域录入记录，按修改时间倒序
	 * @param actEvalObjId 考核对象ID
	 * @return 标准区域录入记录，包含字段：记录ID、任务ID、任务状态、任务处理人、节点、角色
	 */
	public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId){
		// Using "in" with a single id acts as equality. Records from every flow of the object,
		// co-tasks included, are returned newest first.
		QFilter taskFilter = new QFilter("actevalobj","in",actEvalObjId);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
		return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
						new QFilter[]{taskFilter,taskStatus},"modifytime desc");
	}

	/**
	 * 依据考核对象ID及流程ID，查询已处理主任务的标准区域录入记录，按修改时间倒序
	 * @param actEvalObjId 考核对象ID
	 * @param flowRuProcId 当前所属的流程ID
	 * @return 标准区域录入记录，包含字段：记录ID、任务ID、任务状态、任务处理人、节点、角色
	 */
	public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long flowRuProcId){
		QFilter taskFilter = new QFilter("actevalobj","in",actEvalObjId);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		QFilter flowRuProc = new QFilter("flowruproc","=",flowRuProcId);
		// Excludes co-tasks, keeping only main-task records of the given flow.
		QFilter mainTaskFilter = new QFilter("flowrutask.iscotask","=",false);
		ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
		return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
				new QFilter[]{taskFilter, taskStatus, flowRuProc, mainTaskFilter},"modifytime desc");
	}

	/**
	 * Builds a key-to-record-id map for one area type; when two records produce the same key, the
	 * one queried later wins.
	 */
	private Map<String,Object> queryAreaRecordIdMap(OpmcEntityService entityService, Long taskId,String areaKey){
		QFilter taskFilter = new QFilter("flowrutask","=",taskId);
		//汇总区域只以区域编码作为key
		if(HRStringUtils.equals("SUM_AREA_", areaKey)){
			DynamicObject[] areaRecords = entityService.query("id",new QFilter[]{taskFilter});
			return Arrays.stream(areaRecords).collect(Collectors.toMap(
					areaRecord ->  areaKey,
					DataEntityBase::getPkValue, (v1, v2) -> v2));
		}else if(HRStringUtils.equals("CUSTOM_AREA_", areaKey)){
			//自定义区域需要区分 区域配置id
			DynamicObject[] areaRecords = entityService.query("id,areaconf",new QFilter[]{taskFilter});
			// For example, areaconf 88 gives the key "CUSTOM_AREA_88".
			return Arrays.stream(areaRecords).collect(Collectors.toMap(
					areaRecord ->  areaKey + areaRecord.getLong("areaconf"),
					DataEntityBase::getPkValue, (v1, v2) -> v2));
		}else{
			//其他区域通过区域编码 + area.id作为key
			DynamicObject[] areaRecords = entityService.query("id, area",new QFilter[]{taskFilter});
			// For example, area id 101 under "GEN_AREA_" gives the key "GEN_AREA_101".
			return Arrays.stream(areaRecords).collect(Collectors.toMap(
					areaRecord ->  areaKey + areaRecord.getLong("area.id"),
					DataEntityBase::getPkValue, (v1, v2) -> v2));
		}
	}

	/**
	 * 依据TaskId查询各区域录入数据的id，并以Map集合返回
	 * @param taskId    当前任务id
	 * @return  查询到的数据，taskId为空时返回空Map
	 */
	public Map<String,Object> queryAreaEvalRecordId(Long taskId){
		if(taskId == null){
			return new HashMap<>(0);
		}
		// Each area type has its own key prefix, so the merged map holds entries from all five
		// record types without overwriting across types.
		Map<String,Object> areaRecordMap = new HashMap<>(16);
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjGenAreaRecordEntityService(), taskId, "GEN_AREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjAddSubAreaRecordEntityService(), taskId, "ADD_SUBAREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjAttachAreaRecordEntityService(), taskId, "ATTACH_AREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjSumAreaRecordEntityService(), taskId, "SUM_AREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjCustomAreaInsEntityService(), taskId, "CUSTOM_AREA_"));
		return areaRecordMap;
	}

	/**
	 * 依据taskId,查询任务
	 * @param taskId 任务id
	 * @return DynamicObject
	 */
	public DynamicObject queryTaskById(Long taskId){
		// Only the id, modifier, process, node, role and handler fields are loaded.
		QFilter taskFilter = new QFilter("id","=",taskId);
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		return FLOW_RU_TASK_ENTITY_SERVICE.queryOne("id,modifier,flowruproc,flowrunode,flowrurole,handler",new QFilter[]{taskFilter});
	}

	/**
	 * 查询当前流程中其他角色已处理主任务及当前任务的指标评价记录（依据指标分组）
	 * @param indicatorIds  指标id
	 * @param areaReg       区域录入类型
	 * @param taskId        任务id
	 * @return Map          key为指标id，value为指标评价结果
	 */
	public Map<Long, List<DynamicObject>> queryIndEvalRecordWithCoTask
	(List<Long> indicatorIds, AreaRegEnum areaReg, long taskId) {
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		// The task's role and process scope the filter below.
		DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		long flowRuProcId = taskObj.getLong("flowruproc.id");
		OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		//查询指标
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		//查询已处理
		QFilter taskFilter = new QFilter(
				"flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		//查询其他角色的评价
		QFilter coTaskFilter = new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId)
				.and(new QFilter("flowrutask.iscotask", "=", false))
				.and(new QFilter("flowruproc", "=", flowRuProcId));
		//或当前任务本身的评价
		coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId)
				.and(new QFilter("flowrutask.id", "=", taskId)));
		taskFilter.and(coTaskFilter);
		DynamicObject[] indRecordDys = indRecordEntity.query(
				"id,indicator,flowrutask.id,flowrunode,flowrunode.iscrossnode, flowrurole,evaldesc,soe,modifier,modifier.name,modifier.picturefield,modifytime,realfinishdate",
				new QFilter[]{taskFilter, indicatorFilter}, "modifytime desc");
		// groupingBy keeps encounter order, so each indicator's list stays newest first.
		return Arrays.stream(indRecordDys).collect(
				Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
	}


	/**
	 * 删除宿主任务在各区域的评价评分记录，失败时回滚
	 * @param hostTaskIds 宿主任务id
	 */
	public void rollBackHostTaskRecord(List<Long> hostTaskIds){
		// The deletes across all five area record types share this transaction. On an exception it
		// is logged and marked for rollback, so either all deletions take effect or none, and
		// callers get no exception.
		TXHandle txHandle = TX.required();
		//按任务过滤
		QFilter taskFilter = new QFilter("flowrutask", "in", hostTaskIds);
		try{
			//删除该任务做的评价评分记录
			ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
			GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjAddSubAreaRecordEntityService ADD_SUBAREA_RECORD_ENTITY = new ObjAddSubAreaRecordEntityService();
			ADD_SUBAREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjAttachAreaRecordEntityService ATTACH_AREA_RECORD_ENTITY = new ObjAttachAreaRecordEntityService();
			ATTACH_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = new ObjCustomAreaInsEntityService();
			CUSTOM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = new ObjSumAreaRecordEntityService();
			// The summary record entity is filtered on "flowrutask.id", unlike the other four,
			// which use "flowrutask".
			SUM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{new QFilter("flowrutask.id","in",hostTaskIds)});
		}catch (Exception ex){
			LOG.error("error ", ex);
			txHandle.markRollback();
		}finally {
			txHandle.close();
		}
	}

	/**
	 * A null or empty task query returns without work. Host tasks are those whose iscotask is
	 * false; when every task is a merge task, the host ids are taken from each task's hosttask.id
	 * instead, so records are always looked up under host task ids. For example, merge tasks A and
	 * B both hosted by H give hostTaskIdList [H, H].
	 */
	public void batchSyncIndicatorInfos(List<Long> taskIdList) {
		// 查询被同步的(合并)任务信息
		DynamicObject[] taskObjs = queryTaskInfos(taskIdList);
		if (taskObjs == null || taskObjs.length <= 0) {
			return;
		}
		// 查询主任务
		List<DynamicObject> hostTaskObjs =
				Arrays.stream(taskObjs).filter(e -> !e.getBoolean("iscotask")).collect(Collectors.toList());
		List<Long> hostTaskIdList = hostTaskObjs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		// taskObj starts as the first queried task and is replaced by the first host task when one
		// exists; the activity of this single task decides the assessment form for the whole
		// batch.
		DynamicObject taskObj = taskObjs[0];
		// 不存在主任务(所有任务都是合并任务)
		if (hostTaskObjs.isEmpty()) {
			hostTaskIdList = Arrays.stream(taskObjs).map(e -> e.getLong("hosttask.id")).collect(Collectors.toList());
		} else {
			taskObj = hostTaskObjs.get(0);
		}
		long activityId = taskObj.getLong("activity");
		DynamicObject activityObj = queryActivityById(activityId);
		// The chain runs task activity, then activity assessform.id, then the executing form whose
		// areaconfentry rows drive the loop.
		long assessFormId = activityObj.getLong("assessform.id");
		DynamicObject assessForm = queryExecuteAssessForm(assessFormId);
		// 考核方案中已设置的区域配置实体
		List<DynamicObject> areaList = assessForm.getDynamicObjectCollection("areaconfentry").stream()
				.sorted(Comparator.comparing(e -> e.getInt("seq"))).collect(Collectors.toList());
		// Every area branch runs the same steps: query records by host task ids, load the
		// indicators they reference with the same field list, copy the fields across, and save.
		for (DynamicObject areaObj : areaList) {
			long areaRegId = areaObj.getLong("areareg.id");
			areaObj.getLong("areaconf");
			AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
			OpmcEntityService evalRecordEntity = IND_RECORD_ENTITY_MAP.get(areaRegEnum);
			OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaRegEnum);
			if (evalRecordEntity == null || indicatorEntity == null) {
				continue;
			}
			// Three area kinds are handled: normal indicator, plus-minus and attach; any other
			// area id matches no branch and nothing is written for it.
			if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
				QFilter taskFilter = new QFilter("flowrutask.id", "in", hostTaskIdList);
				// 结果、完成时间、完成说明、自定义字段1~5
				String selectFields =
						"qualityres, realfinishdate, finishdesc," + "customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
				// The record query adds indicator so rows can be matched. The indicator query adds
				// id and reuses the same field list, so the copied fields are loaded on the
				// objects that are then saved.
				DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[] {taskFilter});
				if (areaEvalRecord == null || areaEvalRecord.length <= 0) {
					continue;
				}
				List<Long> indicatorList =
						Arrays.stream(areaEvalRecord).map(e -> e.getLong("indicator")).collect(Collectors.toList());
				QFilter indIdFilter = new QFilter("id", "in", indicatorList);
				DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[] {indIdFilter});
				// The merge function keeps the later record when several records, for instance
				// from merged tasks, point at the same indicator, so the order of the query
				// results decides which values win.
				Map<Long, DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord)
						.collect(Collectors.toMap(e -> e.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
				for (DynamicObject indicator : indicators) {
					DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
					indicator.set("qualityres", record.get("qualityres"));
					indicator.set("realfinishdate", record.get("realfinishdate"));
					indicator.set("finishdesc", record.get("finishdesc"));
					indicator.set("customfiled1", record.get("customfiled1"));
					indicator.set("customfiled2", record.get("customfiled2"));
					indicator.set("customfiled3", record.get("customfiled3"));
					indicator.set("customfiled4", record.get("customfiled4"));
					indicator.set("customfiled5", record.get("customfiled5"));
				}
				// All matched indicators of this area are saved in one call.
				indicatorEntity.save(indicators);
			} else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
				QFilter taskFilter = new QFilter("flowrutask.id", "in", hostTaskIdList);
				// 结果、完成时间、完成说明
				String selectFields = "qualityres, realfinishdate, finishdesc";
				DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[] {taskFilter});
				if (areaEvalRecord == null || areaEvalRecord.length <= 0) {
					continue;
				}
				List<Long> indicatorList =
						Arrays.stream(areaEvalRecord).map(e -> e.getLong("indicator")).collect(Collectors.toList());
				QFilter indIdFilter = new QFilter("id", "in", indicatorList);
				DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[] {indIdFilter});
				Map<Long, DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord)
						.collect(Collectors.toMap(e -> e.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
				for (DynamicObject indicator : indicators) {
					DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
					indicator.set("qualityres", record.get("qualityres"));
					indicator.set("realfinishdate", record.get("realfinishdate"));
					indicator.set("finishdesc", record.get("finishdesc"));
				}
				indicatorEntity.save(indicators);
			} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
				// This area filters on flowrutask itself rather than flowrutask.id, still with the
				// host task ids.
				QFilter taskFilter = new QFilter("flowrutask", "in", hostTaskIdList);
				// 完成时间、指标自定义字段
				String selectFields = "realfinishdate,customfield";
				DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[] {taskFilter});
				if (areaEvalRecord == null || areaEvalRecord.length <= 0) {
					continue;
				}
				List<Long> indicatorList =
						Arrays.stream(areaEvalRecord).map(e -> e.getLong("indicator")).collect(Collectors.toList());
				QFilter indIdFilter = new QFilter("id", "in", indicatorList);
				DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[] {indIdFilter});
				Map<Long, DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord)
						.collect(Collectors.toMap(e -> e.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
				for (DynamicObject indicator : indicators) {
					DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
					indicator.set("realfinishdate", record.get("realfinishdate"));
					indicator.set("customfield", record.get("customfield"));
				}
				indicatorEntity.save(indicators);
			}

		}
	}

	/**
	 * 批量查询考核活动-基本信息
	 *
	 * @param activityIds
	 *            考核活动ID
	 */
	public DynamicObject[] queryActivityInfos(List<Long> activityIds) {
		// The id list is turned into a Long array and the activity objects are loaded by primary
		// key.
		AssessActivityEntityService ass = new AssessActivityEntityService();
		return ass.loadDynamicObjectArray(activityIds.toArray(new Long[0]));
	}

	/**
	 * 批量查询流程执行
	 */
	public DynamicObject[] queryFlowRuProcInfos(List<Long> flowruprocIds) {
		FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = new FlowRuProcEntityService();
		// Delegates the batch lookup to queryProcByPkIds.
		return FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(flowruprocIds);
	}

	/**
	 * 批量查询考核活动中的考核对象
	 */
	public DynamicObject[] queryActEvalObjInfos(List<Long> actEvalObjIds) {
		ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();

		// Delegates the batch lookup to queryActEvalObjByIds.
		return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryActEvalObjByIds(actEvalObjIds);
	}

	/**
	 * 校验加减分区域的小计是否超出限制范围
	 *
	 * @param actEvalObjId
	 *            考核活动对象id
	 * @param taskIdList
	 *            当前任务（包含合并）的主任务id集合
	 * @param isBatch
	 *            是否批量提交
	 */
	public String checkAreaRecord(Long actEvalObjId, List<Long> taskIdList, Boolean isBatch) {
		// A null or empty task list skips every check and returns the empty string, which callers
		// read as a pass.
		if (taskIdList != null && !taskIdList.isEmpty()) {
			ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE =
					new ActivityEvaluationObjectEntityService();
			// Loads the object's area entries with their reg, config and instance ids, plus the
			// person name and number used in the messages.
			DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
					"id, person.name, person.number, " + "areaentry, areaentry.areareg, areaentry.areaconf, areaentry.areains",
					new QFilter[] {new QFilter("id", "=", actEvalObjId)});
			DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
			ObjAddSubEvalRecordEntityService OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE =
					new ObjAddSubEvalRecordEntityService();
			ObjAddSubAreaInsEntityService OBJ_ADDSUB_AREA_INS_ENTITY_SERVICE = new ObjAddSubAreaInsEntityService();
			AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
			String personName = actEvalObj.getString("person.name");
			String personNumber = actEvalObj.getString("person.number");
			for (DynamicObject area : areaEntry) {
				Long arearegId = area.getLong("areareg.id");
				long areaconfId = area.getLong("areaconf");
				long areaInsId = area.getLong("areains");
				// Only plus-minus areas are checked; the allowed range comes from the area
				// instance and the display name from the plus-minus config.
				if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(arearegId)) {
					DynamicObject addSubAreaIns = OBJ_ADDSUB_AREA_INS_ENTITY_SERVICE
							.queryOne("minareascore, maxareascore", new QFilter[] {new QFilter("id", "=", areaInsId)});
					BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
					BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
					DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(areaconfId);
					String areaName = conf.getString("areacustname");
					// soe is summed over all add-sub records of the given tasks, with null counted
					// as zero. For example soe values 3, null and -1 give a subtotal of 2, which
					// passes for a range of 0 to 5 and fails for 0 to 1.
					DynamicObject[] addSubAreaRecord = OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE.query("soe",
							new QFilter[] {new QFilter("flowrutask", "in", taskIdList), new QFilter("area", "=", areaInsId)});
					BigDecimal ssr = Arrays.stream(addSubAreaRecord)
							.map(indEvalRecord -> indEvalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO
									: indEvalRecord.getBigDecimal("soe"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					// Both bounds are inclusive, so a subtotal equal to min or max passes; the
					// first failing area returns at once and later areas are not checked.
					if (ssr.compareTo(minAreaScore) < 0 || ssr.compareTo(maxAreaScore) > 0) {
						// The batch message carries the person name and number so a caller
						// handling many objects can tell which one failed; the single-object
						// message leaves them out.
						if (isBatch) {
							return ResManager.loadKDString("{0}（{1}）：区域“{2}”的小计已超出限制范围：{3}~{4}，请重新评估。",
									"ActEvalObjDetailDomainService_11", "opmc-epa-business", personName, personNumber,
									areaName, minAreaScore, maxAreaScore);
						} else {
							return ResManager.loadKDString("区域“{0}”的小计已超出限制范围：{1}~{2}，请重新评估。",
									"ActEvalObjDetailDomainService_13", "opmc-epa-business", areaName, minAreaScore,
									maxAreaScore);
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * For each taskId to actEvalObjId entry, builds the list of task ids to check and runs
	 * checkAreaRecord in batch mode, collecting each failure as a map with taskId and errorMsg. A
	 * null or empty taskMap gives an empty list.
	 */
	public List<Map<String, Object>> batchCheckAreaRecord(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap) {
		List<Map<String, Object>> errorList = new ArrayList<>(10);
		if (taskMap == null || taskMap.isEmpty()) {
			return errorList;
		}
		for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
			long taskId = entry.getKey();
			long actEvalObjId = entry.getValue();
			String mergeTaskStr = mergeTaskMap.get(taskId);
			List<Long> mergeTaskIdList = new ArrayList<>(10);
			// A merge string containing a comma is split into ids, for example "11,12" gives [11,
			// 12]; a missing string or one without a comma checks taskId alone. mergeTaskMap is
			// read for every entry, so it must not be null.
			if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
				for (String mergeTaskId : mergeTaskStr.split(",")) {
					mergeTaskIdList.add(Long.valueOf(mergeTaskId));
				}
			} else {
				mergeTaskIdList.add(taskId);
			}
			String errorMsg = checkAreaRecord(actEvalObjId, mergeTaskIdList, true);
			if (StringUtils.isNotEmpty(errorMsg)) {
				Map<String, Object> errorMap = new HashMap<>(16);
				errorMap.put("taskId", taskId);
				errorMap.put("errorMsg", errorMsg);
				errorList.add(errorMap);
			}
		}
		return errorList;
	}

	/**
	 * 批量提交时校验指标是否交叉
	 *
	 */
	public List<Map<String, Object>> batchCheckIndicatorOfCross(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap, Map<Long, List<Long>> taskIndsMap) {
		// Works like batchCheckAreaRecord but compares each task's expected indicator ids from
		// taskIndsMap with the indicators currently on the task.
		List<Map<String, Object>> errorList = new ArrayList<>(10);
		if (taskMap == null || taskMap.isEmpty()) {
			return errorList;
		}
		for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
			long taskId = entry.getKey();
			long actEvalObjId = entry.getValue();
			String mergeTaskStr = mergeTaskMap.get(taskId);
			List<Long> mergeTaskIdList = new ArrayList<>(10);
			if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
				for (String mergeTaskId : mergeTaskStr.split(",")) {
					mergeTaskIdList.add(Long.valueOf(mergeTaskId));
				}
			} else {
				mergeTaskIdList.add(taskId);
			}
			// A task with no entry in taskIndsMap yields null, which checkIndicatorOfCross treats
			// as nothing to check.
			List<Long> indsList = taskIndsMap.get(taskId);
			String errorMsg = checkIndicatorOfCross(actEvalObjId, mergeTaskIdList, indsList);
			if (StringUtils.isNotEmpty(errorMsg)) {
				Map<String, Object> errorMap = new HashMap<>(16);
				errorMap.put("taskId", taskId);
				errorMap.put("errorMsg", errorMsg);
				errorList.add(errorMap);
			}
		}
		return errorList;
	}

	/**
	 * 校验指标是否发生交叉
	 *
	 * @param actEvalObjId
	 *            考核活动人员id
	 * @param mergeTaskIdList
	 *            当前任务（包含合并）的主任务id集合
	 * @param indsList
	 *            需要校验的指标id集合
	 */
	private String checkIndicatorOfCross(Long actEvalObjId, List<Long> mergeTaskIdList, List<Long> indsList) {
		// Only null skips the check; an empty list is still compared and fails if the tasks hold
		// any indicator.
		if (indsList == null) {
			return "";
		}
		ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
		DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne("id, person.name, person.number, "
				+ "areaentry, areaentry.areareg, areaentry.areaconf, areaentry.areains", new QFilter[] {new QFilter("id", "=", actEvalObjId)});
		String personName = actEvalObj.getString("person.name");
		String personNumber = actEvalObj.getString("person.number");
		FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
		// The indicators currently attached to the tasks are read from entryentity.indicatorid.
		DynamicObject[] taskIndicatorObjs = FLOW_RU_SECOND_DOMAIN_SERVICE.queryTaskIndicators(mergeTaskIdList);
		List<Long> taskIndicators = Arrays.stream(taskIndicatorObjs).map(e -> e.getLong("entryentity.indicatorid"))
				.collect(Collectors.toList());
		// The lists count as equal when their sizes match and each contains every element of the
		// other, so order is ignored: [1, 2] and [2, 1] pass. Repeats are not counted, so [1, 1,
		// 2] and [1, 2, 2] also pass.
		boolean isEqual = taskIndicators.size() == indsList.size() && taskIndicators.stream().allMatch(e -> indsList.contains(e))
				&& indsList.stream().allMatch(e -> taskIndicators.contains(e));
		if (!isEqual) {
			return ResManager.loadKDString("{0}（{1}）：任务中的指标数据已发生变更，请刷新页面。",
					"ActEvalObjDetailDomainService_12", "opmc-epa-business", personName, personNumber);
		}
		return "";
	}

	/**
	 * 查出所有分数区间及其对应值的信息
	 *
	 * @param scoreInterValIdList
	 *            分数区间IDs
	 */
	public Map<Long, List<Map<String, Object>>> getIntervalScoreData(List<Long> scoreInterValIdList) {
		// 以区间id为key, 对应的分数为value，该map存的为每个区间的id对应的分数
		Map<Long, List<Map<String, Object>>> scoreIdAndScoresDescMap = new HashMap<Long, List<Map<String, Object>>>(16);
		// The result maps each interval id to a list of single-key maps holding score; null or
		// empty input returns an empty map.
		if (scoreInterValIdList == null || scoreInterValIdList.isEmpty()) {
			return scoreIdAndScoresDescMap;
		}
		QFilter filter = new QFilter("id", "in", scoreInterValIdList);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_scoreinterval");
		DynamicObject[] scoreInterDys = serviceHelper.query("id,entryentity.id,entryentity.score,entryentity.statement",
				new QFilter[] {filter}, "entryentity.score asc");
		if (scoreInterDys == null) {
			return scoreIdAndScoresDescMap;
		}
		for (DynamicObject scoreInterDy : scoreInterDys) {
			if (scoreInterDy == null) {
				continue;
			}
			long interId = scoreInterDy.getLong("id");
			DynamicObjectCollection entryentity = scoreInterDy.getDynamicObjectCollection("entryentity");
			if (entryentity == null) {
				continue;
			}
			for (DynamicObject entry : entryentity) {
				if (entry == null) {
					continue;
				}
				BigDecimal score = entry.getBigDecimal("score");
				// The list for an interval is created on its first entry and put back after each
				// append, so later entries of the same interval extend it.
				List<Map<String, Object>> scoreItemList = scoreIdAndScoresDescMap.get(interId) == null ? new ArrayList<>(10)
						: scoreIdAndScoresDescMap.get(interId);
				Map<String, Object> itemMap = new HashMap<>(16);
				itemMap.put("score", score);
				scoreItemList.add(itemMap);
				scoreIdAndScoresDescMap.put(interId, scoreItemList);
			}
		}
		return scoreIdAndScoresDescMap;
	}

	/**
	 * 查分配指标区域中配置的自定义区域
	 *
	 * @param areaInsId
	 *            分配指标区域ID
	 */
	public DynamicObject queryCustomAreaFromAssginInd(Long areaInsId) {
		ObjCustomAreaEntityService objCustomAreaEntityService = new ObjCustomAreaEntityService();
		// Loads the custom area by the given area instance id through queryOne.
		return objCustomAreaEntityService.queryOne(areaInsId);

	}

	/**
	 * 汇总指标区域中ose为null的记录设置成0并保存
	 */
	public void updateObjEvalSumAreaIns2Zero(List<Long> taskIdList) {
		// A null or empty task list returns without querying.
		if (taskIdList == null || taskIdList.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("flowrutask", "in", taskIdList);
		ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
		DynamicObject[] objSumAreaRecordDys = objSumAreaInsEntityService.query("id,flowrutask,ose",
				new QFilter[] {filter});
		// The save runs only when at least one null ose was replaced with zero; it then saves the
		// whole queried array, unchanged rows included.
		boolean neeedSave = false;
		for (DynamicObject sumAreaRecordDy : objSumAreaRecordDys) {
			if (sumAreaRecordDy == null) {
				continue;
			}
			BigDecimal ose = sumAreaRecordDy.getBigDecimal("ose");
			if (ose == null) {
				sumAreaRecordDy.set("ose", BigDecimal.ZERO);
				neeedSave = true;
			}
		}
		if (neeedSave) {
			objSumAreaInsEntityService.save(objSumAreaRecordDys);
		}
	}

    /**
     * 将流程任务下为空的 ssr 与 soe 更新为0
     *
     * @param taskIdList 流程任务id集合
     */
    public void updateObjEvalAddSubAreaIns2Zero(List<Long> taskIdList) {

        if (taskIdList == null || taskIdList.isEmpty()) {
            return;
        }
        // Both saves below run under this one handle. On any exception it is marked for rollback,
        // so a failure in the second save also undoes the first. The exception is only logged, not
        // rethrown, so the caller gets no error.
        TXHandle txHandle = TX.required();
        try {
            QFilter filter = new QFilter("flowrutask", "in", taskIdList);

            ObjAddSubAreaRecordEntityService addSubAreaRecordEntityService = new ObjAddSubAreaRecordEntityService();
            DynamicObject[] recordAreaDys = addSubAreaRecordEntityService.query("id,ssr", new QFilter[]{filter});
            // Saving happens only if at least one ssr was null. When it does, the whole queried
            // array is written back, unchanged records included.
            boolean neeedSave = false;
            for (DynamicObject recordAreaDy : recordAreaDys) {
                if (recordAreaDy != null) {
                    BigDecimal ssr = recordAreaDy.getBigDecimal("ssr");
                    if (ssr == null) {
                        recordAreaDy.set("ssr", BigDecimal.ZERO);
                        neeedSave = true;
                    }
                }
            }
            if (neeedSave) {
                addSubAreaRecordEntityService.save(recordAreaDys);
            }

            boolean saveVal = false;
            // This filter matches the same tasks as the earlier one; the soe pass mirrors the ssr
            // pass with its own save flag.
            QFilter valQFilter = new QFilter("flowrutask", "in", taskIdList);
            ObjAddSubEvalRecordEntityService addSubEvalRecordEntityService = new ObjAddSubEvalRecordEntityService();
            //加载任务下的评价记录
            DynamicObject[] valRecordDys = addSubEvalRecordEntityService.query("id,flowrutask,soe", new QFilter[]{valQFilter});
            for (DynamicObject valRecordDy : valRecordDys) {
                if (valRecordDy != null) {
                    BigDecimal soe = valRecordDy.getBigDecimal("soe");
                    if (soe == null) {
                        valRecordDy.set("soe", BigDecimal.ZERO);
                        saveVal = true;
                    }
                }
            }
            if (saveVal) {
                addSubEvalRecordEntityService.save(valRecordDys);
            }

        } catch (Exception ex) {
            LOG.error("updateObjEvalAddSubAreaIns2Zero fail:", ex);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

    }

    /**
     * 根据任务id 查询评价当前角色、其他角色与当前任务关联的所有任务
     *
     * @param taskId 任务id
     * @return 任务id集合
     */
    public List<Long> queryEvalTaskIdsByTaskId(Long taskId) {
        // Stays an empty list when no task matches, so the caller never gets null.
        List<Long> taskIds = new ArrayList<>(10);
        //查询相关联任务
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
        //查询任务
        DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
        // The process and role of the given task set the scope of the two filter branches below.
        Long flowRuProcId = taskObj.getLong("flowruproc.id");
        Long flowRuRoleId = taskObj.getLong("flowrurole.id");

        // This branch matches only the given task itself, and only once it is processed.
        QFilter currentRoleFilter = new QFilter("flowrurole.id", "=", flowRuRoleId)
                .and(new QFilter("id", "=", taskId))
                .and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));

        // This branch adds processed, non-co tasks of the same process held by any other role. For
        // task 5 in role A of process P, the result holds 5 if processed, plus processed non-co
        // tasks of roles B and C in P. Other role-A tasks are excluded.
        QFilter notCurrRoleFilter = new QFilter("flowrurole.id", "!=", flowRuRoleId)
                .and(new QFilter("iscotask", "=", false))
                .and(new QFilter("flowruproc.id", "=", flowRuProcId))
                .and(new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode()));

        // The branches are ORed, so a task qualifies through either one.
        QFilter tasksFilter = currentRoleFilter.or(notCurrRoleFilter);

        DynamicObject[] taskObjs = FLOW_RU_TASK_ENTITY_SERVICE.queryOriginalArray("id", new QFilter[]{tasksFilter});
        if (taskObjs != null && taskObjs.length > 0) {
            taskIds = Arrays.stream(taskObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        }
        return taskIds;
    }

    /**
     * 根据流程，查询流程下已处理的所有任务
     *
     * @param evalFlowInstId 流程ID
     * @return 任务集合
     */
    public DynamicObject[] queryEvalTaskByProcId(long evalFlowInstId) {
        //查询相关联任务
        FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();

        // Both filters are passed as an array and combine as AND: tasks in this process whose
        // status is processed.
        QFilter procFilter = new QFilter("flowruproc.id", "=", evalFlowInstId);
        QFilter taskStatusFilter = new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());

        // Only the listed fields are loaded for callers; other properties of the returned tasks
        // are not queried.
        DynamicObject[] taskObj = FLOW_RU_TASK_ENTITY_SERVICE.query("id, taskstatus, iscrossevaluate, handler, flowrunode, flowrurole",
                new QFilter[]{procFilter, taskStatusFilter});
        return taskObj;
    }


    /**
     * 批量校验工作流任务：任务存在、处理人为当前用户、流程未终止或作废且任务状态可操作时校验通过，否则不通过
     *
     * @param taskIdList 工作流任务id列表，任务处理人需与当前用户一致，否则校验不通过
     * @return Pair(taskId, 是否可操作) true 可以操作该任务 false 不能够操作该任务
     */
    public List<Pair<Long, Boolean>> checkTaskStatusList(List<Long> taskIdList) {
        FlowRunSupDomainService flowRunSupDomainService = new FlowRunSupDomainService();
        DynamicObject[] taskObjs = flowRunSupDomainService.queryTaskByPks(taskIdList);
        long userId = RequestContext.get().getCurrUserId();

        List<Pair<Long, Boolean>> validateResult = new ArrayList<>(10);
        // The map is keyed by task id for lookup per requested id; an id appearing twice in the
        // loaded array would make toMap throw IllegalStateException.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        // The result follows taskIdList order with one pair per entry, so a repeated id yields
        // repeated pairs.
        for (Long taskId : taskIdList) {
            DynamicObject task = taskMap.get(taskId);
            // A task absent from the load, or one whose handler is not the current user, fails at
            // once without its statuses being read.
            if (ObjectUtils.isEmpty(task) || userId != task.getLong("handler.id")) {
                //表示任务拿回或者删除了不能够操作该任务
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            // Process status is checked before task status, so a task in a stopped or deprecated
            // process fails whatever its own status.
            String flowStatus = task.getString("flowruproc.procstatus");
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.STOP.getCode())) {
                //表示流程终止了 不能够操作该任务
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            if (StringUtils.equals(flowStatus, FlowRuProcStatusEnum.DEPRECATED.getCode())) {
                //表示流程作废了 不能够操作该任务
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            //不能操作该任务的状态 已驳回 已过期 未激活
            if (taskStatus == FlowRuTaskStatusEnum.REJECTED || taskStatus == FlowRuTaskStatusEnum.EXPIRED || taskStatus == FlowRuTaskStatusEnum.NOT_ACTIVE) {
                validateResult.add(new Pair<>(taskId, false));
                continue;
            }
            // A pass is reached only after the handler, process status and task status checks
            // above.
            validateResult.add(new Pair<>(taskId, true));
        }
        return validateResult;
    }

}
