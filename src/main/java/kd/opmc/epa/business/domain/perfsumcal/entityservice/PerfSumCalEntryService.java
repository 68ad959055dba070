/*
 * Entity service of the performance-summary calculation tasks (epa_perfsumcaltask): one record per
 * batch of evaluation objects, with the task status and one entry row per evaluation object.
 */
package kd.opmc.epa.business.domain.perfsumcal.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class PerfSumCalEntryService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_perfsumcaltask");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 按自定义条件查询待处理的汇总计算任务(含任务分录)
     *
     * @param cusFilter 自定义条件(任务状态、任务id)
     * @return 汇总计算任务
     */
    public DynamicObject[] queryUnProcessSumCalByCusFilter(QFilter cusFilter) {
        return loadDynamicObjectArray(new QFilter[]{cusFilter});
    }
}
