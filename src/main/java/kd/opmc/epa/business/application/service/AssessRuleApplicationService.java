/*
 * Facade over AssessRuleDomainService for the area configurations of assessment rules. Each method
 * creates a new domain service and returns its result unchanged.
 */
package kd.opmc.epa.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;

/**
 * 考核规则应用服务
 */
public class AssessRuleApplicationService {

    /**
     * 根据id查询常规指标区域配置
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryNormalConfigByPk(pk);
    }

    /**
     * 根据id查询加减分区域配置
     */
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new AssessRuleDomainService().queryPlusMinusConfigByPk(pk);
    }
}
