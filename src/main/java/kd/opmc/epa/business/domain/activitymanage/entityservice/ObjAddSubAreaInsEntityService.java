/*
 * Queries epa_objaddsubareains area instances, which carry minimum and maximum area scores, an
 * areaconf reference, soz/csoz values and entry rows. Lookups go either by instance id or by the
 * evaluated object held in areaactevalobj. Each returns only the columns its caller reads.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

public class ObjAddSubAreaInsEntityService extends AbstractAreaInsEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objaddsubareains");

    public static ObjAddSubAreaInsEntityService getInstance() {
        return ServiceFactory.getService(ObjAddSubAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryAreaInfoByIds(Set<Long> pks) {

        QFilter qFilter = new QFilter("id", QCP.in, pks);
        // Loads the score range together with the ispartin flag reached through the areaconf
        // reference.
        return query("minareascore, maxareascore, areaconf.ispartin", new QFilter[]{qFilter});

    }

    public DynamicObject[] queryAreaEntryById(Long pk) {

        QFilter qFilter = new QFilter("id", QCP.equals, pk);
        // Loads the entry rows and their seq for one instance id.
        return query("entryentity,entryentity.seq", new QFilter[]{qFilter});

    }

    public DynamicObject[] queryAreaConfById(List<Long> pks) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return query("id,areaconf.id", new QFilter[]{qFilter});
    }

    public DynamicObject[] querySozByActObjId(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("areaactevalobj", QCP.in, actObjIds);
        // Returns soz and csoz for each instance tied to the given objects, one row per instance.
        return query("soz, csoz", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryAddSubAreaInsByActObjIds(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("areaactevalobj", QCP.in, actObjIds);
        // Adds a condition on entry rows so that entries whose ispreinstall equals 1 are left out.
        qFilter.and("entryentity.ispreinstall", QCP.not_equals, "1");
        return query("id, entryentity.id,entryentity.ispreinstall,entryentity.iseditable,entryentity.flowrunode", new QFilter[]{qFilter});
    }
}
