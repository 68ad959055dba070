/*
 * Stand-in for the performance-base module's wrapper of the HR work-role service: answers from
 * the work-role records (entity hrpi_workrole) in the store. A work role is a person's role in an
 * admin org through one position held (depemp); superior is that role's direct superior (a
 * person), and ismaincharge marks the role as the org's main person in charge.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;

public class HRPIWorkRoleServiceImpl implements IHRPIWorkRoleService {
    private static final HRBaseServiceHelper WORK_ROLE_HELPER = new HRBaseServiceHelper("hrpi_workrole");

    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        return superiors("person", "person", personIds);
    }

    @Override
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        return superiors("depemp", "superior", depempIds);
    }

    /** The superiors of the roles whose keyField is in ids, by that id; each map's keys start with prefix. */
    private Map<Long, List<Map<String, Object>>> superiors(String keyField, String prefix, List<Long> ids) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = WORK_ROLE_HELPER.queryOriginalArray(
                keyField + " as keyid,superior.id as superiorid,superior.name as superiorname,superior.number as superiornumber",
                new QFilter[] {new QFilter(keyField, "in", ids), new QFilter("superior", "!=", 0L)});
        for (DynamicObject row : rows) {
            Map<String, Object> superior = new HashMap<>(4);
            superior.put(prefix + ".id", row.getLong("superiorid"));
            superior.put(prefix + ".name", row.getString("superiorname"));
            superior.put(prefix + ".number", row.getString("superiornumber"));
            result.computeIfAbsent(row.getLong("keyid"), k -> new ArrayList<>()).add(superior);
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> adminOrgIds) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (adminOrgIds == null || adminOrgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = WORK_ROLE_HELPER.queryOriginalArray("adminorg,person",
                new QFilter[] {new QFilter("adminorg", "in", adminOrgIds), new QFilter("ismaincharge", "=", Boolean.TRUE)});
        for (DynamicObject row : rows) {
            Map<String, Object> charge = new HashMap<>(2);
            charge.put("adminorg", row.getLong("adminorg"));
            charge.put("person", row.getLong("person"));
            result.add(charge);
        }
        return result;
    }
}
