/* Stand-in for the performance-base module's wrapper of the HR work-role service. */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

public interface IHRPIWorkRoleService {

    /**
     * The direct superiors of persons: person id to one map per superior, holding the superior's
     * "person.id", "person.name" and "person.number".
     */
    Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds);

    /**
     * The direct superiors of positions held (depemp records): depemp id to one map per superior,
     * holding "superior.id", "superior.name" and "superior.number".
     */
    Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds);

    /** The main persons in charge of admin orgs: one map per charge, with "adminorg" and "person" ids. */
    List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> adminOrgIds);
}
