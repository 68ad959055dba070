/*
 * Stand-in for the performance-base module's batch-data configuration: how many records one
 * batch of a bulk job takes. A configuration is a record of entity pbs_batchdataconfig (number =
 * the job's key, num = the batch size) in the store; a key that has no record there answers with
 * the preset configuration of that job (ADD_OBJ_COUNT 5000, START_FORMULATE 1000, START_EVALUATE
 * 200), as an unsaved record.
 */
package kd.opmc.pbs.business.application.service.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BatchDataConfigApplicationService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchdataconfig");
    private static final Map<String, Integer> PRESET_NUM = new HashMap<>(4);

    static {
        PRESET_NUM.put("ADD_OBJ_COUNT", 5000);
        PRESET_NUM.put("START_FORMULATE", 1000);
        PRESET_NUM.put("START_EVALUATE", 200);
    }

    /** The configuration of the job with this key; null for an unknown key without a record. */
    public DynamicObject getBatchDataConfigByKey(String key) {
        DynamicObject config = HELPER.queryOne(new QFilter[] {new QFilter("number", "=", key)});
        if (config != null || !PRESET_NUM.containsKey(key)) {
            return config;
        }
        DynamicObject preset = HELPER.generateEmptyDynamicObject();
        preset.set("number", key);
        preset.set("num", PRESET_NUM.get(key));
        return preset;
    }
}
