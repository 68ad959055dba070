/*
 * Stand-in for the performance-base module's extension point of common workflow operations:
 * sending evaluation processes back to the node each request names.
 */
package kd.opmc.pbs.business.domain.workflow.outService;

import java.util.List;

import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

public interface IWorkflowCommonService {
    FlowValidateResultBo rollbackToSpecifiedNodeForEvaluate(List<RollbackParamBo> params);
}
