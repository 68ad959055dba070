/*
 * One new group of a calibration-group copy: its name and, per flow node of the copied group, the
 * user who handles the node in the new group.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.Map;

public class CalibGroupCopyEntryBO implements Serializable {

    private static final long serialVersionUID = -7338130284046711956L;

    private String groupName;//组名称
    private Map<Long, Long> nodeUserIdMap;//key:被复制组的流程节点id value:处理人id

    public String getGroupName() {
        return groupName;
    }

    public Map<Long, Long> getNodeUserIdMap() {
        return nodeUserIdMap;
    }
}
