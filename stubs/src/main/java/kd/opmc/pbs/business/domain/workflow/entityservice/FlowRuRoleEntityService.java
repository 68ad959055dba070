/*
 * Stand-in for the performance-base module's data service of the roles of running nodes
 * (pbs_flowrurole: process, node, definition role, turn order, status, weight and the handlers in
 * entryentity), over the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowRuRoleEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowrurole");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryByPkValue(List<Long> roleIds) {
        return HELPER.loadDynamicObjectArray(roleIds.toArray());
    }

    public DynamicObject[] queryByRuRoleIds(List<Long> roleIds) {
        return HELPER.loadDynamicObjectArray(roleIds.toArray());
    }

    /** The ids of the roles of the processes' nodes at the given node index. */
    public List<Long> queryByRuNodeIndexAndRuProc(Object nodeIndex, List<Long> procIds) {
        DynamicObject[] roles = HELPER.query("", new QFilter[]{new QFilter("flowruproc", "in", procIds),
                new QFilter("flowrunode.index", "=", Integer.valueOf(String.valueOf(nodeIndex)))}, "flowruproc, turnoversort");
        List<Long> roleIds = new ArrayList<>(roles.length);
        for (DynamicObject role : roles) {
            roleIds.add(role.getLong("id"));
        }
        return roleIds;
    }
}
