/*
 * Entity service of the evaluation objects' adjustment records (epa_objadjrecord): one record per
 * flow task that adjusted an object's score, level and comment. The data operations are the
 * inherited ones of OpmcEntityService.
 */
package kd.opmc.epa.business.domain.evaladjustment.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class EvalAdjustmentEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objadjrecord");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
