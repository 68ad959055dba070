/* Stand-in for the performance-base module's wrapper of the HR tip (prompt text) service. */
package kd.opmc.pbs.business.external.hrcs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IHRCSTipService {

    /** The tips configured for the form and key, filled with the values of the data object. */
    List<String> getTips(String formId, String key, DynamicObject data);
}
