/*
 * Drives StartEvaluatedTask, which moves evaluation objects into the evaluation node and starts
 * their evaluation process. Each test loads the start-evaluate.json fixture, optionally merges
 * extra JSON, calls start with an id list and node index 2, then checks the stored objects,
 * processes, flow tasks, records and start batches together with the counts and failure rows in
 * the custom data. The cases are a start beside a rejected object, a handler check that aborts the
 * run, objects held back by a pending or running start, and the batch size setting.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.TaskHost;

public class StartEvaluatedTaskTest {

    /**
     * Loads the fixture file, then, when extra is non-null, merges that JSON into the same
     * DataStore so a test can add or override rows.
     */
    private static void load(String extra) throws Exception {
        TaskHost.loadData(Paths.get(StartEvaluatedTaskTest.class.getResource("/data/start-evaluate.json").toURI()));
        if (extra != null) {
            DataStore.get().loadJson(extra);
        }
    }

    /**
     * Every run targets node index 2; the ids are spliced in as a JSON array literal such as [11,
     * 12].
     */
    private static AbstractTask start(String ids) throws Exception {
        return TaskHost.run(StartEvaluatedTask.class.getName(),
                TaskHost.params("{\"evalObjectIds\": " + ids + ", \"nodeindex\": {\"@int\": 2}}"));
    }

    @Test
    public void startsTheEvaluationFlowOfFormulatedObjects() throws Exception {
        load(null);
        // Two objects go in and the assertions expect exactly one to start, giving totalcount 2
        // and sucesscount 1.
        AbstractTask task = start("[11, 12]");

        DynamicObject started = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        // The started object moves to node 4 with nodestatus 20 and index 2, records user 1001 as
        // launcher, and ends with startstatus 10, the value that does not block a later start.
        assertEquals(4L, started.getLong("assessnode.id"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(2L, started.getLong("nodeindex"));
        assertEquals(1001L, started.getLong("evallauncher.id"));
        assertEquals("10", started.getString("startstatus"));
        assertEquals("20", started.getString("assessstaus"));
        DynamicObject proc = started.getDynamicObject("evalflowins");
        assertEquals("20", proc.getString("procstatus"));
        // Exactly one flow task is created for the new process, assigned to handler 2001.
        DynamicObject[] tasks = DataStore.get().load("pbs_flowrutask",
                new QFilter[] {new QFilter("flowruproc", "=", proc.getLong("id"))}, null, -1);
        assertEquals(1, tasks.length);
        assertEquals(2001L, tasks[0].getLong("handler.id"));
        // One history record is written for object 11, carrying the same node 4 and status 20 as
        // the object.
        DynamicObject[] records = DataStore.get().load("epa_actobjrecord",
                new QFilter[] {new QFilter("actevalobj", "=", 11L)}, null, -1);
        assertEquals(1, records.length);
        assertEquals(4L, records[0].getLong("assessnode.id"));
        assertEquals("20", records[0].getString("nodestatus"));

        // the object still formulating is not started
        DynamicObject rejected = BusinessDataServiceHelper.loadSingle(12L, "epa_actevalobj");
        assertEquals(1L, rejected.getLong("assessnode.id"));
        assertEquals(0L, rejected.getLong("evalflowins.id"));
        assertEquals("10", rejected.getString("assessstaus"));
        Map<String, Object> data = (Map<String, Object>) task.getCustomData().get("data");
        assertEquals(2, data.get("totalcount"));
        assertEquals(1, data.get("sucesscount"));
        List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
        assertEquals("P002", failList.get(0).get("dealernum"));
        // The rejection row carries object 12's person number and a detail saying it cannot be
        // found in the list of objects under evaluation.
        assertEquals("“绩效评估>评估中”列表找不到该数据。", failList.get(0).get("detail"));
    }

    @Test
    public void aHandlerCheckFailureStopsTheWholeRun() throws Exception {
        // object 11 has a pre-created process whose role's only handler is disabled
        load("{\"pbs_flowruproc\": [{\"id\": 800, \"actevalobj\": 11, \"workflowtype\": \"2\", \"flowv\": 700, \"procstatus\": \"10\"}],"
                + " \"pbs_flowrunode\": [{\"id\": 801, \"flowruproc\": 800, \"name\": \"上级评估\", \"index\": 1}],"
                + " \"pbs_flowrurole\": [{\"id\": 802, \"flowruproc\": 800, \"flowrunode\": 801, \"name\": \"直接上级\","
                + " \"entryentity\": [{\"handlerid\": 2002}]}]}");
        // Object 11 is rewritten to point at process 800 with nodestatus 30 and startstatus 10,
        // the same eligible state the batch size test gives object 12, so it gets as far as the
        // handler check.
        DataStore.get().loadJson("{\"epa_actevalobj\": [" + "{\"id\": 11, \"activity\": 100, \"person\": 3001, \"perffile\": 3101,"
                + " \"evalflow\": 700, \"evalflowins\": 800, \"assessnode\": 1, \"nodestatus\": \"30\", \"nodeindex\": 1, \"startstatus\": \"10\"}]}");

        AbstractTask task = start("[11]");

        Map<String, Object> data = (Map<String, Object>) task.getCustomData().get("data");
        // The detail names the node, the role and the handler's display name and says that
        // handler's system account is unusable.
        assertEquals(1, data.get("failcount"));
        List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
        assertEquals("节点“上级评估”的角色“直接上级”的处理人“离职上级”的系统账号不可用。", failList.get(0).get("detail"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        // The failure leaves nothing behind: the object stays at node 1, process 800 stays at 10
        // and no start batch is created.
        assertEquals(1L, obj.getLong("assessnode.id"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(800L, "pbs_flowruproc").getString("procstatus"));
        assertEquals(0, DataStore.get().count("pbs_batchstarteval", null));
    }

    @Test
    public void objectsStartingOrWithAPendingStartAreNotStartedAgain() throws Exception {
        // 11 still has an unexecuted row of a start batch, 12 is already marked as starting
        load("{\"pbs_batchstarteval\": [{\"id\": 900, \"batchno\": \"B0\", \"tasktype\": \"21\", \"taskstatus\": \"10\","
                + " \"entryentity\": [{\"actevaobj\": 11, \"entrytaskstatus\": \"10\"}]}]}");
        // Object 12 gets nodestatus 30 with startstatus 20, the mark of an object already being
        // started.
        DynamicObject twelve = BusinessDataServiceHelper.loadSingle(12L, "epa_actevalobj");
        twelve.set("nodestatus", "30");
        twelve.set("startstatus", "20");
        DataStore.get().save(new DynamicObject[] {twelve});

        AbstractTask task = start("[11, 12]");

        Map<String, Object> data = (Map<String, Object>) task.getCustomData().get("data");
        assertEquals(0, data.get("sucesscount"));
        assertEquals(2, data.get("failcount"));
        List<Map<String, String>> failList = (List<Map<String, String>>) data.get("failList");
        // Object 12, marked with startstatus 20, is reported as not found in the in-evaluation
        // list, while object 11 (P001), which has an unexecuted batch row, gets the message that
        // the flow is still starting and to try again later.
        assertEquals("“绩效评估-评估中”列表中找不到该数据，请检查后重新执行。", failList.get(0).get("detail"));
        assertEquals("P001", failList.get(1).get("dealernum"));
        assertEquals("绩效评估流程正在启动，请稍后再试 。", failList.get(1).get("detail"));
        // Only the pre-loaded batch 900 remains, no process is created and object 11 stays at node
        // 1.
        assertEquals(1, DataStore.get().count("pbs_batchstarteval", null));
        assertEquals(0, DataStore.get().count("pbs_flowruproc", null));
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj").getLong("assessnode.id"));
    }

    @Test
    public void theStartEvaluateBatchSizeSplitsTheStartMessages() throws Exception {
        // A batch data config numbered START_EVALUATE with num 1 caps each start batch at one
        // object.
        load("{\"pbs_batchdataconfig\": [{\"id\": 950, \"number\": \"START_EVALUATE\", \"num\": 1}]}");
        DynamicObject twelve = BusinessDataServiceHelper.loadSingle(12L, "epa_actevalobj");
        // Setting nodestatus 30 makes object 12 eligible too, so both objects are started.
        twelve.set("nodestatus", "30");
        DataStore.get().save(new DynamicObject[] {twelve});

        start("[11, 12]");

        DynamicObject[] batches = DataStore.get().load("pbs_batchstarteval", null, null, -1);
        // Two objects with a cap of one give two batches of one entry each; the second batch's row
        // ends at entrytaskstatus 20 instead of the 10 of an unexecuted row, and object 12's
        // process reaches procstatus 20.
        assertEquals(2, batches.length);
        assertEquals(1, batches[0].getDynamicObjectCollection("entryentity").size());
        assertEquals("20", batches[1].getDynamicObjectCollection("entryentity").get(0).getString("entrytaskstatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(12L, "epa_actevalobj").getString("evalflowins.procstatus"));
    }
}
