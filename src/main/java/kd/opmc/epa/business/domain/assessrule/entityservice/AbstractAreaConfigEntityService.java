/*
 * Base of the entity services of the area configurations of assessment forms (normal-indicator,
 * plus/minus, attachment, summary, employee-info and custom areas). Each subclass binds its own
 * configuration entity through getServiceHelper; every configuration has a custom area name
 * (areacustname) and one row per configured field in entryentity, with the field (areafield) and
 * its custom caption (fieldcustname). The data access is inherited from OpmcEntityService.
 */
package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 区域配置EntityService基类
 */
public abstract class AbstractAreaConfigEntityService extends OpmcEntityService {

    /**
     * The configured fields of one area configuration as flat rows in display order, one row per
     * field, each with the area's custom name, the field's number and its custom caption.
     *
     * @param pk 区域配置id
     * @return 区域配置字段（areacustname, entryentity.areafield.number, entryentity.fieldcustname）
     */
    public DynamicObject[] queryOriginAreaConfByPkt(Long pk) {
        QFilter qFilter = new QFilter("id", QCP.equals, pk);
        return queryOriginalArray("id, areacustname, entryentity.areafield.number, entryentity.fieldcustname",
                new QFilter[] {qFilter}, "entryentity.seq");
    }
}
