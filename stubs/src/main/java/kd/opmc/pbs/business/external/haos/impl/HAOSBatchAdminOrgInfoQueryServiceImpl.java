/*
 * Stand-in for the performance-base module's wrapper of the HR admin-org query service: walks the
 * admin-org records (entity haos_adminorghr: parentorg, in force from bsed to bsled) in the store.
 */
package kd.opmc.pbs.business.external.haos.impl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;

/**
 * Loads every admin org, keeps those in force on the date (today when it is null), then walks
 * breadth-first from the given orgs that are in force, returning each reached org once; an org out
 * of force cuts off its subtree.
 */
public class HAOSBatchAdminOrgInfoQueryServiceImpl implements IHAOSBatchAdminOrgInfoQueryService {
    private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("haos_adminorghr");

    @Override
    public List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        Date day = date == null ? new Date() : date;
        DynamicObject[] orgs = ORG_HELPER.queryOriginalArray("id,parentorg,bsed,bsled", null);
        Map<Long, List<Long>> children = new HashMap<>(orgs.length);
        Set<Long> inForce = new LinkedHashSet<>(orgs.length);
        for (DynamicObject org : orgs) {
            long id = org.getLong("id");
            Date bsed = org.getDate("bsed");
            Date bsled = org.getDate("bsled");
            if ((bsed == null || !bsed.after(day)) && (bsled == null || !bsled.before(day))) {
                inForce.add(id);
                children.computeIfAbsent(org.getLong("parentorg"), k -> new ArrayList<>()).add(id);
            }
        }
        Set<Long> found = new LinkedHashSet<>(16);
        Deque<Long> pending = new ArrayDeque<>(orgIds.size());
        orgIds.stream().filter(inForce::contains).forEach(pending::add);
        while (!pending.isEmpty()) {
            Long id = pending.poll();
            if (!found.add(id)) {
                continue;
            }
            pending.addAll(children.getOrDefault(id, new ArrayList<>(0)));
        }
        for (Long id : found) {
            Map<String, Object> org = new HashMap<>(2);
            org.put("orgId", id);
            result.add(org);
        }
        return result;
    }
}
