/*
 * Stand-in for the performance-base module's data service of workflow definition roles
 * (pbs_flowdefrole: node, name, role type, turn order, cross role, weight, settings JSON and the
 * stand-in's default handlers), over the store.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class FlowDefRoleEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_flowdefrole");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The roles of a definition node in turn order. */
    public DynamicObject[] getDefRoleByDefNodeId(Long defNodeId) {
        return HELPER.query("", new QFilter[]{new QFilter("defnode", "=", defNodeId)}, "turnoversort");
    }

    /** The roles of the definition nodes, by node and turn order. */
    public DynamicObject[] getDefRoleByDefNodeIdList(List<Long> defNodeIds) {
        return HELPER.query("", new QFilter[]{new QFilter("defnode", "in", defNodeIds)}, "defnode, turnoversort");
    }
}
