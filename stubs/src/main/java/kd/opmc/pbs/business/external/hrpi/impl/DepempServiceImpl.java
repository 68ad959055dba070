/*
 * Stand-in for the performance-base module's wrapper of the HR positions-held service: answers
 * from the positions-held records (entity hrpi_depemp) in the store.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IDepempService;

/**
 * Answers only requests whose sign is "depemp" with a list, and otherwise gives success false and
 * a message; each stored depemp id, as text, maps to a one-entry list of its id and person, and
 * unknown ids are left out.
 */
public class DepempServiceImpl implements IDepempService {
    private static final HRBaseServiceHelper DEPEMP_HELPER = new HRBaseServiceHelper("hrpi_depemp");

    @Override
    public Map<String, Object> listEmpOrgRelGroup(Map<String, Object> request) {
        Map<String, Object> answer = new HashMap<>(4);
        Object sign = request == null ? null : request.get("sign");
        Object signList = request == null ? null : request.get("signList");
        if (!"depemp".equals(sign) || !(signList instanceof List)) {
            answer.put("success", Boolean.FALSE);
            answer.put("message", "unsupported request: sign " + sign);
            return answer;
        }
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>(16);
        List<?> ids = (List<?>) signList;
        if (!ids.isEmpty()) {
            DynamicObject[] rows = DEPEMP_HELPER.queryOriginalArray("id,person",
                    new QFilter[] {new QFilter("id", "in", ids)});
            for (DynamicObject row : rows) {
                Map<String, Object> rel = new HashMap<>(2);
                rel.put("id", row.getLong("id"));
                rel.put("person_id", row.getLong("person"));
                data.computeIfAbsent(String.valueOf(row.getLong("id")), k -> new ArrayList<>()).add(rel);
            }
        }
        answer.put("success", Boolean.TRUE);
        answer.put("data", data);
        return answer;
    }
}
