/*
 * Stand-in for the performance-base module's permission helper: whether the current user holds a
 * function permission, asked of the platform's permission service (a permission granted in any
 * org counts).
 */
package kd.opmc.pbs.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class OpmcPermissionUtils {

    private OpmcPermissionUtils() {
    }

    /** Whether the current user may use the permission item on the entity of the app. */
    public static boolean checkPermission(String appId, String entityNumber, String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null,
                appId, entityNumber, permItemId);
        return result.hasAllOrgPerm() || !result.getHasPermOrgs().isEmpty();
    }
}
