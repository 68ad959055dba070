/*
 * Runs as a scheduled background job that submits a batch of indicator-setting workflow tasks. The
 * job parameters arrive as Base64-serialized lists and maps. It reports progress at 10, 20, 60 and
 * 80 percent. It gathers nodes locked by other users, the lookup data and the last-node flags into
 * one IndicateSubmitParam. Either a replaceable check service or a no-validation branch then fills
 * the shared msgList, successObj and canSubmitTask lists. The tasks left in canSubmitTask go to
 * the workflow, and failures become messages. The counts are fed back, and the same result map
 * goes to a replaceable result extension.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchSubmitCheckService;
import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;
import kd.opmc.epa.business.task.extpoint.impl.IndicatorBatchSubmitCheckServiceImpl;
import kd.opmc.epa.business.task.extpoint.impl.SubmitBatchIndicatorResultServiceImpl;
import kd.opmc.epa.business.task.extpoint.vo.IndicateSubmitParam;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * 根据指标的录入方式和是否必录校验指标是否录入必要的信息，校验通过，调用工作流提交审批
 */
public class SubmitBatchIndicatorTask  extends AbstractTask {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(SubmitBatchIndicatorTask.class);



    /**
     * Every key read below must be present in the job map, because toString is called on each
     * value with no null check. The progress counters start at zero against taskIds.size(); an
     * empty task list returns right after the first progress report, with no result data.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Each value is a Base64 string of a Java-serialized object, so the casts rely on the
        // caller having serialized exactly these types.
        List<Long> objIds = (List<Long>) SerializationUtils.deSerializeFromBase64(map.get("evaluationObjectIds").toString());
        List<Long> taskIds = (List<Long>) SerializationUtils.deSerializeFromBase64(map.get("taskIds").toString());
        List<Long> verifyEvalObjIds = (List<Long>) SerializationUtils.deSerializeFromBase64(map.get("verifyEvalObjIds").toString());
        Map<Long, Long> taskMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(map.get("taskMap").toString());
        Map<String, List<String>> indicatorMustInputMap = (Map<String, List<String>>) SerializationUtils.deSerializeFromBase64(map.get("indicatorMustInputMap").toString());
        // Validation runs only when this string equals "true". Any other value, including null,
        // takes the branch that submits every task without checks.
        String doValidate = (String) map.get("doValidate");

        HashMap<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("valTotalNum", taskIds.size());
        resultMap.put("valDealNum", 0);
        resultMap.put("startTotalNum", taskIds.size());
        resultMap.put("startDealNum", 0);
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作。", "SubmitBatchIndicatorTask_0", "opmc-epa-business");
        feedbackProgress(10, desc, resultMap);
        if (ObjectUtils.isEmpty(taskIds)) {
            return;
        }

        List<String> msgList = new ArrayList<>(16);
        List<Long> successObj = new ArrayList<>(16);
        // 待提交任务
        List<Long> canSubmitTask = new ArrayList<>(16);

        // 当前流程实例
        FlowRuProcApplicationService flowProcApplicationService = new FlowRuProcApplicationService();
        // These process instances are filtered later to the formulation flow versions and then
        // used for the last-node check.
        DynamicObject[] dynamicObjects = flowProcApplicationService.queryProcByEvaObjIds(objIds);
        DynamicObject[] taskDys = flowProcApplicationService.queryTaskByIds(taskIds);
        //获取任务对应的节点id
        NodeIdAndTaskIdMapVO nodeIdAndTaskIdMapVO = flowProcApplicationService.getNodeIdAndTaskIdMapVO(taskIds);
        // Locks are checked per node id, so the taskNodeIdMap built here is what turns a locked
        // node back into the tasks that sit on it.
        List<Long> nodeIds = nodeIdAndTaskIdMapVO.getNodeId();
        //任务id和节点id的映射
        Map<Long, Long> taskNodeIdMap = nodeIdAndTaskIdMapVO.getTaskNodeIdMap();
        Map<Long, DynamicObject> nodeIdUserDyMap = new HashMap<>(16);
        Map<Long, DynamicObject> taskIdUserDyMap = new HashMap<>(16);
        Map<Long, Boolean> isLastNodeMap = new HashMap<>(16);
        // Fills nodeIdUserDyMap as a side effect and returns only nodes held by another user. The
        // loop below then maps each task on such a node to the lock holder's user object, and the
        // check service receives both.
        List<Long> lockedNodeList = getLockedNode(nodeIds, nodeIdUserDyMap);
        List<Long> lockedTaskList = new ArrayList<>(10);
        //将任务id和锁定用户的动态数据构造一个映射
        for (Long lockedNodeId : lockedNodeList) {
            taskNodeIdMap.forEach( (mappedTaskId,nodeId) ->{
                        if (lockedNodeId.equals(nodeId)){
                            lockedTaskList.add(mappedTaskId);
                            taskIdUserDyMap.put(mappedTaskId,nodeIdUserDyMap.get(nodeId));
                        }
                    }
            );
        }
        feedbackProgress(20, desc, resultMap);

        // 考核对象
        ActivityEvaluationObjectApplicationService actEvalObjApplicationService = new ActivityEvaluationObjectApplicationService();
        Map<Long, String> personNameAndNumberMap = actEvalObjApplicationService.getPersonNameAndNumberByIds(objIds);

        // Collects the formulation flow version id of each evaluated object, so that only process
        // instances running one of those versions are kept.
        List<Long> flowVid = getFlowVid(objIds);
        // 考核流程实例数据
        List<DynamicObject> flowsDys = Arrays.stream(dynamicObjects).filter(dynamicObject -> flowVid.contains(dynamicObject.getLong("flowv.id"))).collect(Collectors.toList());
        DynamicObject[] evalDynamicObject = actEvalObjApplicationService.loadDynamicObjectArray(objIds);
        // The activity is read from the first evaluated object only, so every object in the batch
        // is treated as belonging to that activity and its assessment form.
        if (HRArrayUtils.isEmpty(evalDynamicObject)) {
            LOG.error("evalDynamicObject is empty");
            return;
        }
        AssessActivityApplicationService activityApplicationService = new AssessActivityApplicationService();
        DynamicObject actObj = activityApplicationService.queryOne(evalDynamicObject[0].getLong("activity.id"));
        if (HRObjectUtils.isEmpty(actObj)) {
            LOG.error("actObj is empty");
            return;
        }
        long ruleId = actObj.getLong("assessform.id");
        DynamicObject ruleDy = actEvalObjApplicationService.queryAssessForm(ruleId);
        if (HRObjectUtils.isEmpty(ruleDy)) {
            LOG.error("ruleDy is empty");
            return;
        }
        // Keyed by the evaluated-object id held on each process instance. If several instances
        // share an object, the check runs once per instance and the last result wins.
        for (DynamicObject dynamicObject : flowsDys) {
            long id = dynamicObject.getLong("actevalobj");
            boolean isLastNode = currentIsLastNode(id);
            isLastNodeMap.put(id,isLastNode);
        }
        //指标提交所需参数
        IndicateSubmitParam indicateSubmitParam = new IndicateSubmitParam();
        indicateSubmitParam.setEvalObjTaskMap(taskMap);
        indicateSubmitParam.setTaskDynamicObjects(taskDys);
        indicateSubmitParam.setTaskIdUserDynamicObjectMap(taskIdUserDyMap);
        indicateSubmitParam.setIsLastNodeMap(isLastNodeMap);
        indicateSubmitParam.setLockedTaskList(lockedTaskList);
        indicateSubmitParam.setPersonNameAndNumberMap(personNameAndNumberMap);
        indicateSubmitParam.setFlowDynamicObject(flowsDys);
        indicateSubmitParam.setEvalDynamicObject(evalDynamicObject);
        indicateSubmitParam.setAssessFormDynamicObject(ruleDy);
        indicateSubmitParam.setIndicatorMustInputMap(indicatorMustInputMap);
        indicateSubmitParam.setVerifyEvalObjIds(verifyEvalObjIds);
        // 将提示消息加入到msgList中
        if (HRStringUtils.equals(doValidate, "true")) {

            // The default implementation is wrapped in a plugin proxy. An extension registered
            // under this extension point name replaces it. Either way, the call adds to msgList,
            // successObj and canSubmitTask rather than returning a value.
            IndicatorBatchSubmitCheckService indicatorBatchSubmitCheckService = new IndicatorBatchSubmitCheckServiceImpl();
            HRPluginProxy<IndicatorBatchSubmitCheckService> hrPlugInProxy = HRPlugInProxyFactory.create(indicatorBatchSubmitCheckService
                    , IndicatorBatchSubmitCheckService.class
                    , "kd.opmc.epa.business.task.extpoint.IndicatorBatchSubmitCheckService#batchSubmitCheck"
                    , null);
            hrPlugInProxy.callReplaceIfPresent(indicatorBatchSubmitCheckService1 -> indicatorBatchSubmitCheckService1.batchSubmitCheck(msgList, successObj, canSubmitTask, indicateSubmitParam));


        }else {
            //不进行业务校验,直接调用工作流提交
            DynamicObject[] taskObjs = indicateSubmitParam.getTaskDynamicObjects();
            // Without validation, every loaded task is queued and every evaluation object counts
            // as successful, whether or not the workflow submit later succeeds.
            List<Long> taskIdList  = Arrays.stream(taskObjs).map(taskObj -> taskObj.getLong("id")).collect(Collectors.toList());
            canSubmitTask.addAll(taskIdList);
            successObj.addAll(objIds);
        }



        // The validation counter jumps straight to the object count, because the check service
        // reports no progress of its own.
        resultMap.put("valDealNum", objIds.size());
        feedbackProgress(60, desc, resultMap);

        List<Long> submitTaskSuccessList = new LinkedList<>();
        //调用工作流提交任务
        FlowRuProcApplicationService bean = new FlowRuProcApplicationService();
        // Returns one boolean per submitted task id; the loop below reads it for every id in
        // canSubmitTask.
        Map<Long, Boolean> taskIdResultMap = bean.submitTask(canSubmitTask);

        for (Long taskId : canSubmitTask) {
            Long id = taskMap.get(taskId);

            LOG.info("obj:{} ,submitTask taskId:{}", id, taskId);
            // The Boolean from the map is unboxed here, so the loop relies on submitTask returning
            // an entry for each queued task.
            boolean submitTask = taskIdResultMap.get(taskId);
            if (submitTask) {
                submitTaskSuccessList.add(id);
            }
            else {
                String personNameAndNumber = personNameAndNumberMap.get(id);
                String name = "";
                String number = "";
                // The name-and-number text is split on a single space, and it is used only when it
                // yields exactly two parts. For example, "A 001" gives name A and number 001,
                // while a name that itself holds a space gives three parts and leaves both blank.
                if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
                    String[] personNameAndNumbers = personNameAndNumber.split(" ");
                    if (personNameAndNumbers.length == 2) {
                        name = personNameAndNumbers[0];
                        number = personNameAndNumbers[1];
                    }
                }
                // The message uses {0} and {1} placeholders, which are filled with the name and
                // number taken above.
                String msg = ResManager.loadKDString("{0}（{1}）：调用绩效工作流失败，请联系管理员或稍后再试。",
                        "SubmitBatchIndicatorTask_1", "opmc-epa-business",name,number );
                msgList.add(msg);
            }
        }
        // 更新权重和指标综合得分
        actEvalObjApplicationService.batchUpdateWeightAndIndctrScore(submitTaskSuccessList);
        // The start counter is set to the full task count once all submits are done, whatever
        // their outcome.
        resultMap.put("startDealNum", taskIds.size());
        feedbackProgress(80, desc, resultMap);
        //这里对校验信息进行去重
        resultMap.put("msgList", (!ObjectUtils.isEmpty(msgList) && msgList.size() > 1) ? msgList.stream().distinct().collect(Collectors.toList()) : msgList);
        resultMap.put("success", submitTaskSuccessList.size());
        // Failures are counted against all requested tasks. Tasks the check service never queued
        // count as failed too; for example, 5 tasks with 3 submitted successfully give success 3
        // and fail 2.
        resultMap.put("fail", taskIds.size() - submitTaskSuccessList.size());
        resultMap.put("total", taskIds.size());
        // The keys below are added after this feedback call, and the same map is then handed to
        // the result extension.
        feedbackCustomdata(resultMap);
        resultMap.put("successObj", successObj);
        resultMap.put("evaluationObjectIds", objIds);
        resultMap.put("taskMap", taskMap);
        //调用自定义插件，返回自定义结果集
        SubmitBatchIndicatorResultService submitBatchIndicatorResultService = new SubmitBatchIndicatorResultServiceImpl();
        HRPluginProxy<SubmitBatchIndicatorResultService> hrPlugInProxy = HRPlugInProxyFactory.create(submitBatchIndicatorResultService
                , SubmitBatchIndicatorResultService.class
                , "kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService#submitTaskResult"
                , null);
        // As with the check service, a registered extension replaces the default result handling
        // for this map.
        hrPlugInProxy.callReplaceIfPresent(submitBatchIndicatorResultService1 -> submitBatchIndicatorResultService1.submitTaskResult(resultMap));
    }

    /**
     * 获取被锁定的节点
     */
    private List<Long> getLockedNode(List<Long> nodeIds, Map<Long, DynamicObject> nodeIdUserDyMap) {
        //被锁定的节点id列表
        List<Long> lockedNodeList = new ArrayList<>(10);
        Map<Long, Long> nodeIdUserIdMap = new HashMap<>(16);
        List<Long> lockUserList  = new ArrayList<>(10);
        // Each id is checked against the network-control lock held under "default_netctrl" for the
        // epa_actevalobj entity; a null lock info means the node is not locked.
        for (Long objId : nodeIds) {
            DataMutex dataMutex = DataMutex.create();
            Map<String, String> lockInfoMap = dataMutex.getLockInfo(objId.toString(),"default_netctrl","epa_actevalobj");
            if (lockInfoMap!=null)  {
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                //锁定的用户id
                if (lockInfoMap.get("userid") != null) {
                    Long userId = Long.valueOf(lockInfoMap.get("userid"));
                    //跳过当前用户自己持有的锁
                    if (userId == 0 || !currentUserId.equals(userId)){
                        lockedNodeList.add(objId);
                        lockUserList.add(userId);
                        nodeIdUserIdMap.put(objId,userId);
                    }
                }
            }
        }

        // All lock holders are loaded in one cached call. A user id missing from the cache ends up
        // as a null entry for its node in nodeIdUserDyMap.
        Map<Object, DynamicObject> idUserMap = BusinessDataServiceHelper.loadFromCache(lockUserList.toArray(), "bos_user");
        //将每个被锁定的节点id和查询出的用户对象维护到map中
        nodeIdUserIdMap.forEach((mappedNodeId,mappedUserId)->nodeIdUserDyMap.put(mappedNodeId,idUserMap.get(mappedUserId)));
        return lockedNodeList;
    }

    /**
     * Compares the current node index of the object's formulation flow instance with the highest
     * index among that flow's indicator-formulation nodes, and returns true when they are equal.
     */
    protected boolean isLastFormulateNode(long actEvalObjId) {
        DynamicObject actEvalObj = new ActivityEvaluationObjectApplicationService()
                .queryEvaluatedObj(actEvalObjId);
        long formulateFlowId = actEvalObj.getLong("formulateflowins.id");
        FlowRuProcApplicationService bean = new FlowRuProcApplicationService();
        DynamicObject[] flowRuProcs = bean
                .queryProcByProcIds(Collections.singletonList(formulateFlowId));
        // With no process instance found for the formulation flow id, the object is never treated
        // as being on the last node.
        if (flowRuProcs == null || flowRuProcs.length <= 0) {
            return false;
        }
        DynamicObject flowRuProc = flowRuProcs[0];
        int currentNodeIndex = flowRuProc.getInt("currentnode.index");
        //查询所有的当前流程下所有的节点
        AtomicInteger lastNodeIndex = new AtomicInteger();
        // lastNodeIndex starts at 0 and is set only when a formulation-type node exists. For
        // example, formulation nodes with indexes 1 and 3 make 3 the last one, so a current index
        // of 3 returns true.
        DynamicObject[] flowRuNodes = bean.queryAllNodeByProcId(formulateFlowId);
        if (flowRuNodes != null && flowRuNodes.length > 0) {
            Optional<DynamicObject> lastFlowRuNode = Arrays.stream(flowRuNodes)
                    .filter( flowRuNode -> NodeTypeConstants.INDICATOR_FORMULATE.equals(flowRuNode.getLong("flownodedef.nodetype.id")))
                    .max(Comparator.comparingInt(flowRuNode -> flowRuNode.getInt("index")));
            // The AtomicInteger only serves as a mutable holder that the lambda can write to.
            lastFlowRuNode.ifPresent( obj -> lastNodeIndex.set(obj.getInt("index")));
        }
        // With no formulation node, lastNodeIndex stays 0, so the result is true only when the
        // current node index is also 0.
        return currentNodeIndex == lastNodeIndex.get();
    }

    /**
     * 判断当前是否是最后一个节点
     */
    private boolean currentIsLastNode(Long objId) {
        ActivityEvaluationObjectApplicationService actEvalObjApplicationService = new ActivityEvaluationObjectApplicationService();
        DynamicObject dynamicObject = actEvalObjApplicationService.queryEvaluatedObj(objId);
        // The object's formulation flow version id is used both to pick its process instance and
        // to load the workflow definition.
        long flowId = dynamicObject.getLong("formulateflow.id");
        List<Long> flowIds = new ArrayList<>(16);
        flowIds.add(flowId);
        List<Long> objIds = new ArrayList<>(16);
        objIds.add(objId);
        // 流程实例
        DynamicObject[] dynamicObjects = new FlowRuProcApplicationService().queryProcByEvaObjIds(objIds);
        // Keeps only instances running the object's formulation flow version. With none, the
        // object is reported as not on the last node.
        List<DynamicObject> objects = Arrays.stream(dynamicObjects).filter(dyc -> HRObjectUtils.equals(dyc.getLong("flowv.id"), flowId)).collect(Collectors.toList());
        LOG.info("objects size {}",objects.size());
        if (ObjectUtils.isEmpty(objects)) {
            LOG.info("currentIsLastNode false");
            return false;
        }
        else {
            DynamicObject[] workFlows = new WorkFlowApplicationService().getWorkflowsByVid(flowIds);
            // Only the first matching instance is examined, and a current node id of 0 means no
            // current node, which falls through to false.
            long currentNode = objects.get(0).getLong("currentnode.id");
            if (currentNode != 0) {
                FlowRuNodeBo ruNodeInstance = new FlowRuProcApplicationService().getRuNodeInstance(currentNode);
                DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                String entrySeq = flowDefNode.getString("entryseq");
                LOG.info("entrySeq {}",entrySeq);
                if (HRArrayUtils.isNotEmpty(workFlows)) {
                    LOG.info("--------------currentIsLastNode entrySeq:{};nodenum:{};-----------------------" , entrySeq ,workFlows[0].getString("nodenum"));
                    // The current node counts as last when its definition's entry sequence equals
                    // the workflow's node count, compared as strings. With no workflow definition
                    // found, the method returns false.
                    return HRStringUtils.equals(entrySeq, workFlows[0].getString("nodenum"));
                }
            }
        }
        LOG.info("currentIsLastNode false");
        return false;
    }

    /**
     * The returned list follows the order of the loaded rows. An object with no formulation flow
     * contributes whatever getLong returns for an empty reference.
     */
    private List<Long> getFlowVid(List<Long> ids) {
        ActivityEvaluationObjectApplicationService actEvalObjApplicationService = new ActivityEvaluationObjectApplicationService();
        DynamicObject[] dynamicObjects = actEvalObjApplicationService.queryById("formulateflow", ids);
        return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("formulateflow.id")).collect(Collectors.toList());
    }

}
