/*
 * Checks whether one task in a batch may proceed, based on the status of the matching task record
 * in the supplied array. When the status allows it, the method returns null. Otherwise it returns
 * a localized message naming the person and the status text.
 */
package kd.opmc.epa.business.task.extpoint.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.task.extpoint.IndicatorBatchRollbackCheckService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class IndicatorBatchRollbackCheckServiceImpl implements IndicatorBatchRollbackCheckService {

    @Override
    public String getNoInOperateTaskMsg(Long taskId, DynamicObject[] taskDys, String personNameAndNumber) {
        // The status is null when no record in taskDys has this id.
        String taskStatus = getInNoOperateTaskStatus(taskId, taskDys);
        // 仅状态20、30允许执行。
        if ("20".equals(taskStatus) || "30".equals(taskStatus)) {
            return null;
        }
        // Name and number stay blank unless personNameAndNumber splits on single spaces into
        // exactly two parts. For example, "A 001" gives name "A" and number "001", while a value
        // with three space-separated parts leaves both blank.
        String name = "";
        String number = "";
        if (HRStringUtils.isNotEmpty(personNameAndNumber)) {
            String[] personNameAndNumbers = personNameAndNumber.split(" ");
            if (personNameAndNumbers.length == 2) {
                name = personNameAndNumbers[0];
                number = personNameAndNumbers[1];
            }
        }
        String noInOperateTaskMsg = ResManager.loadKDString("{0}（{1}）：任务状态为“{2}”，不支持提交。",
                "IndicatorBatchRollbackCheckServiceImpl_0", "opmc-epa-business",
                new Object[]{name, number,
                        FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(taskStatus).getText()});
        return noInOperateTaskMsg;
    }

    /**
     * Scans linearly and returns the first non-null record whose id equals taskId; the Long is
     * unboxed for the comparison. Returns null when nothing matches.
     */
    private String getInNoOperateTaskStatus(Long taskId, DynamicObject[] taskDys) {
        for (DynamicObject dy : taskDys) {
            if (dy != null && taskId == dy.getLong("id")) {
                return dy.getString("taskstatus");
            }
        }
        return null;
    }
}
