/*
 * Stand-in for the performance-base module's common result of a batch operation: a map from each
 * handled record's id to the id of what was made for it (e.g. evaluation object to process).
 */
package kd.opmc.pbs.common.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommonResultBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<Long, Long> resultMap = new HashMap<>(16);

    public Map<Long, Long> getResultMap() {
        return resultMap;
    }
}
