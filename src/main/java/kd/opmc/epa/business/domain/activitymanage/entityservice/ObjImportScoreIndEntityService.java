/*
 * Reads the epa_objimportscoreind entity through one static helper. queryOneByAreaInstId finds the
 * record whose area field equals the given area instance id and selects its modifier, modification
 * time and area name.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 评价指标导入区域
 *
 */
public class ObjImportScoreIndEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objimportscoreind");

    /**
     * 获取服务对象
     */
    @SdkDeprecated
    public static ObjImportScoreIndEntityService getInstance() {
        return ServiceFactory.getService(ObjImportScoreIndEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }


    public DynamicObject queryOneByAreaInstId(long areaInstId) {
        // The record is matched on its area field, not on its own id.
        QFilter qFilter = new QFilter("area", "=", areaInstId);
        return queryOne("modifytime, modifier, areaname", new QFilter[]{qFilter});
    }
}
