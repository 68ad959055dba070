/*
 * Gives access to the imported indicator scores of evaluation objects (epa_objimportscoreind):
 * one row per system-input indicator with its activity, evaluation object, indicator and the
 * imported score (iecs). It only supplies its helper to the OpmcEntityService base.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 指标导入评分EntityService
 */
public class IndicatorScoreImportEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objimportscoreind");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }
}
