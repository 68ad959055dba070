/*
 * Stand-in for the performance-base module's system-user helper: fields of platform users
 * (entity bos_user) read from the store.
 */
package kd.opmc.pbs.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SysUserServiceHelper {
    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");

    private SysUserServiceHelper() {
    }

    /** One map per user found, holding the named fields (e.g. id, isforbidden, enable) by name. */
    public static List<Map<String, Object>> getSysUserInfo(List<Long> userIds, String[] fields) {
        List<Map<String, Object>> result = new ArrayList<>(userIds == null ? 0 : userIds.size());
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        DynamicObject[] users = USER_HELPER.queryOriginalArray(String.join(",", fields),
                new QFilter[] {new QFilter("id", "in", userIds)});
        for (DynamicObject user : users) {
            Map<String, Object> info = new HashMap<>(fields.length);
            for (String field : fields) {
                info.put(field.trim(), user.get(field.trim()));
            }
            result.add(info);
        }
        return result;
    }
}
