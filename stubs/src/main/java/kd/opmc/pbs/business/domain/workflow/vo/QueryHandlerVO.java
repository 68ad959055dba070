/*
 * Stand-in for the performance-base module's cross-scoring evaluators of one indicator: its
 * cross role sets (pbs_crossroleset records, each a role with its handlers).
 */
package kd.opmc.pbs.business.domain.workflow.vo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QueryHandlerVO {
    private final List<DynamicObject> crossRoleSets;

    public QueryHandlerVO(List<DynamicObject> crossRoleSets) {
        this.crossRoleSets = crossRoleSets;
    }

    public List<DynamicObject> getCrossRoleSets() {
        return crossRoleSets;
    }
}
