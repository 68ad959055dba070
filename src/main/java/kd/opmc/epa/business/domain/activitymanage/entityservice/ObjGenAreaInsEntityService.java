/*
 * Reads generated area instances of evaluation objects from the epa_objgenareains entity, by
 * instance id or by owning activity evaluation object, and selects only the fields each caller
 * needs. Every query runs through the single static helper that getServiceHelper hands to the
 * inherited query methods.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;

public class ObjGenAreaInsEntityService extends AbstractAreaInsEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_objgenareains");

    public static ObjGenAreaInsEntityService getInstance() {
        // The cast assumes ServiceFactory returns an instance of the class it is asked for.
        return (ObjGenAreaInsEntityService) ServiceFactory.getService(ObjGenAreaInsEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public DynamicObject[] queryAreaInfoByIds(Set<Long> pks, Boolean isSameScoreSystem) {
        // isSameScoreSystem is unboxed, so null throws NullPointerException; false adds
        // scoresystem.maxscore to the selected fields.
        QFilter qFilter = new QFilter("id", "in", pks);
        // 查询出评价区域实例上的评价主体相关数据
        return this.query(
                (isSameScoreSystem ? "areaconf.ispartin" : "areaconf.ispartin, scoresystem.maxscore") +
                        ",csoz, soz, modifier, modifytime,areaweight", new QFilter[]{qFilter});
    }


    /**
     * 方法用于查询评价对象区域实例上的指标分录数据
     */
    public DynamicObject[] queryAreaEntryById(Long pk) {
        QFilter qFilter = new QFilter("id", "=", pk);
        return query("entryentity,entryentity.seq", new QFilter[]{qFilter});
    }

    /**
     * 方法用于查询区域实例上的区域配置数据
     */
    public DynamicObject[] queryAreaConfById(List<Long> pks) {
        QFilter qFilter = new QFilter("id", "in", pks);
        return query("id,areaconf.id", new QFilter[]{qFilter});
    }

    public DynamicObject[] querySozByActObjId(List<Long> actObjIds) {
        // Matches on areaactevalobj, so this finds instances by their owning evaluation object
        // rather than by id.
        QFilter qFilter = new QFilter("areaactevalobj", "in", actObjIds);
        return query("soz, csoz", new QFilter[]{qFilter});
    }

    /**
     * 查询评价对象非预置区域实例
     */
    public DynamicObject[] queryObjGenareaInsByActObjIds(List<Long> actObjIds) {
        QFilter qFilter = new QFilter("areaactevalobj", "in", actObjIds);
        // Entries flagged as preinstalled are left out; the flag is compared with the string "1".
        qFilter.and(new QFilter("entryentity.ispreinstall", "!=", "1"));
        return query("id, entryentity.id,entryentity.ispreinstall,entryentity.iseditable,entryentity.flowrunode", new QFilter[]{qFilter});
    }
}
