/*
 * Stand-in for the performance-base module's wrapper of the HR person service: answers from the
 * person records (entity hrpi_person, whose field user is the person's platform user) in the
 * store.
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;

public class HRPIPersonService implements IHRPIPersonService {
    private static final HRBaseServiceHelper PERSON_HELPER = new HRBaseServiceHelper("hrpi_person");

    @Override
    public Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> request) {
        Map<String, Object> answer = new HashMap<>(4);
        List<Long> personIds = request == null ? null : request.get("person");
        if (personIds == null) {
            answer.put("success", Boolean.FALSE);
            answer.put("message", "no person ids under the key \"person\"");
            return answer;
        }
        Map<Long, Map<String, Long>> data = new HashMap<>(personIds.size());
        if (!personIds.isEmpty()) {
            DynamicObject[] rows = PERSON_HELPER.queryOriginalArray("id,user",
                    new QFilter[] {new QFilter("id", "in", personIds), new QFilter("user", "!=", 0L)});
            for (DynamicObject row : rows) {
                Map<String, Long> user = new HashMap<>(2);
                user.put("user", row.getLong("user"));
                data.put(row.getLong("id"), user);
            }
        }
        answer.put("success", Boolean.TRUE);
        answer.put("data", data);
        return answer;
    }
}
