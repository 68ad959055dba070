/* Stand-in for the performance-base module's wrapper of the HR employee service. */
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface IEmployeeService {

    /**
     * The employee's entry relation (the latest by start date): "id", "employee_id",
     * "startdate", "enddate"; an empty map when the employee has none.
     */
    Map<String, Object> getEmpentrel(Long employeeId);

    /**
     * The job relations of employees that match the filter. Answer: {"success": Boolean, "data":
     * {employee id: [{"id", "employee_id", "startdate", "enddate", "job_id", "jobseq_id",
     * "jobfamily_id", "jobclass_id", "joblevel_id", "jobgrade_id"}, ...]}}, each list in order of
     * start date.
     */
    Map<String, Object> listEmpJobRel(List<Long> employeeIds, QFilter filter);

    /**
     * Service ages on a date. Request: {"sign": "employee", "signList": [employee ids],
     * "dateTime": Date}. Answer: {"success": Boolean, "data": {employee id: {"socialWorkAge":
     * years, "companyWorkAge": years}}}; an age is null when its start date is unknown.
     */
    Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> request);
}
