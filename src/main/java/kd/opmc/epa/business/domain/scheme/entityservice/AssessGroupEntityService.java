/*
 * Reads and writes the assess groups of assessment schemes (epa_assessgroup). A group belongs to
 * a scheme and to one object scope of it (objectscope); one group of a scheme is its default
 * (isdefault). Lookups go by scheme, by scope, by scheme and scope, or by id.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核组EntityService
 */
public class AssessGroupEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessgroup");

    /**
     * Fields of a group read by the scheme and activity services.
     */
    private static final String GROUP_FIELDS = "id, number, name, scheme, objectscope, isdefault, status, enable";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * A new, unsaved assess group.
     */
    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }

    public int count(QFilter[] filters) {
        return HELPER.count(HELPER.getEntityName(), filters);
    }

    /**
     * The groups of one object scope. With ref true the groups are loaded with their references
     * (scheme, object scope); with ref false only their flat id, number, name and default flag are
     * read.
     */
    public DynamicObject[] queryListByScopeId(boolean ref, Long scopeId) {
        QFilter filter = new QFilter("objectscope", QCP.equals, scopeId);
        if (ref) {
            return HELPER.query(GROUP_FIELDS, new QFilter[] {filter});
        }
        return HELPER.queryOriginalArray("id, number, name, isdefault", new QFilter[] {filter});
    }

    /**
     * The groups of the given object scopes, with their scope.
     */
    public DynamicObject[] queryListByScopeIdList(List<Long> scopeIds) {
        QFilter filter = new QFilter("objectscope", QCP.in, scopeIds);
        return HELPER.query(GROUP_FIELDS, new QFilter[] {filter});
    }

    /**
     * The default group of a scheme, or null when the scheme has none.
     */
    public DynamicObject queryDefaultGroup(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId).and("isdefault", QCP.equals, Boolean.TRUE);
        return HELPER.queryOne(GROUP_FIELDS, new QFilter[] {filter});
    }

    /**
     * The groups of a scheme that belong to the given object scope.
     */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long scopeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId).and("objectscope", QCP.equals, scopeId);
        return HELPER.query(GROUP_FIELDS, new QFilter[] {filter});
    }

    /**
     * All groups of a scheme.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return queryGroupListBySchemeId(GROUP_FIELDS, schemeId);
    }

    /**
     * The groups of a scheme with the given fields.
     */
    public DynamicObject[] queryGroupListBySchemeId(String selectFields, Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query(selectFields, new QFilter[] {filter});
    }

    /**
     * One group with the given fields, or null.
     */
    public DynamicObject queryById(String selectFields, Long groupId) {
        return HELPER.queryOne(selectFields, new QFilter[] {new QFilter("id", QCP.equals, groupId)});
    }

    /**
     * Deletes the groups of an object scope.
     */
    public void deleteByScopeId(Long scopeId) {
        HELPER.deleteByFilter(new QFilter[] {new QFilter("objectscope", QCP.equals, scopeId)});
    }

    /**
     * Saves the given groups; null entries are skipped.
     */
    public void updateDatas(DynamicObject[] groups) {
        DynamicObject[] toSave = Arrays.stream(groups).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        if (toSave.length > 0) {
            HELPER.save(toSave);
        }
    }
}
