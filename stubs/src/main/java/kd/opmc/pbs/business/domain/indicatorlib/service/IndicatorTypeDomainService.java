/*
 * Stand-in for the performance-base module's indicator-library service of indicator types
 * (entity pbs_indicatortype), over the store.
 */
package kd.opmc.pbs.business.domain.indicatorlib.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IndicatorTypeDomainService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_indicatortype");

    /** The indicator types that match the filters. */
    public DynamicObject[] queryOneByFilters(String selectFields, QFilter[] filters) {
        return HELPER.query(selectFields, filters);
    }
}
