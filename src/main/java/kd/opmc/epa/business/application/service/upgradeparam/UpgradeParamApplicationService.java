/*
 * Returns the performance upgrade configuration parameter; each call of getUpgradeParam builds a
 * fresh UpgradeParamDomianService and passes its DynamicObject back unchanged, so no state is kept
 * between calls.
 */
package kd.opmc.epa.business.application.service.upgradeparam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.upgradeparam.service.UpgradeParamDomianService;

/**
 * @Description 绩效提档配置参数
 */
public class UpgradeParamApplicationService {

    /**
     * Callers get the instance from ServiceFactory rather than constructing it.
     */
    public static UpgradeParamApplicationService getInstance() {
        return ServiceFactory.getService(UpgradeParamApplicationService.class);
    }

    /**
     * 功能：获取绩效提档配置参数
     */
    public DynamicObject getUpgradeParam() {

        return new UpgradeParamDomianService().getUpgradeParam();

    }

}
