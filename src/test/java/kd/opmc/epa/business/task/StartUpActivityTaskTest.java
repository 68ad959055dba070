/*
 * Checks StartUpActivityTask, which starts activity 110 by adding evaluation objects for eligible
 * assess objects and pre-creating a flow for each. data and run read the fixture with ordered
 * fields, let a test edit it, load it and run the task with the given parameters;
 * objectsOfActivity returns the activity's evaluation objects ordered by perf file. The cases
 * check the created objects and their areas, which flow is pre-created depending on the time plan,
 * batch handling above twenty objects, and early exits.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

/**
 * Start-up adds the eligible assess objects of activity 110 (groups: 501). Data: assess
 * objects 601 (perf file 701), 602 (702, joined the company in March), 603 (703, left before the
 * period) in group 501 and 604 (704) in group 502; the time plan has the indicator-setting node.
 */
public class StartUpActivityTaskTest {

    private static final String TASK = StartUpActivityTask.class.getName();

    private static JSONObject data() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(
                StartUpActivityTaskTest.class.getResource("/data/startup-activity.json").toURI())), "UTF-8");
        return JSON.parseObject(text, Feature.OrderedField);
    }

    private static AbstractTask run(JSONObject data, String params) throws Exception {
        TaskHost.loadDataText(data.toJSONString());
        return TaskHost.run(TASK, TaskHost.params(params));
    }

    private static DynamicObject[] objectsOfActivity() {
        // Ordering by perffile.id makes objects[0] the object for file 701 and objects[1] the one
        // for 702.
        return BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 110L)}, "perffile.id");
    }

    @Test
    public void addsTheObjectsOfTheActivityGroupsWhoseTenureMeetsThePeriod() throws Exception {
        AbstractTask task = run(data(), "{\"activity_id\": 110}");

        // A full run reports progress 20, 40 and 100; the early exits report only 20, or nothing
        // without an id.
        assertEquals(Arrays.asList(20, 40, 100), task.getProgress());
        DynamicObject[] objects = objectsOfActivity();
        // Only 601 and 602 qualify: 603 left before the period and 604 is in group 502.
        assertEquals(2, objects.length);
        assertEquals(701L, objects[0].getLong("perffile.id"));
        DynamicObject li = objects[1];
        assertEquals(702L, li.getLong("perffile.id"));
        // The new object starts with status 10, group 501, score text 0/100 and assessment year
        // 2024.
        assertEquals("10", li.getString("assessstaus"));
        assertEquals(501L, li.getLong("assgroup.id"));
        assertEquals("0/100", li.getString("assscore"));
        assertEquals(2024, li.getInt("assessyear"));
        // The object covers the part of the period its tenure covers.
        assertEquals("2024-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(li.getDate("startdate")));

        // The first area entry points to an area instance built from area config 901 with score
        // 100.
        DynamicObject area = BusinessDataServiceHelper.loadSingle(
                li.getDynamicObjectCollection("areaentry").get(0).getLong("areains"), "epa_objgenareains");
        assertEquals(901L, area.getLong("areaconf.id"));
        assertEquals(100, area.getBigDecimal("areascore").intValue());

        // The indicator-setting flow is pre-created for each new object.
        DynamicObject process = li.getDynamicObject("formulateflowins");
        // The formulation process uses flow version 280 and its actevalobj points back to the new
        // object.
        assertEquals(280L, process.getLong("flowv"));
        assertEquals(li.getLong("id"), process.getLong("actevalobj"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(110L, "epa_activity").getString("activitystatus"));
    }

    @Test
    public void withoutAnIndicatorNodeTheEvaluationFlowIsPreCreated() throws Exception {
        JSONObject data = data();
        // The first time plan row is the indicator-setting node; with it removed no formulation
        // process is made and each evaluation process uses version 281 instead.
        data.getJSONArray("epa_activity").getJSONObject(0).getJSONArray("timeplanentry").remove(0);
        run(data, "{\"activity_id\": 110}");

        for (DynamicObject object : objectsOfActivity()) {
            assertNull(object.get("formulateflowins"));
            assertEquals(281L, object.getDynamicObject("evalflowins").getLong("flowv"));
        }
    }

    @Test
    public void moreThanTwentyObjectsGetTheirFlowsThroughABatchTask() throws Exception {
        JSONObject data = data();
        // Twenty more perf files 711-730 with assess objects 611-630 in group 501 and a 2024Y
        // cycle give 22 eligible objects together with 701 and 702.
        for (int i = 0; i < 20; i++) {
            data.getJSONArray("pmd_perffile").add(JSON.parseObject("{\"id\": " + (711 + i)
                    + ", \"person\": 801, \"archivesstatus\": \"1\", \"startdate\": \"2020-01-01\", \"enddate\": \"2099-12-31\"}"));
            data.getJSONArray("epa_assessobject").add(JSON.parseObject("{\"id\": " + (611 + i) + ", \"scheme\": 200, \"perfile\": "
                    + (711 + i) + ", \"person\": 801, \"assgroup\": 501, \"startcycle\": \"2024Y\", \"endcycle\": \"2024Y\"}"));
        }
        run(data, "{\"activity_id\": 110}");

        DynamicObject[] objects = objectsOfActivity();
        assertEquals(22, objects.length);
        // Going past twenty objects creates exactly one pbs_batchstarteval record, yet every
        // object still gets its own formulation process: 22 distinct process ids.
        assertEquals(1, BusinessDataServiceHelper.load("pbs_batchstarteval", "id", null, null).length);
        Set<Long> processes = new TreeSet<>();
        for (DynamicObject object : objects) {
            assertEquals(280L, object.getDynamicObject("formulateflowins").getLong("flowv"));
            processes.add(object.getLong("formulateflowins.id"));
        }
        assertEquals(22, processes.size());
    }

    @Test
    public void stopsEarlyWithoutAnIdOrWithoutEligibleObjects() throws Exception {
        // Without activity_id the task returns before reporting any progress.
        assertEquals(Collections.emptyList(), run(data(), "{}").getProgress());

        JSONObject data = data();
        // An empty period leaves no eligible object: progress stops at 20, nothing is added and
        // the activity stays at status 10.
        data.getJSONArray("epa_activity").getJSONObject(0).put("period", "");
        AbstractTask task = run(data, "{\"activity_id\": 110}");

        assertEquals(Collections.singletonList(20), task.getProgress());
        assertEquals(0, objectsOfActivity().length);
        assertTrue("10".equals(BusinessDataServiceHelper.loadSingle(110L, "epa_activity").getString("activitystatus")));
    }
}
