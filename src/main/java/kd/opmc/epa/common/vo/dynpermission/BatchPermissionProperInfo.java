/*
 * One execute scheme of a batch of dynamic permissions: the scheme the permission is for and the
 * name and number its new permission bill gets.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class BatchPermissionProperInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient DynamicObject executeScheme;
    private String permissionName;
    private String permissionNumber;

    public DynamicObject getExecuteScheme() {
        return executeScheme;
    }

    public void setExecuteScheme(DynamicObject executeScheme) {
        this.executeScheme = executeScheme;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionNumber() {
        return permissionNumber;
    }

    public void setPermissionNumber(String permissionNumber) {
        this.permissionNumber = permissionNumber;
    }
}
