/*
 * Drives RollbackBatchIndicatorTask through TaskHost with one task id and evaluation object 1000,
 * and reads the custom data map it returns: success and fail counts plus a msgList of per-object
 * messages. The first test rolls back an audit task. It checks that the flow process returns to
 * the formulator node, a new formulator task appears, and the object's totals drop the audit-node
 * indicator. The other tests check three failures: an inactive task, a first-node task, and a node
 * locked through DataMutex by another user. Each fails with a message and leaves the flow as it
 * was.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class RollbackBatchIndicatorTaskTest {

    /**
     * Loads the audit-flow data from the classpath before running; tests that edit the data first
     * call loadData themselves and then call run directly.
     */
    private static Map<String, Object> rollback(long taskId) throws Exception {
        TaskHost.loadData(Paths.get(RollbackBatchIndicatorTaskTest.class.getResource("/data/indicator-audit-flow.json").toURI()));
        return run(taskId);
    }

    private static Map<String, Object> run(long taskId) throws Exception {
        // The parameters are JSON text for TaskHost.params. The id lists and objMap carry the
        // @base64 marker, and objMap uses @longKeys with the task id as key and object 1000 as
        // value.
        String params = "{\"evaluationObjectIds\": {\"@base64\": [1000]}, \"taskIds\": {\"@base64\": [" + taskId + "]},"
                + " \"objMap\": {\"@base64\": {\"@longKeys\": {\"" + taskId + "\": 1000}}}, \"reason\": \"redo\"}";
        return TaskHost.run(RollbackBatchIndicatorTask.class.getName(), TaskHost.params(params)).getCustomData();
    }

    @SuppressWarnings("unchecked")
    private static String firstMessage(Map<String, Object> result) {
        // Reads the first entry of msgList, so it must only be called on a result that has at
        // least one message.
        return ((List<String>) result.get("msgList")).get(0);
    }

    @Test
    public void auditTaskGoesBackToTheFormulatorAndTotalsFollowTheNode() throws Exception {
        Map<String, Object> result = rollback(642L);

        assertEquals(1, result.get("success"));
        assertEquals(0, result.get("fail"));
        DynamicObject returned = BusinessDataServiceHelper.loadSingle(642L, "pbs_flowrutask");
        // The rolled-back task moves to status 80 and stores the reason "redo" taken from the
        // parameters.
        assertEquals("80", returned.getString("taskstatus"));
        assertEquals("redo", returned.getString("reason"));
        // Process 600's current node moves from 611 back to 610; the rejected cases assert it is
        // still 611.
        assertEquals(610L, BusinessDataServiceHelper.loadSingle(600L, "pbs_flowruproc").getLong("currentnode.id"));
        // Exactly one task with status 20 for handler 2 on node 610 means a new formulator task
        // was opened, not a duplicate.
        DynamicObject[] formulatorTasks = BusinessDataServiceHelper.load("pbs_flowrutask", "id,taskstatus",
                new QFilter[] {new QFilter("flowrunode", "=", 610L), new QFilter("handler", "=", 2L),
                    new QFilter("taskstatus", "=", "20")}, null);
        assertEquals(1, formulatorTasks.length);
        // back on node 1, the indicator added on the audit node no longer counts
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1000L, "epa_actevalobj");
        // Weight 0.60 and the score text "60/100" count only the indicators still in force on node
        // 610.
        assertEquals(0, new BigDecimal("0.60").compareTo(obj.getBigDecimal("assweight")));
        assertEquals("60/100", obj.getString("assscore"));
    }

    @Test
    public void notActiveTaskIsRejectedBeforeTheWorkflow() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/indicator-audit-flow.json").toURI()));
        DynamicObject task = BusinessDataServiceHelper.loadSingle(642L, "pbs_flowrutask");
        // Status 10 is saved before the run, so the task rejects it without calling the workflow.
        task.set("taskstatus", "10");
        SaveServiceHelper.save(new DynamicObject[] {task});

        Map<String, Object> result = run(642L);

        assertEquals(1, result.get("fail"));
        assertEquals("Li（P001）：任务状态为“未激活”，不支持提交。", firstMessage(result));
        // The process stays on node 611, showing the rejection happened before any flow change.
        assertEquals(611L, BusinessDataServiceHelper.loadSingle(600L, "pbs_flowruproc").getLong("currentnode.id"));
    }

    @Test
    public void workflowRefusalIsReportedPerObject() throws Exception {
        // a task on the first node of the flow has no earlier turn to go back to
        TaskHost.loadData(Paths.get(getClass().getResource("/data/indicator-formulate-flow.json").toURI()));

        // Task 640 is on the formulate flow's first node, so the workflow itself refuses the
        // rollback.
        Map<String, Object> result = run(640L);

        assertEquals(0, result.get("success"));
        assertEquals(1, result.get("fail"));
        // This message has a space before the full-width bracket, unlike the task's own checks, so
        // the expected text must match it exactly.
        assertEquals("Li （P001）：当前任务为流程的第一个处理环节，不支持退回。", firstMessage(result));
    }

    @Test
    public void nodeLockedByAnotherUserIsNotRolledBack() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/indicator-audit-flow.json").toURI()));
        // The lock on data id 611 of epa_actevalobj is taken as user 2, and the context is then
        // switched back to user 1, so the rollback runs as someone other than the lock holder.
        RequestContext.get().setUserId("2");
        assertTrue(DataMutex.create().require("epa_actevalobj", "611", "modify"));
        RequestContext.get().setUserId("1");
        // The lock is released in finally, so a failed assert does not leave it held for later
        // tests.
        try {
            Map<String, Object> result = run(642L);

            assertEquals(1, result.get("fail"));
            // The message names the lock holder by name and user number, both looked up for user
            // 2.
            assertEquals("Li（P001）：制定人“Zhang”（u002）正在处理该制定对象的制定任务，不支持退回。", firstMessage(result));
            // The task keeps status 20 because the lock stops the rollback.
            assertEquals("20", BusinessDataServiceHelper.loadSingle(642L, "pbs_flowrutask").getString("taskstatus"));
        } finally {
            DataMutex.create().release("epa_actevalobj", "611", "modify");
        }
    }

    @Test
    public void nodeLockedByAnUnknownUserIsNotRolledBack() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/indicator-audit-flow.json").toURI()));
        // user 99 has no bos_user record
        RequestContext.get().setUserId("99");
        assertTrue(DataMutex.create().require("epa_actevalobj", "611", "modify"));
        RequestContext.get().setUserId("1");
        try {
            Map<String, Object> result = run(642L);

            assertEquals(1, result.get("fail"));
            assertEquals("Li（P001）：制定人“”（）正在处理该制定对象的制定任务，不支持退回。", firstMessage(result));
            assertEquals("20", BusinessDataServiceHelper.loadSingle(642L, "pbs_flowrutask").getString("taskstatus"));
        } finally {
            DataMutex.create().release("epa_actevalobj", "611", "modify");
        }
    }
}
