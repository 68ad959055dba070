/*
 * Entity service of the evaluation forms' process-permission settings (epa_processpermsetting),
 * read by the overall-evaluation and adjustment pages for the score scopes and anonymity of each
 * workflow node. The data operations are the inherited ones of OpmcEntityService.
 */
package kd.opmc.epa.business.domain.evaloverall.entity;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ProcessPermsettingEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_processpermsetting");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
