/*
 * Checks StartUpActivityAddActObjectTask, which adds evaluation objects for activity 110 from the
 * assess objects of its groups. data reads startup-activity.json with field order kept so tests
 * can edit arrays by index, run loads the edited JSON and runs the task for activity 110, and
 * joinedPerfFiles collects the perf files of the activity's evaluation objects. Results are read
 * from the sucess count, the progress values, the customRegion cache entry and the activity
 * status.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;
import standin.TaskHost;

/**
 * Auto add in parallel batches, on the start-up data (activity 110 with group 501; assess
 * objects 601-603 of perf files 701-703 in group 501, 604 of 704 in group 502).
 */
public class StartUpActivityAddActObjectTaskTest {

    private static final String TASK = StartUpActivityAddActObjectTask.class.getName();

    private static JSONObject data() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(
                StartUpActivityAddActObjectTaskTest.class.getResource("/data/startup-activity.json").toURI())), "UTF-8");
        // Feature.OrderedField keeps keys in file order, so edits by index and the later
        // toJSONString keep the fixture's layout.
        return JSON.parseObject(text, Feature.OrderedField);
    }

    private static AbstractTask run(JSONObject data) throws Exception {
        TaskHost.loadDataText(data.toJSONString());
        return TaskHost.run(TASK, TaskHost.params("{\"activity_id\": 110}"));
    }

    /**
     * A TreeSet makes the comparison with the expected ids independent of load order.
     */
    private static Set<Long> joinedPerfFiles() {
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject object : BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 110L)}, null)) {
            ids.add(object.getLong("perffile.id"));
        }
        return ids;
    }

    @Test
    public void addsTheObjectsOfTheActivityGroupsAndReportsTheJoinedCount() throws Exception {
        AbstractTask task = run(data());

        // Only files 701-703 belong to group 501; 704 is in group 502 and is not added.
        assertEquals(new TreeSet<>(Arrays.asList(701L, 702L, 703L)), joinedPerfFiles());
        assertEquals(3, task.getCustomData().get("sucess"));
        // A successful run reports progress 20 then 89; the failing-batch test stops at 20.
        assertEquals(Arrays.asList(20, 89), task.getProgress());
        // The activity is no longer marked as being filled.
        assertEquals("", CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion")).get("110"));
        // The activity ends at status 20 once its objects are added.
        assertEquals("20", BusinessDataServiceHelper.loadSingle(110L, "epa_activity").getString("activitystatus"));
    }

    @Test
    public void onlyObjectsWhoseCyclesCoverThePeriodAndThatHaveNotJoinedAreAdded() throws Exception {
        // A half-year scheme and a third-quarter activity: the period's cycle is 2024H2.
        JSONObject data = data();
        data.getJSONArray("pbs_timetag").getJSONObject(0).put("name", "H1");
        data.getJSONArray("epa_activity").getJSONObject(0).put("period", "2024Q3");
        JSONArray objects = data.getJSONArray("epa_assessobject");
        // A start of 2024H1 and end of 2024H2 cover the cycle; an end of 2024H1 finishes before
        // it; a start of 2025H1 begins after it; a null start excludes 604 even after it is moved
        // to group 501.
        setCycles(objects.getJSONObject(0), "2024H1", "2024H2");   // covers 2024H2
        setCycles(objects.getJSONObject(1), "2024H1", "2024H1");   // ended before
        setCycles(objects.getJSONObject(2), "2025H1", null);       // starts after
        setCycles(objects.getJSONObject(3), null, null).put("assgroup", 501); // no start cycle
        // Perf file 705 gets a new assess object 605 whose cycles cover the period, but evaluation
        // object 1105 of the activity already uses that file.
        data.getJSONArray("pmd_perffile").add(JSON.parseObject("{\"id\": 705, \"person\": 801, \"archivesstatus\": \"1\"}"));
        objects.add(JSON.parseObject("{\"id\": 605, \"scheme\": 200, \"perfile\": 705, \"person\": 801,"
                + " \"assgroup\": 501, \"startcycle\": \"2024H1\", \"endcycle\": \"2024H2\"}"));
        data.put("epa_actevalobj", JSON.parseArray("[{\"id\": 1105, \"activity\": 110, \"perffile\": 705, \"assessstaus\": \"10\"}]"));

        AbstractTask task = run(data);

        // Of the group's objects only 601 is newly added; file 705 appears through the existing
        // 1105, and sucess reads 2.
        assertEquals(new TreeSet<>(Arrays.asList(701L, 705L)), joinedPerfFiles());
        assertEquals(2, task.getCustomData().get("sucess"));
    }

    @Test
    public void aFailingBatchIsOnlyLoggedAndTheTaskStillReports() throws Exception {
        // Without a performance workflow the batch cannot add its objects.
        JSONObject data = data();
        // The failing batch is only logged: nothing joins, sucess is 0, progress stops at 20 and
        // the customRegion entry for 110 is still cleared.
        data.getJSONArray("epa_activity").getJSONObject(0).remove("perfworkflow");

        AbstractTask task = run(data);

        assertTrue(joinedPerfFiles().isEmpty());
        assertEquals(0, task.getCustomData().get("sucess"));
        assertEquals(Arrays.asList(20), task.getProgress());
        assertEquals("", CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("customRegion")).get("110"));
    }

    /**
     * Returns the same object so a caller can chain another put, as done for object 604.
     */
    private static JSONObject setCycles(JSONObject object, String start, String end) {
        object.put("startcycle", start);
        object.put("endcycle", end);
        return object;
    }
}
