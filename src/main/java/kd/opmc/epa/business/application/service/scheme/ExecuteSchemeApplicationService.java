/*
 * Facade over ExecuteSchemeDomainService for execution schemes, with two methods that have logic
 * of their own. isSameTopCycleType compares the execution scheme's cycle type with the assessment
 * scheme's; for periodic schemes it takes the cycle type of the first period. queryAssessForm
 * finds an execution scheme's assessment form through the form id stored on the scheme. Every call
 * builds a new domain service object, and no state is kept.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;

public class ExecuteSchemeApplicationService {
    public static ExecuteSchemeApplicationService getInstance() {
        return ServiceFactory.getService(ExecuteSchemeApplicationService.class);
    }

    public DynamicObject[] queryScopeList(QFilter[] qFilters) {
        // The selector is fixed to assessscope, so only that field is loaded for the matching
        // rows.
        return new ExecuteSchemeDomainService().queryListByFilters("assessscope", qFilters);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {

        return new ExecuteSchemeDomainService().queryListBySchemeId(schemeId, searchText);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {

        return new ExecuteSchemeDomainService().queryListBySchemeId(schemeId);
    }

    public DynamicObject queryBySchemeId(Long schemeId) {
        return new ExecuteSchemeDomainService().queryBySchemeId(schemeId);
    }

    public void deleteById(Long id) {
        new ExecuteSchemeDomainService().deleteById(id);
    }

    public void deleteByFilter(QFilter[] qFilters) {
        new ExecuteSchemeDomainService().deleteByFilter(qFilters);
    }

    public DynamicObject generateEmpty() {

        return new ExecuteSchemeDomainService().generateEmpty();
    }

    public void batchSave(DynamicObjectCollection cols) {

        new ExecuteSchemeDomainService().batchSave(cols);
    }

    public DynamicObject[] query(String selectors, QFilter[] queryFilters, String order) {

        return new ExecuteSchemeDomainService().query(selectors, queryFilters, order);
    }

    public DynamicObject queryOne(String selectors, Long schemeId) {
        return new ExecuteSchemeDomainService().queryOne(selectors, schemeId);
    }

    public int count(QFilter[] qFilters) {
        return new ExecuteSchemeDomainService().count(qFilters);

    }

    /**
     * If either lookup returns null, the getters below throw a NullPointerException.
     */
    public boolean isSameTopCycleType(long schemeId, long executeSchemeId) {
        // 获取考核方案周期信息和执行方案周期类型
        DynamicObject schemeDynObj = new SchemeBaseInfoDomainService().queryCycleInfoById(schemeId);
        DynamicObject executeSchemeCycleType = new ExecuteSchemeDomainService().queryExecuteSchemeCycleType(executeSchemeId);
        // 分期考核取第一期的周期类型，否则取方案的周期类型
        DynamicObject cycleTypeDynObj;
        // For a periodic scheme the first row of periodconfentity decides the cycle type, so the
        // collection must hold at least one row or get(0) throws.
        if (schemeDynObj.getBoolean("isperiodassess")) {
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = (DynamicObject) periodConfEntry.get(0).getDynamicObject("pcycletype");
        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");
        }
        // Example: a non-periodic scheme whose cycletype id is 10 and an execution scheme whose
        // timetag.cycletype.id is 10 give true; 10 against 12 gives false.
        return executeSchemeCycleType.getLong("timetag.cycletype.id") == cycleTypeDynObj.getLong("id");
    }

    public DynamicObject queryAssessForm(Long executeSchemeId) {
        // Only id, name and assessform are loaded; if queryOne returns null, getLong throws before
        // the form is queried.
        DynamicObject executescheme = queryOne("id,name,assessform", executeSchemeId);
        Long assessFormId = executescheme.getLong("assessform.id");
        return new AssessFormDomainService().queryAssessForm(assessFormId);
    }
}
