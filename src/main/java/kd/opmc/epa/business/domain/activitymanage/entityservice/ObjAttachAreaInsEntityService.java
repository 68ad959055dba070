/*
 * Reads and writes the attachment area instances of evaluation objects (epa_objattachareains),
 * each with its rows in entryentity. queryAreaEntryById loads one instance's entry rows.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估对象附加区域实例EntityService
 */
public class ObjAttachAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objattachareains");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The instance with the given id and its entry rows with their seq.
     */
    public DynamicObject[] queryAreaEntryById(Long pk) {
        QFilter qFilter = new QFilter("id", QCP.equals, pk);
        return query("entryentity,entryentity.seq", new QFilter[] {qFilter});
    }
}
