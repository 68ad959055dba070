/*
 * Checks StartIntActivityTask, which builds interview objects for interview activity 701 from the
 * g9-interview.json fixture. One test checks the generated objects, their area instances and their
 * pre-created interview processes; the other checks that a non-numeric activity id fails, leaves
 * no objects and releases its lock.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class StartIntActivityTaskTest {

    @Test
    public void generatesInterviewObjectsWithAreasAndPreCreatedFlows() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-interview.json"));

        TaskHost.run(StartIntActivityTask.class.getName(), TaskHost.params("{\"int_activity_id\": \"701\"}"));

        // Loading ordered by id fixes which object interObjs[0] is for the perf file check at the
        // end.
        DynamicObject[] interObjs = DataStore.get().load("epa_interobj", new QFilter[] {new QFilter("interact", "=", 701L)}, "id", -1);
        // the exited evaluation object 13 gets none
        assertEquals(2, interObjs.length);
        Set<Long> evalObjs = new HashSet<>();
        for (DynamicObject interObj : interObjs) {
            evalObjs.add(interObj.getLong("evalobj.id"));
            assertEquals("10", interObj.getString("interstatus"));
            assertEquals(730L, interObj.getLong("interflow.id"));
            assertEquals(3, interObj.getDynamicObjectCollection("areaentity").size());
            for (DynamicObject row : interObj.getDynamicObjectCollection("areaentity")) {
                // Area 12 maps to an epa_actins instance, area 13 to epa_interins and any other
                // area to epa_signatureins; each areains id must load from its matching entity.
                String instanceEntity = row.getLong("area.id") == 12L ? "epa_actins"
                        : row.getLong("area.id") == 13L ? "epa_interins" : "epa_signatureins";
                assertTrue(BusinessDataServiceHelper.loadSingle(row.getLong("areains"), instanceEntity) != null);
            }
            DynamicObject proc = interObj.getDynamicObject("interflowins");
            assertTrue(proc != null);
            // Each process is created with workflowtype 3 and procstatus 10, ready but not yet
            // started.
            assertEquals("3", proc.getString("workflowtype"));
            assertEquals("10", proc.getString("procstatus"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(11L, 12L)), evalObjs);
        // The first object by id uses perf file 3101.
        assertEquals(3101L, interObjs[0].getLong("perffile.id"));
    }

    /**
     * The timeout turns a lock that stays held into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void nonNumericIdFailsAndReleasesTheLock() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-interview.json"));
        // the second run waits for the lock of the same id, so it only gets through when the first released it
        for (int run = 0; run < 2; run++) {
            try {
                TaskHost.run(StartIntActivityTask.class.getName(), TaskHost.params("{\"int_activity_id\": \"x701\"}"));
                fail();
            } catch (NumberFormatException expected) {
                // no interview objects are made
            }
        }
        assertEquals(0, DataStore.get().count("epa_interobj", new QFilter[] {new QFilter("interact", "=", 701L)}));
    }
}
