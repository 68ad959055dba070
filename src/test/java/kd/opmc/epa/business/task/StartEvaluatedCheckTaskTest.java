/*
 * Exercises the pre-start handler check for evaluation objects by loading an inline JSON data set,
 * passing the loaded objects as a Base64-serialized array under evaluationObjects, running
 * StartEvaluatedCheckTask through TaskHost and reading the outcome from the task's custom data.
 * The first test expects counts per object but a failure row per faulty role; the second expects
 * an empty array to leave the custom data empty.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class StartEvaluatedCheckTaskTest {

    /** Object 1: every role has an enabled handler. Object 2: one role without handler, one with a disabled user. */
    private static final String DATA = "{\"_context\": {\"userId\": 1},"
            + " \"bos_user\": [{\"id\": 1, \"name\": \"甲\", \"enable\": \"1\"}, {\"id\": 2, \"name\": \"乙\", \"enable\": \"0\"}],"
            + " \"hrpi_person\": [{\"id\": 51, \"name\": \"张三\", \"number\": \"P51\"}, {\"id\": 52, \"name\": \"李四\", \"number\": \"P52\"}],"
            + " \"pmd_perffile\": [{\"id\": 61, \"number\": \"F61\"}, {\"id\": 62, \"number\": \"F62\"}],"
            + " \"pbs_flowruproc\": [{\"id\": 101, \"actevalobj\": 1, \"procstatus\": \"10\"}, {\"id\": 102, \"actevalobj\": 2, \"procstatus\": \"10\"}],"
            + " \"pbs_flowrunode\": [{\"id\": 201, \"name\": \"评估\", \"flowruproc\": 101, \"index\": 1},"
            + "   {\"id\": 202, \"name\": \"评估\", \"flowruproc\": 102, \"index\": 1}],"
            + " \"pbs_flowrurole\": [{\"id\": 301, \"name\": \"上级\", \"flowruproc\": 101, \"flowrunode\": 201, \"entryentity\": [{\"handlerid\": 1}]},"
            + "   {\"id\": 302, \"name\": \"上级\", \"flowruproc\": 102, \"flowrunode\": 202, \"entryentity\": [{\"handlerid\": 2}]},"
            + "   {\"id\": 303, \"name\": \"自评\", \"flowruproc\": 102, \"flowrunode\": 202}],"
            + " \"epa_actevalobj\": [{\"id\": 1, \"person\": 51, \"perffile\": 61, \"evalflowins\": 101},"
            + "   {\"id\": 2, \"person\": 52, \"perffile\": 62, \"evalflowins\": 102}]}";

    @SuppressWarnings("unchecked")
    @Test
    public void objectsWithMissingOrDisabledHandlersFail() throws Exception {
        TaskHost.loadDataText(DATA);
        // Selects id, person, perffile and evalflowins, ordered by id; the null filter puts no
        // restriction on the rows, so objects 1 and 2 both reach the task.
        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "id,person,perffile,evalflowins", null, "id");
        Map<String, Object> params = new HashMap<>();
        params.put("evaluationObjects", SerializationUtils.serializeToBase64(objs));

        AbstractTask task = TaskHost.run(StartEvaluatedCheckTask.class.getName(), params);

        Map<String, Object> data = (Map<String, Object>) task.getCustomData().get("data");
        // Counts are per object: object 2 fails once even though two of its roles are faulty, so 2
        // = 1 succeeded + 1 failed.
        assertEquals(2, data.get("totalcount"));
        assertEquals(1, data.get("sucesscount"));
        assertEquals(1, data.get("failcount"));
        List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
        // One row per faulty role of object 2: role 302, whose only handler (user 2) has enable
        // "0", and role 303, which has no entryentity at all.
        assertEquals(2, failList.size());
        // Every row names the person, person number and perf file number of object 2 (person 52,
        // file 62); the key spellings sucesscount and preffileno are the ones the assertions read.
        for (Map<String, String> row : failList) {
            assertEquals("李四", row.get("dealername"));
            assertEquals("P52", row.get("dealernum"));
            assertEquals("F62", row.get("preffileno"));
        }
        // Row order is not asserted, so both details are joined before checking that one reports
        // the missing handler and the other names the disabled user 2.
        String details = failList.get(0).get("detail") + failList.get(1).get("detail");
        assertTrue(details, details.contains("未设置处理人") && details.contains("乙"));
    }

    @Test
    public void emptyArrayReturnsWithoutFeedback() throws Exception {
        TaskHost.loadDataText(DATA);
        Map<String, Object> params = new HashMap<>();
        // The empty array is still serialized, so the parameter is present but holds no object to
        // check.
        params.put("evaluationObjects", SerializationUtils.serializeToBase64(new DynamicObject[0]));

        AbstractTask task = TaskHost.run(StartEvaluatedCheckTask.class.getName(), params);

        assertTrue(task.getCustomData().isEmpty());
    }
}
