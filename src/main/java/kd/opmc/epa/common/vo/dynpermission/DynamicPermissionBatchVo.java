/*
 * A batch of dynamic permissions: one permission configuration applied to several execute
 * schemes, each with its own bill name and number.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.List;

public class DynamicPermissionBatchVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicPermissionConfigVO permissionConfigVO;
    private List<BatchPermissionProperInfo> properInfos;

    public DynamicPermissionConfigVO getPermissionConfigVO() {
        return permissionConfigVO;
    }

    public void setPermissionConfigVO(DynamicPermissionConfigVO permissionConfigVO) {
        this.permissionConfigVO = permissionConfigVO;
    }

    public List<BatchPermissionProperInfo> getProperInfos() {
        return properInfos;
    }

    public void setProperInfos(List<BatchPermissionProperInfo> properInfos) {
        this.properInfos = properInfos;
    }
}
