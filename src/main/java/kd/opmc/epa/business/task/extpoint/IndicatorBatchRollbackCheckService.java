package kd.opmc.epa.business.task.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 指标批量退回校验扩展服务
 * <p>
 * Tells whether one formulation task of a batch roll-back may be rolled back: null or an empty
 * text when it may, otherwise the message shown for it.
 */
public interface IndicatorBatchRollbackCheckService {

    /**
     * 获取不可操作任务的提示信息
     *
     * @param taskId              任务id
     * @param taskDys             本批的任务
     * @param personNameAndNumber 评估对象人员姓名及工号
     * @return 提示信息，可操作时为空
     */
    String getNoInOperateTaskMsg(Long taskId, DynamicObject[] taskDys, String personNameAndNumber);
}
