/*
 * Runs AddInterObjTask for interview activity 701 over g9-interview.json and reads the result from
 * the task's custom data. "issuccess" is "0" when every object is added, "1" when some are
 * rejected, with a count title and error text, and "2" when all are, with a download link. Added
 * interview objects carry status, flow, three area rows and a pre-created process. Each added
 * object also yields one action instance and one signature instance.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.TaskHost;

public class AddInterObjTaskTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-interview.json"));
    }

    /**
     * Builds the params JSON from a comma-separated list of evaluation object ids, always for
     * activity 701.
     */
    private static Map<String, Object> run(String evalObjIds) throws Exception {
        return TaskHost.run(AddInterObjTask.class.getName(),
                TaskHost.params("{\"evalobjlist\": [" + evalObjIds + "], \"activity\": 701}")).getCustomData();
    }

    @Test
    public void addsInterviewObjectsWithAreasAndPreCreatedFlow() throws Exception {
        Map<String, Object> result = run("11, 12");

        assertEquals("0", result.get("issuccess"));
        // Loads all interview objects of activity 701, ordered by id.
        DynamicObject[] interObjs = DataStore.get().load("epa_interobj", new QFilter[] {new QFilter("interact", "=", 701L)}, "id", -1);
        assertEquals(2, interObjs.length);
        for (DynamicObject interObj : interObjs) {
            assertEquals("10", interObj.getString("interstatus"));
            assertEquals(730L, interObj.getLong("interflow.id"));
            assertEquals(3, interObj.getDynamicObjectCollection("areaentity").size());
            DynamicObject proc = interObj.getDynamicObject("interflowins");
            assertTrue(proc != null);
            assertEquals("3", proc.getString("workflowtype"));
        }
        // An empty filter array counts every record: 2, one per added interview object.
        assertEquals(2, DataStore.get().count("epa_actins", new QFilter[0]));
        assertEquals(2, DataStore.get().count("epa_signatureins", new QFilter[0]));
    }

    @Test
    public void exitedAndDuplicateObjectsAreNotAdded() throws Exception {
        // Adding 11 first makes it a duplicate in the next run, alongside 13, which has exited the
        // linked assess activity.
        run("11");
        Map<String, Object> result = run("11, 12, 13");

        assertEquals("1", result.get("issuccess"));
        // The title reads total 3, added 1, failed 2: only 12 is added.
        assertEquals("总数：3，添加成功：1，添加失败：2。", result.get("title"));
        String errors = (String) result.get("errinfo");
        assertTrue(errors, errors.contains("王五（P003）：已退出关联考核活动 “2024年度考核”，无法添加至面谈活动。"));
        assertTrue(errors, errors.contains("张三（P001）：已参与当前面谈活动，不支持重复添加。"));
        assertEquals(2, DataStore.get().count("epa_interobj", new QFilter[] {new QFilter("interact", "=", 701L)}));
    }

    @Test
    public void allRejectedGivesAnErrorReport() throws Exception {
        Map<String, Object> result = run("13");

        assertEquals("2", result.get("issuccess"));
        // With nothing added, the errors go to a downloadable report rather than inline text.
        assertTrue(result.get("downloadurl") != null);
        assertEquals(0, DataStore.get().count("epa_interobj", new QFilter[] {new QFilter("interact", "=", 701L)}));
    }
}
