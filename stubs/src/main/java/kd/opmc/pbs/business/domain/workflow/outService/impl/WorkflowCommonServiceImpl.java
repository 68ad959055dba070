/*
 * Stand-in for the performance-base module's default implementation of IWorkflowCommonService:
 * each evaluation process goes back to the node its request names (ruNodeId).
 */
package kd.opmc.pbs.business.domain.workflow.outService.impl;

import java.util.List;

import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class WorkflowCommonServiceImpl implements IWorkflowCommonService {

    @Override
    public FlowValidateResultBo rollbackToSpecifiedNodeForEvaluate(List<RollbackParamBo> params) {
        return new FlowRuSecondDomainService().rollbackToSpecifiedNode(params);
    }
}
