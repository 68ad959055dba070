/*
 * Reads and writes the attachment-area configurations (epa_attachconf) of assessment forms
 * through the AbstractAreaConfigEntityService base, which does all data access with the helper
 * bound here.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 附加区域配置EntityService
 */
public class AttachConfigEntityService extends AbstractAreaConfigEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_attachconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The configuration with the given id with its custom area name, or null.
     */
    public DynamicObject queryConfNameByPk(Long pk) {
        return queryOne("id, areacustname", new QFilter[] {new QFilter("id", QCP.equals, pk)});
    }
}
