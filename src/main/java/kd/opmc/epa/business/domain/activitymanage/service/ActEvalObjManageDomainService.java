/*
 * Computes head counts of an assessment activity's evaluation objects: status tallies per
 * activity, in-progress and finished counts per node, and per-status counts within one node. Every
 * method starts from rows fetched through ActivityEvaluationObjectEntityService and reads the same
 * fields (assessstaus, nodeindex and nodestatus). It then adds figures from separate count
 * queries, coorganizer counts and the activity's time plan. The node methods share one key scheme,
 * the node index joined with the node status text, so node 2 with status "30" becomes "230".
 * Nothing is kept between calls; each call runs fresh queries.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.DepempServiceImpl;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Holds no mutable state; every method creates its own entity-service objects for each call.
 */
public class ActEvalObjManageDomainService {

    /**
     * 初始化日志组件
     * <p>
     * deleteEvalPerson and deleteEvalPersonCross use the logger to record their serialized batch
     * results.
     * <p>
     * getUserIdsByDepempIds uses it to log the outcome of each step of its two-step lookup.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

    /**
     * 自定义区域所有字段名
     */
    private static final String[] CUSTOM_AREA_ALL_FIELDS = {
        "customfield1", "customfield2", "customfield3", "customfield5", "customfield6", "customfield7", "customfield8",
        "customfield4",
        "customfield9", "customfield10"};

    /**
     * Returns the instance registered with ServiceFactory rather than constructing a new one.
     */
    public static ActEvalObjManageDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjManageDomainService.class);
    }

    /**
     * 批量统计多个活动的评估对象信息
     *
     * @param activityIds 活动id集合
     * @return key: 活动id value: 状态统计结果
     */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(final List<Long> activityIds) {
        // Sized for one entry per requested activity, but an activity with no evaluation objects
        // gets no entry at all, so callers must handle a missing key.
        final Map<Long, ActObjStatBo> countMap = Maps.newHashMapWithExpectedSize(activityIds.size());
        final DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService()
            .listActObjStatusByActivityIds(activityIds);
        // The first row of an activity creates its ActObjStatBo and later rows add to it.
        // countActObj returns the bo itself, which is why its result can be put straight into the
        // map.
        for (final DynamicObject dynamicObject : dynamicObjects) {
            final Long activityId = dynamicObject.getLong("activity.id");
            final String assessStatus = dynamicObject.getString("assessstaus");
            if (countMap.containsKey(activityId)) {
                countMap.get(activityId).countActObj(assessStatus);
            } else {
                countMap.put(activityId, new ActObjStatBo().countActObj(assessStatus));
            }
        }
        return countMap;
    }

    /**
     * 活动绩效周期维度的人数
     *
     * @param activityId 活动id
     * @return 数据集
     */
    public Map<String, Integer> queryCountByActId(Long activityId, DynamicObjectCollection entryEntity) {
        // map holds the not-yet-finished count per node and completeMap the finished count per
        // node, both keyed by the node position as text starting at "1".
        Map<String, Integer> map = new HashMap<>(16);
        Map<String, Integer> completeMap = new HashMap<>(16);
        // The rows exclude exited objects, so the total stored under "joinflexparticipated" counts
        // only objects that did not exit.
        final DynamicObject[] objects =
            new ActivityEvaluationObjectEntityService().queryListByActIdExceptExit(activityId);
        int seq = 1;
        int completedCount = 0;
        int joinflexparticipated;
        int joined = 0;
        // Seeds a zero for each row of entryEntity, one per node; only the number of rows matters.
        // An object whose nodeindex has no seeded key is never counted per node.
        for (DynamicObject obj : entryEntity) {
            map.put(String.valueOf(seq), 0);
            completeMap.put(String.valueOf(seq), 0);
            seq++;
        }
        for (DynamicObject object : objects) {
            // Only in-progress objects are split by node; completed and joined objects go to
            // activity-level totals, and other statuses are not counted separately.
            if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(object.getString("assessstaus"))) {
                int nodeIndex = object.getInt("nodeindex");
                Integer count = map.get(String.valueOf(nodeIndex));
                Integer complteCount = completeMap.get(String.valueOf(nodeIndex));
                if (count != null) {
                    // 未完成
                    if(!"30".equals(object.getString("nodestatus"))){
                        map.put(String.valueOf(nodeIndex), ++count);
                    }
                }
                if(complteCount !=null){
                    // 已完成
                    if("30".equals(object.getString("nodestatus"))){
                        completeMap.put(String.valueOf(nodeIndex), ++complteCount);
                    }
                }
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(object.getString("assessstaus"))) {
                completedCount++;
            } else if (AssessStausEnum.JOINED.getStatus().equals(object.getString("assessstaus"))) {
                joined++;
            }
        }
        // Carries finished counts forward: those who finished node n-1 are added to node n. With
        // map {"1":4,"2":1} and completeMap {"1":3,"2":0}, "2" becomes 1+3 = 4 and "1" stays 4
        // because there is no "0". This must run before the text keys below are added, since
        // parseInt would throw on them.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String key = entry.getKey();
            String preKey = Integer.toString(Integer.parseInt(key) - 1);
            if (completeMap.get(preKey) != null) {
                Integer count = entry.getValue() + completeMap.get(preKey);
                entry.setValue(count);
            }
        }
        // Summary keys share the map with node keys, so callers tell them apart by name.
        map.put("completed", completedCount);
        joinflexparticipated = objects.length;
        map.put("joinflexparticipated", joinflexparticipated);
        map.put("joined", joined);
        return map;
    }

    /**
     * 活动绩效周期维度的人数
     *
     * @param activityId 活动id
     * @return 数据集
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId, DynamicObjectCollection entryEntity) {
        Map<String, Integer> map = new HashMap<>(16);
        // These rows can hold exited objects, which are tallied under "exited" and kept out of
        // "all".
        final DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryListByActId(activityId);
        Map<String, Integer> completeMap = new HashMap<>(16);
        int seq = 1;
        // Same zero seeding as in queryCountByActId: one numeric key per entryEntity row in both
        // maps.
        for (DynamicObject obj : entryEntity) {
            map.put(String.valueOf(seq), 0);
            completeMap.put(String.valueOf(seq), 0);
            seq++;
        }
        int joinedCount = 0;
        int inHandCount = 0;
        int completedCount = 0;
        int exited = 0;
        for (DynamicObject object : objects) {
            String status = object.getString("assessstaus");
            if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                joinedCount++;
            } else if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                int nodeIndex = object.getInt("nodeindex");
                Integer count = map.get(String.valueOf(nodeIndex));
                Integer complteCount = completeMap.get(String.valueOf(nodeIndex));
                if (count != null) {
                    // 未完成
                    if(!"30".equals(object.getString("nodestatus"))){
                        map.put(String.valueOf(nodeIndex), ++count);
                    }
                }
                if(complteCount !=null){
                    // 已完成
                    if("30".equals(object.getString("nodestatus"))){
                        completeMap.put(String.valueOf(nodeIndex), ++complteCount);
                    }
                }
                inHandCount++;
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                completedCount++;
            } else if (AssessStausEnum.Exited.getStatus().equals(status)) {
                exited++;
            }
        }
        // "all" is joined plus in progress plus completed; exited objects and any other status are
        // excluded.
        map.put("all", joinedCount + inHandCount + completedCount);
        map.put("joined", joinedCount);
        map.put("haveInHand", inHandCount);
        map.put("completed", completedCount);
        map.put("exited", exited);
        // Same carry-forward from the previous node. The isNumber check skips the summary keys
        // already added, such as "all", which parseInt would reject.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            String key = entry.getKey();
            if(isNumber(key)){
                String preKey = Integer.toString(Integer.parseInt(key) - 1);
                if (completeMap.get(preKey) != null) {
                    Integer count = entry.getValue() + completeMap.get(preKey);
                    entry.setValue(count);
                }
            }
        }

        //协同人数
        int coorCount = new CoorganizerEntityService().countByActivityId(activityId);
        map.put("coorCount",coorCount);
        return map;
    }

    /**
     * 判断是否为数字
     */
    public static boolean isNumber(String str) {
        // Matches an optional sign, digits and an optional decimal fraction, e.g. "12", "-3" or
        // "+1.5"; the pattern is compiled on every call.
        String regex = "^[-+]?\\d*(\\.\\d+)?$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }


    /**
     * 活动层面的统计
     */
    public Map<String, Integer> queryJoinInCountByActId(Long activityId) {
        // Activity-level tally with no per-node breakdown and, unlike the overload, no "all" or
        // "coorCount" keys; rows with other statuses are skipped.
        Map<String, Integer> map = new HashMap<>(16);

        final DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryListByActId(activityId);

        int joinedCount = 0;
        int inHandCount = 0;
        int completedCount = 0;
        int exited = 0;
        for (DynamicObject object : objects) {
            String status = object.getString("assessstaus");
            if (AssessStausEnum.JOINED.getStatus().equals(status)) {
                joinedCount++;
            } else if (AssessStausEnum.HAVE_IN_HAND.getStatus().equals(status)) {
                inHandCount++;
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(status)) {
                completedCount++;
            } else if (AssessStausEnum.Exited.getStatus().equals(status)) {
                exited++;
            }
        }
        map.put("joined", joinedCount);
        map.put("haveInHand", inHandCount);
        map.put("completed", completedCount);
        map.put("exited", exited);



        return map;
    }

    /**
     * 活动绩效周期维度的人数
     *
     * @param activityId 活动id
     * @return 数据集
     */
    public Map<String, Integer> queryNodeCountByActId(Long activityId, Integer nodeIndex, Long nodeId) {
        // Keys are the label names of the node's statuses, plus the to-be-evaluated and
        // to-be-confirmed labels when those overrides apply.
        Map<String, Integer> resultMap = new HashMap<>(16);
        final DynamicObject[] objects =
            new ActivityEvaluationObjectEntityService().queryNodeStatusByActId(activityId, nodeIndex);

        // The statuses to report come from nodeId, while nodeIndex is the node's position within
        // the activity; the two must describe the same node.
        List<AssessNodeStatusEnum> nodeStatusList = AssessNodeStatusEnum.getNodeStatusList(nodeId);
        // Chains or/and onto one QFilter to select this activity's objects that are at a later
        // node, completed overall, or at this node with status "30". Its count replaces every "30"
        // figure except target-formulated and evaluated.
        QFilter completed = new QFilter("assessnode", ">", nodeId);
        completed.or(new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus()));
        QFilter currentNodeCompleted = new QFilter("assessnode", "=", nodeId);
        currentNodeCompleted.and(new QFilter("nodestatus", "=", "30"));
        completed.or(currentNodeCompleted);
        completed.and(new QFilter("activity", "=", activityId));

        // The id lists from the adjustment service become counts of epa_actevalobj rows with those
        // ids.
        List<Long> objIds = new ActEvalObjAdjApplicationService().queryFormulatedObjIdByActivityId(activityId);
        int farmolateCount =
            new ActivityEvaluationObjectEntityService().count("epa_actevalobj",
                new QFilter[] {new QFilter("id", "in", objIds)});

        List<Long> evaobjIds = new ActEvalObjAdjApplicationService().queryEvaluatedObjIdByActivityId(activityId);
        int evalCount =
            new ActivityEvaluationObjectEntityService().count("epa_actevalobj",
                new QFilter[] {new QFilter("id", "in", evaobjIds)});

        int completeCount =
            new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[] {completed});

        Map<String, Integer> countMap = new HashMap<String, Integer>(16);
        // Activity status and time plan are used below to detect the last node of an executing
        // activity.
        DynamicObject activity =
            new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        String status = activity.getString("activitystatus");
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();
        boolean isExistCalibration =
            activityEntityService.judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.CARLIBRATE_PERFORMANCE);
        for (DynamicObject object : objects) {
            // An object at the EVALUATE_PERF node is skipped only when the activity has a
            // calibration node and nodeId is neither null nor EVALUATE_PERF. For example, with
            // calibration present and nodeId CONFIRM_PERFRESULT, an object at EVALUATE_PERF is
            // left out; every other row is counted.
            if ((null == nodeId || nodeId.compareTo(PassNodeConstants.EVALUATE_PERF) == 0 || !isExistCalibration)
                || (object.getInt("assessnode") != PassNodeConstants.EVALUATE_PERF.longValue())) {
                // Key is the node index joined with the status text, e.g. index 1 and status "30"
                // give "130".
                String key = object.getInt("nodeindex")
                    + object.getString("nodestatus");
                Integer count = countMap.get(key);
                if (count == null) {
                    countMap.put(key, 1);
                } else {
                    countMap.put(key, ++count);
                }
            }
        }
        for (AssessNodeStatusEnum assessNodeStatusEnum : nodeStatusList) {
            String nodeStatus = assessNodeStatusEnum.getStatus();
            String key;
            // A node's first status is read from the previous node's finished bucket: nodeIndex 3
            // gives key "230". On node 1 the node's own key is used. nodeIndex is unboxed here, so
            // a null value throws.
            if (nodeIndex > 1 && assessNodeStatusEnum.isFirstStatus()) {// 如果第一个状态为未开始并且不在节点1,查询上个节点完成的数据
                key = (nodeIndex - 1) + "30";
            } else {
                key = nodeIndex + assessNodeStatusEnum.getStatus();
            }
            // A status with no matching rows reports 0 rather than being absent.
            if (countMap.get(key) != null) {
                resultMap.put(assessNodeStatusEnum.getLabelName(), countMap.get(key));
            } else {
                resultMap.put(assessNodeStatusEnum.getLabelName(), 0);
            }
            // Finished figures come from the separate count queries rather than from the grouped
            // rows.
            if (HRStringUtils.equals("30", nodeStatus)) {
                if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),
                    AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName())) {// 目标制定完成是已经制定目标的人员
                    resultMap.put(assessNodeStatusEnum.getLabelName(), farmolateCount);
                } else if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),
                    AssessNodeStatusEnum.EVALUATED.getLabelName())) {// 已评估完成是已经进行评估的人员
                    resultMap.put(assessNodeStatusEnum.getLabelName(), evalCount);
                } else {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), completeCount);
                }
            }
            // 如果是执行中状态且为最后节点，最后一个状态的数量取考核完成数
            if (ActivityStatusEnum.EXECUTING.getValue().equals(status) && timePlanEntry.size() == nodeIndex
                && assessNodeStatusEnum.isLastStatus()) {

                // This runs after the "30" branch, so on the last node of an executing activity it
                // wins even when the last status is also "30". The node is the last one when the
                // time-plan size equals nodeIndex.
                int count =
                    new ActivityEvaluationObjectEntityService().queryAssessCompleteCountByActId(activityId);
                resultMap.put(assessNodeStatusEnum.getLabelName(), count);
            }

        }

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // 判断是否存在指标设定节点
        boolean isExistIndicatorNode = assessActivityEntityService
            .judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
        // Without an indicator-setting node, the to-be-evaluated figure comes from a dedicated
        // query and overwrites any value set in the loop.
        if (!isExistIndicatorNode) {
            int tobeEvaluateCount =
                new ActivityEvaluationObjectEntityService().queryToBeEvaluateActevaObjCount(activityId);
            resultMap.put(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName(), tobeEvaluateCount);
        }
        // 判断是否存在绩效评估、结果确认、绩效汇总、绩效校准节点
        List<Long> nodeIdList = Arrays.asList(PassNodeConstants.EVALUATE_PERF, PassNodeConstants.CONFIRM_PERFRESULT,
            PassNodeConstants.SUMMARY_PERFORMANCE, PassNodeConstants.CARLIBRATE_PERFORMANCE);
        List<Long> existNodeIdList = assessActivityEntityService.judgeIsExistSpecifiedActivitys(activityId, nodeIdList);
        // To-be-confirmed is overridden only when evaluate and confirm nodes exist and neither
        // summary nor calibration does.
        if (existNodeIdList.contains(PassNodeConstants.EVALUATE_PERF)
            && existNodeIdList.contains(PassNodeConstants.CONFIRM_PERFRESULT)
            && !existNodeIdList.contains(PassNodeConstants.SUMMARY_PERFORMANCE)
            && !existNodeIdList.contains(PassNodeConstants.CARLIBRATE_PERFORMANCE)) {
            int tobeconfirmedCount =
                new ActivityEvaluationObjectEntityService().queryTobeconfirmedActevaObjCount(activityId);
            resultMap.put(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName(), tobeconfirmedCount);
        }
        return resultMap;
    }

    /**
     * 活动绩效周期维度的人数
     *
     * @param activityId 活动id
     * @return 数据集
     */
    public Map<Long, Map<String, Integer>> batchQueryNodeCountByActId(Long activityId, List<Long> nodeIndexes,
        List<Long> nodeIds) {
        // Keyed by nodeId with one status map per node. Each map is built as in
        // queryNodeCountByActId, but without the calibration filter or the to-be-confirmed
        // override.
        Map<Long, Map<String, Integer>> retureMap = new HashMap<>(16);
        final DynamicObject[] allobjects =
            new ActivityEvaluationObjectEntityService().queryListByActIdExceptExit(activityId);
        Map<String, Integer> countMap = new HashMap<String, Integer>(16);
        // Groups all non-exited rows once by nodeindex plus nodestatus, and every node in the loop
        // reads from this shared grouping.
        for (DynamicObject object : allobjects) {
            String key = object.getInt("nodeindex")
                + object.getString("nodestatus");
            Integer count = countMap.get(key);
            if (count == null) {
                countMap.put(key, 1);
            } else {
                countMap.put(key, ++count);
            }
        }
        // nodeIndexes and nodeIds are paired by position, so nodeIds must be at least as long as
        // nodeIndexes; a repeated nodeId overwrites the earlier result.
        for (int i = 0; i < nodeIndexes.size(); i++) {
            Long nodeId = nodeIds.get(i);
            Long nodeIndex = nodeIndexes.get(i);
            Map<String, Integer> resultMap = new HashMap<>(16);
            List<AssessNodeStatusEnum> nodeStatusList = AssessNodeStatusEnum.getNodeStatusList(nodeId);
            // Only this filter depends on the loop's nodeId; the other queries in the body use
            // activityId alone.
            QFilter completed = new QFilter("assessnode", ">", nodeId);
            completed.or(new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus()));
            QFilter currentNodeCompleted = new QFilter("assessnode", "=", nodeId);
            currentNodeCompleted.and(new QFilter("nodestatus", "=", "30"));
            completed.or(currentNodeCompleted);
            completed.and(new QFilter("activity", "=", activityId));

            List<Long> objIds = new ActEvalObjAdjApplicationService().queryFormulatedObjIdByActivityId(activityId);
            int farmolateCount =
                    new ActivityEvaluationObjectEntityService().count("epa_actevalobj",
                            new QFilter[] {new QFilter("id", "in", objIds)});

            List<Long> evaobjIds = new ActEvalObjAdjApplicationService().queryEvaluatedObjIdByActivityId(activityId);
            int evalCount =
                    new ActivityEvaluationObjectEntityService().count("epa_actevalobj",
                            new QFilter[] {new QFilter("id", "in", evaobjIds)});

            int completeCount =
                new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[] {completed});

            DynamicObject activity =
                new AssessActivityEntityService().queryActivityPAssessNode(activityId);
            String status = activity.getString("activitystatus");
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");

            for (AssessNodeStatusEnum assessNodeStatusEnum : nodeStatusList) {
                String nodeStatus = assessNodeStatusEnum.getStatus();
                String key;
                // nodeIndex is a Long here; the same previous-node rule applies, e.g. index 2
                // gives key "130".
                if (nodeIndex > 1 && assessNodeStatusEnum.isFirstStatus()) {// 如果第一个状态为未开始并且不在节点1,查询上个节点完成的数据
                    key = (nodeIndex - 1) + "30";
                } else {
                    key = nodeIndex + assessNodeStatusEnum.getStatus();
                }
                if (countMap.get(key) != null) {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), countMap.get(key));
                } else {
                    resultMap.put(assessNodeStatusEnum.getLabelName(), 0);
                }
                if (HRStringUtils.equals("30", nodeStatus)) {
                    if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),
                            AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName())) {// 目标制定完成是已经制定目标的人员
                        resultMap.put(assessNodeStatusEnum.getLabelName(), farmolateCount);
                    } else if (HRStringUtils.equals(assessNodeStatusEnum.getLabelName(),
                            AssessNodeStatusEnum.EVALUATED.getLabelName())) {// 已评估完成是已经进行评估的人员
                        resultMap.put(assessNodeStatusEnum.getLabelName(), evalCount);
                    } else {
                        resultMap.put(assessNodeStatusEnum.getLabelName(), completeCount);
                    }
                }
                // 如果是执行中状态且为最后节点，最后一个状态的数量取考核完成数
                if (ActivityStatusEnum.EXECUTING.getValue().equals(status) && timePlanEntry.size() == nodeIndex
                        && assessNodeStatusEnum.isLastStatus()) {

                    int count =
                            new ActivityEvaluationObjectEntityService().queryAssessCompleteCountByActId(activityId);
                    resultMap.put(assessNodeStatusEnum.getLabelName(), count);
                }

            }

            AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
            // 判断是否存在指标设定节点
            boolean isExistIndicatorNode = assessActivityEntityService
                    .judgeIsExistSpecifiedActivity(activityId, PassNodeConstants.SET_INDICATOR);
            // Applied per node, so every node's map gets the to-be-evaluated override when the
            // activity has no indicator-setting node.
            if (!isExistIndicatorNode) {
                int tobeEvaluateCount =
                        new ActivityEvaluationObjectEntityService().queryToBeEvaluateActevaObjCount(activityId);
                resultMap.put(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName(), tobeEvaluateCount);
            }
            retureMap.put(nodeId, resultMap);
        }
        return retureMap;
    }

    /**
     * 查询是否为最后节点且为活动结束状态
     */
    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd (Long actId, AssessNodeStatusEnum assessNodeStatusEnum) {
        // Loads the activity with its time plan, whose last row marks the final node.
        DynamicObject activity =
                new AssessActivityEntityService().queryActivityPAssessNode(actId);
        // 最后一个节点和结束状态才是已结束状态
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");

		// True when the last time-plan row's activity.index equals the status's node id; an empty
		// time plan makes get(size - 1) throw.
		boolean isLastNode = timePlanEntry.get(timePlanEntry.size() - 1).getLong("activity.index") == assessNodeStatusEnum.getNodeId().longValue();
		// The tuple order is (isLastNode, activityEnd); the second is true only when the activity
		// status equals the COMPLETED value.
		boolean activityEnd = ActivityStatusEnum.COMPLETED.getValue().equals(activity.getString("activitystatus"));
		return new Tuple(isLastNode,activityEnd);
    }

    public int getNowNodeIndex(Long activityId){
        final DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryListByActId(activityId);
        // Returns the highest nodeindex among the activity's evaluation objects, or 0 when there
        // are none.
        int index = Arrays.stream(objects).max(Comparator.comparing(item->item.getInt("nodeindex"))).map(item->
                item.getInt("nodeindex")
        ).orElse(0);
        return index;
    }

    /**
     * Builds the performance-summary tab counts. The not-completed figure comes from the entity
     * service's current-and-previous-node count. The completed figure counts epa_actevalobj rows
     * whose id appears in the summarized-object record list. The result map always has exactly the
     * keys notcompletedCount and completedCount.
     */
    public Map<String, Integer> queryPerformSummaryLabCount(Long activityId, Long preNodeId, Long currNodeId) {
        int notcompletedCount = new ActivityEvaluationObjectEntityService().queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);

        List<Long> compeleteObj = new ActivityObjRecordEntityService().queryPerfSummaryedObjIdByActivityId(activityId);
        QFilter completed = new QFilter("id", "in", compeleteObj);
        int completeCount = new ActivityEvaluationObjectEntityService().count("epa_actevalobj", new QFilter[]{completed});
        HashMap<String, Integer> result = new HashMap<>();
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completeCount);
        return result;
    }

    /**
     * 查询当前节点、上一结果校准节点标签栏数量
     *
     * @param activityId 活动id
     * @param preNodeId  上一结果校准节点
     * @param currNodeId 当前节点
     * @return Map<String, Integer>
     */
    public Map<String, Integer> queryPerfCalibrationLabCount(Long activityId, Long preNodeId, Long currNodeId) {
        // Same map shape as the summary variant. When no calibrated object ids exist, the count
        // query is skipped and completedCount stays 0.
        int notcompletedCount = new ActivityEvaluationObjectEntityService().queryCurrNodeAndPreNodeCompletedCount(activityId, preNodeId, currNodeId);
        List<Long> idList = new ActivityObjRecordEntityService().queryPerfCalibratedObjIdByActivityId(activityId);
        int completedCount = 0;
        if (CollectionUtils.isNotEmpty(idList)) {
            QFilter evalObjIdFilter = new QFilter("id", "in", idList);
            completedCount = new ActivityEvaluationObjectEntityService().count(new QFilter[]{evalObjIdFilter});
        }
        HashMap<String, Integer> result = new HashMap<>();
        result.put("notcompletedCount", notcompletedCount);
        result.put("completedCount", completedCount);
        return result;
    }

    /**
     * 根据活动id查询活动对象关联数据
     *
     * @param activityId 活动id
     * @return 活动对象数据
     */
    public DynamicObject[] queryListByActId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryListByActId(activityId);
    }

    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        return new ActivityEvaluationObjectEntityService().queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 获取提示信息
     *
     * @param key 提示标识
     * @return 第一条提示，没有时返回空串
     */
    public String getTips(String key, DynamicObject dy) {
        // Tips are looked up under the epa_activity form with the caller's key and data object.
        // Only the first tip is returned and any others are dropped.
        IHRCSTipService tipService = new HRCSTipServiceImpl();
        List<String> tips = tipService.getTips("epa_activity", key, dy);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    /**
     * 根据活动id查询评估对象数据
     *
     * @param activityId 活动id
     * @return DynamicObject[] 评估对象数据
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return new ActivityEvaluationObjectEntityService().queryEvaObjByActivityId(activityId);
    }

    public DynamicObject queryActivityEvaluationObjectById(Long actevalobjId) {
        return new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById(actevalobjId);
    }

    /**
     * 保存活动对象
     *
     * @param activity       评估活动对象
     * @param assessObjectArr 数据
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        // Only forwards to ActivityEvaluationObjectDomainService.addEvaluationObjects, which takes
        // the objects first and the activity second, the reverse of this method's parameters.
        new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, activity);
    }

    /**
     * 查询活动对象
     *
     * @param primaryKeyValues 主键id
     * @return 返回活动对象
     */
    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        return new ActivityEvaluationObjectEntityService().queryByPkValues(primaryKeyValues);
    }

    /**
     * 结束流程
     *
     * @param flowId 流程id
     */
    public void endProcess(long flowId) {
        new FlowRuProcDomainService().endProcess(flowId);
    }

    /**
     * Saving runs first, so the exit state already set on the entities by the caller is persisted
     * before their to-do messages are expired with the fixed type argument "2".
     */
    public void exitObject(DynamicObject[] dataEntities) {
        // 保存退出标识
        new ActivityEvaluationObjectEntityService().save(dataEntities);

        // 清理待办
        TodoMsgUtils.expiredTodoMsgToPSS(dataEntities,"2");
    }

    /**
     * 修改评估对象表中的评估组
     *
     * @param groupId 评估组id
     * @param pkIds   评估对象
     */
    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {

        // Loads the stored rows by primary key, so only the group and the audit fields change, and
        // all other fields keep their persisted values.
        DynamicObject[] evalObj = new ActivityEvaluationObjectEntityService().queryByPkValues(pkIds);
        long currUserId = RequestContext.get().getCurrUserId();
        // One Date is taken before the loop, so every row in the batch gets the same modify time.
        Date modifyTime = new Date();
        for (DynamicObject assessObjectDatum : evalObj) {
            assessObjectDatum.set("assgroup", groupId);
            //操作信息
            assessObjectDatum.set("modifytime", modifyTime);
            assessObjectDatum.set("modifier", currUserId);
        }
        new ActivityEvaluationObjectEntityService().save(evalObj);
    }

    /**
     * 查询待评估的评估对象数据
     *
     * @param activityId 活动id
     * @param nodeIndex  当前节点在方案的index
     * @return 返回待评估的评估对象数据
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {

        //获取上一个节点
        int lastIndex = Integer.parseInt(nodeIndex.toString()) - 1;
        // lastIndex is parsed from nodeIndex.toString(), so nodeIndex may be a number or a numeric
        // string; anything else throws NumberFormatException. Example: nodeIndex "3" gives
        // lastIndex 2, which getNodeIdByActIdAndIndex turns into time-plan entry 1.
        Long nodeId = getNodeIdByActIdAndIndex(activityId, lastIndex);

        // The status this previous node hands on is resolved from its id. It is used only by the
        // node-checking query below.
        AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getLastNodeStatus(nodeId);

        AssessActivityEntityService activityEntityService = new AssessActivityEntityService();

        // Both flags come from the activity's configured nodes and pick which query runs. The ids
        // 1L and 4L are passed through as given.
        boolean isExistFomulateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, 1L);
        boolean isExistEvaluateNode = activityEntityService.judgeIsExistSpecifiedActivity(activityId, 4L);

        // 没有绩效制定节点但有绩效评估节点时，获取待评估对象不校验节点流转情况
        if (!isExistFomulateNode && isExistEvaluateNode) {
            // Index 0, node 0L and a null status are passed so the entity query applies no
            // previous-node condition. The node lookups above have still run by this point.
            return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, 0, 0L, null);
        }
        // Otherwise objects are filtered by the previous node's index, id and handed-on status.
        return new ActivityEvaluationObjectEntityService().queryToBeEvalObjs(activityId, lastIndex, nodeId, nodeStatusEnum.getStatus());
    }



    /**
     * 根据流程中的index 获取流程中的id
     *
     * @param activityId 活动id
     * @param nodeIndex  流程节点index
     * @return 当前流程节点id
     */
    public Long getNodeIdByActIdAndIndex(Long activityId, int nodeIndex) {
        // Reads the activity's time-plan entries in their stored order. An activity without
        // entries makes the final get throw IndexOutOfBoundsException.
        DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");

        //最外层的流程index比实际多1
        int entrySeq;
        // The outer index is one higher than the entry position. For example, nodeIndex 3 selects
        // entry 2, and a value beyond the entry count throws.
        if (nodeIndex > 0) {
            entrySeq = nodeIndex - 1;
        } else {
            //取评估节点的上一个节点，找不到时取第一个节点
            DynamicObject evalNode = timePlanEntry.stream().filter(dy -> dy.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()).findAny().orElse(null);
            int seq = timePlanEntry.indexOf(evalNode);
            if (seq > 0) {
                entrySeq = seq - 1;
            } else {
                entrySeq = 0;
            }
        }
        // Returns the id of the node referenced by the chosen entry, not the entry's own id.
        return timePlanEntry.get(entrySeq).getDynamicObject("activity").getLong("id");
    }

    /**
     * 获取评估对象按流程分组
     *
     * @param activityId 活动id
     * @param nodexIndex 当前节点索引
     * @return Map<Object, Long>
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodexIndex) {
        // Counts to-be-evaluated objects per evalflow primary key. Every returned object must
        // carry an evalflow, since its key is read directly. A null or empty result returns a new
        // empty map.
        DynamicObject[] objs = queryToBeEvalObjs(activityId, nodexIndex);
        if (null != objs && objs.length > 0) {
            return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
        }
        return new HashMap<>(16);
    }

    /**
     * 根据id查询流程
     *
     * @param pkValue 流程id
     * @return 返回流程实例
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> pkValue) {
        // Passes the id set straight to WorkFlowEntityService, which returns the matching flow
        // rows.
        return new WorkFlowEntityService().getWorkflowById(pkValue);
    }



    /**
     * Loads one flow-definition process row by its primary key.
     */
    public DynamicObject queryFlowProcPkValue(Long pkValue) {
        return new FlowDefProcEntityService().getFlowDefProcByPkValue(pkValue);
    }

    /**
     * 获取评估对象按流程分组
     *
     * @param activityId 活动id
     * @return Map<Object, Long>
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        // Counts in-progress objects per evalflow key, for example three objects on flow 10 gives
        // {10=3}. An empty array yields an empty map from the collector.
        DynamicObject[] objs = queryNormalEvaluated(activityId);
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
    }

    public DynamicObject[] queryNormalEvaluated(Long activityId) {
        // Starts from objects that have an evaluated record. It then drops those whose finish type
        // is finish-eval, hand-input or no-part-eval, and those in the exited status. Only id,
        // evalflow and evalflowins are loaded.
        List<Long> objIds = new ActivityObjRecordEntityService().queryEvaluatedObj(activityId);
        List<String> finishEval = Arrays.stream(new String[]{
                EvalfinishtypeEnum.FINISH_EVAL.getType(),
                EvalfinishtypeEnum.HANDWORK_INPUT.getType(),
                EvalfinishtypeEnum.NOPART_EVAL.getType(),
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", objIds)
                .and("evalfinishtype", "not in", finishEval)
                .and("assessstaus", "!=",AssessStausEnum.Exited.getStatus());
        return new ActivityEvaluationObjectEntityService().query("id, evalflow, evalflowins", new QFilter[]{qFilter});
    }

    /**
     * 根据流程查找评估对象
     * 按流程节点定义分组
     *
     * @param flowId     流程id
     * @param activityId 活动id
     * @return Map<Long, List < DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        // Selects objects of the activity that sit on the given flow. They must be at the assess
        // node tied to TO_BE_EVALUATED and be either to-be-evaluated or evaluating.
        List<String> nodeStatus = Arrays.stream(new String[]{
                AssessNodeStatusEnum.TO_BE_EVALUATED.getStatus(),
                AssessNodeStatusEnum.EVALUATING.getStatus()
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", nodeStatus)
                .and("assessnode", "=", AssessNodeStatusEnum.TO_BE_EVALUATED.getNodeId())
                .and("evalflow", "=", flowId);
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("id, evalflowins.currentnode", new QFilter[]{qFilter});
        // The current runtime node ids may repeat, since several objects can sit on the same node.
        // The in-filter then loads each node once.
        List<Long> nodeIds = Arrays.stream(objDys).map(dy -> dy.getLong("evalflowins.currentnode.id")).collect(Collectors.toList());
        DynamicObject[] nodeDys = new FlowRuNodeEntityService().query("flownodedef", new QFilter[]{new QFilter("id", "in", nodeIds)});

        // Objects are first grouped by runtime node. The loop then re-keys them by that node's
        // definition id, so runtime nodes sharing a definition merge.
        Map<Long, List<DynamicObject>> objGroupByNodeMap = Arrays.stream(objDys).collect(Collectors.groupingBy(obj -> obj.getLong("evalflowins.currentnode.id")));
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(16);

        //流程节点id 流程节点定义id 流程评估对象
        for (DynamicObject nodeDy : nodeDys) {
            Long nodeDefId = (Long) nodeDy.getDynamicObject("flownodedef").getPkValue();
            Long nodeId = (Long) nodeDy.getPkValue();
            List<DynamicObject> objListByNode = objGroupByNodeMap.get(nodeId);
            // The first runtime node's list is stored as is, and later nodes with the same
            // definition are appended to it. Example: nodes 11 and 12 both on definition 5,
            // holding 2 and 3 objects, give 5 mapped to 5 objects.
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
     * 根据活动对象id获取绩效档案的绩效组织
     *
     * @param actevalobjIdList 活动对象id
     * @return map key 活动对象id value 绩效组织集合
     */
    public Map<Long, List<Long>> getPerffilevOrgIdById(List<Long> actevalobjIdList) {
        // Each object id maps to a one-element list holding its performance file's admin org id. A
        // repeated id in the query result would make toMap throw IllegalStateException.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryPerffilevOrgIdById(actevalobjIdList);
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> adminorgIdList = new ArrayList<>(1);
            adminorgIdList.add(y.getLong("perffile.adminorg.id"));
            return adminorgIdList;
        }));

    }

    /**
     * 根据活动对象id获取考核责任人
     *
     * @param actevalobjIdList 活动对象id
     * @return map key 活动对象id value 责任人信息集合
     */
    public Map<Long, List<Long>> queryActivityRespersonIdByIds(List<Long> actevalobjIdList) {
        // resperson is a multi-valued field, and each person id is read from its fbasedataid_id
        // column. If an object id occurs twice, the second list is appended to the first.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,resperson", actevalobjIdList);
        Map<Long, List<Long>> map = new HashMap<>(16);
        for (int i = 0; i < objs.length; i++) {
            List<Long> fbasedataidIdList = objs[i].getDynamicObjectCollection("resperson").stream()
                    .map(x -> x.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            Long actevalobjId = objs[i].getLong("id");
            List<Long> longList = map.get(actevalobjId);
            if (longList != null && longList.size() != 0) {
                longList.addAll(fbasedataidIdList);
                map.put(actevalobjId, longList);
            } else {
                map.put(actevalobjId, fbasedataidIdList);
            }
        }
        return map;
    }

    /**
     * 根据活动对象Id获取活动所属方案的创建人id
     *
     * @param actevalobjIdList 活动对象id集合
     * @return map key 活动对象id  value 方案创建人id集合
     */
    public Map<Long, List<Long>> queryActivityCreateSchemeIdByIds(List<Long> actevalobjIdList) {
        // Resolves each object's activity id, then loads those activities with their scheme
        // creator id. Every id in the input list must come back from the first query, because
        // temMap.get is dereferenced for each one.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.id", actevalobjIdList);
        List<Long> activityIdList = Arrays.stream(objs).map(x -> x.getLong("activity.id")).collect(Collectors.toList());
        Map<Long, Long> temMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("activity.id")));
        Map<Long, List<Long>> map = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", activityIdList);
        DynamicObject[] activity = new AssessActivityEntityService().query("id,scheme.creator.id", new QFilter[]{idFilter});
        // Matches every input id against every loaded activity. Example: objects a and b both on
        // activity 7 each map to a singleton list holding the scheme creator of activity 7.
        for (int i = 0; i < actevalobjIdList.size(); i++) {
            for (int j = 0; j < activity.length; j++) {
                Long actevalobjId = actevalobjIdList.get(i);
                if (temMap.get(actevalobjId).equals(activity[j].getLong("id"))) {
                    map.put(actevalobjId, Collections.singletonList(activity[j].getLong("scheme.creator.id")));
                }
            }
        }
        return map;
    }

    public Map<Long, List<Long>> queryActivityCreateIdByIds(List<Long> actevalobjIdList) {
        // Same shape as the scheme variant, but the value is the activity's own creator. toMap
        // throws on a repeated object id.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,activity.creator.id", actevalobjIdList);
        return Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            List<Long> creatorIdList = new ArrayList<>(1);
            creatorIdList.add(y.getLong("activity.creator.id"));
            return creatorIdList;
        }));
    }

    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        // Counts formulating objects per formulateflow key. Each object must carry a formulate
        // flow, since no null filter is applied here.
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulatingObjs(activityId);
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryTobeFormulateObjs(activityId);
        // Objects without a formulate flow are skipped before grouping, so they appear in no
        // count.
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow"))).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }

    /**
     * 判断活动下是否存在制定监控的评估对象
     *
     * @param activityId 方案活动id
     * @return true存在，false不存在
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        // Returns the entity service's answer for whether any object of the activity is under
        // formulation monitoring.
        return new ActivityEvaluationObjectEntityService().isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     * Returns an empty list when the tasks pass, otherwise one or both messages. Tasks spanning
     * more than one evaluation object or more than one role definition fail the first check.
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus, isskipexpired", new QFilter[]{idFilter});
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(ResManager.loadKDString("仅支持对单个评估对象中“角色”一致的评估任务批量操作。", "ActEvalObjManageDomainService_0", "opmc-epa-business", new Object[0]));
        }
        // 校验任务，必须是已评估状态，或者为已过期且跳过的任务
        boolean failStatus = Arrays.stream(taskDys).anyMatch(task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSED.getCode())
                && (!HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.EXPIRED.getCode()) || !task.getBoolean("isskipexpired")));
        // Example: a task with the EXPIRED code and isskipexpired false fails, while an EXPIRED
        // task with the flag true, or a PROCESSED task, passes.
        if (failStatus) {
            validateResult.add(ResManager.loadKDString("状态为“已评估”的评估任务才能重新评估，请重新选择。", "ActEvalObjManageDomainService_1", "opmc-epa-business", new Object[0]));
        }
        return validateResult;
    }

    /**
     * Checks only that all tasks share one object and one role definition; task status is not
     * checked here. The message is passed through the custom terminology service before it is
     * added.
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIdList) {
        QFilter idFilter = new QFilter("id", "in", taskIdList);
        DynamicObject[] taskDys = new FlowRuTaskEntityService().query("flowruproc.actevalobj, flowrurole.flowdefrole, taskstatus", new QFilter[]{idFilter});
        Map<Long, List<DynamicObject>> groupByObjMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        Map<Long, List<DynamicObject>> groupByRoleMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(task -> task.getLong("flowrurole.flowdefrole.id")));
        List<String> validateResult = new ArrayList<>(10);
        if (groupByObjMap.size() > 1 || groupByRoleMap.size() > 1) {
            validateResult.add(new CustomTerminologyDomainService().getCusTerminology(ResManager.loadKDString("仅支持对单个制定对象中“角色”一致的制定任务操作重新制定。", "ActEvalObjManageDomainService_2", "opmc-epa-business", new Object[0])));
        }
        return validateResult;
    }

    /**
     * 批量撤回任务
     * @param taskIds 任务id
     * @param reason 撤回理由
     * @return 撤回结果
     */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        // Rolls back the given tasks with the reason through FlowRuSecondDomainService and returns
        // its result object unchanged.
        return new FlowRuSecondDomainService().rollbackTask(taskIds, reason);
    }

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
            List<DynamicObject> nodeDys = nodeDyMap.getOrDefault(nodeId, Collections.emptyList());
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
        ObjsetScoreRecordDomainService OBJSETSCORERECORD_ENTITY_SERVICE = new ObjsetScoreRecordDomainService();
        OBJSETSCORERECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{objFilter, nodeFilter});
    }

    /**
     * 删除son信息
     * @param objIds
     */
    private void deleteSont(List<Long> objIds) {
        // 加分son
        DynamicObject[] addSubSon = new ObjAddSubNodeResEntityService().querySonByActObjId(objIds);
        // Clears the reference field on every add/sub node result linked to the given objects,
        // then saves the whole array back.
        Arrays.stream(addSubSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));
        new ObjAddSubNodeResEntityService().save(addSubSon);

        // 生成son|gensont
        DynamicObject[] genSon = new ObjGenNodeResEntityService().querySonByActObjId(objIds);
        // Same clearing for general node results; each entity type has its own service, so each
        // array is saved separately.
        Arrays.stream(genSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));
        new ObjGenNodeResEntityService().save(genSon);

        // sont
        DynamicObject[] sontObj = new ObjNodeResEntityService().querySontByActObjId(objIds);
        // Node results are cleared on a different field from the two arrays above.
        Arrays.stream(sontObj).forEach(dy -> dy.set(AssessScoreAbbrEnum.SONT.getCode(), null));
        new ObjNodeResEntityService().save(sontObj);

        // 过程管理-评价
        DynamicObject[] records = new ActivityObjRecordEntityService()
                .queryActRecordByObjIdsAndNodeId(objIds, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        // Evaluation-process records are set back to the evaluating status instead of being
        // deleted, so the node stays reachable.
        Arrays.stream(records).forEach(dy -> dy.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus()));
        new ActivityObjRecordEntityService().save(records);
    }
    public FlowValidateResultBo resetFormulate(Map<Boolean,List<Long>> actEvalObjIdMap){
        // Runs the flow reset first and keeps its validation result to return. Editability is only
        // adjusted afterwards, whatever that result says.
        FlowValidateResultBo resultBo =  new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "1");
        List<Long> actEvalObjIdList = new ArrayList<Long>(10);
        // Merges both Boolean groups into one list, skipping null or empty groups. Every object in
        // the request gets its indicators made editable, not only one group.
        for(Map.Entry<Boolean,List<Long>> entry:actEvalObjIdMap.entrySet()){
            if(!CollectionUtils.isEmpty(entry.getValue())){
                actEvalObjIdList.addAll(entry.getValue());
            }
        }
        dealIndicatorEditprop(actEvalObjIdList);
        return resultBo;
    }


    /**
     * Marks indicator entries as editable again after a reset. It walks the general-area instances
     * first, then the add/sub-area instances, with the same rule for both.
     */
    protected void dealIndicatorEditprop(List<Long> actEvalObjIdList) {
        ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
        // Area instances are loaded by evaluation-object id. Each one holds its indicators in the
        // entry collection "entryentity".
        DynamicObject[] genAreaInsDyns =objGenAreaInsEntityService.queryObjGenareaInsByActObjIds(actEvalObjIdList);
        if(null!=genAreaInsDyns && genAreaInsDyns.length>0) {
            for(DynamicObject genAreaIns:genAreaInsDyns) {
                DynamicObjectCollection objGenAreaIndColl = genAreaIns.getDynamicObjectCollection("entryentity");
                if(null!=objGenAreaIndColl && objGenAreaIndColl.size()>0) {
                    for(DynamicObject objGenAreaInd:objGenAreaIndColl) {
                        Long flowrunode = objGenAreaInd.getLong("flowrunode");
                        // An entry becomes editable only when it is bound to a flow node (non-zero
                        // id) and is not preinstalled. For example, flowrunode 0 or ispreinstall
                        // "1" leaves iseditable unchanged.
                        if(flowrunode.longValue() != 0L && !objGenAreaInd.getString("ispreinstall").equals("1")) {
                            objGenAreaInd.set("iseditable", "1");
                        }
                    }
                }
            }
            // One batch save per instance type, issued only when the query returned at least one
            // instance.
            objGenAreaInsEntityService.save(genAreaInsDyns);
        }
        ObjAddSubAreaInsEntityService objAddSubAreaInsEntityService =  new ObjAddSubAreaInsEntityService();
        DynamicObject[] addSubAreaInsDyns = objAddSubAreaInsEntityService.queryAddSubAreaInsByActObjIds(actEvalObjIdList);
        if(null!=addSubAreaInsDyns && addSubAreaInsDyns.length>0) {
            for(DynamicObject addSubAreaIns:addSubAreaInsDyns) {
                DynamicObjectCollection objAddSubAreaIndColl = addSubAreaIns.getDynamicObjectCollection("entryentity");
                if(null!=objAddSubAreaIndColl && objAddSubAreaIndColl.size()>0) {
                    for(DynamicObject objAddSubAareaInd:objAddSubAreaIndColl) {
                        Long flowrunode = objAddSubAareaInd.getLong("flowrunode");
                        if(flowrunode.longValue() != 0L && !objAddSubAareaInd.getString("ispreinstall").equals("1")) {
                            objAddSubAareaInd.set("iseditable", "1");
                        }
                    }
                }
            }
            // Saves the add/sub instances in one call, just like the general instances.
            objAddSubAreaInsEntityService.save(addSubAreaInsDyns);
        }
     }



    /**
     * 重置面谈流程
     *
     * @param actEvalObjIdMap 评价对象id分组
     * @return
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Uses the same reset entry point as resetFormulate but with a different process-type
        // argument. No indicator or object cleanup happens here; dealWithAfterResetInterview
        // handles that separately.
        return new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "3");
    }



    /**
     * Confirms the objects exist before deleting their cross-score and import-score indicators. If
     * none are found, nothing is deleted.
     */
    public void dealWithAfterResetFormulate(List<Long> objIds) {
       DynamicObject[] evalObjArr =new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
       if(ObjectUtils.isEmpty(evalObjArr)) {
            return;
       }
        //删除对象指标包含的交叉评分设置和导入评分指标，如果重置后正常结束运行,打分和导入打分在重新生成后再结束运行到等待评价时才生成
        deleteCrossConfNImportScoreByFilter(objIds);
    }

    private void deleteCrossConfNImportScoreByFilter(List<Long> objIds) {
        // Both deletions share one filter on the owning evaluation object id.
        QFilter qFilter =new QFilter("actevalobj", "in", objIds);
        new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
       new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter }); 
    }
    
    /**
     * Post-reset handling for the formulation flow. ruProcIdMap maps each evaluation-object id to
     * its new process instance, and its keys choose the objects. If none of the objects exist, the
     * method returns before changing anything.
     */
    public void dealWithAfterResetFormulate(Map<Long,Long> ruProcIdMap,boolean targetFormulatingForm) {
        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        ActivityEvaluationObjectDomainService  objectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjArr =objectDomainService.queryEvaluationObjectById(objIds);
        if(ObjectUtils.isEmpty(evalObjArr)) {
             return;
        }
        // One filter is built once and reused for the optional indicator deletes and the record
        // delete.
        QFilter qFilter =new QFilter("actevalobj", "in", objIds);
        //重置后到编制形式,指标状态改为编制中
        objectDomainService.updateNodeIndiToUnify(evalObjArr);
        //删除交叉评分设置 如果重置到编制指标就不删除交叉评分设置
        if(!targetFormulatingForm ) {
            //删除对象指标包含的交叉评分设置和导入评分指标，如果重置后正常结束运行,打分和导入打分在重新生成后再结束运行到等待评价时才生成
            new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
            // These deletes are skipped when the reset targets the formulating form, so
            // cross-score settings survive a return to indicator formulation.
            new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter }); 
        }
        //删除评价对象记录 
        new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] { qFilter }); 

        //修改评价对象状态,运行节点和流程信息等
       updateEvalObjFlowInfo(evalObjArr,ruProcIdMap);
     }


    /**
     * Post-reset handling for interview processes. Only the listed columns are loaded, then each
     * interview object is stamped with the current user, the time, the joined status and its new
     * process instance from the map.
     */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        DynamicObject[] evalObjArr =new InterviewObjEntityService().queryInterviewobjsById("id, modifier, modifytime, interstatus, interflowins", objIds);
        if(ObjectUtils.isEmpty(evalObjArr)) {
             return;
        }
        //修改评价对象状态,运行节点和流程信息等
        for(DynamicObject evalObj:evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            // The map is looked up by the object's own id. An object whose id is not a key gets a
            // null process instance.
            evalObj.set("interflowins", ruProcIdMap.get(evalObj.getLong("id")));
        }
       // All interview objects are saved in a single call.
       new InterviewObjEntityService().save(evalObjArr);
     }

     /**
      * 重置后修改评价对象状态,运行节点和流程信息等
      * @param evalObjArr
      * @param objRefProInstMap
      */
     private void updateEvalObjFlowInfo( DynamicObject[] evalObjArr ,Map<Long,Long> objRefProInstMap) {
        // Node index, node status and process activity are cleared, and the assessment status
        // becomes joined. The object is left waiting at the start of its new process.
        for(DynamicObject evalObj:evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //运行节点 清空
            evalObj.set("nodeindex", null);
            //评价对象节点状态 清空
            evalObj.set("nodestatus", null);
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            //流程活动 清空
            evalObj.set("assessnode", null);
            // Binds the object to its new formulation process instance, looked up by object id.
            evalObj.set("formulateflowins", objRefProInstMap.get(evalObj.getLong("id")));
        }
       // The changed objects are passed to updateEvalScore; this method issues no separate save.
       new IndicatorGroupDomainService().updateEvalScore(evalObjArr);
     }
     
    /**
     * Send-back to formulation. The cross-score and import-score deletes and the record status
     * update run before the existence check, so they happen even when no evaluation object is
     * found for the ids.
     */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        //打回编制形式删除对象指标包含的交叉评分设置和导入评分指标，如果重置后正常结束运行,打分和导入打分在重新生成后再结束运行到等待评价时才生成
        QFilter qFilter =new QFilter("actevalobj", "in", objIds);
        new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
       new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter }); 
       
       // 修改评价记录状态
       updateEvalObjRecord(objIds);
       //根据对象id查询对象信息
       DynamicObject[] evalObjArr =new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
       if(ObjectUtils.isEmpty(evalObjArr)) {
            return;
       }
       //修改评价对象状态,运行节点和流程信息等
       updateEvalObjTargetFormulating(evalObjArr);

   }

    /**
     * 更新评价记录的状态
     * @param objIds
     */
    private void updateEvalObjRecord(List<Long> objIds) {
        // Only records that are target-formulated on all three of status, node and node index are
        // selected. Records at any other stage are left alone.
        DynamicObject[] record = new ActivityObjRecordEntityService().query("nodestatus,assessnode",new QFilter[] {
                new QFilter("actevalobj", "in", objIds).and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("assessnode","=",AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodeindex","=",AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
        });
        // Each selected record is moved to target-changing. If the query returns nothing, the
        // update below receives an empty array.
        for(DynamicObject obj : record) {
            obj.set("nodestatus",AssessNodeStatusEnum.TARGET_CHANGING.getStatus());
        }
        // Uses update rather than save, writing only the loaded nodestatus and assessnode columns.
        new ActivityObjRecordEntityService().update(record);
    }

    /**
     * 修改评价对象目标编制结束,进行编制
     *
     * @param evalObjArr
     */
     private void updateEvalObjTargetFormulating( DynamicObject[] evalObjArr ) {
        // Puts each object back into target formulation: node index, node status and process
        // activity all point to the formulating stage, and the assessment status becomes in
        // progress.
        for(DynamicObject evalObj:evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //运行节点 目标制定
            evalObj.set("nodeindex", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            //评价对象状态 改为目标制定
            evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            //流程活动 目标制定
            evalObj.set("assessnode", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()));
        }
       // Unlike the reset path, these objects are saved directly through the evaluation-object
       // domain service.
       new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjArr);
     }


    /**
     * 根据交叉设置id查询评价对象
     * @param pkValues
     * @return
     */
    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        // Passes straight to the cross-indicator entity service, which looks up the cross records
        // for the given primary keys.
        return new ObjCrossIndicatorEntityService().queryActObjByCrossId(pkValues);
    }

    /**
     * 根据节点和指标查询指标交叉打分信息
     * @param nodeId 模板节点id
     * @param indicatorIds 指标id列表
     * @return 交叉打分信息
     */
    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {
        // Delegates to the cross-score service, keyed by template node and indicator list.
        return new CrossScoreDomainService().queryCrossRoleSetByIndicatorList(nodeId, indicatorIds);
    }

    /**
     * Returns the role definitions configured on a flow definition node.
     */
    public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
        return new FlowDefRoleEntityService().getDefRoleByDefNodeId(nodeId);
    }

    /**
     * 保存任务交叉设置信息
     * @param crossScoreBo 交叉数据
     * @return 设置结果
     */
    public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
        // The result is the cross-score service's success flag, returned as is.
        return new CrossScoreDomainService().setCrossScore(crossScoreBo);
    }

    /**
     * 获取评价人
     * @param nodeDefId 节点定义id
     * @param ids 交叉id
     * @return
     */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
        // Builds a display string of evaluators for each indicator, then maps it back to each
        // cross id. The result is keyed by cross id, not indicator id.
        Map<Long, String> indicatorToInfoMap = new HashMap<>(16);

        DynamicObject[] crossData = new ObjCrossIndicatorEntityService().queryActObjByCrossId(ids);
        // The cross ids must be unique, because toMap without a merge function throws
        // IllegalStateException on a duplicate key. Several cross ids may share an indicator.
        Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("indicator")));
        // Handlers are queried once per distinct indicator (values of idMap) for the given node
        // definition.
        Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            // Indicators with no cross role sets get no entry, so their cross ids later map to
            // null.
            if (ObjectUtils.isEmpty(crossRoleSets)) {
                continue;
            }
            // 根据turnoversort分组
            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
            // 根据turnoversort分组，升序排列
            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            StringBuilder info = new StringBuilder();
            for (Integer sort : keyList) {
                if (StringUtils.isNotBlank(info)) {
                    // Example: round 1 holds role R1 with handlers h1(001) and h2(002), and round
                    // 2 holds role R2 with h3(003). The string becomes
                    // "R1:h1(001),h2(002)->R2:h3(003)".
                    info.append("->");
                }
                List<DynamicObject> list = turnMap.get(sort);
                StringBuilder evalBuilder = new StringBuilder();
                for (DynamicObject dy : list) {
                    if (StringUtils.isNotBlank(evalBuilder)) {
                        evalBuilder.append("&");
                    }
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    StringBuilder nameBuilder = new StringBuilder();
                    for (DynamicObject obj : cols) {
                        if (StringUtils.isNotBlank(nameBuilder)) {
                            nameBuilder.append(",");
                        }
                        // Each handler prints as its name followed by its number in parentheses,
                        // both read from the handlerid reference.
                        nameBuilder.append(obj.getDynamicObject("handlerid").getString("name"))
                                .append(String.format("(%s)", obj.getDynamicObject("handlerid").getString("number")));
                    }
                    // The role name comes from the defroleid reference, followed by a colon and
                    // the joined handler names.
                    evalBuilder.append(dy.getString("defroleid.rolename")).append(":").append(nameBuilder);
                }
                info.append(evalBuilder);
            }
            // Each indicator's finished string is stored once, and the loop below copies it to
            // every cross id for that indicator.
            indicatorToInfoMap.put(set.getKey(), info.toString());
        }

        Map<Long, String> crossIdToInfoMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> set : idMap.entrySet()) {
            long crossId = set.getKey();
            long indicatorId = set.getValue();
            // A cross id whose indicator has no string gets a null value instead of being left
            // out.
            crossIdToInfoMap.put(crossId, indicatorToInfoMap.get(indicatorId));
        }
        return crossIdToInfoMap;
    }

    /**
     * 返回指标关联数据
     * @param relationIdList 关联id
     * @return 指标关联列表
     */
    public DynamicObject[] queryRelationById(List<Object> relationIdList) {
        // Loads task-indicator relation rows by their ids.
        return new RutaskIndRelationEntityService().queryById(relationIdList);
    }

    /**
     * 过滤任务节点的任务
     * @param primaryIds 任务id
     * @return 任务列表
     */
    public Collection<DynamicObject> getIndicatorTask(Object[] primaryIds) {
        // Returns the relation rows whose run role is running, not active or paused, with one row
        // kept for each run role and indicator pair.
        DynamicObject[] indicatorTasks = new RutaskIndRelationEntityService().queryById(Arrays.asList(primaryIds));

        //状态查询ru角色，过滤不显示的状态数据,[运行中、未激活、暂停中]
        Set<String> taskStatus = Arrays.stream(new String[] {FlowRuRoleStatusEnum.RUNNING.getCode(),
                FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()}).collect(Collectors.toSet());

        // The run roles are gathered from the rows and loaded in one batch query, then indexed by
        // id for the status check.
        List<Long> ruRoleIds = Arrays.stream(indicatorTasks)
                .map(indicatorTask -> indicatorTask.getLong("rutask.flowrurole.id"))
                .collect(Collectors.toList());
        DynamicObject[] ruRoleDys = new FlowRuRoleEntityService().queryByRuRoleIds(ruRoleIds);
        Map<Long, DynamicObject> ruRoleMap = Arrays.stream(ruRoleDys)
                .collect(Collectors.toMap(ruRole -> ruRole.getLong("id"), Function.identity()));
        // 过滤指定状态的ru角色，以及相同指标去重
        Map<String, DynamicObject> indicatorTaskMap = Arrays.stream(indicatorTasks)
                .filter(indicatorTask -> taskStatus.contains(ruRoleMap.get(indicatorTask.getLong("rutask.flowrurole.id")).getString("rolestatus")))
                .collect(Collectors.toMap(indicatorTask -> indicatorTask.getString("rutask.flowrurole.id") + indicatorTask.getString("indicator"),
                        Function.identity(), (val1, val2) -> val1));
        return indicatorTaskMap.values();
    }

    /**
     * 根据指标id获取对象指标信息
     * @param indicatorIds 指标id列表
     * @return 指标id：对象指标信息
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorIds) {
        // Loads only person, object and indicator columns for cross indicators in the given set.
        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        DynamicObject[] indicatorDys = new ObjCrossIndicatorEntityService()
                .query("person, actevalobj, indicator", new QFilter[]{indicatorFilter});
        return Arrays.stream(indicatorDys)
                .collect(Collectors.toMap(indicatorDy -> indicatorDy.getLong("indicator"), Function.identity(), (val1, val2) -> val1));
    }

    /**
     * 添加评价人交叉
     * @param addList 新增人员
     * @return 操作结果
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
        // Passes the new handlers to the batch service, which adds them to processes that have
        // already started.
        return new FlowHandlerBatchDomainService().addHandlerCrossAfterStartProcess(addList);
    }

    /**
     * 此对象是否已经完成评价(录入工作方式已结束的评价对象，将不能再改变指标的交叉评分人员)
     * @param pkId 评价对象id
     * @param isEval 是否为增加评价人
     * @return true 可以评价；false 不可评价
     */
    public boolean checkEvalFinishType(Object pkId, boolean isEval) {
        // Tells whether cross-score evaluators may still be changed. The object must exist and its
        // finish type must not be manual input or no-participation evaluation.
        QFilter idFilter = new QFilter("id", "=", pkId);
        List<String> finishTypes = Arrays.stream(new String[]{
                EvalfinishtypeEnum.HANDWORK_INPUT.getType(),EvalfinishtypeEnum.NOPART_EVAL.getType()})
                .collect(Collectors.toList());
        QFilter finishTypeFilter = new QFilter("evalfinishtype", "not in", finishTypes);

        // When isEval is false, two more conditions apply: the object must belong to the current
        // period (iscurperiod not "0"), and isDependentSummary must be false for its activity's
        // workflow.
        if (!isEval) {
            QFilter iscurperiodFilter = new QFilter("iscurperiod", "!=", "0");

            // The object is loaded first to reach its activity's performance workflow id through
            // the reference path. The existence query is a separate database check.
            DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne(pkId);
            long flowId = actEvalObj.getLong("activity.perfworkflow.id");
            boolean dependentSummary = isDependentSummary(flowId);
            boolean exists = new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, finishTypeFilter,iscurperiodFilter});
            // True only when the filtered object exists and the workflow check is false.
            return !dependentSummary && exists;
        }

        // The add-evaluator path checks only the id and the finish type.
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, finishTypeFilter});
    }

    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
        DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryNameByIndicatorId(indicators);
        // Collectors.toMap throws IllegalStateException if two rows carry the same indicator id,
        // so the entity query must return one name row per indicator.
        return Arrays.stream(objects). collect(Collectors.toMap(dy->dy.getLong("indicator"),dy->dy.getString("indctrname")));
    }

    public DynamicObject queryAssessFormByActivityNumber(String number) {
        // Resolves the form in three hops: the activity gives executescheme_id, the scheme gives
        // assessform_id, and that id loads the assess form.
        DynamicObject atcivityDy = new AssessActivityEntityService().queryAssessFormByActivityNumber(number);
        DynamicObject executeSchemeDy = new ExecuteSchemeEntityService().queryOne(atcivityDy.get("executescheme_id"));
        Long assessFormId = executeSchemeDy.getLong("assessform_id");
        return new AssessFormEntityService().queryAssessFormByPk(assessFormId);
    }

    /**
     * Builds a single filter and returns only the id field of matching evaluation objects;
     * isComplete decides whether the activity's status and time plan shape that filter.
     */
    public DynamicObject[] getActObjIds(Long activityId,Integer nodeIndex,Long nodeId,String nodeStatus,boolean isComplete) {
        QFilter qFilter = null;
        if (isComplete) {
            DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
            String assessStatus = activity.getString("activitystatus");
            DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // A completed activity short-circuits with an empty array and runs no object query at
            // all.
            if (ActivityStatusEnum.COMPLETED.getValue().equals(assessStatus)) {
                return new DynamicObject[0];
            } else if (ActivityStatusEnum.EXECUTING.getValue().equals(assessStatus)) {
                // When nodeIndex equals the number of time-plan entries, for example 3 entries and
                // nodeIndex 3, the filter matches objects whose assessstaus is completed rather
                // than a specific node. With nodeIndex 2, the branch below matches the exact node
                // index, node and status instead.
                if (timePlanEntry.size()==nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId).and("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
                }else if(timePlanEntry.size()>nodeIndex) {
                    qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex).and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
                }
            }else {
                // Any status other than completed or executing filters on activity 0 instead of
                // the given activity id.
                qFilter = new QFilter("activity", "=", 0L);
            }

        }else {
            // Without isComplete the activity is not loaded, and objects are matched directly on
            // activity, node index, node and node status.
            qFilter = new QFilter("activity", "=", activityId).and("nodeindex", "=", nodeIndex).and("assessnode", "=", nodeId).and("nodestatus", "=", nodeStatus);
        }

        return new ActivityEvaluationObjectEntityService().query("id", new QFilter[]{qFilter});

    }

    public List<Long> queryNodeByDef(Object nodeDefId) {
        QFilter nodeDefFilter = new QFilter("flownodedef", "=", nodeDefId);
        DynamicObject[] dys = new FlowRuNodeEntityService().queryOriginalArray("id", new QFilter[]{nodeDefFilter});
        return Arrays.stream(dys).map(dy->dy.getLong("id")).collect(Collectors.toList());
    }

    public Map<Long, Long> queryNodeDefById(Set<Long> nodeRuIds) {
        DynamicObject[] ruNodes = new FlowRuNodeEntityService().query("flownodedef.nodetype",new QFilter[]{new QFilter("id","in",nodeRuIds)});
        // The map value is flownodedef.nodetype.id, the node type of each run node's definition,
        // not the definition id itself; a repeated run-node id would make toMap throw.
        return Arrays.stream(ruNodes).collect(Collectors.toMap(dy->dy.getLong("id"),dy->dy.getLong("flownodedef.nodetype.id")));
    }

    public int queryIndicatorCount(List<Long> actIds) {
        QFilter filter = new QFilter("actevalobj","in",actIds);
        // Counts rows of epa_objimportscoreind whose actevalobj is one of actIds; the entity name
        // is passed explicitly to the count call.
        return  new ObjImportScoreIndEntityService().count("epa_objimportscoreind",new QFilter[]{filter});
    }


    public boolean updateActEvaObjFlowInstance(Map<Long,Long> fomulateInsMap,Map<Long,Long> evalInsMap) {
        // The two maps' keys are unioned so that one query loads every object touched by either
        // map; an id present in both is loaded once.
        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        actEvaObjIdSet.addAll(fomulateInsMap.keySet());
        actEvaObjIdSet.addAll(evalInsMap.keySet());
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        DynamicObject[] actEvaObjDyns = new ActivityEvaluationObjectEntityService().query("id,formulateflowins,evalflowins,startstatus", new QFilter[]{qFilter});
        for (DynamicObject actEvaObjDyn : actEvaObjDyns) {
            // Only non-null map values overwrite a field, so an object listed in just one map
            // keeps its other flow-instance id unchanged.
            if (null!=fomulateInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("formulateflowins",fomulateInsMap.get(actEvaObjDyn.getLong("id")));
            }
            if (null!=evalInsMap.get(actEvaObjDyn.getLong("id"))) {
                actEvaObjDyn.set("evalflowins",evalInsMap.get(actEvaObjDyn.getLong("id")));
            }
        }
        // All loaded objects are saved in one call; ids absent from the query result are silently
        // skipped, and the method returns true regardless.
        new ActivityEvaluationObjectEntityService().save(actEvaObjDyns);
        return Boolean.TRUE;
    }


    /**
     * 查询实例对应的指标是否设置过交叉评分人，返回已设置交叉评分人的ID列表
     */
    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        // Indicators are taken from the cross-indicator rows of the previous node, identified by
        // its status, id and index, and are then resolved against the given node definition.
        DynamicObject[] objects = new ObjCrossIndicatorEntityService().queryIndicator(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex);
        List<Long> indicatorIds = Arrays.stream(objects).map(dy->dy.getLong("indicator")).collect(Collectors.toList());
        Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, indicatorIds);
        List<Long> list = new ArrayList<>(10);
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            // An indicator counts as set only when its handler carries a non-empty list of
            // cross-role sets; the returned ids are the handler map's keys.
            if (!ObjectUtils.isEmpty(crossRoleSets)) {
                list.add(set.getKey());
            }
        }
        return list;
    }

    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId, String workFlowType) {

        // A workFlowType of "2" selects evaluation objects and their evalflowins; any other value,
        // including null, falls through to interview objects and interflowins.
        DynamicObject[] objs = "2".equals(workFlowType) ? new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,person.name,person.number,evalflowins,evalflowins.currentnode", objIds)
            : new InterviewObjEntityService().queryInterviewobjsById("id,person.name,person.number,interflowins,interflowins.currentnode", objIds);
        //获取所有对象
        Map<Long, DynamicObject> objIdDyMap = Arrays.stream(objs).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
        //获取流程实例
        String flowInsProp = "2".equals(workFlowType) ? "evalflowins.id" : "interflowins.id";
        String currentNodeProp = "2".equals(workFlowType) ? "evalflowins.currentnode.id" : "interflowins.currentnode.id";
        // ruProcIds and currentNodeId are built from the same array, so both lists stay in object
        // order for the task lookup.
        List<Long> ruProcIds = Arrays.stream(objs).map(dy ->dy.getLong(flowInsProp)).collect(Collectors.toList());
        //流程实例对应的当前节点ID
        List<Long> currentNodeId = Arrays.stream(objs).map(dy ->dy.getLong(currentNodeProp)).collect(Collectors.toList());
        // 所有对象对应的实例Map
        Map<Long, Long> objProcMap = Arrays.stream(objs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong(flowInsProp)));
        //待办任务状态
        List<String> taskStatusList = new ArrayList<>(10);
        // Four task statuses count as open for reminders: waiting, processing, pending and
        // be-waiting.
        taskStatusList.add(FlowRuTaskStatusEnum.WAITING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PROCESSING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.PENDING.getCode());
        taskStatusList.add(FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        // 实例id--> 待办任务列表
        DynamicObject[] taskDys = new FlowRuTaskEntityService().loadTasksByProcIdsAndStatus(ruProcIds, taskStatusList,currentNodeId);
        // Tasks are grouped by their flow-instance id so that each object can pick up every open
        // task of its own instance.
        Map<Long, List<DynamicObject>> procTaskListMap = Arrays.stream(taskDys).collect(Collectors.groupingBy(obj -> obj.getLong("flowruproc.id")));
        //评估对象 -> 待办任务列表
        Map<Long, List<DynamicObject>> objTaskListMap = new HashMap<>(16);
        // Objects whose instance has no open task get no entry, and the loop below skips them
        // without counting a success or a failure.
        objProcMap.forEach((objId,procId) ->{
            if (procTaskListMap.get(procId) != null) {
                objTaskListMap.put(objId, procTaskListMap.get(procId));
            }
        });
        //批量催办
        List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // All tasks are reminded in one batch call; the returned map is keyed by task id and read
        // per task below.
        Map<Long, ReminderVO> taskReminderVOMap = pushTask(taskIdList);
        List<Long> successTaskList = new ArrayList<>(10);
        List<Long> failTaskList = new ArrayList<>(10);
        //任务id->失败信息
        Map<Long, String> taskFailMessageMap = new HashMap<>(16);
        //评估对象 -> 失败信息
        Map<Long, String> objFailMessageMap = new HashMap<>(16);
        // The loop walks objIds in the caller's order, which fixes the order of the final message;
        // a repeated id is processed and counted again.
        for (Long objId : objIds) {
            List<DynamicObject> taskDyList = objTaskListMap.get(objId);
            if (taskDyList == null) {
                continue;
            }
            DynamicObject objDy = objIdDyMap.get(objId);
            for (DynamicObject taskDy : taskDyList ) {
                ReminderVO reminderVO =  taskReminderVOMap.get(taskDy.get("id"));
                // A task succeeds only when a reminder result exists and reports success; a
                // missing result is treated as a failure.
                if (reminderVO != null && reminderVO.isSucess()) {
                    successTaskList.add(taskDy.getLong("id"));
                } else {
                    failTaskList.add(taskDy.getLong("id"));
                    String taskStatus = taskDy.getString("taskstatus");
                    // The raw taskstatus code is turned into its display name from the combo field
                    // of epa_evalflowrutask before it goes into the message.
                    String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                    String failMessage = "";
                    // Error type 2 selects the disabled-handler message; every other failure,
                    // including a missing reminder result, uses the task-status message.
                    if (reminderVO != null && reminderVO.getErrorType() == 2) {
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("{0}（{1}）：评估人“{2}”的系统账号已被禁用，其评估任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_5", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")})
                                : ResManager.loadKDString("{0}（{1}）：处理人“{2}”已经被禁用，任务状态为“已挂起”，不支持催办。", "ActEvalObjManageDomainService_6", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name")});
                    }else{
                        failMessage = "2".equals(workFlowType) ? ResManager.loadKDString("{0}（{1}）：“{3}”节点中评估人“{2}”的评估任务状态为“{4}”，不支持催办操作。", "ActEvalObjManageDomainService_7", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name"), taskDy.getString("flowrunode.name"),taskStatusStr})
                                : ResManager.loadKDString("{0}（{1}）：处理人“{2}”在“{3}”节点的面谈任务状态为“{4}”，不支持催办。", "ActEvalObjManageDomainService_8", "opmc-epa-business", new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), taskDy.getString("handler.name"), taskDy.getString("flowrunode.name"),taskStatusStr});
                    }
                    // Only non-empty messages are kept, so a failed task without text still adds
                    // to the fail count but not to the message.
                    if (!HRStringUtils.isEmpty(failMessage)) {
                        taskFailMessageMap.put(taskDy.getLong("id"), failMessage);
                    }
                }
            }
        }

        // Each object's failed-task messages are joined with newlines, and the trailing newline is
        // cut off. For example, tasks with messages A and B give "A\nB\n", which becomes "A\nB".
        objTaskListMap.forEach((mObjId,taskList) -> {
            StringBuilder stb = new StringBuilder();
            if (taskList != null) {
                for (DynamicObject failTaskDy : taskList) {
                    if (taskFailMessageMap.get(failTaskDy.getLong("id")) != null) {
                        stb.append(taskFailMessageMap.get(failTaskDy.getLong("id")));
                        stb.append("\n");
                    }
                }
            }
            if (stb.length() > 0) {
                objFailMessageMap.put(mObjId, stb.substring(0,stb.length() -1));
            }

        });
        //所有对象的失败信息
        StringBuilder failMessageStb = new StringBuilder();
        String failReasonMessage = "";
        // Per-object messages are concatenated in objIds order, again newline-separated, with the
        // last newline removed.
        for (Long fObjId : objIds) {
            if (objFailMessageMap.get(fObjId) != null) {
                failMessageStb.append(objFailMessageMap.get(fObjId));
                failMessageStb.append("\n");
            }
        }
        if (failMessageStb.length() > 0) {
            failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
        }
        PushResultBo pushResultBo = new PushResultBo();
        pushResultBo.setMessage(failReasonMessage);
        pushResultBo.setObjCount(objIds.size());
        // The task count covers every open task loaded, while the success and fail counts come
        // only from the loop over objIds.
        pushResultBo.setTaskCount(taskDys.length);
        pushResultBo.setSuccessCount(successTaskList.size());
        pushResultBo.setFailCount(failTaskList.size());
        return pushResultBo;
    }



    public boolean isExitActivityObjByActivity(Long activityId) {
        return new ActivityEvaluationObjectEntityService().isExitActivityObjByActivity(activityId);
    }

    public List<DynamicObject> getEvaluatoies(Long roleId) {
        // The role id is wrapped in a single-element list for the batch handler lookup, and its
        // list is read back by the same id.
        Map<Long, List<DynamicObject>> handerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(Collections.singletonList(roleId));
        List<DynamicObject> list = handerMap.get(roleId);
        if (CollectionUtils.isNotEmpty(list)) {
            // Null handler entries are filtered out; a missing or empty list yields a new empty
            // list rather than null.
            return list.stream().filter(Objects::nonNull).collect(Collectors.toList());
        }
        return new ArrayList<>(10);
    }

    public Map<Long,String> getFlowInfo(List<Long> ruProcIds) {
        return new FlowHandlerDomainService().getActEvaObjProcessInfo(ruProcIds);
    }

    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        // Every filter in the caller's list applies to the query, and one indicator id is returned
        // per matching row, so duplicates are kept.
        DynamicObject[] indicators = new ObjCrossIndicatorEntityService().query("indicator", filters.toArray(new QFilter[0]));
        return Arrays.stream(indicators).map(indicator -> indicator.getLong("indicator")).collect(Collectors.toList());
    }

    public boolean checkCommonSort(Set<Long> roleIdSet) {
        DynamicObject[] ruRoles = new FlowRuRoleEntityService().queryByPkValue(new ArrayList<>(roleIdSet));
        Set<Integer> set = Arrays.stream(ruRoles).map(dy -> dy.getInt("turnoversort")).collect(Collectors.toSet());
        // Returns true only when all found roles share exactly one turnoversort value; an empty
        // role set, or no roles found, gives a set of size 0 and so false.
        return set.size() == 1;
    }

    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap,String reason) {
        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
        // One rollback parameter is built per task, all of them carrying the same reason and
        // rollback type "2", with that task's indicator ids.
        for (Map.Entry<Long, List<Long>> entry : taskToIndicatorMap.entrySet()) {
            Long taskId = entry.getKey();
            List<Long> indicatorIds = entry.getValue();
            RollbackParamBo bo = new RollbackParamBo();
            bo.setReason(reason);
            bo.setRuTaskId(taskId);
            bo.setRollbackType("2");
            bo.setIndicatorIds(indicatorIds);
            rollbackParamBos.add(bo);
        }
        FlowValidateResultBo flowValidateResultBo = new FlowRuSecondDomainService().rollbackToSpecifiedTask(rollbackParamBos);
        // The result is the validate map of the rollback call, passed through without further
        // checks.
        return flowValidateResultBo.getValidateMap();
    }

	/**
	 * 通过roleIds查找角色处理人
	 * 先组装roleId和姓名Or工号集合map，roleId对应一堆姓名或工号
	 * 再转换为姓名工号和roleId集合map并返回，姓名或工号对应多个roleId
	 */
	public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> roleIds) {
		// Handlers are fetched in one batch for all roles and then looked up per role, instead of
		// issuing one query per role.
		Map<Long, List<DynamicObject>> handlerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
		Map<Long, Set<String>> roleNameOrNumSetMap = new HashMap<>(16);
		for(Long roleId : roleIds){
			List<DynamicObject> handlerList = handlerMap.get(roleId);
			// A role with no handler, or whose handlers have neither a name nor a number, still
			// gets an entry holding only the empty string. Every requested role id therefore
			// reaches the inverted map and is grouped under the empty-string key.
			if(ObjectUtils.isEmpty(handlerList)){
				roleNameOrNumSetMap.put(roleId,getEmptyStrSet());
				continue;
			}
			Set<String> nameOrNumSet = new HashSet<>(16);
			for(DynamicObject handler : handlerList){
				if(handler == null){
					continue;
				}
				// Name and number go into the same set, so a person matched by either value points
				// back to the same roles.
				String personName = handler.getString("name");
				String personNumber = handler.getString("number");
				if(HRStringUtils.isNotEmpty(personName)){
					nameOrNumSet.add(personName);
				}
				if(HRStringUtils.isNotEmpty(personNumber)){
					nameOrNumSet.add(personNumber);
				}
			}
			//如果为空
			if(nameOrNumSet.size() == 0){
				roleNameOrNumSetMap.put(roleId,getEmptyStrSet());
				continue;
			}
			roleNameOrNumSetMap.put(roleId,nameOrNumSet);
		}

		//转换为人员和roleIds的对应集合map
		Map<String, Set<Long>> nameOrNumRoleSetMap = new HashMap<>(16);
		// Inverts role to names into name to roles. For example, role 1 with handlers {A, N1} and
		// role 2 with handler {N1} become {A: [1], N1: [1, 2]}.
		roleNameOrNumSetMap.forEach((roleId,personInfoSet) -> {
			personInfoSet.forEach(personNameOrNum -> {
				// The first role seen for a name or number creates its set, and later roles are
				// added to that existing set.
				Set roleSet = nameOrNumRoleSetMap.get(personNameOrNum);
				if(roleSet != null){//map中已有此名工号，加入id
					roleSet.add(roleId);
				}else {//无此名工号，新建集合
					Set<Long> acrossIdSetNew = new HashSet<>(16);
					acrossIdSetNew.add(roleId);
					nameOrNumRoleSetMap.put(personNameOrNum,acrossIdSetNew);
				}
			});
		});

		return nameOrNumRoleSetMap;

	}
	/**
	 * Returns a new mutable set each call, so adding to one role's placeholder set never changes
	 * another role's set.
	 */
	private Set<String> getEmptyStrSet(){
		Set<String> emptyStrSet = new HashSet<>(1);
		emptyStrSet.add("");
		return emptyStrSet;
	}

	/**
	 * 按默认过滤条件查询评估对象的流程实例，返回节点角色
	 *
	 * @return java.util.List<java.lang.Long>
	 */
	public List<Long> queryByListDefaultFilter(Long activityId, Object seq, Long flowId, String lastNodeStatus, Long lastNodeId, int lastIndex) {
		// All five conditions must hold at once: the objects must be in this activity and flow and
		// sit at exactly the given node, node status and node index.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("evalflow", "=", flowId)
				.and("nodestatus", "=", lastNodeStatus)
				.and("assessnode", "=", lastNodeId)
				.and("nodeindex", "=", lastIndex);
		DynamicObject[] objDys =
				new ActivityEvaluationObjectEntityService().queryOriginalArray("id,evalflowins.id", new QFilter[]{filter});
		// Only the flow instance id is kept, because the role lookup works on flow instances and
		// not on evaluation objects.
		List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("evalflowins.id")).collect(Collectors.toList());
		return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq,objIds);
	}

	/**
	 * 按默认过滤条件查询已参与评估对象的制定流程实例，返回节点角色
	 *
	 * @return java.util.List<java.lang.Long>
	 */
	public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
		// flowId is converted to a string and parsed back to a long, which gives the same value.
		// Only objects whose assess status is JOINED are selected.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("formulateflow", "=", Long.parseLong(flowId.toString()))
				.and("assessstaus","=",AssessStausEnum.JOINED.getStatus());
		DynamicObject[] objDys =
				new ActivityEvaluationObjectEntityService().queryOriginalArray("id,formulateflowins.id", new QFilter[]{filter});
		List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("formulateflowins.id")).collect(Collectors.toList());
		return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq,objIds);
	}

	/**
	 * 1、找到中间层数据交叉评分指标实体的所有指标id与交叉评分id
	 * 2、通过交叉评分指标id，跨角色设置，找到这个指标所有交叉的人
	 * 3、封装成人员Name/人员Number和交叉ids的map
	 *
	 */
	public Map<String, Set<Long>> getAcrossIds(QFilter qFilter, Long nodeDefId) {
		Map<Long, Set<String>> indicatorPersonInfoSetMap = new HashMap<>(16);
		//1、找到中间层数据交叉评分指标实体的所有交叉id与指标ids
		ObjCrossIndicatorEntityService ACTIVITY_EMPOSRELOBJ_SERVICE = new ObjCrossIndicatorEntityService();
		// Each cross-score record links one cross id to one indicator. idMap keys are cross ids,
		// so two records with the same id would make toMap throw IllegalStateException. Several
		// cross ids may share one indicator.
		DynamicObject[] crossData = ACTIVITY_EMPOSRELOBJ_SERVICE.queryByFilter(qFilter);
		Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator")));
		//2、通过指标id，跨角色设置，找到这个指标所有交叉的人
		Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId,new ArrayList<>(idMap.values()));
		//3、封装成指标id和人员Name或号码的Set map
		for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
			List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
			// Indicators with no cross role settings get no entry, so their cross ids are handled
			// later as having nobody assigned.
			if(ObjectUtils.isEmpty(crossRoleSets)){
				//无此指标人员信息 跳出
				continue;
			}
			// Cross role settings are grouped by turnoversort and walked in ascending order. All
			// handlers land in one set, so the order has no effect on the result.
			Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
			List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());

			Set<String> personNameOrNumberSet = new HashSet<>(16);
			for (Integer sort : keyList) {
				List<DynamicObject> list = turnMap.get(sort);
				for (DynamicObject dy : list) {
					DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
					for (DynamicObject obj : cols) {
						// handlerid is read for its name and number. Each non-empty value becomes
						// a separate key for later matching.
						String personName = obj.getDynamicObject("handlerid").getString("name");
						String personNumber = obj.getDynamicObject("handlerid").getString("number");
						if(HRStringUtils.isNotEmpty(personName)){
							personNameOrNumberSet.add(personName);
						}
						if(HRStringUtils.isNotEmpty(personNumber)){
							personNameOrNumberSet.add(personNumber);
						}
					}
				}
			}
			indicatorPersonInfoSetMap.put(set.getKey(), personNameOrNumberSet);
		}

		//通过交叉id和indIds找到所有 交叉id和人员姓名或工号
		Map<Long, Set<String>> crossIdPersonInfoSetMap = new HashMap<>(16);
		for (Map.Entry<Long, Long> set : idMap.entrySet()) {
			long crossId = set.getKey();
			long indicatorId = set.getValue();
			Set personNameOrNumInInSet = indicatorPersonInfoSetMap.get(indicatorId);
			// A cross id whose indicator has no entry, or has an empty person set, is given the
			// empty-string placeholder, just as roles without handlers are.
			if(personNameOrNumInInSet == null || personNameOrNumInInSet.size() == 0){ //没人交叉
				crossIdPersonInfoSetMap.put(crossId,getEmptyStrSet());
				continue;
			}
			crossIdPersonInfoSetMap.put(crossId,personNameOrNumInInSet);
		}
		Map<String, Set<Long>> personNameOrNumAcrossIdsMap = new HashMap<>(16);
		//转换为人员和交叉ids的对应集合map
		crossIdPersonInfoSetMap.forEach((acrossId,personInfoSet) -> {
			personInfoSet.forEach(personNameOrNum -> {
				Set acrossIdSet = personNameOrNumAcrossIdsMap.get(personNameOrNum);
				if(acrossIdSet != null){//map中已有此名工号，加入id
					acrossIdSet.add(acrossId);
				}else {//无此名工号，新建集合
					Set<Long> acrossIdSetNew = new HashSet<>(16);
					acrossIdSetNew.add(acrossId);
					personNameOrNumAcrossIdsMap.put(personNameOrNum, acrossIdSetNew);
				}
			});
		});
		return personNameOrNumAcrossIdsMap;

	}

	/**
	 * 获取导出数据
	 *
	 * @return java.util.List<kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO>
	 */
	public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
		List<EvaluatorListDataBO> evaluatorListDataBOs = new ArrayList<>(10);

		//获取所有待评估对象
		DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);

		//转map,流程实例id和评估对象实体做key-value值。
		Map<Object, DynamicObject> evalFlowInstIdMap = Arrays.stream(objs)
				//过滤掉流程实例null
				.filter(obj -> obj.getLong("evalflowins.id") != 0L)
				.collect(Collectors.toMap(obj -> obj.getLong("evalflowins.id"), Function.identity()));

		//查询流程实例下的节点角色
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("flowruproc", "in", evalFlowInstIdMap.keySet())
				//过滤掉跨角色
				.and("iscrossrole", "!=", Boolean.TRUE);

		//需要返回的字段，与实体字段一致区分大小写
		String selectPro = "flowruproc, flowrunode, issethandler,turnoversort";
		// Only the listed fields plus the id are loaded. The reads of flowruproc.name,
		// flowrunode.name and name further down depend on what this query returns.
		DynamicObject[] roleArr = new FlowRuRoleEntityService().query(selectPro, new QFilter[]{filter});

		//获取流程节点角色的处理人
		List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());
		ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
		// Handlers for all roles are loaded in one call and matched to each row by role id.
		Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);

		for (DynamicObject role : roleArr) {
			EvaluatorListDataBO dataBO = new EvaluatorListDataBO();
			// Every role came from a flow instance that is a key of evalFlowInstIdMap, so this
			// lookup finds the object the role belongs to.
			DynamicObject evalObj = evalFlowInstIdMap.get(role.getLong("flowruproc.id"));
			String personName = evalObj.getString("person.name");
			//绩效档案编号
			dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
			dataBO.setName(personName);
			dataBO.setNumber(evalObj.getString("person.number"));

			//流程名称去掉人员姓名
			String processName = role.getString("flowruproc.name").replace(personName, "");
			dataBO.setProcessName(processName);
			dataBO.setNodeName(role.getString("flowrunode.name"));

			if (!ObjectUtils.isEmpty(roleHandlerMap)) {
				List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
				if (!ObjectUtils.isEmpty(roleHandleList)) {
					// Handlers are joined as name(number) separated by commas, for example
					// "A(N1),B(N2)". A role with no handlers leaves the handle field unset.
					String handler = roleHandleList.stream()
							.filter(Objects::nonNull)
							.map(roleHandler -> roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")")
							.collect(Collectors.joining(","));
					dataBO.setHandle(handler);
				}
			}

			dataBO.setTurnoversort(role.getInt("turnoversort"));

			// The yes/no text is loaded through ResManager, so the export shows the localized
			// label and not a raw boolean.
			dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business",new Object[0]) : ResManager.loadKDString("否","ActEvalObjManageDomainService_4", "opmc-epa-business",new Object[0]));
			dataBO.setRole(role.getString("name"));
			dataBO.setJob(evalObj.getString("empposrel.position.name"));
			dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
			dataBO.setBelongCom(evalObj.getString("empposrel.company.name"));
			evaluatorListDataBOs.add(dataBO);
		}
		return evaluatorListDataBOs;
	}

	/**
	 * Builds export rows for cross-score evaluators: one row for each cross-score indicator of an
	 * object and for each cross-score node in that object's evaluation flow.
	 */
	public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
		List<AcrossEvaluatorListDataBO> acrossEvaluatorListDataBOS = new ArrayList<>(10);

		//获取所有待评估岗位评估对象
		DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);

		//获取指定评估对象所赋予的指标
		List<Long> objIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
		String selectField = "actevalobj.perffile.name, person.number,actevalobj.affiliateadminorg.name,indctrname,"+
				"actevalobj.perffile.number,actevalobj.perffile.position,actevalobj.perffile.company.name,actevalobj.modifytime,actevalobj.evalflow";
		//查询评估对象的交叉评分指标
		DynamicObject[] actevalobjinds = new ObjCrossIndicatorEntityService().queryIndicatorFieldByObjIds(selectField, objIds);
		// Without any cross-score indicators there is nothing to export, so an empty list is
		// returned before any flow or node queries run.
		if(null == actevalobjinds || 0 == actevalobjinds.length){
			return acrossEvaluatorListDataBOS;
		}
		//flowIdIndMap：流程和指标一对多
		Map<Long, List<DynamicObject>> flowEvalIndMap = Arrays.stream(actevalobjinds).collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.evalflow.id")));
		Map<Long, Long> inIdPerfFileIdMap = Arrays.stream(actevalobjinds).collect(Collectors.toMap(itemL -> itemL.getLong("id"), itemB -> itemB.getLong("actevalobj.perffile.id")));

		//绩效档案实体可获取职位、公司信息
		List<Long> perfFileIdList = new ArrayList<>(inIdPerfFileIdMap.values());
		DynamicObject[] perffileListByIds = new PerffileEntityService().getPerffileListByIds("position.name,company.name", perfFileIdList);
		// Indicator id maps to its performance file, which supplies the position and company names
		// written into each row.
		Map<Long, DynamicObject> idPerfFileMap = Arrays.stream(perffileListByIds).collect(Collectors.toMap(itemL -> itemL.getLong("id"), Function.identity()));
		Map<Long,DynamicObject> inIdPerfFileDyMap = new HashMap<>(16);//inId对应绩效档案实体
		inIdPerfFileIdMap.forEach((inId,perfFileId) -> {
			inIdPerfFileDyMap.put(inId,idPerfFileMap.get(perfFileId));
		});

		ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
		// The keys are the distinct evaluation flow ids of the objects. Only the key set is used
		// to load the flows.
		Map<Object, Long> flowsCount = Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
		DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowsCount.keySet());
		List<Long> flowIdList = Arrays.stream(flows).map(flow -> flow.getLong("id")).collect(Collectors.toList());

		DynamicObject perfWorkFlow = new AssessActivityDomainService().queryPerfWorkFlow(activityId);
		DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
		// The activity's flow entries give each flow id its default flag, which is copied onto the
		// loaded flows as isdefault. Flows not listed keep their current value.
		Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"), itemB -> itemB.getBoolean("isdefaultflow")));
		//拼装是否默认流程属性
		Arrays.stream(flows).forEach(item -> {
			if(temMap.containsKey(item.getLong("id"))){
				item.set("isdefault",temMap.get(item.getLong("id")));
			}
		});

		//流程pkId对应流程名称
		Map<Long,String> flowNameMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> flow.getString("name")));

		//流程pkId对应流程实例获取跨角色设置为true的节点id
		Map<Long,List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
			// The definition process is read from the first entryentity row, so every flow needs
			// at least one row here. Only nodes marked crossscore are kept.
			Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
			DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
			return flowProc.getDynamicObjectCollection("nodeentry").stream().filter(dy -> dy.getBoolean("crossscore"))
					.map(dy -> dy.getLong("id")).collect(Collectors.toList());
		}));
		//所有跨角色节点ids
		List<Long> nodeIdList = new ArrayList<>(10);
		for(Long flowId : flowIdList){
			List<Long> nodeIdList1 = flowNodeMap.get(flowId);
			nodeIdList.addAll(nodeIdList1);
		}
		Map<Long,Long> NodeFlowMap = new HashMap<>(16);
		//节点id对应指标id对应评估人
		Map<Long,Map<Long,String>> nodeIndEvaluatorMap = new HashMap<>(16);

		// For each flow and each of its cross-score nodes, evaluators are resolved for all of the
		// flow's indicator ids. NodeFlowMap records which flow each node belongs to, and rows
		// later use it to get the flow name.
		flowNodeMap.forEach((flowId, defNodeIdList) -> {
			for(Long defNodeId : defNodeIdList) {
				List<DynamicObject> indsInFlow = flowEvalIndMap.get(flowId);
				if(CollectionUtils.isEmpty(indsInFlow)){
					continue;
				}
				// inIds holds the ids of the indicator records. These are the same ids later used
				// as keys in evaluatorMap.
				Object[] inIds = indsInFlow.stream().map(obj -> obj.get("id")).collect(Collectors.toList()).toArray();
				Map<Long, String> evaluatorMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorMap(defNodeId, inIds);
				nodeIndEvaluatorMap.put(defNodeId, evaluatorMap);
				NodeFlowMap.put(defNodeId,flowId);
			}
		});

		//节点pkId获取流程节点
		DynamicObject[] flowDefNodes = new FlowDefNodeEntityService().getFlowDefNode(nodeIdList);
		//节点id对应节点名称
		Map<Long, String> nodeIdNameMap = Arrays.stream(flowDefNodes).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("nodename")));

		//组装为导出数据
		for(Long flowId : flowIdList){
			List<DynamicObject> evalObjInd = flowEvalIndMap.get(flowId);
			if(CollectionUtils.isEmpty(evalObjInd)){
				continue;
			}
			List<Long> tNodeIdList = flowNodeMap.get(flowId);
			for(DynamicObject indy : evalObjInd){
				for(Long tNodeId : tNodeIdList){
					Map<Long, String> evaluatorMap = nodeIndEvaluatorMap.get(tNodeId);
					// A node has no map only when its flow had no indicators, and those flows were
					// already skipped. Indicators with no evaluator still produce a row, with an
					// empty evaluator name.
					if(evaluatorMap != null){
						String evalName = evaluatorMap.get(indy.getLong("id"));
						AcrossEvaluatorListDataBO acrossEvaluatorListDataBO = new AcrossEvaluatorListDataBO();
						acrossEvaluatorListDataBO.setFileNo(indy.getString("actevalobj.perffile.number"));
						acrossEvaluatorListDataBO.setName(indy.getString("actevalobj.perffile.name"));
						acrossEvaluatorListDataBO.setPersonNumber(indy.getString("person.number"));
						acrossEvaluatorListDataBO.setAdminOrgName(indy.getString("actevalobj.affiliateadminorg.name"));
						acrossEvaluatorListDataBO.setIndName(indy.getString("indctrname"));

						String flowName = flowNameMap.get(NodeFlowMap.get(tNodeId));
						acrossEvaluatorListDataBO.setFlowName(flowName);
						acrossEvaluatorListDataBO.setDefNodeName(nodeIdNameMap.get(tNodeId));
						acrossEvaluatorListDataBO.setEvalName(evalName);

						String yes = ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business",new Object[0]);
						String no = ResManager.loadKDString("否","ActEvalObjManageDomainService_4", "opmc-epa-business",new Object[0]);
						// The set-handler column shows yes only when the evaluator name is not
						// blank.
						acrossEvaluatorListDataBO.setIsSetHandler(StringUtils.isNotBlank(evalName) ? yes : no);
						// Position and company come from the performance file loaded for this
						// indicator's object, matched through the indicator id.
						acrossEvaluatorListDataBO.setJob(inIdPerfFileDyMap.get(indy.getLong("id")).getString("position.name"));
						acrossEvaluatorListDataBO.setBelongCom(inIdPerfFileDyMap.get(indy.getLong("id")).getString("company.name"));
						acrossEvaluatorListDataBOS.add(acrossEvaluatorListDataBO);
					}
				}
			}
		}

		return acrossEvaluatorListDataBOS;
	}

    /**
     * 根据考核对象id获取绩效档案名称
     */
    public Map<Long, String> getActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        // Every requested id ends up with an entry here, so callers can read the result without
        // null checks on the map itself.
        Map<Long, String> resultMap = new HashMap<>(16);
        // 1.考核对象 根据id查询考核对象 获取绩效档案id
        // 2.绩效档案 根据绩效档案id获取名称
        // 3.关联返回
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        /*查询绩效档案*/
        DynamicObject[] perfFiles = new PerffileEntityService()
                .getPerffileListByIds("id,name", Arrays.stream(actevalObjs)
                        .map(e -> e.getLong("perffile.id")).distinct()
                        .collect(Collectors.toList()));
        // 转换为map输出 绩效档案id -绩效档案实体
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 转换为map输出 考核对象id - 考核对象实体
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // The join runs over the requested ids rather than the queried rows, so ids with no stored
        // object still get an entry.
        for (Long evalObjId : evalObjIds) {
            resultMap.computeIfAbsent(evalObjId, v -> {
                // 取当前考核对象的绩效档案对象
                Long perFileId = actevalObjMap.get(evalObjId) == null ? 0L : actevalObjMap.get(evalObjId).getLong("perffile.id");
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name");
            });
        }
        return resultMap;
    }

    /**
     * 根据考核对象id获取绩效档案的名称和工号
     */
    public Map<Long, Map<String, String>> getActEvalObjPerffilePersonInfoByObjIds(List<Long> evalObjIds) {
        // Unlike the name-only variant, ids with no evaluation object get no entry at all, because
        // the computeIfAbsent function below returns null and Map.computeIfAbsent records nothing
        // in that case.
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        // 1.考核对象 根据id查询考核对象 获取绩效档案id
        // 2.绩效档案 根据绩效档案id获取名称 获取工号
        // 3.关联返回
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        /*查询绩效档案*/
        DynamicObject[] perfFiles = new PerffileEntityService()
                .getPerffileListByIds("id,name,billno", Arrays.stream(actevalObjs)
                        .map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        // 转换为map输出 绩效档案id -绩效档案实体
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 转换为map输出 考核对象id - 考核对象实体
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (Long evalObjId : evalObjIds) {
            resultMap.computeIfAbsent(evalObjId, v -> {
                // 取当前考核对象的绩效档案对象
                Map<String, String> perFilePersonInfo = new HashMap<String, String>(16);
                // The object lookup is repeated in each branch. A missing file yields empty
                // strings for both "billno" and "name", while a missing object yields no entry at
                // all.
                if (null != actevalObjMap.get(evalObjId)) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    perFilePersonInfo.put("billno",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("billno"));
                    perFilePersonInfo.put("name",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name"));
                    return perFilePersonInfo;
                }
                // Returning null here leaves the key absent. With ids [7, 8] and only 7 stored,
                // the result holds just 7 → {billno, name}.
                return null;
            });

        }
        return resultMap;

    }

    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        // Delegates to queryNormalEvaluated with the same activity id and returns its rows
        // unchanged.
        return this.queryNormalEvaluated(activityId);
    }

    /**
     * Joins each task-indicator relation row, identified by its primary key, with its
     * cross-indicator row (matched on "indicator") and its runtime flow role (matched on
     * "rutask.flowrurole.id"). The result is keyed by the relation row's primary key.
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> idList) {
        DynamicObject[] dys = new RutaskIndRelationEntityService().queryById(idList);
        List<Long> indicatorIds = Arrays.stream(dys).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        DynamicObject[] crossIndDys = new ObjCrossIndicatorEntityService().queryByIndicatorId(indicatorIds);
        // Keyed by indicator id, so each indicator must map to exactly one cross-indicator row, or
        // toMap throws.
        Map<Long, DynamicObject> crossIndMap = Arrays.stream(crossIndDys).collect(Collectors.toMap(dy -> dy.getLong("indicator"), Function.identity()));
        List<Long> roleIds = Arrays.stream(dys).map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        DynamicObject[] roleDys = new FlowRuRoleEntityService().queryByPkValue(roleIds);
        Map<Long, DynamicObject> roleDyMap = Arrays.stream(roleDys).collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
        Map<Long, TaskCrossBo> map = new HashMap<>(dys.length);
        // Each relation row is expected to find both its cross-indicator and its role row. The
        // setters below read from both maps without a null check.
        for (DynamicObject dy : dys) {
            DynamicObject crossInd = crossIndMap.get(dy.getLong("indicator"));
            DynamicObject roleDy = roleDyMap.get(dy.getLong("rutask.flowrurole.id"));
            TaskCrossBo taskCrossBo = new TaskCrossBo();
            taskCrossBo.setEntryid((Long) dy.getPkValue());
            taskCrossBo.setIndicator(crossInd.getLong("indicator"));
            taskCrossBo.setAreaName(crossInd.getString("areaname"));
            taskCrossBo.setIndicatorName(crossInd.getString("indctrname"));
            taskCrossBo.setRutask(dy.getLong("rutask.id"));
            taskCrossBo.setRoleStatus(roleDy.getString("rolestatus"));
            // The role's status and turnover sort are copied so that callers can order or filter
            // tasks by flow role without querying the role again.
            taskCrossBo.setRoleTurnoverSort(roleDy.getInt("turnoversort"));
            map.put((Long) dy.getPkValue(), taskCrossBo);
        }
        return map;
    }

    public Map<Long, String> getObjFlowInfo(List<Long> objIds) {
        // A null or empty input returns an empty map before any query runs.
        if (objIds == null || objIds.size() == 0)
            return new HashMap<>();

        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("evalflowins.id", objIds);
        // Maps each evaluation object id to its evaluation flow instance id. Each object id must
        // be unique for toMap.
        Map<Long, Long> objFlowMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalflowins.id")));
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong("evalflowins.id")).collect(Collectors.toList());
        // Flow info is fetched once for all instance ids, including duplicates when objects share
        // a flow instance.
        Map<Long, String> flowIdInfoMap = getFlowInfo(ruProcIds);
        Map<Long, String> objFlowInfoMap = new HashMap<>(16);
        // An object whose flow instance has no entry in flowIdInfoMap is mapped to null rather
        // than left out.
        objFlowMap.forEach((obj, flow) -> objFlowInfoMap.put(obj, flowIdInfoMap.get(flow)));
        return objFlowInfoMap;
    }

    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulateMonitorObjs(activityId);
        // Counts the returned evaluation objects per formulate-flow primary key. For example,
        // three objects on flow A and one on flow B give {A=3, B=1}.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }


    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new InterviewObjEntityService().queryInterObjNoTOBe(activityId);
        // Counts the interview objects returned by queryInterObjNoTOBe per interview flow id, in
        // the same way as the formulate monitor counts.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getLong("interflow.id"), Collectors.counting()));
    }

    /**
     * 更新面谈对象的面谈流程实例
     */
    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        // The map keys are interview object ids and the values are flow instance ids. They are
        // copied into a set for the "in" filter.
        Set<Long> actEvaObjIdSet = new HashSet<Long>(16);
        actEvaObjIdSet.addAll(intInsMap.keySet());
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        DynamicObject[] intObjDyns = new InterviewObjEntityService().query("id,interflowins", new QFilter[] {qFilter});
        for (DynamicObject intObjDyn : intObjDyns) {
            // Rows whose mapped value is null keep their current flow instance. All loaded rows
            // are still passed to save.
            if (null != intInsMap.get(intObjDyn.getLong("id"))) {
                intObjDyn.set("interflowins", intInsMap.get(intObjDyn.getLong("id")));
            }
        }
        new InterviewObjEntityService().save(intObjDyns);
        // Always returns true. Any failure would show up only as an exception from the query or
        // the save.
        return Boolean.TRUE;
    }

    /**
     * 获取节点在活动时间计划分录中的序号（从1开始）
     */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum nodeEnum) {
        DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        // The position in this collection is the sequence that is returned. Entries are matched on
        // their "activity" reference id against the node id of the enum.
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        DynamicObject node = timePlanEntry.stream()
                .filter(dy -> dy.getDynamicObject("activity").getLong("id") == nodeEnum.getNodeId().longValue())
                .findAny().orElse(null);
        int seq = timePlanEntry.indexOf(node);
        // Converts the zero-based index to the one-based sequence. For example, a node found third
        // in the collection returns 3.
        return seq + 1;
    }

    /**
     * 根据任职id获取用户id
     */
    public List<Long> getUserIdsByDepempIds(List<Long> evals) {

        List<Long> userIdList = new ArrayList<>(10);
        Map<String, Object> requestMap = new HashMap<>(16);
        // The "depemp" sign tells the grouping call that "signList" holds depemp ids. The response
        // carries a boolean "success" and, on success, a "data" map of grouped rows.
        requestMap.put("sign", "depemp");
        requestMap.put("signList", evals);

        IDepempService depEmpService = new DepempServiceImpl();

        Map<String, Object> infoMap = depEmpService.listEmpOrgRelGroup(requestMap);
        // Unboxing throws if the response has no "success" entry, so the call is expected to
        // always report it.
        boolean success = (boolean) infoMap.get("success");
        LOG.info("getUserIdsByDepempIds.listEmpOrgRelGroup result :{}", success);

        if (success) {
            List<Long> personIdList = new ArrayList<>(10);
            Map<String, List<Map<String, Object>>> data =
                    (Map<String, List<Map<String, Object>>>) infoMap.get("data");

            // Person ids from all groups are flattened in map iteration order. Duplicates are
            // kept, so the same person can appear more than once.
            for (Map.Entry<String, List<Map<String, Object>>> set : data.entrySet()) {
                List<Map<String, Object>> value = set.getValue();
                List<Long> personIds = value.stream().map(map -> (Long) map.get("person_id"))
                        .collect(Collectors.toList());
                personIdList.addAll(personIds);
            }

            // The person-to-user lookup keeps one result per person id. On success, the user list
            // therefore has the same length and order as personIdList.
            userIdList = this.getUserIdByPersonInfo(personIdList);
            LOG.info("getUserIdsByDepempIds.personIdList result :{}", personIdList);

        }
        LOG.info("getUserIdsByDepempIds.userIdList result :{}", userIdList);
        // When the grouping call fails, the result is an empty list rather than null.
        return userIdList;
    }

    /**
     * 调用人员档案查询人员对应的用户信息
     *
     * @param personIdList 人员id列表
     * @return 用户id列表，无对应用户时为0
     */
    private List<Long> getUserIdByPersonInfo(List<Long> personIdList) {
        List<Long> userIdList = new ArrayList<>(10);
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("person", personIdList);

        IHRPIPersonService personService = new HRPIPersonService();
        Map<String, Object> userIdByPersonInfo = personService.getUserIdByPersonInfo(idMaps);
        Map<Long, Object> data = (Map<Long, Object>) userIdByPersonInfo.get("data");
        boolean success = (boolean) userIdByPersonInfo.get("success");

        // A failed call or a missing data map gives an empty list. Otherwise the list holds
        // exactly one entry per input person id.
        if (success && data != null) {
            for (Long personId : personIdList) {
                Map<String, Long> userInfo = (Map<String, Long>) data.get(personId);
                // A person with no user info maps to 0. For example, persons [11, 12] with data
                // {11={user=5}} give [5, 0].
                long userId = userInfo == null ? 0 : userInfo.get("user");
                userIdList.add(userId);
            }
        }
        return userIdList;
    }

    /**
     * 是否存在指定节点进行中或已完成的考核对象
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // The target-setting statuses are the default for any node id not listed in the switch.
        // Case 1 sets the same pair again.
        Set<String> nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
        // A null nodeId throws here. Node 4 checks the evaluating and evaluated statuses, and node
        // 8 checks the confirming and confirmed statuses.
        switch (nodeId.intValue()) {
            case 1:
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                        AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
                break;
            case 4:
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.EVALUATING.getStatus(),
                        AssessNodeStatusEnum.EVALUATED.getStatus()));
                break;
            case 8:
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.CONFIRMING.getStatus(),
                        AssessNodeStatusEnum.CONFIRMED.getStatus()));
                break;
            default:
                break;
        }

        // True as soon as at least one evaluation object of the activity is in either status of
        // the chosen pair for the node.
        return new ActivityEvaluationObjectEntityService().queryAssHaveInHandOrCompleteCountByActId(activityId, nodeId, nodeStatus) > 0 ?
                Boolean.TRUE :
                Boolean.FALSE;
    }

    /**
     * 系统当前用户是否有效
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        // Checks the ids as platform users. The per-user results are returned without filtering.
        return new FlowAssistDomainService().verifyUserIsValid(userIds, UserTypeEnum.PLATFORM_USER);
    }

    /**
     * 考核对象用户是否可用，返回不可用用户及原因
     */
    public Map<Long, String> checkUserEnable(List<Long> evals) {
        List<FlowCommonResultBo> resultBos = new FlowAssistDomainService().verifyUserIsValid(evals, UserTypeEnum.PLATFORM_USER);
        // Keeps only results whose code is "-1" and maps their data id to the message. Valid users
        // are therefore absent, and a data id reported twice would make toMap throw.
        return resultBos.stream().filter(dy -> HRStringUtils.equals(dy.getCode(), "-1")).collect(Collectors.toMap(FlowCommonResultBo::getDataId, FlowCommonResultBo::getMessage));
    }


    /**
     * 保存协办人
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        // Saves all given co-organizer rows in one call.
        new CoorganizerEntityService().save(coorganizers);
    }


    /**
     * 校验重复协办人
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        Long activityId = coorganizer.getLong("activity");
        Long authorizedId = coorganizer.getLong("authorized.id");
        String bussinessStr = coorganizer.getString("business");
        DynamicObjectCollection coorganizerColl = coorganizer.getDynamicObjectCollection("coorganizer");
        // Co-organizer ids are read from the multi-select entries through "fbasedataid_id".
        List<Long> coorganizerIds = coorganizerColl.stream().map(obj -> obj.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        //协办人包含授权人本人校验提示
        if (coorganizerIds != null && coorganizerIds.contains(authorizedId)) {
            return ResManager.loadKDString("协办人不能是授权人本人，请重新设置。",
                    "ActEvalObjManageDomainService_9",
                    "opmc-epa-business", new Object[0]);
        }
        //授权人、业务类型不能为空
        if (authorizedId == null || authorizedId == 0 || bussinessStr == null) {
            return ResManager.loadKDString("请填写必填项。",
                    "ActEvalObjManageDomainService_10",
                    "opmc-epa-business", new Object[0]);
        }
        String[] bussinessArr = bussinessStr.split(",");
        // The business field is a comma-separated list. Blank items such as those from a trailing
        // comma are dropped. For example, "A,,B," becomes [A, B].
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness)).collect(Collectors.toList());

        Long id = coorganizer.getLong("id");
        //校验重复授权人及业务类型
        DynamicObject[] coorganizers = null;
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // A new record (id null or 0) checks every selected business type. A saved record checks
        // only its own "thisbusiness" value, and its id is passed to the query.
        if (id == null || id == 0) {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId, bussinessList, id);
        } else {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId, Collections.singletonList(coorganizer.getString("thisbusiness")), id);
        }
        if (coorganizers != null && coorganizers.length > 0) {
            List<String> thisbusinessList = Arrays.stream(coorganizers).map(dy -> dy.getString("thisbusiness")).collect(Collectors.toList());
            // Duplicate business types among the conflicting records are collapsed, so each name
            // is listed once.
            List<String> listWithoutDuplicates = thisbusinessList.stream()
                    .distinct() // 去重操作
                    .collect(Collectors.toList());
            StringBuilder businessNameStb = new StringBuilder();
            for (String thisbusinessStr : listWithoutDuplicates) {
                String businessName = EntityMetaDataUtils.getEntityComboFieldItemName("epa_cooporganizer", "thisbusiness", thisbusinessStr);
                businessNameStb.append(businessName);
                businessNameStb.append("、");
            }

            String businessName = "";
            String result = "";
            if (businessNameStb.length() > 1) {
                // Removes the final "、" separator. For example, names X and Y build "X、Y、", which
                // becomes "X、Y" in the message.
                businessName = businessNameStb.substring(0, businessNameStb.length() - 1);
                result = ResManager.loadKDString("授权人已授权{0}",
                        "ActEvalObjManageDomainService_11",
                        "opmc-epa-business", new Object[]{businessName});
            }
            return result;
        }
        // An empty string means no conflicting authorization was found, and callers treat it as
        // passing.
        return "";
    }


    /**
     * 获取指定授权人的协办人
     *
     * @param activityId       活动id
     * @param authorizedIdList 授权人id
     * @param businessType     业务类型
     */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        // Maps each authorizer id to the ids of its co-organizers for the given activity and
        // business type.
        Map<Long, List<Long>> authorCoopListMap = new HashMap<>(16);
        DynamicObject[] coorganizers = new CoorganizerEntityService().queryByActivityIdAndBusiness(
                activityId, authorizedIdList, businessType);
        if (coorganizers != null && coorganizers.length > 0) {

            for (DynamicObject coorDy : coorganizers) {

                List<Long> coorganizerIdList = new ArrayList<>(10);

                DynamicObjectCollection coorganizerReColl = coorDy.getDynamicObjectCollection("coorganizer");

                if (coorganizerReColl != null) {
                    for (DynamicObject coorganizerRe : coorganizerReColl) {
                        coorganizerIdList.add(coorganizerRe.getLong("fbasedataid_id"));
                    }
                }

                // If two records share an authorizer, the later record overwrites the earlier one.
                // A record with no co-organizer entries maps to an empty list.
                authorCoopListMap.put(coorDy.getLong("authorized.id"), coorganizerIdList);
            }
        }

        return authorCoopListMap;

    }


    /**
     * 统计活动下的协办人数量
     */
    public int countCoorganizerByActivityId(Long activityId) {
        // Delegates the count to the entity service.
        return new CoorganizerEntityService().countByActivityId(activityId);
    }

    /**
     * Runs once per source coorganizer. Setting sourceid to the coorganizer's own id marks it as
     * handled, so a later call on it, or on any copy stamped below, returns at the first check.
     */
    public void syncAttach(DynamicObject coorganizerDyV) {
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // 如果sourceid不为0，则表示为复制协同人，协同人的附件已经在复制前同步过
        if (coorganizerDyV.getLong("sourceid") != 0L) {
            return;
        }
        // 保存一份协同人
        coorganizerDyV.set("sourceid", coorganizerDyV.getLong("id"));
        COORGANIZER_ENTITY_SERVICE.saveOne(coorganizerDyV);
        // 查询当前协同人的附件信息
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        // Finds attachments by their bill type and owner id. finterid is compared as a string, so
        // the long id is converted first.
        QFilter filter = new QFilter("fbilltype", "=", "epa_cooporganizer");
        filter.and("finterid", "=", Long.toString(coorganizerDyV.getLong("id")));
        DynamicObject[] attachs = attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // 复制负责人相同，复制考核业务累加业务对象相同，被复制业务对象和当前业务对象相同的数据
        QFilter coorCopyFilter = new QFilter("authorized.id", "=", coorganizerDyV.getLong("authorized.id"));
        // Matches only coorganizers with the same authorized person and activity whose
        // thisbusiness is one of this coorganizer's other businesses.
        coorCopyFilter.and("thisbusiness", "in", getOtherBusinessList(coorganizerDyV));
        coorCopyFilter.and("activity", "=", coorganizerDyV.getLong("activity"));
        // A sourceid of 0 keeps out coorganizers already stamped by an earlier call, so none is
        // linked twice.
        coorCopyFilter.and("sourceid", "=", 0L);
        DynamicObject[] coorcopy = COORGANIZER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{coorCopyFilter});
        if (coorcopy == null || coorcopy.length == 0) {
            return;
        }
        // Every match is stamped with this coorganizer's id before the attachment copies are made,
        // so all of them skip the copy step if passed in later.
        for (DynamicObject coorganizer : coorcopy) {
            coorganizer.set("sourceid", coorganizerDyV.getLong("id"));
        }
        COORGANIZER_ENTITY_SERVICE.save(coorcopy);
        // 如果有附件，则复制
        List<Long> coorIdList = Arrays.stream(coorcopy).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> attachments = new ArrayList<>(16);
        // Ids are requested in one block sized attachments × copies. For example, 2 attachments
        // and 3 copies give 6 ids, and index runs from 0 to 5 across the nested loops below.
        long[] ids = new long[0];
        int index = 0;
        // With no attachments, ids stays empty and the inner loop never runs, so an empty array is
        // saved.
        if (attachs.length > 0) {
            ids = ORM.create().genLongIds("bos_attachment", attachs.length * coorIdList.size());
        }
        for (int i = 0; i < coorIdList.size(); i++) {
            for (DynamicObject dynamicObject : attachs) {
                DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
                // Each copy needs a new primary key, and finterid is repointed so that the
                // attachment belongs to the copied coorganizer.
                emptyDynamicObject.set("id", ids[index++]);
                emptyDynamicObject.set("finterid", coorIdList.get(i));
                emptyDynamicObject.set("fbilltype", "epa_cooporganizer");
                attachments.add(emptyDynamicObject);
            }
        }
        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * 除去以前累加过的，和当前所在业务，剩余的业务即为累加未做的业务
     *
     * @param coorganizerDyV 协同人动态
     */
    private List<String> getOtherBusinessList(DynamicObject coorganizerDyV) {
        String thisBusinessStr = coorganizerDyV.getString("thisbusiness");
        String bussinessStr = coorganizerDyV.getString("business");
        if (bussinessStr == null) {
            return new ArrayList<>(1);
        }
        // business holds a comma-separated list. For "A,,B,C" with thisbusiness "B", the empty
        // entry and "B" are dropped, giving [A, C]. A null business gives an empty list.
        String[] bussinessArr = bussinessStr.split(",");
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness) && !HRStringUtils.equals(bussiness, thisBusinessStr)).collect(Collectors.toList());
        return bussinessList;
    }

    /**
     * Clears the manual-adjustment flag and both rules on each evaluation object, sets mprsource
     * to 2, and then recalculates with the RESET_RULE task type. The result from the summary
     * calculation is returned unchanged.
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        // 调用service层批量修改评估对象
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryMpByObjIds(objIds);
        for (DynamicObject obj : objects) {
            // 重置时，将手工调整标识和规则都修改
            obj.set("ismprmodify", false);
            obj.set("mprsource", 2);
            obj.set("mprule", null);
            obj.set("mprealrule", null);
        }
        // The recalculation is given only ids, so the cleared rules must be saved before it runs.
        new ActivityEvaluationObjectEntityService().save(objects);
        // 调用统一接口算主管评价表和绩效汇总结果
        PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = new PerfSumCalDomainService();
        return PERF_SUM_CAL_DOMAIN_SERVICE.batchCalPerfSumData(objIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    public DynamicObject[] queryMpResultByObjId(Long objId) {
        return new MpCalcItemEntityService().queryMpResultByObjId(objId);
    }

    public DynamicObject queryMpRuleByPkValue(Object pkValue) {
        return new MpRuleEntityService().loadSingle(pkValue);
    }

    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
    }

    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        DynamicObject[] taskEntryDys = new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
    }

    public DynamicObject queryFlowById(Long perflowId) {
        return new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perflowId));
    }

    /**
     * Turns a revised level code into a level name. The level set comes from the assessment form
     * when the workflow's mplevelset is "1", and from the workflow itself otherwise.
     */
    public String mplopMapping(long flowId, long assessFormId, String mplop) {
        // 根据流程取修订水平设置
        DynamicObject perfworkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", flowId));
        String mplevelset = perfworkflow.getString("mplevelset");
        Long sumperflevelId;
        // 流程设置为考核表，取考核表绩效水平
        if ("1".equals(mplevelset)) {
            DynamicObject assessForm = new AssessFormEntityService().queryOne(assessFormId);
            sumperflevelId = assessForm.getLong("sumperflevel.id");
        } else {
            // 取流程绩效水平
            sumperflevelId = perfworkflow.getLong("sumperflevel.id");
        }
        // 根据修订水平id+修订后的水平序号（修订水平代码）查询水平
        return this.getMappingResultByMplop(sumperflevelId, mplop);
    }

    /**
     * 根据修订水平id+修订后的水平序号（修订水平代码）查询水平
     */
    public String getMappingResultByMplop(Long sumperflevelId, String mplop) {
        // A null or 0 level id, or a blank code, yields "" without any query.
        if (sumperflevelId == null || sumperflevelId == 0L || StringUtils.isBlank(mplop)) {
            return "";
        }
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        DynamicObject sumperflevel = perfLevelEntityService.queryOne(sumperflevelId);
        DynamicObjectCollection cols = sumperflevel.getDynamicObjectCollection("entryentity");
        // Matches the entry whose seq equals the code as an integer. For mplop "3" this is the
        // entry with seq 3. If no entry matches, the result is "". A code that is not numeric
        // makes parseInt throw.
        return cols.stream()
                .filter(dy -> dy.getInt("seq") == Integer.parseInt(mplop))
                .map(dy -> dy.getString("levelname"))
                .findFirst().orElse("");
    }

    /**
     * 当前流程嵌套汇总和量化指标考核表/末梢(无量化目标制定节点和过程考核节点)
     */
    public boolean isDependentSummary(Long perfworkflowId) {
        // Reads the show flag of the summary, target-setting and process-evaluation nodes from the
        // workflow's entries.
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean haveSum = false;
        boolean haveTarget = false;
        boolean haveEval = false;
        // If a node appears more than once, its last entry decides. A node with no entry counts as
        // not shown.
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if(NodeTabMapEnum.PERF_SUM.getNodeId() == node){
                haveSum = dy.getBoolean("isshow");
            } else if(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node){
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node){
                haveEval = dy.getBoolean("isshow");
            }
        }
        // True only when the summary node is shown and neither the target-setting node nor the
        // process-evaluation node is shown.
        return haveSum && !haveEval && !haveTarget;
    }

    /**
     * Upgrade job that loads every object returned by queryUpgradeDatas and passes them to
     * ListUtils.excute with a size of 500, so that batchSynFsopAndCfsop works on groups rather
     * than on the whole set.
     */
    public void synFsopAndCfsop(){
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryUpgradeDatas();
        List<DynamicObject> list = Arrays.asList(objects);
        ListUtils.excute(list, 500, this::batchSynFsopAndCfsop);
    }

    /**
     * Resolves each object's assessment form through its activity's execute scheme, using one bulk
     * query per step instead of one query per object.
     */
    private void batchSynFsopAndCfsop(List<DynamicObject> objects){
        List<Long> executeSchemeIds = objects.stream().map(dy -> dy.getLong("activity.executescheme.id")).distinct().collect(Collectors.toList());
        DynamicObject[] executeSchemes = new ExecuteSchemeEntityService().queryListByIds(executeSchemeIds);
        // If the same id is returned twice, the merge function keeps the first entry, so building
        // the map does not throw on duplicates.
        Map<Long, Long> schemeToFormMap = Arrays.stream(executeSchemes).collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy.getLong("assessform.id"),(k1,k2)->k1));
        List<Long> assessFormIds = Arrays.stream(executeSchemes).map(dy -> dy.getLong("assessform.id"))
                .distinct().collect(Collectors.toList());
        DynamicObject[] assessForms = new AssessFormEntityService().queryScoreAndLevel(assessFormIds);
        Map<Long, DynamicObject> formMap = Arrays.stream(assessForms).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity(), (k1, k2) -> k1));
        // The form's score system is written to both fsopscoresystem and cfsopscoresystem, and its
        // summary level to both floplevel and cfloplevel.
        for (DynamicObject obj : objects) {
            long executeschemeId = obj.getLong("activity.executescheme.id");
            Long formId = schemeToFormMap.get(executeschemeId);
            DynamicObject assessForm = formMap.get(formId);
            // Objects whose scheme has no loaded form are left unchanged but are still part of the
            // save below.
            if(assessForm == null){
                continue;
            }
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
            obj.set("fsopscoresystem", scoresystem);
            obj.set("cfsopscoresystem", scoresystem);
            obj.set("floplevel", sumperflevel);
            obj.set("cfloplevel", sumperflevel);
        }
        new ActivityEvaluationObjectEntityService().save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * Returns, for each evaluation object id, a map with the archive's depemp id under "depempId"
     * and its name under "name". When the archive cannot be found, both values are "".
     */
    public Map<Long, Map<String,Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList){
        Map<Long, Map<String,Object>> resultMap = new HashMap<>(16);
        // 根据评估对象ids，获取评估对象绩效档案id（员工id）
        DynamicObject[] actevalObjDyns = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,perffile.id", evalObjIdList);
        // Archive ids are deduplicated, so objects that share an archive cost only one lookup.
        List<Long> perfFileIdList = Arrays.stream(actevalObjDyns).map(e -> (Long)e.getLong("perffile.id")).distinct().collect(Collectors.toList());
        // 根据绩效档案id（员工id），获取档案中的任职组织id
        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds("id,name,depemp.id", perfFileIdList);
        Map<Long,DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k->k.getLong("id"), v -> v));
        Map<Long,DynamicObject> actevalObjMap = Arrays.stream(actevalObjDyns).collect(Collectors.toMap(k->k.getLong("id"), v -> v));
        for(Long evalObjId : evalObjIdList){
            // When an id has no loaded evaluation object, the function returns null, so
            // computeIfAbsent records no entry and that id is missing from the result. A repeated
            // id is computed only once.
            resultMap.computeIfAbsent(evalObjId, v -> {
                Map<String, Object> perfFileMap =new HashMap<>(16);
                if(actevalObjMap.get(evalObjId) != null){
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    DynamicObject perfFileDyn = perFilesMap.get(perFileId);
                    perfFileMap.put("depempId", perfFileDyn == null ? "" : perfFileDyn.getLong("depemp.id"));
                    perfFileMap.put("name", perfFileDyn == null ? "" : perfFileDyn.getString("name"));
                    return perfFileMap;
                }
                return null;
            });
        }
        return resultMap;
    }

    /**
     * Selects objects where any of presop, precfsop or prefsop is 0 or null, that is, objects with
     * at least one score not yet backed up, and rounds them in groups of 500.
     */
    public void updateScoreByForm(){
        QFilter filter = new QFilter("presop", "=", 0L).or("presop", "is null", null)
                .or(new QFilter("precfsop", "=", 0L).or("precfsop", "is null", null))
                .or(new QFilter("prefsop", "=", 0L).or("prefsop", "is null", null));
        DynamicObject[] dys = new ActivityEvaluationObjectEntityService().query("sop, cfsop, fsop, ,presop, precfsop, prefsop, activity.executescheme", new QFilter[]{filter});
        List<DynamicObject> list = Arrays.asList(dys);
        ListUtils.excute(list, 500, this::batchSynScore);
    }

    /**
     * Uses the same two-step lookup, from object to execute scheme to assessment form, reading
     * only numaccuracy and scaletype from each form.
     */
    private void batchSynScore(List<DynamicObject> objects){
        Set<Long> executeSchemeIds = objects.stream().map(dy -> dy.getLong("activity.executescheme.id")).collect(Collectors.toSet());
        QFilter executeSchemeIdFilter = new QFilter("id", "in", executeSchemeIds);
        DynamicObject[] executeSchemeDys = new ExecuteSchemeEntityService().queryOriginalArray("id,assessform", new QFilter[]{executeSchemeIdFilter});
        Set<Long> assessFormIds = Arrays.stream(executeSchemeDys).map(dy -> dy.getLong("assessform")).collect(Collectors.toSet());
        QFilter assessFormIdFilter = new QFilter("id", "in", assessFormIds);
        DynamicObject[] assessFormDys= new AssessFormEntityService().query("numaccuracy,scaletype", new QFilter[]{assessFormIdFilter});
        Map<Long, Long> schemeToFormMap = Arrays.stream(executeSchemeDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("assessform"), (k1, k2) -> k1));
        Map<Long, DynamicObject> formMap = Arrays.stream(assessFormDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (k1, k2) -> k1));
        List<DynamicObject> updateObjs = new ArrayList<>(10);
        for(DynamicObject dy : objects){
            long executeschemeId = dy.getLong("activity.executescheme.id");
            long assFormId = schemeToFormMap.get(executeschemeId);
            DynamicObject assForm = formMap.get(assFormId);
            // Objects with no form, or whose form has a blank precision or a blank rounding type,
            // are skipped and left out of the save.
            if(ObjectUtils.isEmpty(assForm)){
                continue;
            }
            String numAccuracy = assForm.getString("numaccuracy");
            String scaleType = assForm.getString("scaletype");
            if(StringUtils.isBlank(numAccuracy) || StringUtils.isBlank(scaleType)){
                continue;
            }
            BigDecimal sop = dy.getBigDecimal("sop");
            BigDecimal cfsop = dy.getBigDecimal("cfsop");
            BigDecimal fsop = dy.getBigDecimal("fsop");
            boolean ifSet = false;
            // Only non-zero scores are rounded, and the value before rounding is kept in the
            // matching pre field. For example, with numaccuracy "2", a sop of 12.3456 is set to
            // two decimals using the rounding type that ScalaTypeEnum gives for scaletype, and
            // 12.3456 is stored in presop.
            if(sop.compareTo(BigDecimal.ZERO)!=0 && isZeroOrNull(dy.getBigDecimal("presop"))){
                BigDecimal newSop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                dy.set("presop", sop);
                dy.set("sop", newSop);
                ifSet = true;
            }
            if(cfsop.compareTo(BigDecimal.ZERO)!=0 && isZeroOrNull(dy.getBigDecimal("precfsop"))){
                BigDecimal newcfSop = cfsop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                dy.set("precfsop", cfsop);
                dy.set("cfsop", newcfSop);
                ifSet = true;
            }
            if(fsop.compareTo(BigDecimal.ZERO)!=0 && isZeroOrNull(dy.getBigDecimal("prefsop"))){
                BigDecimal newfSop = fsop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                dy.set("prefsop", fsop);
                dy.set("fsop", newfSop);
                ifSet = true;
            }
            // Only objects with at least one rounded score are saved. An object whose three scores
            // are all zero keeps its pre fields as they were.
            if(ifSet){
                updateObjs.add(dy);
            }
        }
        new ActivityEvaluationObjectEntityService().save(updateObjs.toArray(new DynamicObject[0]));
    }

    private static boolean isZeroOrNull(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Reports whether the given node is shown in the workflow. The first entry for that node
     * decides, and false is returned when the node is not listed.
     */
    public boolean isHaveTargetNode(Long perfworkflowId, Long nodeId){
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean isHave = false;
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if(nodeId == node){
                isHave = dy.getBoolean("isshow");
                break;
            }
        }
        return isHave;
    }
}
