/*
 * Stand-in for the performance-base module's running calibration flows: where each calibration
 * group's process stands and who handles it now, answered from the records in the store.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationGroupBo;

public class CalibrationFlowRunDomainService {

    /**
     * Fills in each group's process line (see FlowRuntime.processInfo) and the name and number of
     * the handler of the first open task on its current node.
     */
    public void getCalibrationHandlerInfo(List<CalibrationGroupBo> groups) {
        for (CalibrationGroupBo group : groups) {
            DynamicObject proc = FlowRuntime.one(FlowRuntime.PROC, group.getRuprocId());
            if (proc == null) {
                continue;
            }
            group.setProcessInfo(FlowRuntime.processInfo(proc));
            DynamicObject[] open = FlowRuntime.openTasksOnCurrentNode(proc);
            DynamicObject handler = open.length == 0 ? null : open[0].getDynamicObject("handler");
            if (handler != null) {
                group.setCurrentHandler(handler.getString("name"), handler.getString("number"));
            }
        }
    }
}
