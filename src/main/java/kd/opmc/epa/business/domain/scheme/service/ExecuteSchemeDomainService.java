/*
 * Domain service of execute schemes (epa_executescheme): the queries, deletes and saves the
 * execute-scheme facade offers, built on ExecuteSchemeEntityService. Lookups by scheme filter the
 * scheme field, and a search text narrows them to execute schemes whose name or number contains
 * it. It also reads the cycle type of an execute scheme's time tag and the score system of an
 * assessment form.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

/**
 * 执行方案领域服务
 */
public class ExecuteSchemeDomainService {

    /**
     * Fields of an execute scheme listed for a scheme.
     */
    private static final String LIST_FIELDS = "id, number, name, scheme, assessscope, timetag, assessform, perfworkflow, org, adminorg";

    private static final String ENTITY_NAME = "epa_executescheme";

    /**
     * Loads the given fields of the execute schemes matching the filters.
     */
    public DynamicObject[] queryListByFilters(String selectFields, QFilter[] filters) {
        return new ExecuteSchemeEntityService().query(selectFields, filters);
    }

    /**
     * The execute schemes of a scheme.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new ExecuteSchemeEntityService().query(LIST_FIELDS, new QFilter[] {schemeFilter(schemeId)});
    }

    /**
     * The execute schemes of a scheme whose name or number contains the search text; an empty
     * text gives all of the scheme's execute schemes.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId, String searchText) {
        if (HRStringUtils.isEmpty(searchText)) {
            return queryListBySchemeId(schemeId);
        }
        String pattern = "%" + searchText + "%";
        QFilter searchFilter = new QFilter("name", "like", pattern).or(new QFilter("number", "like", pattern));
        return new ExecuteSchemeEntityService().query(LIST_FIELDS, new QFilter[] {schemeFilter(schemeId), searchFilter});
    }

    /**
     * The first execute scheme of a scheme, or null when the scheme has none.
     */
    public DynamicObject queryBySchemeId(Long schemeId) {
        return new ExecuteSchemeEntityService().queryOne(LIST_FIELDS, new QFilter[] {schemeFilter(schemeId)});
    }

    public void deleteById(Long id) {
        new ExecuteSchemeEntityService().deleteOne(id);
    }

    public void deleteByFilter(QFilter[] filters) {
        new ExecuteSchemeEntityService().deleteByFilter(filters);
    }

    /**
     * A new, unsaved execute scheme.
     */
    public DynamicObject generateEmpty() {
        return new ExecuteSchemeEntityService().generateEmptyDynamicObject();
    }

    /**
     * Saves every execute scheme of the collection in one call.
     */
    public void batchSave(DynamicObjectCollection executeSchemes) {
        if (executeSchemes == null || executeSchemes.isEmpty()) {
            return;
        }
        new ExecuteSchemeEntityService().save(executeSchemes.toArray(new DynamicObject[0]));
    }

    /**
     * The execute schemes matching the filters with the given fields, in the given order (none
     * when the order is empty).
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return new ExecuteSchemeEntityService().query(selectFields, filters, HRStringUtils.isEmpty(orderBy) ? null : orderBy);
    }

    public DynamicObject queryOne(String selectFields, Long executeSchemeId) {
        return new ExecuteSchemeEntityService().queryOne(selectFields, executeSchemeId);
    }

    public int count(QFilter[] filters) {
        return new ExecuteSchemeEntityService().count(ENTITY_NAME, filters);
    }

    /**
     * The execute scheme with its time tag and the time tag's cycle type.
     */
    public DynamicObject queryExecuteSchemeCycleType(long executeSchemeId) {
        return new ExecuteSchemeEntityService().queryOne("id, timetag, timetag.cycletype",
                new QFilter[] {new QFilter("id", QCP.equals, executeSchemeId)});
    }

    /**
     * The score system (hbss_scoresystem) with the given id, with its score range.
     */
    public DynamicObject queryScoreSystemByScoreSystemId(long scoreSystemId) {
        return new ScoreSystemEntityService().queryOne(scoreSystemId);
    }

    private static QFilter schemeFilter(Long schemeId) {
        return new QFilter("scheme", QCP.equals, schemeId);
    }
}
