/*
 * Stand-in for the performance-base module's cross-scoring settings: which users score which
 * indicators at a workflow definition node, per role (pbs_crossroleset records: node definition,
 * indicator, role definition, turn order and the handlers in entryentity), in the store.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import standin.DataStore;

public class CrossScoreDomainService {
    private static final String CROSS_ROLE_SET = "pbs_crossroleset";

    /** The cross role sets of the indicators at the node definition, in turn order. */
    public List<DynamicObject> queryCrossRoleSetByIndicatorList(Long nodeDefId, List<Long> indicatorIds) {
        return Arrays.asList(FlowRuntime.find(CROSS_ROLE_SET, "turnoversort", FlowRuntime.eq("nodedef", nodeDefId),
                FlowRuntime.in("indicator", indicatorIds)));
    }

    /** The cross role sets of each indicator at the node definition. */
    public Map<Long, QueryHandlerVO> queryHandlerByCross(Long nodeDefId, List<Long> indicatorIds) {
        Map<Long, List<DynamicObject>> sets = new LinkedHashMap<>(16);
        for (Long indicatorId : indicatorIds) {
            sets.put(indicatorId, new ArrayList<>(4));
        }
        for (DynamicObject set : queryCrossRoleSetByIndicatorList(nodeDefId, indicatorIds)) {
            sets.get(set.getLong("indicator")).add(set);
        }
        Map<Long, QueryHandlerVO> result = new LinkedHashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : sets.entrySet()) {
            result.put(entry.getKey(), new QueryHandlerVO(entry.getValue()));
        }
        return result;
    }

    /**
     * Replaces the cross role sets of the indicators at the node definition: one per indicator and
     * role definition with its users, in the role's turn order.
     */
    public boolean setCrossScore(CrossScoreParamsBo params) {
        if (params == null || params.getNodeDefId() == null || params.getIndicatorIds() == null) {
            return false;
        }
        DataStore.get().delete(CROSS_ROLE_SET, new QFilter[]{FlowRuntime.eq("nodedef", params.getNodeDefId()),
                FlowRuntime.in("indicator", params.getIndicatorIds())});
        List<DynamicObject> sets = new ArrayList<>(16);
        Map<Long, List<Long>> roleHandlers = params.getRoleHandlerMap() == null ? new LinkedHashMap<>(0) : params.getRoleHandlerMap();
        for (Long indicatorId : params.getIndicatorIds()) {
            for (Map.Entry<Long, List<Long>> entry : roleHandlers.entrySet()) {
                DynamicObject defRole = FlowRuntime.one(FlowRuntime.DEF_ROLE, entry.getKey());
                DynamicObject set = FlowRuntime.newRecord(CROSS_ROLE_SET);
                set.set("nodedef", params.getNodeDefId());
                set.set("indicator", indicatorId);
                set.set("defroleid", entry.getKey());
                set.set("turnoversort", defRole == null ? 0 : defRole.getInt("turnoversort"));
                for (Long userId : entry.getValue()) {
                    set.getDynamicObjectCollection("entryentity").addNew().set("handlerid", userId);
                }
                sets.add(set);
            }
        }
        FlowRuntime.save(sets);
        return true;
    }
}
