/*
 * Entity service of the interview activities (epa_interactconf): the activity's configuration of
 * linked assessment activities, interview form and performance workflow, and its status.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class InterviewActivityConfEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interactconf");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据id查询面谈活动
     *
     * @param activityId 面谈活动id
     * @return 面谈活动，不存在时为null
     */
    public DynamicObject queryActivity(Long activityId) {
        return loadSingle(activityId);
    }
}
