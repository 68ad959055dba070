/*
 * Stand-in for the performance-base module's view of the assessment module's performance
 * workflows: the epa_perfworkflow records in the store (a version's id is the record id).
 */
package kd.opmc.pbs.business.external.epa.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.epa.IEPAPerfWorkflowService;

public class EPAPerfWorkflowServiceImpl implements IEPAPerfWorkflowService {
    private static final HRBaseServiceHelper PERF_WORKFLOW_HELPER = new HRBaseServiceHelper("epa_perfworkflow");

    @Override
    public DynamicObject[] getPerfWorkflowsByVid(List<Long> vids) {
        return PERF_WORKFLOW_HELPER.loadDynamicObjectArray(vids.toArray());
    }
}
