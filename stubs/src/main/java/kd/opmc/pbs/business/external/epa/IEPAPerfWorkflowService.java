/* Stand-in for the performance-base module's view of the assessment module's performance workflows. */
package kd.opmc.pbs.business.external.epa;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IEPAPerfWorkflowService {

    /** The performance workflows (entity epa_perfworkflow) of the given version ids. */
    DynamicObject[] getPerfWorkflowsByVid(List<Long> vids);
}
