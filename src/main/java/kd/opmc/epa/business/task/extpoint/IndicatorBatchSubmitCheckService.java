package kd.opmc.epa.business.task.extpoint;

import java.util.List;

import kd.opmc.epa.business.task.extpoint.vo.IndicateSubmitParam;

/**
 * 指标批量提交校验扩展服务
 * <p>
 * Checks the formulation tasks of a batch submit before they are submitted. An implementation
 * adds a message to msgList for every object that fails, the id of every object that passes to
 * successObj and the id of every task that may be submitted to canSubmitTask.
 */
public interface IndicatorBatchSubmitCheckService {

    /**
     * 批量提交校验
     *
     * @param msgList             校验信息
     * @param successObj          校验通过的评估对象id
     * @param canSubmitTask       可提交的任务id
     * @param indicateSubmitParam 提交参数
     * @return 校验信息
     */
    List<String> batchSubmitCheck(List<String> msgList, List<Long> successObj, List<Long> canSubmitTask,
                                  IndicateSubmitParam indicateSubmitParam);
}
