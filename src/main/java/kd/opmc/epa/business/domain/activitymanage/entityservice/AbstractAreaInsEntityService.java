/*
 * Base of the entity services of an evaluation object's scored area instances (normal-indicator
 * and plus/minus areas). Each subclass binds its own entity through getServiceHelper; the lookups
 * here work on whichever entity that is: loading area instances by id for a score calculation, and
 * reading one instance with its entry rows in a given order.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 评估对象区域实例EntityService基类
 */
public abstract class AbstractAreaInsEntityService extends OpmcEntityService {

    /**
     * Loads the area instances with the given ids together with the score limits and the area
     * scores, so that a calculation can clamp the scores, write them and save the instances.
     */
    public DynamicObject[] queryAreaByIds(Set<Long> pks) {
        QFilter qFilter = new QFilter("id", QCP.in, pks);
        return query("minareascore, maxareascore, csoz, soz, modifier, modifytime", new QFilter[] {qFilter});
    }

    /**
     * The first area instance matching the filters in the given order, or null when none matches.
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] found = query(selectFields, filters, orderBy);
        return found.length == 0 ? null : found[0];
    }
}
