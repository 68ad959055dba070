/*
 * Tests the evaluation-adjustment service on the evaluation-flow data that TaskHost loads, mainly
 * with task 803 on process 800 and evaluated object 11. The first test drives the service in its
 * working order: check the task, process it, save an adjustment record, submit it, then copy the
 * result onto the object. The second test imports per-node adjustment values and checks how they
 * chain from one node to the next. The third test checks the refusal messages.
 */
package kd.opmc.epa.business.application.service.evaladjustment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;
import standin.TaskHost;

public class ActEvalObjAdjApplicationServiceTest {
    private final ActEvalObjAdjApplicationService service = new ActEvalObjAdjApplicationService();

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(ActEvalObjAdjApplicationServiceTest.class.getResource("/data/evaluation-flow.json").toURI()));
    }

    /**
     * Returns the one adjustment record of a task; indexing [0] makes a missing record throw
     * instead of yielding null.
     */
    private static DynamicObject adjustRecord(long taskId) {
        return DataStore.get().load("epa_objadjrecord", new QFilter[] {new QFilter("flowrutask", "=", taskId)}, null, -1)[0];
    }

    @Test
    public void theAdjustedTotalIsRecordedSubmittedAndCopiedOntoTheObject() throws Exception {
        load();
        assertTrue(service.checkTaskInfo(803L).getKey());
        service.processTask(Collections.singletonList(803L));
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epa_objadjrecord");
        row.set("flowrutask", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask"));
        row.set("actevalobj", BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj"));
        row.set("batcs", new BigDecimal("80"));
        row.set("atv", new BigDecimal("5.456"));
        // The total is built by hand as base plus adjustment, 80 + 5.456 = 85.456, and the same
        // value goes to calculateLevel for atcl.
        row.set("atcs", new BigDecimal("85.456"));
        row.set("atcl", service.calculateLevel(200L, new BigDecimal("85.456")));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);

        service.saveEvalAdjRecord(rows);
        assertTrue(service.submitTask(Collections.singletonList(803L)).get(803L));
        service.updateActEvalObjInfo(Collections.singletonList(803L));

        DynamicObject record = adjustRecord(803L);
        assertEquals(80, record.getBigDecimal("batcs").intValue());
        // The row only set the task and the object, so the process id 800 on the saved record
        // comes from task 803.
        assertEquals(800L, record.getLong("flowruproc.id"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(803L, "pbs_flowrutask").getString("taskstatus"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        assertEquals(0, new BigDecimal("85.456").compareTo(obj.getBigDecimal("atcs")));
        // compareTo ignores scale, unlike BigDecimal.equals; fsop holds the total at two places,
        // so 85.456 becomes 85.46, while atcs keeps all three.
        assertEquals(0, new BigDecimal("85.46").compareTo(obj.getBigDecimal("fsop")));
        assertEquals("2", obj.getString("flop"));
        assertEquals("sop", obj.getString("fsopsource"));
    }

    @Test
    public void importedAdjustmentsAreChainedNodeByNodeAndKeptInTheScoreRange() throws Exception {
        load();
        // Object 11 gets two imported records: 20 on task 813 and 5 on task 803. The list below
        // names 813 first, yet 803 is applied first, so the order comes from the nodes and not
        // from the list.
        DataStore.get().loadJson("{\"epa_objadjrecord\": ["
                + "{\"id\": 921, \"actevalobj\": 11, \"flowrutask\": 813, \"atv\": 20},"
                + "{\"id\": 922, \"actevalobj\": 11, \"flowrutask\": 803, \"atv\": 5}]}");
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        obj.set("atcs", new BigDecimal("88"));
        DataStore.get().save(new DynamicObject[] {obj});

        service.adjActEvalObjScoreByImportInd(Arrays.asList(813L, 803L));

        assertEquals(88, adjustRecord(803L).getBigDecimal("batcs").intValue());
        assertEquals(93, adjustRecord(803L).getBigDecimal("atcs").intValue());
        assertEquals("1", adjustRecord(803L).getString("atcl"));
        assertEquals(93, adjustRecord(813L).getBigDecimal("batcs").intValue());
        // Trace from the object's 88: task 803 adds 5 to reach 93, which is level '1'; task 813
        // starts from that 93 and adds 20 to reach 113, which is cut to the upper limit of 100.
        assertEquals(100, adjustRecord(813L).getBigDecimal("atcs").intValue());
        obj = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        // The object takes the last node's total, so fsop is 100 at level '1'.
        assertEquals(100, obj.getBigDecimal("fsop").intValue());
        assertEquals("1", obj.getString("flop"));
    }

    @Test
    public void invalidTasksAreRefused() throws Exception {
        load();

        assertEquals("任务已失效。", service.checkTaskInfo(863L).getValue());
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(800L, "pbs_flowruproc");
        proc.set("procstatus", "60");
        DataStore.get().save(new DynamicObject[] {proc});
        // Putting process 800 into status '60' turns the otherwise valid task 803 into the longer
        // 'operation failed, task invalid' refusal.
        assertEquals("操作失败，该任务已失效。", service.checkTaskInfo(803L).getValue());
        try {
            service.updateActEvalObjInfo(Collections.emptyList());
            fail("an empty task list was accepted");
        } catch (IndexOutOfBoundsException expected) {
            // the first task names the activity
        }
    }
}
