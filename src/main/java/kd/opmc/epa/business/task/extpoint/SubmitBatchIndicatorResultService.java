package kd.opmc.epa.business.task.extpoint;

import java.util.Map;

/**
 * 指标批量提交结果扩展服务
 * <p>
 * Receives the result map of a batch submit of formulation tasks after it has been reported:
 * counts and messages plus the successful objects (successObj), the requested objects
 * (evaluationObjectIds) and the task-to-object map (taskMap), and returns the result to use.
 */
public interface SubmitBatchIndicatorResultService {

    /**
     * 处理批量提交结果
     *
     * @param resultMap 提交结果
     * @return 处理后的结果
     */
    Map<String, Object> submitTaskResult(Map<String, Object> resultMap);
}
