/*
 * Stand-in for the platform's permission service, answered from records in the store, so that a
 * test grants a permission by loading a record and denies it by leaving the record out:
 *
 *   perm_grant      user (long), permitem (text), entity (text), app (text), orgview (text),
 *                   org (long): the user holds the permission item on the entity in the org;
 *                   org 0 means every org; a blank app or orgview applies to every app or view.
 *   perm_datarule   user, permitem, entity, app, script (text): a data rule; the user's rules on
 *                   the entity and item are combined with "or" into one script.
 *   perm_fieldrule  user, entity, app, field (text), noread, nowrite (boolean): a field the user
 *                   may not read or not write on the entity.
 *
 * getDataRuleScript and getFieldControlRules are the remote "PermissionService" calls handed on by
 * kd.bos.servicehelper.DispatchServiceHelper.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import standin.DataStore;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The orgs (in the org view) where the user holds the permission item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
            String permItemId) {
        boolean allOrgs = false;
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : records("perm_grant", userId, entityNumber, appId,
                new QFilter("permitem", "=", permItemId))) {
            if (!appliesTo(grant.getString("orgview"), orgViewType)) {
                continue;
            }
            long org = grant.getLong("org");
            if (org == 0L) {
                allOrgs = true;
            } else {
                orgs.add(org);
            }
        }
        return new HasPermOrgResult(allOrgs, new ArrayList<>(orgs));
    }

    /** The user's data rule on the entity and permission item as one script; "" when there is none. */
    public static String getDataRuleScript(Long userId, String appId, String entityNumber, String permItemId,
            Map<String, Object> customParams) {
        List<String> scripts = new ArrayList<>();
        for (DynamicObject rule : records("perm_datarule", userId, entityNumber, appId,
                new QFilter("permitem", "=", permItemId))) {
            String script = rule.getString("script");
            if (script != null && !script.trim().isEmpty()) {
                scripts.add(script.trim());
            }
        }
        if (scripts.size() == 1) {
            return scripts.get(0);
        }
        StringBuilder combined = new StringBuilder();
        for (String script : scripts) {
            combined.append(combined.length() == 0 ? "" : " or ").append('(').append(script).append(')');
        }
        return combined.toString();
    }

    /** The user's field rules on the entity, one per perm_fieldrule record. */
    public static FieldControlRules getFieldControlRules(Long userId, String appId, String entityNumber) {
        List<FieldControlRuleDto> dtos = new ArrayList<>();
        for (DynamicObject rule : records("perm_fieldrule", userId, entityNumber, appId, null)) {
            Set<String> field = Collections.singleton(rule.getString("field"));
            Set<String> none = Collections.emptySet();
            dtos.add(new FieldControlRuleDto(new FieldControlRule(rule.getBoolean("noread") ? field : none,
                    rule.getBoolean("nowrite") ? field : none)));
        }
        return new FieldControlRules(dtos);
    }

    /** The user's records on the entity for the app (a blank app in a record applies to every app). */
    private static List<DynamicObject> records(String recordEntity, long userId, String entityNumber, String appId,
            QFilter extra) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entity", "=", entityNumber));
        if (extra != null) {
            filter.and(extra);
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : DataStore.get().load(recordEntity, new QFilter[] {filter}, null, -1)) {
            if (appliesTo(record.getString("app"), appId)) {
                found.add(record);
            }
        }
        return found;
    }

    private static boolean appliesTo(String recorded, String asked) {
        return recorded == null || recorded.trim().isEmpty() || asked == null || asked.trim().isEmpty()
                || recorded.equals(asked);
    }
}
