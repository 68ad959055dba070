/*
 * Facade over AssessGroupDomainService for the assess groups of assessment schemes. Each method
 * creates a new domain service and returns its result unchanged.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService;

/**
 * 考核组应用服务
 */
public class AssessGroupApplicationService {

    /**
     * 查询评估对象范围下的考核组
     *
     * @param ref     是否加载引用字段
     * @param scopeId 评估对象范围id
     */
    public DynamicObject[] queryListByScopeId(boolean ref, Long scopeId) {
        return new AssessGroupDomainService().queryListByScopeId(ref, scopeId);
    }
}
