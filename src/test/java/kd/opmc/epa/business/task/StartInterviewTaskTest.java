/*
 * Checks StartInterviewTask, which starts the interview flow of interview objects and copies the
 * final evaluation result onto them. Before each test the g9-interview.json fixture is reloaded;
 * run passes the ids under inteObjs and returns the task's custom data, and interObj reloads an
 * object for checking. The cases are a full start, mixed rejections with their messages, empty
 * input, an all-failed report, launcher handling and a flow start that fails after validation.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class StartInterviewTaskTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-interview.json"));
    }

    private static Map<String, Object> run(String interObjIds) throws Exception {
        // Ids are spliced into an array literal wrapped in @base64 and @array, so run("") sends an
        // empty array.
        return TaskHost.run(StartInterviewTask.class.getName(),
                TaskHost.params("{\"inteObjs\": {\"@base64\": {\"@array\": [" + interObjIds + "]}}}")).getCustomData();
    }

    private static DynamicObject interObj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_interobj");
    }

    @Test
    public void startsTheFlowAndCopiesTheFinalResult() throws Exception {
        Map<String, Object> result = run("801");

        // issuccess is "0" when every object starts; 801 then has status 20, a start time,
        // launcher 1001, score 88 and grade A copied over, and its type 3 process is at 20.
        assertEquals("0", result.get("issuccess"));
        DynamicObject started = interObj(801L);
        assertEquals("20", started.getString("interstatus"));
        assertTrue(started.get("starttime") != null);
        assertEquals(1001L, started.getLong("launcher.id"));
        assertEquals(88, started.getBigDecimal("fsop").intValue());
        assertEquals("A", started.getString("flop"));
        DynamicObject proc = started.getDynamicObject("interflowins");
        assertTrue(proc != null);
        assertEquals("3", proc.getString("workflowtype"));
        assertEquals("20", proc.getString("procstatus"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void objectsNotWaitingWithoutFlowOrHandlersAreRejected() throws Exception {
        // Of four objects only 801 starts: the messages include two for person P002 (no longer
        // waiting, and no interview flow) and one for a role without a handler in P003's flow,
        // that last one written without the full-width brackets and colon.
        Map<String, Object> result = run("801, 802, 803, 804");

        assertEquals("1", result.get("issuccess"));
        assertEquals("共4条数据，启动成功1条，失败3条", ((Tuple<String, String>) result.get("data")).item1);
        List<String> messages = (List<String>) result.get("msgList");
        assertTrue(messages.contains("李四（P002）：已不在“待面谈”，请检查后再执行。"));
        assertTrue(messages.contains("李四（P002）：面谈流程为空，不能启动，请设置面谈流程。"));
        assertTrue(messages.toString(), messages.contains("王五P003节点“上级面谈”的角色“直接上级”未设置处理人。"));
        // 803 and 804 stay at 10 with no start time, so the rejected objects are left untouched
        // while 801 still starts.
        assertEquals("10", interObj(803L).getString("interstatus"));
        assertEquals("10", interObj(804L).getString("interstatus"));
        assertNull(interObj(803L).get("starttime"));
        assertEquals("20", interObj(801L).getString("interstatus"));
    }

    @Test
    public void noObjectsGiveNoFeedback() throws Exception {
        // An empty id array returns an empty map and leaves 801 waiting at 10.
        assertTrue(run("").isEmpty());
        assertEquals("10", interObj(801L).getString("interstatus"));
    }

    @Test
    public void noneStartableGivesAnErrorReport() throws Exception {
        Map<String, Object> result = run("802");

        // With its only object rejected the run returns issuccess "2" and a download link for the
        // error report.
        assertEquals("2", result.get("issuccess"));
        assertTrue(result.get("downloadurl") != null);
    }

    @Test
    public void rejectedObjectsKeepTheirLauncher() throws Exception {
        run("801, 802");

        // 801 receives launcher 1001 when it starts; the rejected 802 keeps a null launcher.
        assertEquals(1001L, interObj(801L).getLong("launcher.id"));
        assertNull(interObj(802L).get("launcher"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFailedFlowStartCountsThePassedObjectsAsFailed() throws Exception {
        // Without an evaluation object the final result cannot be copied after the flow data are built.
        DynamicObject obj = interObj(801L);
        obj.set("evalobj", null);
        SaveServiceHelper.save(new DynamicObject[] {obj});

        Map<String, Object> result = run("801");

        // The started object is counted as failed (issuccess "2"), the workflow call message is
        // reported and 801 stays at 10, so no partial start is kept.
        assertEquals("2", result.get("issuccess"));
        assertTrue(((List<String>) result.get("msgList")).contains("调用绩效工作流失败，请联系管理员或稍后再试。"));
        assertEquals("10", interObj(801L).getString("interstatus"));
    }
}
