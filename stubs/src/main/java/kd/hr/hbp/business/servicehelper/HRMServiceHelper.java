/*
 * Stand-in for the HR platform's dispatcher of calls to the services of other HR apps. The
 * services run in-process over the store:
 *
 *   hrcs / IHRCSDataPermissionService / getDataRule(userId, appId, entity, permItemId, params)
 *   hrcs / IHRCSDataPermissionService / getDataRuleForBdProp(userId, appId, entity, propKey,
 *          permItemId, params)
 *        the user's data rule as a filter, or null when the user has none. Rules are records of
 *        hrcs_datarule: user, app, entity, permitem, propkey (blank for the entity's own rule),
 *        field, compare, value; each gives "field compare value" ("in" values separated by
 *        commas, numbers as Longs, true/false as Booleans) and a user's rules are joined with
 *        "or". A blank app applies to every app.
 *   hrpi / IHRPIPersonService / getUserIdByPersonInfo({"person": [person ids]})
 *        {"success": true, "data": {person id: {"user": user id}}} from hrpi_person.user, for
 *        the persons that have a user.
 *   hrpi / IHRPIPerfResultService / sysPerfResult([result maps])
 *        keeps each performance result in hrpi_perfresult (id and boid of the result, the whole
 *        map as JSON in "data"), replacing an earlier copy; answers {"success": true, "data":
 *        [ids]}.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String call = appId + "/" + serviceName + "/" + methodName;
        switch (call) {
            case "hrcs/IHRCSDataPermissionService/getDataRule":
                return dataRule((Long) args[0], (String) args[1], (String) args[2], null, (String) args[3]);
            case "hrcs/IHRCSDataPermissionService/getDataRuleForBdProp":
                return dataRule((Long) args[0], (String) args[1], (String) args[2], (String) args[3], (String) args[4]);
            case "hrpi/IHRPIPersonService/getUserIdByPersonInfo":
                return userIdsByPersons((Map<?, ?>) args[0]);
            case "hrpi/IHRPIPerfResultService/sysPerfResult":
                return syncPerfResults((List<?>) args[0]);
            default:
                throw new KDException("no HR service " + serviceName + "." + methodName + " in app " + appId);
        }
    }

    private static QFilter dataRule(Long userId, String appId, String entity, String propKey, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entity", "=", entity))
                .and(new QFilter("permitem", "=", permItemId));
        QFilter rule = null;
        for (DynamicObject record : DataStore.get().load("hrcs_datarule", new QFilter[] {filter}, "id", -1)) {
            String app = record.getString("app");
            if (app != null && !app.trim().isEmpty() && appId != null && !app.equals(appId)) {
                continue;
            }
            String recordProp = record.getString("propkey");
            boolean entityRule = recordProp == null || recordProp.trim().isEmpty();
            if (propKey == null ? !entityRule : !propKey.equals(recordProp)) {
                continue;
            }
            String compare = record.getString("compare");
            QFilter one = new QFilter(record.getString("field"), compare, value(compare, record.getString("value")));
            rule = rule == null ? one : rule.or(one);
        }
        return rule;
    }

    private static Object value(String compare, String text) {
        String cp = compare.trim().toLowerCase();
        if (cp.endsWith("null")) {
            return null;
        }
        if (cp.endsWith("in")) {
            List<Object> values = new ArrayList<>();
            for (String part : text.split(",")) {
                values.add(scalar(part.trim()));
            }
            return values;
        }
        return scalar(text == null ? "" : text.trim());
    }

    private static Object scalar(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        return text;
    }

    private static Map<String, Object> userIdsByPersons(Map<?, ?> param) {
        Map<Long, Map<String, Object>> data = new HashMap<>();
        Object persons = param.get("person");
        if (persons instanceof Collection && !((Collection<?>) persons).isEmpty()) {
            QFilter filter = new QFilter("id", "in", new ArrayList<Object>((Collection<?>) persons));
            for (DynamicObject person : DataStore.get().load("hrpi_person", new QFilter[] {filter}, null, -1)) {
                long userId = person.getLong("user");
                if (userId != 0L) {
                    Map<String, Object> entry = new HashMap<>(2);
                    entry.put("user", userId);
                    data.put(person.getLong("id"), entry);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> syncPerfResults(List<?> results) {
        List<DynamicObject> records = new ArrayList<>(results.size());
        List<Object> ids = new ArrayList<>(results.size());
        for (Object item : results) {
            Map<?, ?> result = (Map<?, ?>) item;
            DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("hrpi_perfresult"));
            record.set("id", result.get("id"));
            record.set("boid", result.get("boid"));
            record.set("data", JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat));
            records.add(record);
            ids.add(result.get("id"));
        }
        DataStore.get().save(records.toArray(new DynamicObject[0]));
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("success", true);
        answer.put("data", ids);
        return answer;
    }
}
