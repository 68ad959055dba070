/*
 * Loads the single preset upgrade-parameter record by its fixed primary key and returns it as a
 * DynamicObject; instances of the service come from ServiceFactory.
 */
package kd.opmc.epa.business.domain.upgradeparam.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.upgradeparam.entity.UpgradeParamEntityService;

/**
 * @Description 系统升级配置
 */
public class UpgradeParamDomianService {


    // 预置数据，放pkId
    private final static long  UPGRADE_PARAM_PK_ID = 1972597508609672192L;

    /**
     * 获取实例
     */
    public static UpgradeParamDomianService getInstance() {
        return ServiceFactory.getService(UpgradeParamDomianService.class);
    }

    /**
     * 返回参数对象
     */
    public DynamicObject getUpgradeParam() {
        // A new entity service is created on every call, and queryOne loads the row whose key is
        // UPGRADE_PARAM_PK_ID.
        DynamicObject entity = new UpgradeParamEntityService().queryOne(UPGRADE_PARAM_PK_ID);
        return entity;
    }


}
