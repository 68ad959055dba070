/*
 * Stand-in for the performance-file module's entity service of performance files (entity
 * pmd_perffile): the inherited data operations of OpmcEntityService over the store, and the
 * files of given ids.
 */
package kd.opmc.pmd.business.domain.perffile.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerffileEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pmd_perffile");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /** The performance files whose id is in the list (with their id and the selected fields). */
    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return query(selectFields, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
