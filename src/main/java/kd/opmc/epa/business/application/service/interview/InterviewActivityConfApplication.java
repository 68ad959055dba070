/*
 * Application-layer entry point for interview activities: generating an activity's interview
 * objects, and reading the performance workflow the activity is configured with. The work is done
 * by IntActivityDomainService and PerfWorkFlowDomainService; the class keeps no state.
 */
package kd.opmc.epa.business.application.service.interview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.intactivity.service.IntActivityDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

public class InterviewActivityConfApplication {

    /**
     * 根据面谈活动生成面谈对象
     *
     * @param interActConfId 面谈活动id
     */
    public void genInterobjFromActi(long interActConfId) {
        new IntActivityDomainService().genInterobjFromActi(interActConfId);
    }

    /**
     * 查询面谈活动配置的绩效流程(含流程分录)
     *
     * @param interActConfId 面谈活动id
     * @return 绩效流程，面谈活动不存在时为null
     */
    public DynamicObject queryPerfWorkFlow(Long interActConfId) {
        DynamicObject interActConf = new IntActivityDomainService().queryOne(interActConfId);
        if (interActConf == null) {
            return null;
        }
        return new PerfWorkFlowDomainService().loadSingleWorkFlow(interActConf.getLong("perfworkflow.id"));
    }
}
