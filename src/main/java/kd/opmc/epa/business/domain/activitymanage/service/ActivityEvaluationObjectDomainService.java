/*
 * Adds assessment (evaluation) objects to an activity and pre-creates their workflow process
 * instances, and also looks up superiors and user ids for persons. addEvaluationObjects saves the
 * objects in a new transaction, reloads them by id, and passes them to
 * preCreateEvaluationObjectProcessInstance. That method chooses between the indicator-formulation
 * flow and the evaluation flow based on whether the activity has a set-indicator node. Twenty
 * objects or fewer get instances created directly and are saved again. Larger sets produce batch
 * task data that is published as messages. The static maps and helpers are built once in the
 * static initializer and shared by all callers.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.ActEvalObjAreaBo;
import kd.opmc.epa.business.domain.activitymanage.entity.ActEvalObjBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAreaIndicatorReqEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScoreTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.ActEvalObjIndicatorServiceImpl;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.BuildActivityEvaluationDynObjServiceImpl;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.IndicatorSetGroupServiceImpl;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.enums.TargetModelEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonNullEnum;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaIndAssignEntityService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.business.domain.todomessage.service.ToDoMessageDomainService;
import kd.opmc.epa.business.task.StartUpActivityTask;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.ActivityEvaluationObjectConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.ObjCustomAreaAttachEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.enums.FieldTypeEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class ActivityEvaluationObjectDomainService {

    /**
     * Records skipped copies, such as an area with no registered entity service, a missing target
     * instance or a missing source instance, instead of failing the whole batch.
     * <p>
     * Used to record the failure caught in copyAssessTableInfo, which is logged here and not
     * rethrown.
     * <p>
     * Shared logger; finishIndicator logs each object id before and after each step, so a failure
     * can be traced to a single object.
     * <p>
     * Used in copyIndicatorArea to log the serialized source and target area configurations before
     * they are compared.
     */
    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
    /**
     * Maps an area registration primary key to the entity service that stores that area's
     * instances; the four entries are filled in the static initializer.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);
    /**
     * Field names that clearCustomArea sets to null on each custom area instance.
     * <p>
     * Field names copied value by value from the source to the target custom-area instance in the
     * epa_objcustomarea branch; an empty array copies nothing.
     */
    private static final String[] CUSTOM_AREA_FIELDS;
    /**
     * Attachment field names; each must be a key that ObjCustomAreaAttachEnum.get resolves,
     * because its table is passed to the attachment removal.
     * <p>
     * Attachment collection names on custom-area instances; each is rebuilt in the target as a new
     * collection of copied rows instead of reusing the source rows.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS;
    /**
     * Entity helper bound to the epa_dynamicpermission entity; it is created once and shared, like
     * the other static members.
     */
    private static final HRBaseServiceHelper dynamixcPermitService;
    private static final String SUCCESS = "success";
    private static final String DATA = "data";
    private static final String USER = "user";
    private static final String ENDDATE = "enddate";
    private static final String PMDORG = "pmdorg";

    public DynamicObject getObjGenAreaIns(Object id) {
        return new ObjGenAreaInsEntityService().queryOne(id);
    }

    public DynamicObject loadObjGenAreaIns(Object id) {
        return new ObjGenAreaInsEntityService().loadSingle(id);
    }

    /**
     * Returns the instance held by ServiceFactory rather than a new object, so callers should
     * obtain the service here.
     */
    public static ActivityEvaluationObjectDomainService getInstance() {
        return ServiceFactory.getService(ActivityEvaluationObjectDomainService.class);
    }

    static {
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId(), new ObjGenAreaInsEntityService());
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId(), new ObjAddSubAreaInsEntityService());
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.ATTACH_AREA.getAreaPkId(), new ObjAttachAreaInsEntityService());
        AREA_INS_ENTITY_MAP.put(AreaRegEnum.CUSTOM_AREA.getAreaPkId(), new ObjCustomAreaEntityService());
        // Custom-area field names, kept apart from the attachment-type custom fields in the next
        // array; each field name appears in only one of the two arrays.
        CUSTOM_AREA_FIELDS = new String[]{"customfield1", "customfield2", "customfield3", "customfield5",
                "customfield6", "customfield7", "customfield8"};
        CUSTOM_AREA_ATTACHMENT_FIELDS = new String[]{"customfield4", "customfield9", "customfield10"};
        dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    }

    /**
     * 保存考核对象
     * @param activityEvaluationObject
     */
    public Object[] saveEvaluationObject(DynamicObject[] activityEvaluationObject) {
        return new ActivityEvaluationObjectEntityService().save(activityEvaluationObject);
    }


    /**
     * 保存
     * @param evaluationObjectList
     * @return
     */
    public Object[] saveEvaluationObjectColl(DynamicObjectCollection evaluationObjectList) {
        return new ActivityEvaluationObjectEntityService().save(evaluationObjectList);
    }


    /**
     * 依据人员id查询上级用户id
     * @param personIds
     * @return
     */
    public Map<Long, List<Long>>  getSuperiorUserIdsByPersonIds(List<Long> personIds) {
        // Returns an empty map when the work-role service yields null, so callers never receive
        // null.
        Map<Long, List<Long>> retMap = new HashMap<>(16);
        // 根据人员的id查询上级信息
        IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
        Map<Long, List<Map<String, Object>>> directSuperior = workRoleService.getDirectSuperior(personIds);
        if (directSuperior != null) {
            Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
            List<Long> superiorIds = new ArrayList<>(10);
            // 把上级人员的id从map中取出来
            for(Long personId : personIds) {
                List<Map<String, Object>> superiorList =directSuperior.get(personId);
                if(HRObjectUtils.isEmpty(superiorList)){
                    continue;
                }
                List<Long> superiorListPer = new ArrayList<>(16);
                for (Map<String, Object> superiorInfo : superiorList) {
                    Long superiorId = (Long)superiorInfo.get("person.id");
                    if(HRObjectUtils.isEmpty(superiorId)) {
                        continue;
                    }
                    superiorListPer.add(superiorId);
                    // Collects every superior across all persons into one list so that user ids
                    // can be resolved in a single call further down.
                    superiorIds.add(superiorId);
                }
                personSuperiorMap.put(personId, superiorListPer);
            }

            // Resolves superiors' person ids to user ids in one batch; a superior with no user
            // mapping yields null, so that list position holds null.
            Map<Long, Long> superiorUserMap = getUserIdsByPersonIds(superiorIds);
            for(Map.Entry<Long, List<Long>> personSuperiorEntry : personSuperiorMap.entrySet()){
                List<Long> superiorPerson = personSuperiorEntry.getValue();
                List<Long> superiorUser = new ArrayList<>(10);
                for(Long user :superiorPerson){
                    // Keeps the order of each person's superiors: superiors 10 and 11 with users
                    // 100 and 101 give the list [100, 101].
                    superiorUser.add(superiorUserMap.get(user));
                }
                retMap.put(personSuperiorEntry.getKey(), superiorUser);
            }

        }
        return retMap;
    }


    /**
     * 依据人员id查询上级id
     * @param personIds
     * @return
     */
    public Map<Long, List<Long>> getSuperiorIdsByPersonIds(List<Long> personIds) {
        // 根据人员的id查询上级信息
        IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
        // Makes the same superior lookup as getSuperiorUserIdsByPersonIds but stops at person ids,
        // with no user resolution.
        Map<Long, List<Map<String, Object>>> directSuperior = workRoleService.getDirectSuperior(personIds);
        Map<Long, List<Long>> personSuperiorMap = new HashMap<>(16);
        if (directSuperior != null) {
            // 把上级人员的id从map中取出来
            for (Long personId : personIds) {
                List<Map<String, Object>> superiorList = directSuperior.get(personId);
                if (HRObjectUtils.isEmpty(superiorList)) {
                    continue;
                }
                List<Long> superiorListPer = new ArrayList<>(16);
                for (Map<String, Object> superiorInfo : superiorList) {
                    Long superiorId = (Long) superiorInfo.get("person.id");
                    if (HRObjectUtils.isEmpty(superiorId)) {
                        continue;
                    }
                    superiorListPer.add(superiorId);
                }
                // A person whose superior entries all lack a person.id still gets an entry, mapped
                // to an empty list.
                personSuperiorMap.put(personId, superiorListPer);
            }
        }
        return personSuperiorMap;
    }

    /**
     * 依据人员id查询用户id
     * @param personIds
     * @return
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> retMap = new HashMap<>(16);
        Map<String, List<Long>> personIdMap = new HashMap<>(16);
        // The person service takes its ids under the key "person", and its reply carries a success
        // flag and a data map keyed by person id.
        personIdMap.put("person", personIds);
        IHRPIPersonService personService = new HRPIPersonService();
        Map<String, Object> userIdByPersonInfo = personService.getUserIdByPersonInfo(personIdMap);

        Boolean success = (Boolean)userIdByPersonInfo.get(SUCCESS);
        // On a false flag the method returns an empty map and does not read the data.
        if(success) {
            Map<Long, Object> userInfo = (Map<Long, Object>)userIdByPersonInfo.get(DATA);
            for (Long personId : personIds) {
                // Each data entry is a map whose "user" key holds the user id; persons with no
                // entry are left out of the result.
                Map<String, Long> user = (Map<String, Long>)userInfo.get(personId);
                if (user != null) {
                    Long userId = user.get(USER);
                    retMap.put(personId, userId);
                }
            }
        }
        return retMap;
    }

    public DynamicObject[] filterJoinAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        // Keeps only the joining objects that comparePeriod accepts against the activity's
        // assessment period; the input array itself is not changed.
        return Arrays.stream(joinInAssessObjectLists).filter(joinInAssessObject -> comparePeriod(joinInAssessObject, activityDynObj)).toArray(DynamicObject[]::new);
    }

    /**
     * Decides whether a joining object's tenure and cycle range fit the activity's period; blank
     * period or cycle strings reject the object at once.
     */
    private boolean comparePeriod(DynamicObject joinInAssessObject, DynamicObject activityDynObj) {
        try {
            // 考核期间
            String period = activityDynObj.getString("period");
            // 开始年度期间
            String startCycle = joinInAssessObject.getString("startcycle");
            // 结束年度期间
            String endCycle = joinInAssessObject.getString("endcycle");
            if (HRStringUtils.isEmpty(period) || HRStringUtils.isEmpty(startCycle) ||HRStringUtils.isEmpty(endCycle)) {
                return false;
            }
            // Dates are truncated to the day, so time-of-day parts do not affect the overlap
            // checks below.
            Date periodStartDate = HRDateTimeUtils.truncateDate(activityDynObj.getDate("periodstartdate"));
            Date periodEndDate = HRDateTimeUtils.truncateDate(activityDynObj.getDate("periodenddate"));
            DynamicObject perFile = joinInAssessObject.getDynamicObject("perfile");
            // 在任期间开始
            Date startDate = HRDateTimeUtils.truncateDate(perFile.getDate("startdate"));
            // 在任期间结束
            Date endDate = HRDateTimeUtils.truncateDate(perFile.getDate(ENDDATE));
            // 在任期间开始日期晚于考核期间结束
            if (HRDateTimeUtils.dayAfter(startDate,periodEndDate)) {
               return false;
            }
            // 在任期间结束日期早于考核期间开始
            else if (HRDateTimeUtils.dayBefore(endDate,periodStartDate)) {
               return false;
            }
            // 在任期间开始日期早于考核期间结束，在任期间结束日期晚于考核期间开始
            else {
               // Period and cycle strings are read as a four-digit year, then everything from
               // index 5 onward as the month part.
               String periodYear = period.substring(0, 4);
               String startCycleYear = startCycle.substring(0,4);
               String endCycleYear = endCycle.substring(0,4);

               // 如果年度期间不在开始年度期间和结束年度期间范围内则直接返回
               String periodMonth = period.substring(5);
               String startCycleMonth = startCycle.substring(5);
               String endCycleMonth = endCycle.substring(5);

               if ((Integer.parseInt(startCycleYear) > Integer.parseInt(periodYear) || Integer.parseInt(periodYear) > Integer.parseInt(endCycleYear))) {
                   return true;
               }
               // A five-character period has no month part after index 5, so the month comparison
               // is skipped.
               if (period.length() == 5){
                   return true;
               }
               // Inclusive month range check: with start month 3 and end month 9, a period month
               // of 6 passes and 10 fails.
               return Integer.parseInt(startCycleMonth) <= Integer.parseInt(periodMonth) && Integer.parseInt(periodMonth) <= Integer.parseInt(endCycleMonth);
            }
        } catch (NumberFormatException e) {
            LOG.error(e);
            return true;
        }
    }
    /**
     * 保存考核对象并预创建流程实例
     *
     * @param assessObjectDynObjArr 需要保存的考核对象
     * @param activityDynObj        考核活动
     * @param task                  正常启动或重启活动任务
     */
    public void addEvaluationObjects(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, StartUpActivityTask task) {
        DynamicObject[] evaluationObjectArr = null;
        // Objects are saved in their own new transaction, so the save commits or rolls back apart
        // from any caller transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                evaluationObjectArr = addEvaluationObjectsNoTX(assessObjectDynObjArr, activityDynObj, task);
            } catch (Exception e) {
                LOG.error(e);
                // Marks the transaction for rollback before rethrowing, so that no partial save
                // commits and the caller still sees the failure.
                txHandle.markRollback();
                throw e;
            }

        }
        // Runs after the save transaction has closed, so a failure here can no longer undo the
        // saved objects.
        try {
            if (null != evaluationObjectArr) {
                // 预创建流程实例
                DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
                // Default workflow versions keyed by workflow type are read from the activity's
                // perf-workflow entries; they are used when an object has no flow of its own.
                Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
                List<Long> evaluationObjIdList = Arrays.stream(evaluationObjectArr).map(evaluationObject -> {
                    return evaluationObject.getLong("id");
                }).collect(Collectors.toList());
                // 获取考核对象
                DynamicObject[] evaluationObjectSavedArr = getEvaluationObjectByIdList(evaluationObjIdList);
                // 获取预创建流程结果
                List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
                batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);
                // The threshold of 20 matches the one in preCreateEvaluationObjectProcessInstance:
                // at or below it, instance ids were set on the objects and are saved here.
                if(evaluationObjectSavedArr.length <= 20) {
                    // 不超过20条  添加考核对象-更新流程实例
                    saveEvaluationObject(evaluationObjectSavedArr);
                }
                // Above 20, instances are not created inline. Each batch result is published with
                // its task ids and task type, so 25 objects lead to one publish for the flow type
                // chosen.
                if (evaluationObjectSavedArr.length > 20) {
                    for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
                        StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
                    }
                }
            }
        } catch (Exception e) {
            // 预创建流程实例失败,不影响当前新增考核对象
            LOG.error("【OPMC】-addEvaluationObjects preCreateEvaluationObjectProcessInstance error", e);
        }
    }

    /**
     * 设置考核对象id
     * @param needSaveEvaluationObjectList
     */
    private void setEvaluationObjectId(final List<DynamicObject> needSaveEvaluationObjectList) {
        // Fetches all ids in one call and assigns them by list position, so the ids follow the
        // list order.
        long[] evaluationObjectIdArr = DB.genGlobalLongIds(needSaveEvaluationObjectList.size());
        for (int i = 0; i < needSaveEvaluationObjectList.size(); i++) {
            DynamicObject evaluationObjectDnyObj = needSaveEvaluationObjectList.get(i);
            evaluationObjectDnyObj.set("id", evaluationObjectIdArr[i]);
        }
    }

    /**
     * 预创建流程实例
     * @param evaluationObjectArr
     * @return
     */
    private List<BatchFlowTaskResultBo> preCreateEvaluationObjectProcessInstance(DynamicObject[] evaluationObjectArr, Map<String, Long> defaultWorkFlow) {
        // Builds flow-run records per object and either creates instances directly (20 or fewer)
        // or produces batch task data. Only the second case adds to the returned list.
        List<BatchFlowTaskResultBo> batchFlowTaskResultBoList =new ArrayList<>(10);
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);

        List<Long> schemeIdList = new ArrayList<>(10);
        List<Long> exceteSchemeIdList = new ArrayList<>(10);
        // Collects scheme and execute-scheme ids from each object's activity so that both can be
        // fetched in one query each; null objects and activities are skipped.
        for (DynamicObject activityEvaluationObject : evaluationObjectArr) {
            if (activityEvaluationObject != null) {
                DynamicObject activityDy = activityEvaluationObject.getDynamicObject("activity");
                if(activityDy != null){
                    schemeIdList.add(activityDy.getLong("scheme.id"));
                    exceteSchemeIdList.add(activityDy.getLong("executescheme.id"));
                }

            }

        }

        Map<Long,DynamicObject> schemeMap =  new HashMap<>(16);
        Map<Long,DynamicObject> executeSchemeMap =  new HashMap<>(16);

        // Schemes are indexed by id so that each build call can look up its scheme without another
        // query.
        DynamicObject[] schemeDys = new AssessSchemeApplicationService().querySchemeByIds(schemeIdList);
        if(schemeDys != null ){
            for(DynamicObject schemeDy : schemeDys){
                if(schemeDy != null){
                    schemeMap.put(schemeDy.getLong("id"), schemeDy);
                }

            }
        }
        ExecuteSchemeEntityService executeSchemeEntityService = new ExecuteSchemeEntityService();
        //根据执行方案id获取
        QFilter filter = new QFilter("id", "in", exceteSchemeIdList);
        // Only the id and its perf-workflow id are loaded for execute schemes, since that is all
        // the maps pass on.
        String selectFields = "id,perfworkflow.id";
        DynamicObject[] executeSchemeDys = executeSchemeEntityService.query(selectFields, new QFilter[]{filter});
        if(executeSchemeDys != null ){
            for(DynamicObject executeScheme : executeSchemeDys){
                if(executeScheme != null){
                    executeSchemeMap.put(executeScheme.getLong("id"), executeScheme);
                }

            }
        }

        //判断是否存在设置指标环节
        boolean hasIndicatorNode = true;
        if(null != evaluationObjectArr && evaluationObjectArr.length > 0){
            Long activityId = evaluationObjectArr[0].getLong("activity.id");
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            hasIndicatorNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        }
        FlowRuProcBo flowRuProcBo = null;
        // The same map goes to every build call, so anything EvalObjUtils records in it carries
        // over from one object to the next.
        Map<String,String> settingModeMap =  new HashMap<>(16);
        // Every object is visited once per default workflow type, but only the types "1" and "2"
        // produce records, and only one of them applies, depending on hasIndicatorNode.
        for (Map.Entry<String, Long> workFlow : defaultWorkFlow.entrySet()) {
            long workFlowVid = workFlow.getValue();
            String workFlowType =workFlow.getKey();


            for (DynamicObject activityEvaluationObject : evaluationObjectArr) {
                // Type "1" with an indicator node: the object's own formulateflow wins over the
                // default version.
                if(hasIndicatorNode && "1".equals(workFlowType)){
                            if(activityEvaluationObject.get("formulateflow")!= null){
                                // formulateflow may hold a bare id or a referenced object, so the
                                // id is taken from whichever form is present.
                                if(activityEvaluationObject.get("formulateflow") instanceof Long){
                                    flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getLong("formulateflow"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                                }else{
                                    flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getDynamicObject("formulateflow").getLong("id"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                                }
                            }else {
                                flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, workFlowVid, workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                            }


                            formulatFlowRuProcBoList.add(flowRuProcBo);
                }else   {
                    // Type "2" is used only without an indicator node, with the same preference
                    // for the object's own evalflow and the same id-or-object handling.
                    if (!hasIndicatorNode && "2".equals(workFlowType) ) {
                        //只有当前没有设定指标环节时，才需要绑定评价流程
                        if(activityEvaluationObject.get("evalflow")!= null){
                            if(activityEvaluationObject.get("evalflow") instanceof Long){
                                flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getLong("evalflow"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                            }else{
                                flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, activityEvaluationObject.getDynamicObject("evalflow").getLong("id"), workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                            }
                        }else {
                            flowRuProcBo = EvalObjUtils.buildEvaluationProcBoForAddObj(activityEvaluationObject, workFlowVid, workFlowType, settingModeMap, schemeMap, executeSchemeMap);
                        }
                        evalFlowRuProcBoList.add(flowRuProcBo);
                    }
                }
            }
        }

        // 考核对象不超过20条时直接预创建流程实例，超过20条时生成批量任务数据
        FlowRuProcBatchDomainService procBatchDomainService;
        // At 20 or fewer objects, instances are created in the current context and their ids are
        // written onto the objects, which the caller then saves.
        if(evaluationObjectArr.length <= 20){
            //设指标环节
            if(hasIndicatorNode){
                procBatchDomainService=new FlowRuProcBatchDomainService();
                CommonResultBo indicatorResultBo = procBatchDomainService.preCreateProcessInstanceNoTx(formulatFlowRuProcBoList, null);
                Map<Long, Long> indicatorResMap = indicatorResultBo.getResultMap();
                for(DynamicObject evaObj  : evaluationObjectArr){
                    // Instance ids are matched to objects by the object's id; the value is set
                    // even when the result map has no entry for that object.
                    evaObj.set("formulateflowins", indicatorResMap.get(evaObj.getLong("id")));
                }
            }else {
                // 不存在指标制定环节,执行评价流程
                procBatchDomainService=new FlowRuProcBatchDomainService();
                CommonResultBo evaResultBo = procBatchDomainService.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
                Map<Long, Long> evaResMap = evaResultBo.getResultMap();
                for(DynamicObject evaObj  : evaluationObjectArr){
                    // The evaluation branch writes evalflowins only when the result map exists and
                    // has an id for that object.
                    if(null != evaResMap && null != evaResMap.get(evaObj.getLong("id"))){
                        evaObj.set("evalflowins", evaResMap.get(evaObj.getLong("id")));
                    }
                }
            }
        }else {

            if (hasIndicatorNode) {
                //设指标环节
                BatchFlowTaskResultBo formulateResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(formulatFlowRuProcBoList, TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue());
                formulateResultBo.setTaskType(TaskTypeEnum.INDICATOR_PRE_INSTANTIATION.getValue());
                batchFlowTaskResultBoList.add(formulateResultBo);
            } else {
                //不存在设指标环节，评价环节
                BatchFlowTaskResultBo evalResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(evalFlowRuProcBoList, TaskTypeEnum.EVAL_PRE_INSTANTIATION.getValue());
                evalResultBo.setTaskType(TaskTypeEnum.EVAL_PRE_INSTANTIATION.getValue());
                batchFlowTaskResultBoList.add(evalResultBo);
            }
        }


        // Empty in the direct-creation case; in the batch case it holds the single result for the
        // flow type chosen.
        return batchFlowTaskResultBoList;
    }

    /**
	 * 判断流程是否是默认拟定、评估流程
	 * 
	 * @param workFlowDynObjTemp
	 */
	private boolean checkDefaultEvalAndFormulateFlow(DynamicObject workFlowDynObjTemp) {

		// A flow entry qualifies only if it is both default and enabled, and its pass node is
		// either the indicator-setting node or the performance-evaluation node. A default, enabled
		// entry on any other node is rejected.
		return workFlowDynObjTemp.getBoolean("isdefaultflow") && workFlowDynObjTemp.getBoolean("isenable")
				&& (workFlowDynObjTemp.getLong("passnode") == PassNodeConstants.SET_INDICATOR
						|| workFlowDynObjTemp.getLong("passnode") == PassNodeConstants.EVALUATE_PERF);
	}

	/**
	 * 保存考核表实例
	 * 
	 * @param assessObjectDynObjArr
	 * @param activityDynObj
	 */
    private void saveAreaInstanceAndSetAreaInstanceId(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, Map<String, Long> defaultWorkFlow, List<DynamicObject> needSaveEvaluationObjectList, DynamicObject assessFormDynObj) {
        // Lets initAreaInstance reuse the configuration it looked up for a configuration id across
        // all assess objects in this call.
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        // Gathers the area instances created for every assess object by registration id, so each
        // registration is saved in one batch after the loop.
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // With no assess form, the collection is empty and the rows get no area entries at all.
        DynamicObjectCollection areaConfColl = !ObjectUtils.isEmpty(assessFormDynObj) ? assessFormDynObj.getDynamicObjectCollection("areaconfentry") : new DynamicObjectCollection();
        // Computed once, so every row built in this call shares the same "0/max" score string and
        // the same default group.
        String assScore = getAssScore(assessFormDynObj);
        DynamicObject defaultAssessGroup = getDefaultAssessGroup(activityDynObj);
        for(DynamicObject assessObjectDynObj : assessObjectDynObjArr) {
            DynamicObject activityEvaluationObject = buildActivityEvaluationDynObj(activityDynObj, defaultWorkFlow, assScore, assessObjectDynObj, defaultAssessGroup);
            DynamicObjectCollection areaEntry = activityEvaluationObject.getDynamicObjectCollection("areaentry");
            if (!ObjectUtils.isEmpty(areaConfColl)) {
                for (DynamicObject assTableConf : areaConfColl) {
                    DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                    // Every area entry row carries both the registration id and the configuration
                    // id, even when no instance can be made for it.
                    long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                    long confId = assTableConf.getLong("areaconf");
                    areaInstanceEntryRow.set("areareg", areaRegId);
                    areaInstanceEntryRow.set("areaconf", confId);
                    DynamicObject areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                    // A null instance skips the row before it is added, so the evaluation object
                    // simply lacks an area entry for that configuration.
                    if (areaInstance == null) {
                        continue;
                    }
                    List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                    if (ObjectUtils.isEmpty(areaInstanceDys)) {
                        areaInstanceDys = new ArrayList<>(10);
                        areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                    }
                    areaInstanceDys.add(areaInstance);
                    // The instance's primary key is read here, before the batch save below, so it
                    // must already be assigned at creation time.
                    areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                    areaEntry.add(areaInstanceEntryRow);
                }
            }
            // Rows are only collected here; the caller assigns ids and saves them.
            needSaveEvaluationObjectList.add(activityEvaluationObject);
        }
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            // The registration id selects the entity service, so instances of different
            // registrations can go to different entities.
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
			if (!ObjectUtils.isEmpty(entity)) {
				entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
			} else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
		}
	}

    private DynamicObject getDefaultAssessGroup(DynamicObject activityDynObj) {
        // Chooses the group a row falls back to when its synced group is not one of the activity's
        // groups.
        long schemeId = activityDynObj.getLong("scheme.id");
        DynamicObjectCollection assgroupentry = activityDynObj.getDynamicObjectCollection("assgroupentry");
        // These are the groups actually attached to the activity; a queried group counts only if
        // its id is in this list.
        List<Long> activityAssgroups = assgroupentry.stream().map(data -> {
            return data.getLong("assgroup.id");
        }).collect(Collectors.toList());
        long executeSchemeAssessScopeId = activityDynObj.getLong("executescheme.assessscope.id");
        DynamicObject[] assessGroupArr = new AssessActivityApplicationService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        // The first group that is marked default and is also attached to the activity wins.
        for(DynamicObject tempAssessGroup : assessGroupArr) {
            if(tempAssessGroup.getBoolean("isdefault") && activityAssgroups.contains(tempAssessGroup.getLong("id"))) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        // Otherwise the first queried group that is attached to the activity is used. When the
        // query returns nothing, the result stays null.
        if(assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0 ) {
            DynamicObject[] activityAassessGroupArr = Arrays.stream(assessGroupArr).filter(data -> activityAssgroups.contains(data.getLong("id"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            assessGroup = activityAassessGroupArr[0];
        }
        return assessGroup;
    }

    private DynamicObject buildActivityEvaluationDynObj(DynamicObject activityDynObj, Map<String, Long> defaultWorkFlow, String assScore, DynamicObject assessObjectDynObj, DynamicObject defaultAssessGroup) {
        long schemeId = activityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = activityDynObj.getLong("executescheme.assessscope.id");
        // This query runs once per assess object, and its ids decide whether a synced group is
        // kept.
        DynamicObject[] assessGroupArr = new AssessActivityApplicationService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        List<Long> assessGroupArrs = Arrays.stream(assessGroupArr).map(data -> {
            return data.getLong("id");
        }).collect(Collectors.toList());

        // 构建评估活动考核对象评估实体行
        DynamicObject activityEvaluationObject = generateEmptyDynamicObject();
        // All matching properties are copied first, so the explicit sets below override whatever
        // the copy brought in.
        HRDynamicObjectUtils.copy(assessObjectDynObj, activityEvaluationObject);
        // The source field is "perfile" and the target is "perffile"; the names differ between the
        // two entities.
        activityEvaluationObject.set("perffile", (Object) assessObjectDynObj.get("perfile"));
        activityEvaluationObject.set("affiliateadminorg", assessObjectDynObj.get("perfile.affiliateadminorg"));
        DataEntityPropertyCollection properties = assessObjectDynObj.getDataEntityType().getProperties();
        Date perfStart = null;
        Date perfEnd = null;
        // Dates are read straight from the assess object when it carries the perf file's start and
        // end fields. Otherwise the perf file is loaded by id.
        if(properties.containsKey("perfile.bsed") && properties.containsKey("perfile.bsled")) {
            perfStart = assessObjectDynObj.getDate("perfile.bsed");
            perfEnd = assessObjectDynObj.getDate("perfile.bsled");
        } else {
            Object perfFileObj = assessObjectDynObj.get("perfile");
            Long perfFlieId;
            // The perf file may appear as a bare id or as a nested object, so both shapes are
            // handled.
            if(perfFileObj instanceof Long) {
                perfFlieId = (Long)perfFileObj;
            } else {
                perfFlieId = assessObjectDynObj.getLong("perfile.id");
            }
            PerffileDomainService perffileDomainService = new PerffileDomainService();
            DynamicObject[] perffileLists = perffileDomainService.getPerffileListByIds("bsled,bsed", Collections.singletonList(perfFlieId));
            if(HRArrayUtils.isNotEmpty(perffileLists)) {
                perfStart = perffileLists[0].getDate("bsed");
                perfEnd = perffileLists[0].getDate("bsled");
            }
        }
        // Dates are set only if both ends are known, so a perf file missing either date leaves the
        // row without a start and end date.
        if(perfStart != null && perfEnd != null) {
            // The row covers the overlap of the perf file's range and the activity period. For
            // example, a file that starts before the period and ends inside it gets the period
            // start and the file end.
            activityEvaluationObject.set("startdate", perfStart.compareTo(activityDynObj.getDate("periodstartdate")) < 0 ? activityDynObj.getDate("periodstartdate") : perfStart);
            activityEvaluationObject.set("enddate", perfEnd.compareTo(activityDynObj.getDate("periodenddate")) > 0 ? activityDynObj.getDate("periodenddate") : perfEnd);
        }
        activityEvaluationObject.set("activity", (Object) activityDynObj);
        activityEvaluationObject.set("assessperiod", (Object) activityDynObj.get("period"));
        if (!HRObjectUtils.isEmpty((Object) activityDynObj.get("year"))) {
            activityEvaluationObject.set("assessyear", HRDateTimeUtils.getYear((Date) activityDynObj.get("year")));
        }
        // Keys are workflow type strings from getDefaultWorkFlowMap. A missing type leaves the
        // flow field null.
        Long evaluatorWorkFlowId = (Long) defaultWorkFlow.get("2");
        activityEvaluationObject.set("evalflow", (Object) evaluatorWorkFlowId);// 评估流程
        Long indicatorWorkFlowId = (Long) defaultWorkFlow.get("1");
        activityEvaluationObject.set("formulateflow", (Object) indicatorWorkFlowId);// 拟定流程
        activityEvaluationObject.set("assscore", assScore);// 考评成绩： 评分/满分
        // Every new row starts with the joined status, start status 10, resync status "10" and the
        // current-period flag.
        activityEvaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());// 评估状态
        activityEvaluationObject.set("createtime", new Date());
        activityEvaluationObject.set("modifytime", new Date());
        activityEvaluationObject.set("modifier", RequestContext.get().getCurrUserId());
        activityEvaluationObject.set("creator", RequestContext.get().getCurrUserId());
        activityEvaluationObject.set("person", (Object) assessObjectDynObj.get("person"));// 人员
        activityEvaluationObject.set("perforg", (Object) assessObjectDynObj.get("perfile.pmdorg"));// 绩效组织
        // A synced group outside the activity's group list is replaced by the default group, which
        // may itself be null.
        if(activityEvaluationObject.get("assgroup") != null) {
            Long groupId = activityEvaluationObject.get("assgroup") instanceof Long ? activityEvaluationObject.getLong("assgroup") : activityEvaluationObject.getDynamicObject("assgroup").getLong("id");
            if(!assessGroupArrs.contains(groupId)) {
                activityEvaluationObject.set("assgroup",defaultAssessGroup);// 考核组可能同步过来的不在活动的考核组列表中，取默认考核组
            }
        }
        activityEvaluationObject.set("startstatus", 10);// 启动状态
        activityEvaluationObject.set("empposrel", (Object) assessObjectDynObj.get("perfile.empposrel"));// 人员任职记录
        activityEvaluationObject.set("ressyncstatus", "10");
        activityEvaluationObject.set("iscurperiod", "true");// 生成考核对象 ，为当前考核期间
        // The built-in implementation is wrapped in a plugin proxy, so extensions registered for
        // afterBuildActivityEvaluationDynObj run after the row is fully built.
        IBuildActivityEvaluationDynObjService evaluationDynObjService = (IBuildActivityEvaluationDynObjService)new BuildActivityEvaluationDynObjServiceImpl();
        HRPluginProxy<IBuildActivityEvaluationDynObjService> pluginProxy = HRPlugInProxyFactory.create(evaluationDynObjService, IBuildActivityEvaluationDynObjService.class,
        		"kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService#afterBuildActivityEvaluationDynObj", (PluginFilter) null);
        // 调用扩展插件，对构建好的考核对象做后续处理
        pluginProxy.callAfter(service -> {
            // An exception from an extension is logged and swallowed, so a failing extension never
            // stops row creation. The proxy's return value is discarded, so any effect must come
            // from changes made to the passed row.
            try {
                return ((IBuildActivityEvaluationDynObjService) service).afterBuildActivityEvaluationDynObj(activityEvaluationObject);
            } catch (Exception exp) {
                LOG.error("IBuildActivityEvaluationDynObjService#afterBuildActivityEvaluationDynObj 扩展实现异常", exp);
            }
            return null;
        });
        return activityEvaluationObject;
    }

	/**
	 * Builds the initial score text as "0/" plus the form's maximum score. For example, a maximum
	 * of 95.50 becomes "0/95.5", and 100.00 becomes "0/100".
	 */
	private String getAssScore(DynamicObject assessFormDynObj) {
		if (ObjectUtils.isEmpty(assessFormDynObj)) {
			return "0/0";
		}

		BigDecimal maxScore = assessFormDynObj.getBigDecimal("scoresystem.maxscore");
		// toPlainString keeps the result free of exponent notation after trailing zeros are
		// stripped.
		String stripZeroVal = maxScore.stripTrailingZeros().toPlainString();
		return "0/" + stripZeroVal;
	}

	/**
	 * 获取考核流程
	 * 
	 * @param flowEntryColl
	 */
	public Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
		// Holds flow version ids, not flow entry ids, gathered from the qualifying entries.
		Set<Long> defaultWorkFlowIdSet = new HashSet<>(16);
		for (DynamicObject tempDynObj : flowEntryColl) {
			if (checkDefaultEvalAndFormulateFlow(tempDynObj)) {
				defaultWorkFlowIdSet.add(tempDynObj.getLong("flowvid"));// 流程版本id
			}
		}

		// 获取流程版本
		WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
		DynamicObjectCollection workFlowDynObjColl = workFlowEntityService.queryOriginalCollection("id,workflowtype",
				new QFilter("id", "in", defaultWorkFlowIdSet).toArray());

		// Maps each workflow type to a version id. When two versions share a type, the first one
		// returned is kept.
		return workFlowDynObjColl.stream()
				.collect(Collectors.toMap(dynObj -> dynObj.getString("workflowtype"), dynObj -> dynObj.getLong("id"),
						(key1, key2) -> key1));
	}

	/**
	 * 获取绩效流程
	 * 
	 * @param activityDynObj
	 */
	public DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject activityDynObj) {
		long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);

		// Returns the flow entries of the workflow referenced by the activity's "perfworkflow"
		// field.
		return workFlowDynObj.getDynamicObjectCollection("flowentry");
	}

	/**
	 * Creates and persists evaluation objects for the given assess objects under one activity,
	 * then starts or queues their flow processes.
	 */
	public void addEvaluationObjects(DynamicObject[] assessObjectArr, DynamicObject activityDynObj) {
		// Sized to the input only as a placeholder; it is replaced by the reloaded rows before it
		// is used.
		DynamicObject[] evaluationObjectSavedArr = new DynamicObject[assessObjectArr.length];
		Map<String, Long> defaultWorkFlow = new HashMap<>(16);
		List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
		// Workflow lookup, row building, area instance saves and the row save all share one
		// required transaction. Any failure marks it for rollback and is rethrown to the caller.
		try (TXHandle txHandle = TX.required()) {
			try {
				DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
				defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
				long assessFormId = activityDynObj.getLong("assessform.id");
				// An assess form id of 0 means the activity has none. Rows then get "0/0" as score
				// and no area entries.
				DynamicObject assessFormDynObj = assessFormId == 0 ? null : new AssessFormEntityService().loadSingle(assessFormId);

				List<DynamicObject> needSaveEvaluationObjectList = new ArrayList<>(16);
				saveAreaInstanceAndSetAreaInstanceId(assessObjectArr, activityDynObj, defaultWorkFlow,
						needSaveEvaluationObjectList, assessFormDynObj);
				// Ids are assigned before saving, in the order of needSaveEvaluationObjectList.
				setEvaluationObjectId(needSaveEvaluationObjectList);
				DynamicObject[] evaluationObjectArr = (DynamicObject[]) saveEvaluationObject(needSaveEvaluationObjectList.toArray(new DynamicObject[0]));
	            List<Long> evaluationObjIdList = Arrays.stream(evaluationObjectArr).map(evaluationObject -> {return evaluationObject.getLong("id");}).collect(Collectors.toList());
				// The saved rows are reloaded by id, so the process step below works on the
				// persisted state.
				evaluationObjectSavedArr = getEvaluationObjectByIdList(evaluationObjIdList);
			} catch (Exception ex) {
				LOG.error(ex);
				txHandle.markRollback();
				throw ex;
			}
		}
		// Runs outside the try-with-resources block, after the handle has closed.
		batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);

		// Batches of at most 20 rows are saved again here. Larger batches instead publish each
		// batch task id list with its task type through StartProcessPublisher.
		if (evaluationObjectSavedArr.length <= 20) {
			saveEvaluationObject(evaluationObjectSavedArr);
		}
		if (evaluationObjectSavedArr.length > 20) {
			for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
				StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
			}
		}
	}

	/**
	 * Loads complete evaluation-object rows for the given ids.
	 */
	private DynamicObject[] getEvaluationObjectByIdList(List<Long> evaluationObjIdList) {
		ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return activityEvaluationObjectEntityService.loadDynamicObjectArray(evaluationObjIdList.toArray());
	}

	/**
	 *  根据活动id查询考核对象
	 * @param selectFields
	 * @param activityId
	 */
	public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields,Long activityId) {
		// Passes the selected fields and activity id through to the entity service.
		ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return evaluationObjectEntityService.queryActivityEvaluationObjectActivityId(selectFields, activityId);
	}

	/**
	 *  根据ids查询考核对象
	 * @param selectFields
	 * @param ids
	 */
	public DynamicObject[] queryActivityEvaluationObjectById(String selectFields,
			List<Long> ids) {
		ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return evaluationObjectEntityService.queryActivityEvaluationObjectById(selectFields, ids);
	}

	/**
	 * 生成空动态对象
	 */
	public DynamicObject generateEmptyDynamicObject() {
		// Returns a new, unsaved row of the evaluation-object entity.
		// buildActivityEvaluationDynObj fills it by copying.
		ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return evaluationObjectEntityService.generateEmptyDynamicObject();
	}

	/**
	 * 查询组织的主管
	 * @param adminOrgId 组织id
	 * @return 组织的主管信息
	 */
	public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
		// Wraps the single org id in a list for the batch lookup and logs whatever comes back.
		IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
		List<Map<String, Object>> mainChargeInfoByOrg = workRoleService.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        LOG.info("getMainChargeInfoByOrg：{}", mainChargeInfoByOrg);
        return mainChargeInfoByOrg;
	}

	/**
	 * 初始化考核对象的考核表详细信息-批量
	 * @param evalObjIds
	 */
    public void initEvalObjAssessTableInfo(Long[] evalObjIds) {
        // Fills in assess-table details for evaluation objects, splitting the activity's groups
        // into those that require an assess table and the rest.
        ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] evalObjDys = evaluationObjectEntityService.loadDynamicObjectArray(evalObjIds);
        // Groups rows by activity so the next check can insist on exactly one activity.
        Map<Long, List<DynamicObject>> groupByActivity =
                Arrays.stream(evalObjDys).collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("activity.id")));
        // Empty input gives zero groups and mixed activities give more than one. In both cases the
        // method only logs and returns.
        if (groupByActivity.size() != 1) {
            LOG.error("The assess activity of evaluation objects must be the same");
            return;
        }

        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        // The activity is read from the first row, which the check above guarantees matches all
        // the others.
        DynamicObject activityDy = assessActivityDomainService.queryActivity(evalObjDys[0].getLong("activity.id"));
        // 单独处理关注考核表为必填的考核组
        DynamicObjectCollection assGroupDys = activityDy.getDynamicObjectCollection("assgroupentry");
        // Groups flagged as requiring an assess table are handled per activity. All remaining
        // groups are handled through the activity's rule.
        List<DynamicObject> assGroupsOfTableRequire = assGroupDys.stream().filter(assGroup -> assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());
        // This removes the flagged groups from the loaded activity's own entry collection, leaving
        // only the rule-handled groups in assGroupDys.
        assGroupDys.removeAll(assGroupsOfTableRequire);

        TXHandle txhandle = TX.required();
        try {
            if (!assGroupsOfTableRequire.isEmpty()) {
                initEvalObjAssessTableInfoForActivity(assGroupsOfTableRequire, evalObjDys);
            }
            if (!assGroupDys.isEmpty()) {
                // The rule is read only when rule-handled groups exist.
                long ruleId = activityDy.getDynamicObject("rule").getLong("id");
                initEvalObjAssessTableInfoForRule(assGroupDys, evalObjDys, ruleId);
            }
        } catch (Exception exc) {
            LOG.error("initEvalObjAssessTableInfoForActivity fail:" , exc);
            // The error is logged and the transaction rolled back, but nothing is rethrown, so the
            // caller sees a normal return.
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
	}

    /**
     * 根据考核规则的评估表定义，初始化评估对象的评估区域
     *
     * @param assGroupDys     考核组
     * @param evalObjDys      评估对象
     * @param ruleId          考核规则（评估表）id
     */
    private void initEvalObjAssessTableInfoForRule(List<DynamicObject> assGroupDys,
                                                   DynamicObject[] evalObjDys, long ruleId) {

        // Only evaluation objects whose assgroup.id belongs to one of the given groups are rebuilt
        // and saved; the rest of the array is left untouched.
        Set<Long> assGroupIds = assGroupDys.stream().map(assGroupDy -> assGroupDy.getDynamicObject("assgroup").getLong("id"))
                .collect(Collectors.toSet());
        List<DynamicObject> evalObjDyList = Arrays.stream(evalObjDys).filter(evalObjDy ->
                assGroupIds.contains(evalObjDy.getLong("assgroup.id"))).collect(Collectors.toList());
        // 查询评估表
        DynamicObject ruleDy = new AssessFormEntityService().loadSingle(ruleId);
        // The rule's areaconfentry rows decide which regions each object receives, and in what
        // order.
        DynamicObjectCollection assTableConfOfRule = ruleDy.getDynamicObjectCollection("areaconfentry");
        // areaconf缓存
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        // <areareg,  areaInstance> 评估对象评估区域定义的缓存
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // The user id is read once and stamped on every object processed in this call.
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject evalObjDy : evalObjDyList) {
            evalObjDy.set("modifytime", new Date());
            evalObjDy.set("modifier", userId);
            // 评估区域
            DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
            // Clearing first makes a rerun replace the object's region rows instead of appending
            // to them.
            areaEntry.clear();
            // 根据area定义生成区域
            for (DynamicObject assTableConf : assTableConfOfRule) {
                // One new row per configuration row and object: 3 objects and a rule with 2
                // configuration rows give 6 new region instances, with each object holding 2 rows.
                DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                long confId = assTableConf.getLong("areaconf");
                areaInstanceEntryRow.set("areareg", areaRegId);
                areaInstanceEntryRow.set("areaconf", confId);
                
                DynamicObject areaInstance;
                areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                // When the registration has no entity service, no instance is created and the row
                // is not added, so the object ends up with fewer rows than there are
                // configurations.
                if (areaInstance == null) {
                    continue;
                }
                // Grouping by registration lets saveEvalObject hand each entity service a single
                // array.
                List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                if (ObjectUtils.isEmpty(areaInstanceDys)) {
                    areaInstanceDys = new ArrayList<>(10);
                    areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                }
                areaInstanceDys.add(areaInstance);
                
                // The instance's primary key was already assigned in initAreaInstance, so the link
                // is valid before either side is saved.
                areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                areaEntry.add(areaInstanceEntryRow);
            }
        }
        saveEvalObject(evalObjDyList, areaInstanceListOfAreaRegMap);
    }

    /**
     * Saves region instances first, one registration at a time through its registered entity
     * service, then all evaluation objects in one call; unlike the array overload, this one opens
     * no transaction.
     */
    private void saveEvalObject(List<DynamicObject> evalObjDyList,
                                Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {

        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
            } else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
        }
        // 保存评估对象
        new ActivityEvaluationObjectEntityService().save(evalObjDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 在事务中分批保存评估对象及其区域实例
     * @param evalObjDys  评估对象
     * @param areaInstanceListOfAreaRegMap 按区域注册分组的区域实例
     */
    private void saveEvalObject(DynamicObject[] evalObjDys,
                                Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap) {
        // Everything below runs under one transaction handle, so the evaluation objects and all
        // their regions commit or roll back together.
        TXHandle txHandle = TX.required();
        try {
            List<DynamicObject> evalObjList = Arrays.asList(evalObjDys);
            // Evaluation objects are saved before their regions here, passed to ListUtils.excute
            // with 2000 as the batch size.
            ListUtils.excute(evalObjList, 2000, this::saveObj);
            // 保存区域
            for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
                long areaRegId = areaInstance.getKey();
    
                // Dispatch here uses the AreaRegEnum ids directly, not AREA_INS_ENTITY_MAP;
                // registration ids outside the four enum values are only logged.
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::saveNormArea);
                } else if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::savePlusMinusArea);
                } else if (AreaRegEnum.ATTACH_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::saveAttachArea);
                } else if (AreaRegEnum.CUSTOM_AREA.getAreaPkId() == areaRegId) {
                    ListUtils.excute(areaInstance.getValue(), 2000, this::saveCustomArea);
                } else {
                    LOG.info("Excluded areaReg {}", areaRegId);
                }
            }
        } catch (Exception exc) {
            LOG.error("copyAssessTableInfo fail from set indicator group:", exc);
            txHandle.markRollback();
        } finally {
            // Closing in finally ends the transaction scope on both the success path and the
            // rollback path.
            txHandle.close();
        }
    }

    /**
     * Batch callback: each of these methods receives one slice of the list and saves it through a
     * fresh entity service for its kind.
     */
    private void saveObj(List<DynamicObject> evalObjList) {
        new ActivityEvaluationObjectEntityService().save(evalObjList.toArray(new DynamicObject[0]));
    }

    private void saveNormArea(List<DynamicObject> areaInstanceList) {
        new ObjGenAreaInsEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    private void savePlusMinusArea(List<DynamicObject> areaInstanceList) {
        new ObjAddSubAreaInsEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    private void saveAttachArea(List<DynamicObject> areaInstanceList) {
        new ObjAttachAreaInsEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    private void saveCustomArea(List<DynamicObject> areaInstanceList) {
        new ObjCustomAreaEntityService().save(areaInstanceList.toArray(new DynamicObject[0]));
    }

    /**
     * 按区域配置生成一个新的区域实例，区域注册不受支持时返回null
     */
    private DynamicObject initAreaInstance(Map<Long, DynamicObject> areaConfCache,
                                           long areaRegId,
                                           long confId) {
        OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
        if (!ObjectUtils.isEmpty(entity)) {
            // The registered service supplies a blank instance of the entity type that matches
            // this region kind.
            DynamicObject areaInstance =
                    entity.generateEmptyDynamicObject();
            DynamicObject conf;
            // The configuration is fetched through the per-call cache, so a confId shared by many
            // evaluation objects is queried only once.
            conf = getAssessFormConf(areaConfCache, areaRegId, confId);
    
            // Standard indicator regions copy the configured score, the score system, and the
            // configuration's weight field into areaweight.
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                areaInstance.set("areascore", conf.get("areascore"));
                areaInstance.set("areaweight", conf.get("weight"));
                areaInstance.set("areaconf", confId);
                areaInstance.set("scoresystem", conf.get("scoresystem"));
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                // Plus-minus regions take the minus limit as their minimum score and the plus
                // limit as their maximum score, together with the ispartin flag.
                BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
                BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
                boolean isPartIn = conf.getBoolean("ispartin");
                areaInstance.set("minareascore", minusLimit);
                areaInstance.set("maxareascore", plusLimit);
                areaInstance.set("ispartin", isPartIn);
                areaInstance.set("areaconf", confId);
            } else if (areaRegId == AreaRegEnum.CUSTOM_AREA.getAreaPkId()) {
            areaInstance.set("areaconf", confId);
            }
            // Every kind except the custom region also copies the configuration description.
            if (areaRegId != AreaRegEnum.CUSTOM_AREA.getAreaPkId()) {
                areaInstance.set("description", conf.get("description"));
            }
            
            areaInstance.set("createtime", new Date());
            areaInstance.set("creator", RequestContext.get().getCurrUserId());
            // 设置id
            ORM.create().setPrimaryKey(areaInstance);
            return areaInstance;
        } else {
            // For an unregistered kind the method logs the error and returns null, and callers
            // skip that row.
            LOG.error("Excluded areaReg {0}", areaRegId);
        }
        return null;
    }

    /**
     * 按区域注册查询区域配置，结果按配置id缓存
     */
    private DynamicObject getAssessFormConf(Map<Long, DynamicObject> areaConfCache,
                                            long areaRegId,
                                            long confId) {
        // The cache is keyed by confId only; areaRegId just chooses which query runs on a miss.
        DynamicObject conf = areaConfCache.get(confId);
        if (ObjectUtils.isEmpty(conf)) {
            // Each registration kind has its own query on AssessRuleDomainService. An id that
            // matches none of them leaves conf null, and that null is still put in the cache.
            if (areaRegId == AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryNormalConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryPlusMinusConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.ATTACH_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryAttachConfigByPk(confId);
            } else if (areaRegId == AreaRegEnum.CUSTOM_AREA.getAreaPkId()) {
                conf = new AssessRuleDomainService().queryCustomConfigByPk(confId);
            }
            areaConfCache.put(confId, conf);
        } 
        return conf;
    }

    /**
     * 初始化评估对象评估表信息，从活动考核组的评估表定义拷贝
     * @param assGroupDys     考核组
     * @param evalObjDys      评估对象
     */
    public void initEvalObjAssessTableInfoForActivity(List<DynamicObject> assGroupDys,
                                                      DynamicObject[] evalObjDys) {
        // Groups are keyed by assgroup id; when two entries share an id, the later one wins.
        Map<Long, DynamicObject> assGroupMap = assGroupDys.stream().collect(Collectors.toMap(
                assGroupDy -> assGroupDy.getDynamicObject("assgroup").getLong("id"), Function.identity(),
                (key1, key2) -> key2));
        // Objects whose group is not in the map are left out of this grouping, so they are neither
        // modified nor saved.
        Map<Long, List<DynamicObject>> evalObjDysGroupByAssGroups =
                Arrays.stream(evalObjDys)
                        .filter(evalObjDy -> assGroupMap.containsKey(evalObjDy.getLong("assgroup.id")))
                        .collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("assgroup.id")));
        // 查询评估表
        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMapOfActivityAssGroup(assGroupDys);

        // Only the objects that belong to a known group are collected here for saving.
        List<DynamicObject> evalObjOfCopy = new ArrayList<>(evalObjDys.length);
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp is shared by all objects modified in this call.
        Date currentDate = new Date();
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> evalObjDysGroupByAssGroup : evalObjDysGroupByAssGroups.entrySet()) {
            Long assGroupId = evalObjDysGroupByAssGroup.getKey();
            DynamicObject assGroupDy = assGroupMap.get(assGroupId);
            // The group's asstableconfentry rows drive what is copied into each of its objects.
            DynamicObjectCollection assTableConfEntry = assGroupDy.getDynamicObjectCollection("asstableconfentry");
            // 为评估对象拷贝指标
            List<DynamicObject> evalObjDysOfAssGroup = evalObjDysGroupByAssGroup.getValue();
            for (DynamicObject evalObjDyOfAssGroup : evalObjDysOfAssGroup) {

                evalObjDyOfAssGroup.set("modifier", userId);
                evalObjDyOfAssGroup.set("modifytime", currentDate);
                // 处理业绩评估区域和指标
                putAreaInstance(allAreaInstanceColl,
                        copyPreIndicatorToEvalObj(areaInstanceMap, assTableConfEntry, evalObjDyOfAssGroup, true));
            }
            evalObjOfCopy.addAll(evalObjDysOfAssGroup);
        }
        // This uses the list overload, which saves without opening a transaction.
        saveEvalObject(evalObjOfCopy, allAreaInstanceColl);
    }

    /**
     * 根据指标集初始化评估对象的评估表，并调用扩展点
     * @param indiGroup 指标集
     * @param evalObjDys 评估对象
     */
    public void initEvalObjAssessTableFromIndicatorGroup(DynamicObject indiGroup, DynamicObject[] evalObjDys) {
        // One default implementation backs both extension points; plugins registered under the two
        // point names may replace it or run after it.
        IIndicatorSetGroupService setGroupService = new IndicatorSetGroupServiceImpl();
        HRPluginProxy<IIndicatorSetGroupService> proxy = HRPlugInProxyFactory.create(setGroupService,
                IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#getNotCopyAreaConfIds",
                (PluginFilter) null);
        // callReplaceIfPresent returns one set per implementation that answered. Null sets are
        // skipped and the rest are unioned, so {1,2}, null and {2,3} give {1,2,3}.
        List<Set<Long>> sets = proxy.callReplaceIfPresent(IIndicatorSetGroupService::getNotCopyAreaConfIds);
        Set<Long> set = new HashSet<>(16);
        sets.stream().filter(Objects::nonNull).forEach(set::addAll);
        HRPluginProxy<IIndicatorSetGroupService> pluginProxy = HRPlugInProxyFactory.create(setGroupService, IIndicatorSetGroupService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IIndicatorSetGroupService#afterSetIndicatorGroup",
                (PluginFilter) null);
        // The after-hook receives the indicator group, the evaluation objects and the merged set
        // of excluded ids.
        pluginProxy.callAfter(groupService -> groupService.afterSetIndicatorGroup(indiGroup, evalObjDys, set));
    }

    /**
     * 在设置指标集后，初始化评估对象的评估表
     * @param indiGroup 指标集
     * @param evalObjDys 评估对象
     * @param notCopyAreaConfIds 不需要拷贝的区域
     */
    private void initEvalObjAssessTableInfoForActivity(DynamicObject indiGroup, DynamicObject[] evalObjDys, Set<Long> notCopyAreaConfIds) {
        // Nothing is changed or saved for an empty array or a null group.
        if (ObjectUtils.isEmpty(evalObjDys)) {
            return;
        }
        if (indiGroup == null) {
            return;
        }
        // 评估表定义
        DynamicObjectCollection indAreaConfEntry = indiGroup.getDynamicObjectCollection("indareaconfentry");
        // 是否有某些区域不需要拷贝
        if (notCopyAreaConfIds != null) {
            // Rows whose area.id is in the excluded set are removed before any other step, so they
            // affect neither the totals nor the copies; a null set keeps every row.
            indAreaConfEntry = indAreaConfEntry.stream().filter(indareaconf -> !notCopyAreaConfIds.contains(indareaconf.getLong("area.id")))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        // 标准指标区域的全部区域实例
        Set<Long> areaInstanceIds = indAreaConfEntry.stream().filter(indareaconf ->
                AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(indareaconf.getLong("area.id")))
                .map(indareaconf -> indareaconf.getLong("areainstance"))
                .collect(Collectors.toSet());

        // These standard indicator region instances of the group are the only source of the score
        // and weight totals.
        DynamicObject[] genInstCollection = new AssessActivityApplicationService().queryGenInstance(areaInstanceIds);
        // Both totals add the given field across every entryentity row of all those instances.
        BigDecimal sumIndctrScore = getSumOfTarget(genInstCollection, "indctrscore");
        BigDecimal sumWeightScore = getSumOfTarget(genInstCollection, "weight");
        // The activity is read from the first object only, so all objects passed in must share one
        // activity.
        DynamicObject activityDy = evalObjDys[0].getDynamicObject("activity");
        IndicatorGroupDomainService indicatorGroupDomainService = new IndicatorGroupDomainService();
        // 获取到考核表
        DynamicObject assessFormDy = indicatorGroupDomainService.queryAssessFormByActivityId(activityDy.getLong("id"));
        // 计分方式
        DynamicObject scoreSystemDy = new ExecuteSchemeDomainService().queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
        // 保留小数位数
        String numAccuracy = assessFormDy.getString("numaccuracy");
        // 舍入方式
        String scaleType = assessFormDy.getString("scaletype");
        // Both numbers use the form's numaccuracy, parsed as an int, and a rounding mode looked up
        // by scaletype, then drop trailing zeros. With 2 places, 95.50 becomes "95.5" and 100.00
        // becomes "100".
        String score = sumIndctrScore
            .setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType())
            .stripTrailingZeros().toPlainString();
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore")
            .setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType())
            .stripTrailingZeros().toPlainString();
        // 评估区域
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        // <areainstance.id, areaInstance>
        Map<Long, DynamicObject> areaInstanceMapOfGroup = getAreaInstanceMapOfIndiGroup(indAreaConfEntry);
        // 评估对象的区域实例
        Map<Long, DynamicObject> areaInstanceMap = getAreaInstanceMap(evalObjDys);

        // Every object receives the same group, weight and score string, because these are
        // computed once for the whole group.
        for (DynamicObject evalObjDy : evalObjDys) {
            evalObjDy.set("modifier", RequestContext.get().getCurrUserId());
            evalObjDy.set("modifytime", new Date());
            // 指标集
            evalObjDy.set("indigroup", indiGroup);
            // The weight total becomes a fraction with two decimals using rounding mode 1 (round
            // down): 85 gives 0.85 and 33.333 gives 0.33.
            evalObjDy.set("assweight", sumWeightScore.divide(new BigDecimal(100), 2, 1));
            // Stored as text, for example "95.5/100".
            evalObjDy.set("assscore", score + "/" + maxScoreOfSystem);
            putAreaInstance(allAreaInstanceColl,
                    copyPreIndicatorToEvalObj(areaInstanceMapOfGroup, areaInstanceMap, indAreaConfEntry, evalObjDy, notCopyAreaConfIds));
        }
        // This uses the array overload, which saves in batches inside one transaction.
        saveEvalObject(evalObjDys, allAreaInstanceColl);
    }

    /**
     * 根据各区域实例，获取全部的已存在的评估对象区域实例
     * @param evalObjDys 评估对象
     * @return 评估对象区域实例
     */
    private Map<Long, DynamicObject> getAreaInstanceMap(DynamicObject[] evalObjDys) {
        // {areaReg, areaInstanceId}
        Map<Long, List<Long>> areaInstanceIdMap = new HashMap<>(16);
        // 分类查询
        for (DynamicObject evalObjDy : evalObjDys) {
            // Instance ids are gathered per areareg.id across all objects, so each region kind is
            // loaded with a single query.
            DynamicObjectCollection areaEntry = evalObjDy.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : areaEntry) {
                long areaRegId = dynamicObject.getLong("areareg.id");
                List<Long> areaInstanceIdList = areaInstanceIdMap.get(areaRegId);
                if (areaInstanceIdList == null) {
                    // Capacity assumes about two instances of a kind per object; the list is put
                    // back into the map on every pass.
                    areaInstanceIdList = new ArrayList<>(evalObjDys.length * 2);
                }
                areaInstanceIdList.add(dynamicObject.getLong("areains"));
                areaInstanceIdMap.put(areaRegId, areaInstanceIdList);
            }
        }
        // 批量将各种区域实例查出来
        Map<Long, DynamicObject> areaInstanceMap = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : areaInstanceIdMap.entrySet()) {
            OpmcEntityService entityService = AREA_INS_ENTITY_MAP.get(entry.getKey());
            if (!ObjectUtils.isEmpty(entityService)) {
                // An id with no stored instance is absent from the result, and a registration with
                // no entity service is logged and skipped.
                DynamicObject[] objects = entityService.loadDynamicObjectArray(entry.getValue().toArray(new Long[0]));

                // All kinds share one map keyed by instance id; when ids collide, the later
                // instance is kept.
                Map<Long, DynamicObject> collect = Arrays.stream(objects)
                        .collect(Collectors.toMap(
                                areaInstance -> areaInstance.getLong("id"), Function.identity(),
                                (key1, key2) -> key2));
                areaInstanceMap.putAll(collect);
            } else {
                LOG.error("Excluded areaReg {0}", entry.getKey());
            }
        }
        return areaInstanceMap;
    }

    /**
     * 汇总各区域实例分录中指定字段的值
     * @param genInstCollection 标准指标区域实例
     * @param target 字段
     * @return 合计
     */
    private BigDecimal getSumOfTarget(DynamicObject[] genInstCollection,
                                      String target) {
        // Flattens the entryentity rows of every instance; an empty array yields BigDecimal.ZERO.
        List<BigDecimal> indctrScoreList =
                Arrays.stream(genInstCollection)
                        .flatMap(genInst -> genInst.getDynamicObjectCollection("entryentity").stream())
                        .map(item -> item.getBigDecimal(target))
                        .collect(Collectors.toList());
        return indctrScoreList.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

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

    /**
     * Resolves the handler from the rule's "targetpersion" in three stages: primary rule, then the
     * rule's "targetpersionnull" fallback, then DEFAULT_USER. Example: with the direct-superior
     * rule, person 1001 and map {1001: [501, 502]}, assignuser becomes 501. If 1001 has no entry,
     * the fallback applies; if that also yields nothing or 0, DEFAULT_USER is used.
     */
    private void setTargetPerson(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {

        String targetPerson = assessActivity.getDynamicObject("rule")
                .getString("targetpersion");

        // Only direct superior and person in charge are handled here; other rule values leave
        // assignuser as it was before the final default check.
        switch (TargetPersonEnum.getTargetPerson(targetPerson)) {
            case DIRECT_SUPERIOR:
                //个人上级
                Object directSuperior = setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                // A result of null, empty or the Long 0 counts as no handler, so only then does
                // the second-level fallback run.
                if (ObjectUtils.isEmpty(directSuperior) ||
                        (directSuperior instanceof Long && HRObjectUtils.equals(directSuperior, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            case PERSON_IN_CHARGE:
                //组织负责人
                Object personCharge = setPersonCharge(activityEvaluation);
                if (ObjectUtils.isEmpty(personCharge) ||
                        (personCharge instanceof Long && HRObjectUtils.equals(personCharge, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            default:
                break;
        }

        //如果经过上面的逻辑，都没有处理人或处理人为未知用户，则处理人为默认用户
        if (HRObjectUtils.isEmpty(activityEvaluation.get("assignuser")) ||
                HRObjectUtils.equals(activityEvaluation.get("assignuser"), 0L)) {
            activityEvaluation.set("assignuser", ActivityEvaluationObjectConstants.DEFAULT_USER);
        }
    }

    /**
     * 获取人员任职主管
     */
    private Object setPersonCharge(DynamicObject activityEvaluation) {
        // Uses the object's affiliated admin org, asks for its main-charge records and takes the
        // person of the first record. That person is then turned into a system user id.
        List<Map<String, Object>> mainChargeInfo = ActivityEvaluationObjectApplicationService.getInstance().getMainChargeInfoByOrg(activityEvaluation.getLong("affiliateadminorg.id"));
        if (!ObjectUtils.isEmpty(mainChargeInfo) && !ObjectUtils.isEmpty(mainChargeInfo.get(0).get("person"))) {
            Long sysId = AssessSchemeApplicationService.getInstance().getUserIdByPersonInfo((Long) mainChargeInfo.get(0).get("person"));
            activityEvaluation.set("assignuser", sysId);
            // Returns the value read back from the object, so the caller tests what was actually
            // stored.
            return activityEvaluation.get("assignuser");
        } else {
            return null;
        }
    }

    /**
     * 获取直接上级
     */
    private Object setDirectSuperior(DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        // The superior map is filled by changeJoinActivity only when the rule's primary target is
        // direct superior. Otherwise it is empty and this returns null without touching
        // assignuser.
        if (ObjectUtils.isEmpty(superiorUserIdsPersonIdMap)) { //上级用户映射为空
            return null;
        }
        List<Long> superiorUsers = superiorUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id"));
        if (!ObjectUtils.isEmpty(superiorUsers)) {
            // Only the first listed superior user is taken as the handler when a person has
            // several.
            activityEvaluation.set("assignuser", superiorUsers.get(0));
            return activityEvaluation.get("assignuser");
        } else {
            return null;
        }
    }

    /**
     * 都没有处理人或处理人为未知用户
     */
    private void setTargetPersonNull(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        // Applies the rule's secondary setting. Its branches overwrite assignuser or leave it
        // unchanged, and setTargetPerson checks the result afterwards.
        String targetPerson = assessActivity.getDynamicObject("rule")
                .getString("targetpersionnull");
        switch (TargetPersonNullEnum.getTargetPerson(targetPerson)) {
            case SCHEME_CREATOR:
                //测评方案创建人
                activityEvaluation.set("assignuser",
                        assessActivity.getDynamicObject("scheme")
                                .getLong("creator.id"));
                break;
            case DIRECT_SUPERIOR:
                //直接上级
                setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                break;
            case DEPARTMENT_HEAD:
                //人员主管
                setPersonCharge(activityEvaluation);

                break;
            default:
                break;
        }
    }

    /**
     * Moves the joining evaluation objects to the in-progress state at the first node and resolves
     * each one's handler. It collects the self-filling objects that had no node yet and sends them
     * one to-do message batch at the end.
     */
    public void changeJoinActivity(DynamicObject assessActivity, List<DynamicObject> joinActivityEvaluation) {
        List<DynamicObject> waitToSend = new ArrayList<>(16);
        String targetPerson = assessActivity.getDynamicObject("rule")
                .getString("targetpersion");
        // Person ids are gathered once so that the user lookups below run as one batch query each,
        // not once per object.
        List<Long> personIds = joinActivityEvaluation.stream().map(actEval -> actEval.getLong("person.id")).collect(Collectors.toList());
        Map<Long, List<Long>> superiorUserIdsPersonIdMap = new HashMap<>(16);
        // The superior map is loaded only for the direct-superior rule. With any other rule it
        // stays empty, so direct-superior fallbacks later find no user.
        if (HRStringUtils.equals(TargetPersonEnum.DIRECT_SUPERIOR.getPerson(), targetPerson)) {
            //个人上级
            superiorUserIdsPersonIdMap = this.getSuperiorUserIdsByPersonIds(personIds);
        }
        Map<Long, Long> userIdsPersonIdMap = new HashMap<>(16);
        if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson)) {
            //员工本人
            userIdsPersonIdMap = this.getUserIdsByPersonIds(personIds);
        }
        // Effectively final copies are needed because the lambda below cannot capture the
        // reassigned locals.
        Map<Long, List<Long>> finalSuperiorUserIdsPersonIdMap = superiorUserIdsPersonIdMap;
        Map<Long, Long> finalUserIdsPersonIdMap = userIdsPersonIdMap;
        joinActivityEvaluation.forEach(activityEvaluation -> {
            activityEvaluation.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());

            //处理人为员工本人
            if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson) &&
                    !ObjectUtils.isEmpty(finalUserIdsPersonIdMap)) {
                activityEvaluation.set("assignuser", finalUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id")));
            } else {
                setTargetPerson(assessActivity, activityEvaluation, finalSuperiorUserIdsPersonIdMap);
            }
            // This must be evaluated before assessnode is overwritten below. An empty assessnode
            // marks an object entering its first node, so only those self-filling objects get a
            // to-do. Checking after the assignment would never send.
            boolean isNeedSend = HRObjectUtils.equals(activityEvaluation.get("targetmodel"), TargetModelEnum.SELF_FILLING.getModel())
                    && HRObjectUtils.isEmpty(activityEvaluation.get("assessnode"));
            if (isNeedSend) {
                waitToSend.add(activityEvaluation);
            }
            // Every joining object is put at the target-formulating node with node index 1,
            // whatever node it had before.
            activityEvaluation.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            activityEvaluation.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            activityEvaluation.set("nodeindex", 1);
        });
        // Messages go out only after all handlers are resolved, so each queued object already
        // carries its final assignuser.
        new ToDoMessageDomainService().sendToDoMessage(waitToSend, assessActivity);
    }

    /**
     * Returns a localized message when an indicator requirement for the same indicator type
     * already exists on the area instance, and null when none exists. Types are compared by id
     * against "indicatortype.id" of each stored requirement.
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        // The name is used only to fill the {0} placeholder of the message.
        String indicatorTypeName = ObjectUtils.isEmpty(indicatorType) ? "" : indicatorType.getString("name");
        DynamicObject[] indicatorReqs = new ObjAreaIndicatorReqEntityService().queryByInstanceId(instanceId);
        boolean indicatorTypeRepeat = Arrays.stream(indicatorReqs).anyMatch(indicatorReq ->
                indicatorReq.getLong("indicatortype.id") == indicatorType.getLong("id"));
        if (indicatorTypeRepeat) {
            return ResManager.loadKDString("区域中已设置了{0}的要求，无需重复设置", "ActivityEvaluationObjectDomainService_0", "opmc-epa-business", indicatorTypeName);
        }
        return null;
    }

    /**
     * 根据id查询评估对象
     */
    public DynamicObject[] queryEvaluationObjectByIdAndAssignUser(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        //查询当前用户为处理人
        long userId = RequestContext.get().getCurrUserId();
        QFilter assignUserFilter = new QFilter("assignuser", "=", userId);
        return new ActivityEvaluationObjectEntityService().query("person, perffile.pmdperson, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime", new QFilter[]{idFilter, assignUserFilter}, "modifytime desc");
    }

    /**
     * 根据id查询评估对象
     */
    public DynamicObject[] queryEvaluationObjectById(List<Long> evalObjectIdList) {
        // Loads the broadest field set: flow, level, calibration, area-entry, mp and launcher
        // fields, newest modification first. Callers that need few fields can use the narrower
        // queries below.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        return new ActivityEvaluationObjectEntityService().query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear," +
                "sop, " + //初始等级
                "lop, " +
                "sopsource," +
                "fsop," +
                "fsopisnull," +
                "flop, " + //最终等级
                "fsopsource, " +
                "cfsop," +
                "cfsopisnull, " +
                "cflop, " +
                "cfsopsource," +
                "assessperiod, " +
                "empposrel, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "evalflowentry, nodeindex, evalflowentry.evalflowru, " +
                "assessstaus, "
                + "activity.activitystatus, " +
                "activity.perfworkflow," +
                "activity.period," +
                "activity.year,evalflowins,formulateflowins," +
                "evalflowentry.evalflowdef, " +
                "evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.id,"
                + "indigroup, "
                + "assweight, "
                + "assscore, " +
                "areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                "startstatus," + //是否已启动
                "isincalc," + //是否参加绩效计算
                "ressyncstatus," +
                "completetime," +
                "perffilev," +
                "mpsopendway," +
                "mpsopgenway," +
                "iscurperiod," +
                "ismpcalc," +
                "mprsource," +
                "mpsop," +
                "mplop," +
                "mpsopflag,mpcalcerrmsg, " +
                "ismprmodify," +
                "mpgroup," +
                "mprule," +
                "mprealrule," +
                "mpsopsource," +
                "csop," +
                "clop," +
                "csopsource,"
                + "floplevel,"
                + "fsopscoresystem,"  +
                "cfloplevel," +
                "cfsopscoresystem,"+
                "indlauncher," +
                "evallauncher," +
                "reslauncher"
                , new QFilter[]{idFilter}, "modifytime desc");
    }

    /**
     * 根据id查询评估对象
     */
    public DynamicObject[] queryEvalObjWithCalibratById(List<Long> evalObjectIdList) {
        // Selects the fields needed for calibration work: original and calibrated levels, their
        // sources and null flags, plus the calibration activity and group ids.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);

        return new ActivityEvaluationObjectEntityService().query("person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, "
                + "assgroup, "
                + "perffile.sourcevid,"
                + "perffilev.id,"
                + "employee.id,"
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear," +
                "fsop," +
                "flop, " +
                "fsopsource," +
                "assessperiod, " +
                "empposrel, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "nodeindex, "
                + "assessstaus, "
                + "activity.activitystatus, " +
                "activity.perfworkflow," +
                "startstatus," + //是否已启动
                "isincalc," + //是否参加绩效计算
                "ressyncstatus," +
                "completetime,"
                + "floplevel,"
                + "fsopscoresystem , "
                + "iscurperiod, "
                + "iscalibadd , "
                + "ocsop , "
                + "oclop,"
                + "ocsopsource , "
                + "csop , "
                + "clop , "
                + "csopsource , "
                + "csoplevel,"
                + "ocsoplevel,"
                + "ocsopscoresystem,"
                + "csopscoresystem,"
                + "calibtype,"
                + "incalib,"
                + "calibactivity.id,"
                + "calibgroup.id,"
                + "ocsopisnull,"
                + "csopisnull,"
                + "fsopisnull,"
                + "calibstatus"
                , new QFilter[]{idFilter}, "modifytime desc");
    }

    /**
     * 根据过滤条件查询多条记录
     */
    public DynamicObject[] queryEvaluationObjectByFilter(QFilter qFilter) {
        // Same field set as queryEvaluationObjectById minus the calibration, mp and launcher
        // fields. The caller supplies the whole filter, and a null filter is passed straight
        // through to the query.
        return new ActivityEvaluationObjectEntityService().query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear," +
                "sop, " + //初始等级
                "lop, " +
                "sopsource," +
                "fsop," + //最终等级
                "flop, " +
                "fsopsource, " +
                "cfsop, " +
                "cflop, " +
                "cfsopsource," +
                "assessperiod, " +
                "empposrel, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "evalflowentry, nodeindex, evalflowentry.evalflowru, " +
                "assessstaus, "
                + "activity.activitystatus," +
                "activity.period," +
                "activity.year,evalflowins,formulateflowins," +
                "evalflowentry.evalflowdef, " +
                "evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.boid,"
                + "indigroup, "
                + "assweight, "
                + "assscore, " +
                "areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                "startstatus," + //是否已启动
                "isincalc," +
                "mpsopsource"
                , new QFilter[]{qFilter}, "modifytime desc");
    }

    /**
     * 查询评估任务开始状态
     */
    public DynamicObject[] queryEvalObjStatusById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // Only the start and assessment status fields are selected, and no sort order is given, so
        // row order is not defined.
        return new ActivityEvaluationObjectEntityService().query("startstatus,assessstaus", new QFilter[]{idFilter});
    }

    /**
     * 查询, 初始与最终绩效等级
     */
    public DynamicObject[] queryEvalObjFsopById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // Only id and the final level fields are selected, unsorted.
        return new ActivityEvaluationObjectEntityService().query("id, fsop, flop", new QFilter[]{idFilter});
    }

    /**
     * 根据评估对象id查询
     */
    public DynamicObject[] queryEvalObjWithScoreById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // Adds score fields (the satcs, soat and soac groups and their sources) and the activity's
        // execute scheme and assess form ids to the usual object and level fields.
        return new ActivityEvaluationObjectEntityService().query("evalflow,"
                + "person, perffile.pmdperson,perffile.name,perffile.billno, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear, " +
                "assessperiod, " +
                "empposrel,employee, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "evalflowentry, nodeindex, evalflowentry.evalflowru, " +
                "assessstaus,ressyncstatus ,"
                + "activity.activitystatus," +
                "activity.period," +
                "activity.year," +
                "activity.executescheme.id," +
                "activity.assessform.id," +
                "person.name," +
                "person.number," +
                "evalflowentry.evalflowdef, " +
                "evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,evalflowins,"
                + "indigroup, "
                + "assweight, "
                + "assscore, " +
                "areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                "mpsopendway," +
                "iscurperiod," +
                "satcs , " +
                "satcl  , " +
                "soat," +
                "leveloat ," +
                "soatsource  , " +
                "soac ," +
                "loac," +
                "soacsource ," +
                "msoac," +
                "mloac , " +
                "sop  ," + //初始等级
                "lop , " +
                "sopsource ," +
                "cfsop," +
                "cfsopisnull," +
                "cflop," +
                "cfsopsource, " +
                "fsop,fsopisnull ," + //最终等级
                "flop , " +
                "fsopsource," +
                "floplevel,"
                + "fsopscoresystem," +
                "cfloplevel," +
                "cfsopscoresystem ,"+
                "completetime," +
                "evalfinishtype,perffile.sourcevid,perffilev.id,calibtype,iscalibadd,"+
                "reslauncher"
                , new QFilter[]{idFilter}, "modifytime desc");
    }


    /**
     * 根据评估对象id查询
     *
     * @return Map<评估对象id, 评估对象>
     */
    public Map<Long, DynamicObject> queryEvalObjWithIdList(String selectProperty, List<Long> evalObjectIdList) {
        // The map stays empty when the query returns nothing, so callers never get null.
        // selectProperty must include "id", since the map is keyed by it.
        Map<Long, DynamicObject> evalObjMap = Maps.newHashMapWithExpectedSize(16);
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectEntityService().query(selectProperty, new QFilter[]{idFilter}, "modifytime desc");
        if (null != evalObjArr && evalObjArr.length > 0) {
            // toMap would fail on a repeated key, but rows come from an id filter, so each id
            // occurs once. The descending modifytime sort is lost in the HashMap.
            evalObjMap = Arrays.asList(evalObjArr).stream().collect(Collectors.toMap(evalObj -> evalObj.getLong("id"), evalObj -> evalObj));
            return evalObjMap;
        }
        return evalObjMap;
    }


    /**
     * 复制通用指标
     */
    public void copyAssessTableInfoOfCommon(long currentPkId, List<Long> copyObjIdList) {
        // Delegates with the fixed indicator-type code "10" written into every target.
        this.copyAssessTableInfo(currentPkId, copyObjIdList, "10");
    }

    /**
     * 复制评估表相关信息
     *
     * @param currentPkId   当前评估对象pk
     * @param copyObjIdList 要复制评估表信息的评估对象id集合
     * @param indicatorType 指标类型
     */
    public void copyAssessTableInfo(long currentPkId, List<Long> copyObjIdList, String indicatorType) {
        // A null or empty target list returns before anything is loaded or opened.
        if (ObjectUtils.isEmpty(copyObjIdList)) {
            return;
        }
        // A copy is made so that adding the source id does not change the caller's list.
        List<Long> allObjIdList = new ArrayList<>(copyObjIdList);
        allObjIdList.add(currentPkId);
        QFilter idFilter = new QFilter("id", "in", allObjIdList);
        // Source and targets are loaded together in one query. An id that matches no row is simply
        // absent from the result.
        DynamicObject[] allObjDy = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(new QFilter[]{idFilter});
        Map<Long, DynamicObject> objMap = Arrays.stream(allObjDy).collect(Collectors.toMap(objDy -> objDy.getLong("id"), Function.identity()));
        // Removing the source leaves only targets in objMap. If the source id was also in the
        // target list, it is not copied onto itself.
        DynamicObject currentObj = objMap.remove(currentPkId);
        DynamicObjectCollection areaEntry = currentObj.getDynamicObjectCollection("areaentry");
        //按区域注册分组，加载当前评估对象的区域实例
        Map<Long, List<DynamicObject>> areaInsOfRegMap = areaEntry.stream()
                .collect(Collectors.groupingBy(area -> area.getLong("areareg.id")));
        Map<Long, DynamicObject> sourceAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> areaInsInfoOfReg : areaInsOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().stream()
                    .map(areaInsInfo -> areaInsInfo.getLong("areains"))
                    .toArray(Long[]::new);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            // One batch load per registration. Example: entries (reg 7, ins 11), (reg 7, ins 12),
            // (reg 9, ins 20) give two loads: [11, 12] for 7 and [20] for 9.
            DynamicObject[] areaInsDys = areaInsEntity.loadDynamicObjectArray(areaInsIds);
            Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                    .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
            // Instance ids from different registrations go into one map, which
            // copyPreIndicatorToEvalObj reads by instance id.
            sourceAreaInsMap.putAll(areaInsMap);
        }
        List<DynamicObject> targetEvalObjs = new ArrayList<>(objMap.values());
        Map<Long, List<DynamicObject>> copyAreaInstanceColl = new HashMap<>(16);

        // The deletes and the save share this transaction. Any exception marks it for rollback, so
        // targets are not left with their old areas deleted and nothing saved.
        TXHandle txhandle = TX.required();
        try {
            //先删除目标评估对象的评估表区域及指标实例
            deleteTargetObjAreaInstance(targetEvalObjs);
            for (DynamicObject targetEvalObj : targetEvalObjs) {
                // Targets take the source's modifier and modification time rather than the current
                // time, and the given indicator type.
                targetEvalObj.set("modifier", currentObj.get("modifier"));
                targetEvalObj.set("modifytime", currentObj.get("modifytime"));
                targetEvalObj.set("indicatortype", indicatorType);
                // Copies the source's area entries and their instances onto this target. The new
                // instances are gathered in copyAreaInstanceColl so they are saved in the single
                // call below.
                this.putAreaInstance(copyAreaInstanceColl, this.copyPreIndicatorToEvalObj(sourceAreaInsMap, areaEntry, targetEvalObj, false));
            }
            // The source is added only after the loop, so it is saved with the targets but never
            // deleted or overwritten as a target.
            targetEvalObjs.add(currentObj);
            this.saveEvalObject(targetEvalObjs, copyAreaInstanceColl);
        } catch (Exception exc) {
            // The exception is logged and swallowed, so callers get no signal that the copy failed
            // and was rolled back.
            LOG.error("copyAssessTableInfo fail:", exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
    }

	/**
	 * 删除目标考核对象的区域实例
	 */
	private void deleteTargetObjAreaInstance(List<DynamicObject> targetEvalObjs) {

		// Instance ids are grouped by registration id first, so each registration's instances go
		// out in one batch delete rather than one call per row.
		Map<Long, List<Long>> delAreaInstanceColl = new HashMap<>(16);
		for (DynamicObject targetEvalObj : targetEvalObjs) {
			DynamicObjectCollection delAreaEntry = targetEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject delAreaInfo : delAreaEntry) {
				long areaReg = delAreaInfo.getLong("areareg.id");
				List<Long> instanceIds = delAreaInstanceColl.get(areaReg);
				// A null list means this registration has not been seen yet, so a new list is put
				// into the map before the id is added.
				if (ObjectUtils.isEmpty(instanceIds)) {
					instanceIds = new ArrayList<>(10);
					delAreaInstanceColl.put(areaReg, instanceIds);
				}
				instanceIds.add(delAreaInfo.getLong("areains"));
			}
		}

		for (Map.Entry<Long, List<Long>> areaInstance : delAreaInstanceColl.entrySet()) {
			long areaRegId = areaInstance.getKey();
			OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
			if (!ObjectUtils.isEmpty(entity)) {
				entity.delete(areaInstance.getValue().toArray(new Long[0]));
			} else {
				LOG.info("Excluded areaReg {}", areaRegId);
			}
		}
	}

	/**
	 * 查询活动摘要信息
	 */
	public DynamicObject queryActivityAbstractInfo(Long activityId) {

		// Pure delegation; a new domain service is created on every call.
		AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
		return assessActivityDomainService.queryActivityAbstractInfo(activityId);
	}

	/**
	 * 移动到定制指标
	 */
	public void moveObjToCustomAssign(List<Long> objIdList) {

		// Passes the assignment-type code "20"; moveObjToCommonAssign sends "10" through the same
		// path.
		changeIndicatorAssignType(objIdList, "20");
	}

	/**
	 * 转换目标指标项类型
	 */
	private void changeIndicatorAssignType(List<Long> objIdList, String indicatorType) {

		// 设置目标变更指标分配方式
		QFilter idFilter = new QFilter("id", "in", objIdList);
		// Only the four fields that change are loaded, and these partial objects are what the save
		// below writes back; ids that match no row are simply absent from the array.
		DynamicObject[] objList = new ActivityEvaluationObjectEntityService().query(
				"id, indicatortype, modifier, modifytime", new QFilter[] { idFilter });
		long userId = RequestContext.get().getCurrUserId();
		// One timestamp is taken before the loop, so every object in the batch gets the same
		// modify time.
		Date date = new Date();
		for (DynamicObject dynamicObject : objList) {
			dynamicObject.set("indicatortype", indicatorType);
			dynamicObject.set("modifier", userId);
			dynamicObject.set("modifytime", date);
		}

		new ActivityEvaluationObjectEntityService().save(objList);
	}

	/**
	 * 移动到通用指标
	 */
	public void moveObjToCommonAssign(List<Long> objIdList) {

		changeIndicatorAssignType(objIdList, "10");
	}

	/**
	 * 复制目标评分项表格信息(定制)
	 */
	public void copyAssessTableInfoOfCustom(long currentPkId, List<Long> copyObjIdList) {

		// Uses the same "20" code that moveObjToCustomAssign passes.
		copyAssessTableInfo(currentPkId, copyObjIdList, "20");
	}

	public List<String> checkSubmitIndicator(List<Long> objIds) {

		// Loads the full objects by id and hands them to the array overload, which looks up the
		// rule itself.
		DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService()
				.loadDynamicObjectArray(objIds.toArray());

		return checkSubmitIndicator(dynamicObjects);
	}

	/**
	 * 校验提交指标
	 */
	public List<String> checkSubmitIndicator(DynamicObject[] dynamicObjects) {

		List<String> validateMsg = new ArrayList<>(16);

		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			// The rule comes from the first object's activity, so every object passed in is
			// checked against that one assessment form; mixing activities in one call would
			// misapply it.
			DynamicObject dynamicObject = new AssessActivityApplicationService()
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			// Without a configured max ratio the limit defaults to 100.
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}

			// Indicator weight control is on only when areaweightctrl is "10" and indweightctrl is
			// "20" together; any other pair leaves it false.
			boolean isIndWeightCtrl =
					HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10")
							&& HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");
			// An unrecognised calculation way leaves the empty list created above, so the caller
			// sees no messages.
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg =
							checkSumSubmitIndicator(dynamicObjects, ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					// This ratio-limited case must be tested before the plain weight case below,
					// which would otherwise catch every weight rule.
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD, isIndWeightCtrl);

				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
				}
			}

		}

		return validateMsg;
	}

	/**
	 * 检查提交指标
	 */
	public List<String> checkSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);

		// Narrows the caller's batch to the one object with this id, so objects and rule can be
		// loaded once and each id checked in turn; an id absent from the batch gives an empty
		// array and no messages.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);

		// Unlike the array overload, the rule is supplied by the caller and not re-queried, and an
		// empty rule skips all checks.
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay =
					ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}

			boolean isIndWeightCtrl =
					HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10")
							&& HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg =
							checkSumSubmitIndicator(dynamicObjects, ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD, isIndWeightCtrl);

				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
				}
			}

		}

		return validateMsg;
	}

	/**
	 * 检查区域分配情况
	 */
	public List<String> checkAreaEqual(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);

		// Same filtering and routing as checkSubmitIndicator(objId, ...), except that the
		// weight-control flag is not computed because the area checks take none.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);

		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay =
					ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects, ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}

		}

		return validateMsg;
	}

	/**
	 * 删除预置指标
	 */
	public void deletePreinstallIndicator(List<Long> objIds) {

		// Everything below runs in one transaction scope, so the preset deletion and the
		// recomputed values are saved together.
		try (TXHandle txHandle = TX.required()) {
			// The array must not be empty, since the activity is later read from its first
			// element.
			DynamicObject[] evalDynamicObject = loadDynamicObjectArray(objIds.toArray(new Long[0]));

			deletePreinstallIndicator(evalDynamicObject, true);

			// 默认评分
			Map<Long, Long> evalObjIdFlowIdMap = Arrays.stream(evalDynamicObject).collect(
					Collectors.toMap(evalObjDyn -> evalObjDyn.getLong("id"),
							evalObjDyn -> evalObjDyn.getLong("formulateflowins.id")));
			// Objects are first mapped to their formulation flow ids, and all flows are then
			// loaded in one query; Collectors.toMap throws if the same evaluation object id
			// appears twice.
			DynamicObject[] flowRuProcDynObjs =
					new FlowRuProcEntityService().queryProcByPkIds(new ArrayList<>(evalObjIdFlowIdMap.values()));
			Map<Long, DynamicObject> flowRuProcIdDynObjMap = Arrays.stream(flowRuProcDynObjs).collect(
					Collectors.toMap(flowRuProcDynObj -> flowRuProcDynObj.getLong("id"), flowRuProcDynObj -> flowRuProcDynObj));
			// Area instances for all objects are loaded once, keyed by instance id, and shared by
			// the weight and score calculations.
			Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(evalDynamicObject);

			// Assessment form and score system come from the first object's activity and are
			// applied to every object.
			DynamicObject activityDy = evalDynamicObject[0].getDynamicObject("activity");
			DynamicObject assessFormDy = new AssessActivityApplicationService()
					.queryAssessFormByActId(activityDy.getLong("id"));
			DynamicObject scoreSystemDy =
					new ExecuteSchemeDomainService().queryScoreSystemByScoreSystemId(assessFormDy.getLong(
							"scoresystem.id"));
			for (DynamicObject evalObjDynObj : evalDynamicObject) {
				evalObjDynObj.set("indigroup", 0L);
				BigDecimal normalAssessWeight =
						getNormalAssessWeight(evalObjDynObj, areaInstanceMap, flowRuProcIdDynObjMap);
				// The stored weight is the summed weight divided by 100 and truncated to two
				// decimals: a sum of 87.456 becomes 0.87456 and is stored as 0.87.
				evalObjDynObj.set("assweight",
						normalAssessWeight.divide(new BigDecimal(100), 2, RoundingMode.DOWN));
				evalObjDynObj.set("assscore",
						getAssessScore(evalObjDynObj, assessFormDy, scoreSystemDy, areaInstanceMap, flowRuProcIdDynObjMap));
			}

			// Saved only after every object has been recalculated, still inside the transaction.
			saveEvaluationObject(evalDynamicObject);

		}

	}

	/**
	 * 计算普通指标总分
	 */
	private BigDecimal getNormalIndSumScore(DynamicObject dynamicObject, Map<Long, DynamicObject> areaInstanceMap,
	                                        Map<Long, DynamicObject> flowRuProcIdDynObjMap) {

		DynamicObjectCollection areaEntity = dynamicObject.getDynamicObjectCollection("areaentry");
		// Only area entries registered as the normal indicator area count; collecting into a set
		// means an instance listed twice is summed once.
		Set<Long> areaInstIds = areaEntity.stream().filter(
				area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
				.map(area -> area.getLong("areains")).collect(Collectors.toSet());
		List<DynamicObject> areaInstList = new ArrayList<>();
		// Every instance id must be present in areaInstanceMap, because the next step reads the
		// rows of each instance.
		areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
		List<DynamicObject> allNormIndicator =
				areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(
						Collectors.toList());
		long formulateFlowInsId = dynamicObject.getLong("formulateflowins.id");
		int index = 0;
		// With no formulation flow the index stays 0, so only indicators added at node index 0 or
		// below count.
		if (formulateFlowInsId != 0L) {
			DynamicObject flowRuProc = flowRuProcIdDynObjMap.get(formulateFlowInsId);
			index = flowRuProc.getInt("currentnode.index");
		}

		int finalIndex = index;
		// Example: current node index 2 and indicators added at nodes 1, 2 and 3 with scores 10,
		// 20 and 30 give 30, since the node-3 indicator is left out.
		return allNormIndicator.stream().filter(Objects::nonNull).filter(dy -> dy.getInt("addnodeindex") <= finalIndex)
				.map(indicator -> indicator.getBigDecimal("indctrscore"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * 计算分配权重
	 */
	private BigDecimal getNormalAssessWeight(DynamicObject dynamicObjects, Map<Long, DynamicObject> areaInstanceMap,
	                                         Map<Long, DynamicObject> flowRuProcIdDynObjMap) {
		// 计算分配权重
		DynamicObjectCollection areaEntity = dynamicObjects.getDynamicObjectCollection("areaentry");
		// Same selection as getNormalIndSumScore, but the weight field is summed instead of the
		// indicator score; deletePreinstallIndicator turns this sum into the stored weight.
		Set<Long> areaInstIds = areaEntity.stream().filter(
				area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
				.map(area -> area.getLong("areains")).collect(Collectors.toSet());

		List<DynamicObject> areaInstList = new ArrayList<>();
		areaInstIds.forEach(areaInstId -> {
			areaInstList.add(areaInstanceMap.get(areaInstId));
		});

		List<DynamicObject> allNormIndicator =
				areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(
						Collectors.toList());
		long formulateFlowInsId = dynamicObjects.getLong("formulateflowins.id");
		int index = 0;
		if (formulateFlowInsId != 0L) {
			// A non-zero flow id must have a row in flowRuProcIdDynObjMap, and that row's current
			// node index bounds which indicators count.
			DynamicObject flowRuProc = flowRuProcIdDynObjMap.get(formulateFlowInsId);
			index = flowRuProc.getInt("currentnode.index");
		}

		int finalIndex = index;
		// Example: index 1, with weights 40 and 30 added at node 0 and 25 added at node 2, gives
		// 70.
		BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull)
				.filter(dy -> dy.getInt("addnodeindex") <= finalIndex)
				.map(indicator -> indicator.getBigDecimal("weight"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		return reduce;
	}

	/**
	 * 检查超出的提交指标
	 */
	public List<String> checkSurpassSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects,
	                                                DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);

		// Filters and routes like checkSubmitIndicator(objId, ...), but calls the surpass variants
		// and passes false where that method passes true.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);

		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay =
					ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}

			boolean isIndWeightCtrl =
					HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10")
							&& HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), false);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD,
							isIndWeightCtrl);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
				}
			}

		}

		return validateMsg;
	}

	public List<String> checkAreaEqual(List<Long> objIds) {

		// Loads the objects by id and delegates; the array overload reads the rule from the first
		// object's activity.
		DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService()
				.loadDynamicObjectArray(objIds.toArray());

		return checkAreaEqual(dynamicObjects);
	}

	/**
	 * 检查区域分配情况
	 */
	public List<String> checkAreaEqual(DynamicObject[] dynamicObjects) {

		List<String> validateMsg = new ArrayList<>(16);

		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			// As in checkSubmitIndicator, the first object's activity supplies the rule for the
			// whole array.
			DynamicObject dynamicObject = new AssessActivityApplicationService()
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			// The weight-control flag is not read here; the area checks receive only the objects
			// plus the score system or max ratio where their route needs it.
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects, ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}

		}

		return validateMsg;
	}

    /**
     * 检测评估对象是否可提交--所有
     *
     * @param objIds 评估对象id
     */
    public List<String> checkSurpassSubmitIndicator(List<Long> objIds) {
        // Loads the evaluation objects by id and hands them to the array overload, so both entry
        // points use the same rule selection.
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkSurpassSubmitIndicator(dynamicObjects);
    }
  

    /**
     * 检测评估对象是否可提交--所有
     *
     * @param dynamicObjects 评估对象
     */
    public List<String> checkSurpassSubmitIndicator(DynamicObject[] dynamicObjects) {
        List<String> validateMsg = new ArrayList<>(16);
        // An empty array skips every query and returns the empty list, which callers receive as no
        // messages.
        if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
            // Only the first object's activity is read, and its assessment form is applied to
            // every object, so callers must pass objects from a single activity.
            DynamicObject dynamicObject = new AssessActivityApplicationService().queryOne(dynamicObjects[0].getLong("activity.id"));
            long ruleId = dynamicObject.getLong("assessform.id");
            DynamicObject ruleDy = queryAssessForm(ruleId);
            String evaSumLimit = ruleDy.getString("evasumlimit");
            //权重比例
            BigDecimal limitMaxRatioBD = new BigDecimal(100);
            if (ruleDy.getBigDecimal("limitmaxratio") != null) {
                limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
            }
            //评分计算 （合计/权重）
            ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
            //区域权重控制且指标权重控制
            boolean isIndWeightCtrl = HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10") && HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");

            // If the form's scorecalcway cannot be resolved to an enum value, no check runs and
            // the empty list is returned.
            if (!ObjectUtils.isEmpty(scoreCalcWay)) {
                if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
                    // SUM forms are checked against the form's scoresystem object.
                    validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects, ruleDy.getDynamicObject("scoresystem"), false);
                } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT) && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
                    // This branch must stay ahead of the plain WEIGHT branch below, because that
                    // branch would also match a weight form that has the ratio limit and would
                    // skip the cap.
                    validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD, isIndWeightCtrl);
                } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
                    // A WEIGHT form without the ratio limit gets the uncapped check; any other
                    // calculation way leaves the list empty.
                    validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
                }
            }
        }
        return validateMsg;
    }
  
  
    /**
     * 指标下达
     *
     * @param objIds 评估对象id
     */
    public void finishIndicator(List<Long> objIds) {
        LOG.info("finishIndicator : {}",objIds);
        //所有评估对象
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        // When no objects load, nothing is queried or written.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        //评估活动
        DynamicObject activityDy = dynamicObjects[0].getDynamicObject("activity");
        //考核方案
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
        //执行方案
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(Long.valueOf(activityDy.getLong("executescheme.id")));
       //评估流程
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "4");

        // The scheme, the execute scheme and the handler setting mode, read with code "4", all
        // come from the first object's activity and are shared by every request collected in this
        // list.
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
        //预先获取绩效评估环节流程
        DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
        // getPerfWorkFlowEntryColl and getDefaultWorkFlowMap produce the activity's default
        // workflows; the value under key "2" becomes the flow version for every request and is
        // later written to evalflow, and a missing key gives null.
        Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);

        Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

        // Each object gets a request, in-memory status changes and a saved activity record; the
        // objects themselves are saved only after the loop.
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A fresh date per object, used for both the object's modifytime and its record's end,
            // create and modify times.
            Date date = new Date();
            int nodeIndex = dynamicObject.getInt("nodeindex");
            // The current user becomes the modifier of the object and the creator and modifier of
            // its record.
            long userId = UserServiceHelper.getCurrentUserId();

            LOG.info("preCreateProcessInstance : {}",dynamicObject.getLong("id"));
            //只有 绩效评估环节存在，才生成绩效评估流程
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(dynamicObject, schemeDy, settingMode, evaluatorWorkFlowId);
            // A request is built for every object; whether the requests are used is decided after
            // the loop by hasEvalNode.
            evalFlowRuProcBoList.add(flowRuProcBo);


            LOG.info("before updateEvalObj : {}",dynamicObject.getLong("id"));
            // Only changes the object in memory; saveEvaluationObject persists it after the loop.
            updateEvalObj(date, userId, dynamicObject);
            LOG.info("after updateEvalObj : {}",dynamicObject.getLong("id"));

            LOG.info("before addActivityRecord : {}",dynamicObject.getLong("id"));
            // saveOne runs here for each object, so records for earlier objects already exist if a
            // later step fails.
            addActivityRecord(nodeIndex, dynamicObject, date, userId);
            LOG.info("after addActivityRecord : {}",dynamicObject.getLong("id"));
        }
        // The list is non-empty whenever at least one object was loaded, because the loop adds one
        // request per object.
        if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {
            AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
            // Process instances are created only when the activity contains the EVALUATE_PERF
            // node; otherwise evalflowins and evalflow keep their loaded values.
            boolean hasEvalNode = activityEntityService.judgeIsExistSpecifiedActivity(activityDy.getLong("id"), PassNodeConstants.EVALUATE_PERF);
            if (hasEvalNode) {
                // The result map links each evaluation-object id, taken from actEvalObjId in the
                // request, to its new process instance id.
                CommonResultBo evaResultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);
                Map<Long, Long> evaResMap = evaResultBo.getResultMap();
                Arrays.stream(dynamicObjects).forEach(evalObj -> {
                    // An object missing from the result map gets a null evalflowins, while
                    // evalflow is still set to the shared flow version.
                    evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
                    evalObj.set("evalflow", evaluatorWorkFlowId);
                });
            }
        }

        // Objects are saved first, with their new node status and flow ids; cross-type indicator
        // links and imported score indicators are then generated from the same objects.
        LOG.info("saveEvaluationObject : {}",objIds);
        //保存动态对象
        saveEvaluationObject(dynamicObjects);
        //保存跨类型指标关联
        saveObjCrossIndicator(dynamicObjects);
        //生成导入评分指标
        saveImportScoreInd(dynamicObjects);

    }

    /**
     * Builds one evaluation workflow request from the object and values shared by the batch: the
     * scheme's createorg as the perf org, the scheme's adminorg, the given flow version and
     * setting mode, and workflow type "2". Person, year, period, activity and position relation
     * come from the object.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, DynamicObject schemeDy, String settingMode,Long evaluatorWorkFlowId) {

        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");

        return FlowRuProcBo.builder()
                .flowVid(evaluatorWorkFlowId)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("2")
                .build();
    }

    /**
     * Sets the target-formulated node and status, sets assessstaus to AssessStausEnum.HAVE_IN_HAND
     * and stamps the modifier and time; nothing is saved here.
     */
    private void updateEvalObj(Date date, long userId, DynamicObject evaluationObj) {
        //下达指标
        LOG.info(" ----------【变更评估对象】ASSESSNODE:{},NODESTATUS:{}----------", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId(), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
    }

  
    /**
     * Saves one record for the node just reached: TARGET_FORMULATED, the object's nodeindex,
     * starttype "20", and end, create and modify times equal to the loop's date.
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        //insert activity record start
        LOG.info(" ----------【添加评估对象的绩效活动记录】开始----------");
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        // The activity and perforg fields get the referenced ids, not the referenced objects.
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        new ActivityObjRecordEntityService().saveOne(activityRecord);
        LOG.info(" ----------【添加评估对象的绩效活动记录】完成----------");
        //insert activity record end
        return activityRecord;
    }

  
    /**
     * Fills the same fields as addActivityRecord, but with the TARGET_FORMULATING node and status.
     * The record is only built and returned, so the caller must save it.
     */
    private DynamicObject getActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        return activityRecord;
    }
  

    /**
     *
     * 校验必填项
     *  @param objId
     * @param evalDynamicObjects
     * @param indicatorMustInputMap
     * @param currentNode
     * @param typeId            流程节点类型
     * @param isCanEdit         可编辑
     */
    public boolean checkMustInput(Long objId, DynamicObject[] evalDynamicObjects, Map<String, List<String>> indicatorMustInputMap, Long currentNode, Long typeId, boolean isCanEdit) {
        // Keeps only the objects whose id equals objId; with no match or an empty map, the result
        // is false.
        DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects).filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);
        boolean mustInput = false;
        if (HRArrayUtils.isNotEmpty(dynamicObjects)&&!HRObjectUtils.isEmpty(indicatorMustInputMap)) {
            for (DynamicObject evaluationObj : dynamicObjects) {
                DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
                // Gives true when any area entry of the matched object has a required indicator
                // field that is empty.
                mustInput = checkEntryMustInput(areaEntry, indicatorMustInputMap, currentNode, typeId, isCanEdit);
            }
        }
        return mustInput;
    }

    /**
     * 校验实体
     *
     * @param areaEntry             区域录入
     * @param indicatorMustInputMap 指标必填项
     * @param currentNode           当前节点
     */
    private boolean checkEntryMustInput(DynamicObjectCollection areaEntry, Map<String, List<String>> indicatorMustInputMap, Long currentNode, Long typeId, boolean isCanEdit) {
        boolean checkMustInput = false;
        // Stops at the first area entry with a missing value; an empty collection gives false.
        for (DynamicObject areaInfo : areaEntry) {
            if (isNull(indicatorMustInputMap, areaInfo, currentNode, typeId, isCanEdit)) {
                checkMustInput = true;
                break;
            }
        }
        return checkMustInput;
    }

    /**
     * 校验值
     *  @param indicatorMustInputMap 指标必填项
     * @param areaInfo              区域录入
     * @param currentNode           当前节点
     * @param typeId                流程节点类型
     * @param isCanEdit             是否可编辑
     */
    private boolean isNull(Map<String, List<String>> indicatorMustInputMap, DynamicObject areaInfo, Long currentNode, Long typeId, boolean isCanEdit) {
        // Returns true when the area has required fields and valueCheck finds one of them empty in
        // its indicator rows.
        long areaReg = areaInfo.getLong("areareg.id");//区域登记
        long instanceId = areaInfo.getLong("areains");//实例Id
        long areaConf = areaInfo.getLong("areaconf");//区域配置Id
        // Must match the key the caller used to fill the map; for example, area registration 5
        // with configuration 7 gives "indicatorMustInput_5_7".
        String cacheKey = "indicatorMustInput_" + areaReg + "_" + areaConf;
        List<String> mustInputField = indicatorMustInputMap.get(cacheKey);
        // An area with no entry, or with an empty list, has nothing required and gives false.
        if (mustInputField != null && mustInputField.size() > 0) {
            //需要校验的信息有：流程环节拥有可录入字段的权限，但没有值
            return valueCheck(areaReg, instanceId, mustInputField, currentNode, typeId, isCanEdit);
        }
        return false;
    }

    /**
     * 值校验
     *  @param areaReg        区域登记
     * @param instanceId     实例ID
     * @param mustInputField 需要录入的数据
     * @param typeId                    流程节点类型
     * @param isCanEdit                 是否可编辑值
     */
    private boolean valueCheck(long areaReg, long instanceId, List<String> mustInputField, Long currentNode, Long typeId, boolean isCanEdit) {
        // Queries the required fields plus flowrunode and ispreinstall, and also iseditable for
        // normal-indicator and plus-minus areas; for example, [score, desc] on a normal area
        // becomes "score,desc,flowrunode,ispreinstall,iseditable".
        String fields = String.join(",", mustInputField);
        fields += ","+"flowrunode"+","+"ispreinstall";
        OpmcEntityService areaInsEntity;
        // The area registration chooses the entity. Any registration other than normal-indicator
        // or plus-minus uses the attach-area entity, which is queried without iseditable, and that
        // field is never read for it below.
        if (HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId())) {
            areaInsEntity = new ObjGenAreaIndAssignEntityService();
            fields += "," + "iseditable";
        } else if (HRObjectUtils.equals(areaReg, AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())) {
            areaInsEntity = new ObjAddSubAreaIndAssignEntityService();
            fields += "," + "iseditable";
        } else {
            areaInsEntity = new ObjAttachAreaIndAssignEntityService();
        }
        // Fetches every indicator row belonging to this one area instance.
        QFilter qFilter = new QFilter("instanceid", "in", instanceId);
        DynamicObject[] areaInsDys = areaInsEntity.query(fields,new QFilter[]{qFilter});
        //遍历指标
        for (DynamicObject areaInsDy : areaInsDys) {
            Long flowRuNodeId = areaInsDy.getLong("flowrunode");//所属环节
            boolean isPreinstall = areaInsDy.getBoolean("ispreinstall");//是否预装
            //制定指标不统计，预设指标且不可编辑的指标;附加指标的预设
            if (typeId.equals(NodeTypeConstants.INDICATOR_FORMULATE)){
                if (HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) || HRObjectUtils.equals(areaReg, AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())){
                    if (isPreinstall && !areaInsDy.getBoolean("iseditable")){
                        continue;
                    }
                }else if (HRObjectUtils.equals(areaReg, AreaRegEnum.ATTACH_AREA.getAreaPkId())){
                    if (isPreinstall){
                        continue;
                    }
                }

                if (HRObjectUtils.equals(areaReg, AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId()) || HRObjectUtils.equals(areaReg, AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId())){
                    boolean isEdiTable = areaInsDy.getBoolean("iseditable");
                    if (HRObjectUtils.equals(0L,flowRuNodeId) && !isEdiTable){
                        continue;
                    }
                }
            }
          
            // In the audit node rows are checked only when isCanEdit is true, and in the confirm
            // node no row is checked, so these cases always return false.
            if ((typeId.equals(NodeTypeConstants.INDICATOR_AUDIT) && !isCanEdit) || typeId.equals(NodeTypeConstants.INDICATOR_CONFIRM)) {
                continue;
            }
            for (String field : mustInputField) {
                // The first empty required field on any remaining row ends the check with true.
                if (HRObjectUtils.isEmpty(areaInsDy.get(field))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Single-object variant of the request builder: the flow version is the object's own evalflow,
     * the scheme and execute scheme are queried on each call, and the setting mode is read with
     * code "1" instead of "4".
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj) {
        long flowVid = evaluationObj.getLong("evalflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        //考核活动
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        //考核方案
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));

        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        //执行方案
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(Long.valueOf(activityDy.getLong("executescheme.id")));
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1");

        return FlowRuProcBo.builder()
                .flowVid(flowVid)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("2")
                .build();
    }

    /**
     * 校验评估对象是否可下达--计算汇总
     *
     * @param dynamicObjects
     * @param scoreSystem
     */
    private List<String> checkSumAreaEqual(DynamicObject[] dynamicObjects, DynamicObject scoreSystem) {
        //查询评估对象区域实例
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        List<String> validateMsg = new ArrayList<>(16);
        // Area instances for all objects are queried once before the loop, and
        // validateSumEvalObjEqual looks up each object's instances in that shared map.
        for (DynamicObject evaluationObj : dynamicObjects) {
            //验证区域实例汇总
            validateMsg.addAll(validateSumEvalObjEqual(evaluationObj, scoreSystem, areaInstanceMap));
        }
        return validateMsg;
    }

    /**
     * 校验区域分数之和
     *
     * @param areaInstanceMap 区域实例
     * @param areaEntry       区域录入
     * @param scoreSystemDy   评估表单指定评分体系
     * @return 核验分数
     */
    private BigDecimal checkAreaScore(Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry, DynamicObject scoreSystemDy) {


        // Running total of the normal-area scores; starts at zero, so an entry list with no normal
        // areas yields 0 rather than null.
        BigDecimal sumAreaScore = new BigDecimal(0);
        BigDecimal zeroScore = new BigDecimal(0);

        // Stays true only while every counted area has a non-zero score; a single zero area
        // switches the result from the real sum to the score system's maxscore.
        boolean isModify = true;

        // 校验区域分数之和
        for (DynamicObject areaInfo : areaEntry) {

            // 区域类型
            long areaReg = areaInfo.getLong("areareg.id");
            // Entries of any other area type add nothing to the sum and cannot clear isModify.
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }

            // 区域实例
            long areaInstId = areaInfo.getLong("areains");
            // The entry holds only the instance id; the score itself is read from the preloaded
            // instance map keyed by that id.
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);

            // 区域分数
            BigDecimal areaScore = areaInst.getBigDecimal("areascore");

            sumAreaScore = sumAreaScore.add(areaScore);
            // compareTo ignores scale, so a score stored as 0.00 also counts as zero here.
            if (zeroScore.compareTo(areaScore) == 0) {
                isModify = false;
            }

        }

        // Example: scores 40 and 60 return 100. Scores 40 and 0 return maxscore itself, so the
        // equality test in validateSumEvalObjEqual always passes for that object.
        if (isModify) {
            return sumAreaScore;
        } else {
            return scoreSystemDy.getBigDecimal("maxscore");
        }

    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj  评估对象
     * @param scoreSystemDy  评估表单指定评分体系
     * @param areaInstanceMap 区域实例
     * @return 提示消息
     */
    public List<String> validateSumEvalObjEqual(DynamicObject evaluationObj, DynamicObject scoreSystemDy, Map<Long, DynamicObject> areaInstanceMap) {

        List<String> msgList = new ArrayList<>(10);

        // Only the rows of areaentry are examined; all other fields of the evaluation object are
        // used only for the activity id and the person shown in messages.
        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // The sum comes from checkAreaScore, which may already have been replaced by maxscore when
        // some area scored zero.
        BigDecimal sumAreaScore = this.checkAreaScore(areaInstanceMap, areaEntry, scoreSystemDy);

        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // This looks up the activity once for every evaluation object validated, so a batch of n
        // objects makes n lookups.
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        if (isExistNomalAreaConf){
            // The sum must equal maxscore exactly, compared ignoring scale, so 100 and 100.00
            // match. Example: maxscore 100 with scores 30 and 50 gives 80 and adds one message.
            if (maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
                msgList.add(
                        ResManager.loadKDString("{0}（{1}）：区域“分值”之和须等于评分分制“基准最高分”。", "ActivityEvaluationObjectDomainService_50",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
            }
        }

        return msgList;

    }

    /**
     * 校验所有评估对象的提交指标
     *
     * @param dynamicObjects 评估对象
     * @param scoreSystem    评估表单指定评分体系
     * @param isEqual        是否等于
     * @return 提示消息
     */
    private List<String> checkSumSubmitIndicator(DynamicObject[] dynamicObjects, DynamicObject scoreSystem, boolean isEqual) {

        // Both maps are built once for the whole array and shared by every per-object call in the
        // loop, so each object's area instances must be contained in them.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // Messages are appended in array order, and each object contributes zero or more
            // lines.
            validateMsg.addAll(validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, false));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标
     *
     * @param dynamicObjects 评估对象
     * @param scoreSystem    评估表单指定评分体系
     * @param isEqual        是否等于
     * @return 提示消息
     */
    private List<String> checkSurpassSumSubmitIndicator(DynamicObject[] dynamicObjects, DynamicObject scoreSystem, boolean isEqual) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // This differs from checkSumSubmitIndicator only in the last flag passed to
            // validateSumEvalObj.
            validateMsg.addAll(validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, true));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // This calls validateWeightEvalObj with isEqual true and isSurpass false, so any total
            // other than exactly 100 is reported with the plain "must equal 100%" text.
            validateMsg.addAll(validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, true, false, isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isEqual         是否等于
     * @param limitMaxRatio   评估表单指定权重限制最高比例
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkOutWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isEqual, BigDecimal limitMaxRatio, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // The caller's isEqual picks between the two-sided range check and the
            // upper-bound-only check, and isSurpass is fixed to false.
            validateMsg.addAll(validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual, false, limitMaxRatio,isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkSurpassWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // With isEqual false, validateWeightEvalObj tests only that the total does not exceed
            // 100, and isSurpass matters only in the isEqual branch, so passing true here leaves
            // the message unchanged.
            validateMsg.addAll(validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, false, true, isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isEqual         是否等于
     * @param limitMaxRatio   评估表单指定权重限制最高比例
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkSurpassOutWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isEqual, BigDecimal limitMaxRatio, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // This is the same as checkOutWeightSubmitIndicator, except that isSurpass is true,
            // which selects the message variant that mentions all area weights being greater than
            // zero.
            validateMsg.addAll(validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual, true, limitMaxRatio, isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的指标权重问题
     *
     * @param dynamicObjects 评估对象
     * @return 提示消息
     */
    private List<String> checkWeightEqual(DynamicObject[] dynamicObjects) {

        // No area-configuration map is built here, because validateWeightEvalObjEqual only needs
        // the instances.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateWeightEvalObjEqual(evaluationObj, areaInstanceMap));
        }

        return validateMsg;

    }


    /**
     * 校验所有评估对象的指标权重问题
     *
     * @param dynamicObjects 评估对象
     * @param limitMaxRatio  评估表单指定权重限制最高比例
     * @return 提示消息
     */
    private List<String> checkOutWeightEqual(DynamicObject[] dynamicObjects, BigDecimal limitMaxRatio) {

        // limitMaxRatio is passed unchanged to every object and is also printed in each message,
        // so it must not be null.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateOutWeightEvalObjEqual(evaluationObj, areaInstanceMap, limitMaxRatio));
        }

        return validateMsg;

    }


    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @return 提示消息
     */
    public List<String> validateWeightEvalObjEqual(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap) {

        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // The returned total is forced to 100 whenever a counted area has zero weight, so such an
        // object always passes the test below.
        BigDecimal sumAreaScore = this.checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));


        if (isExistNomalAreaConf){
            // The total must be exactly 100. Example: weights 30 and 50 give 80, which adds a
            // message; weights 60 and 40 give 100, which passes.
            if (bigDecimal.compareTo(sumAreaScore) != 0 ) {
                msgList.add(
                        ResManager.loadKDString("{0}（{1}）：表单中所有区域“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_2",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
            }
        }
        return msgList;

    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @return 提示消息
     */
    public List<String> validateOutWeightEvalObjEqual(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap, BigDecimal limitMaxRatio) {

        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        BigDecimal sumAreaScore = this.checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        // Valid totals lie in the closed range from 100 to limitMaxRatio. Example with
        // limitMaxRatio 120: a total of 110 passes, 95 fails the lower bound and 130 fails the
        // upper one. No activity check is made here, so the range is applied to every object.
        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        // 1、区域累计权重之和小于100%
        // 2、区域累计权重之和 > “评估表单指定权重限制最高比例”
        if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {
            // When limitMaxRatio is below 100 the range is empty, so every total fails except the
            // forced 100 when limitMaxRatio is also exactly 100.
            msgList.add(
                    ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                            "opmc-epa-business",
                            new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
        }

        return msgList;

    }

    /**
     * 校验区域权重之和
     *
     * @param areaInstanceMap 区域实例
     * @param areaEntry       区域录入
     * @return 核验权重
     */
    private BigDecimal checkAreaWeightScoreEqual(Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry) {


        // Running total of the normal-area weights, which the callers read as percentages compared
        // against 100 and limitMaxRatio.
        BigDecimal sumAreaWeight = new BigDecimal(0);

        BigDecimal zero = new BigDecimal(0);
        BigDecimal oneHundred = new BigDecimal(100);

        // Cleared when a counted area has zero weight, which switches the result to a fixed 100.
        boolean isModify = true;

        // 校验区域权重之和
        for (DynamicObject areaInfo : areaEntry) {

            // 区域类型
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }

            // 区域实例
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);

            // Entries with no loaded instance are skipped, so they neither add weight nor clear
            // isModify.
            if (HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }

            // 权重
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");

            sumAreaWeight = sumAreaWeight.add(areaWeight);
            // compareTo treats 0 and 0.00 alike, so either scale counts as a zero weight.
            if (zero.compareTo(areaWeight) == 0) {
                isModify = false;
            }

        }

        // Example: weights 30, 30 and 40 return 100, and weights 50 and 0 also return 100, because
        // the zero forces that value, even though the real sum is 50.
        if (isModify) {
            return sumAreaWeight;
        } else {
            return oneHundred;
        }

    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param scoreSystemDy   评估表单指定评分体系
     * @param areaInstanceMap 区域实例
     * @param areaConfMap     评估表单指定区域
     * @param isEqual         是否等于
     * @param isSurPass       超额校验标识（此处未使用）
     * @return 提示消息
     */
    public List<String> validateSumEvalObj(DynamicObject evaluationObj, DynamicObject scoreSystemDy, Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurPass) {

        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // msgList is passed into checkAndAddAreaScore, so anything that method appends comes
        // before the sum message added below.
        BigDecimal sumAreaScore = this.checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);


        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        // maxscore is read even when the activity has no normal area configuration, so
        // scoreSystemDy must be non-null for every call.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

        // isEqual chooses between an exact match with maxscore and an upper limit only.
        if (isEqual) {
            if (isExistNomalAreaConf){
                if (maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域“分值”之和须等于评分分制“基准最高分”。", "ActivityEvaluationObjectDomainService_53",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                }
            }


        } else {
            if (isExistNomalAreaConf){
                // A negative result means the sum is greater than maxscore. Example: maxscore 100
                // with a sum of 105 adds a message, and a sum of 90 passes.
                if (maxScoreOfSystem.compareTo(sumAreaScore) < 0) {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域“分值”之和应小于或等于评分分制“基准最高分”。", "ActivityEvaluationObjectDomainService_54",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                }
            }

        }

        return msgList;
    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @param areaConfMap     评估表单指定区域
     * @param isEqual         是否等于
     * @param isSurpass       是否使用“区域权重全部大于0时”的提示
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    public List<String> validateWeightEvalObj(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurpass, boolean isIndWeightCtrl) {

        List<String> msgList = new ArrayList<>(10);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        // When the activity has no normal area configuration, the method returns before the area
        // entries are read, and checkAreaWeightScore is not called.
        if (!isExistNomalAreaConf){
            return msgList;
        }

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // The shared msgList is handed to checkAreaWeightScore together with isEqual and
        // isIndWeightCtrl, so any messages it adds come before the total check.
        BigDecimal sumAreaScore = this.checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual, isIndWeightCtrl);


        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        // With isEqual the total must be exactly 100; otherwise only totals above 100 are
        // reported, so 80 passes and 110 fails.
        if (isEqual) {
            if (bigDecimal.compareTo(sumAreaScore) != 0) {
                // isSurpass changes only which text is reported; the condition being tested is the
                // same in both cases.
                if (!isSurpass) {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_55",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                } else {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域权重全部大于0时，表单中所有区域“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_56",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                }
            }
        } else {
            if (bigDecimal.compareTo(sumAreaScore) < 0) {
                msgList.add(
                        ResManager.loadKDString("{0}（{1}）：区域“权重”之和应小于或等于100%。", "ActivityEvaluationObjectDomainService_57",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
            }
        }

        return msgList;
    }


    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @param areaConfMap     评估表单指定区域
     * @param isEqual         是否等于
     * @param isSurpass       是否使用“区域权重全部大于0时”的提示
     * @param limitMaxRatio   评估表单指定权重限制最高比例
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    public List<String> validateOutWeightEvalObj(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurpass, BigDecimal limitMaxRatio, boolean isIndWeightCtrl) {

        List<String> msgList = new ArrayList<>(10);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        // Same early exit as validateWeightEvalObj: no normal area configuration means an empty
        // list and no further lookups.
        if (!isExistNomalAreaConf){
            return msgList;
        }

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        BigDecimal sumAreaScore = this.checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual, isIndWeightCtrl);

        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        // In the isEqual branch the total must lie between 100 and limitMaxRatio inclusive; in the
        // other branch only the upper bound applies. Example with limitMaxRatio 150: a total of 90
        // fails here but passes in the else branch, and 160 fails in both.
        if (isEqual) {

            // 区域累计权重之和小于100%，或大于“评估表单指定权重限制最高比例”
            if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {

                // Both texts report the same range and include limitMaxRatio; isSurpass chooses
                // the one that adds the condition about all area weights being greater than zero.
                if (!isSurpass) {
                    msgList.add(
                            ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
                } else {
                    msgList.add(
                            ResManager.loadKDString("{0} {1}:区域权重全部大于0时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_58",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
                }

            }

        } else {
            // 区域累计权重之和大于“评估表单指定权重限制最高比例”
            if (limitMaxRatio.compareTo(sumAreaScore) < 0) {
                // This text omits the 100% lower bound, because that bound is not tested in this
                // branch.
                msgList.add(
                        ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%。", "ActivityEvaluationObjectDomainService_59",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
            }

        }

        return msgList;
    }

    /**
     * 通用指标区域实例ID与其区域配置ID的对应关系
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(DynamicObject[] evaluationObjList) {
        // Walks every areaentry row of every evaluation object; an empty array, or objects without
        // area rows, yield an empty map.
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    // When two rows name the same instance, the later row's config id replaces the
                    // earlier one.
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }
            }
        }
        return allInsOfConfMap;
    }

    /**
     * 查询通用指标区域实例数据
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(DynamicObject[] evaluationObjList) {
        // Instance ids grouped by registration id, so each registration is queried once with an in
        // filter instead of once per row.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        //按区域注册分组
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                // A list is created only when the registration has none yet; every stored list
                // already holds an id, so isEmpty is true here only for a missing key. Twice the
                // object count is just the starting capacity.
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                // Putting the list back is needed the first time a registration is seen and does
                // no harm afterwards.
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            Map<Long, DynamicObject> areaInsMap;
            // Only the normal indicator registration is loaded; groups for other registrations are
            // built but skipped, so the result holds normal indicator instances only.
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // Selects score, weight and requirement fields as well; within this class only
                // entryentity.addnodeindex and entryentity.indctrname are read from the result.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.indctrscore," +
                                "entryentity.weight," +
                                "entryentity.addnodeindex," +
                                "entryentity.indctrname," +
                                "areascore," +
                                "indreqentity," +
                                "indreqentity.indicatortype," +
                                "indreqentity.score," +
                                "indreqentity.scoretype," +
                                "areaweight," +
                                "areaactevalobj," +
                                "areaconf.areacustname",
                        new QFilter[]{qFilter});
                // Keyed by instance id so the name checks can report which instance holds
                // duplicates; Collectors.toMap throws IllegalStateException if two returned
                // objects share an id.
                areaInsMap = Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }


    /**
     * 清除预置指标项
     *
     * @param evaluationObjList 评价作业对象
     * @param isFromDelete      为删除时同时清空自定义区域
     */
    private void deletePreinstallIndicator(DynamicObject[] evaluationObjList, boolean isFromDelete) {
        // Same grouping by registration id as the query methods, but here every registration group
        // is acted on below.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }
        //查询清除不同注册类型预置指标项
        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            QFilter qFilter = new QFilter("id", "in", areaInsIds);
            // Every registration other than the custom area has its preinstalled rows stripped;
            // the custom area is touched only when the call comes from a delete.
            if (!areaReg.equals(AreaRegEnum.CUSTOM_AREA.getAreaPkId())) {
                // Only the fields edited below are selected: the entry rows with their
                // ispreinstall flag, and areafrom.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.ispreinstall," +
                                "areafrom",//区域来源
                        new QFilter[]{qFilter});
                for (DynamicObject areaInsDy : areaInsDys) {
                    // areafrom is reset to 0 and the flagged rows are dropped on the same objects,
                    // which are then saved in one batch per registration. Example: rows flagged
                    // true, false, true leave one row.
                    areaInsDy.set("areafrom", 0L);
                    DynamicObjectCollection entryentity = areaInsDy.getDynamicObjectCollection("entryentity");
                    entryentity.removeIf(next -> next.getBoolean("ispreinstall"));
                }
                areaInsEntity.save(areaInsDys);
            }else {
                // With isFromDelete false, custom area data is kept as it is.
                if (isFromDelete){
                    clearCustomArea(areaInsEntity, qFilter);
                }
            }
        }
    }

    private void clearCustomArea(OpmcEntityService areaInsEntity, QFilter qFilter) {
        // Loads whole objects rather than a field subset, because both the plain fields and the
        // attachment collections are used below.
        DynamicObject[] areaInsDys = areaInsEntity.loadDynamicObjectArray(new QFilter[]{qFilter});
        List<Long> baseIdList = new ArrayList<>(16);
        List<Long> idList = new ArrayList<>(16);
        // All listed fields are nulled in memory first and saved in a single batch before any
        // attachment is removed.
        for (String attField : CUSTOM_AREA_FIELDS) {
            for (DynamicObject areaInsDy : areaInsDys) {
                areaInsDy.set(attField, null);
            }
        }
        areaInsEntity.save(areaInsDys);
        for (String attField : CUSTOM_AREA_ATTACHMENT_FIELDS) {
            for (DynamicObject areaInsDy : areaInsDys) {
                Object attachCollObj = areaInsDy.get(attField);
                // Only a multi-basedata collection supplies attachment ids; any other value adds
                // no base ids, though its instance id is still recorded below.
                if (attachCollObj instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection attachColl = (MulBasedataDynamicObjectCollection) attachCollObj;
                    for (int i = 0; i < attachColl.size(); i++) {
                        // Each collection row points at an attachment record through fbasedataId,
                        // and that record's id is the one handed to batchRemoveAtt.
                        Long baseId = ((DynamicObject) attachColl.get(i)).getDynamicObject("fbasedataId").getLong("id");
                        baseIdList.add(baseId);
                    }

                }
                // baseIdList and idList are created once, before the loop over attachment fields.
                // Each batchRemoveAtt call therefore receives the ids gathered for this field and
                // for every earlier field, and idList gains each instance id once per field
                // processed.
                idList.add(areaInsDy.getLong("id"));
            }
            // Removes the collected attachments from form epa_objcustomarea, using the table
            // mapped to this field, with AttachmentRemoveSource.HEAD and the flag true.
            AttachmentFieldServiceHelper.batchRemoveAtt(
                    "epa_objcustomarea",
                    ObjCustomAreaAttachEnum.get(attField).getTable(),
                    baseIdList.toArray(),
                    idList.toArray(), AttachmentRemoveSource.HEAD, true);
        }
    }

    /**
     * 查询加减分区域实例数据
     */
    public Map<Long, DynamicObject> queryEvaluationAddsubAreaInstance(DynamicObject[] evaluationObjList) {
        // Same grouping as queryEvaluationAreaInstance; here only the plus-minus registration is
        // queried.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        //按区域注册分组
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            Map<Long, DynamicObject> areaInsMap;
            if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // Selects only addnodeindex and indctrname from the rows, the two values
                // checkAddSubIndicatorNameInArea reads.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.addnodeindex," +
                                "entryentity.indctrname," +
                                "areaactevalobj",
                        new QFilter[]{qFilter});
                areaInsMap = Arrays.stream(areaInsDys)
                        .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }

    /**
     * 查询附加区域实例数据
     */
    public Map<Long, DynamicObject> queryEvaluationAttachAreaInstance(DynamicObject[] evaluationObjList) {
        // Same grouping again; here only the attach area registration is queried.
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        Map<Long, DynamicObject> allAreaInsMap = new HashMap<>(16);
        //按区域注册分组
        for (DynamicObject evaluationObj : evaluationObjList) {
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                if (ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.length * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        for (Map.Entry<Long, List<Long>> areaInsInfoOfReg : areaInstanceIdOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().toArray(new Long[0]);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            Map<Long, DynamicObject> areaInsMap;
            if (AreaRegEnum.ATTACH_AREA.getAreaPkId().equals(areaReg)) {
                QFilter qFilter = new QFilter("id", "in", areaInsIds);
                // Selects addnodeindex and keyactname, because the attach check counts keyactname
                // instead of indctrname.
                DynamicObject[] areaInsDys = areaInsEntity.query("id," +
                                "entryentity," +
                                "entryentity.addnodeindex," +
                                "entryentity.keyactname," +
                                "areaactevalobj",
                        new QFilter[]{qFilter});
                areaInsMap = Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
                allAreaInsMap.putAll(areaInsMap);
            }
        }
        return allAreaInsMap;
    }


    /**
     * 检查所有评价对象通用指标区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkNormalIndicatorNameInArea(List<Long> objIds, int currentIndex) {
        // Loads the evaluation objects by id and delegates; objIds must be non-null because
        // toArray is called on it directly.
        DynamicObject[] objArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkNormalIndicatorNameInArea(objArr, currentIndex);
    }

    /**
     * 检查所有评价对象通用指标区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objArr       评价作业对象
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkNormalIndicatorNameInArea(DynamicObject[] objArr, int currentIndex) {
        // Null or empty input returns a new empty list without running any query.
        if(null==objArr||objArr.length<=0){
            return Lists.newArrayListWithExpectedSize(10);
        }
        // Only normal indicator instances come back, keyed by instance id, so other area types are
        // never checked here.
        Map<Long, DynamicObject> normalAreaIdDyMap = queryEvaluationAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        normalAreaIdDyMap.forEach((areaId, area) -> {
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            for (DynamicObject entry : indicatorEntrys) {
                // Rows with addnodeindex above currentIndex are ignored. Example: rows (1,A),
                // (2,A), (3,B) with currentIndex 2 count A twice, so the area is reported; with
                // currentIndex 1, A counts once and the area is not reported.
                if (entry.getInt("addnodeindex") <= currentIndex)
                    if (nameCountMap.get(entry.getString("indctrname")) == null) {
                        // A null name is counted under the null key like any other name, since
                        // HashMap accepts a null key.
                        nameCountMap.put(entry.getString("indctrname"), 1);
                    } else {
                        nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")) + 1);
                    }
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        // Each area id is added at most once, because the scan breaks at the first name counted
        // more than once; the order follows HashMap iteration.
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI) -> {
            for (Map.Entry<String, Integer> entry : nameCountMapI.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 1) {
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * 检查所有评价对象加减分区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAddSubIndicatorNameInArea(List<Long> objIds, int currentIndex) {
        // Loads the objects by id and delegates; objIds must be non-null.
        DynamicObject[] objArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkAddSubIndicatorNameInArea(objArr, currentIndex);
    }

    /**
     * 检查所有评价对象加减分区域内是否有重复指标名称，并返回有重复名称的区域实例ID
     *
     * @param objArr       评价作业对象
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAddSubIndicatorNameInArea(DynamicObject[] objArr, int currentIndex) {
        // Null or empty input returns an empty list without querying.
        if(null==objArr||objArr.length<=0){
            return Lists.newArrayListWithExpectedSize(10);
        }
        Map<Long, DynamicObject> addSubAreaIdDyMap = queryEvaluationAddsubAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        addSubAreaIdDyMap.forEach((areaId, area) -> {
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : indicatorEntrys) {
                // Same currentIndex cut-off and counting as the normal check, applied to
                // plus-minus area rows.
                if (entry.getInt("addnodeindex") <= currentIndex)
                    if (nameCountMap.get(entry.getString("indctrname")) == null) {
                        nameCountMap.put(entry.getString("indctrname"), 1);
                    } else {
                        nameCountMap.put(entry.getString("indctrname"), nameCountMap.get(entry.getString("indctrname")) + 1);
                    }
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI) -> {
            for (Map.Entry<String, Integer> entry : nameCountMapI.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 1) {
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * 检查所有评价对象附加区域内是否有重复关键活动名称，并返回有重复名称的区域实例ID
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAttachIndicatorNameInArea(List<Long> objIds, int currentIndex) {
        // Loads the objects by id and delegates; objIds must be non-null.
        DynamicObject[] objArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkAttachIndicatorNameInArea(objArr, currentIndex);
    }

    /**
     * 检查所有评价对象附加区域内是否有重复关键活动名称，并返回有重复名称的区域实例ID
     *
     * @param objArr       评价作业对象
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public List<Long> checkAttachIndicatorNameInArea(DynamicObject[] objArr, int currentIndex) {
        // Null or empty input returns an empty list without querying.
        if(null==objArr||objArr.length<=0){
            return Lists.newArrayListWithExpectedSize(10);
        }
        Map<Long, DynamicObject> attachAreaIdDyMap = queryEvaluationAttachAreaInstance(objArr);
        Map<Long, Map<String, Integer>> areaIdNameCountMap = new HashMap<>(16);
        attachAreaIdDyMap.forEach((areaId, area) -> {
            Map<String, Integer> nameCountMap = new HashMap<>(16);
            DynamicObjectCollection indicatorEntrys = area.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : indicatorEntrys) {
                // Counts keyactname per attach instance, with the same currentIndex cut-off as the
                // other checks.
                if (entry.getInt("addnodeindex") <= currentIndex)
                    if (nameCountMap.get(entry.getString("keyactname")) == null) {
                        nameCountMap.put(entry.getString("keyactname"), 1);
                    } else {
                        nameCountMap.put(entry.getString("keyactname"), nameCountMap.get(entry.getString("keyactname")) + 1);
                    }
            }
            areaIdNameCountMap.put(areaId, nameCountMap);
        });
        List<Long> duId = new LinkedList<>();
        areaIdNameCountMap.forEach((areaId, nameCountMapI) -> {
            for (Map.Entry<String, Integer> entry : nameCountMapI.entrySet()) {
                if (entry.getValue() != null && entry.getValue() > 1) {
                    duId.add(areaId);
                    break;
                }
            }
        });
        return duId;
    }

    /**
     * 检查所有评价对象各区域内是否有重复指标名称，并返回有重复名称的区域名称（逗号分隔）
     *
     * @param objIds       评价作业对象ID
     * @param currentIndex 只检查节点序号不大于该值的指标项
     */
    public String checkIndicatorNameInArea(List<Long> objIds, Long attachAreaConfId, int currentIndex) {
        // Loads the objects once and passes them to the array overload, so all three checks see
        // the same data.
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return checkIndicatorNameInArea(evalObjArr,attachAreaConfId,currentIndex);
    }

    /**
     * Runs the three checks on the same objects, each querying its own registration. Flagged
     * normal and plus-minus instances are named through their own configs, but the attach area is
     * named from attachAreaConfId, not from the flagged instances.
     */
    public String checkIndicatorNameInArea(DynamicObject[] evalObjArr,Long attachAreaConfId, int currentIndex) {
        List<Long> normalId = this.checkNormalIndicatorNameInArea(evalObjArr, currentIndex);
        List<Long> addSubId = this.checkAddSubIndicatorNameInArea(evalObjArr, currentIndex);
        List<Long> attachId = this.checkAttachIndicatorNameInArea(evalObjArr, currentIndex);
        // Instance ids become config ids through areaconf.id, because the displayed name is read
        // from the config's areacustname.
        DynamicObject[] genAreaIns = new ObjGenAreaInsEntityService().queryAreaConfById(normalId);
        DynamicObject[] addSubAreaIns = new ObjAddSubAreaInsEntityService().queryAreaConfById(addSubId);
        List<Long> normalConfIds = Arrays.asList(genAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        List<Long> addSubConfIds = Arrays.asList(addSubAreaIns).stream().map(ins -> ins.getLong("areaconf.id")).collect(Collectors.toList());
        // The attach config is queried even when no attach duplicate was found; its name is used
        // only under the condition below.
        DynamicObject attachConf = new AttachConfigEntityService().queryConfNameByPk(attachAreaConfId);
        DynamicObject[] normalConfs = new NormalConfigEntityService().queryConfNameByPks(normalConfIds);
        DynamicObject[] pMConfs = new PlusMinusConfigEntityService().queryConfNameByPks(addSubConfIds);
        List<String> normalNames = Arrays.asList(normalConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        List<String> pMNames = Arrays.asList(pMConfs).stream().map(conf -> conf.getString("areacustname")).collect(Collectors.toList());
        StringBuilder stb = new StringBuilder();
        for (String normalName : normalNames) {
            stb.append(normalName);
            stb.append(',');
        }
        for (String pMName : pMNames) {
            stb.append(pMName);
            stb.append(',');
        }
        // At most one attach name is added, however many attach instances were flagged, and only
        // when the config was found.
        if (attachConf != null && attachId.size() > 0) {
            stb.append(attachConf.getString("areacustname"));
            stb.append(',');
        }
        // No duplicates in any area gives an empty string.
        if (stb.length() <= 0) {
            return "";
        }
        // Every name was followed by a comma, so the last character is dropped. Example: normal
        // name X, plus-minus name Y and an attach duplicate under Z build "X,Y,Z," and return
        // "X,Y,Z".
        return stb.substring(0, stb.length() - 1);
    }

    /**
     * Collects every area instance id from the objects' "areaentry" rows and groups them by area
     * registration id. It then queries only the group for the normal-indicator area and returns
     * those instances keyed by their id. An empty list, or objects with no normal-indicator area
     * rows, gives an empty map, and no query is made.
     */
    public Map<Long, DynamicObject> queryEvaluationAreaInstance(List<DynamicObject> evaluationObjList) {
        // 根据区域注册查询实例id
        Map<Long, List<Long>> areaInstanceIdOfRegMap = new HashMap<>(16);
        for(DynamicObject evaluationObj : evaluationObjList) {
            // 获取该评估对象下所有区域实例的id
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                List<Long> areaInstanceIds = areaInstanceIdOfRegMap.get(areaReg);
                // A missing group, or an empty list, gets a fresh list. The put after the add
                // stores it the first time and rewrites the same reference afterwards. The
                // capacity of twice the object count is only an initial sizing.
                if(ObjectUtils.isEmpty(areaInstanceIds)) {
                    areaInstanceIds = new ArrayList<>(evaluationObjList.size() * 2);
                }
                areaInstanceIds.add(areaInfo.getLong("areains"));
                areaInstanceIdOfRegMap.put(areaReg, areaInstanceIds);
            }
        }

        // 通过实例id查询实例
        List<Long> areaInsIds = areaInstanceIdOfRegMap.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        // Stops before building an "in" filter and querying when no normal-indicator instance ids
        // exist.
        if(ObjectUtils.isEmpty(areaInsIds)) {
            return new HashMap<>(16);
        }
        OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId());
        QFilter qFilter = new QFilter("id", "in", areaInsIds);
        // The selected fields cover what the validation steps read later: "areascore" for area
        // totals, "entryentity.indctrscore" and "entryentity.addnodeindex" for flow-filtered
        // indicator sums, and "indreqentity.scoretype" for indicator requirements.
        DynamicObject[] areaInsDys = areaInsEntity.query(
                "id,entryentity,entryentity.indctrscore,entryentity.weight,entryentity.indctrname,entryentity.addnodeindex,"
                        + "areascore,areaweight,indreqentity,indreqentity.indicatortype,indreqentity.score,indreqentity.scoretype,areaconf.areacustname",
                new QFilter[]{qFilter});

        // 再封装成对应的关系
        return Arrays.stream(areaInsDys).collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
    }

    /**
     * 查询所有指标区域实例id与区域配置id的Map
     * @param evaluationObjList 评估对象数组
     * @return <key是areaInstance的ID ; value是areaConf的ID>
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evaluationObjList) {
        // 指标区域实例id与区域配置id的Map
        Map<Long, Long> allInsOfConfMap = new HashMap<>(16);
        // Only rows of the normal-indicator area registration are kept. If the same instance id
        // appears on several rows, the last row's "areaconf" wins.
        for(DynamicObject evaluationObj : evaluationObjList) {
            // 获取该评估对象下所有区域实例的id
            DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    allInsOfConfMap.put(areaInfo.getLong("areains"), areaInfo.getLong("areaconf"));
                }

            }
        }
        return allInsOfConfMap;
    }

    /**
     * Returns only the "number" field of the given assessment groups, sorted by number.
     */
    public DynamicObject[] queryAssessGroup(List<Long> assGroupIds){
        QFilter filter = new QFilter("id", "in", assGroupIds);
        return new AssessGroupEntityService().query("number", new QFilter[]{filter}, "number");
    }

    /**
     * 校验评估对象是否正确
     * @param evaluationObj 被校验的评估对象
     * @param scoreSystemDy 评分系统
     * @param activityDy 活动
     * @param areaInstanceMap 所有的区域实例
     * @param areaConfMap 所有的区域实例对应的配置
     * @return 返回所有的错误信息
     */
    public List<String> validateEvalObj(DynamicObject evaluationObj, DynamicObject scoreSystemDy, DynamicObject activityDy,
                                        Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap) {
        // Messages accumulate in order: per-area score messages first, then the total-score
        // message. An empty result means the object passed.
        List<String> msgList = new ArrayList<>(10);
        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // 检查该评价对象的区域实例中指标的分值是否等于区域的分值，并将区域的值加起来
        BigDecimal sumAreaScore = checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, true);

        // 判断区域分值之和是否等于评分系统的最高分
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // compareTo ignores scale, so 100 and 100.00 count as equal. For areas scoring 60 and 30
        // against a max of 100, the sum of 90 fails.
        if(maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
            // stripTrailingZeros().toPlainString() prints a max of 100.00 as "100". Without
            // toPlainString, the stripped value would print in exponent form, as "1E+2".
            msgList.add(ResManager.loadKDString("{0}（{1}）：所有区域“分值”之和须等于评分分制的基准最高分“{2}”。", "ActivityEvaluationObjectDomainService_60",
                    "opmc-epa-business", new Object[]{evaluationObj.getString("person.name"),
                    evaluationObj.getString("person.number"), maxScoreOfSystem.stripTrailingZeros().toPlainString()}));
        }

        // 检查关键指标要求
        checkIndicatorReq(evaluationObj, activityDy, areaInstanceMap, areaEntry);
        return msgList;
    }

    /**
     * 检查关键指标是否满足要求
     * @param evaluationObj 评估对象
     * @param activityDy 活动
     * @param areaInstanceMap 区域实例Map
     * @param areaEntry 区域明细
     */
    private void checkIndicatorReq(DynamicObject evaluationObj, DynamicObject activityDy, Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry) {
        //判断该评价对象是否需要适用关键指标
        long currentAssGroupId = evaluationObj.getLong("assgroup_id");
        DynamicObjectCollection assGroupCollection = activityDy.getDynamicObjectCollection("assgroupentry");
        DynamicObject currentAssGroup = assGroupCollection.stream().filter(assGroup -> assGroup.getLong("assgroup_id") == currentAssGroupId).findFirst().orElse(null);
        boolean isRequire = currentAssGroup.getBoolean("isasstablerequire");

        if(isRequire){
            // 检测关键指标是否满足要求
            for(DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    continue;
                }
                long areaInstId = areaInfo.getLong("areains");
                DynamicObject areaInst = areaInstanceMap.get(areaInstId);
                DynamicObjectCollection indreqEntity = areaInst.getDynamicObjectCollection("indreqentity");
                if(ObjectUtils.isEmpty(indreqEntity)){
                    continue;
                }
                for(DynamicObject indicatorReq : indreqEntity){
                    String scoreType = indicatorReq.getString("scoretype");
                    if(HRStringUtils.equals(ScoreTypeEnum.SUGGEST_REQUIRE.getType(), scoreType)){
                        // 建议打分的指标暂不处理
                    }
                }
            }
        }
    }

    /**
     * 检查区域值是否正确，并返回区域分值之和
     */
    private BigDecimal checkAndAddAreaScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual) {
        // Adds up "areascore" over normal-indicator areas only, so other area types never affect
        // the total compared with the scoring system's max. Every instance id in "areaentry" must
        // be present in areaInstanceMap and areaConfMap.
        BigDecimal sumAreaScore = new BigDecimal(0);
        for(DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            //1、取该区域分值
            BigDecimal areaScore = areaInst.getBigDecimal("areascore");
            sumAreaScore = sumAreaScore.add(areaScore);
            //2、取该区域下各指标分值加总
            BigDecimal sumScore = getSumScore(evaluationObj,areaInst);
            //3、校验区域分值和区域下各指标分值相等
            //3.1 先取区域名称
            Long confId = areaConfMap.get(areaInstId);
            // Loads the area config once per area, only to get its custom name for the message.
            DynamicObject conf = new AssessRuleApplicationService().queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");
            // With isEqual true, area score 40 and indicators 25 + 10 = 35 is an error. With
            // isEqual false, it is an error only when the sum goes over, for example 25 + 20 = 45
            // > 40.
            if(isEqual) {
                if(sumScore.compareTo(areaScore) != 0){
                    msgList.add(ResManager.loadKDString("{0}（{1}）: 区域“{2}”中指标“分值”之和须等于区域“分值”。", "ActivityEvaluationObjectDomainService_61",
                            "opmc-epa-business", new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                }
            } else {
                if(sumScore.compareTo(areaScore) > 0){
                    msgList.add(ResManager.loadKDString("{0}（{1}）：区域“{2}”中指标“分值”之和应小于或等于区域“分值”。",
                            "ActivityEvaluationObjectDomainService_62",
                            "opmc-epa-business",
                            new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                }
            }
        }
        return sumAreaScore;
    }

    private BigDecimal checkAreaWeightScore(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap,
                                            Map<Long, Long> areaConfMap, List<String> msgList, DynamicObjectCollection areaEntry, boolean isEqual,
                                            boolean isIndWeightCtrl) {
        BigDecimal sumAreaWeight = new BigDecimal(0);
        StringBuilder failArea = new StringBuilder();
        for(DynamicObject areaInfo : areaEntry) {
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);
            if(HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }
            //1、判断实例中的区域权重是否为0 ，如果为0直接跳过，不用做校验！
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
            if(areaWeight.compareTo(new BigDecimal(0)) == 0) {
                continue;
            }
            //2、将实例中的权重累加
            sumAreaWeight = sumAreaWeight.add(areaWeight);

            //3、取该区域下各指标权重加总
            BigDecimal weightScore = getWeightScore(evaluationObj, areaInst);

            //2.1 先取区域名称
            Long confId = areaConfMap.get(areaInstId);
            DynamicObject conf = new AssessRuleApplicationService().queryNormalConfigByPk(confId);
            String custName = conf.getString("areacustname");

            if(isIndWeightCtrl) {
                //4、需要先判断下，是否为【指标】维度的，那需要单独处理
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))) {
                    //5、获取对应的指标维度的，所有权重
                    DynamicObject areaIns = areaInstanceMap.get(areaInfo.getLong("areains"));
                    BigDecimal count = areaIns.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                            .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    if(isEqual){
                        if(count.compareTo(new BigDecimal(100)) != 0){
                            failArea.append(failArea.length() == 0 ? "" : "、").append(areaIns.getString("areaconf.areacustname"));
                        }
                    } else {
                        if(count.compareTo(new BigDecimal(100)) > 0){
                            failArea.append(failArea.length() == 0 ? "" : "、").append(areaIns.getString("areaconf.areacustname"));
                        }
                    }
                }

            } else {
                if(isEqual) {
                    if(weightScore.compareTo(areaWeight) != 0){
                        msgList.add(ResManager.loadKDString("{0}（{1}）：区域“{2}”中的指标“权重”之和须等于区域“权重”。",
                                "ActivityEvaluationObjectDomainService_63",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                    }
                } else {
                    if(weightScore.compareTo(areaWeight) > 0){
                        msgList.add(ResManager.loadKDString("{0}（{1}）: 区域“{2}”中的指标“权重”之和应小于或等于区域“权重”。", "ActivityEvaluationObjectDomainService_64",
                                "opmc-epa-business", new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), custName}));
                    }
                }
            }
        }
        if(isIndWeightCtrl && failArea.length() > 0){
            if(isEqual){
                msgList.add(ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于100%（区域：{2}）。",
                        "ActivityEvaluationObjectDomainService_81",
                        "opmc-epa-business",
                        new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), failArea.toString()}));
            } else {
                msgList.add(ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和已超过100%（区域：{2}）。",
                        "ActivityEvaluationObjectDomainService_82",
                        "opmc-epa-business",
                        new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), failArea.toString()}));
            }
        }
        return sumAreaWeight;
    }

    private BigDecimal getWeightScore(DynamicObject evalObj, DynamicObject areaInst) {
        DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        int index = 0;
        if (evalObj!=null) {
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            //如果流程id为0，表示流程可能没启动，或者已经走完流程。
            if (formulateflowinsid != 0l) {
                DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
                index = flowRuProc.getInt("currentnode.index");
            }
            for (DynamicObject entry : indicatorEntry) {
                if (entry.getInt("addnodeindex") <= index) {
                    indicatorEntryNew.add(entry);
                }
            }
        }

        return indicatorEntryNew.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Sums "indctrscore" over the area instance's indicator rows whose "addnodeindex" is at most
     * the current node index of the object's formulate flow. A null evaluation object leaves the
     * filtered collection empty and yields zero.
     */
    private BigDecimal getSumScore(DynamicObject evalObj, DynamicObject areaInst) {
        DynamicObjectCollection indicatorEntry = areaInst.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        Long activityEvaluationObjectId = areaInst.getLong("areaactevalobj");
        int index = 0;
        // The index stays 0 when no flow instance is linked. In that case only indicators with
        // "addnodeindex" of 0 or less are counted.
        if (evalObj!=null) {
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            //如果流程id为0，表示流程可能没启动，或者已经走完流程。
            if (formulateflowinsid != 0l) {
                // With a running flow, the node index comes from the flow's current node. Example:
                // at index 2, indicators added at nodes 0 and 2 count, and one added at node 3
                // does not.
                DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
                index = flowRuProc.getInt("currentnode.index");
            }
            for (DynamicObject entry : indicatorEntry) {
                if (entry.getInt("addnodeindex") <= index) {
                    indicatorEntryNew.add(entry);
                }
            }
        }
        // Null rows are dropped before summing. Starting the reduce from BigDecimal.ZERO makes an
        // empty selection return zero instead of failing.
        return indicatorEntryNew.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Loads the evaluation object by id and returns its formulate flow's current node index. It
     * returns 0 when the object is not found or when no flow instance id is set.
     */
    public int getCurrentNodeIndex(Long objId) {
        DynamicObject evalObj = new ActivityEvaluationObjectEntityService().loadSingle(objId);
        int index = 0;
        if (evalObj!=null) {
            Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
            //如果流程id为0，表示流程可能没启动，或者已经走完流程。
            if (formulateflowinsid != 0l) {
                DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
                index = flowRuProc.getInt("currentnode.index");
            }
        }
        return  index;
    }

    /**
     * Delegates unchanged to the entity service, which decides whether the activity has an
     * evaluation object in the given assessment group.
     */
    public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId, Long groupId) {
        return new ActivityEvaluationObjectEntityService().queryAssGroupEvaObjExistsByActivityId(activityId, groupId);
    }

    /**
     * Delegates unchanged. The list of node indexes is passed to the entity service as given.
     */
    public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> nodeIndexs) {
        return new ActivityEvaluationObjectEntityService().queryMaxProgressNodeStatusByActId(activityId, nodeIndexs);
    }

    /**
     * Delegates unchanged to the entity service for the given activity.
     */
    public boolean isExistsInProgress(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExistsInProgress(activityId);
    }

    /**
     * Delegates unchanged, telling whether the activity has any evaluation object.
     */
    public boolean isExistsEvalObj(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExistsEvalObj(activityId);
    }

    /**
     * Returns only id, performance file, the file's archive status and the assessment status for
     * each object in the activity.
     */
    public DynamicObject[] queryEvaluationObjectByActId(Long actId) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectActivityId("id, perffile,perffile.archivesstatus,assessstaus", actId);
    }

    /**
     * Finds objects in any activity of the given period whose performance file is in the list and
     * whose status is not Exited. It returns just their id and performance file.
     */
    public DynamicObject[] queryExistEvalObjectByPersonId(String activityPeriod, List<Long> perffileIds) {
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject[] activities = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toList());
        // The activity filter uses the ids of all activities in the period, so an object counts no
        // matter which of that period's activities it belongs to.
        QFilter qFilter = new QFilter("activity", "in", actIds)
                .and("perffile", "in", perffileIds)
                .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());

        return new ActivityEvaluationObjectEntityService().query("id, perffile", new QFilter[]{qFilter});
    }

    /**
     * 查询该期间内业绩档案未退出的评估对象所属的活动
     * @param activityPeriod 绩效考核期间
     * @param perfFileIdList 业绩档案集合
     * @return 业绩档案和对应活动的Map
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String activityPeriod, List<Long> perfFileIdList) {
        // Uses the same period, performance file and not-Exited filter as
        // queryExistEvalObjectByPersonId, but also selects "activity" so each file can be mapped
        // to its activity.
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        DynamicObject[] activities = assessActivityDomainService.queryActivityByPeriod(activityPeriod);
        List<Long> actIds = Arrays.stream(activities).map(act -> act.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "in", actIds)
                .and("perffile", "in", perfFileIdList)
                .and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        DynamicObject[] evalObj = new ActivityEvaluationObjectEntityService()
                .query("id, perffile, activity", new QFilter[]{qFilter});
        // Keyed by performance file id. When one file has several non-exited objects in the
        // period, the merge function keeps the activity of the first row in query order instead of
        // throwing on the duplicate key.
        return Arrays.stream(evalObj).collect(Collectors.toMap(item -> item.getLong("perffile.id"), item -> item.getDynamicObject("activity"), (e1, e2) -> e1));
    }

    /**
     * Loads only the status records of the given objects that sit at the TARGET_FORMULATED node,
     * stamps that node's status and the current time as end time, and saves them back; records of
     * other nodes are left untouched.
     */
    public void updateActivityRecordInfo(DynamicObject[] evalObjDy) {
        List<Long> evalObjIdList = Arrays.stream(evalObjDy).map(evalObj -> evalObj.getLong("id"))
                .collect(Collectors.toList());
        QFilter objFilter = new QFilter("actevalobj", "in", evalObjIdList);
        QFilter nodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        // Only nodestatus and endtime are selected because they are the only fields changed before
        // the save.
        DynamicObject[] objRecordDys = new ActivityObjRecordEntityService().query("nodestatus, endtime",new QFilter[]{objFilter, nodeFilter});
        for (DynamicObject objRecordDy : objRecordDys) {
            objRecordDy.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            objRecordDy.set("endtime", new Date());
        }
        new ActivityObjRecordEntityService().save(objRecordDys);
    }


    /**
     * 根据考核对象id集合，查询状态记录
     *
     * @param actObjIds 考核对象id
     * @return Map<Long, List < DynamicObject>> 结果集合
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> actObjIds) {

        // Grouping of records by object id is done inside the entity service; this method only
        // forwards the ids.
        return new ActivityObjRecordEntityService().queryActRecordByActObjIds(actObjIds);
    }


    /**
     * 查询考核对象当前所处节点信息（节点名称、停留时长、当前处理人、处理进度）
     *
     * @return 考核对象id与节点信息的映射
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> actObjIds, long assessNode) {

        // The assessNode argument only decides which process-instance field is read: the
        // EVALUATING node uses evalflowins, and every other node uses formulateflowins.
        QFilter objFilter = new QFilter("id", "in", actObjIds);
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);

        if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(assessNode)) {
            DynamicObject[] evaluationObjects = new ActivityEvaluationObjectEntityService().queryOriginalArray("id, evalflowins",new QFilter[]{objFilter});


            // toMap throws on a repeated key, but keys are object ids returned by an id filter, so
            // each appears once; several objects may still share one process instance as values.
            objIdProcMap = Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj1 -> obj1.getLong("id"), obj2 -> obj2.getLong("evalflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("evalflowins")).collect(Collectors.toList());
        } else {
            DynamicObject[] evaluationObjects = new ActivityEvaluationObjectEntityService().queryOriginalArray("id, formulateflowins",new QFilter[]{objFilter});
            objIdProcMap = Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj1 -> obj1.getLong("id"), obj2 -> obj2.getLong("formulateflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("formulateflowins")).collect(Collectors.toList());
        }

        // Every object found gets an entry, even one whose process is missing, so callers can read
        // the four keys without null checks.
        Map<Long,Map<String,String>> ret = new HashMap<>(objIdProcMap.size());
        //拿到所有流程实例
        DynamicObject[] procs = new FlowRuProcApplicationService().queryProcByProcIds(procIds);

        // Maps process id to its current node object, so each object's process id from
        // objIdProcMap leads to its node.
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        for (DynamicObject proc : procs) {
            curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
        }
        // Node ids are gathered so that tasks for all current nodes come back in one query,
        // grouped by node id.
        List<Long> curNodeIds = Arrays.stream(procs).map(x -> x.getLong("currentnode.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> curNodeTaskMap = new FlowRuProcApplicationService().queryTaskByNodeIds(curNodeIds);
        // One timestamp is shared so every object's duration is measured against the same moment.
        Date date = new Date();
        for (Map.Entry<Long, Long> objIdProc : objIdProcMap.entrySet()) {

            Map<String,String> tempMap = new HashMap<>(4);
            DynamicObject currentNode = curNodeMap.get(objIdProc.getValue());
            if (currentNode != null){
                tempMap.put("currentnode",currentNode.getString("name"));
                //进行当前时间距离开始时间的计算
                tempMap.put("duration", DateUtils.getIntervalDays(date,currentNode.getDate("starttime"))+"d");
                List<DynamicObject> tasks = curNodeTaskMap.get(currentNode.getLong("id"));
                //过滤掉关联配合任务
                tasks = tasks == null ? null : tasks.stream().filter(tk -> !tk.getBoolean("iscotask")).collect(Collectors.toList());
                tempMap.put("currenthandler",tasks==null?"-":getCurrentHandlerStr(tasks));
                tempMap.put("assessprocess",tasks==null?"0/0":getNodeHandlerNumber(tasks));
            }else {

                // An object whose process or current node was not found gets fixed placeholder
                // values, the same as the empty-task case.
                tempMap.put("currentnode","-");
                tempMap.put("duration","0d");
                tempMap.put("currenthandler","-");
                tempMap.put("assessprocess","0/0");
            }
            ret.put(objIdProc.getKey(),tempMap);
        }
        return ret;

    }

    /**
     * Builds "processed/total". The total counts tasks in seven statuses, including PROCESSED, and
     * tasks in any other status count in neither number. For example, five tasks in those statuses
     * with two PROCESSED give "2/5".
     */
    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        return tasks.stream().filter(x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString("taskstatus"))).count()
                + "/"
                + tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                    || status == FlowRuTaskStatusEnum.WAITING
                    || status == FlowRuTaskStatusEnum.PROCESSING
                    || status == FlowRuTaskStatusEnum.BE_WAITTING
                    || status == FlowRuTaskStatusEnum.RETURNED
                    || status == FlowRuTaskStatusEnum.PROCESSED
                    || status == FlowRuTaskStatusEnum.PENDING;
        }).count();
    }

    /**
     * Lists the handlers of tasks that are still open (the same statuses as the progress total,
     * minus PROCESSED), grouped by role id. The format is role type name, a full-width colon, then
     * each handler name with its number in full-width parentheses, separated by full-width commas,
     * and groups joined by full-width semicolons, for example "R：N1（001），N2；". Group order follows
     * HashMap iteration, so it is not fixed.
     */
    private String getCurrentHandlerStr(List<DynamicObject> tasks) {
        StringBuilder sb = new StringBuilder();
        Map<Long, List<DynamicObject>> taskMap = tasks.stream().filter(
                task -> {
                    FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                    return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                            || status == FlowRuTaskStatusEnum.WAITING
                            || status == FlowRuTaskStatusEnum.PROCESSING
                            || status == FlowRuTaskStatusEnum.BE_WAITTING
                            || status == FlowRuTaskStatusEnum.RETURNED
                            || status == FlowRuTaskStatusEnum.PENDING;
                }
        ).collect(Collectors.groupingBy(tas -> tas.getLong("flowrurole.id")));

        for (Map.Entry<Long,List<DynamicObject>> entry:taskMap.entrySet()) {

            if (CollectionUtils.isNotEmpty(entry.getValue())) {

                //格式：角色名称：姓名（工号），姓名（工号）；
                sb.append(entry.getValue().get(0).getString("flowrurole.roletype.name")).append('：');

                for (DynamicObject taskDetail : entry.getValue()) {
                    sb.append(taskDetail.getString("handler.name"));
                    String handlerNumber = taskDetail.getString("handler.number");
                    // A handler without a number is written by name alone, still followed by a
                    // comma.
                    if (!HRStringUtils.isBlank(handlerNumber)) {
                        sb.append('（').append(handlerNumber).append('）').append('，');
                    } else {
                        sb.append('，');
                    }
                }

                // Removes only the trailing comma of the group just written, so the semicolon
                // follows the last handler directly.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '，') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append('；');
            }
        }
        
        // With no open tasks the result is an empty string, not "-", so the caller shows nothing
        // for that node.
        if (sb.length() < 1){
            return "";
        }
        //去除最后一个分号
        return sb.charAt(sb.length()-1)=='；'?sb.deleteCharAt(sb.length() - 1).toString():sb.toString();

    }

    /**
     * For each object it reads the first row of evalflowentry and returns that row's flow
     * updatestatustime as the evaluation end time. An object with no rows makes get(0) throw, so
     * every object passed in needs at least one flow row.
     */
    public Map<Long,Date> queryEvaluatedFlowRuEndTimeByObjIds(List<Long> actObjIds){

        QFilter objFilter = new QFilter("id","in",actObjIds);
        DynamicObject[] evaluationObjects = new ActivityEvaluationObjectEntityService().query("id, evalflowentry.evalflowru",new QFilter[]{objFilter});
        return Arrays.stream(evaluationObjects).collect(Collectors.toMap(x->x.getLong("id"),y-> y.getDynamicObjectCollection("evalflowentry").get(0).getDynamicObject("evalflowru").getDate("updatestatustime")));
    }


    /**
     * 根据录入结果生成考核对象
     *
     * @param view    表单视图
     * @param joinInAssess 参与人员数据
     * @param activity 活动
     */
    public void addEvaluationObjectsWithInput(IFormView view, DynamicObjectCollection joinInAssess,
                                              DynamicObject activity) {

        // Objects are collected first and saved in one batch after the loop.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);

        IPageCache pageCache = view.getPageCache();
        FormShowParameter parameter = view.getFormShowParameter();
        // The node index comes from the form's custom parameters; when it is absent, the last-node
        // test below treats it as 2.
        Integer nodeIndex = (Integer) parameter.getCustomParam("nodeindex");

        // The form id must be in the page cache under assessFormId, or parseLong fails. The map
        // turns the entered level key into the value stored on the object.
        Map<String, String> pkAndSeq = new AssessFormDomainService().requireLevelMap(Long.parseLong(pageCache.get("assessFormId")));
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activity);

        for (DynamicObject join : joinInAssess) {
            DynamicObject activityEvaluationObject = generateEmptyDynamicObject();
            // The participant's fields are copied first, so the explicit sets below override any
            // copied values with the same name.
            HRDynamicObjectUtils.copy(join, activityEvaluationObject);
            activityEvaluationObject.set("assgroup", join.get("group"));
            activityEvaluationObject.set("affiliateadminorg", join.get("perffile.affiliateadminorg"));

            // 业绩档案起始日期
            Date perfStart = join.getDate("perffile.startdate");
            Date perfEnd = join.getDate("perffile.enddate");
            // The effective period is the overlap of the performance file and the assessment
            // period: the later start and the earlier end. For example, a file running from month
            // 3 to month 12 against a period of month 1 to month 6 gives month 3 to month 6. If
            // either file date is null, no dates are set.
            if (perfStart != null && perfEnd != null) {
                // 生效日期=业绩档案起始日期>考核期间起始日期，取业绩档案起始日期；业绩档案起始日期<考核期间起始日期，取考核期间起始日期;
                activityEvaluationObject.set("startdate", perfStart.compareTo(activity.getDate("periodstartdate")) < 0
                        ? activity.getDate("periodstartdate") : perfStart);
                activityEvaluationObject.set("enddate", perfEnd.compareTo(activity.getDate("periodenddate")) > 0
                        ? activity.getDate("periodenddate") : perfEnd);
            }
            activityEvaluationObject.set("activity", activity.getLong("id"));
            activityEvaluationObject.set("assessperiod", activity.get("period"));
            // The assessment year is only set when the activity has a year, and is taken as the
            // year part of that date.
            if (!HRObjectUtils.isEmpty(activity.get("year"))) {
                activityEvaluationObject.set("assessyear", HRDateTimeUtils.getYear((Date) activity.get("year")));
            }
            activityEvaluationObject.set("ressyncstatus", "10");
            // This status is overwritten below, so the saved status is HAVE_IN_HAND or COMPLETED.
            activityEvaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            activityEvaluationObject.set("createtime", new Date());
            activityEvaluationObject.set("modifytime", new Date());
            activityEvaluationObject.set("modifier", RequestContext.get().getCurrUserId());
            activityEvaluationObject.set("creator", RequestContext.get().getCurrUserId());

            activityEvaluationObject.set("perforg", join.get("perffile.pmdorg"));
            activityEvaluationObject.set("empposrel", join.get("perffile.empposrel"));

            // The one entered score and level are written to every score tier. Each tier's source
            // field points to the tier below, so the chain reads SATC to SOAT, SOAC to SOP, SOP to
            // FSOP. The level is an empty string when there is no key or no map, and null when the
            // key is not in the map.
            BigDecimal score = join.getBigDecimal("scorefield");
            String levelPk = join.getString("levelfield");
            String level = null == pkAndSeq || StringUtils.isEmpty(levelPk)
                    ? "" : pkAndSeq.get(levelPk);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCS.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAT.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
            activityEvaluationObject.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());

            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAC.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOAC.getCode(), level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            activityEvaluationObject.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());

            activityEvaluationObject.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
            activityEvaluationObject.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());

            // The final score system and level come from the activity's form settings, not from
            // the entered row.
            activityEvaluationObject.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            activityEvaluationObject.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
            //当前节点是否为时间计划中的最后节点
            DynamicObjectCollection timeplanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // The node counts as last when the time plan has exactly as many rows as the node
            // index (2 by default). For example, two plan rows with no index parameter means the
            // object is finished at once.
            boolean isLastNode = timeplanEntry.size() == (null == nodeIndex ? 2 : nodeIndex);
            UserServiceHelper.getCurrentUserId();

            activityEvaluationObject.set("evalfinishtype", EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            activityEvaluationObject.set("perffilev", join.get("perffile.sourcevid"));
            // A last-node object gets no node status; otherwise it is marked EVALUATED while it
            // waits at the evaluation node.
            activityEvaluationObject.set("nodestatus", isLastNode?null:AssessNodeStatusEnum.EVALUATED.getStatus());
            activityEvaluationObject.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // Objects that are not finished are placed at the evaluation process node with index 2
            // and marked as current-period records.
            activityEvaluationObject.set("assessnode", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            activityEvaluationObject.set("nodeindex", 2);
            activityEvaluationObject.set("iscurperiod", Boolean.TRUE);
            // A finished object leaves the flow: node and index are cleared, and the status and
            // completion time are set.
            if (isLastNode) {
                activityEvaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                activityEvaluationObject.set("assessnode", null);
                activityEvaluationObject.set("nodeindex", null);
                activityEvaluationObject.set("completetime", new Date());
            }
            dynamicObjects.add(activityEvaluationObject);

        }

        // Only entries that come back from the save as DynamicObject get status records, so they
        // carry the saved state and ids.
        Object[] dyArray = saveEvaluationObject(dynamicObjects.toArray(new DynamicObject[0]));


        if (null != dyArray && dyArray.length > 0) {
            // The user id is read once and shared by every record in this batch.
            final long userId = RequestContext.get().getCurrUserId();

            DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();

            for (Object obj : dyArray) {
                if (obj instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) obj;
                    // Each record is built from the saved object's own node index, so finished and
                    // in-progress objects get records for different nodes.
                    DynamicObject recodeDy = EvalObjUtils.addActivityRecord(dy.getInt("nodeindex"), dy, new Date(), userId);
                    recodeDyColl.add(recodeDy);
                }
            }

            // All records are saved together after the loop.
            EvalObjUtils.saveRecordEntityColl(recodeDyColl);
        }

    }


    /**
     * Loads the complete object with its entries by primary key.
     */
    public DynamicObject queryEvaluatedObj(Long id){
        return new ActivityEvaluationObjectEntityService().loadSingle(id);
    }

    /**
     * Sums the indicator weight field per object by passing the field name to getSumScoreMap.
     */
    public Map<Long,BigDecimal> getSumWeightScoreMap(DynamicObject[] evalObjs){

        return getSumScoreMap(evalObjs,"weight");
    }

    /**
     * Per object id, sums the target field over all indicator rows of its regular-indicator areas,
     * looking instances up in areaInstanceMap. An empty map returns an empty result without
     * reading any object.
     */
    public Map<Long,BigDecimal> getNormalAreaSumMap(DynamicObject[] evalObjs,Map<Long,DynamicObject> areaInstanceMap,String target){
        Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)){
            return sumScoreMap;
        }
        for (DynamicObject evalObj : evalObjs) {

            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取对象中常规指标区域
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area ->area.getLong("areains")).collect(Collectors.toSet());
            // 常规指标区域实例
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));

            List<DynamicObject> allNormIndicator =
                    areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toList());
            // Null rows are skipped, and the zero seed makes an object with no regular areas map
            // to 0.
            BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            sumScoreMap.put(evalObj.getLong("id"), reduce);

        }

        return sumScoreMap;

    }

    // 这里只校验评估对象的 常规指标区域 它下面的子项权重之和是否超过100
    public StringBuilder validateAreaIndWeightLeq(Map<Long,DynamicObject> areaInstanceMap,DynamicObject evalObj){

        // Returns the custom names of regular-indicator areas whose indicator weights add up to
        // more than 100, joined with "、"; an empty builder means every area passes. For example,
        // 60 + 50 = 110 is listed, while exactly 100 passes.
        DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
        StringBuilder failArea = new StringBuilder();
        for (DynamicObject areaInfo : areaEntity) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))){
                // Each regular area's instance must be present in areaInstanceMap under the id
                // stored in the area entry.
                DynamicObject areaIns = areaInstanceMap.get(areaInfo.getLong("areains"));
                // 获取该常规指标区域下的所有指标权重之和
                BigDecimal count =
                        areaIns.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                                .map(indicator -> indicator.getBigDecimal("weight"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                if (count.compareTo(new BigDecimal(100)) > 0){
                    failArea.append(failArea.length() == 0 ? "":"、").
                            append(areaIns.getString("areaconf.areacustname"));
                }
            }
        }
        return failArea;
    }
    // 这里只校验评估对象的 常规指标区域 它下面的子项权重之和是否等于100（区域权重为0时不校验）
    public StringBuilder validateAreaIndWeightEq(Map<Long,DynamicObject> areaInstanceMap,DynamicObject evalObj){

        // Same scan as the check above, but the weights must add up to exactly 100, unless the
        // area's own weight is zero. For example, a sum of 90 with area weight 20 is listed, while
        // 90 with area weight 0 passes.
        DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
        StringBuilder failArea = new StringBuilder();
        for (DynamicObject areaInfo : areaEntity) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))){
                DynamicObject areaIns = areaInstanceMap.get(areaInfo.getLong("areains"));
                // 获取该常规指标区域下的所有指标权重之和
                BigDecimal areaWeight = areaIns.getBigDecimal("areaweight");
                BigDecimal count =
                        areaIns.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                                .map(indicator -> indicator.getBigDecimal("weight"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                // The comparison uses compareTo, so a sum of 100.00 counts as equal to 100 even
                // though its scale is different.
                if (count.compareTo(new BigDecimal(100)) != 0 && areaWeight.compareTo(new BigDecimal(0)) != 0){
                    failArea.append(failArea.length() == 0 ? "":"、").
                            append(areaIns.getString("areaconf.areacustname"));
                }
            }
        }
        return failArea;
    }

    /**
     * 查找每个考核对象对应的一般类指标分组权重和
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return
     */
    public Map<Long, BigDecimal> getNormalAreaWeightSumMap(DynamicObject[] evalObjs,
        Map<Long, DynamicObject> areaInstanceMap) {
        // Stays empty when there are no area instances, so callers must treat a missing key as "no
        // weight" rather than as zero.
        Map<Long, BigDecimal> weightScoreMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return weightScoreMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // Collecting into a Set means an area instance listed twice on one object is counted
            // once.
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                // Ids absent from the map add null here; the nonNull filter below drops them, so
                // they count as zero weight.
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            // Sums "areaweight" on the area instances themselves, not on their indicator rows; for
            // example, areas weighted 30 and 70 give 100 for that object.
            BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull)
                .map(indicator -> indicator.getBigDecimal("areaweight")).reduce(BigDecimal.ZERO, BigDecimal::add);
            weightScoreMap.put(evalObj.getLong("id"), reduce);
        }
        return weightScoreMap;
    }
    
    /**
     * 查询所有一般类的指标信息并求和
     * 
     * @param evalObjs
     * @param target 指标tag字段
     * @return
     */
    private Map<Long, BigDecimal> getSumScoreMap(DynamicObject[] evalObjs, String target) {
        Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);
        // Area instances are queried once for the whole batch rather than once per object.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return sumScoreMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // Flattens every indicator row of every normal area for the object, so the sum spans
            // areas; for example, rows of 10 and 20 in one area and 15 in another give 45.
            List<DynamicObject> allNormIndicator = areaInstList.stream()
                .flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
            // Sums "target" on each indicator row with no node-index filter, unlike getSumScore,
            // which only counts rows added up to the current flow node.
            BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            sumScoreMap.put(evalObj.getLong("id"), reduce);
        }
        return sumScoreMap;
    }
    
    /**
     * Flags an object when one of its forced-control normal areas has zero "target" while the
     * object's total over all normal areas is positive and differs from limit. Only true values
     * are stored, so callers test for the key's presence.
     */
    public Map<Long, Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limit) {
        Map<Long, Boolean> isZeroMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return isZeroMap;
        }
        // Gathers config ids from every object first so the normal configs are fetched in one
        // query for the whole batch.
        Set<Long> areaConfIdAll = new HashSet<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toSet());
            areaConfIdAll.addAll(areaConfIds);
        }
        
        DynamicObject[] normalConfigAll = new AssessFormDomainService().queryNormalConfigByIds(areaConfIdAll);
        // Collectors.toMap throws IllegalStateException if the query returns two configs with the
        // same id.
        Map<Long, DynamicObject> normalConfigMap = Arrays.stream(normalConfigAll).collect(Collectors.toMap(nc -> nc.getLong("id"), nc -> nc));
        
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toSet());
            // Maps each area instance to its config; unlike the Sets above, toMap throws if the
            // same "areains" appears on two normal rows of one object.
            Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                    .collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
            List<DynamicObject> normalConfigList = new ArrayList<>(10);
            for (Long areaConfigId : areaConfIds) {
                // Config ids that the query did not return are skipped, so an area without a
                // loaded config can never be flagged.
                if (null != normalConfigMap.get(areaConfigId)) {
                    normalConfigList.add(normalConfigMap.get(areaConfigId));
                }
            }

            
            DynamicObject[] normalConfigs = normalConfigList.toArray(new DynamicObject[0]);
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // The total is the sum of "target" across the object's normal area instances, computed
            // once and reused for every area in the check below.
            BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
            areaInstList.forEach(areaInst->{
                // Finds the config for this area by going from the area instance id, through
                // areaInsConfIdMaps, to the config id.
                DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"),areaInsConfIdMaps.get(areaInst.getLong("id"))))
                        .findFirst().orElse(null);
                if(dynamicObject!=null&&dynamicObject.getBoolean("isforcedcontrol")){
                    BigDecimal areaWeight = areaInst.getBigDecimal(target);
                    // With limit 100: weights 0 and 60 give a total of 60, which is positive and
                    // not 100, so the object is flagged. Weights 0 and 100 match the limit and are
                    // not flagged. All zeros give a total of 0 and are not flagged.
                    if(BigDecimal.ZERO.compareTo(areaWeight) == 0 && BigDecimal.ZERO.compareTo(reduce) < 0 && 0 !=  limit.compareTo(reduce)){
                        isZeroMap.put(evalObj.getLong("id"), true); 
                    }
                }
            });
        }
        return isZeroMap;
    }
    
    
    /**
     * 检查区域内指标权重增加校验
     * @param evalObjs
     * @param target
     * @return
     */
    public Map<Long, Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limitMaxRatioBD) {
        Map<Long, Boolean> isZeroMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Arrays.asList(evalObjs));
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return isZeroMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                            .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            Set<Long> areaConfIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areaconf")).collect(Collectors.toSet());
            Map<Long, Long> areaInsConfIdMaps = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                    .collect(Collectors.toMap(area -> area.getLong("areains"), area -> area.getLong("areaconf")));
            
            // This query runs once per evaluation object, inside the loop.
            DynamicObject[] normalConfigs = new AssessFormDomainService().queryNormalConfigByIds(areaConfIds);
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            BigDecimal reduce = areaInstList.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
            areaInstList.forEach(areaInst->{
                DynamicObject dynamicObject = Arrays.stream(normalConfigs).filter(config -> HRObjectUtils.equals(config.getLong("id"),areaInsConfIdMaps.get(areaInst.getLong("id"))))
                        .findFirst().orElse(null);
                if(dynamicObject!=null&&dynamicObject.getBoolean("isforcedcontrol")){
                    BigDecimal areaWeight = areaInst.getBigDecimal(target);
                    //当前区域权重为0且整体权重在0到100之间,或者整体权重超过最大占比
                    if((BigDecimal.ZERO.compareTo(areaWeight) == 0 && BigDecimal.ZERO.compareTo(reduce) < 0) && (0 <  (new BigDecimal(100)).compareTo(reduce)) || ((limitMaxRatioBD).compareTo(reduce) < 0) ){
                        isZeroMap.put(evalObj.getLong("id"), true); 
                    }
                }
            });
        }
        return isZeroMap;
    }
    
    /**
     * 计算所有一般类指标得分
     * 
     * @param evalObjs
     * @return
     */
    public Map<Long, BigDecimal> getSumIndctrScoreMap(DynamicObject[] evalObjs) {
        // Uses "indctrscore" on the indicator rows, so the result is each object's summed
        // indicator score across all its normal areas.
        return getSumScoreMap(evalObjs, "indctrscore");
    }
    
    /**
     * 根据关键字查询考核对象
     * 
     * @param evalObjectIdList
     */
    public Map<Long, DynamicObject> queryEvalObjectsByIds(List<Long> evalObjectIdList) {
        // Limits the query to the listed ids; the returned map holds only ids that were found.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] evals = new ActivityEvaluationObjectEntityService().query(
            "evalflow,person, assessnode, nodestatus, nodeindex", new QFilter[]{idFilter}, "modifytime desc");
        
        // Rows are keyed by id, so callers look objects up by id rather than relying on the
        // "modifytime desc" order.
        Map<Long, DynamicObject> ret = Arrays.stream(evals).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        return ret;
    }
    
    /**
     * Loads one object, recomputes both fields from its normal areas and saves it. Each of the two
     * getters queries the area instances for the object again.
     */
    public void updateWeightAndIndctrScore(Long objId) {
        DynamicObject obj = new ActivityEvaluationObjectEntityService().loadSingle(objId);
        obj.set("assweight", getAssweight(obj));
        obj.set("assscore", getAssscore(obj));
        new ActivityEvaluationObjectEntityService().updateOne(obj);
    }
    
    /**
     * Reads and writes the objects in one call each, but every object still triggers its own area,
     * flow and assess-form lookups through getAssweight and getAssscore.
     */
    public void batchUpdateWeightAndIndctrScore(List<Long> objIds) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(objIds);
        for (DynamicObject obj : objs) {
            obj.set("assweight", getAssweight(obj));
            obj.set("assscore", getAssscore(obj));
        }
        new ActivityEvaluationObjectEntityService().update(objs);
    }
    
    private BigDecimal getAssweight(DynamicObject evalObj) {
        // Converts the summed indicator weight to a ratio using rounding-mode constant 1
        // (BigDecimal.ROUND_DOWN): 150 becomes 1.50 and 33.333 becomes 0.33.
        return getSumScore(evalObj, "weight").divide(new BigDecimal(100), 2, 1);
    }
    
    /**
     * Builds an "earned/maximum" string, formatting both numbers with the assess form's
     * "numaccuracy" and "scaletype". Integer.parseInt throws if "numaccuracy" is not an integer
     * string.
     */
    private String getAssscore(DynamicObject evalObj) {
        BigDecimal sumIndctrScore = getSumScore(evalObj, "indctrscore");
        DynamicObject activityDy = evalObj.getDynamicObject("activity");
        DynamicObject assessFormDy = new AssessActivityApplicationService().queryAssessFormByActId(activityDy.getLong("id"));
        DynamicObject scoreSystemDy = new ExecuteSchemeDomainService().queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
        String numAccuracy = assessFormDy.getString("numaccuracy");
        String scaleType = assessFormDy.getString("scaletype");
        // 当前分
        String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
        // 总分
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros()
            .toPlainString();
        // With "numaccuracy" "2", a sum of 85.50 and a maximum of 100: stripTrailingZeros gives
        // 85.5 and 1E+2, and toPlainString yields "85.5/100".
        return score + "/" + maxScoreOfSystem;
        
    }
    
    /**
     * Produces the same "earned/maximum" format as getAssscore, but the form, score system and
     * maps come from the caller instead of being queried for this one object.
     */
    private String getAssessScore(DynamicObject evalObj, DynamicObject assessFormDy, DynamicObject scoreSystemDy,
        Map<Long, DynamicObject> areaInstanceMap, Map<Long, DynamicObject> flowRuProcIdDynObjMap) {
        // 当前分
        BigDecimal sumIndctrScore = getNormalIndSumScore(evalObj, areaInstanceMap, flowRuProcIdDynObjMap);
        
        String numAccuracy = assessFormDy.getString("numaccuracy");
        String scaleType = assessFormDy.getString("scaletype");
        String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
        String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros()
            .toPlainString();
        return score + "/" + maxScoreOfSystem;

    }
    
    /**
     * 查询所有一般类的指标信息并求和
     * 
     * @param evalObj
     * @param target 指标tag字段
     * @return
     */
    private BigDecimal getSumScore(DynamicObject evalObj, String target) {
        // Queries the area instances for this single object on every call, which is why the batch
        // update issues one query per object.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(Collections.singletonList(evalObj));
        DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
        Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
            .map(area -> area.getLong("areains")).collect(Collectors.toSet());
        
        List<DynamicObject> areaInstList = new ArrayList<>();
        areaInstIds.forEach(areaInstId -> {
            areaInstList.add(areaInstanceMap.get(areaInstId));
        });
        
        // Unlike the other sums, an id missing from areaInstanceMap is not filtered out before the
        // flatMap.
        List<DynamicObject> allNormIndicator = areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream())
            .collect(Collectors.toList());
        Long formulateflowinsid = evalObj.getLong("formulateflowins.id");
        int index = 0;
        // An id of 0 means the object has no formulation flow instance; index then stays 0, and
        // only indicators with "addnodeindex" of 0 or less are counted.
        if (formulateflowinsid != 0L) {
            DynamicObject flowRuProc = new FlowRuProcEntityService().queryRuProcByPk(formulateflowinsid);
            index = flowRuProc.getInt("currentnode.index");
        }
        // The lambda needs an effectively final copy of index.
        int finalIndex = index;
        // Only indicators added at or before the flow's current node are counted. If the current
        // node index is 2, rows added at nodes 0, 1 and 2 are summed and a row added at node 3 is
        // skipped.
        BigDecimal reduce =
            allNormIndicator.stream().filter(Objects::nonNull).filter(dy -> dy.getInt("addnodeindex") <= finalIndex)
                .map(indicator -> indicator.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
        return reduce;
    }
    
    /**
     * 过滤当前指标分求和结果不等于区域指标分的数据
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return ret:key考核对象id,value 对应的区域id
     */
    public Map<Long, Long> getAreaSumScoreNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        // Uses the caller's areaInstanceMap without querying it.
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // Each area is checked separately. Only one area id is kept per object, so when
            // several areas mismatch, the one visited last overwrites the others.
            areaInstList.forEach(areaInst -> {
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaScore = areaInst.getBigDecimal("areascore");
                // compareTo ignores scale, so 90.0 and 90 count as equal. Indicator scores of 40
                // and 50 against an "areascore" of 100 record this area.
                if (count.compareTo(areaScore) != 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }
    
    /**
     * 过滤当前指标权重求和结果不等于区域指标权重的数据
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return
     */
    public Map<Long, Long> getAreaSumWeightNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
                .map(area -> area.getLong("areains")).collect(Collectors.toSet());
            
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });
            
            // Same per-area check as the score variant, comparing the summed indicator "weight"
            // with "areaweight"; for example, 30 + 30 against 70 records the area.
            areaInstList.forEach(areaInst -> {
                BigDecimal count = areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
                if (count.compareTo(areaWeight) != 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }
    
    /**
     * 过滤当前指标求和结果不等于总分数的数据,考核对象->区域
     * 
     * @param evalObjs
     * @param areaInstanceMap
     * @return
     */
    public Map<Long, Long> getAreaSumNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap,
        String assFormat) {
        // An empty map returns a new empty map before either checker runs, which keeps them from
        // looking up ids in an empty map.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return new HashMap<>(16);
        }
        // Assess format WEIGHTING compares weights; any other format compares scores.
        return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? getAreaSumWeightNotEqMap(evalObjs, areaInstanceMap)
            : getAreaSumScoreNotEqMap(evalObjs, areaInstanceMap);
    }
    
    public DynamicObject[] queryById(String properties, List<Long> actEvaObjId) {
        // Only the columns listed in properties are loaded, so callers must name every field they
        // read later.
        return new ActivityEvaluationObjectEntityService().query(properties, new QFilter[]{new QFilter("id", "in", actEvaObjId)});
    }
    
    /**
     * 根据分组ID查询受评对象
     * 
     * @param indicGroupId
     * @return
     */
    public DynamicObject[] queryEvalObjsByIndicGroupId(long indicGroupId) {
        // Delegates the lookup entirely to the entity service.
        return new ActivityEvaluationObjectEntityService().queryEvalObjsByIndicGroupId(indicGroupId);
    }

    /**
     * 获取 普通考评区 指标分数之和大于区分数的数据map
     *
     * @param evalObjs        考评对象列表
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区实例id
     */
    public Map<Long, Long> getAreaSumScoreGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        // Keyed by evaluation object id. At most one area instance id is kept per object, because
        // a later put for the same object replaces an earlier one.
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> {
                        // Only rows registered to the normal indicator area count. Collecting into
                        // a set collapses duplicate instance ids, so each instance is checked once
                        // per object.
                        return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"));
                    }
            ).map(area -> area.getLong("areains")).collect(Collectors.toSet());
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                // Instances are resolved from areaInstanceMap rather than queried, so the caller
                // must have loaded every normal-area instance these objects reference.
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            areaInstList.forEach(areaInst -> {
                // Sums indctrscore over the instance's indicator rows, starting from zero, so an
                // instance with no indicator rows sums to 0. Example: indicators scored 30, 40 and
                // 40 give 110, which exceeds an area score of 100, so the object is reported.
                BigDecimal count = (BigDecimal) areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("indctrscore")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaScore = areaInst.getBigDecimal("areascore");
                // The comparison is strictly greater: a sum equal to areascore is accepted and
                // only an overshoot is flagged.
                if (count.compareTo(areaScore) > 0) {
                    // If two instances of one object both overshoot, the one the set iteration
                    // yields last wins.
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }

    /**
     * 获取 普通考评区 指标权重之和大于区权重的数据map
     *
     * @param evalObjs        考评对象列表
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区实例id
     */
    public Map<Long, Long> getAreaSumWeightGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, Long> refMap = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> {
                        return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"));
                    }
            ).map(area -> area.getLong("areains")).collect(Collectors.toSet());

            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            areaInstList.forEach(areaInst -> {
                // Same walk as the score check, but sums the weight column and compares it to
                // areaweight. Example: weights 50, 30 and 30 sum to 110 against an area weight of
                // 100, so the object maps to this instance.
                BigDecimal count = (BigDecimal) areaInst.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                        .map(indicator -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");
                // A total weight equal to areaweight passes; only a total above it is recorded.
                if (count.compareTo(areaWeight) > 0) {
                    refMap.put(evalObj.getLong("id"), areaInst.getLong("id"));
                }
            });
        }
        return refMap;
    }

    /**
     * 获取考评区指标权重或分数之和大于区权重/区分数的数据
     *
     * @param evalObjs        考评对象数组
     * @param areaInstanceMap 区实例id与区实例的map
     * @param assFormat       考评方式
     * @return key：考评对象id  value：区实例id
     */
    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjs,
                                                 Map<Long, DynamicObject> areaInstanceMap,
                                                 String assFormat) {
        // An empty instance map short-circuits both checks, so no object is reported when no
        // instances were loaded.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return new HashMap<>(16);
        }
        // Only the weighting assessment format compares weights. Any other code, including null,
        // falls through to the score comparison.
        return HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ?
                getAreaSumWeightGtMap(evalObjs, areaInstanceMap) :
                getAreaSumScoreGtMap(evalObjs, areaInstanceMap);
    }


    /**
     * 通过任务id获取任务
     *
     * @param taskId 任务id
     * @return 任务单DB
     */
    public DynamicObject getTask(Long taskId) {
        // A new workflow process service is created on each call, and its getEvalTask result is
        // returned unchanged.
        FlowRuProcDomainService flowRuProcDomainService = new FlowRuProcDomainService();
        return flowRuProcDomainService.getEvalTask(taskId);
    }

    /**
     * 获取 考评区字段 均大于0 且之和不等于比较值的数据map
     *
     * @param evalObjs        考评对象
     * @param target          区指标列值 （整数百分比 或者 映像比列值 ）
     * @param compareVal      比较值   （100 、 映像区考核比例（换算到100） ）
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区字段之和
     */
    public Map<Long, BigDecimal> getAreaValNotEqMap(DynamicObject[] evalObjs, String target, BigDecimal compareVal, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);

        // With no instances loaded nothing can be summed, so the empty map is returned before any
        // object is read.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }

        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area -> area.getLong("areains")).collect(Collectors.toSet());

            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            // The sum is checked only when every normal-area instance has a positive value in the
            // target column; one zero or negative value skips the whole object. An object with no
            // normal-area instances passes this check vacuously with a sum of 0.
            if (areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0)) {
                BigDecimal count = (BigDecimal) areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Any difference counts, whether above or below. Example: target values 40 and 50
                // sum to 90, so with compareVal 100 the object maps to 90, while 40 and 60 match
                // and are left out. A vacuous sum of 0 is reported whenever compareVal is not
                // zero.
                if (count.compareTo(compareVal) != 0) {
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }

    /**
     * 获取 区列值之和 大于传入最大值 或者 小于100的数据
     *
     * @param evalObjs        考评对象
     * @param target          区指标列值 （整数百分比 或者 映像比列值 ）
     * @param limitMaxRatioBD 最大值（总权重 或 总分数。百分比）
     * @param areaInstanceMap 区实例id与区实例的map
     * @return key：考评对象id  value：区列值之和
     */
    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjs, String target, BigDecimal limitMaxRatioBD, Map<Long, DynamicObject> areaInstanceMap) {
        Map<Long, BigDecimal> refMap = new HashMap<>(16);

        // Returns the empty map when no instances were loaded, as in getAreaValNotEqMap.
        if (ObjectUtils.isEmpty(areaInstanceMap)) {
            return refMap;
        }
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取区实例ids
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> {
                        return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"));
                    }
            ).map(area -> area.getLong("areains")).collect(Collectors.toSet());

            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> {
                areaInstList.add(areaInstanceMap.get(areaInstId));
            });

            // Uses the same positivity gate as getAreaValNotEqMap: an object with any zero or
            // negative instance value is skipped entirely.
            if (areaInstList.stream().allMatch(areaInst -> areaInst.getBigDecimal(target).compareTo(BigDecimal.ZERO) > 0)) {
                BigDecimal count = (BigDecimal) areaInstList.stream().map(areaInst -> areaInst.getBigDecimal(target)).reduce(BigDecimal.ZERO, BigDecimal::add);
                // An object is reported when its sum falls outside the closed range from 100 to
                // limitMaxRatioBD. Example with a limit of 120: 90 is too low, 130 is too high,
                // and 100 or 120 pass. If the limit is below 100, every sum that reaches this line
                // is reported.
                if (count.compareTo(limitMaxRatioBD) > 0 || count.compareTo(new BigDecimal(100)) < 0) {
                    refMap.put(evalObj.getLong("id"), count);
                }
            }
        }
        return refMap;
    }

    //获取不同实例表最大实例序号
    public int getEntrySeq(String entity, Long id) {
        // Stays null when entity names none of the three area instance tables, and that case
        // returns 0.
        DynamicObject[] dynamicObjects = null;
        //普通区实例表
        if ("epa_objgenareaind".equals(entity)) {
            ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
            dynamicObjects = objGenAreaInsEntityService.queryAreaEntryById(id);
        }
        //加减分区实例表
        else if ("epa_objaddsubareaind".equals(entity)) {
            ObjAddSubAreaInsEntityService objSubAreaInsEntityService = new ObjAddSubAreaInsEntityService();
            dynamicObjects = objSubAreaInsEntityService.queryAreaEntryById(id);
        }
        //依存区实例表
        else if ("epa_objattachareaind".equals(entity)) {
            ObjAttachAreaInsEntityService objAttachAreaInsEntityService = new ObjAttachAreaInsEntityService();
            dynamicObjects = objAttachAreaInsEntityService.queryAreaEntryById(id);
        }
        // No matching record returns 0, the same as a record with no entry rows.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return 0;
        } else {
            // Only the first returned record's entry rows are scanned.
            DynamicObjectCollection dyc = dynamicObjects[0].getDynamicObjectCollection("entryentity");
            // Starting at 0 means the result is never negative and any non-positive seq values are
            // ignored. Example: rows with seq 1, 3 and 2 give 3.
            int seq = 0;
            for (DynamicObject dy : dyc) {
                if (dy.getInt("seq") > seq) {
                    seq = dy.getInt("seq");
                }
            }
            return seq;
        }
    }

    /**
     * 保存普通考评区和加减分区的单点指标
     *
     * @param evalObjs 考评对象数组
     */
    public void saveObjCrossIndicator(DynamicObject[] evalObjs) {
        // The user id and timestamp are taken once, so every row saved in this call shares the
        // same creator, modifier and times.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> indicatorDyList = new ArrayList<>(10);
        //普通考评区所有名称映射map
        Map<Long, DynamicObject> normalConfsMap = new HashMap<>(16);
        //所有加减分区名称映射map
        Map<Long, DynamicObject> pMConfsMap = new HashMap<>(16);
        //加减分区配置（是否单点打分）映射map
        Map<Long, DynamicObject> pluMinusConfMap = new HashMap<>(16);

        //区考评指标   key--区实例id  value--List<indicatorDys>
        Map<Long, List<DynamicObject>> indicatorMap = new HashMap<>(16);

        // Must run before the loop. It fills the four maps below from batched queries, and the
        // loop only reads them.
        prepareIndData(evalObjs, normalConfsMap, pMConfsMap, pluMinusConfMap, indicatorMap);

        //循环考评对象来组装数据
        for (DynamicObject evalObj : evalObjs) {
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");

            // Objects with no areas, or with no normal or plus-minus areas, produce no rows, but
            // their existing rows are still removed by the delete after the loop.
            if (ObjectUtils.isEmpty(areaEntry)) {
                continue;
            }
            //筛选普通考评区+加减分区
            List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> {
                return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))
                        || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"));
            }).collect(Collectors.toList());

            if (ObjectUtils.isEmpty(areaList)) {
                continue;
            }

            List<DynamicObject> confList = new ArrayList<>(10);
            // Configuration ids of this object's areas, used to pick records from the batch-loaded
            // normal and plus-minus configuration maps.
            List<Long> confIds = areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
            //根据区Id获取相对应的区名称
            List<DynamicObject> normalConfList = new ArrayList<>(10);
            for (Long confId : confIds) {
                if (!(null == normalConfsMap.get(confId))) {
                    normalConfList.add(normalConfsMap.get(confId));
                }
            }
            DynamicObject[] normalConfs = normalConfList.toArray(new
                    DynamicObject[0]);
            Arrays.stream(normalConfs).forEach(normalConf -> {
                confList.add(normalConf);
            });
            //加减分区
            List<DynamicObject> pMConfsList = new ArrayList<>(10);
            for (Long confId : confIds) {
                if (!(null == pMConfsMap.get(confId))) {
                    pMConfsList.add(pMConfsMap.get(confId));
                }
            }
            DynamicObject[] pMConfs = pMConfsList.toArray(new
                    DynamicObject[0]);
            Arrays.stream(pMConfs).forEach(pMConf -> {
                confList.add(pMConf);
            });
            // Maps configuration id to its custom area name, which is stamped onto each new row.
            // Normal configurations are added before plus-minus ones.
            Map<Long, ILocaleString> confNameMap = confList.stream().collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getLocaleString("areacustname")));
            //遍历当前考评对象的考评区集合
            for (DynamicObject areaInfo : areaList) {
                long areaConfId = areaInfo.getLong("areaconf");
                long areaReg = areaInfo.getLong("areareg.id");
                long areaInstId = areaInfo.getLong("areains");
                //如果不是加减分区 那么直接走下面。 加减区必须判断区字段是否被勾上
                if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                    DynamicObject plusminusconf = pluMinusConfMap.get(areaConfId);
                    boolean iscrossscore = plusminusconf != null && plusminusconf.getBoolean("iscrossscore");
                    if (!iscrossscore) {
                        continue;
                    }
                }
                // Indicators were grouped by area instance id in prepareIndData; an instance with
                // no indicators is skipped.
                List<DynamicObject> indicatorList = indicatorMap.get(areaInstId);
                DynamicObject[] indicatorDys = new DynamicObject[0];
                if (!CollectionUtils.isEmpty(indicatorList)) {
                    indicatorDys = indicatorList.toArray(new DynamicObject[0]);
                }
                //如果区下指标为空，那么遍历下一个
                if (ObjectUtils.isEmpty(indicatorDys)) {
                    continue;
                }
                for (DynamicObject indicatorDy : indicatorDys) {
                    //普通考评区中系统录入的指标不生成单点指标
                    if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)
                            && HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(),
                            indicatorDy.getString("evalmode"))) {
                        continue;
                    }
                    // Each new row links the person, activity, assessment period, organization and
                    // evaluation object to one indicator of one area instance, and starts with
                    // issetted false.
                    DynamicObject objCrossIndicator = new ObjCrossIndicatorEntityService().generateEmptyDynamicObject();
                    objCrossIndicator.set("createtime", date);
                    objCrossIndicator.set("modifytime", date);
                    objCrossIndicator.set("modifier", currUserId);
                    objCrossIndicator.set("creator", currUserId);
                    objCrossIndicator.set("person", evalObj.getLong("person.id"));
                    objCrossIndicator.set("activity", evalObj.getLong("activity.id"));
                    objCrossIndicator.set("assessyear", evalObj.getInt("assessyear"));
                    objCrossIndicator.set("assessperiod", evalObj.getString("assessperiod"));
                    objCrossIndicator.set("perforg", evalObj.getLong("perforg.id"));
                    objCrossIndicator.set("actevalobj", evalObj.getLong("id"));
                    // If no configuration names were found at all, areaname is left unset.
                    if (!ObjectUtils.isEmpty(confNameMap)) {
                        objCrossIndicator.set("areaname", confNameMap.get(areaConfId));
                    }
                    objCrossIndicator.set("indicator", indicatorDy.getLong("id"));
                    objCrossIndicator.set("area", areaInstId);
                    objCrossIndicator.set("areareg", areaReg);
                    objCrossIndicator.set("indctrname", indicatorDy.getString("indctrname"));
                    objCrossIndicator.set("issetted", false);
                    indicatorDyList.add(objCrossIndicator);
                }
            }
        }
        // The delete filter covers every object passed in, not only those that produced rows.
        List<Long> evalObjIds = Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("actevalobj", "in", evalObjIds);
        // 删除考评对象已有的单点指标后重新保存
        new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[]{qFilter});
        // Saving after the delete replaces the rows instead of adding to them; swapping the two
        // calls would remove the rows just saved. When nothing was generated, an empty array still
        // reaches save.
        new ObjCrossIndicatorEntityService().save(indicatorDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 过滤关联考核档案待考评对象
     *
     * @param joinInAssessObjectLists 关联考核档案待考评对象
     * @param activityDynObj          活动单
     * @return DynamicObject[]
     */
    public DynamicObject[] filterPerffileAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        // Keeps, in input order, the objects for which comparePerffilePeriod returns true, and
        // returns them as a new array.
        return Arrays.stream(joinInAssessObjectLists)
                .filter(joinInAssessObject -> comparePerffilePeriod(joinInAssessObject, activityDynObj))
                .toArray(DynamicObject[]::new);
    }

    private boolean comparePerffilePeriod(DynamicObject joinInAssessObject, DynamicObject activityDynObj) {
        return true;
    }

    /**
     * Fills the caller's four maps in place with batched queries, so saveObjCrossIndicator needs
     * no lookups per object. A first pass collects configuration ids and groups instance ids by
     * area registration. Indicators, configuration names and cross-score flags are then each
     * loaded once.
     */
    private void prepareIndData(DynamicObject[] evalObjs, Map<Long, DynamicObject> normalConfsMap, Map<Long, DynamicObject> pMConfsMap, Map<Long, DynamicObject> pluMinusConfMap, Map<Long, List<DynamicObject>> indicatorMap) {
        Set<Long> allConfIdSet = new HashSet<>(16);
        // Holds plus-minus configuration ids only; it drives the cross-score flag query.
        Set<Long> plusMinusAreaConfIds = new HashSet<>(16);
        //key--区注册id  value--区实例id列表
        Map<Long, List<Long>> areaInstIdsMap = new HashMap<>(16);
        //一次循环获取所有考评对象中所有的区id（普通、加减分）
        Arrays.stream(evalObjs)
                .forEach(evalObj -> {
                    DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
                    if (!ObjectUtils.isEmpty(areaEntry)) {
                        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo -> {
                            return AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))
                                    || AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"));
                        }).collect(Collectors.toList());
                        if (!ObjectUtils.isEmpty(areaList)) {
                            List<Long> confIds = areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
                            allConfIdSet.addAll(confIds);
                            //在area中遍历获取实例ID,如果已有相同key，那么追加值
                            for (DynamicObject areaInfo : areaList) {
                                long areaConfId = areaInfo.getLong("areaconf");
                                long areaReg = areaInfo.getLong("areareg.id");
                                long areaInstId = areaInfo.getLong("areains");
                                // Groups instance ids by area registration id, so indicators can
                                // be queried once per area type. The same instance id is appended
                                // again when several objects reference it.
                                if (null == areaInstIdsMap.get(areaReg)) {
                                    List<Long> areaInstIdList = new ArrayList<>();
                                    areaInstIdList.add(areaInstId);
                                    areaInstIdsMap.put(areaReg, areaInstIdList);
                                } else {
                                    List<Long> areaInstIdList = areaInstIdsMap.get(areaReg);
                                    areaInstIdList.add(areaInstId);
                                    areaInstIdsMap.put(areaReg, areaInstIdList);
                                }
                                if (AreaRegEnum.PLUS_MINUS_AREA.getAreaPkId().equals(areaReg)) {
                                    plusMinusAreaConfIds.add(areaConfId);
                                }
                            }
                        }
                    }
                });


        //区考评指标   key--区实例id  value--List<indicatorDys>
        List<DynamicObject> allIndicatorDyList = new ArrayList<>(10);
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        for (Map.Entry<Long, List<Long>> entry : areaInstIdsMap.entrySet()) {
            // The registration id is turned back into its AreaRegEnum, so the detail service
            // receives the area type together with that type's instance ids.
            DynamicObject[] indicatorDyns = actEvalObjDetailApplicationService.queryIndicatorByAreaIds(entry.getValue(), AreaRegEnum.get(entry.getKey()));
            allIndicatorDyList.addAll(Arrays.asList(indicatorDyns));
        }
        if (!ObjectUtils.isEmpty(allIndicatorDyList)) {
            // Indicators are grouped by their instanceid field, which saveObjCrossIndicator
            // matches against each area row's areains value.
            indicatorMap.putAll(allIndicatorDyList.stream().collect(Collectors.groupingBy(ind -> ind.getLong("instanceid"), Collectors.mapping(role -> role, Collectors.toList()))));
        }

        //一次性查询出普通考评区中所有区
        DynamicObject[] allNormalConfs = new NormalConfigEntityService().queryConfNameByPks(new ArrayList<>(allConfIdSet));
        // Both configuration lookups receive the full mixed set of normal and plus-minus
        // configuration ids, and their results are keyed by id into separate maps.
        if (!ObjectUtils.isEmpty(allNormalConfs)) {
            normalConfsMap.putAll(Arrays.stream(allNormalConfs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        //一次性查询出加减分区中所有区名称
        DynamicObject[] allPMConfs = new PlusMinusConfigEntityService().queryConfNameByPks(new ArrayList<>(allConfIdSet));
        if (!ObjectUtils.isEmpty(allPMConfs)) {
            pMConfsMap.putAll(Arrays.stream(allPMConfs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }
        //一次性查询出加减分区中所有区的单点打分配置
        DynamicObject[] pluMinusConfDyns = new DynamicObject[0];
        // The flag query runs only when some object has a plus-minus area. It selects only
        // iscrossscore, and the results are keyed by configuration id below.
        if (!CollectionUtils.isEmpty(plusMinusAreaConfIds)) {
            QFilter filter = new QFilter("id", "in", plusMinusAreaConfIds);
            pluMinusConfDyns = new HRBaseServiceHelper("epa_plusminusconf").query("iscrossscore", new QFilter[]{filter});
        }
        if (!ObjectUtils.isEmpty(pluMinusConfDyns)) {
            pluMinusConfMap.putAll(Arrays.stream(pluMinusConfDyns)
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v)));
        }

    }

    /**
     * 添加考核对象：生成区域实例、设置考核对象ID并保存，随后将考核活动状态改为执行中
     *
     * @param assessObjectDynObjArr 考核对象动态对象数组
     * @param activityDynObj      考核活动动态对象
     * @return 保存后的考核对象数组
     */
    public DynamicObject[] addEvaluationObjectsNoTX(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, AbstractTask task) {

        // The activity's workflow entries are reduced to a default workflow map before any area
        // instance is built, because that map is passed into area instance creation.
        DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
        Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);

        long assessFormId = activityDynObj.getLong("assessform.id");
        // An activity with no assessment form (id 0) skips the load, so area instance creation
        // receives a null form and must cope with it.
        DynamicObject assessFormDynObj = assessFormId == 0
                ? null
                : new AssessFormEntityService().loadSingle(assessFormId);

        // This list starts empty and is filled by the area instance step; only the objects added
        // there are given ids and saved.
        List<DynamicObject> needSaveEvaluationObjectList = new ArrayList<>(16);
        //传递区域实例并设置区域实例ID
        saveAreaInstanceAndSetAreaInstanceId(assessObjectDynObjArr,activityDynObj, defaultWorkFlow, needSaveEvaluationObjectList, assessFormDynObj);
        //设置考核对象ID后保存需要保存的考核对象
        setEvaluationObjectId(needSaveEvaluationObjectList);
        // The three steps run in a fixed order: area instances first, then object ids, then the
        // save. The cast assumes the save result is a DynamicObject array.
        DynamicObject[] evaluationObjectArr = (DynamicObject[]) saveEvaluationObject(needSaveEvaluationObjectList.toArray(new DynamicObject[0]));
        //修改考核活动状态为执行中
        activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
        // The activity is marked EXECUTING and saved only after the evaluation objects are saved,
        // so an exception in the earlier steps leaves the activity status unchanged.
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        assessActivityDomainService.saveActivity(new DynamicObject[]{activityDynObj});
        return evaluationObjectArr;
    }
    /**
     * 查询评估对象
     * @param pkId
     * @return
     */
    public DynamicObject queryActevalObj(Object pkId) {
        // Loads one evaluation object by primary key through the entity service.
        return new ActivityEvaluationObjectEntityService().queryOne(pkId);
    }
    /**
     * 批量查询评估对象
     * @param pkIds
     * @return
     */
    public DynamicObject[] queryActevalObjs(Object[] pkIds) {
        // Batch variant of the single lookup, loading all given keys in one call.
        return new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(pkIds);
    }

    /***
     * 批量更新评估考核对象工作流
     * @param request
     * @return
     */
    public boolean batchUpdateEvaluationObject(ReWriteEvalObjRequest request) {
        Map<Long, Long> map = null;
        // When every task failed, the method returns false before querying anything. This also
        // happens when both counts are 0.
        if (request.getTotalCount() == request.getFailureCount()) {
            return false;
        }
        // Maps each object id to its new process instance id. If two entries carry the same id, the
        // merge function keeps the later one.
        map = request.getReWriteEvalObjInfoList().stream().collect(Collectors.toMap(ReWriteEvalObjInfo1 -> ReWriteEvalObjInfo1.getEvalObjId(), ReWriteEvalObjInfo1 -> ReWriteEvalObjInfo1.getRuProcId(), (key1, key2) -> key2));

        // Only the two flow instance fields are selected, so only those fields are changed and
        // saved below.
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().query("evalflowins,formulateflowins", new QFilter[]{new QFilter("id", "in", map.keySet())});

        String workFlowType = request.getTaskType();
        Long ruProcId = null;
        for (DynamicObject activityEvaluationObject : dynamicObjects) {
            ruProcId = map.get(activityEvaluationObject.getLong("id"));
            // Task type "2" writes evalflowins and "1" writes formulateflowins. With any other
            // type, the rows are still saved but no field changes.
            if ("2".equals(workFlowType)) {
                activityEvaluationObject.set("evalflowins", ruProcId);
            }
            if ("1".equals(workFlowType)) {
                activityEvaluationObject.set("formulateflowins", ruProcId);
            }
        }

        Object[] result = new ActivityEvaluationObjectEntityService().save(dynamicObjects);
        // Reports success whenever the save returns at least one element.
        return result.length > 0 ? true : false;
    }
    /**
     * 根据评估对象批量查询人员姓名和工号
     *
     * @param ids 评估对象id 组
     * @return Map 集合
     */
    public Map<Long, String> getPersonNameAndNumberByIds(List<Long> ids) {
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().queryPersonByObjIds(ids);
        // Collectors.toMap throws IllegalStateException if the query returns the same id twice.
        // The value joins name and number with one space, for example "Li 1001". A null name
        // becomes the text "null" through string concatenation.
        return Arrays.asList(dynamicObjects).stream()
                .collect(Collectors.toMap(dyc -> dyc.getLong("id"),
                        dyc -> dyc.getString("person.name") + " " + dyc.getString("person.number")));
    }

    /**
     * Uses the same person query as the method above, but returns a separate map with "name" and
     * "number" keys for each object. If an id repeats, the later row overwrites the earlier one
     * instead of throwing.
     */
    public Map<Long, Map<String, String>> getPersonMapByIds(List<Long> ids) {
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().queryPersonByObjIds(ids);
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> personMap = new HashMap<>(16);
            personMap.put("name", dynamicObject.getString("person.name"));
            personMap.put("number", dynamicObject.getString("person.number"));
            resultMap.put(dynamicObject.getLong("id"), personMap);
        }
        return resultMap;
    }

    /**
     * 删除评估对象区域分录对应的区域指标
     *
     * @param evalObjArr 评估对象
     */
    public void deleteAreaIndicator(DynamicObject[] evalObjArr) {

        // Flattens the area entries of every passed object into one list, so a single call removes
        // indicators for all objects. An empty array passes an empty list.
        List<DynamicObject> areaEntry = Arrays.stream(evalObjArr)
                .flatMap(evalObj -> evalObj.getDynamicObjectCollection("areaentry").stream())
                .collect(Collectors.toList());

        new ActEvalObjDetailApplicationService().deleteAreaIndicator(areaEntry);

    }

    public DynamicObject getObjGenareaIns(Long id) {
        // Loads a general area instance by id.
        return new ObjGenAreaInsEntityService().loadSingle(id);
    }

    public DynamicObject getObjAddSubareaIns(Long id) {
        // Loads a plus/minus area instance by id.
        return new ObjAddSubAreaInsEntityService().loadSingle(id);
    }

    public DynamicObject getObjAttachareaIns(Long id) {
        // Loads an attachment area instance by id.
        return new ObjAttachAreaInsEntityService().loadSingle(id);
    }

    /**
     * 将通用指标领域中评估方式为系统录入的指标存入导入评分指标，并替换评估对象原有的导入评分指标
     *
     * @param evalObjs 评估对象
     */
    public void saveImportScoreInd(DynamicObject[] evalObjs) {
        // The current user and one Date are captured once, so every generated row shares the same
        // creator, modifier and timestamps.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        //区域指标实体
        List<DynamicObject> indicatorDyList = new ArrayList<>(10);
        // These four maps are filled by prepareIndData before the loop. Only normalConfsMap (area
        // config by id) and indicatorMap (indicators by area instance id) are read afterwards.
        Map<Long, DynamicObject> normalConfsMap = new HashMap<>(16);
        Map<Long, DynamicObject> pMConfsMap = new HashMap<>(16);
        Map<Long, DynamicObject> pluMinusConfMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> indicatorMap = new HashMap<>(16);

        //区域配置信息
        prepareIndData(evalObjs, normalConfsMap, pMConfsMap, pluMinusConfMap, indicatorMap);

        //获取上报指标实体
        for (DynamicObject evalObj : evalObjs) {
            // Objects without area entries produce no rows, but they are still in the delete
            // filter at the end, so their old rows are removed.
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            if (ObjectUtils.isEmpty(areaEntry)) {
                continue;
            }
            //过滤出通用指标领域
            List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))).collect(Collectors.toList());

            if (ObjectUtils.isEmpty(areaList)) {
                continue;
            }
            // Config ids missing from normalConfsMap are skipped, so confNameMap only holds
            // configs that prepareIndData loaded.
            List<Long> normalConfIds = areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
            List<DynamicObject> normalConfList = new ArrayList<>(10);
            for (Long confId : normalConfIds) {
                if (null != normalConfsMap.get(confId)) {
                    normalConfList.add(normalConfsMap.get(confId));
                }
            }
            DynamicObject[] normalConfs = normalConfList.toArray(new DynamicObject[0]);
            //领域配置ID与领域配置名称map
            Map<Long, ILocaleString> confNameMap = Arrays.stream(normalConfs).collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getLocaleString("areacustname")));
            for (DynamicObject areaInfo : areaList) {
                long areaConfId = areaInfo.getLong("areaconf");
                long areaInstId = areaInfo.getLong("areains");
                // Indicators are looked up by area instance id. An instance with no list, or with
                // an empty list, is skipped.
                List<DynamicObject> indicatorList = indicatorMap.get(areaInstId);
                DynamicObject[] indicatorDys = new DynamicObject[0];
                if (!CollectionUtils.isEmpty(indicatorList)) {
                    indicatorDys = indicatorList.toArray(new DynamicObject[0]);
                }
                if (ObjectUtils.isEmpty(indicatorDys)) {
                    continue;
                }

                for (DynamicObject indicatorDy : indicatorDys) {
                    // Only indicators whose evalmode equals the SYS_INPUT code become import score
                    // rows. Other modes add nothing.
                    if (HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(), indicatorDy.getString("evalmode"))) {
                        DynamicObject importScoreInd = new ObjImportScoreIndEntityService().generateEmptyDynamicObject();
                        importScoreInd.set("createtime", date);
                        importScoreInd.set("modifytime", date);
                        importScoreInd.set("modifier", currUserId);
                        importScoreInd.set("creator", currUserId);
                        // Person, activity, period, org and performance file number are copied
                        // from the evaluation object. The indicator supplies iecs, id and name.
                        importScoreInd.set("person", evalObj.getLong("person.id"));
                        importScoreInd.set("activity", evalObj.getLong("activity.id"));
                        importScoreInd.set("assessyear", evalObj.getInt("assessyear"));
                        importScoreInd.set("assessperiod", evalObj.getString("assessperiod"));
                        importScoreInd.set("perforg", evalObj.getLong("perforg.id"));
                        importScoreInd.set("actevalobj", evalObj.getLong("id"));
                        importScoreInd.set("iecs", indicatorDy.getLong("iecs"));
                        importScoreInd.set("affiliateadminorg", evalObj.get("affiliateadminorg"));
                        importScoreInd.set("area", areaInstId);
                        importScoreInd.set("area", areaInstId);
                        importScoreInd.set("indicator", indicatorDy.getLong("id"));
                        // The area name comes from the area's config id. If that config was not
                        // loaded, the lookup yields null.
                        if (!ObjectUtils.isEmpty(confNameMap)) {
                            importScoreInd.set("areaname", confNameMap.get(areaConfId));
                        }
                        importScoreInd.set("indicatorname", indicatorDy.getString("indctrname"));
                        importScoreInd.set("perffilenumber", evalObj.getString("perffile.number"));
                        indicatorDyList.add(importScoreInd);
                    }

                }

            }


        }
        // The delete covers every passed object id, not only objects that produced rows. The old
        // rows are therefore replaced by exactly the rows built above, which may be none.
        QFilter qFilter = new QFilter("actevalobj", "in", Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).toArray());
        new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[]{qFilter});
        // The delete runs before the save, so rows from an earlier run never sit alongside the new
        // ones for the same object.
        new ObjImportScoreIndEntityService().save(indicatorDyList.toArray(new DynamicObject[0]));

    }


    /**
     * 根据评估对象id批量查询评估对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjectIdList) {
        // Returns a map from evaluation object id to a row holding only the listed fields.
        Map<Long, DynamicObject> evalMap = Maps.newHashMapWithExpectedSize(16);
        QFilter idFilter = new QFilter("id", QCP.in, evalObjectIdList);
        // The query orders by modifytime descending, but rows go into a hash map keyed by id, so
        // that order is not kept in the result.
        DynamicObject[] dyArr = new ActivityEvaluationObjectEntityService().queryOriginalArray(
                "id"
                        + " , activity.id"
                        + " , evalflowins"
                        + " , evalfinishtype"
                        + " ,assessnode.id"
                        + ",nodestatus "
                , new QFilter[]{idFilter}, "modifytime desc");
        for (DynamicObject dy : dyArr) {
            evalMap.put(dy.getLong("id"), dy);
        }
        return evalMap;
    }

    public DynamicObject[] queryActEvalObjPerffile(List<Long> evalObjIds) {
        // Selects only the performance file's bill number and name for the given object ids.
        return new ActivityEvaluationObjectEntityService().query(
                "perffile.billno, perffile.name",
                new QFilter[]{new QFilter("id", QCP.in, evalObjIds)}
        );
    }

    /**
     *
     * 联动更新节点指标后，更新节点指标的流程节点为初始状态
     * @param evalObjArr 评估对象
     * */
    public void updateNodeIndiToUnify(DynamicObject[] evalObjArr){

        // Collects area entries from all passed objects so the indicators of every object are
        // reset in one pass.
        List<DynamicObject> areaEntry = Arrays.stream(evalObjArr)
                .flatMap(evalObj -> evalObj.getDynamicObjectCollection("areaentry").stream())
                .collect(Collectors.toList());
        //过滤掉自定义领域
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id")))
                .collect(Collectors.toList());

        // Returns early when only custom areas exist, because custom areas are never reset.
        if (ObjectUtils.isEmpty(areaList)) {return;}

        List<Long> normalAreaInstList = new ArrayList<>(10);
        List<Long> addSubAreaInstList = new ArrayList<>(10);
        List<Long> attachAreaInstList = new ArrayList<>(10);
        for (DynamicObject areaInfo : areaList) {
            Long areaRegId = areaInfo.getLong("areareg.id");
            Long areaInstId = areaInfo.getLong("areains");

            // Each area instance id goes into the list for its area type. Area types other than
            // these three are dropped.
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);

            if (areaRegEnum == AreaRegEnum.NORM_INDCTR_AREA) {
                normalAreaInstList.add(areaInstId);
            } else if(areaRegEnum == AreaRegEnum.PLUS_MINUS_AREA){
                addSubAreaInstList.add(areaInstId);
            } else if (areaRegEnum == AreaRegEnum.ATTACH_AREA) {
                attachAreaInstList.add(areaInstId);
            }
        }
        // Each query loads only the three flow fields, restricted to indicators whose flowrunode
        // is set and non-zero.
        DynamicObject[] genAreaInds = new ObjGenAreaIndicatorEntityService().query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(normalAreaInstList));
        DynamicObject[] addSubAreaInds = new ObjAddSubAreaIndicatorEntityService().query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(addSubAreaInstList));
        DynamicObject[] attachAreaInds = new ObjAttachAreaIndicatorEntityService().query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(attachAreaInstList));

        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // When the customer parameter RESET_WORKFLOW_NOTREPREINS is "1", the fields are not reset.
        // The indicators found are still passed to update, with their values unchanged.
        String resetParam = perfParamConfAppService.getPerfCustomerParamConfig("RESET_WORKFLOW_NOTREPREINS");
        if(!"1".equals(resetParam)) {
            setUnifyValue(genAreaInds);
            setUnifyValue(addSubAreaInds);
            setUnifyValue(attachAreaInds);
        }

        // An update runs only when its query found rows, so an area type with no matching
        // indicators causes no write.
        if(genAreaInds != null && genAreaInds.length >0) {
            new ObjGenAreaIndicatorEntityService().update(genAreaInds);
        }

        if(addSubAreaInds != null && addSubAreaInds.length >0) {
            new ObjAddSubAreaIndicatorEntityService().update(addSubAreaInds);
        }

        if(attachAreaInds != null && attachAreaInds.length >0) {
            new ObjAttachAreaIndicatorEntityService().update(attachAreaInds);
        }
    }

    private QFilter[] getNodeIndFilter(List<Long>  areaInstList) {
        // Matches indicators whose flowrunode is neither 0 nor null, within the given area
        // instance ids.
        QFilter qFilter = new QFilter("flowrunode", QCP.not_equals,0l)
                .and("flowrunode", QCP.is_notnull, null);

        return new QFilter[]{qFilter.and("instanceid", QCP.in, areaInstList)};
    }

    /**
     * Clears the flow node, flow task and added node index on each indicator in memory. The caller
     * writes the changes. A null array is ignored.
     */
    private void setUnifyValue(DynamicObject[] areaInds) {
        if(areaInds == null) {
            return;
        }

        for(DynamicObject areaInd : areaInds) {
            areaInd.set("flowrunode", 0L);
            areaInd.set("flowrutask", 0L);
            areaInd.set("addnodeindex", 0);
        }
    }



    /**
     *
     * 已完成的评估对象如果更新当前节点重新提交，需要回退到提交的这个节点
     * @param activityId 评估活动id
     *
     *
     */
    public void backCompletedEvalObjStatus(Long activityId )
    {

        //1.查询出活动对应的评估流程最新状态
        //2.查询出最新计绩工作流 点
        //3.对比两边流程点，如果修改后的流程点与修改前的流程点不一致
        //4.修改已完成的人员对象，按以下顺序处理：
        //	a.如果修改后的流程点比修改前的流程点多，将已完成的人员修改成评估中，节点修改为最后一个节点
        //	b.如果修改后的流程点比修改前的少，将最后一个节点为修改后流程点最后一个节点的人员状态改成已完成



        DynamicObject activityObj   = new AssessActivityApplicationService().queryOne(activityId);
        // The activity's time plan entries are the old node list, and the performance workflow
        // entries are the new one. The two are compared only by size.
        DynamicObject perfWorkFlowDy = new AssessActivityApplicationService().queryPerfWorkFlow(activityId);
        DynamicObjectCollection perfWorkflowEntryEntity = perfWorkFlowDy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection oldNodes  =  activityObj.getDynamicObjectCollection("timeplanentry");

        // If either list is empty, nothing changes.
        if (!CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) || !CollectionUtils.isNotEmpty(oldNodes)){
            return;
        }

        // New nodes are only the entries marked isshow, sorted by seq, so hidden entries do not
        // count toward the size comparison.
        List<DynamicObject> newNodes   =   perfWorkflowEntryEntity.stream()
                .filter(obj -> obj.getBoolean("isshow"))
                .sorted(Comparator.comparing(obj->obj.getInt("seq")))
                .collect(Collectors.toList());


        //最大seq对应的节点
        DynamicObject oldMaxSeqNode = oldNodes.stream().max(Comparator.comparing(obj->obj.getInt("seq"))).orElseGet(()->(DynamicObject) oldNodes.get(oldNodes.size()-1)) ;

        //4、	如果修改后的流程点比修改前的流程点多，将已完成的评估对象修改成评估中，节点修改为最后一个节点
        if(newNodes.size() >  oldNodes.size())
        {
            // The reopened objects point at the "activity" sub-object of the old entry with the
            // largest seq. For example, with 3 old nodes and 4 visible new ones, completed objects
            // go back to that entry with nodeindex 3.
            long oldMaxNodeId = oldMaxSeqNode.getDynamicObject("activity").getLong("id");

            // Selects objects of this activity whose assessstaus is COMPLETED.
            QFilter assessstatusFilter=new QFilter("assessstaus","=", AssessStausEnum.COMPLETED.getStatus());//已完成状态
            QFilter activityFilter=new QFilter("activity","=", activityId);

            DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id,assessstaus,assessnode,nodeindex,nodestatus,completetime",new QFilter[]{assessstatusFilter,activityFilter});
            for (DynamicObject evalObj :evalObjs)
            {
                // Each object becomes HAVE_IN_HAND with node status "30", and its completion time
                // is cleared.
                evalObj.set("assessstaus",AssessStausEnum.HAVE_IN_HAND.getStatus());///进行中状态
                evalObj.set("assessnode",oldMaxNodeId);///节点
                evalObj.set("nodeindex",oldNodes.size());///节点
                evalObj.set("nodestatus","30");///节点状态
                evalObj.set("completetime",null);///完成时间
            }
            new ActivityEvaluationObjectEntityService().save(evalObjs);

        }

        //5、	如果修改后的流程点比修改前的少，
        //将最后一个节点为修改后流程点最后一个节点的人员状态改成已完成
        if(newNodes.size() <  oldNodes.size())
        {
            QFilter assessstatusFilter=new QFilter("nodestatus","=", AssessStausEnum.COMPLETED.getStatus());//节点状态->已完成
            // Uses the node of the last visible new entry (highest seq). The size check above
            // guarantees newNodes is shorter than oldNodes, but it does not guarantee that
            // newNodes is non-empty.
            QFilter assessnodeFilter = new QFilter("assessnode","=",newNodes.get(newNodes.size()-1).getDynamicObject("node").getLong("id"));//当前节点
            QFilter activityFilter=new QFilter("activity","=", activityId);

            // All three filters must match: the node status value, the node taken from the last
            // new entry, and the activity.
            DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id,assessstaus,assessnode,nodeindex,nodestatus,completetime",new QFilter[]{assessstatusFilter,assessnodeFilter,activityFilter});
            for (DynamicObject evalObj :evalObjs)
            {
                // Matched objects are set to COMPLETED, and their node, index, node status and
                // completion time are cleared.
                evalObj.set("assessstaus",AssessStausEnum.COMPLETED.getStatus());//已完成状态
                evalObj.set("assessnode",0);///节点清空
                evalObj.set("nodeindex",0);///节点清空
                evalObj.set("nodestatus","");///节点状态清空
                evalObj.set("completetime",null);///完成时间清空
            }
            new ActivityEvaluationObjectEntityService().save(evalObjs);
        }


    }


    /**
     * 判断是否要更改评估小数点精度
     */
    private boolean changeNumAccuracy(DynamicObject copyFromAssessFormDy, DynamicObject copyToAssessFormDy) {

        String fromNumAccuracy = copyFromAssessFormDy.getString("numaccuracy");
        String toNumAccuracy = copyToAssessFormDy.getString("numaccuracy");
        return HRStringUtils.isNotEmpty(fromNumAccuracy) && HRStringUtils.isNotEmpty(toNumAccuracy)
                && Integer.parseInt(toNumAccuracy) < Integer.parseInt(fromNumAccuracy);
    }

    /**
     * 指标领域复制以及校验是否可复制
     *
     * @param copyHisIndicatorTaskBo
     */
    public CopyHisIndicatorTaskVo copyIndicatorArea(CopyHisIndicatorTaskBo copyHisIndicatorTaskBo) {
        //错误原因
        List<Map<String, Object>> errorReason = new ArrayList<>(16);
        // Objects receiving the copy; the perffile, activity, person and areaentry properties are
        // read from each one below.
        DynamicObject[] copyToDynamicObjects = copyHisIndicatorTaskBo.getCopyToDynamicObjects();
        // Keyed by perffile id, so a target object and its historical source are paired through
        // the same performance file, not through the object id.
        Map<Long, DynamicObject> copyFromDycMaps = copyHisIndicatorTaskBo.getCopyFromDycMaps();
        // Keyed by activity id; an empty map, or no entry for the target's activity, fails that
        // object before any area is touched.
        Map<Long, DynamicObject> toActivityAssessFromMaps = copyHisIndicatorTaskBo.getToActivityAssessFromMaps();
        // Per perffile id, the source object's areas keyed by area name; target areas find their
        // counterparts through this name.
        Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap = copyHisIndicatorTaskBo.getCopyFromObjAreaMap();
        // Target areas keyed by the same names, used only to fetch the target area configuration.
        Map<String, AreaNameMappingBo> copyToAreaMap = copyHisIndicatorTaskBo.getCopyToAreaMap();
        // Maps an area configuration id (the areaconf value of an area entry) to its area name,
        // linking target entries to the name-keyed maps.
        Map<Long, String> copyToAreaRegIdMap = copyHisIndicatorTaskBo.getCopyToAreaRegIdMap();
        //成功对象的id列表
        List<Long> successObjList = copyHisIndicatorTaskBo.getSuccessObjList();
        // Each message is prefixed with person name and number; errorReason carries the same
        // failures split into name, number and reason keys.
        List<String> msgList = new ArrayList<>(16);
        //成功集合
        Set<Long> successObjSet = new HashSet<>(16);
        //半成功对象集合
        Set<Long> haveFailObjSet = new HashSet<>(16);
        //待复制的考核活动评估表单
        DynamicObject copyFromAssessFormDy = copyHisIndicatorTaskBo.getCopyFromAssessFormDy();
        // Source and target forms are shared by every object, so if either is empty every object
        // fails with the same message.
        DynamicObject copyToAssessFormDy = copyHisIndicatorTaskBo.getCopyToAssessFormDy();
        //遍历复制对象，复制历史活动评估数据
        for (DynamicObject copyToDynamicObject : copyToDynamicObjects) {
            // The perffile id is the key into both copyFromDycMaps and copyFromObjAreaMap.
            Long perffileId = copyToDynamicObject.getLong("perffile.id");
            //复制来源的历史对象
            DynamicObject copyFromDynamicObject = copyFromDycMaps.get(copyToDynamicObject.getLong("perffile.id"));
            // Guard clause: an object cannot be processed without a form configuration for its
            // activity and both assessment forms.
            if (HRObjectUtils.isEmpty(toActivityAssessFromMaps)
                    || HRObjectUtils.isEmpty(toActivityAssessFromMaps.get(copyToDynamicObject.getLong("activity.id")))
                    || HRObjectUtils.isEmpty(copyFromAssessFormDy)
                    || HRObjectUtils.isEmpty(copyToAssessFormDy)) {
                String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_17", "opmc-epa-business",
                        new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number")});
                msgList.add(msg);
                // The id goes only into the partial-failure set; because it never reaches
                // successObjSet, it appears in neither returned list unless the caller's
                // successObjList already held it.
                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_70", "opmc-epa-business", new Object[0]));
                errorReason.add(error);
                // Skips every area of this object.
                continue;
            }
            //校验是否调整数字精度
            boolean changeNumAccuracy = changeNumAccuracy(copyFromAssessFormDy, copyToAssessFormDy);
            //复制指标领域map
            Map<String, AreaNameMappingBo> copyFromAreaMap = copyFromObjAreaMap.get(perffileId);
            // Either the source object or its area map being empty means the person was not found
            // in the historical activity, so the whole object is skipped.
            if (HRObjectUtils.isEmpty(copyFromDynamicObject) || HRObjectUtils.isEmpty(copyFromAreaMap)) {
                String msg = ResManager.loadKDString("{0}（{1}）：所选历史考核活动未找到当前制定对象。", "ActivityEvaluationObjectDomainService_18", "opmc-epa-business",
                        new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number")});
                msgList.add(msg);
                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_78", "opmc-epa-business", new Object[0]));
                errorReason.add(error);
                continue;
            }
            //遍历指标区域
            DynamicObjectCollection copyToAreas = copyToDynamicObject.getDynamicObjectCollection("areaentry");
            // Areas are handled independently: a failure in one marks the object partly failed
            // while other areas still copy, so one id can end up in both sets.
            for (DynamicObject copyToArea : copyToAreas) {
                // The area type id is compared with the source area's type and then used to look
                // up the assignment page id.
                Long areaRegId = copyToArea.getLong("areareg.id");
                //指定区域的名称
                Long confId = copyToArea.getLong("areaconf");
                // A confId with no name in the map gives a null name, which is then looked up as
                // it is.
                String areaName = copyToAreaRegIdMap.get(confId);
                //若未找到区域名称，则该区域名称不存在，输出日志，不复制；
                AreaNameMappingBo fromAreaNameMappingBo;
                //若存在，则存在同名称的区域，再进行其他比较；若原活动类型与现活动类型不同，输出日志，不复制；
                if (copyFromAreaMap.get(areaName) == null) {
                    // No source area with this name: record the failure and skip only this area.
                    String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象评估表单区域“{2}”的类型与历史考核活动评估表单区域的“名称”不一致，不支持复制。", "ActivityEvaluationObjectDomainService_45", "opmc-epa-business",
                            new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName});
                    msgList.add(msg);
                    Map<String, Object> error = new HashMap<>(16);
                    error.put("name", copyToDynamicObject.getString("person.name"));
                    error.put("number", copyToDynamicObject.getString("person.number"));
                    error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域名称“{0}”与历史考核活动评估表单区域名称不一致，不支持复制。", "ActivityEvaluationObjectDomainService_72", "opmc-epa-business", new Object[]{areaName}));
                    errorReason.add(error);
                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                    continue;
                } else {
                    fromAreaNameMappingBo = copyFromAreaMap.get(areaName);
                    // Same name but a different type is rejected because the type decides which
                    // instance entity and fields apply; for example, target type 1 against source
                    // type 2 skips the area.
                    if (!HRObjectUtils.equals(areaRegId, Long.valueOf(fromAreaNameMappingBo.getAreaEntry().getLong("areareg.id")))) {
                        String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象评估表单区域“{2}”的类型与历史考核活动评估表单区域的类型不一致，不支持复制。", "ActivityEvaluationObjectDomainService_46", "opmc-epa-business",
                                new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName});
                        msgList.add(msg);
                        Map<String, Object> error = new HashMap<>(16);
                        error.put("name", copyToDynamicObject.getString("person.name"));
                        error.put("number", copyToDynamicObject.getString("person.number"));
                        error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域“{0}”的类型与历史考核活动评估表单区域的类型不一致，不支持复制。", "ActivityEvaluationObjectDomainService_74", "opmc-epa-business", new Object[]{areaName}));
                        errorReason.add(error);
                        haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                        continue;
                    }
                }
                //目标区域
                AreaNameMappingBo toAreaNameMappingBo = copyToAreaMap.get(areaName);
                //若名称和类型都一致，则校验是否满足条件可复制
                DynamicObject fromArea = fromAreaNameMappingBo.getAreaEntry();
                //根据区域类型查询页面id
                String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                DynamicObject fromAreaConfig = fromAreaNameMappingBo.getAreaConfig();
                DynamicObject toAreaConfig = toAreaNameMappingBo.getAreaConfig();
                // Both configurations are logged in serialized form so that mismatches found by
                // the checks below can be traced.
                LOG.info("=============fromAreaConfig:{}==============", DynamicObjectUtil.serializeToMap(fromAreaConfig));
                LOG.info("===============toAreaConfig:{}===============", DynamicObjectUtil.serializeToMap(toAreaConfig));
                //校验标示
                boolean checkFlag = true;
                // Only the four listed page ids are handled; any other type falls to default and
                // leaves the area untouched, with no success or failure recorded.
                switch (formId) {
                    // General area: checkGenArea compares the two configurations and records its
                    // own messages; a false result stops the copy.
                    case "epa_genareains_assign":
                        //比较源区域配置是否一致
                        //若源区域配置不一致，则不可复制
                        checkFlag = checkGenArea(errorReason, msgList, copyToDynamicObject, copyToAssessFormDy, copyFromAssessFormDy, areaName, fromAreaConfig, toAreaConfig);
                        //加载历史区域实例
                        DynamicObject copyFromGenAreaObj = new ObjGenAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                        // Entry rows are checked only after the configuration check passes; a true
                        // result from checkIndicatorAreaData is treated as a mismatch, hence the
                        // negation.
                        if (checkFlag) {
                            DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                            checkFlag = !checkIndicatorAreaData(errorReason, msgList, copyToDynamicObject, areaName, fromEntryEntity);
                        }
                        if (checkFlag) {
                            //子指标项若存在不一致的项，则不可复制
                            //子指标项均一致，则可复制
                            //取新建区域的区域实例并赋值，子指标项的entryEntity复制源区域的指标项的entryEntity的部分属性；保存；
                            DynamicObject copyToAreaObj = new ObjGenAreaInsEntityService().loadSingle(copyToArea.getLong("areains"));
                            // The area-level weight and score bounds are passed through
                            // getChangeNum with the target form and this object's precision flag
                            // before being set on the target.
                            DynamicObject copyFromAreaObj = new ObjGenAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                            copyToAreaObj.set("areaweight", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areaweight")));
                            copyToAreaObj.set("areascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areascore")));
                            copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                            copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));
                            //指标项部分属性赋值
                            DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                            // Rows come from the instance loaded for the check, so the rows copied
                            // are the same rows that were validated.
                            DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                            // Existing target rows are discarded, so the target ends up with
                            // exactly the source rows in source order.
                            toEntryEntity.clear();
                            int index = 0;
                            for (DynamicObject dynamicObject : fromEntryEntity) {
                                DynamicObject addNew = toEntryEntity.addNew();
                                // seq restarts at 0 and rises by one per row: three source rows
                                // get 0, 1 and 2.
                                addNew.set("seq", index);
                                index++;
                                //指标项可配置项赋值
                                DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                // setIndicatorEntryField is called once per row of the target area
                                // configuration's entryentity, for every copied row.
                                for (DynamicObject config : configEntryEntity) {
                                    setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                }
                                //实得权重=权重
                                addNew.set("realweight", addNew.get("weight"));
                                //是否可编辑
                                addNew.set("iseditable", dynamicObject.get("iseditable"));
                                // With reversepoints set and NORMAL adjust type, the row bounds
                                // come unscaled from the target config's lowerscore/upperscore;
                                // otherwise they come from the source row through getChangeNum.
                                // Without reversepoints the bounds are not set here.
                                if (toAreaConfig.getBoolean("reversepoints")) {
                                    //调整类型为常规时取目标区域配置的区间，否则取历史复制对象的区间
                                    if (HRStringUtils.equals(toAreaConfig.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                                        addNew.set("minevalscore", toAreaConfig.getBigDecimal("lowerscore"));
                                        addNew.set("maxevalscore", toAreaConfig.getBigDecimal("upperscore"));
                                    } else {
                                        addNew.set("minevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("minevalscore")));
                                        addNew.set("maxevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("maxevalscore")));
                                    }
                                }
                            }
                            // Each area is saved on its own, so earlier areas of an object stay
                            // saved even if a later area fails.
                            new ObjGenAreaInsEntityService().saveOne(copyToAreaObj);
                            successObjSet.add(copyToDynamicObject.getLong("id"));
                        } else {
                            // Reached when either the configuration or the row check failed; the
                            // failure message was already recorded by the check.
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                        }
                        break;
                    // Add/subtract area: pluslimit, minuslimit, ispartin and iscrossscore must all
                    // be equal; for example a pluslimit of 10 against 20 blocks the copy.
                    case "epa_addsubareains_assign":
                        //比较源区域配置是否一致
                        if (!HRObjectUtils.equals(fromAreaConfig.get("pluslimit"), toAreaConfig.get("pluslimit")) || !HRObjectUtils.equals(fromAreaConfig.get("minuslimit"), toAreaConfig.get("minuslimit"))
                                || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) || !HRObjectUtils.equals(fromAreaConfig.get("iscrossscore"), toAreaConfig.get("iscrossscore"))) {
                            String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                                    new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName});
                            msgList.add(msg);
                            Map<String, Object> error = new HashMap<>(16);
                            error.put("name", copyToDynamicObject.getString("person.name"));
                            error.put("number", copyToDynamicObject.getString("person.number"));
                            error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_75", "opmc-epa-business", new Object[]{areaName}));
                            errorReason.add(error);
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            checkFlag = false;
                        }
                        // Only when all four settings match are the instances loaded and the rows
                        // compared.
                        if (checkFlag) {
                            //若源区域配置与目标区域配置一致，则比较子指标项
                            DynamicObject copyToAreaObj = new ObjAddSubAreaInsEntityService().loadSingle(copyToArea.getLong("areains"));
                            DynamicObject copyFromAreaObj = new ObjAddSubAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                            //区域得分上下限
                            copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                            copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));
                            //指标项部分属性赋值
                            DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                            DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                            // Rows are checked after both instances are loaded; on a mismatch the
                            // break leaves only the switch, so later areas of the object still
                            // run.
                            if (checkIndicatorAreaData(errorReason, msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                //子指标项若存在不一致的项，则不可复制
                                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                break;
                            }
                            // Target rows are rebuilt from the source in source order, with the
                            // same seq numbering from 0 as the general area.
                            toEntryEntity.clear();
                            int index = 0;
                            for (DynamicObject dynamicObject : fromEntryEntity) {
                                DynamicObject addNew = toEntryEntity.addNew();
                                addNew.set("seq", index);
                                index++;
                                //指标项可配置项赋值
                                DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                for (DynamicObject config : configEntryEntity) {
                                    setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                }
                                // Unlike the general area, no realweight or evaluation score
                                // bounds are set for these rows.
                                addNew.set("iseditable", dynamicObject.get("iseditable"));
                            }
                            // Saved through the add/subtract entity service, the same service the
                            // instances were loaded from.
                            new ObjAddSubAreaInsEntityService().saveOne(copyToAreaObj);
                            successObjSet.add(copyToDynamicObject.getLong("id"));
                        } else {
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                        }
                        break;
                    // Attachment area: there is no configuration comparison, only the row check.
                    case "epa_attachareains_assign":
                        //比较子指标项
                        DynamicObject copyToAreaObj = new ObjAttachAreaInsEntityService().loadSingle(copyToArea.getLong("areains"));
                        DynamicObject copyFromAreaObj = new ObjAttachAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                        //指标项部分属性赋值
                        DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                        DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                        // A true result is treated as a row mismatch, as in the other branches.
                        if (checkIndicatorAreaData(errorReason, msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                            //子指标项若存在不一致的项，则不可复制
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            break;
                        }
                        // Target rows are cleared and rebuilt from the source rows, numbered from
                        // 0.
                        toEntryEntity.clear();
                        int index = 0;
                        for (DynamicObject dynamicObject : fromEntryEntity) {
                            DynamicObject addNew = toEntryEntity.addNew();
                            addNew.set("seq", index);
                            index++;
                            //指标项可配置项赋值
                            DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                            for (DynamicObject config : configEntryEntity) {
                                setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                            }
                        }
                        // Success is recorded once the save returns, just as in the general and
                        // add/subtract branches.
                        new ObjAttachAreaInsEntityService().saveOne(copyToAreaObj);
                        successObjSet.add(copyToDynamicObject.getLong("id"));
                        break;
                    // Custom area: no checks at all; the listed fields are copied wholesale and
                    // the area always counts as a success.
                    case "epa_objcustomarea":
                        //直接复制自定义区域数据
                        copyToAreaObj = new ObjCustomAreaEntityService().loadSingle(copyToArea.getLong("areains"));
                        //复制数据
                        copyFromAreaObj = new ObjCustomAreaEntityService().loadSingle(fromArea.getLong("areains"));
                        for (String field : CUSTOM_AREA_FIELDS) {
                            // Each value is moved with a plain get and set, so whatever the source
                            // holds, null included, overwrites the target.
                            copyToAreaObj.set(field, copyFromAreaObj.get(field));
                        }
                        for (String field : CUSTOM_AREA_ATTACHMENT_FIELDS) {
                            DynamicObjectCollection attachColl = copyFromAreaObj.getDynamicObjectCollection(field);
                            DynamicObjectType objectType = attachColl.getDynamicObjectType();
                            // The new collection is created with the target instance as its
                            // parent, and each non-null source row is copied into a new
                            // DynamicObject of the same type, so target rows are distinct objects.
                            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, copyToAreaObj);
                            if (attachColl != null) {
                                for (DynamicObject attach : attachColl) {
                                    if (attach == null) {
                                        continue;
                                    }
                                    DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
                                    DynamicObjectUtils.copy(attach, copedDy);
                                    collection.add(copedDy);
                                }
                            }
                            // If the source gives no rows, the target keeps its existing
                            // attachments instead of being emptied.
                            if (!collection.isEmpty()) {
                                copyToAreaObj.set(field, collection);
                            }
                        }
                        // The target custom-area instance is saved once all fields and attachment
                        // collections are set.
                        new ObjCustomAreaEntityService().saveOne(copyToAreaObj);
                        successObjSet.add(copyToDynamicObject.getLong("id"));
                        break;
                    default:
                        break;
                }
            }
        }
        // The caller's list is changed in place: ids from this run are appended to whatever it
        // already held, and that combined list is what deleteGroup receives and what is split
        // below.
        successObjList.addAll(successObjSet);
        // Called with all successful ids, before they are split into full and partial success.
        deleteGroup(successObjList);
        List<Long> success = new ArrayList<>(16);
        List<Long> halfSuccess = new ArrayList<>(16);
        //遍历成功的对象，若不存在于半成功的对象，则添加到成功列表，否则为半成功列表
        for (Long aLong : successObjList) {
            if (haveFailObjSet.contains(aLong)) {
                halfSuccess.add(aLong);
            } else {
                success.add(aLong);
            }
        }
        // The returned object carries the two id lists together with every message and error map
        // collected across all objects.
        return new CopyHisIndicatorTaskVo(success, halfSuccess, msgList, errorReason);
    }

    /**
     * Detaches the given evaluation objects from their indicator group. A null or empty list does
     * nothing, so no load or save runs.
     */
    private void deleteGroup(List<Long> objIds) {
        if(objIds != null && !objIds.isEmpty()){
            DynamicObject[] evalDynamicObject = this.loadDynamicObjectArray(objIds.toArray(new Long[0]));
            // Runs on the freshly loaded objects while indigroup is still set on them, with the
            // false flag passed through unchanged.
            this.deletePreinstallIndicator(evalDynamicObject, false);
            for (DynamicObject dynamicObject : evalDynamicObject) {
                // Here 0L, not null, is the value written to mark an object as having no group.
                dynamicObject.set("indigroup", 0L);
            }
            // Saves the whole array once, after every object has been changed in memory.
            this.saveEvaluationObject(evalDynamicObject);
        }
    }

    /**
     * Copies one indicator field, named by the config's areafield.number, from the source entry to
     * the new entry. When changeNumAccuracy is set, Decimal fields are rescaled to the target
     * form's precision and stored as a plain string. All other values are copied as they are.
     */
    private void setIndicatorEntryField(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject dynamicObject, DynamicObject addNew, DynamicObject config) {
        String number = config.getString("areafield.number");
        String propType = config.getString("areafield.proptype");
        // Skips fields the new entry's type does not define, so a config naming a field missing
        // from the target silently copies nothing.
        if (!addNew.getDynamicObjectType().getProperties().containsKey(number)) {
            return;
        }
        // Both conditions must hold. Non-decimal fields, and copies without a precision change,
        // take the raw-value branch.
        if (FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");

            BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
            // numaccuracy must parse as an integer, or parseInt throws NumberFormatException.
            // Example: 1200.00 with accuracy 2 stays 1200.00, stripTrailingZeros turns it into
            // 1.2E+3, and toPlainString gives back "1200" rather than exponent form.
            String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
            addNew.set(number, score);
        } else {
            // Copies the stored value itself, with no rescaling.
            addNew.set(number,dynamicObject.get(number));
        }
    }

    /**
     * Does the same rescaling as the decimal branch of setIndicatorEntryField, but returns a
     * BigDecimal instead of a string.
     */
    private BigDecimal getChangeNum(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, BigDecimal data) {
        // A null value is returned unchanged even when changeNumAccuracy is true.
        if (changeNumAccuracy && data != null) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");
            // Example: 2.500 with accuracy 2 becomes 2.50 and then 2.5. By contrast, 100 becomes
            // 100.00 and then 1E+2 with scale -2, since no toPlainString is applied here.
            return data.setScale((Integer.parseInt(numAccuracy)), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
        } else {
            return data;
        }
    }

    /**
     * Returns true when the source area has no indicators, which means an error was recorded. This
     * is the opposite sense to checkGenArea, where true means the check passed.
     */
    private boolean checkIndicatorAreaData(List<Map<String, Object>> errorReason, List<String> msgList, DynamicObject copyToDynamicObject, String areaName, DynamicObjectCollection fromEntryEntity) {
        // Any non-empty entry collection passes without touching either error list.
        if (fromEntryEntity != null && !fromEntryEntity.isEmpty()) {
            return false;
        }
        String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象评估表单区域“{2}”没有指标，不支持复制。", "ActivityEvaluationObjectDomainService_48", "opmc-epa-business", new Object[]{
                copyToDynamicObject.getString("person.name"),
                copyToDynamicObject.getString("person.number"),
                areaName
        });
        // The same person name and number go into both the message and the error map, so the two
        // lists stay one-to-one.
        msgList.add(msg);
        Map<String, Object> error = new HashMap<>(16);
        error.put("name", copyToDynamicObject.getString("person.name"));
        error.put("number", copyToDynamicObject.getString("person.number"));
        error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”不存在指标，不支持复制。", "ActivityEvaluationObjectDomainService_77", "opmc-epa-business", new Object[]{
                areaName
        }));
        // Exactly one error map is added per call that fails, matching the single message added
        // above.
        errorReason.add(error);
        return true;
    }

    /**
     * 考核区域配置校验
     */
    private boolean checkGenArea(List<Map<String, Object>> errorReason, List<String> msgList, DynamicObject copyToDynamicObject, DynamicObject toActivityAssessFrom, DynamicObject fromActivityAssessFrom, String areaName, DynamicObject fromAreaConfig, DynamicObject toAreaConfig) {
        // Returns true only when every compared setting matches. It stops at the first mismatch,
        // so one call adds at most one message and one error map.
        boolean checkFlag = true;
        // 考核方式
        String scoreCalcWayStr = toActivityAssessFrom.getString("scorecalcway");
        String fromScoreCalcWayStr = fromActivityAssessFrom.getString("scorecalcway");
        // The calculation methods must match first. Every later comparison assumes both forms
        // share the target's method, which is why only the target's value is parsed below.
        if (!HRStringUtils.equals(scoreCalcWayStr, fromScoreCalcWayStr)) {
            checkFlag = false;
            String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                    copyToDynamicObject.getString("person.name"),
                    copyToDynamicObject.getString("person.number"),
                    areaName
            });
            msgList.add(msg);
            Map<String, Object> error = new HashMap<>(16);
            error.put("name", copyToDynamicObject.getString("person.name"));
            error.put("number", copyToDynamicObject.getString("person.number"));
            error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                    areaName
            }));
            errorReason.add(error);
            return checkFlag;
        }
        // Calculation methods other than SUM, WEIGHT or AVG_WEIGHT skip all area comparisons and
        // fall through to return true.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        // 累加
        if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
            // 配置不一致
            if ((!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("areascore"), toAreaConfig.get("areascore")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))) {
                // Reached when any of the five summed-mode settings differ, including areascore,
                // which the weighted modes do not compare.
                checkFlag = false;
                String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                        copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"),
                        areaName
                });
                msgList.add(msg);
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                        areaName
                }));
                errorReason.add(error);
                return checkFlag;
            }
            // 需要调整分
            boolean isReversePoints = fromAreaConfig.getBoolean("reversepoints");
            // The adjustment settings (adjusttype, upperscore, lowerscore) are compared only when
            // the source area has reversepoints on. Otherwise, differences in them are ignored.
            if (checkFlag && isReversePoints) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))
                ) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                            copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"),
                            areaName});
                    msgList.add(msg);
                    Map<String, Object> error = new HashMap<>(16);
                    error.put("name", copyToDynamicObject.getString("person.name"));
                    error.put("number", copyToDynamicObject.getString("person.number"));
                    error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_75", "opmc-epa-business", new Object[]{
                            areaName
                    }));
                    errorReason.add(error);
                    return checkFlag;
                }
            }
        } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT) || HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.AVG_WEIGHT)) {// 权重 || 平均加权平均
            // The weighted and average-weighted modes share one rule set, in which weight and
            // scoresystem.id take the place of areascore.
            if ((!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("weight"), toAreaConfig.get("weight")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("scoresystem.id"), toAreaConfig.get("scoresystem.id")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))
            ) {
                checkFlag = false;
                String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                        copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"),
                        areaName
                });
                msgList.add(msg);
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                        areaName
                }));
                errorReason.add(error);
                return checkFlag;
            }
            // 需要调整分
            boolean isReversePoints = fromAreaConfig.getBoolean("reversepoints");
            // Runs the same adjustment comparison as the summed branch, and only when the source
            // area has reversepoints on.
            if (checkFlag && isReversePoints) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))
                ) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                            copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"),
                            areaName
                    });
                    msgList.add(msg);
                    Map<String, Object> error = new HashMap<>(16);
                    error.put("name", copyToDynamicObject.getString("person.name"));
                    error.put("number", copyToDynamicObject.getString("person.number"));
                    error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                            areaName
                    }));
                    errorReason.add(error);
                    return checkFlag;
                }
            }
        }
        // Reached only when no mismatch was found, so checkFlag is still true here.
        return checkFlag;
    }

    /**
     * 启动制定流程
     *
     * @param evalObjectIds 评估对象id
     * @param nodeIndex 节点下标
     * @return 结果集
     */
    public ResponseResult startFormulateFlow(List<Long> evalObjectIds, int nodeIndex) {
        // An empty or null id list fails at once, before anything is queried or any status is
        // touched; the failure still carries code 200, as the later failures do.
        if (ObjectUtils.isEmpty(evalObjectIds)) {
            return ResponseResult.fail(
                200,
                ResManager.loadKDString(
                    "要启动的评估对象ID[evalObjectIds]为必填项", "ActivityEvaluationObjectDomainService_65",
                    "opmc-epa-business"));
        }
        // 查询评估对象信息
        DynamicObject[] evalObjs = queryEvaluationObjectById(evalObjectIds);
        // The first object's activity decides the execute scheme, and so the workflow and setting
        // mode, for the whole batch, so every id passed in is expected to belong to the same
        // activity.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(
            activityDy.getLong("executescheme.id"));
        // 查询流程定配置的处理人设置方式
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(
            executeScheme.getLong("perfworkflow.id"),
            "1");
        // Keyed by evaluation object id with a readable reason as value; validateBeforeStart and
        // the start loop below both write into it, and it is returned on success as well as
        // failure, so callers see per-object problems even when others started.
        Map<Long, String> resultMap = new HashMap<>(16);
        // 校验数据合法性
        Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(
            evalObjs, resultMap);
        // Only item1 is used because validateBeforeStart always returns an empty string as item2.
        List<DynamicObject> evalObjPassList = checkResult.item1;
        // When every object was rejected, the method returns before the start status is changed,
        // so no object is left flagged "20".
        if (ObjectUtils.isEmpty(evalObjPassList)) {
            return ResponseResult.fail(200, resultMap);
        }

        // 更新评估对象启动状态
        updateEvalObjStartStatus(evalObjectIds, "20");

        // One timestamp and one operator id are shared by every object updated and every record
        // written in this call.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // A single batch number ties all process starts in this call together; it is reused below
        // to send one merged handler message instead of one per object.
        String batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.INDICATOR_START);
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        // evalObjPassList holds the same DynamicObject instances as evalObjs, so updateEvalObj
        // changes the elements of the array that is saved after the loop.
        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            FlowRuResultBo flowRuResultBo = this.startProcess(evalObj, settingMode, batchNo);
            // A null result is the only start failure detected here; the object gets a reason, and
            // no update or process record is made for it.
            if (flowRuResultBo == null) {
                String reason = ResManager.loadKDString(
                    "{0}（{1}）：调用启动指标制定工作流接口失败，请稍后再试。", "ActivityEvaluationObjectDomainService_24",
                    "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                long evalObjId = evalObj.getLong("id");
                resultMap.put(evalObjId, reason);
            } else {
                // Only objects whose process actually started are updated and get an activity
                // record, which keeps the saved records in step with the started flows.
                updateEvalObj(nodeIndex, date, userId, evalObj);
                activityRecordList.add(this.getActivityRecord(nodeIndex, evalObj, date, userId));
            }
        }
        // 保存更新后的评估对象信息
        saveEvaluationObject(evalObjs);
        // 更新评估对象启动状态
        updateEvalObjStartStatus(evalObjectIds, "10");
        // 保存过程记录
        if (!ObjectUtils.isEmpty(activityRecordList)) {
            // Records are saved and the merged message is sent only when at least one process
            // started; with zero successes, no empty save or message is made.
            new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
            // 发送合并后的流程处理人消息
            SendMessageDTO SendMessageDTO1 = new SendMessageDTO(batchNo, new FlowMsgMergeEnumBO(
                FlowRuMsgMergeEnum.START_FORMULATE_SIN, FlowRuMsgMergeEnum.START_FORMULATE_MUL));
            new FlowHandlerBatchDomainService().sendMessageMerge(Collections.singletonList(SendMessageDTO1));
        }
        // Success is returned even if some or all starts failed in the loop; a non-empty resultMap
        // is then the only sign of partial failure.
        return ResponseResult.success(resultMap);
    }

    /**
     * 启动指标制定流程前校验，校验内容如下：</br>
     * 1.当前评估对象在待制定列表中存在</br>
     * 2.当前评估对象预实例化ID存在</br>
     * 3.当前评估对象启动状态不为“启动中”</br>
     * 4.当前评估对象关联的流程存在</br>
     * 5.表单中区域及指标的权重或分值之和符合要求</br>
     *
     * @param evalObjs 评估对象信息
     * @param resultMap 返回结果集合
     * @return 通过校验的评估对象
     */
    private Tuple<List<DynamicObject>, String> validateBeforeStart(
        DynamicObject[] evalObjs, Map<Long, String> resultMap) {
        // 考核活动
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // 执行方案
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(
            activityDy.getLong("executescheme.id"));
        // 执行方案表单
        DynamicObject assessform = executeScheme.getDynamicObject("assessform");
        // 得分计算方式
        String assFormat = assessform.getString("scorecalcway");
        // 查询流程定配置的处理人设置方式
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(
            executeScheme.getLong("perfworkflow.id"),
            "1");

        // 评分体系
        DynamicObject scoreSystemDy = new AssessActivityApplicationService().queryScoreSystemByActId(
            activityDy.getLong("id"));
        // maxScoreOfSystem is the lower bound checked in score mode when the flow has no formulate
        // node, and the comparison value for area totals.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // 分值上限
        BigDecimal limitMaxScore = getBigLimitMaxSore(activityDy, maxScoreOfSystem);

        // 指标预实例
        Map<Long, DynamicObject> areaInstanceMap = new ActivityEvaluationObjectApplicationService().queryEvaluationGenAreaInstance(
            Arrays.asList(evalObjs));
        // 权重制按指标权重汇总，分值制按指标分值汇总
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        // The per-object indicator total from this map is read below by evaluation object id, and
        // a missing entry counts as zero.
        Map<Long, BigDecimal> normalAreaSumMap = new ActivityEvaluationObjectApplicationService().getNormalAreaSumMap(
            evalObjs, areaInstanceMap, target);
        // 区域中指标之和与区域值不符的评估对象
        Map<Long, Long> areaSumScoreMap = new ActivityEvaluationObjectApplicationService().getNormalAreaSumGtMap(
            evalObjs, areaInstanceMap, assFormat);
        // 区域分值值是否为100%/基准最高值
        BigDecimal compareVal =
            HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100)
                : maxScoreOfSystem;
        // A non-empty entry marks an object whose area total differs from compareVal, which is 100
        // in weighting mode and the scoring system's maximum otherwise.
        Map<Long, BigDecimal> areaScoreNotEqMap = new ActivityEvaluationObjectApplicationService().getAreaScoreNotEqMap(
            evalObjs, compareVal, areaInstanceMap, assFormat);
        // 查询强控区域中的区域权重校验是否为0
        Map<Long, Boolean> checkForcedControlZeroMap =
            new ActivityEvaluationObjectApplicationService().checkForcedControlZeroMap(evalObjs,
                    HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "areaweight"
                        : "areascore",
                    HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ?
                        new BigDecimal(100) : limitMaxScore);
        // 校验合法性
        // 1.当前评估对象在待制定列表中存在
        // 2.当前评估对象预实例化ID存在
        // 3.当前评估对象启动状态不为“启动中”
        // 4.当前评估对象关联的流程存在
        List<Long> flowIds = Arrays.stream(evalObjs)
            .map(
                evalObject -> evalObject.getLong(
                    "formulateflowins.id")).collect(Collectors.toList());
        // 校验流程配置
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(flowIds);
        // Objects are checked in a fixed order, and the first failing check writes its reason and
        // continues, so each rejected object gets exactly one reason and is never added to the
        // pass list.
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);
        for (int i = 0; i < evalObjs.length; i++) {
            DynamicObject evalObj = evalObjs[i];
            long evalObjId = evalObj.getLong("id");
            // This prefix is used only by the handler-configuration check below; the other reasons
            // build the name and number through their resource strings.
            String personDesc = MessageFormat.format("{0}（{1}）：", evalObj.getString(
                    "person.name"),
                evalObj.getString("person.number"));

            // Only objects whose assess status equals JOINED can start; any other status is
            // reported as not being in the to-formulate list.
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"),
                AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
                    "ActivityEvaluationObjectDomainService_25", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            // An id of 0 means no pre-instantiated flow instance exists yet, so the object is
            // rejected with a wait-and-retry reason.
            if (evalObj.getLong("formulateflowins.id")
                == 0) {
                String reason = ResManager.loadKDString("{0}（{1}）：正在预实例化指标制定流程，请稍后。",
                    "ActivityEvaluationObjectDomainService_49", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            String startStatus = evalObj.getString("startstatus");
            // Rejects objects already flagged "20"; startFormulateFlow sets this flag on its ids,
            // so objects flagged by an earlier call and not yet reset are refused.
            if (HRStringUtils.equals(startStatus, "20")) {
                String reason = ResManager.loadKDString("{0}（{1}）：“指标制定-待制定”列表中找不到该数据，请检查后再执行。",
                    "ActivityEvaluationObjectDomainService_27", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            if (ObjectUtils.isEmpty(
                evalObj.getDynamicObject("formulateflow"))) {
                String reason = ResManager.loadKDString("{0}（{1}）：请配置流程。",
                    "ActivityEvaluationObjectDomainService_28", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            // 处理人设置方式为“20”时，校验处理人配置结果
            if (HRStringUtils.equals(settingMode, "20")) {
                // The verifier's message map is read by evaluation object id, and only the values
                // of the first map in the list become the reason text.
                List<Map<Long, String>> roleCheckList =
                    (List<Map<Long, String>>) flowCommonResultBo.getMsgMap().get(evalObjId);
                // Both a "-1" result code and a non-empty list for this object are needed; an
                // object absent from the map passes this check even when the code is "-1".
                if (HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")
                    && !ObjectUtils.isEmpty(roleCheckList)) {
                    String reason = personDesc + roleCheckList.get(0).values().toString();
                    resultMap.put(evalObjId, reason);
                    continue;
                }
            }
            // 是否有“制定”节点
            boolean hasFormulateNode = hasFormulateNode(executeScheme, evalObj);
            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
                // Weighting example: a total of 120 fails the greater-than-100 check, and a total
                // of 80 fails only when the flow has no formulate node; with such a node, 80 goes
                // on to the area checks.
                BigDecimal sumWeightScore =
                    normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0)
                        : normalAreaSumMap.get(evalObjId);
                // A null Boolean is treated as false, so objects absent from the forced-control
                // map are not rejected by this check.
                if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。",
                        "ActivityEvaluationObjectDomainService_30", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (sumWeightScore.compareTo(new BigDecimal(100)) > 0) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。",
                        "ActivityEvaluationObjectDomainService_30", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!hasFormulateNode
                    && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“权重”之和须等于100%。",
                        "ActivityEvaluationObjectDomainService_31", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于区域“权重”。",
                        "ActivityEvaluationObjectDomainService_32", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域权重都大于0时，区域权重之和应等于100%。",
                        "ActivityEvaluationObjectDomainService_33", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else {
                    evalObjPassList.add(evalObj);
                }
            } else {
                // Score example with a system maximum of 100: a total of 90 fails only when the
                // flow has no formulate node, while a total above limitMaxScore fails whether or
                // not the node exists.
                BigDecimal sumIndctrScore =
                    normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0)
                        : normalAreaSumMap.get(evalObjId);
                if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：表单中区域“分值”之和须等于评分分制的“基准最高分”。",
                        "ActivityEvaluationObjectDomainService_1", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (sumIndctrScore.compareTo(limitMaxScore) > 0) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应小于或等于区域“分值”。",
                        "ActivityEvaluationObjectDomainService_34", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!hasFormulateNode
                    && sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“分值”之和须等于评分分制的“基准最高分”。",
                        "ActivityEvaluationObjectDomainService_35", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。",
                        "ActivityEvaluationObjectDomainService_36", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：表单中区域“分值”之和须等于评分分制的“基准最高分”。",
                        "ActivityEvaluationObjectDomainService_1", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else {
                    evalObjPassList.add(evalObj);
                }
            }
        }
        // The second tuple element is always empty; rejected objects are reported only through
        // resultMap.
        return Tuple.create(evalObjPassList, "");
    }

    /**
     * 更新评估对象启动状态
     *
     * @param evalObjectIds 评估对象信息ID
     * @param status 启动状态
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // Reloads the objects by id instead of using the caller's instances, so only the start
        // status is written here and the caller's unsaved changes are left untouched.
        DynamicObject[] startingObj = queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj)
            .forEach(evalObj -> evalObj.set("startstatus", status));
        saveEvaluationObject(startingObj);
    }

    /**
     * Returns true only when the first node of the workflow definition found for the object's
     * formulate flow has the indicator-formulating node type. The map pairs the evaluation
     * object's formulate flow id with the execute scheme's performance workflow id. Only the first
     * returned workflow and its first node are examined, and an empty workflow list or node list
     * gives false.
     */
    private boolean hasFormulateNode(DynamicObject executeScheme, DynamicObject evalObj) {
        Map<Long, Long> flowIdMap = new HashMap<>(16);
        long flowVid = evalObj.getLong("formulateflow.id");
        flowIdMap.put(flowVid,executeScheme.getLong("perfworkflow.id"));
        List<WorkflowBo> workflowBoList = new FlowDefProcDomainService().getWorkflowDefByID(flowIdMap);
        if (ObjectUtils.isEmpty(workflowBoList)) {
            return false;
        }
        List<FlowDefNodeBo> flowdefNodeBoList = workflowBoList.get(0).getFlowdefNodeBoList();
        if (ObjectUtils.isEmpty(flowdefNodeBoList)){
            return false;
        }
        DynamicObject flowdefNodeDyn = flowdefNodeBoList.get(0).getFlowdefNodeDyn();
        return flowdefNodeDyn.getLong("nodetype.id") == NodeTypeConstants.INDICATOR_FORMULATE.longValue();
    }

    /**
     * Example: with allowexceedupper true and limitmaxscore 120 the result is 120 whatever the
     * system value; with it false and a system maximum of 100 the result is 100. The execute
     * scheme is read again on every call, so it must exist and carry an assess form.
     */
    private BigDecimal getBigLimitMaxSore(DynamicObject activityDy, BigDecimal maxScoreOfSystem){
        // 大项上限值逻辑：如果考核表允许超出上限，则以大项上限值作为大项总分的上限，否则使用系统配置的上限值
        DynamicObject schemeDy = new ExecuteSchemeEntityService().queryOne(activityDy.getLong("executescheme.id"));
        DynamicObject assessFormDy = schemeDy.getDynamicObject("assessform");
        return assessFormDy.getBoolean("allowexceedupper") ? assessFormDy.getBigDecimal("limitmaxscore") : maxScoreOfSystem;
    }

    /**
     * Perf org and admin org come from the scheme's create org and admin org, found through the
     * activity's scheme id. Flow version, person, year, period, ids and employee-position relation
     * come from the evaluation object itself. A zero id here is what startProcess rejects as
     * missing.
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String settingMode, String batchNo){
        long flowVid = evaluationObj.getLong("formulateflow.id");
        DynamicObject person = evaluationObj.getDynamicObject("person");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
        long perfOrgId = schemeDy.getLong("createorg.id");
        long adminOrgId = schemeDy.getLong("adminorg.id");
        long activityId = evaluationObj.getLong("activity.id");
        long empPosRelId = evaluationObj.getLong("empposrel.id");
        return FlowRuProcBo.builder()
                .flowVid(flowVid)
                .person(person)
                .perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId)
                .assessYear(assessYear)
                .assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId)
                .activityId(activityId)
                .empPosRelId(empPosRelId)
                .settingMode(settingMode)
                .workflowType("1")
                .batchNo(batchNo)
                .build();
    }

    /**
     * Moves the object to the target-formulating node and status, marks its assess status as in
     * progress and stamps modifier and time. Only the in-memory object changes, so the caller must
     * save it afterwards. nodeIndex is stored exactly as given.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj){
        evaluationObj.set("modifier",userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    }

    /**
     * 按指定的指标组初始化所选评估对象的考核表
     */
    public void setFormulateGroup(Long indicatorGroupId, List<Long> evalObjectIdList) {
        DynamicObject indiGroup = new IndicatorGroupEntityService().queryOne(indicatorGroupId);
        DynamicObject[] evalObjArr = this.queryEvaluationObjectById(evalObjectIdList);
        this.initEvalObjAssessTableFromIndicatorGroup(indiGroup, evalObjArr);
    }

    /**
     * Starts the indicator-formulating workflow for one evaluation object and returns the workflow
     * service's result.
     */
    private FlowRuResultBo startProcess(DynamicObject evaluationObj, String settingMode, String batchNo) {
        LOG.info(" ----------【启动指标制定流程】开始执行----------");
        FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evaluationObj, settingMode, batchNo);
        // Returns null and starts nothing when any required value is missing: a zero evaluation
        // object, activity, admin org, flow version or perf org id, an empty period, a year of 0
        // or an empty person. Callers must handle that null.
        if (flowRuProcBo.getActEvalObjId() == 0L ||
                flowRuProcBo.getActivityId() == 0L ||
                flowRuProcBo.getAdminOrgId() == 0L ||
                flowRuProcBo.getFlowVid() == 0L ||
                flowRuProcBo.getPerfOrgId() == 0L ||
                HRStringUtils.isEmpty(flowRuProcBo.getAssessPeriod()) ||
                flowRuProcBo.getAssessYear() == 0 ||
                ObjectUtils.isEmpty(flowRuProcBo.getPerson())){
            // The whole built input is logged so the missing field can be found.
            LOG.error("启动指标制定流程时数据有误，无法启动流程，FlowRuProcBo:[{}]", flowRuProcBo.toString());
            return null;
        }
        return new FlowRuProcDomainService().startProcess(flowRuProcBo);
    }

    public void saveEvaluationObject(List<Long> perfileIds,Long assessActivityPkId) {
        DynamicObject activityDynObj = new AssessActivityApplicationService().queryOne(assessActivityPkId);
        // genAssessObjectEntryEntity later copies person, empposrel and employee from each of
        // these files into the entry rows.
        String selectors
                = "person,empposrel,employee,affiliateadminorg,startdate,enddate,pmdorg";
        // 根据档案id查询档案，放入考核对象参与数据集
        DynamicObject[] assessObjectJoinInCol = new PerffileApplicationService().getPerffileListByIds(selectors,perfileIds);
        // The array is copied in order into a DynamicObjectCollection because
        // genAssessObjectEntryEntity iterates a collection.
        DynamicObjectCollection assessObjectJoinInList
                =new DynamicObjectCollection();
        Arrays.stream(assessObjectJoinInCol).forEach(data->assessObjectJoinInList.add(data));
        saveAssessObjectAndEvaluationObject(activityDynObj,assessObjectJoinInList);
    }

    /**
     * 转换 考核对象参与数据集 为 考核对象单据对应的分录行集合 并保存考核对象，
     * 随后为保存出的考核对象新增评估对象
     */
    private void saveAssessObjectAndEvaluationObject(
            DynamicObject curActivityDynObj,
            DynamicObjectCollection assessObjectJoinInList) {
        // The scheme id and the execute scheme's assess scope id decide which assessment groups
        // the new rows can join.
        long schemeId = curActivityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
        DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList, schemeId, executeSchemeAssessScopeId);
        // Evaluation objects are added only after the assessment objects are saved, because
        // addEvaluationObjects works from the saved array.
        DynamicObject[] assessObjectArr = new AssessObjectApplicationService().saveAssessObject(schemeId,assessObjectEntryEntity,curActivityDynObj);
        // 调用评估对象新增方法 保存评估对象
        addEvaluationObjects(assessObjectArr, curActivityDynObj);
    }

    /**
     * Builds the rows on an empty, unsaved epa_assessobject_joinin object only to get a correctly
     * typed entry collection, which is returned on its own. Each element of the first parameter is
     * a performance file.
     */
    private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectEntryEntity,long schemeId,long executeSchemeAssessScopeId){
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
        DynamicObject[] assessGroupArr = new AssessActivityApplicationService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        // The first group flagged isdefault wins. If none is flagged, the first returned group is
        // used. If there are no groups, every row gets group and scope 0. Example: groups [A,
        // B(default), C] give B, and [A, C] with no default give A.
        for (DynamicObject tempAssessGroup : assessGroupArr) {
            if (tempAssessGroup.getBoolean("isdefault")) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) {
            assessGroup = assessGroupArr[0];
        }
        DynamicObjectCollection assessObjectEntryEntityObj = emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        for (DynamicObject perfFileDynObj : assessObjectEntryEntity) {
            DynamicObject assessObjectDynObj = assessObjectEntryEntityObj.addNew();
            assessObjectDynObj.set("perffile", perfFileDynObj);
            assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));
            // The scope comes from the chosen group's object scope, not from the activity's
            // execute scheme.
            assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
            assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
            assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
            assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
        }
        return assessObjectEntryEntityObj;
    }

    /**
     * 查询统一分配记录中的评估对象
     */
    public DynamicObject[] getUnifiedDistEvalObj(){
        // The record service supplies only ids; the full objects are then loaded by
        // queryEvaluationObjectById.
        List<Long> evalObjectIds = new ActivityObjRecordEntityService().queryUnifiedDistEvalObj();
        return queryEvaluationObjectById(evalObjectIds);
    }


    /**
     * 复用到评估对象指标
     */
    public ResponseResult copyIndicatorToEvalObj(Long sourceActivityId, Long targetActivityId) {
        // 查询源考核活动下的评估对象
        DynamicObject[] sourceObjArr = queryEvaluationObjectByActivityId(sourceActivityId);
        if (ObjectUtils.isEmpty(sourceObjArr)) {
            // Failures come back as a result with code 200 and a localized message instead of an
            // exception, so the caller must inspect the result.
            return ResponseResult.fail(200, ResManager.loadKDString("所选择的“考核活动”没有评估对象。", "ActivityEvaluationObjectDomainService_66", "opmc-epa-business", new Object[0] ));
        }
        // 查询目标考核活动下的评估对象
        DynamicObject[] targetObjArr = queryEvaluationObjectByActivityId(targetActivityId);
        if (ObjectUtils.isEmpty(targetObjArr)) {
            return ResponseResult.fail(200, ResManager.loadKDString("当前“考核活动”没有评估对象。", "ActivityEvaluationObjectDomainService_67", "opmc-epa-business", new Object[0] ));
        }
        // 仅选择“考核状态”为“未开始”的评估对象
        List<DynamicObject> targetObjList = Arrays.stream(targetObjArr).filter(o -> o.getString("assessstaus").equals(AssessStausEnum.JOINED.getStatus())).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(targetObjList)) {
            return ResponseResult.fail(200, ResManager.loadKDString("目标考核活动下不存在“考核状态”为“未开始”的评估对象。", "ActivityEvaluationObjectDomainService_68", "opmc-epa-business", new Object[0] ));
        }
        // 根据源考核活动下的评估对象给目标考核活动下的评估对象赋值
        copyIndicatorToEvalObj(sourceObjArr, targetObjList.toArray(new DynamicObject[0]));
        return ResponseResult.success("copyIndicatorToEvalObj success!!!");
    }

    /**
     * 按考核活动查询评估对象
     */
    public DynamicObject[] queryEvaluationObjectByActivityId(Long activityId){
        // The copy depends on these fields: perffile.number for matching, assweight and assscore
        // for copying, and the areaentry fields plus activity, perforg, assessyear and
        // assessperiod for stamping area instances.
        String selectFields =
                "assessstaus, indigroup, assweight, assscore, perffile,evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, assgroup, indicatortype, assignuser, activity, affiliateadminorg, perforg, empposrel.position, modifytime, assessyear,sop, lop, sopsource,fsop,flop, fsopsource, cfsop, cflop, cfsopsource,assessperiod, empposrel, "
                + "assessnode, nodestatus, creator, createtime, modifier, modifytime, evalflowentry, nodeindex, evalflowentry.evalflowru, activity.activitystatus, "
                + "activity.perfworkflowactivity.period,activity.year,"//获取流程周期、年度
                + "evalflowins," +
                "formulateflowins," +
                "evalflowentry.evalflowdef, " + "evalflowentry.evalflowinfo, " + "evalflowentry.evalevalarea, "
                + "formulateflow,formulateflow.id,"
                + "areaentry.areareg, areaentry.areains, areaentry.areaconf,"
                + "startstatus,isincalc";
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectActivityId(selectFields,activityId);
    }

    /**
     * Each target takes values from the first source that has the same performance file number.
     * Targets without a match keep their values but are still passed to saveEvalObject, together
     * with all area instances gathered by area registration id. The nested loop costs source count
     * times target count comparisons.
     */
    public void copyIndicatorToEvalObj(DynamicObject[] sourceObjDys, DynamicObject[] targetObjDys) {
        Map<Long, List<DynamicObject>> allAreaInstanceColl = new HashMap<>(16);
        for (DynamicObject targetObjDy : targetObjDys) {
            String targetPerfNum = targetObjDy.getString("perffile.number");
            for (DynamicObject sourceObjDy : sourceObjDys) {
                String sourcePerfNum = sourceObjDy.getString("perffile.number");
                if (HRStringUtils.equals(targetPerfNum, sourcePerfNum)) {
                    // 档案编号相同的评估对象进行赋值操作
                    targetObjDy.set("modifier", RequestContext.get().getCurrUserId());
                    targetObjDy.set("modifytime", new Date());
                    targetObjDy.set("assweight", sourceObjDy.get("assweight"));
                    targetObjDy.set("assscore", sourceObjDy.get("assscore"));
                    // 拷贝领域字段
                    Map<Long, List<DynamicObject>> areaInstanceColl = copyAreaInstanceToEvalObj(sourceObjDy, targetObjDy);
                    // 收集所有领域实例的对象集合
                    putAreaInstance(allAreaInstanceColl, areaInstanceColl);
                    // Stopping at the first match means a repeated file number among the sources
                    // cannot overwrite the same target twice.
                    break;
                }
            }
        }
        // Saving happens once, for all targets, after every pair is processed.
        saveEvalObject(targetObjDys, allAreaInstanceColl);
    }

    /**
     * 复制评估对象的指标领域字段
     * @return key: areaRegId value: 领域实例
     */
    public Map<Long, List<DynamicObject>> copyAreaInstanceToEvalObj(DynamicObject sourceObjDy, DynamicObject targetObjDy) {
        Map<Long, List<DynamicObject>> areaInstanceColl = new HashMap<>(16);
        DynamicObjectCollection sourceObjAreaEntry = sourceObjDy.getDynamicObjectCollection("areaentry");
        DynamicObjectCollection targetObjAreaEntry = targetObjDy.getDynamicObjectCollection("areaentry");
        List<DynamicObject> sourceObjAreaList = sourceObjAreaEntry.stream().filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.getLong("areareg.id"))).collect(Collectors.toList());
        List<DynamicObject> targetObjAreaList = targetObjAreaEntry.stream().filter(indArea -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(indArea.get("areareg.id"))).collect(Collectors.toList());
        // 前提：进行领域实例复制的对方评估对象和自己评估对象，领域集合数量相同
        if (ObjectUtils.isEmpty(sourceObjAreaList) || ObjectUtils.isEmpty(targetObjAreaList)
                || sourceObjAreaList.size() != targetObjAreaList.size()) {
            return new HashMap<>(16);
        }
        Map<Long, Long> sourceAreaMap = sourceObjAreaList.stream().collect(Collectors.toMap(area -> area.getLong("areaconf"), area -> area.getLong("areains")));
        List<Long> sourceAreaConfIds = sourceObjAreaList.stream().map(area -> area.getLong("areaconf")).collect(Collectors.toList());
        List<Long> targetAreaConfIds = targetObjAreaList.stream().map(area -> area.getLong("areaconf")).collect(Collectors.toList());
        // 查出领域配置对应的来源，用于匹配源与目标的领域实例
        List<DynamicObject> sourceAreaConfEntry = queryAssFormConfEntryByConfIds(sourceAreaConfIds);
        List<DynamicObject> targetAreaConfEntry = queryAssFormConfEntryByConfIds(targetAreaConfIds);
        // key是来源，value是领域配置id
        Map<Long, Long> sourceSourceConfMap = sourceAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("source"), conf -> conf.getLong("areaconf"), (oldVal, newVal) -> oldVal));
        Map<Long, Long> targetSourceConfMap = targetAreaConfEntry.stream().collect(Collectors.toMap(conf -> conf.getLong("areaconf"), conf -> conf.getLong("source"), (oldVal, newVal) -> oldVal));
        // targetObjDy作为当前评估对象去查领域实例
        for (DynamicObject targetObjArea : targetObjAreaList) {
            long areaRegId = targetObjArea.getLong("areareg.id");
            long targetAreaInstId = targetObjArea.getLong("areains");
            long areaConfId = targetObjArea.getLong("areaconf");
            // Example: a target row with areaconf 11 whose form entry has source 5; the source
            // side's entry with source 5 has areaconf 21; the source row with areaconf 21 has
            // areains 31, so 31 and the target's own instance id go to copyAreaInstance. A miss at
            // any step leaves a null id in the chain.
            Long sourceId = targetSourceConfMap.get(areaConfId);
            Long sourceAreaConfId = sourceSourceConfMap.get(sourceId);
            Long sourceAreaInstId = sourceAreaMap.get(sourceAreaConfId);
            // 未复制出领域实例时跳过
            DynamicObject areaInstance = copyAreaInstance(targetObjDy.getDynamicObject("activity"), areaRegId, sourceAreaInstId, targetAreaInstId);
            if (areaInstance == null) {
                continue;
            }
            // The copied instance is stamped with the target's id, year, period, activity and perf
            // org, so it belongs to the target rather than the source.
            areaInstance.set("areaactevalobj", targetObjDy.getLong("id"));
            areaInstance.set("areaassessyear", targetObjDy.getInt("assessyear"));
            areaInstance.set("areaassessperiod", targetObjDy.getString("assessperiod"));
            areaInstance.set("areaactivity", targetObjDy.getLong("activity.id"));
            areaInstance.set("areaperforg", targetObjDy.getLong("perforg.id"));
            // Instances are grouped under their area registration id, and each list is created on
            // first use.
            List<DynamicObject> areaInstanceDys = areaInstanceColl.get(areaRegId);
            if(ObjectUtils.isEmpty(areaInstanceDys)) {
                areaInstanceDys = new ArrayList<>(10);
                areaInstanceColl.put(areaRegId, areaInstanceDys);
            }
            areaInstanceDys.add(areaInstance);
        }
        return areaInstanceColl;
    }

    /**
     * Finds the assess forms that contain any of the given area configuration ids and returns
     * their areaconfentry rows as one flat list. Each row supplies the areaconf and source used by
     * the lookups above.
     */
    public List<DynamicObject> queryAssFormConfEntryByConfIds(List<Long> confIdList) {
        QFilter filter = new QFilter("areaconfentry.areaconf", "in", confIdList);
        DynamicObject[] assFormfDys = new AssessFormEntityService().query("areaconfentry, areaconfentry.areaconf,areaconfentry.areareg, areaconfentry.source", new QFilter[] {filter});
        return Arrays.stream(assFormfDys).flatMap(assFormDy -> assFormDy.getDynamicObjectCollection("areaconfentry").stream()).collect(Collectors.toList());
    }

	public ResponseResult unifiedDistTask(List<Long> evalObjectIds, int nodeIndex) {

		// A null or empty id list returns at once with a failure result and no query or state
		// change.
		if (ObjectUtils.isEmpty(evalObjectIds)) {
			return ResponseResult.fail(Integer.valueOf(200),
					ResManager.loadKDString("要统一派发的评估对象ID[evalObjectIds]为必填项", "ActivityEvaluationObjectDomainService_69", "opmc-epa-business", new Object[0]));
		}

		// 查询评估对象
		DynamicObject[] evalObjs = queryEvaluationObjectById(evalObjectIds);
		int allSize = evalObjs.length;
		Map<Long, String> resultMap = new HashMap<Long, String>(16);

		// All objects are taken to belong to the first object's activity, whose scheme, workflow
		// and settings are used for every process built below, so the query must return at least
		// one object.
		DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");

		// 查询评估方案，用作参数生成流程信息
		DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));

		String settingMode = new FlowDefProcDomainService()
				.getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "4");

		// 获取评分流程所有配置
		DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
		// 获取评分流程默认配置
		Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
		// The evaluator workflow template is the default entry stored under key "2"; it is passed
		// to every process built below and written back to each object's evalflow.
		Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

		// 保存错误信息
		List<String> failMessage = new ArrayList<>(16);

		// 校验启动前数据
		Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(evalObjs, failMessage, resultMap);
		// Only item1 of the tuple is used; the reasons for rejected objects reach the caller
		// through resultMap.
		List<DynamicObject> evalObjPassList = checkResult.item1;

		// When every object fails, the caller gets the per-object reasons, and no status, process
		// or record is written.
		if (ObjectUtils.isEmpty(evalObjPassList)) {
			return ResponseResult.fail(Integer.valueOf(200), resultMap);
		}

		// 修改评估对象启动状态
		updateEvalObjStartStatus(evalObjectIds, "20");

		// One timestamp and user id are shared by every object update and track record in this
		// call, so they all carry the same time.
		Date date = new Date();
		long userId = UserServiceHelper.getCurrentUserId();

		List<DynamicObject> activityRecordList = new ArrayList<>(10);
		List<DynamicObject> objectList = new ArrayList<>(10);
		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		for (int i = 0; i < evalObjPassList.size(); i++) {
			DynamicObject evalObj = evalObjPassList.get(i);

			// 添加评估流程
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, settingMode, evaluatorWorkFlowId);

			evalFlowRuProcBoList.add(flowRuProcBo);

			// 更新评估流对象
			updateEvalObj(nodeIndex, date, userId, evalObj);
			// 添加评估对象轨迹记录
			activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));

			objectList.add(evalObj);
		}

		// The old running processes are deleted by their evalflowins ids before the batch create,
		// so an object never keeps an earlier process alongside the new one.
		if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {

			// 先删除
			List<Long> evalObjectIdList = evalObjPassList.stream().map(object -> object.getLong("evalflowins.id"))
					.collect(Collectors.toList());

			new FlowRuSecondDomainService().deleteRunProc(evalObjectIdList);

			// 批量新增评估流程
			CommonResultBo evaResultBo = new FlowRuProcBatchDomainService()
					.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);

			// The result map is keyed by evaluation object id and gives the id of the process
			// instance created for it.
			Map<Long, Long> evaResMap = evaResultBo.getResultMap();
			evalObjPassList.forEach(evalObj -> {
				evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
				evalObj.set("evalflow", evaluatorWorkFlowId);
			});
		}

		// 保存评估对象
		saveEvaluationObject(evalObjs);

		// 修改评估对象启动状态
		updateEvalObjStartStatus(evalObjectIds, "10");

		// 流程绑定考核方案中被考核需联动指标
		saveObjCrossIndicator(objectList.toArray(new DynamicObject[0]));

		// 流程绑定考核方案中考评需导入分数指标
		saveImportScoreInd(objectList.toArray(new DynamicObject[0]));

		// 保存活动轨迹
		if (!ObjectUtils.isEmpty(activityRecordList)) {
			// Track records are saved last, after the objects and their indicator links.
			new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
		}

		// The success result still carries resultMap, so the caller can see which objects were
		// skipped and why while the others were dispatched.
		return ResponseResult.success(resultMap);
	}

	/**
	 * 派发任务前对评估对象进行校验，校验通过的才能启动
	 * 
	 * @param evalObjs 评估对象
	 * @param failMessage 收集失败原因
	 * @param resultMap 评估对象ID与失败原因
	 * @return 校验通过的评估对象
	 */
	@SuppressWarnings("unchecked")
	private Tuple<List<DynamicObject>, String> validateBeforeStart(DynamicObject[] evalObjs, List<String> failMessage,
			Map<Long, String> resultMap) {
		// Assessment form, score system and area data are resolved once from the first object's
		// activity and used for every object.
		DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");

		// 获取考评活动所属的考核方案
		DynamicObject executeScheme = new ExecuteSchemeEntityService()
				.queryOne(Long.valueOf(activityDy.getLong("executescheme.id")));

		// 表单的考核方式
		DynamicObject assessform = executeScheme.getDynamicObject("assessform");
		// The form's score calculation way picks the rules: WEIGHTING checks weights, and any
		// other value checks indicator scores.
		String assFormat = assessform.getString("scorecalcway");

		// 获取考评活动所的评分制度（获取满分分数）
		DynamicObject scoreSystemDy = new AssessActivityApplicationService()
				.queryScoreSystemByActId(activityDy.getLong("id"));
		// The score system's maxscore is the lower bound for an object's total score in
		// non-weighting forms.
		BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

		// 查询评估对象对应的区域实例数据
		Map<Long, DynamicObject> areaInstanceMap = new ActivityEvaluationObjectApplicationService()
				.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));

		// 区域内指标合计
		String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
		// Per-object sum of weight or indctrscore, as chosen by target; an object with no entry is
		// treated as summing to zero below.
		Map<Long, BigDecimal> sumScoreMap = new ActivityEvaluationObjectApplicationService()
				.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);

		// 区域内指标合计不等于区域指标的集合
		Map<Long, Long> areaSumScoreMap = new ActivityEvaluationObjectApplicationService()
				.getAreaSumNotEqMap(evalObjs, areaInstanceMap, assFormat);

		// Each object is checked in order, and only the first failing rule gives its reason: the
		// object is recorded in resultMap and failMessage and the loop moves to the next one.
		List<DynamicObject> evalObjPassList = new ArrayList<>(10);
		for (int i = 0; i < evalObjs.length; i++) {
			DynamicObject evalObj = evalObjs[i];
			long evalObjId = evalObj.getLong("id");

			// 评估对象须为已加入状态
			if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
				String reason = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "ActivityEvaluationObjectDomainService_41", "opmc-epa-business", new Object[] {
						evalObj.getString("person.name"), evalObj.getString("person.number") });

				failMessage.add(reason);
				resultMap.put(evalObjId, reason);
				continue;
			}

			// 评估对象启动状态
			String startStatus = evalObj.getString("startstatus");
			// A start status of "20" is rejected with the already dispatched message.
			if (HRStringUtils.equals(startStatus, "20")) {
				String reason = ResManager.loadKDString("{0}（{1}）：已完成“统一派发”。", "ActivityEvaluationObjectDomainService_42", "opmc-epa-business", new Object[] {
						evalObj.getString("person.name"), evalObj.getString("person.number") });

				failMessage.add(reason);
				resultMap.put(evalObjId, reason);
				continue;
			}

			if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {

				// compareTo ignores scale, so 100.00 passes; weights 60 and 40 sum to 100 and
				// pass, while 60 and 30 sum to 90 and the object is rejected.
				BigDecimal sumWeightScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);

				// 表单中指标“权重”之和须等于100
				if (sumWeightScore.compareTo(new BigDecimal(100)) != 0) {
					String reason = ResManager.loadKDString("{0}（{1}）：表单中指标“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_43", "opmc-epa-business", new Object[] {
							evalObj.getString("person.name"), evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}

				// 区域中指标“权重”之和须等于区域“权重”
				if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
					String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于区域“权重”。",
							"ActivityEvaluationObjectDomainService_44", "opmc-epa-business", new Object[] { evalObj.getString("person.name"),
									evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}
			} else {
				// The sum only has to reach maxscore: with a maxscore of 100, a total of 95 is
				// rejected and 120 passes this check.
				BigDecimal sumIndctrScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) :sumScoreMap.get(evalObjId);
				// 表单中区域“分值”之和不得小于评分分制“基准最高分”
				if (sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
					String reason = ResManager.loadKDString("{0}（{1}）：表单中区域“分值”之和须等于评分分制的“基准最高分”。",
							"ActivityEvaluationObjectDomainService_1", "opmc-epa-business", new Object[] { evalObj.getString("person.name"),
									evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}

				// 区域中指标“分值”之和应等于区域“分值”
				if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
					String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。",
							"ActivityEvaluationObjectDomainService_36", "opmc-epa-business", new Object[] { evalObj.getString("person.name"),
									evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}
			}

			// 检查通过
			evalObjPassList.add(evalObj);
		}

		// The string half of the tuple is always empty.
		return Tuple.create(evalObjPassList, "");
	}

	/**
	 * 提前创建流程和区域实例
	 * 
	 * @param activityId
	 * @param assessFormId
	 */
	public void preCreateProcessAndForm(Long activityId, String assessFormId) {
		DynamicObject activityObj = new AssessActivityApplicationService().queryOne(activityId);
		DynamicObject assessForm = activityObj.getDynamicObject("assessform");
		// The rest of the method runs only when the activity has no assessment form yet, so
		// calling it again for an activity that already has one does nothing.
		if (ObjectUtils.isEmpty(assessForm)) {
			activityObj.set("assessform", assessFormId);
			new AssessActivityApplicationService().saveActivity(new DynamicObject[] { activityObj });
			// 同步更新动态权限中的考核表单
			DynamicObject dynamicpermission = activityObj.getDynamicObject("dynamicpermission");
			dynamicpermission.set("assessform", assessFormId);
			// The dynamic permission is given the same form id as the activity, so both records
			// point to the same form.
			dynamixcPermitService.saveOne(dynamicpermission);
			// 预创建流程实例以及对应的区域实例
			List<DynamicObject> joinEvalObj = new ActivityEvaluationObjectApplicationService()
					.getJoinActivityObjects(activityId);
			// The joined objects are reloaded by id through the entity service before their
			// processes and area instances are pre-created.
			List<Long> evalObjIds = joinEvalObj.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

			DynamicObject[] evalObjDys = new ActivityEvaluationObjectEntityService()
					.loadDynamicObjectArray(evalObjIds.toArray());

			preCreateProcessAndAreaInstance(evalObjDys, assessFormId, getPerfWorkFlowEntryColl(activityObj));
		}
	}

	/**
	 * 根据流程配置与活动时间计划中的节点差异，清理绩效汇总数据
	 * 
	 * @param activityId
	 * @param haveChange 是否有变更，为true时直接清理
	 */
	public void clearPerfSumData(long activityId, Boolean haveChange) {
		// Both the scoring workflow entries and the time plan entries are read from the same
		// loaded activity.
		DynamicObject activityObj = new AssessActivityApplicationService().queryOne(activityId);
		// 评分信息
		DynamicObjectCollection perfWorkflowEntryEntity = activityObj.getDynamicObjectCollection("perfworkflow.entryentity");
		// 活动表节点
		DynamicObjectCollection timeplanentry = activityObj.getDynamicObjectCollection("timeplanentry");
		// If either collection is empty, nothing is cleared, even when haveChange is true.
		if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity)
				&& CollectionUtils.isNotEmpty(timeplanentry)) {
			// 流程配置中显示的TO_BE_MP节点
			DynamicObject tobeMp = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow"))
					.filter(obj -> obj.getDynamicObject("node").getLong("id") == AssessNodeStatusEnum.TO_BE_MP.getNodeId())
					.findAny()
					.orElse(null);
			// 活动时间计划中的TO_BE_MP节点
			DynamicObject tobeMpOfObj = timeplanentry
					.stream()
					.filter(obj -> obj.getDynamicObject("activity").getLong("id") == AssessNodeStatusEnum.TO_BE_MP.getNodeId())
					.findAny()
					.orElse(null);
			// Because && binds tighter than ||, the data is cleared when haveChange is true, or
			// when the time plan has the TO_BE_MP node but the workflow does not show it.
			if (ObjectUtils.isEmpty(tobeMp) && !ObjectUtils.isEmpty(tobeMpOfObj) || haveChange) {
				new PerfSumDomainService().clearPerfSumData(activityId);
			}

			// 流程配置中显示的TO_BE_FORMULATED节点
			DynamicObject tobeFormulate = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow"))
					.filter(obj -> obj.getDynamicObject("node").getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId())
					.findAny()
					.orElse(null);
			// 活动时间计划中的TO_BE_FORMULATED节点
			DynamicObject tobeFormulateOfObj = timeplanentry
					.stream()
					.filter(obj -> obj.getDynamicObject("activity").getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId())
					.findAny()
					.orElse(null);
			// 流程配置中有该节点而活动时间计划中没有时，清理汇总数据
			if (!ObjectUtils.isEmpty(tobeFormulate) && ObjectUtils.isEmpty(tobeFormulateOfObj)) {
				// This second check is independent of the first, so a single call can clear the
				// summary data twice.
				new PerfSumDomainService().clearPerfSumData(activityId);
			}
		}
	}


	/**
	 * Needs an assessment form id that loads and workflow entries from which the default templates
	 * are read; the objects are changed in place.
	 */
	public void preCreateProcessAndAreaInstance(DynamicObject[] evalObj, String assessFormId,
			DynamicObjectCollection flowEntryColl) {
		// 获取流程关联的工作流模板信息
		Map<String, Long> defaultWorkFlow;
		// Only the default workflow lookup and the area instance ids run inside this transaction;
		// any exception is logged, marks it for rollback and is rethrown to the caller.
		try (TXHandle txHandle = TX.required()) {
			try {
				defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
				DynamicObject assessFormDynObj = new AssessFormEntityService().loadSingle(assessFormId);
				// 设置区域实例ID
				setAreaInstanceId(evalObj, assessFormDynObj, defaultWorkFlow);
			} catch (Exception ex) {
				LOG.error(ex);
				txHandle.markRollback();
				throw ex;
			}
		}
		// Process instances are created after the transaction block, using the default templates
		// it resolved.
		List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evalObj,
				defaultWorkFlow);
		// With 20 or fewer objects, for example 20, they are saved here directly; with 21 or more
		// they are not saved here, and a start message is published for each batch result instead.
		if (evalObj.length <= 20) {
			saveEvaluationObject(evalObj);
		}

		if (evalObj.length > 20) {
			for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
				// 评估对象较多时，发布启动流程消息
				StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
			}
		}

	}

    /**
     * Mutates every object in evalObj in place: workflows and score are set even when the form has
     * no area configuration, and area rows are appended to each object's existing areaentry
     * collection, not replacing it.
     */
    private void setAreaInstanceId(DynamicObject[] evalObj, DynamicObject assessFormDynObj, Map<String, Long> defaultWorkFlow) {
        // Handed to initAreaInstance for every row of every object, so whatever it caches is
        // shared across the whole call rather than rebuilt per object.
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        // Groups the created instances by registration so each registration is saved with a single
        // batch call after all objects are processed.
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // A null or empty form yields an empty collection, so the loop below still sets workflows
        // and score but adds no area rows.
        DynamicObjectCollection areaConfColl = !ObjectUtils.isEmpty(assessFormDynObj) ? assessFormDynObj
                .getDynamicObjectCollection("areaconfentry") : new DynamicObjectCollection();
        // Computed once, so every object in the batch receives the same score value.
        String assScore = this.getAssScore(assessFormDynObj);
        DynamicObject[] dynamicObjectArray = evalObj;
        int length = evalObj.length;
        for (int i = 0; i < length; i++) {
            DynamicObject assessObjectDynObj = dynamicObjectArray[i];
            // The evaluation flow comes from key "2" and the formulate flow from key "1"; a
            // missing key stores null on the object.
            Long evaluatorWorkFlowId = defaultWorkFlow.get("2");
            assessObjectDynObj.set("evalflow", evaluatorWorkFlowId);
            Long indicatorWorkFlowId = defaultWorkFlow.get("1");
            assessObjectDynObj.set("formulateflow", indicatorWorkFlowId);
            assessObjectDynObj.set("assscore", assScore);
            DynamicObjectCollection areaEntry = assessObjectDynObj.getDynamicObjectCollection("areaentry");
            if (!ObjectUtils.isEmpty(areaConfColl)) {
                Iterator it = areaConfColl.iterator();
                while (it.hasNext()) {
                    DynamicObject assTableConf = (DynamicObject) it.next();
                    // The row is built from the object's own areaentry type so it can be added to
                    // that collection.
                    DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                    // areareg is a reference, so its id is read from the nested object, while
                    // areaconf is read directly as a long.
                    long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                    long confId = assTableConf.getLong("areaconf");
                    areaInstanceEntryRow.set("areareg", areaRegId);
                    areaInstanceEntryRow.set("areaconf", confId);
                    DynamicObject areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                    // When no instance is produced, the prepared row is dropped and the object
                    // gets no entry for that configuration.
                    if (areaInstance != null) {
                        List<DynamicObject> areaInstanceDys = (List) areaInstanceListOfAreaRegMap.get(
                                areaRegId);
                        if (ObjectUtils.isEmpty(areaInstanceDys)) {
                            areaInstanceDys = new ArrayList(10);
                            areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                        }
                        areaInstanceDys.add(areaInstance);
                        areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                        areaEntry.add(areaInstanceEntryRow);
                    }
                }
            }
        }
        // Saving happens only after all objects are filled. For example, 3 objects and a form with
        // configurations under registrations R1 and R2 give two save calls of 3 instances each,
        // provided both registrations have a service.
        Iterator areaRegIterator = areaInstanceListOfAreaRegMap.entrySet().iterator();
        while (areaRegIterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> areaInstance = (Map.Entry) areaRegIterator.next();
            long areaRegId = ((Long) areaInstance.getKey()).longValue();
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(Long.valueOf(areaRegId));
            if (!ObjectUtils.isEmpty(entity)) {
                entity.save((DynamicObject[]) ((List) areaInstance.getValue()).toArray(new DynamicObject[0]));
            } else {
                LOG.info("Excluded areaReg {}", Long.valueOf(areaRegId));
            }
        }
    }

    /**
     * Loads the objects by id, then applies the array overload; ids that load nothing simply do
     * not appear in the result.
     */
    public List<Long> hasNormalArea(List<Long> objIds) {
        DynamicObject[] objDyArr = (DynamicObject[]) new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(objIds.toArray());
        return this.hasNormalArea(objDyArr);
    }

    public List<Long> hasNormalArea(DynamicObject[] objDyArr) {
        // Null or empty input returns a fresh, mutable empty list rather than null.
        if (null == objDyArr || objDyArr.length <= 0) {
            return Lists.newArrayListWithExpectedSize(10);
        }
        // An object is kept as soon as one area row's registration id equals the normal indicator
        // area pk. For example, objects A (normal plus another area) and B (another area only)
        // give [A.id].
        List<DynamicObject> ObjDyList = (List) Arrays.stream(objDyArr).filter(objDy -> {
            DynamicObjectCollection areaEntry = objDy.getDynamicObjectCollection("areaentry");
            for (DynamicObject areaInfo : areaEntry) {
                long areaReg = areaInfo.getLong("areareg.id");
                if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        return (List) ObjDyList.stream().map(dy -> {
            return dy.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * Builds the default implementation and wraps it in the plugin proxy for the named extension
     * point; the value returned by the lambda is not used by this method.
     */
    public void averageIndicatorWeight(Long objId) {
        IActEvalObjIndicatorService iActEvalObjIndicatorService = new ActEvalObjIndicatorServiceImpl();
        HRPluginProxy<IActEvalObjIndicatorService> proxy = HRPlugInProxyFactory.create(
                iActEvalObjIndicatorService, IActEvalObjIndicatorService.class,
                "kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService", (PluginFilter) null);
        proxy.callReplaceIfPresent(service -> {
            return service.averageIndicatorWeight(objId);
        });
    }

    /**
     * The result map always holds "result", "actEvalObjIds" and "message"; it stays true with two
     * nulls unless some object is found without indicators.
     */
    public Map<String, Object> batchCheckIndicatorExist(List<Long> actEvalObjIdList) {
        Map<String, Object> resultMap = new HashMap(16);
        DynamicObject[] actevalObjs = queryActevalObjs(actEvalObjIdList.toArray());
        resultMap.put("result", true);
        resultMap.put("actEvalObjIds", (Object) null);
        resultMap.put("message", (Object) null);
        if (!ObjectUtils.isEmpty(actevalObjs)) {
            List<Long> genAreaInsIds = new ArrayList(10);
            List<Long> addSubAreaInsIds = new ArrayList(10);
            List<ActEvalObjBo> actEvalObjBoList = new ArrayList(10);
            // Keyed by area instance id and pointing to the owning object's BO, so rows of loaded
            // instances can be routed back to their object. If two objects share an instance id,
            // the later one wins.
            Map<Long, ActEvalObjBo> actEvalObjAreaBoMap = new HashMap(16);
            DynamicObject[] actevalObjArray = actevalObjs;
            int actevalObjCount = actevalObjs.length;
            for (int objIndex = 0; objIndex < actevalObjCount; objIndex++) {
                DynamicObject actevalObj = actevalObjArray[objIndex];
                Long actEvalObjId = actevalObj.getLong("id");
                String name = actevalObj.getString("perffile.name");
                String number = actevalObj.getString("perffile.number");
                List<ActEvalObjAreaBo> areaList = new ArrayList(10);
                ActEvalObjBo actEvalObjBo = new ActEvalObjBo(actEvalObjId, name, number, areaList);
                DynamicObjectCollection areaEntry = actevalObj.getDynamicObjectCollection("areaentry");
                Iterator areaEntryIterator = areaEntry.iterator();
                while (areaEntryIterator.hasNext()) {
                    DynamicObject genAreaObj = (DynamicObject) areaEntryIterator.next();
                    Long areaRegId = genAreaObj.getLong("areareg.id");
                    Long areaConfId = genAreaObj.getLong("areaconf");
                    Long areaInsId = genAreaObj.getLong("areains");
                    List<Long> indicatorIds = new ArrayList(10);
                    // Only normal-indicator and plus/minus areas are tracked; rows of any other
                    // registration are ignored and add nothing to the object's area list.
                    if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)
                            || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                        ActEvalObjAreaBo areaAreaBo = new ActEvalObjAreaBo(areaInsId, actEvalObjId,
                                areaConfId, areaRegId, indicatorIds);
                        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                            genAreaInsIds.add(areaInsId);
                        } else {
                            addSubAreaInsIds.add(areaInsId);
                        }
                        actEvalObjBo.getAreaList().add(areaAreaBo);
                        actEvalObjAreaBoMap.put(areaInsId, actEvalObjBo);
                    }
                }
                actEvalObjBoList.add(actEvalObjBo);
            }
            // When no object has either area type, nothing is loaded and the check passes.
            if (genAreaInsIds.isEmpty() && addSubAreaInsIds.isEmpty()) {
                return resultMap;
            } else {
                if (!genAreaInsIds.isEmpty()) {
                    ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
                    // Every loaded id came from genAreaInsIds, so the map lookup below finds the
                    // owning object for it.
                    DynamicObject[] genAreaInsObjs = (DynamicObject[]) objGenAreaInsEntityService.loadDynamicObjectArray(genAreaInsIds.toArray());
                    int genAreaInsCount = genAreaInsObjs.length;
                    for (int genIndex = 0; genIndex < genAreaInsCount; genIndex++) {
                        DynamicObject genAreaInsObj = genAreaInsObjs[genIndex];
                        Long id = genAreaInsObj.getLong("id");
                        ActEvalObjBo actEvalObjBo = (ActEvalObjBo) actEvalObjAreaBoMap.get(id);
                        ActEvalObjAreaBo actEvalObjAreaBo = actEvalObjBo.getActEvalObjAreaBo(id);
                        DynamicObjectCollection indicatorEntry = genAreaInsObj
                                .getDynamicObjectCollection("entryentity");
                        Iterator indicatorIterator = indicatorEntry.iterator();
                        while (indicatorIterator.hasNext()) {
                            DynamicObject indicatorObj = (DynamicObject) indicatorIterator.next();
                            // The id of each entryentity row is collected, so the count reflects
                            // rows in the area instance, whatever indicator they hold.
                            Long indicatorId = indicatorObj.getLong("id");
                            actEvalObjAreaBo.getIndicatorIds().add(indicatorId);
                        }
                    }
                }
                // Mirrors the normal-area pass for plus/minus instances, filling the same per-area
                // indicator lists.
                if (!addSubAreaInsIds.isEmpty()) {
                    ObjAddSubAreaInsEntityService objAddSubAreaInsEntityService = new ObjAddSubAreaInsEntityService();
                    DynamicObject[] addSubInsObjs = (DynamicObject[]) objAddSubAreaInsEntityService.loadDynamicObjectArray(addSubAreaInsIds.toArray());
                    int addSubInsCount = addSubInsObjs.length;
                    for (int addSubIndex = 0; addSubIndex < addSubInsCount; addSubIndex++) {
                        DynamicObject addSubInsObj = addSubInsObjs[addSubIndex];
                        Long id = addSubInsObj.getLong("id");
                        ActEvalObjBo actEvalObjBo = (ActEvalObjBo) actEvalObjAreaBoMap.get(id);
                        ActEvalObjAreaBo actEvalObjAreaBo = actEvalObjBo.getActEvalObjAreaBo(id);
                        DynamicObjectCollection indicatorEntry = addSubInsObj
                                .getDynamicObjectCollection("entryentity");
                        Iterator indicatorIterator = indicatorEntry.iterator();
                        while (indicatorIterator.hasNext()) {
                            DynamicObject indicatorObj = (DynamicObject) indicatorIterator.next();
                            Long indicatorId = indicatorObj.getLong("id");
                            actEvalObjAreaBo.getIndicatorIds().add(indicatorId);
                        }
                    }
                }
                // An object is flagged when the indicator ids gathered over all its areas are
                // empty, which covers objects whose tracked areas all have zero rows.
                List<ActEvalObjBo> invalidActEvalObjBoList = new ArrayList(10);
                for (ActEvalObjBo actEvalObjBo : actEvalObjBoList) {
                    boolean isNotExist = actEvalObjBo.getAllAreaInsIndIdList().isEmpty();
                    if (isNotExist) {
                        invalidActEvalObjBoList.add(actEvalObjBo);
                    }
                }
                if (!invalidActEvalObjBoList.isEmpty()) {
                    // Builds "name(number)" per flagged object joined by commas. For example,
                    // flagged objects Ann/E01 and Bo/E02 give "Ann(E01), Bo(E02)".
                    String errorMessage = (String) invalidActEvalObjBoList.stream().map((actEvalObjBo1) -> {
                        return actEvalObjBo1.getName() + '(' + actEvalObjBo1.getNumber() + ')';
                    }).collect(Collectors.joining(", "));
                    resultMap.put("result", false);
                    resultMap.put("actEvalObjIds", invalidActEvalObjBoList.stream().map((actEvalObjBo1) -> {
                        return actEvalObjBo1.getId();
                    }).collect(Collectors.toList()));
                    // The localized confirmation text takes the joined list as placeholder {0}, so
                    // callers can ask the user whether to continue despite the missing indicators.
                    resultMap.put("message", ResManager.loadKDString("以下员工尚未添加指标，确定继续？\r\n{0}。",
                            "ActivityEvaluationObjectDomainService_83",
                            "opmc-epa-business", new Object[]{errorMessage}));
                }
                return resultMap;
            }
        } else {
            return resultMap;
        }
    }

}
