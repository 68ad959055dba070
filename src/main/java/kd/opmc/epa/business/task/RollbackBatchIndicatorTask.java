/*
 * Rolls back a batch of indicator-setting workflow tasks as a background job and feeds a summary
 * back to the caller. Task IDs, evaluation object IDs, a task-to-object map and an optional reason
 * arrive Base64-serialized in the parameters. Each task is checked in two steps. First an
 * extension-point check may return a blocking message. Then a lock check finds tasks whose
 * workflow node is held by another user through DataMutex. Tasks that pass both checks are rolled
 * back in one batch call. Objects whose rollback is accepted get their weights and indicator
 * scores recalculated, and the success, fail and total counts plus all messages go back through
 * feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginFilter;
import kd.bos.mutex.DataMutex;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchRollbackCheckService;
import kd.opmc.epa.business.task.extpoint.impl.IndicatorBatchRollbackCheckServiceImpl;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.vo.NodeIdAndTaskIdMapVO;

public class RollbackBatchIndicatorTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // evaluationObjectIds, taskIds and objMap must be present, because toString is called on
        // each; objMap maps a task ID to its evaluation object ID.
        List<Long> objIds = (List<Long>) SerializationUtils.deSerializeFromBase64(params.get("evaluationObjectIds").toString());
        List<Long> taskList = (List<Long>) SerializationUtils.deSerializeFromBase64(params.get("taskIds").toString());
        Map<Long,Long> objMap = (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(params.get("objMap").toString());
        // A missing reason becomes an empty string passed to the batch rollback.
        String reason = params.get("reason") == null ? "" : (String) params.get("reason");

        String percentageDesc1 = ResManager.loadKDString("回退过程中请勿退出页面。", "RollbackBatchIndicatorTask_0",
                "opmc-epa-business", new Object[0]);

        HashMap<String, Object> hashMap1 = new HashMap<>(16);
        hashMap1.put("valTotalNum", objIds.size());
        hashMap1.put("valDealNum", 0);
        hashMap1.put("startTotalNum", objIds.size());
        hashMap1.put("startDealNum", 0);
        feedbackProgress(0, percentageDesc1, hashMap1);
        // With no evaluation objects the job reports 0% and returns without calling
        // feedbackCustomdata, so no summary is sent.
        if (ObjectUtils.isEmpty(objIds)) {
            return;
        }
        List<String> msgList = new ArrayList<>(16);
        FlowRuProcApplicationService flowRuProcApplicationService = new FlowRuProcApplicationService();
        DynamicObject[] taskDys = flowRuProcApplicationService.queryTaskByIds(taskList);

        NodeIdAndTaskIdMapVO nodeIdAndTaskIdMapVO = flowRuProcApplicationService.getNodeIdAndTaskIdMapVO(taskList);
        List<Long> nodeIds = nodeIdAndTaskIdMapVO.getNodeId();
        Map<Long, Long> taskNodeIdMap = nodeIdAndTaskIdMapVO.getTaskNodeIdMap();
        Map<Long, DynamicObject> nodeIdUserDyMap = new HashMap<>(16);
        Map<Long, DynamicObject> taskIdUserDyMap = new HashMap<>(16);
        // Fills nodeIdUserDyMap with the user record holding each locked node; lock holders that
        // equal the current user are not counted.
        List<Long> lockedNodeList = getLockedNode(nodeIds, nodeIdUserDyMap);

        List<Long> lockedTaskList = new ArrayList<>(10);
        // Each locked node is matched against every task entry, so all tasks on a locked node
        // inherit its lock holder in taskIdUserDyMap.
        for (Long lockedNodeId : lockedNodeList) {
            taskNodeIdMap.forEach((taskId, nodeId) -> {
                if (lockedNodeId.equals(nodeId)) {
                    lockedTaskList.add(taskId);
                    taskIdUserDyMap.put(taskId, nodeIdUserDyMap.get(nodeId));
                }
            });
        }
        // Progress uses fixed milestones (10, 20, 60, 80) rather than counts of processed tasks.
        feedbackProgress(10, percentageDesc1, hashMap1);
        Map<Long, String> personNameAndNumberMap =
                new ActivityEvaluationObjectApplicationService().getPersonNameAndNumberByIds(objIds);
        List<Long> canOpTaskList = new LinkedList<>();
        List<Long> canOpObjList = new LinkedList<>();
        feedbackProgress(20, percentageDesc1, hashMap1);
        // Only tasks returned by queryTaskByIds are examined, and null or empty entries are
        // skipped. A task ID without a matching record is not rolled back and not messaged, but it
        // still counts as failed in the totals.
        for (DynamicObject task : taskDys) {
            if (task == null || HRObjectUtils.isEmpty(task)) {
                continue;
            }
            Long taskId = task.getLong("id");
            Long objId = objMap.get(taskId);
            // A new proxy is built per task around the default
            // IndicatorBatchRollbackCheckServiceImpl under the named extension point, and it
            // receives every task record for context.
            IndicatorBatchRollbackCheckService indicatorBatchRollbackCheckService = new IndicatorBatchRollbackCheckServiceImpl();
            HRPluginProxy<IndicatorBatchRollbackCheckService> proxy = HRPlugInProxyFactory.create(indicatorBatchRollbackCheckService,
                    IndicatorBatchRollbackCheckService.class,
                    "kd.opmc.epa.business.task.extpoint.IndicatorBatchRollbackCheckService#getNoInOperateTaskMsg",
                    (PluginFilter) null);
            //不允许操作的任务，设置操作提示信息
            List<String> noInOperateTaskMsgList = proxy.callReplaceIfPresent(service -> service.getNoInOperateTaskMsg(taskId, taskDys, personNameAndNumberMap.get(objId)));
            // Only the first message is used; a non-empty first message blocks the task and skips
            // the lock check.
            if (noInOperateTaskMsgList != null && noInOperateTaskMsgList.size() > 0 && !HRStringUtils.isEmpty(noInOperateTaskMsgList.get(0))) {
                msgList.add(noInOperateTaskMsgList.get(0));
            } else {
                //能操作，判断是否正在被编辑中
                String personNameAndNumber = personNameAndNumberMap.get(objId);
                String name = "";
                String number = "";
                if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
                    // The display value must split on a space into exactly two parts; a name
                    // containing a space gives three parts and leaves both name and number blank
                    // in the message.
                    String[] personNameAndNumbers = personNameAndNumber.split(" ");
                    if (personNameAndNumbers.length == 2) {
                        name = personNameAndNumbers[0];
                        number = personNameAndNumbers[1];
                    }
                }
                // Locked tasks produce a message naming the lock holder, passed through
                // getCusTerminology; the holder record is the one loaded from the bos_user cache
                // in getLockedNode.
                if (lockedTaskList.contains(taskId)) {
                    DynamicObject lockUserDy = taskIdUserDyMap.get(taskId);
                    String lockedMsgTxt = ResManager.loadKDString("{0}（{1}）：制定人“{2}”（{3}）正在处理该制定对象的制定任务，不支持退回。",
                            "RollbackBatchIndicatorTask_1", "opmc-epa-business", new Object[]{name, number, lockUserDy == null ? "" : lockUserDy.getString("name"), lockUserDy == null ? "" : lockUserDy.getString("number")});
                    String lockedMsg = new CustomTerminologyDomainService().getCusTerminology(lockedMsgTxt);
                    msgList.add(lockedMsg);
                } else {
                    //不是被他人锁定、可以操作
                    canOpTaskList.add(taskId);
                    canOpObjList.add(objId);
                }
            }
        }
        // valDealNum jumps straight to the total once checking ends, and startDealNum does the
        // same after the rollback.
        hashMap1.put("valDealNum", objIds.size());
        feedbackProgress(60, percentageDesc1, hashMap1);

        List<Long> submitTaskSuccessList = new LinkedList<>();
        // All operable tasks go back in one call with the same reason; the result code decides how
        // validateMap is read.
        FlowValidateResultBo resultBo = new FlowRuProcApplicationService().batchRollbackTasks(canOpTaskList, reason);
        if (resultBo != null) {
            String resultBoCode = resultBo.getCode();
            // Under code "-1" any task listed in validateMap failed, even with an empty message,
            // and every unlisted task succeeded. An empty or null map means all operable objects
            // succeeded.
            if ("-1".equals(resultBoCode)) {
                Map<Long, String> validateMap = resultBo.getValidateMap();
                if (validateMap == null || validateMap.isEmpty()) {
                    submitTaskSuccessList.addAll(canOpObjList);
                } else {
                    for (Long taskId : canOpTaskList) {
                        if (!validateMap.containsKey(taskId)) {
                            submitTaskSuccessList.add(objMap.get(taskId));
                        } else {
                            String msg = validateMap.get(taskId);
                            String personNameAndNumber = personNameAndNumberMap.get(objMap.get(taskId));
                            String name = "";
                            String number = "";
                            if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
                                String[] personNameAndNumbers = personNameAndNumber.split(" ");
                                if (personNameAndNumbers.length == 2) {
                                    name = personNameAndNumbers[0];
                                    number = personNameAndNumbers[1];
                                }
                            }
                            msgList.add(MessageFormat.format("{0} （{1}）：{2}", name, number, msg));
                        }
                    }
                }
                // Weights and indicator scores are recalculated only for objects whose rollback
                // succeeded.
                new ActivityEvaluationObjectApplicationService().batchUpdateWeightAndIndctrScore(submitTaskSuccessList);
            }else if("1".equals(resultBoCode)){
                Map<Long, String> validateMap = resultBo.getValidateMap();
                if (validateMap == null || validateMap.isEmpty()) {
                    submitTaskSuccessList.addAll(canOpObjList);
                } else {
                    for (Long taskId : canOpTaskList) {
                        String msg = validateMap.get(taskId);
                        if (HRStringUtils.isEmpty(msg)) {
                            submitTaskSuccessList.add(objMap.get(taskId));
                        } else {
                            String personNameAndNumber = personNameAndNumberMap.get(objMap.get(taskId));
                            String name = "";
                            String number = "";
                            if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
                                String[] personNameAndNumbers = personNameAndNumber.split(" ");
                                if (personNameAndNumbers.length == 2) {
                                    name = personNameAndNumbers[0];
                                    number = personNameAndNumbers[1];
                                }
                            }
                            msgList.add(MessageFormat.format("{0} （{1}）：{2}", name, number, msg));
                        }
                    }
                }
                new ActivityEvaluationObjectApplicationService().batchUpdateWeightAndIndctrScore(submitTaskSuccessList);
            }
        }
        // A null result or any other code adds no successes and no messages, so every operable
        // task counts as failed with no explanation.
        hashMap1.put("startDealNum", objIds.size());
        feedbackProgress(80, percentageDesc1, hashMap1);
        //返回提示信息
        hashMap1.put("msgList", msgList);
        hashMap1.put("success", submitTaskSuccessList.size());
        // Fail is total minus successes; for example, 10 objects with 3 blocked and 1 rejected by
        // the rollback give success 6 and fail 4.
        hashMap1.put("fail", objIds.size() - submitTaskSuccessList.size());
        hashMap1.put("total", objIds.size());
        // The whole progress map, including msgList and the counts, is returned to the caller as
        // custom data.
        feedbackCustomdata(hashMap1);
    }

    /**
     * 获取被其他用户加锁的节点id集合
     *
     * @param nodeIds 节点id集合
     * @param nodeIdUserDyMap 存放节点id与加锁用户的对应关系
     * @return 被加锁的节点id集合
     */
    private List<Long> getLockedNode(List<Long> nodeIds, Map<Long, DynamicObject> nodeIdUserDyMap) {
        // Nodes are checked one at a time; user records for all other lock holders are then loaded
        // in one cache call.
        List<Long> lockedNodeList = new ArrayList<>(10);
        Map<Long, Long> nodeIdUserIdMap = new HashMap<>(16);
        List<Long> lockUserList = new ArrayList<>(10);
        for (Long nodeId : nodeIds) {
            DataMutex dataMutex = DataMutex.create();
            // Reads the lock on the node ID under the default_netctrl group for epa_actevalobj; a
            // null result means the node is not locked.
            Map<String, String> lockInfoMap = dataMutex.getLockInfo(nodeId.toString(), "default_netctrl", "epa_actevalobj");
            if (lockInfoMap != null) {
                Long currentUserId = UserServiceHelper.getCurrentUserId();
                // Lock info without a userid is ignored, so that node is treated as unlocked.
                if (lockInfoMap.get("userid") != null) {
                    Long userId = Long.valueOf(lockInfoMap.get("userid"));
                    // Only a lock held by the current user is skipped. A userid of 0 never
                    // matches, so that node is reported as locked by another user.
                    if (userId != 0L && currentUserId.equals(userId)) {
                        //锁定用户就是当前用户，可以操作
                        continue;
                    }
                    //不是当前用户锁定
                    lockedNodeList.add(nodeId);
                    lockUserList.add(userId);
                    nodeIdUserIdMap.put(nodeId, userId);
                }
            }
        }
        //加载用户信息存放对应map中
        Map<Object, DynamicObject> idUserMap = BusinessDataServiceHelper.loadFromCache(lockUserList.toArray(), "bos_user");
        nodeIdUserIdMap.forEach((nodeId, userId) -> {
            nodeIdUserDyMap.put(nodeId, idUserMap.get(userId));
        });
        return lockedNodeList;
    }
}
