/*
 * Facade over AssessObjectDomainService for the assess objects of assessment schemes. Each method
 * creates a new domain service and returns its result unchanged. queryListByActivity selects the
 * assess objects an activity takes in: those of the activity's scheme that belong to one of the
 * assess groups listed on the activity.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.scheme.service.AssessObjectDomainService;

/**
 * 考核对象应用服务
 */
public class AssessObjectApplicationService {

    /**
     * 根据id批量加载考核对象
     */
    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        return new AssessObjectDomainService().loadDynamicObjectArrayByIds(ids);
    }

    /**
     * 根据id查询考核对象（全部字段）
     */
    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        return new AssessObjectDomainService().queryAllObjByIds(ids);
    }

    /**
     * 根据过滤条件查询考核对象
     */
    public DynamicObject[] queryByFilters(QFilter[] qFilters) {
        return new AssessObjectDomainService().queryByFilters(qFilters);
    }

    /**
     * 查询考核活动的参与考核对象：活动所属考核方案下、属于活动考核组的考核对象
     *
     * @param activity 考核活动（需含 scheme 与 assgroupentry.assgroup）
     */
    public DynamicObject[] queryListByActivity(DynamicObject activity) {
        DynamicObjectCollection assGroupEntry = activity.getDynamicObjectCollection("assgroupentry");
        List<Long> assGroupIds = assGroupEntry.stream()
                .map(assGroup -> assGroup.getLong("assgroup.id"))
                .filter(id -> id != 0L)
                .distinct()
                .collect(Collectors.toList());
        QFilter filter = new QFilter("scheme", "=", activity.getLong("scheme.id"))
                .and("assgroup", "in", assGroupIds);
        return new AssessObjectDomainService().queryByFilters(new QFilter[] {filter});
    }

    /**
     * 保存考核对象（新对象填写开始、结束周期）
     */
    public DynamicObject[] saveAssessObject(long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        return new AssessObjectDomainService().saveAssessObject(schemeId, assessObjectColl, activity);
    }

    /**
     * 保存手工录入结果的考核对象（新对象不填写开始、结束周期）
     */
    public DynamicObject[] saveAssessObjectWithInput(long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        return new AssessObjectDomainService().saveAssessObjectWithInput(schemeId, assessObjectColl, activity);
    }
}
