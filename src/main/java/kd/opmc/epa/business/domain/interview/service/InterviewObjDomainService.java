/*
 * Domain service for interview objects: it reads and saves them through InterviewObjEntityService
 * and links them to workflow run instances, handlers, roles and performance files held by the
 * workflow and perffile services. Most methods are stateless lookups or projections that build
 * maps keyed by object, activity, template or rule id. The heavier paths are status statistics per
 * activity, completing interviews, and ending interviews. When interviews are completed or ended,
 * objects are changed in memory and saved in one batch. Ending first stops the running flow
 * instances and saves only the objects whose stop did not fail.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.flow.AbstractFlowPreInstanceService;
import kd.opmc.epa.business.domain.interview.service.flow.FlowPreInstanceServiceFactory;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * Holds no state besides the logger; every method works only on its arguments and on the records
 * it queries, creating fresh entity-service objects per call.
 */
public class InterviewObjDomainService {

    /**
     * Used by finishIntview and endEvaObjInterview to trace the ids involved and the time taken by
     * each step.
     */
    private static final Log LOG = LogFactory.getLog(InterviewObjDomainService.class);


    public static InterviewObjDomainService getInstance() {
        // Instances come from ServiceFactory rather than the constructor, so callers get whatever
        // instance that factory hands out.
        return ServiceFactory.getService(InterviewObjDomainService.class);
    }

    /**
     * 返回活动下所有面谈对象拉取的模板对应的个数字典
     *
     * @param activityId 面谈活动id
     * @return key:模板id  value:面谈拉取该模板的个数
     */
    public Map<Object, Long> queryInterviewFlowsMap(Long activityId) {
        // Loads the activity's interview objects; the grouping below needs each one's interflow
        // reference.
        DynamicObject[] objs = new InterviewObjEntityService().queryInterviewFlowsMap(activityId);
        // Objects with an empty interflow are dropped before grouping, so there is never a null
        // key; the rest are grouped by the template's primary key and counted, e.g. three objects
        // on template 10, one on 11 and one with none give {10=3, 11=1}.
        return Arrays.stream(objs).filter(obj -> !ObjectUtils.isEmpty(obj.getDynamicObject("interflow"))).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("interflow").getPkValue(), Collectors.counting()));
    }

    /**
     * 根据id查询面谈流程模板
     *
     * @param objects id
     * @return 流程模板
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> objects) {
        return new WorkFlowEntityService().getWorkflowById(objects);
    }

    /**
     * 根据id查询面谈对象
     *
     * @param objects id
     * @return 面谈对象
     */
    public DynamicObject[] queryInterviewByPkValue(Object[] objects) {
        return new InterviewObjEntityService().loadDynamicObjectArray(objects);
    }

    /**
     * 保存面谈对象
     *
     * @param dynamicObjects 面谈对象
     */
    public void saveInterview(DynamicObject[] dynamicObjects) {
        new InterviewObjEntityService().save(dynamicObjects);
    }

    /**
     * 根据id查询流程节点
     *
     * @param flowProcId 流程节点id
     * @return 流程节点
     */
    public DynamicObject queryFlowProcPkValue(Long flowProcId) {
        return new FlowDefProcEntityService().getFlowDefProcByPkValue(flowProcId);
    }

    /**
     * 查询流程参与者
     *
     * @param roleIds 参与者规则ids
     * @return 流程参参与者
     */
    public Map<Long, String> queryHandler(List<Long> roleIds) {
        // Maps each rule id to one display string of its handlers, such as "A(001),B(002)".
        Map<Long, String> evaluatorMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> handerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
        for (Map.Entry<Long, List<DynamicObject>> set : handerMap.entrySet()) {
            List<DynamicObject> handerList = set.getValue();
            // A rule with no handler list still gets an entry, holding the empty string, instead
            // of being left out of the result.
            if (ObjectUtils.isEmpty(handerList)) {
                evaluatorMap.put(set.getKey(), "");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            // index counts only handlers actually appended, so null entries are skipped without a
            // leading or doubled comma: [A, null, B] gives "A(a),B(b)", and a list holding only
            // nulls gives "".
            int index = 0;
            for (DynamicObject hander : handerList) {
                if (hander != null) {
                    if (index != 0) {
                        builder.append(",");
                    }
                    builder.append(hander.getString("name"));
                    // Each handler is written as its name followed by its number in parentheses.
                    String number = String.format("(%s)", hander.getString("number"));
                    builder.append(number);
                    index++;
                }
            }
            evaluatorMap.put(set.getKey(), builder.toString());
        }
        return evaluatorMap;
    }


    /**
     * 根据面谈活动id查询面谈对象
     *
     * @param activityId 面谈活动id
     * @return 面谈对象
     */
    public DynamicObject[] queryInterObj(Long activityId) {
        DynamicObject[] dynamicObjects = new InterviewObjEntityService().queryInterObj(activityId);
        return dynamicObjects;
    }

    /**
     * 面谈对象绑定流程实例
     * 初始化流程之后将面谈对象与流程实例绑定
     *
     * @param interviewInsMap 面谈对象绑定的流程实例id
     * @return 是否成功
     */
    public boolean updateInterviewObjFlowInstance(Map<Long, Long> interviewInsMap) {

        Set<Long> actEvaObjIdSet = new HashSet<>(16);
        // The keys are copied into a set for the IN filter; only id and interflowins are selected
        // because the flow instance is the only field changed.
        actEvaObjIdSet.addAll(interviewInsMap.keySet());

        QFilter qFilter = new QFilter("id", QCP.in, actEvaObjIdSet);
        DynamicObject[] actEvaObjDyns = new InterviewObjEntityService().
                query("id,interflowins", new QFilter[]{qFilter});

        for (DynamicObject actEvaObjDyn : actEvaObjDyns) {
            //写入面谈流程实例
            if (null != interviewInsMap.get(actEvaObjDyn.getLong("id"))) {
                // An id mapped to null leaves that object's current flow instance as it was.
                actEvaObjDyn.set("interflowins", interviewInsMap.get(actEvaObjDyn.getLong("id")));
            }
        }
        // Every loaded object is saved in one batch, including any left unchanged by the loop.
        new InterviewObjEntityService().save(actEvaObjDyns);
        // Always returns true; there is no path that returns false.
        return Boolean.TRUE;
    }

    /**
     * 根据面谈对象ids查询面谈对象集合
     *
     * @param interobjIds 面谈对象ids
     * @return 面谈对象数组
     */
    public DynamicObject[] queryInterViewObjectArrayById(Long[] interobjIds) {
        return new InterviewObjEntityService().queryInterViewObjectsByIds(interobjIds);
    }

    /**
     * 根据面谈对象id查询面谈对象信息
     *
     * @param interviewobjId 面谈对象id
     * @return 面谈对象信息
     */
    public DynamicObject queryInterViewObjectById(Long interviewobjId) {
        return new InterviewObjEntityService().queryInterViewObjectById(interviewobjId);
    }

    /**
     * 根据面谈对象IDS查询面谈对象绑定绩效档案名称
     *
     * @param interObjIds 面谈对象IDS
     * @return 绩效档案名称
     */
    public Map<Long, String> getInterViewObjPerffileNamesByObjIds(List<Long> interObjIds) {
        // One entry is produced per distinct requested id.
        Map<Long, String> resultMap = new HashMap<>(16);
        // Loads only each object's id and bound perf file id; the perf files are then fetched in
        // one batch, with duplicate ids removed by distinct.
        DynamicObject[] interObjs = new InterviewObjEntityService().
                queryInterviewobjsById("id,perffile.id", interObjIds);

        DynamicObject[] perfFiles = new PerffileEntityService().
                getPerffileListByIds("id,name",
                        Arrays.stream(interObjs).map(e -> e.getLong("perffile.id"))
                                .distinct().collect(Collectors.toList()));
        // Both lookups are keyed by id; toMap would throw IllegalStateException if a query
        // returned the same id twice.
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> interObjMap = Arrays.stream(interObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // computeIfAbsent resolves a repeated id in interObjIds only once.
        for (Long interObjId : interObjIds) {
            resultMap.computeIfAbsent(interObjId, v -> {
                // An id with no loaded object falls back to the key 0L; whenever the perf file key
                // finds nothing, the name is the empty string, so every requested id gets a value.
                Long perFileId = interObjMap.get(interObjId) == null ? 0L : interObjMap.get(interObjId).getLong("perffile.id");
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name");
            });
        }
        return resultMap;
    }

    /**
     * 根据面谈对象IDS查询面谈对象绑定绩效档案人员信息
     *
     * @param interObjIds 面谈对象IDS
     * @return 绩效档案人员信息
     */
    public Map<Long, Map<String, String>> getInterViewObjPerffilePersonInfoByObjIds(List<Long> interObjIds) {

        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        DynamicObject[] interObjs = new InterviewObjEntityService().
                queryInterviewobjsById("id,perffile.id", interObjIds);

        DynamicObject[] perfFiles = new PerffileEntityService().
                getPerffileListByIds("id,name,billno",
                        Arrays.stream(interObjs).map(e -> e.getLong("perffile.id"))
                                .distinct().collect(Collectors.toList()));
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        Map<Long, DynamicObject> interObjMap = Arrays.stream(interObjs).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        for (Long interObjId : interObjIds) {
            // Same lookup as the name variant above, but returns billno and name for each object.
            resultMap.computeIfAbsent(interObjId, v -> {
                Map<String, String> perFilePersonInfo = new HashMap<>(16);
                if (interObjMap.get(interObjId) != null) {
                    Long perFileId = interObjMap.get(interObjId).getLong("perffile.id");
                    perFilePersonInfo.put("billno", perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("billno"));
                    perFilePersonInfo.put("name", perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name"));
                    return perFilePersonInfo;
                }
                // Returning null from computeIfAbsent stores nothing, so ids with no loaded
                // interview object are absent from the result. An object whose perf file is
                // missing still gets a map with empty billno and name.
                return null;
            });
        }
        return resultMap;
    }

    /**
     * 预处理面谈流程实例
     *
     * @param interObjectArr 面谈对象
     */
    public void PreProcessInstance(DynamicObject[] interObjectArr) {
        // 获取流程处理实例
        AbstractFlowPreInstanceService flowPreInstanceService = FlowPreInstanceServiceFactory.getFlowPreInstanceService();
        // Which preprocessing implementation runs is decided by FlowPreInstanceServiceFactory;
        // this method only forwards the array.
        flowPreInstanceService.preProcessInstance(interObjectArr);
    }


    /**
     * Counts the activity's objects per interstatus value, e.g. statuses [A, A, B] give {A=2,
     * B=1}; an activity with no objects gives an empty map.
     */
    public Map<String,Integer> queryObjCountGroupByStatus(Long activityId){
        Map<String,Integer> countGroupByStatus = new HashMap<>(16);
        DynamicObject[] dynamicObjects = new InterviewObjEntityService().queryInterviewObjCountByActId(activityId);
        for(DynamicObject dynamicObject:dynamicObjects){
            String interstatus = dynamicObject.getString("interstatus");
            // A status seen for the first time has no entry yet, so counting starts from 0; a null
            // status is counted under a null key, which HashMap allows.
            Integer count = countGroupByStatus.get(interstatus);
            if(count == null){
                count = 0;
            }
            count++;
            countGroupByStatus.put(interstatus,count);
        }
        return countGroupByStatus;
    }

    /**
     * 根据面谈活动ids查询面谈对象集合
     *
     * @param interactIds 面谈活动ids
     * @return 面谈对象集合
     */
    public DynamicObject[] queryListByInteractIdExceptExit(List<Long> interactIds){
        // Selects the status and activity fields that queryCountByInteractId reads from each
        // object.
        String selectFields = "id,interstatus,interact,interact.activitystatus";
        QFilter filter =  new QFilter("interact",QCP.in,interactIds);

            return new InterviewObjEntityService().queryOriginalArray(selectFields,new QFilter[]{filter});
    }

    /**
     * 根据面谈活动状态拿到面谈对象列表
     * 拿到面谈活动下面谈对象的列表，每个面谈活动拿到的对象分别是
     * 1. 全部人数
     * 2. 未面谈
     * 3. 面谈中
     * 4. 已完成
     *
     * @param interactIds 面谈活动ids
     * @return key:面谈活动id，value整个面谈活动下的各个面谈对象的数量
     */
    public Map<Long, Map<String, Integer>> queryCountByInteractId(List<Long> interactIds) {
        Map<Long, Map<String, Integer>> resultMap = new HashMap<>(16);
        // One query covers all activities; each activity then scans the whole array for its own
        // objects, so the work grows with activities times objects.
        DynamicObject[] objects = queryListByInteractIdExceptExit(interactIds);
        for (Long interactId : interactIds) {
            List<DynamicObject> collect = Arrays.stream(objects).filter(obj -> HRObjectUtils.equals(obj.getLong("interact"), interactId)).collect(Collectors.toList());
            Map<String, Integer> map = new HashMap<>(16);
            int completedCount = 0;//completed :已完成
            int haveInHandCount = 0;//have_in_hand:面谈中
            int notStarted = 0;//not_started:未面谈
            // Zero defaults are put first and the same keys are overwritten after counting, so an
            // activity with no objects still reports all four keys as 0.
            map.put("completed", completedCount);
            map.put("have_in_hand", haveInHandCount);
            map.put("not_started", notStarted);
            map.put("all", 0);
            for (DynamicObject object : collect) {
                // JOINED counts as not started, HAVE_IN_HAND and STARTING as in progress, and
                // COMPLETED and ENDED as completed; any other status falls into no bucket.
                if (InterStatusEnum.JOINED.getStatus().equals(object.getString("interstatus"))) {
                    notStarted++;
                } else if (InterStatusEnum.HAVE_IN_HAND.getStatus().equals(object.getString("interstatus"))
                        || InterStatusEnum.STARTING.getStatus().equals(object.getString("interstatus"))) {
                    haveInHandCount++;
                } else if (InterStatusEnum.COMPLETED.getStatus().equals(object.getString("interstatus"))
                        ||InterStatusEnum.ENDED.getStatus().equals(object.getString("interstatus"))
                ) {
                    completedCount++;
                }
            }
            map.put("completed", completedCount);
            map.put("have_in_hand", haveInHandCount);
            map.put("not_started", notStarted);
            // "all" is the sum of the three buckets, not the number of objects. For example,
            // JOINED, STARTING, ENDED plus one other status give not_started 1, have_in_hand 1,
            // completed 1 and all 3.
            map.put("all", notStarted + haveInHandCount + completedCount);
            resultMap.put(interactId, map);
        }
        return resultMap;
    }
    /**
     * 完成面谈
     *
     * @param intObjIds 面谈对象id
     */
    public void finishIntview(List<Long> intObjIds) {
        LOG.info("finishIntview : {}", intObjIds);
        //根据id查询面谈对象
        DynamicObject[] intObjs = new InterviewObjEntityService().loadDynamicObjectArray(intObjIds.toArray());

        // Objects are changed only in memory here; nothing is persisted until the single save
        // after the loop.
        for (DynamicObject intObj : intObjs) {
            // 更新面谈对象相关信息
            Date date = new Date();
            long userId = UserServiceHelper.getCurrentUserId();
            // 更新面谈对象信息
            LOG.info("before updateIntObj : {}", intObj.getLong("id"));
            // Besides modifier, status and end time, nothing else changes; no flow instance is
            // stopped, unlike in endEvaObjInterview.
            intObj.set("modifier", userId);
            intObj.set("modifytime", date);
            LOG.info("after updateIntObj : {}", intObj.getLong("id"));
            //设置成为已完成
            intObj.set("interstatus", InterStatusEnum.COMPLETED.getStatus());
            //设置结束时间
            intObj.set("endtime", date);
        }
        // 保存操作
        LOG.info("saveEvaluationObject : {}", intObjIds);
        new InterviewObjEntityService().save(intObjs);
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        // The result is keyed by each object's id, with the record itself as the value; toMap
        // would throw IllegalStateException on a repeated id.
        QFilter idFilter = new QFilter("id", QCP.in, objIds);
        DynamicObject[] objDys = new InterviewObjEntityService().
                query("person, interflow, interflowins, interstatus,interact, perffile"
                        , new QFilter[]{idFilter});
        return Arrays.stream(objDys).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity()));
    }

    /**
     * 结束面谈 返回面谈任务统计信息
     *
     * @param intObjIds  面谈对象id列表
     * @param activityId 面谈活动id
     * @return 返回面谈任务统计信息
     */
    public EndInterResultBo endEvaObjInterview(List<Long> intObjIds, Long activityId){
        EndInterResultBo endInterResultBo = new EndInterResultBo();
        long startTime1 = System.currentTimeMillis();
        // Loads only the requested objects that belong to the given activity, together with the
        // perf file and flow instance fields read below.
        DynamicObject[] interObjs = new InterviewObjEntityService().queryInterObjByIdsAndIntAct(activityId, intObjIds);
        long startTime1_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#1#endEvaObjInterview#queryInterObjByIdsAndIntAct cost:{0} ms", startTime1_1 - startTime1));
        List<DynamicObject> canEndProcessObjs = new ArrayList<>(10);
        List<DynamicObject> successList = new ArrayList<>(10);
        // When nothing is found, the result is returned with no message or counts set, before any
        // flow is touched.
        if (interObjs == null || interObjs.length < 1) {
            return endInterResultBo;
        }
        StringBuilder failMessageStb = new StringBuilder();
        String failReasonMessage="";
        int successCount = 0;
        // taskCount is the number of requested ids, not of loaded objects, so ids not found in
        // this activity end up counted as failures without a message line.
        int taskCount = intObjIds.size();
        Date endTime = new Date();
        List<Long> procIdList = new ArrayList<>(10);
        long startTime2 = System.currentTimeMillis();
        for (DynamicObject dy : interObjs) {
            DynamicObject interflowins = dy.getDynamicObject("interflowins");

            String personNumber = dy.getString("perffile.billno");
            String personName = dy.getString("perffile.name");
            // An object with no flow instance cannot be ended; it gets a message line naming its
            // perf file name and billno and is skipped.
            if (interflowins == null || interflowins.getPkValue() == null) {
                //失败，流程不存在
                failMessageStb.append(ResManager.loadKDString("{0}（{1}）：面谈对象当前活动状态不是“面谈中”，不支持结束面谈操作。",
                        "InterviewObjDomainService_0",
                        "opmc-epa-business", new Object[]{personName, personNumber})).append("\n");
                continue;
            }
            String procstatus = interflowins.getString("procstatus");
            Long procId = (Long) interflowins.getPkValue();
            // A flow instance that is NOTACTIVE or FINISHED is rejected with the same message,
            // since nothing is running to stop.
            if (FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(procstatus)||FlowRuProcStatusEnum.FINISHED.getCode().equals(procstatus)) {
                //失败，流程未激活或已结束
                failMessageStb.append(ResManager.loadKDString("{0}（{1}）：面谈对象当前活动状态不是“面谈中”，不支持结束面谈操作。"
                        , "InterviewObjDomainService_0"
                        , "opmc-epa-business", new Object[]{personName, personNumber})).append("\n");
                continue;
            }
            // Status and times are set in memory before the flow is stopped and are persisted only
            // if the stop succeeds; every object shares the same endTime.
            dy.set("interstatus", InterStatusEnum.ENDED.getStatus());
            dy.set("endtime", endTime);
            dy.set("modifytime", endTime);
            canEndProcessObjs.add(dy);
            procIdList.add(procId);
        }
        long startTime2_1 = System.currentTimeMillis();
        LOG.info(MessageFormat.format("#2#endEvaObjInterview#assembleObj cost:{0} ms", startTime2_1 - startTime2));
        Map<Long, String> endProcessFailMsgMap = new HashMap<>(16);
        //结束流程
        if (procIdList.size() > 0) {
            long startTime3 = System.currentTimeMillis();
            // All collected flow instances are stopped in one batch call. A result with code "-1"
            // is a failure, recorded under its data id, which is matched against the flow instance
            // id below.
            List<FlowCommonResultBo> flowCommonResultBoList = new FlowRuProcDomainService().stopProcess(procIdList, "");
            long startTime3_1 = System.currentTimeMillis();
            LOG.info(MessageFormat.format("#3#endEvaObjInterview#stopProcess cost:{0} ms", startTime3_1 - startTime3));
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBoList) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    endProcessFailMsgMap.put(flowCommonResultBo.getDataId(), flowCommonResultBo.getMessage());
                }
            }
        }

        for (DynamicObject dy : canEndProcessObjs) {
            DynamicObject interflowins = dy.getDynamicObject("interflowins");
            Long procId = (Long) interflowins.getPkValue();
            // Only a non-empty failure message marks the stop as failed; a failure result with an
            // empty message is treated as success.
            if (HRStringUtils.isNotEmpty(endProcessFailMsgMap.get(procId))) {
                //流程操作失败
                failMessageStb.append(endProcessFailMsgMap.get(procId)).append("\n");
            }else{
                successList.add(dy);
                //成功
                successCount++;
            }
        }
        if (successCount > 0) {
            // 调用保存
            long startTime4 = System.currentTimeMillis();
            // Only successful objects are saved; rejected ones keep their in-memory ENDED status
            // but are never written.
            saveInterview(successList.toArray(new DynamicObject[0]));
            long startTime4_1 = System.currentTimeMillis();
            LOG.info(MessageFormat.format("#4#endEvaObjInterview#saveInterview cost:{0} ms", startTime4_1 - startTime4));
        }
        if (failMessageStb.length() > 0) {
            // Drops the trailing newline after the last failure line.
            failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
        }
        endInterResultBo.setMessage(failReasonMessage);
        // Object count and task count are both set to the requested id count.
        endInterResultBo.setObjCount(taskCount);
        endInterResultBo.setTaskCount(taskCount);
        endInterResultBo.setSuccessCount(successCount);
        // For example, 5 ids with 4 found: 1 has no flow instance and 1 of the 3 stops fails. That
        // gives success 2, fail 3 and a two-line message.
        endInterResultBo.setFailCount(taskCount-successCount);
        return endInterResultBo;
    }

    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> rollbackParamBos) {
        // Rollback is handed entirely to the workflow second-level service, and its validation
        // result is returned as is.
        return new FlowRuSecondDomainService().rollbackToSpecifiedTask(rollbackParamBos);
    }

    public boolean isExistsTobeInterObjByActId(Long activityId){
        return new InterviewObjEntityService().isExistsTobeInterObjByActId(activityId);
    }

    public void deleteInterObj(DynamicObject[] interObj) {
        // Primary keys and flow instance ids are both read from the passed records before anything
        // is deleted.
        Object[] ids = Arrays.stream(interObj).map(DataEntityBase::getPkValue).toArray();
        List<Long> interFlow = Arrays.stream(interObj).map(x -> x.getLong("interflowins.id")).collect(Collectors.toList());
        // The objects' flow instances are exited first, and then the objects are deleted by
        // primary key.
        new FlowRuProcDomainService().batchExitProcess(interFlow, "");
        // 删除数据
        new InterviewObjEntityService().delete(ids);
    }

    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
        // Matches objects of this activity on this flow template that are still in JOINED status.
        QFilter filter = new QFilter("interact", QCP.equals, activityId)
                .and("interflow", QCP.equals, flowId)
                .and("interstatus", QCP.equals, InterStatusEnum.JOINED.getStatus());
        DynamicObject[] objDys = new InterviewObjEntityService().queryOriginalArray("id,interflowins.id",
                new QFilter[]{filter});
        // The list holds the matched objects' flow instance ids, which are passed with seq to find
        // the run roles at that node index.
        List<Long> objIds = Arrays.stream(objDys)
                .map(evalObjDy -> evalObjDy.getLong("interflowins.id"))
                .collect(Collectors.toList());
        return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq, objIds);
    }

    public Map<Long,String> getFlowInfoByObjIds (List<Long> objIds){
        // Null or empty input returns an empty map without running a query.
        if(objIds == null || objIds.size()==0){
            return new HashMap<>();
        }
        DynamicObject[] objs = new InterviewObjEntityService().query("interflowins.id",new QFilter[]{new QFilter("id",QCP.in,objIds)});
        // Maps each object id to its flow instance id. Flow info is then fetched once for all
        // instance ids and mapped back, so an object whose instance has no info gets null.
        Map<Long,Long> objFlowMap = Arrays.stream(objs).collect(Collectors.toMap(x->x.getLong("id"),y->y.getLong("interflowins.id")));

        List<Long> ruProcIds = Arrays.stream(objs)
                .map(dy -> dy.getLong("interflowins.id")).collect(Collectors.toList());
        Map<Long,String> flowIdInfoMap = new ActEvalObjManageDomainService().getFlowInfo(ruProcIds);
        Map<Long,String> objFlowInfoMap = new HashMap<>(16);
        objFlowMap.forEach((obj,flow)->{
            objFlowInfoMap.put(obj,flowIdInfoMap.get(flow));
        });
        return objFlowInfoMap;
    }

    /**
     * 设置处理者
     *
     * @param dataEntities 流程任务
     * @param handlerInfo  处理者规则
     * @return 处理者分配结果
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        //组装参数集合
        List<AssignHandlerParamDTO> handlerParamDTOs = new ArrayList<>(10);
        //面谈任务与评价对象的映射关系
        Map<Long, Long> taskObjMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                task -> task.getDataEntity().getLong("flowruproc.actevalobj")));
        //任务与流程角色的映射关系
        Map<Long, Long> taskRoleMap = dataEntities.stream().collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"),
                task -> task.getDataEntity().getLong("flowrurole.id")));

        // Both maps built above are keyed by task id, so a repeated task entity would make toMap
        // throw IllegalStateException.
        for (ExtendedDataEntity task : dataEntities) {
            long taskId = task.getDataEntity().getLong("id");
            AssignHandlerParamDTO dto = new AssignHandlerParamDTO();
            dto.setRoleId(taskRoleMap.get(taskId));
            dto.setTaskId(taskId);
            // Every task receives the same handler id list, read from the "handlers" key of
            // handlerInfo; other keys are ignored.
            dto.setHandlerIds(handlerInfo.get("handlers"));
            dto.setActevaObj(taskObjMap.get(taskId));
            // The handle type and workflow type are the same fixed values for every task.
            dto.setHandType((short) 1);
            dto.setWorkFlowType("3");
            handlerParamDTOs.add(dto);
        }
        // Handlers for all tasks are assigned in one batch call, and its results are returned
        // directly.
        return new FlowHandlerBatchDomainService().modifyHandlerAfterStartProcess(handlerParamDTOs);
    }

    public DynamicObject queryActivity(Long activityId) {
        // Reads the activity record through the activity configuration entity service.
        return new InterviewActivityConfEntityService().queryActivity(activityId);
    }

    public DynamicObject[] queryByActAndNotEqualInterflowins(String selectFields,Long activityId,String[] interstatus){
        // Forwards the selected fields, activity id and status array to the entity service query.
        return new InterviewObjEntityService().queryByActAndNotEqualInterstatus(selectFields,activityId,interstatus);
    }

    public DynamicObject[] queryFLowRuRoleById(Long[] roleIdList) {
        // The role id array is turned into a list for the run-role lookup by primary key.
        return new FlowRuRoleEntityService().queryByPkValue(Arrays.asList(roleIdList));
    }

    public DynamicObject[] queryActInsBy(List<Long> actIns) {
        return new DynamicObject[0];
    }
}
