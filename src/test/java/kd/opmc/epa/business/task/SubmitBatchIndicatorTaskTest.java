/*
 * Runs the batch indicator-submit task through TaskHost on the indicator-formulate-flow data set,
 * with one object (1000) and one task (640). Some tests change PARAMS by plain string replacement,
 * to turn validation off or to empty the task list. Others change the data first, with a broken
 * weight split or a lock held by another user. Each test checks the counts and whether task 640
 * left status "20".
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class SubmitBatchIndicatorTaskTest {

    /**
     * Task 640 belongs to object 1000, no object is pre-verified and no indicator field is
     * required. doValidate holds the only quoted "true", which the no-validation test relies on
     * when it replaces that text.
     */
    private static final String PARAMS = "{\"evaluationObjectIds\": {\"@base64\": [1000]},"
            + " \"taskIds\": {\"@base64\": [640]}, \"verifyEvalObjIds\": {\"@base64\": []},"
            + " \"taskMap\": {\"@base64\": {\"@longKeys\": {\"640\": 1000}}},"
            + " \"indicatorMustInputMap\": {\"@base64\": {}}, \"doValidate\": \"true\"}";

    private static Map<String, Object> run() throws Exception {
        return TaskHost.run(SubmitBatchIndicatorTask.class.getName(), TaskHost.params(PARAMS)).getCustomData();
    }

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(SubmitBatchIndicatorTaskTest.class.getResource("/data/indicator-formulate-flow.json").toURI()));
    }

    @Test
    public void validTaskIsSubmittedAndObjectTotalsRecomputed() throws Exception {
        load();

        Map<String, Object> result = run();

        // A passing run moves task 640 to "40" and its process 600 to "30", then recomputes the
        // object's weight to 1.00 and its score to "100/100".
        assertEquals(1, result.get("success"));
        assertEquals(0, result.get("fail"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(640L, "pbs_flowrutask").getString("taskstatus"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(600L, "pbs_flowruproc").getString("procstatus"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1000L, "epa_actevalobj");
        // compareTo is used instead of equals, so a weight stored at another scale, such as 1 or
        // 1.0000, still matches.
        assertEquals(0, new BigDecimal("1.00").compareTo(obj.getBigDecimal("assweight")));
        assertEquals("100/100", obj.getString("assscore"));
    }

    /** Sets the weight of the first indicator so that the area's indicator weights sum to 90. */
    private static void breakIndicatorWeights() {
        // Loads area instance 700, changes its first entry and saves it back, so the task reads
        // the changed weight.
        DynamicObject areaIns = BusinessDataServiceHelper.loadSingle(700L, "epa_objgenareains");
        areaIns.getDynamicObjectCollection("entryentity").get(0).set("weight", new BigDecimal(50));
        SaveServiceHelper.save(new DynamicObject[] {areaIns});
    }

    @SuppressWarnings("unchecked")
    @Test
    public void indicatorWeightsNotMatchingTheAreaBlockTheSubmit() throws Exception {
        load();
        breakIndicatorWeights();

        Map<String, Object> result = run();

        assertEquals(0, result.get("success"));
        assertEquals(1, result.get("fail"));
        List<String> msgList = (List<String>) result.get("msgList");
        // The whole message list is passed as the assertion message, so a mismatch shows every
        // message.
        assertTrue(msgList.toString(), msgList.get(0).contains("区域“KPI”中的指标“权重”之和须等于区域“权重”"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(640L, "pbs_flowrutask").getString("taskstatus"));
    }

    @Test
    public void withoutValidationTheTaskIsSubmittedAnyway() throws Exception {
        load();
        breakIndicatorWeights();

        // Replacing "true" flips only doValidate, so the same broken weights are submitted.
        Map<String, Object> result = TaskHost.run(SubmitBatchIndicatorTask.class.getName(),
                TaskHost.params(PARAMS.replace("\"true\"", "\"false\""))).getCustomData();

        assertEquals(1, result.get("success"));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(640L, "pbs_flowrutask").getString("taskstatus"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void nodeLockedByAnotherUserIsNotSubmitted() throws Exception {
        load();
        // User 2 takes the modify lock on epa_actevalobj 610 before user 1 runs the task. The
        // require call must succeed, or the test would not be checking a held lock.
        RequestContext.get().setUserId("2");
        assertTrue(DataMutex.create().require("epa_actevalobj", "610", "modify"));
        RequestContext.get().setUserId("1");
        try {
            Map<String, Object> result = run();

            assertEquals(1, result.get("fail"));
            // The message names the user who holds the lock, as taken from the data set.
            assertEquals("Li（P001）：制定人“Zhang”（u002）正在处理该制定对象的制定任务，不支持提交。",
                    ((List<String>) result.get("msgList")).get(0));
            assertEquals("20", BusinessDataServiceHelper.loadSingle(640L, "pbs_flowrutask").getString("taskstatus"));
        } finally {
            // The lock is released in finally, so it is let go even when an assertion fails.
            DataMutex.create().release("epa_actevalobj", "610", "modify");
        }
    }

    @Test
    public void emptyTaskListStopsAfterTheFirstProgress() throws Exception {
        load();

        // Replacing "[640]" empties only taskIds, and taskMap keeps "640" as a key.
        Map<String, Object> result = TaskHost.run(SubmitBatchIndicatorTask.class.getName(),
                TaskHost.params(PARAMS.replace("[640]", "[]"))).getCustomData();

        // No "success" key means the task ended before it counted any result.
        assertFalse(result.containsKey("success"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(640L, "pbs_flowrutask").getString("taskstatus"));
    }
}
