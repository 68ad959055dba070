/*
 * Reads and writes the calculation items of the performance summary (epa_mpcalcitem): one row per
 * evaluation object (evaobj) and period with the score, level and score system taken into the
 * summary, its category, data source and whether it was used.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 汇总计算项EntityService
 */
public class MpCalcItemEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_mpcalcitem");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The calculation items of one evaluation object, by year and period.
     */
    public DynamicObject[] queryMpResultByObjId(Long objId) {
        QFilter filter = new QFilter("evaobj", QCP.equals, objId);
        return HELPER.query("id, number, evaobj, perffile, activity, category, year, period, timetag, sop, lop, "
                + "scoresystem, perfleve, datasource, isused", new QFilter[] {filter}, "year, period");
    }
}
