/*
 * Default IIsUpdateSoeService: isUpdateSoe always answers true, so the evaluated object's SOE is
 * always updated.
 */
package kd.opmc.epa.business.domain.evaluating.extpoint.impl;

import kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService;

/**
 * @classname  是否更新被评价对象SOE Service默认实现类
 * @description 标准产品默认更新被评价对象的SOE，扩展插件可替换此结果
 **/
public class IsUpdateSoeServiceImpl implements IIsUpdateSoeService {

    @Override
    public boolean isUpdateSoe() {
        // Unconditional; no state or input changes this answer.
        return true;
    }
}
