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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * Holds no mutable state; every method creates its own entity-service objects for each call.
 */
public class ActEvalObjManageDomainService {

    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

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
}
