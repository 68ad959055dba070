/* Stand-in for the performance-base module's wrapper of the HR person service. */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

public interface IHRPIPersonService {

    /**
     * The platform users of persons. Request: {"person": [person ids]}. Answer: {"success":
     * Boolean, "data": {person id: {"user": user id}}}; persons without a user are left out of
     * data.
     */
    Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> request);
}
