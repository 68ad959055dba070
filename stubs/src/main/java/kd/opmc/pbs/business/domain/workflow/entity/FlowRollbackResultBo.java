/*
 * Stand-in for the performance-base module's result of recalling tasks
 * (FlowRuSecondDomainService.rollbackTask): the tasks recalled and the reasons of those that
 * could not be (task id: reason). Callers pass it on unread.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowRollbackResultBo {
    private final List<Long> successTaskIds = new ArrayList<>(10);
    private final Map<Long, String> failMap = new HashMap<>(16);

    public void addSuccess(Long taskId) {
        successTaskIds.add(taskId);
    }

    public void addFail(Long taskId, String reason) {
        failMap.put(taskId, reason);
    }
}
