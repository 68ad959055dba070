/*
 * Reads and writes execute schemes (epa_executescheme): the scheme part an activity is run from,
 * with its assessment scheme, assessment scope (object scope), time tag, assessment form and
 * performance workflow. Lookups by id load the fields their callers read; the rest of the data
 * access is inherited from OpmcEntityService.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 执行方案EntityService
 */
public class ExecuteSchemeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_executescheme");

    /**
     * Fields of an execute scheme read by the activity services.
     */
    private static final String SCHEME_FIELDS = "id, name, scheme, assessscope, timetag, assessform, perfworkflow";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The first execute scheme matching all the filters, loaded whole, or null.
     */
    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] found = HELPER.loadDynamicObjectArray(filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * 根据id查询执行方案
     */
    public DynamicObject queryExecuteSchemeById(long executeSchemeId) {
        return HELPER.queryOne(SCHEME_FIELDS, new QFilter[] {new QFilter("id", QCP.equals, executeSchemeId)});
    }

    /**
     * 根据id集合批量查询执行方案
     */
    public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIds) {
        return HELPER.query(SCHEME_FIELDS, new QFilter[] {new QFilter("id", QCP.in, executeSchemeIds)});
    }

    /**
     * The execute schemes with the given ids with their assessment form.
     */
    public DynamicObject[] queryListByIds(List<Long> executeSchemeIds) {
        return HELPER.query("id, assessform", new QFilter[] {new QFilter("id", QCP.in, executeSchemeIds)});
    }
}
