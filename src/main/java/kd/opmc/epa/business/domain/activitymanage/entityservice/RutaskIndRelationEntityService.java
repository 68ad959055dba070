/*
 * Reads the relations between runtime flow tasks and the cross-scored indicators they score
 * (epa_rutaskindrel): each row names a task (rutask) and an indicator id.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 任务-指标关系EntityService
 */
public class RutaskIndRelationEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_rutaskindrel");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * The relation rows with the given ids, with their task, the task's role and the indicator.
     */
    public DynamicObject[] queryById(List<?> ids) {
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        return query("id, rutask, rutask.flowrurole, indicator", new QFilter[] {qFilter});
    }
}
