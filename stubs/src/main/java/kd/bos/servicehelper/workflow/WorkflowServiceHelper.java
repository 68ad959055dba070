/*
 * Stand-in for the platform's approval workflow service, on records in the store:
 *
 *   wf_procdef   number, name, entitynumber (text), enable (boolean): a process definition for
 *                the bills of an entity.
 *   wf_procinst  businesskey (text: the bill id), entitynumber (text), procdef (ref wf_procdef),
 *                state (text: "running" or "abandoned"): a process started for a bill (the
 *                submit operation of kd.bos.service.operation.OperationServiceImpl starts one).
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class WorkflowServiceHelper {
    public static final String STATE_RUNNING = "running";
    public static final String STATE_ABANDONED = "abandoned";

    private WorkflowServiceHelper() {
    }

    /** The enabled process definitions of the entity, each as id, number, name and entitynumber. */
    public static List<Map<String, Object>> getEnabledProcDefByEntityNumber(String entityNumber) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject definition : DataStore.get().load("wf_procdef", new QFilter[] {
                new QFilter("entitynumber", "=", entityNumber), new QFilter("enable", "=", Boolean.TRUE)}, "id", -1)) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", definition.getLong("id"));
            row.put("number", definition.getString("number"));
            row.put("name", definition.getString("name"));
            row.put("entitynumber", definition.getString("entitynumber"));
            result.add(row);
        }
        return result;
    }

    /** Whether a process of the bill is running. */
    public static boolean inProcess(String businessKey) {
        return DataStore.get().count("wf_procinst", runningOf(businessKey)) > 0;
    }

    /** Ends the running processes of the bill as abandoned. */
    public static void abandonByBusienssKey(String businessKey) {
        DynamicObject[] running = DataStore.get().load("wf_procinst", runningOf(businessKey), null, -1);
        for (DynamicObject instance : running) {
            instance.set("state", STATE_ABANDONED);
        }
        DataStore.get().save(running);
    }

    private static QFilter[] runningOf(String businessKey) {
        return new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("state", "=", STATE_RUNNING)};
    }
}
