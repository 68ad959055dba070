/*
 * Entity service of the plus/minus area's evaluation records read per indicator
 * (epa_addsubarearecord), with the indicator queries of AbstractEvalRecordEntityService.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ObjAddSubEvalRecordEntityService extends AbstractEvalRecordEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_addsubarearecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
