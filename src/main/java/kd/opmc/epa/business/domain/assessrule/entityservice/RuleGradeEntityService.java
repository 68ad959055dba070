/*
 * Gives access to the grade rulers used by performance levels (pbs_rulegrade, with their grade
 * rows in gradeconfigentry). It only supplies its helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 标尺EntityService
 */
public class RuleGradeEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_rulegrade");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
