/*
 * Submits and rolls back a calibration workflow task for the current user by delegating to the
 * workflow process services. Before submitting, it checks that each task belongs to the current
 * user, is not returned, expired or processed, and that its process is neither stopped nor
 * deprecated. Before rolling back, it looks up tasks that can no longer be operated and refuses if
 * one is found. It then builds one rollback parameter per task and hands them to the workflow
 * service. Every failure surfaces as a KDBizException carrying a localized message, and the public
 * methods log when they start and end.
 */
package kd.opmc.epa.business.domain.calibration.service;

import com.kingdee.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class CalibrationTaskDomainService {
    private static final Log LOG = LogFactory.getLog(CalibrationTaskDomainService.class);

    public static CalibrationTaskDomainService getInstance() {
        return ServiceFactory.getService(CalibrationTaskDomainService.class);
    }

    /**
     * 提交任务接口--流程与任务校验
     */
    private void checkTaskAndProcStatus(List<Long> taskIdList) {
        // An empty or null id list gets the same "task does not exist" message as a missing task.
        if (taskIdList == null || taskIdList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("任务信息不存在",
                    "CalibrationTaskDomainService_0",
                    "opmc-epa-business"));
        }

        FlowRuProcDomainService procDomainService = new FlowRuProcDomainService();
        DynamicObject[] evalTasks = procDomainService.getEvalTasks(taskIdList);
        long userId = RequestContext.get().getCurrUserId();
        // A null array or null entries are skipped, so ids the service returns no task for pass
        // this check unchecked.
        if (evalTasks != null) {
            for (DynamicObject evalTask : evalTasks) {
                if (evalTask == null) {
                    continue;
                }
                // A task handled by someone else gets the same "does not exist" message as a
                // missing task, so the caller cannot tell the two cases apart.
                if (ObjectUtils.isEmpty(evalTask) || userId != (evalTask.getLong("handler.id"))) {
                    throw new KDBizException(ResManager.loadKDString("任务信息不存在",
                            "CalibrationTaskDomainService_0",
                            "opmc-epa-business"));
                }
                //校验任务状态
                FlowRuTaskStatusEnum taskStatus = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(evalTask.getString("taskstatus"));
                // A status code the enum does not recognise passes. Returned, expired and
                // processed tasks are rejected, and the message includes the status text.
                if (taskStatus != null) {
                    String statusCode = taskStatus.getCode();
                    if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(statusCode)
                            || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(statusCode)
                            || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(statusCode)) {
                        String res = ResManager.loadKDString("任务{0}，无需提交。",
                                "CalibrationTaskDomainService_1",
                                "opmc-epa-business", taskStatus.getText());
                        throw new KDBizException(res);
                    }
                }

                //校验流程状态
                DynamicObject ruProc = evalTask.getDynamicObject("flowruproc");
                // Only stopped and deprecated processes block submission. A stopped process gets a
                // message telling the user they will be notified when it recovers; any other
                // status, or a missing process, passes.
                if (ruProc != null) {
                    String procStatus = ruProc.getString("procstatus");
                    //校验流程状态是正常的
                    if (FlowRuProcStatusEnum.STOP.getCode().equals(procStatus)) {
                        String tips = ResManager.loadKDString("流程{0}，流程恢复正常后将发送通知消息给您，之后您可继续提交",
                                "CalibrationTaskDomainService_2",
                                "opmc-epa-business", FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText());
                        throw new KDBizException(tips);
                    }
                    if (FlowRuProcStatusEnum.DEPRECATED.getCode().equals(procStatus)) {
                        String tips = ResManager.loadKDString("流程{0}，无需提交。",
                                "CalibrationTaskDomainService_3",
                                "opmc-epa-business", FlowRuProcStatusEnum.getFlowRuProcStatusByCode(procStatus).getText());
                        throw new KDBizException(tips);
                    }
                }
            }
        }
    }

    /**
     * 提交任务接口
     *
     * @param taskId 流程任务id
     */
    public boolean submitTask(long taskId) {
        LOG.info("submitTask start,taskId -->" + taskId);
        // Validation runs before the try block, so its KDBizException reaches the caller unwrapped
        // and without the end log.
        checkTaskAndProcStatus(Collections.singletonList(taskId));
        try {
            FlowRuProcDomainService procService = new FlowRuProcDomainService();
            Map<Long, Boolean> resultMap = procService.submitTask(Collections.singletonList(taskId));
            // The result is read only for this task id. A missing map or missing entry falls out
            // of the try and ends in the generic failure below, after the end log.
            if (resultMap != null && resultMap.get(taskId) != null) {
                return resultMap.get(taskId);
            }
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(e.getMessage());
        }finally {
            LOG.info("submitTask end,taskId -->" + taskId);
        }
        throw new KDBizException(ResManager.loadKDString("提交流程失败，请联系管理员查看。",
                "CalibrationTaskDomainService_4",
                "opmc-epa-business"));
    }

    public boolean rollbackTask(long taskId, String reason) {
        // Validates that no non-operable task exists, builds the rollback parameters, then asks
        // the workflow service to roll back. Only a result code of "1" returns true.
        LOG.info("rollbackTask start,taskId --> {},reason --> {}", taskId, reason);
        checkRollbackTaskStatus(taskId);
        List<RollbackParamBo> rollbackParamBos = assembleRollbackParam(Collections.singletonList(taskId),reason);
        try {
            FlowRuSecondDomainService secondDomainService = new FlowRuSecondDomainService();
            FlowValidateResultBo flowValidateResultBo = secondDomainService.rollbackToLastNodeOrRole4Calib(rollbackParamBos);
            if ("1".equals(flowValidateResultBo.getCode())) {
                return true;
            }
            Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
            if (MapUtils.isNotEmpty(validateMap)) {
                // The first entry throws inside forEach, which stops the loop. The catch below
                // then rethrows it as a new KDBizException with the same message, so the user sees
                // only one validation message. An empty map falls through to the generic failure.
                validateMap.forEach((key,value) -> {
                    throw new KDBizException(value);
                });
            }
        } catch (Exception e) {
            LOG.error(e);
            throw new KDBizException(e.getMessage());
        }finally {
            LOG.info("rollbackTask end,taskId --> {},reason --> {}", taskId, reason);
        }
        throw new KDBizException(ResManager.loadKDString("回退流程失败，请联系管理员查看。",
                "CalibrationTaskDomainService_7",
                "opmc-epa-business"));
    }

    private void checkRollbackTaskStatus(Long taskIdList) {
        FlowRuProcDomainService procService = new FlowRuProcDomainService();
        // Any task the service returns for this id blocks the rollback. A returned task gets its
        // own message; any other status is reported with its enum text.
        DynamicObject[] ruTasks = procService.queryNoOperateTasksById(Collections.singletonList(taskIdList));
        if (ruTasks != null) {
            for (DynamicObject task : ruTasks) {
                if (task == null) {
                    continue;
                }
                String taskStatus = task.getString("taskstatus");
                EvaluatingProcessTaskEnum evalTaskEnum = EvaluatingProcessTaskEnum.getEvaluatingProcessTaskEnum(taskStatus);
                if (EvaluatingProcessTaskEnum.RETURNED == evalTaskEnum) {
                    throw new KDBizException(ResManager.loadKDString("退回失败,任务已被他人操作退回",
                            "CalibrationTaskDomainService_5",
                            "opmc-epa-business"));
                }
                throw new KDBizException(ResManager.loadKDString("退回失败，任务{0}",
                        "CalibrationTaskDomainService_6",
                        "opmc-epa-business",evalTaskEnum.getText()));
            }
        }
    }

    private List<RollbackParamBo> assembleRollbackParam(List<Long> taskIdList,String reason) {
        // Produces one parameter per requested id in input order, taking the process and node ids
        // from the loaded task. Merging is always off and the rollback type is always "4".
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        FlowRuProcDomainService procService = new FlowRuProcDomainService();
        DynamicObject[] taskObjs = procService.getEvalTasks(taskIdList);
        // Keys the loaded tasks by id; Collectors.toMap throws IllegalStateException if the
        // service returns two rows with the same id.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity()));
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            DynamicObject taskObj = taskMap.get(taskId);
            if (taskObj == null) {
                throw new KDBizException(ResManager.loadKDString("任务信息不存在",
                        "CalibrationTaskDomainService_0",
                        "opmc-epa-business"));
            }
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(taskObj.getLong("flowruproc.id"));
            rollbackParamBo.setRuNodeId(taskObj.getLong("flowrunode.id"));
            rollbackParamBo.setRollbackType("4");
            rollbackParamBo.setMergeTask(false);
            rollbackParamBo.setRuTaskId(taskId);
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }
        return rollbackParamBoList;
    }
}
