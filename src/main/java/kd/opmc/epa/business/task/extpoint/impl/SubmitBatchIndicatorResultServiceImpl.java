/*
 * Default of the extension point that handles the result of a batch submit of formulation tasks:
 * the result has already been reported by the task, so the default keeps it unchanged and returns
 * it; an extension can build its own result from it.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import java.util.Map;

import kd.opmc.epa.business.task.extpoint.SubmitBatchIndicatorResultService;

/**
 * 指标批量提交结果默认实现
 */
public class SubmitBatchIndicatorResultServiceImpl implements SubmitBatchIndicatorResultService {

    @Override
    public Map<String, Object> submitTaskResult(Map<String, Object> resultMap) {
        return resultMap;
    }
}
