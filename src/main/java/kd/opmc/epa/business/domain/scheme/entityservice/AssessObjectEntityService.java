/*
 * Reads and writes the assess objects of assessment schemes (epa_assessobject): the performance
 * files (perfile) a scheme assesses, with their assess group, cycle range and person. Lookups go
 * by scheme, by group, by id, and by the admin org of the performance file.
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
 * 考核对象EntityService
 */
public class AssessObjectEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_assessobject");

    /**
     * Field path of the admin org an assess object belongs to.
     */
    private static final String ORG_FIELD = "perfile.affiliateadminorg";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Loads whole records of the named entity by id.
     */
    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] ids) {
        return HRBaseServiceHelper.create(entityName).loadDynamicObjectArray(ids);
    }

    /**
     * The assess objects of a scheme with the given fields.
     */
    public DynamicObject[] queryListBySchemeId(String selectFields, Long schemeId) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        return HELPER.query(selectFields, new QFilter[] {filter});
    }

    /**
     * The assess objects of the given assess groups with the given fields.
     */
    public DynamicObject[] queryListByAssessGroupIdList(String selectFields, List<Long> assessGroupIds) {
        QFilter filter = new QFilter("assgroup", QCP.in, assessGroupIds);
        return HELPER.query(selectFields, new QFilter[] {filter});
    }

    /**
     * The assess objects with the given ids, with their performance file, group, cycle range and
     * person.
     */
    public DynamicObject[] queryListByIds(List<Long> ids) {
        QFilter filter = new QFilter("id", QCP.in, ids);
        return HELPER.query("id, scheme, perfile, assgroup, startcycle, endcycle, person, employee", new QFilter[] {filter});
    }

    /**
     * The whole assess objects with the given ids.
     */
    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        return HELPER.loadDynamicObjectArray(ids.toArray());
    }

    /**
     * The assess objects of a scheme whose performance file belongs to one of the given orgs.
     */
    public DynamicObject[] queryListBySchemeIdNOrg(long schemeId, List<Long> orgIds) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId).and(ORG_FIELD, QCP.in, orgIds);
        return HELPER.query("id, perfile", new QFilter[] {filter});
    }

    /**
     * The assess objects of a scheme whose performance file belongs to none of the given orgs.
     */
    public DynamicObject[] queryListNotContainOrg(Long schemeId, List<Long> orgIds) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId).and(ORG_FIELD, "not in", orgIds);
        return HELPER.query("id, perfile", new QFilter[] {filter});
    }

    /**
     * Saves the given assess objects; null entries are skipped.
     */
    public void updateDatas(DynamicObject[] assessObjects) {
        DynamicObject[] toSave = Arrays.stream(assessObjects).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        if (toSave.length > 0) {
            HELPER.save(toSave);
        }
    }
}
