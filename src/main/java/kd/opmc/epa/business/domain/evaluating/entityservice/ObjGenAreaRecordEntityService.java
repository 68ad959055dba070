/*
 * Entity service of the normal indicator area's evaluation records (epa_genarearecord): one
 * record per flow task and area instance, with one entry row per indicator. The data operations
 * are the inherited ones of OpmcEntityService.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjGenAreaRecordEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_genarearecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
