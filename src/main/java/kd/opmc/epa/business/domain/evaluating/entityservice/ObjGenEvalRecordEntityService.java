/*
 * Entity service of the normal indicator area's evaluation records read per indicator
 * (epa_genarearecord): the same records as ObjGenAreaRecordEntityService, seen through the
 * indicator queries of AbstractEvalRecordEntityService.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ObjGenEvalRecordEntityService extends AbstractEvalRecordEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genarearecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
