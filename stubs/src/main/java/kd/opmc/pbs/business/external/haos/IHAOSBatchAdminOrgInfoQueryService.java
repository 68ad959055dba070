/* Stand-in for the performance-base module's wrapper of the HR admin-org query service. */
package kd.opmc.pbs.business.external.haos;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IHAOSBatchAdminOrgInfoQueryService {

    /**
     * The given admin orgs and all orgs below them that are in force on the date: one map per
     * org, holding its id under "orgId".
     */
    List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIds, Date date);
}
