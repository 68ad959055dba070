/*
 * Domain facade for evaluation object groups that delegates each call to a new
 * AssessGroupEntityService, in some cases fixing the selected fields. changeDefaultGroup is the
 * only method with its own logic. It marks the chosen group as default, clears the scheme's
 * current default and saves both objects in one updateDatas call.
 */
package kd.opmc.epa.business.domain.scheme.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;

/**
 * 评估对象组领域服务
 */
public class AssessGroupDomainService {

    /**
     * 获取实例
     */
    public static AssessGroupDomainService getInstance() {
        return ServiceFactory.getService(AssessGroupDomainService.class);
    }

    /**
     * 查询评估对象组范围
     */
    public DynamicObject[] queryListByScopeId(boolean ref, Long groupId) {
        return new AssessGroupEntityService().queryListByScopeId(ref, groupId);
    }

    /**
     * 通过pkId删除数据
     */
    public void deleteById(Long pkId) {
        new AssessGroupEntityService().deleteOne(pkId);
    }

    /**
     * 将当前组设置为默认组，需要先将旧的默认组设置为非默认组
     */
    public void changeDefaultGroup(Long newDefaultGroupId, Long schemePkId) {
        // Loads only the fields that are changed or saved here.
        DynamicObject dy = new AssessGroupEntityService().queryOne("isdefault,objectscope", newDefaultGroupId);
        dy.set("isdefault", Boolean.TRUE);

        // The new default was changed only in memory, so this query still returns the stored
        // default group.
        DynamicObject oldDefaultScope = new AssessGroupEntityService().queryDefaultGroup(schemePkId);
        if (null != oldDefaultScope && !oldDefaultScope.getPkValue().equals(dy.getPkValue())) {
            oldDefaultScope.set("isdefault", Boolean.FALSE);
            // Both changes go to the store in one updateDatas call.
            new AssessGroupEntityService().updateDatas(new DynamicObject[]{dy, oldDefaultScope});
        } else {
            new AssessGroupEntityService().updateDatas(new DynamicObject[]{dy});
        }

    }

    /**
     * 按范围id删除评估对象组
     */
    public void deleteByScopeId(Long groupId) {
        new AssessGroupEntityService().deleteByScopeId(groupId);
    }

    /**
     * 获取某个方案下的评估对象组
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new AssessGroupEntityService().queryListBySchemeId(schemeId);
    }

    /**
     * 查询评估方案下的所有评估对象组
     */
    public DynamicObject[] queryObjectScopeListBySchemeId(Long schemeId) {
        // Selects the id, default flag and object scope of every group in the scheme.
        return new AssessGroupEntityService().queryGroupListBySchemeId("id,isdefault,objectscope", schemeId);
    }

    /**
     * 通过组id获取评估对象组的状态
     */
    public DynamicObject queryById(Long groupId) {
        // Selects only the status and enable fields.
        String selectFields = "status, enable";
        return new AssessGroupEntityService().queryById(selectFields, groupId);
    }

    public DynamicObject generateEmpty() {
        // Builds a new, unsaved group object from the entity service.
        return new AssessGroupEntityService().generateEmpty();
    }

    public Object saveOne(DynamicObject obj) {
        // Returns whatever the entity service's saveOne returns.
        return new AssessGroupEntityService().saveOne(obj);
    }

    public int count(QFilter[] qFilters) {
        // Counts the groups that match the given filters.
        return new AssessGroupEntityService().count(qFilters);
    }
}
