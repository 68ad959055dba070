/*
 * Data access for calibration records in the epa_calibrecord entity, obtained through
 * ServiceFactory. It adds no methods, so all queries and saves come from OpmcEntityService through
 * the helper returned here.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CalibRecordEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibrecord");

    public static CalibRecordEntityService getInstance(){
        return ServiceFactory.getService( CalibRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

}
