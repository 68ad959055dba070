/*
 * Stand-in for the performance-base module's cross-scoring settings of some indicators at one
 * node definition: for each role definition (pbs_flowdefrole id) the users who score the
 * indicators in that role (CrossScoreDomainService.setCrossScore stores them as pbs_crossroleset
 * records).
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;
import java.util.Map;

public class CrossScoreParamsBo {
    private final Long nodeDefId;
    private final List<Long> indicatorIds;
    private final Map<Long, List<Long>> roleHandlerMap;

    public CrossScoreParamsBo(Long nodeDefId, List<Long> indicatorIds, Map<Long, List<Long>> roleHandlerMap) {
        this.nodeDefId = nodeDefId;
        this.indicatorIds = indicatorIds;
        this.roleHandlerMap = roleHandlerMap;
    }

    public Long getNodeDefId() {
        return nodeDefId;
    }

    public List<Long> getIndicatorIds() {
        return indicatorIds;
    }

    public Map<Long, List<Long>> getRoleHandlerMap() {
        return roleHandlerMap;
    }
}
