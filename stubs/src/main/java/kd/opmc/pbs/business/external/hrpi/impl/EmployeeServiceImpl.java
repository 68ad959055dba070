/*
 * Stand-in for the performance-base module's wrapper of the HR employee service: answers from
 * the employee records in the store: hrpi_employee (joinworkdate: when the person started
 * working), hrpi_empentrel (entry relations: startdate = entry into the company, enddate) and
 * hrpi_empjobrel (job relations with their validity and current-version flag).
 */
package kd.opmc.pbs.business.external.hrpi.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.external.hrpi.IEmployeeService;

public class EmployeeServiceImpl implements IEmployeeService {
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");
    private static final HRBaseServiceHelper ENTRY_REL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");
    private static final HRBaseServiceHelper JOB_REL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");
    private static final String[] JOB_FIELDS = {"job", "jobseq", "jobfamily", "jobclass", "joblevel", "jobgrade"};
    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal(365);

    @Override
    public Map<String, Object> getEmpentrel(Long employeeId) {
        Map<String, Object> rel = new HashMap<>(4);
        DynamicObject row = ENTRY_REL_HELPER.queryOriginalOne("id,employee,startdate,enddate",
                new QFilter[] {new QFilter("employee", "=", employeeId)}, "startdate desc");
        if (row != null) {
            rel.put("id", row.getLong("id"));
            rel.put("employee_id", row.getLong("employee"));
            rel.put("startdate", row.getDate("startdate"));
            rel.put("enddate", row.getDate("enddate"));
        }
        return rel;
    }

    @Override
    public Map<String, Object> listEmpJobRel(List<Long> employeeIds, QFilter filter) {
        Map<Long, List<Map<String, Object>>> data = new LinkedHashMap<>(16);
        if (employeeIds != null && !employeeIds.isEmpty()) {
            StringBuilder select = new StringBuilder("id,employee,startdate,enddate");
            for (String field : JOB_FIELDS) {
                select.append(',').append(field).append(" as ").append(field).append("_id");
            }
            DynamicObject[] rows = JOB_REL_HELPER.queryOriginalArray(select.toString(),
                    new QFilter[] {new QFilter("employee", "in", employeeIds), filter}, "startdate asc");
            for (DynamicObject row : rows) {
                Map<String, Object> rel = new HashMap<>(16);
                rel.put("id", row.getLong("id"));
                rel.put("employee_id", row.getLong("employee"));
                rel.put("startdate", row.getDate("startdate"));
                rel.put("enddate", row.getDate("enddate"));
                for (String field : JOB_FIELDS) {
                    rel.put(field + "_id", row.get(field + "_id"));
                }
                data.computeIfAbsent(row.getLong("employee"), k -> new ArrayList<>()).add(rel);
            }
        }
        Map<String, Object> answer = new HashMap<>(4);
        answer.put("success", Boolean.TRUE);
        answer.put("data", data);
        return answer;
    }

    @Override
    public Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> request) {
        Map<String, Object> answer = new HashMap<>(4);
        Object sign = request == null ? null : request.get("sign");
        Object signList = request == null ? null : request.get("signList");
        if (!"employee".equals(sign) || !(signList instanceof List)) {
            answer.put("success", Boolean.FALSE);
            answer.put("message", "unsupported request: sign " + sign);
            return answer;
        }
        Date dateTime = request.get("dateTime") instanceof Date ? (Date) request.get("dateTime") : new Date();
        List<?> employeeIds = (List<?>) signList;
        Map<Long, Map<String, Object>> data = new HashMap<>(16);
        if (!employeeIds.isEmpty()) {
            DynamicObject[] employees = EMPLOYEE_HELPER.queryOriginalArray("id,joinworkdate",
                    new QFilter[] {new QFilter("id", "in", employeeIds)});
            for (DynamicObject employee : employees) {
                long employeeId = employee.getLong("id");
                DynamicObject entry = ENTRY_REL_HELPER.queryOriginalOne("startdate",
                        new QFilter[] {new QFilter("employee", "=", employeeId), new QFilter("startdate", "<=", dateTime)},
                        "startdate desc");
                Map<String, Object> ages = new HashMap<>(2);
                ages.put("socialWorkAge", years(employee.getDate("joinworkdate"), dateTime));
                ages.put("companyWorkAge", years(entry == null ? null : entry.getDate("startdate"), dateTime));
                data.put(employeeId, ages);
            }
        }
        answer.put("success", Boolean.TRUE);
        answer.put("data", data);
        return answer;
    }

    /** Whole days from start to end in years of 365 days, to one decimal; null without a start. */
    private static BigDecimal years(Date start, Date end) {
        if (start == null) {
            return null;
        }
        long days = Math.max(0L, TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime()));
        return new BigDecimal(days).divide(DAYS_OF_YEAR, 1, RoundingMode.HALF_UP);
    }
}
