/*
 * Request to copy a calibration group: the group copied from and one entry per new group.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;
import java.util.List;

public class CalibGroupCopyBo implements Serializable {

    private static final long serialVersionUID = 6521804915862870215L;

    private Long sourceGroupId;//被复制的校准组
    private List<CalibGroupCopyEntryBO> groupEntrys;//新校准组

    public Long getSourceGroupId() {
        return sourceGroupId;
    }

    public List<CalibGroupCopyEntryBO> getGroupEntrys() {
        return groupEntrys;
    }
}
