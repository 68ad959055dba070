/*
 * Reads and writes the summary-area records of evaluation objects (epa_evalsumareains): per task
 * of a summary node, the overall score, level and comment a handler gave. It only supplies its
 * helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估对象汇总区域实例EntityService
 */
public class ObjSumAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_evalsumareains");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
