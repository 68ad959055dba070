/*
 * Stand-in for the performance-base module's result of a batch workflow operation (roll back,
 * reset): code "1" when every item succeeded, "-1" when some failed; validateMap holds the
 * failures (item id: reason) and ruProcIdMap the new process of each reset object.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.HashMap;
import java.util.Map;

public class FlowValidateResultBo {
    private final Map<Long, String> validateMap = new HashMap<>(16);
    private final Map<Long, Long> ruProcIdMap = new HashMap<>(16);

    /** Records the failure of an item. */
    public void fail(Long itemId, String reason) {
        validateMap.put(itemId, reason);
    }

    public String getCode() {
        return validateMap.isEmpty() ? "1" : "-1";
    }

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    public Map<Long, Long> getRuProcIdMap() {
        return ruProcIdMap;
    }
}
