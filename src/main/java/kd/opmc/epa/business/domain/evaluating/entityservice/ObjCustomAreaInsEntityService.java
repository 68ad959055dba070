/*
 * Entity service of the custom area instances filled in per flow task (epa_objcustomareains): one
 * record per task and custom area configuration, holding the ten custom fields. Besides the
 * inherited data operations it reads an evaluation object's instances and the first instance of
 * an ordered query.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ObjCustomAreaInsEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objcustomareains");

    /**
     * The ten custom fields of an instance: seven text fields and three attachment fields.
     */
    private static final String CUSTOM_FIELDS = "id, customfield1, customfield2, customfield3, customfield4, customfield5,"
            + " customfield6, customfield7, customfield8, customfield9, customfield10";

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询考核对象的自定义区域实例
     *
     * @param actObjIds 考核对象ID
     * @return 自定义区域实例(含自定义字段)
     */
    public DynamicObject[] queryByActObjId(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("actevalobj", "in", actObjIds);
        return query(CUSTOM_FIELDS, new QFilter[]{qFilter});
    }

    /**
     * 按排序查询第一条自定义区域实例
     *
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @param orderBy      排序
     * @return 排序后的第一条实例，没有时为null
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] instances = query(selectFields, filters, orderBy);
        return instances.length == 0 ? null : instances[0];
    }
}
