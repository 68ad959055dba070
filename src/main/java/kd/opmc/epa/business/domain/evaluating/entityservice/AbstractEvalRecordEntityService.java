/*
 * Queries the evaluation records of one flow run node through the inherited queryOriginalArray,
 * and keeps only records whose flow run task has the processed status code.
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public abstract class AbstractEvalRecordEntityService extends OpmcEntityService {
    public DynamicObject[] queryRecordsByRuNodeId(Long ruNodeId){
        QFilter qFilter = new QFilter("flowrunode","=",ruNodeId);
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        QFilter coFilter = new QFilter("flowrutask.iscotask","=", "0");
        // Both filters must hold. Each returned record carries the indicator, area, process, node,
        // role, evaluated object, year, period, activity and org.
        return queryOriginalArray("indicator, area, flowruproc, flowrunode, flowrurole, soe,actevalobj, assessyear, assessperiod, activity, perforg", new QFilter[]{qFilter, taskStatusFilter});
    }
}
