/*
 * Tests how ActivityResultConfirmService starts and ends result confirmation against a test host
 * loaded from JSON. Each test first loads the shared fixture, and some add records with
 * loadDataText before calling the service. startUpHandle and terminalHandle take evaluation-object
 * ids and return a map from each failed id to its message. The tests then read back the evaluation
 * objects, their epa_actobjrecord rows, pbs_message rows and workflow instances to check what
 * changed.
 */
package kd.opmc.epa.business.application.service.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class ActivityResultConfirmServiceTest {

    /**
     * Runs before every test, so each test starts from the same fixture file.
     */
    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-result-confirm.json"));
    }

    private static DynamicObject evalObj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    /**
     * Loads every epa_actobjrecord row that points at the given evaluation object.
     */
    private static DynamicObject[] records(long evalObjId) {
        return DataStore.get().load("epa_actobjrecord", new QFilter[] {new QFilter("actevalobj", "=", evalObjId)}, "id", -1);
    }

    @Test
    public void startMovesObjectsToConfirmingAndMessagesTheEmployee() {
        // Of the three ids, 11 succeeds and 12 and 13 fail with the two messages asserted below.
        Map<Long, String> errors = new ActivityResultConfirmService().startUpHandle(new ArrayList<>(Arrays.asList(11L, 12L, 13L)));

        assertEquals(2, errors.size());
        assertEquals("员工考核评估重算中，请稍后启动确认。", errors.get(12L));
        assertEquals("员工的系统账号已禁用。", errors.get(13L));

        // A started object moves to node 8 with status "20" and index 3, and its confirmation
        // score fields are filled: cfsop 88.5, cflop "A", source "mpsop".
        DynamicObject started = evalObj(11L);
        assertEquals(8L, started.getLong("assessnode.id"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(3, started.getInt("nodeindex"));
        assertEquals(88.5, started.getBigDecimal("cfsop").doubleValue(), 0.001);
        assertEquals("A", started.getString("cflop"));
        assertEquals("mpsop", started.getString("cfsopsource"));
        // Exactly one record is written, carrying the new node and status.
        DynamicObject[] records = records(11L);
        assertEquals(1, records.length);
        assertEquals(8L, records[0].getLong("assessnode.id"));
        assertEquals("20", records[0].getString("nodestatus"));

        // Without a workflow, the employee's user (2001) gets one message tagged as the start of
        // result confirmation.
        DynamicObject[] messages = DataStore.get().load("pbs_message", new QFilter[] {new QFilter("dataid", "=", 11L)}, "id", -1);
        assertEquals(1, messages.length);
        assertEquals(2001L, messages[0].getLong("receiver"));
        assertEquals("结果确认-启动", messages[0].getString("tag"));

        // Failed objects stay on their nodes (4 and 6) and get no record.
        assertEquals(4L, evalObj(12L).getLong("assessnode.id"));
        assertEquals(0, records(12L).length);
        assertEquals(6L, evalObj(13L).getLong("assessnode.id"));
    }

    @Test
    public void startSubmitsTheConfirmationBillWhenItHasAWorkflow() {
        // An enabled process definition for epa_actevalobj_confirm plus a confirmation bill with
        // the same id 11 make the start go through the workflow.
        TaskHost.loadDataText("{\"wf_procdef\": [{\"id\": 900, \"entitynumber\": \"epa_actevalobj_confirm\", \"enable\": true}],"
                + " \"epa_actevalobj_confirm\": [{\"id\": 11}],"
                + " \"epa_passessnode\": [{\"id\": 6}, {\"id\": 8}], \"epa_activity\": [{\"id\": 100}],"
                + " \"epa_actevalobj\": [{\"id\": 11, \"activity\": 100, \"person\": 3002, \"assessnode\": 6,"
                + " \"nodestatus\": \"30\", \"nodeindex\": 2, \"fsop\": 80}]}");

        Map<Long, String> errors = new ActivityResultConfirmService().startUpHandle(new ArrayList<>(Arrays.asList(11L)));

        assertTrue(errors.isEmpty());
        // The process instance is keyed by the object id as a string. It is running, no message is
        // sent, and the object still reaches status "20".
        DynamicObject[] processes = DataStore.get().load("wf_procinst", new QFilter[] {new QFilter("businesskey", "=", "11")}, "id", -1);
        assertEquals(1, processes.length);
        assertEquals("running", processes[0].getString("state"));
        assertEquals(0, DataStore.get().count("pbs_message", new QFilter[0]));
        assertEquals("20", evalObj(11L).getString("nodestatus"));
    }

    @Test
    public void moreThanOneGroupRunsOnThePool() {
        StringBuilder objs = new StringBuilder();
        java.util.List<Long> ids = new ArrayList<>();
        // Builds 450 objects that differ only in id, all on node 6 with status "30", for one
        // person whose user is enabled.
        for (long id = 1; id <= 450; id++) {
            objs.append(id == 1 ? "" : ",").append("{\"id\": ").append(id).append(", \"activity\": 100, \"person\": 3001,"
                    + " \"assessnode\": 6, \"nodestatus\": \"30\", \"nodeindex\": 2, \"fsop\": 80}");
            ids.add(id);
        }
        TaskHost.loadDataText("{\"_context\": {\"userId\": 1001}, \"bos_user\": [{\"id\": 2001, \"enable\": \"1\"}],"
                + " \"hrpi_person\": [{\"id\": 3001, \"user\": 2001}], \"epa_passessnode\": [{\"id\": 6}, {\"id\": 8}],"
                + " \"epa_activity\": [{\"id\": 100}], \"epa_actevalobj\": [" + objs + "]}");

        Map<Long, String> errors = new ActivityResultConfirmService().startUpHandle(ids);

        // errors.toString() is the failure text, so a failing run shows which ids were rejected.
        assertTrue(errors.toString(), errors.isEmpty());
        // Every object moves, and each gets one record and one message.
        assertEquals(450, DataStore.get().count("epa_actevalobj", new QFilter[] {new QFilter("nodestatus", "=", "20")}));
        assertEquals(450, DataStore.get().count("epa_actobjrecord", new QFilter[0]));
        assertEquals(450, DataStore.get().count("pbs_message", new QFilter[0]));
        // The modifier is the context user (1001) set in the loaded data.
        assertEquals(1001L, evalObj(450L).getLong("modifier.id"));
    }

    @Test
    public void endAbandonsTheWorkflowAndConfirmsOrCompletes() {
        // Ends confirmation for 21 and 22. Workflow instance 901 is abandoned.
        Map<Long, String> errors = new ActivityResultConfirmService().terminalHandle(new ArrayList<>(Arrays.asList(21L, 22L)));

        assertTrue(errors.isEmpty());
        assertEquals("abandoned", BusinessDataServiceHelper.loadSingle(901L, "wf_procinst").getString("state"));

        // Object 21, named last in the test, finishes the assessment: assessstaus becomes "30",
        // node and status are cleared, and a completion time is set.
        DynamicObject last = evalObj(21L);
        assertEquals("30", last.getString("assessstaus"));
        assertNull(last.getDynamicObject("assessnode"));
        assertNull(last.get("nodestatus"));
        assertFalse(last.get("completetime") == null);

        // Object 22 is not finished; it moves to node 8 with status "30" and index 2.
        DynamicObject confirmed = evalObj(22L);
        assertEquals(8L, confirmed.getLong("assessnode.id"));
        assertEquals("30", confirmed.getString("nodestatus"));
        assertEquals(2, confirmed.getInt("nodeindex"));

        // Object 21 gets one record with status "30", index 3 and ose 91.
        DynamicObject[] records = records(21L);
        assertEquals(1, records.length);
        assertEquals("30", records[0].getString("nodestatus"));
        assertEquals(3, records[0].getInt("nodeindex"));
        assertEquals(91, records[0].getBigDecimal("ose").intValue());
    }
}
