/* Stand-in for the performance-base module's wrapper of the HR positions-held (depemp) service. */
package kd.opmc.pbs.business.external.hrpi;

import java.util.Map;

public interface IDepempService {

    /**
     * Positions held, grouped. Request: {"sign": "depemp", "signList": [depemp ids]}. Answer:
     * {"success": Boolean, "data": {depemp id as text: [{"id", "person_id"}]}}.
     */
    Map<String, Object> listEmpOrgRelGroup(Map<String, Object> request);
}
