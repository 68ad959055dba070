/*
 * Stand-in for the performance-base module's customer parameters: each parameter is a record of
 * entity pbs_perfcustparam (paramkey, paramvalue) in the store.
 */
package kd.opmc.pbs.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerfParamConfigApplicationService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_perfcustparam");

    /** The value of the customer parameter with this key, or null when it is not configured. */
    public String getPerfCustomerParamConfig(String key) {
        DynamicObject param = HELPER.queryOriginalOne("paramvalue", new QFilter[] {new QFilter("paramkey", "=", key)}, null);
        return param == null ? null : param.getString("paramvalue");
    }
}
