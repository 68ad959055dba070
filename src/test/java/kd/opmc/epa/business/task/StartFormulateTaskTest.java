/*
 * Checks StartFormulateTask, which validates the evaluation objects of an activity and starts
 * their indicator formulation flow. Each test loads the start-formulate.json fixture, optionally
 * patches records through set and setWeights, then passes object ids, an activity id and node
 * index 1. It reads back a custom data map holding issuccess, opKey, a Tuple with the count
 * summary in item1 and the joined failure lines in item2, and a downloadurl when nothing started.
 * The cases cover mixed results, a missing pre-instantiated flow, the weight rule without a
 * formulate node, an all-failed run, a start that throws and empty input.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class StartFormulateTaskTest {

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(StartFormulateTaskTest.class.getResource("/data/start-formulate.json").toURI()));
    }

    /**
     * ids is spliced inside brackets, so "1001, 1002" becomes [1001, 1002]; the custom data of the
     * finished task is returned directly.
     */
    private static Map<String, Object> run(String ids, long activityId) throws Exception {
        return TaskHost.run(StartFormulateTask.class.getName(), TaskHost.params(
                "{\"evalObjectIds\": [" + ids + "], \"activityId\": " + activityId + ", \"nodeindex\": {\"@int\": 1}}"))
                .getCustomData();
    }

    @Test
    public void passingObjectStartsItsFormulationFlowAndOthersAreReported() throws Exception {
        load();

        Map<String, Object> result = run("1001, 1002, 1003", 100L);

        // issuccess is "1" for this mixed result; the all-failed test expects "2".
        assertEquals("1", result.get("issuccess"));
        assertEquals("startprocess", result.get("opKey"));
        @SuppressWarnings("unchecked")
        Tuple<String, String> data = (Tuple<String, String>) result.get("data");
        // Of 3 objects, 1001 starts, 1002 fails the area weight sum check and 1003 cannot be found
        // in the to-be-formulated list.
        assertEquals("数据总条数：3，启动成功：1，失败：2。", data.item1);
        assertTrue(data.item2, data.item2.contains("Wang（P002）：区域“权重”之和须等于100%。"));
        assertTrue(data.item2, data.item2.contains("Zhao（P003）：“指标制定>待制定”列表找不到该数据"));

        DynamicObject started = BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj");
        // After the start 1001 has assessment and node status 20, node 1, indlauncher 1 and
        // startstatus back at 10; its pre-created process 601 and task 641 move to 20, and one
        // record with nodestatus 20 is written.
        assertEquals("20", started.getString("assessstaus"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(1L, started.getLong("assessnode.id"));
        assertEquals(1L, started.getLong("indlauncher"));
        assertEquals("10", started.getString("startstatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(601L, "pbs_flowruproc").getString("procstatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(641L, "pbs_flowrutask").getString("taskstatus"));
        DynamicObject[] records = BusinessDataServiceHelper.load("epa_actobjrecord", "actevalobj,nodestatus",
                new QFilter[] {new QFilter("actevalobj", "=", 1001L)}, null);
        assertEquals(1, records.length);
        assertEquals("20", records[0].getString("nodestatus"));

        // The rejected object and its process 602 keep status 10, so a failed validation starts
        // nothing for that object.
        DynamicObject rejected = BusinessDataServiceHelper.loadSingle(1002L, "epa_actevalobj");
        assertEquals("10", rejected.getString("assessstaus"));
        assertEquals("10", rejected.getString("startstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(602L, "pbs_flowruproc").getString("procstatus"));
    }

    @Test
    public void objectWithoutPreInstantiatedFlowIsRejected() throws Exception {
        load();
        set(1002L, "epa_actevalobj", "formulateflowins", null);
        // Weights 50 + 50 = 100 let the area check pass, leaving the cleared formulateflowins as
        // the only reason for 1002 to fail.
        setWeights(702L, 50, 50);

        Map<String, Object> result = run("1001, 1002", 102L);

        assertEquals("1", result.get("issuccess"));
        assertTrue(failures(result).contains("Wang（P002）：正在预实例化指标制定流程，请稍后。"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(1002L, "epa_actevalobj").getString("assessstaus"));
    }

    @Test
    public void withoutFormulateNodeIndicatorWeightsMustReachHundred() throws Exception {
        load();
        set(620L, "pbs_flowdefnode", "nodetype", 1020L);
        // After node 620's type is changed to 1020 the flow is treated as having no formulate
        // node; weights 50 + 40 = 90 then break the rule that all indicator weights of the form
        // must sum to 100%, while 1001 still starts.
        setWeights(702L, 50, 40);

        Map<String, Object> result = run("1001, 1002", 103L);

        assertTrue(failures(result).contains(
                "Wang（P002）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“权重”之和须等于100%。"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj").getString("assessstaus"));
    }

    @Test
    public void nothingPassingReportsAllFailedWithoutStart() throws Exception {
        load();

        // Neither object can start (1002 fails the weights, 1003 is not listed), so issuccess is
        // "2", a download link is set, and 1002's startstatus and process 602 stay at 10.
        Map<String, Object> result = run("1002, 1003", 104L);

        assertEquals("2", result.get("issuccess"));
        assertEquals("数据总条数：2，启动成功：0，失败：2。", ((Tuple<?, ?>) result.get("data")).item1);
        assertTrue(failures(result).contains("Wang（P002）：区域“权重”之和须等于100%。"));
        assertNotNull(result.get("downloadurl"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(1002L, "epa_actevalobj").getString("startstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(602L, "pbs_flowruproc").getString("procstatus"));
    }

    @Test
    public void failedStartReleasesStartingMark() throws Exception {
        load();

        // Omitting nodeindex makes the run throw NullPointerException; the check after the catch
        // expects startstatus 10, so the starting mark must be cleared on that failure path.
        try {
            TaskHost.run(StartFormulateTask.class.getName(),
                    TaskHost.params("{\"evalObjectIds\": [1001], \"activityId\": 105}"));
            fail("missing nodeindex must fail the start");
        } catch (NullPointerException expected) {
            // the start stops after the objects were marked as starting
        }

        assertEquals("10", BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj").getString("startstatus"));
    }

    @Test
    public void emptyIdsReturnWithoutFeedback() throws Exception {
        load();

        // An empty id list returns an empty custom data map even though nodeindex is present.
        Map<String, Object> result = TaskHost.run(StartFormulateTask.class.getName(),
                TaskHost.params("{\"evalObjectIds\": [], \"nodeindex\": {\"@int\": 1}}")).getCustomData();

        assertTrue(result.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static String failures(Map<String, Object> result) {
        return ((Tuple<String, String>) result.get("data")).item2;
    }

    /**
     * Loads one record by id, sets one field and saves it, so a test can patch fixture data
     * between load and run.
     */
    private static void set(long id, String entity, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Overwrites the weight of the first two entry rows of an area instance; the area must have at
     * least two rows or get(1) throws.
     */
    private static void setWeights(long areaInsId, int first, int second) {
        DynamicObject area = BusinessDataServiceHelper.loadSingle(areaInsId, "epa_objgenareains");
        area.getDynamicObjectCollection("entryentity").get(0).set("weight", first);
        area.getDynamicObjectCollection("entryentity").get(1).set("weight", second);
        SaveServiceHelper.save(new DynamicObject[] {area});
    }
}
