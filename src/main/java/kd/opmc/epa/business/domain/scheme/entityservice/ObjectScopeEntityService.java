/*
 * Reads and writes the object scopes of assessment schemes (epa_objectscope), the scopes an
 * execute scheme assesses and that assess groups belong to. Lookups go by scheme or by id.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估对象范围EntityService
 */
public class ObjectScopeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objectscope");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * A new, unsaved object scope.
     */
    public DynamicObject generateEmpty() {
        return HELPER.generateEmptyDynamicObject();
    }

    /**
     * The object scopes of a scheme.
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query("id, number, name, description, scheme, status, enable", new QFilter[] {filter});
    }

    /**
     * The number of object scopes of a scheme.
     */
    public int queryCountBySchemeId(Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.count(HELPER.getEntityName(), new QFilter[] {filter});
    }

    public void deleteById(Long id) {
        HELPER.deleteOne(id);
    }
}
