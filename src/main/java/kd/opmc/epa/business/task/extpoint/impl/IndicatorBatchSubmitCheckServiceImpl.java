/*
 * Screens every task in a batch and decides which tasks may be submitted. The caller's msgList,
 * successObj and canSubmitTask lists are mutated in place: passing evaluation-object ids and task
 * ids are appended to the last two, and localized error messages to msgList. Each task goes
 * through the checks in order: a shortcut for pre-verified objects, the flow-process lookup, the
 * status, the lock, the standard and then the custom mandatory inputs, and finally indicator
 * checks chosen by the current node's type. The first failing check adds its message and moves on
 * to the next task. The method returns the same msgList it was given.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.business.task.SubmitBatchIndicatorTask;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchSubmitCheckService;
import kd.opmc.epa.business.task.extpoint.vo.IndicateSubmitParam;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

public class IndicatorBatchSubmitCheckServiceImpl implements IndicatorBatchSubmitCheckService {
    private final static Log LOG = LogFactory.getLog(SubmitBatchIndicatorTask.class);

    /**
     * Delegates to FlowRuProcApplicationService.isFormulateLastTask for the given task.
     */
    private boolean isIndicatorLastNode(Long taskId) {
        return new FlowRuProcApplicationService().isFormulateLastTask(taskId);
    }

    /**
     * Linear scan of the flow-process records that skips null entries and returns the first whose
     * id matches. Returns null when there is no match.
     */
    private DynamicObject getFlowRuProcById(Long flowruprocId, List<DynamicObject> objects) {
        for (DynamicObject dy : objects) {
            if (dy != null && flowruprocId == dy.getLong("id")) {
                return dy;
            }
        }
        return null;
    }

    /**
     * Reads the reviewercanedit flag from the node role that the service finds for the task. An
     * empty role returns true, so the audit node is then treated as editable and gets the full
     * submit-indicator check.
     */
    private boolean isReviewerCanEdit(Long taskId) {
        DynamicObject nodeRole = new FlowRuProcApplicationService().queryNodeRoleByTask(taskId);
        // 未查到节点角色时直接放行
        if (HRObjectUtils.isEmpty(nodeRole)) {
            LOG.warn("nodeRole is empty!");
            return true;
        }
        return nodeRole.getBoolean("reviewercanedit");
    }


    @Override
    public List<String> batchSubmitCheck(List<String > msgList, List<Long> successObj, List<Long> canSubmitTask, IndicateSubmitParam indicateSubmitParam) {
        DynamicObject[] taskDys = indicateSubmitParam.getTaskDynamicObjects();
        Map<Long, DynamicObject> taskIdUserDyMap = indicateSubmitParam.getTaskIdUserDynamicObjectMap();
        List<Long> lockedTaskList = indicateSubmitParam.getLockedTaskList();
        Map<Long, String> personNameAndNumberMap = indicateSubmitParam.getPersonNameAndNumberMap();
        DynamicObject[] evalDynamicObject = indicateSubmitParam.getEvalDynamicObject();
        List<DynamicObject> objects = indicateSubmitParam.getFlowDynamicObject();
        DynamicObject ruleDy = indicateSubmitParam.getAssessFormDynamicObject();
        Map<Long, Long> taskIdObjIdMap = indicateSubmitParam.getEvalObjTaskMap();
        // The custom mandatory-field messages are computed once for the whole batch before the
        // loop and looked up per task id below.
        Map<Long, String> taskIdCustMustMsgMap = new ActEvalObjDetailDomainService().queryTaskIdMustInMsgMap(taskDys,evalDynamicObject,taskIdObjIdMap);
        List<Long> verifyEvalObjIds = indicateSubmitParam.getVerifyEvalObjIds();
        for (DynamicObject task : taskDys) {
            if (task == null || HRObjectUtils.isEmpty(task)) {
                continue;
            }
            // 传入校验成功的评估对象id集合不为空
            if (verifyEvalObjIds != null && !verifyEvalObjIds.isEmpty()) {
                long taskId = task.getLong("id");
                // 根据任务id获取评估对象id
                long actEvalObjId = taskIdObjIdMap.get(taskId);
                // 传入校验成功的评估对象id集合包含获取到的评估对象id，校验通过可提交任务
                if (verifyEvalObjIds.contains(actEvalObjId)) {
                    // 存储要执行的评估对象
                    successObj.add(actEvalObjId);
                    // 存储可提交任务
                    canSubmitTask.add(taskId);
                    continue;
                }
            }
            // A task with no matching flow-process record is skipped without any message, so it
            // ends up neither accepted nor reported.
            DynamicObject dynamicObject = getFlowRuProcById(task.getLong("flowruproc.id"), objects);
            if (dynamicObject == null || HRObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            // This id is the evaluation-object id. It is the key for personNameAndNumberMap and
            // the value matched against evalDynamicObject ids.
            long id = dynamicObject.getLong("actevalobj");
            long currentNode = dynamicObject.getLong("currentnode.id");
            String taskStatus = task.getString("taskstatus");
            Long taskId = task.getLong("id");
            String name = "";
            String number = "";
            // The same "name number" parsing applies: a value that does not split into exactly two
            // space-separated parts leaves both fields blank.
            String personNameAndNumber = personNameAndNumberMap.get(id);
            if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
                String[] personNameAndNumbers = personNameAndNumber.split(" ");
                if (personNameAndNumbers.length == 2) {
                    name = personNameAndNumbers[0];
                    number = personNameAndNumbers[1];
                }
            }

            // 仅状态20、30允许执行。
            if (!"20".equals(taskStatus) && !"30".equals(taskStatus)) {
                String noInOperateTaskMsg = ResManager.loadKDString("{0}（{1}）：任务状态为“{2}”，不支持提交。",
                        "IndicatorBatchSubmitCheckServiceImpl_0", "opmc-epa-business",
                        new Object[]{name, number,
                                FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText()});
                msgList.add(noInOperateTaskMsg);
                continue;
            }
            // The locked-task message also names the user holding the lock, taken from
            // taskIdUserDyMap. The text is passed through getCusTerminology before it is stored.
            if (lockedTaskList.contains(taskId)) {
                DynamicObject lockUserDy = taskIdUserDyMap.get(taskId);
                String lockedMsg = new CustomTerminologyDomainService().getCusTerminology(ResManager.loadKDString("{0}（{1}）：制定人“{2}”（{3}）正在处理该制定对象的制定任务，不支持提交。",
                        "IndicatorBatchSubmitCheckServiceImpl_1", "opmc-epa-business",
                        new Object[]{name, number, lockUserDy == null ? "" : lockUserDy.getString("name"), lockUserDy == null ? "" : lockUserDy.getString("number")}));
                msgList.add(lockedMsg);
                continue;
            }
            // Without a current node, typeId stays 0 and isCanEdit stays false. Only an
            // indicator-audit node with at least one role reads reviewercanedit, and it reads it
            // from the first role's flow-definition role.
            Long typeId = 0L;
            boolean isCanEdit = false;
            if (currentNode != 0L) {
                FlowRuNodeBo ruNodeInstance = new FlowRuProcApplicationService().getRuNodeInstance(currentNode);
                DynamicObject flowDefNode = ruNodeInstance.getFlowDefNode();
                typeId = flowDefNode.getLong("nodetype.id");
                if (HRObjectUtils.equals(typeId, NodeTypeConstants.INDICATOR_AUDIT)) {
                    if (ruNodeInstance.getFlowRuRoleBoList() != null && ruNodeInstance.getFlowRuRoleBoList().size() > 0) {
                        FlowRuRoleBo nodeRole = (FlowRuRoleBo) ruNodeInstance.getFlowRuRoleBoList().get(0);
                        DynamicObject flowDefRole = nodeRole.getFlowDefRole();
                        isCanEdit = flowDefRole.getBoolean("reviewercanedit");
                    }
                }
            }
            // The person shown in this message comes from the evaluation object, found by the
            // first id match, not from the parsed name. Both fields are blank when no evaluation
            // object matches.
            if (new ActivityEvaluationObjectApplicationService().checkMustInput(id, evalDynamicObject, indicateSubmitParam.getIndicatorMustInputMap(), currentNode, typeId, isCanEdit)) {
                DynamicObject dyn = Arrays.stream(evalDynamicObject).filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), id)).findFirst().orElse(null);
                String errorMsg = ResManager.loadKDString("{0}（{1}）：请填写必填项。", "IndicatorBatchSubmitCheckServiceImpl_2", "opmc-epa-business",
                        new Object[]{dyn == null ? "" : dyn.getString("person.name"), dyn == null ? "" : dyn.getString("person.number")});
                msgList.add(errorMsg);
                // 检查自定义必填项
            } else if (!HRStringUtils.isEmpty(taskIdCustMustMsgMap.get(taskId))) {
                DynamicObject dyn = Arrays.stream(evalDynamicObject).filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), id)).findFirst().orElse(null);
                String errorMsg = ResManager.loadKDString("{0}（{1}）：请填写必填项。", "IndicatorBatchSubmitCheckServiceImpl_2", "opmc-epa-business",
                        new Object[]{dyn == null ? "" : dyn.getString("person.name"), dyn == null ? "" : dyn.getString("person.number")});
                msgList.add(errorMsg);
            } else if (currentNode != 0L) {
                LOG.info("obj:{} , typeId:{}", id,typeId);
                // 审核人是否可编辑
                boolean canEdit = isReviewerCanEdit(taskId);
                // Node types are compared through their string forms, so a Long typeId and the
                // constant match by value.
                boolean isIndFormulate = HRStringUtils.equals(String.valueOf(typeId), String.valueOf(NodeTypeConstants.INDICATOR_FORMULATE));
                boolean isIndAuditEdit = HRStringUtils.equals(String.valueOf(typeId), String.valueOf(NodeTypeConstants.INDICATOR_AUDIT)) && canEdit;
                // Formulate nodes, and audit nodes whose reviewer can edit, must pass
                // checkSubmitIndicator. An empty result accepts both the object and the task.
                if (isIndFormulate || isIndAuditEdit) {
                    // 指标制定节点与指标审核可编辑节点走提交指标校验
                    LOG.info("checkSubmitIndicator obj:{} ", id);
                    List<String> msg = new ActivityEvaluationObjectApplicationService().checkSubmitIndicator(id, evalDynamicObject, ruleDy);
                    LOG.info("checkSubmitIndicator  obj:{} result:{} ", id,msg);
                    if (ObjectUtils.isEmpty(msg)) {
                        successObj.add(id);
                        canSubmitTask.add(taskId);
                    } else {
                        msgList.addAll(msg);
                    }

                } else {
                    // Every other node type needs both the area-equality check and the surpass
                    // check to return nothing. Otherwise the surpass messages are appended first,
                    // followed by the area messages.
                    LOG.info("checkAreaEqual {}", id);
                    List<String> areaMsgList = new ActivityEvaluationObjectApplicationService().checkAreaEqual(id, evalDynamicObject, ruleDy);
                    LOG.info("checkAreaEqual result {} ",areaMsgList);
                    LOG.info("checkSurpassSubmitIndicator obj:{} ", id);
                    List<String> msg = new ActivityEvaluationObjectApplicationService().checkSurpassSubmitIndicator(id, evalDynamicObject, ruleDy);
                    LOG.info("checkSurpassSubmitIndicator  obj:{} result:{} ", id,msg);
                    if (ObjectUtils.isEmpty(msg) && ObjectUtils.isEmpty(areaMsgList)) {
                        successObj.add(id);
                        canSubmitTask.add(taskId);
                    } else {
                        if (!ObjectUtils.isEmpty(msg)) {
                            msgList.addAll(msg);
                        }
                        if (!ObjectUtils.isEmpty(areaMsgList)){
                            msgList.addAll(areaMsgList);
                        }
                    }
                }

            }

        }
        // The returned list is the caller's msgList with the new messages appended, not a new
        // list.
        return msgList;
    }
}
