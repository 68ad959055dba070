/*
 * Runs the unified-distribution task through TaskHost on the start-formulate data set and checks
 * how each object is distributed or rejected. Objects go in through evalObjectIds and
 * already-checked ones through verifyEvalObjIds, with nodeindex set to 1. Tests call records to
 * assert that activity rows exist before they rely on the task's other saves. Failure messages
 * come back as one text in item2 of the result's "data" tuple.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class UnifiedDistTaskTest {

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(UnifiedDistTaskTest.class.getResource("/data/start-formulate.json").toURI()));
    }

    private static Map<String, Object> run(String ids, String verifyIds) throws Exception {
        // nodeindex is marked "@int", while the two id lists are spliced in as plain JSON arrays.
        return TaskHost.run(UnifiedDistTask.class.getName(), TaskHost.params("{\"evalObjectIds\": [" + ids
                + "], \"verifyEvalObjIds\": [" + verifyIds + "], \"nodeindex\": {\"@int\": 1}}")).getCustomData();
    }

    /** The saves run on the task's pool thread, the activity records last; the host waits for them. */
    private static DynamicObject[] records(long objId) {
        // Fails the test when an object has no activity record, which is how the tests confirm
        // that an object was distributed.
        DynamicObject[] records = BusinessDataServiceHelper.load("epa_actobjrecord", "actevalobj,nodestatus",
                new QFilter[] {new QFilter("actevalobj", "=", objId)}, null);
        assertTrue("no activity record for " + objId, records.length > 0);
        return records;
    }

    private static DynamicObject[] rows(String entity, long objId) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("actevalobj", "=", objId)}, null);
    }

    @SuppressWarnings("unchecked")
    private static String failures(Map<String, Object> result) {
        // The failure text is shared by all rejected objects, so tests search it with contains.
        return ((Tuple<String, String>) result.get("data")).item2;
    }

    @Test
    public void passingObjectGoesToFormulatedWithNewEvaluationProcess() throws Exception {
        load();

        // None of the three objects is pre-verified: 1001 passes, 1002 fails the weight total and
        // 1003 is missing from the to-formulate list.
        Map<String, Object> result = run("1001, 1002, 1003", "");

        // issuccess is "1" even though two of the three objects fail.
        assertEquals("1", result.get("issuccess"));
        assertEquals("unifieddist", result.get("opKey"));
        assertTrue(failures(result).contains("Wang（P002）：表单中所有指标“权重”之和须等于100%。"));
        assertTrue(failures(result).contains("Zhao（P003）：“指标制定>待制定”列表找不到该数据"));
        DynamicObject[] records = records(1001L);
        assertEquals("30", records[0].getString("nodestatus"));

        // The passing object leaves formulation: its formulate flow is cleared, evaluation flow
        // 510 is set, and a new evaluation process replaces 604, which is deleted.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj");
        assertEquals("30", obj.getString("nodestatus"));
        assertEquals("20", obj.getString("assessstaus"));
        assertNull(obj.getDynamicObject("formulateflow"));
        assertEquals(510L, obj.getLong("evalflow.id"));
        long procId = obj.getLong("evalflowins.id");
        assertNotEquals(604L, procId);
        DynamicObject proc = BusinessDataServiceHelper.loadSingle(procId, "pbs_flowruproc");
        assertEquals("2", proc.getString("workflowtype"));
        assertEquals("10", proc.getString("procstatus"));
        assertNull(BusinessDataServiceHelper.loadSingle(604L, "pbs_flowruproc"));
        // For the object, one cross-indicator row (7011) and one imported-score indicator (7012)
        // are created.
        DynamicObject[] cross = BusinessDataServiceHelper.load("epa_actevalobjind", "indicator",
                new QFilter[] {new QFilter("actevalobj", "=", 1001L)}, null);
        assertEquals(1, cross.length);
        assertEquals(7011L, cross[0].getLong("indicator"));
        DynamicObject[] imported = BusinessDataServiceHelper.load("epa_objimportscoreind", "indicator",
                new QFilter[] {new QFilter("actevalobj", "=", 1001L)}, null);
        assertEquals(1, imported.length);
        assertEquals(7012L, imported[0].getLong("indicator.id"));

        // The rejected object 1002 stays as it was, with no evaluation flow and no activity
        // record.
        assertEquals("10", BusinessDataServiceHelper.loadSingle(1002L, "epa_actevalobj").getString("nodestatus"));
        assertNull(BusinessDataServiceHelper.loadSingle(1002L, "epa_actevalobj").getDynamicObject("evalflow"));
        assertEquals(0, rows("epa_actobjrecord", 1002L).length);
    }

    @Test
    public void alreadyDistributedObjectIsRejected() throws Exception {
        load();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1002L, "epa_actevalobj");
        // Start status "20" marks 1002 as already distributed, so it is rejected while 1001 still
        // goes through.
        obj.set("startstatus", "20");
        SaveServiceHelper.save(new DynamicObject[] {obj});

        Map<String, Object> result = run("1001, 1002", "");

        records(1001L);
        assertTrue(failures(result).contains("Wang（P002）：“统一派发”已完成。"));
    }

    @Test
    public void objectsVerifiedBeforeSkipTheWeightChecks() throws Exception {
        load();

        // Object 1002 is listed as verified, so the weight check that rejected it before is
        // skipped. Both objects then get activity records, though issuccess reads "0".
        Map<String, Object> result = run("1001, 1002", "1002");

        assertEquals("0", result.get("issuccess"));
        records(1002L);
        records(1001L);
        assertEquals("30", BusinessDataServiceHelper.loadSingle(1002L, "epa_actevalobj").getString("nodestatus"));
    }

    @Test
    public void failedPoolWorkFailsTheTaskAndReleasesTheObjects() throws Exception {
        load();
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(800L, "epa_normalconf");
        // Clearing the custom area name of normal config 800 makes the pool work throw.
        conf.set("areacustname", null);
        SaveServiceHelper.save(new DynamicObject[] {conf});

        try {
            run("1001", "");
            // This line is reached only if run returns normally.
            fail("the task reported success");
        } catch (KDBizException expected) {
            // After the failure, the object's start status is back at "10".
            assertEquals("10", BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj").getString("startstatus"));
        }
    }
}
