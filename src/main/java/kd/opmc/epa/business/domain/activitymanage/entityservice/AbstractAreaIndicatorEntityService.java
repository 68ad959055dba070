/*
 * Base of the entity services of an evaluation object's indicator rows in the scored areas
 * (normal-indicator and plus/minus indicators). A score calculation picks the subclass for the
 * area kind, loads the indicators it has results for, writes their scores and saves them through
 * the same service.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估对象区域指标EntityService基类
 */
public abstract class AbstractAreaIndicatorEntityService extends OpmcEntityService {

    /**
     * Loads the indicators with the given ids with their weight and score fields.
     */
    public DynamicObject[] queryIndicatorByIds(Set<Long> pks) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return query("instanceid, realweight, iecs, ies, soi, modifier, modifytime", new QFilter[] {qFilter});
    }
}
