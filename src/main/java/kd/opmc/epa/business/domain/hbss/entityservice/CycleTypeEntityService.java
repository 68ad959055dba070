/*
 * Reads cycle-type records (pbs_cycletype, the cycle types of the HR base data). getIdByNumber
 * finds the record with a given number and loads only its id.
 */
package kd.opmc.epa.business.domain.hbss.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 周期类型EntityService
 */
public class CycleTypeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_cycletype");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The cycle type with the given number (id only), or null when there is none.
     */
    public DynamicObject getIdByNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        return HELPER.queryOne("id", new QFilter[] {filter});
    }
}
