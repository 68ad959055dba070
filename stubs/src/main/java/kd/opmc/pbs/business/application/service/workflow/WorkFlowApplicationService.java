/*
 * Stand-in for the performance-base module's application service of workflow versions
 * (pbs_workflow records in the store).
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;

public class WorkFlowApplicationService {

    public DynamicObject[] getWorkflowsByVid(List<Long> flowVids) {
        return new WorkFlowEntityService().loadDynamicObjectArray(flowVids);
    }
}
