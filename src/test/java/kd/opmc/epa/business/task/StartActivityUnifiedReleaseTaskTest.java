/*
 * Tests StartActivityUnifiedReleaseTask, which starts an activity's joined evaluation objects from
 * activity_id or evaluation_object_ids. It returns a result flag plus a Tuple with a count summary
 * and per-group failure reasons. An object starts only when its group has table indicators summing
 * to the max score. A started object gets node 1, an action record, an area instance copied from
 * its group's indicators and a join entry on its perf file. When nothing starts, the activity
 * stays at 10.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

/**
 * The unified-release start. Data: activity 100 with group 501 (indicators 60+40 = max score
 * 100), group 502 (no assessment table required) and group 503 (indicators 50+40); joined objects
 * 1001 (501), 1002 (502), 1003 (503); 1004 (501) is already in progress.
 */
public class StartActivityUnifiedReleaseTaskTest {

    private static final String TASK = StartActivityUnifiedReleaseTask.class.getName();

    /**
     * Reloads the data on every call, so a test can run twice against fresh data.
     */
    private static Map<String, Object> run(String params) throws Exception {
        TaskHost.loadData(Paths.get(StartActivityUnifiedReleaseTaskTest.class.getResource("/data/start-activity.json").toURI()));
        return TaskHost.run(TASK, TaskHost.params(params)).getCustomData();
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void startsOnlyTheObjectsOfGroupsWhoseIndicatorsAddUpToTheMaxScore() throws Exception {
        Map<String, Object> data = run("{\"activity_id\": 100}");

        assertEquals(true, data.get("result"));
        // The counts are total 3, started 1 and failed 2. Object 1004 is left out of the total
        // because it is already in progress.
        Tuple<?, ?> message = (Tuple<?, ?>) data.get("data");
        assertEquals("总数：3，启动成功：1，失败：2。", message.item1);
        // One line per failed group, prefixed by the group name and joined with a newline. Ops
        // (group 502) has no unified indicators. Tech (group 503) reaches 50+40=90, below the 100
        // maximum.
        assertEquals("Ops: 考核组没有统一设置指标\nTech: 考核组评估表要求设置中指标分值之和没有达到评分分制的基准最高分",
                message.item2);

        DynamicObject started = load(1001L, "epa_actevalobj");
        assertEquals("20", started.getString("assessstaus"));
        assertEquals(1L, started.getLong("assessnode.id"));
        // The started object sits on node 1 with node status 30, not the 20 the self-filling start
        // uses.
        assertEquals("30", started.getString("nodestatus"));
        assertEquals("10", load(1002L, "epa_actevalobj").getString("assessstaus"));
        assertEquals("10", load(1003L, "epa_actevalobj").getString("assessstaus"));

        DynamicObject[] records = BusinessDataServiceHelper.load("epa_actobjrecord", "id", null, null);
        // Only one action record, for 1001, is written, and it copies the object's node status 30.
        assertEquals(1, records.length);
        assertEquals(1001L, records[0].getLong("actevalobj.id"));
        assertEquals("30", records[0].getString("nodestatus"));

        DynamicObject activity = load(100L, "epa_activity");
        assertEquals("20", activity.getString("activitystatus"));
        DynamicObjectCollection groups = activity.getDynamicObjectCollection("assgroupentry");
        // Group 501 moves to 20 while failed group 503 stays at 10; group 502's status is not
        // checked.
        assertEquals("20", groups.get(0).getString("assgroupstatus"));
        assertEquals("10", groups.get(2).getString("assgroupstatus"));

        // The group's indicators are copied into an area instance of the object.
        DynamicObjectCollection areas = started.getDynamicObjectCollection("areaentry");
        assertEquals(1, areas.size());
        DynamicObject area = load(areas.get(0).getLong("areains"), "epa_objgenareains");
        // areafrom keeps source 601 and areaactevalobj links back to object 1001.
        assertEquals(601L, area.getLong("areafrom"));
        assertEquals(1001L, area.getLong("areaactevalobj"));
        DynamicObjectCollection indicators = area.getDynamicObjectCollection("entryentity");
        assertEquals(2, indicators.size());
        // Indicators keep the group's order: "Revenue" first, and the second worth 40 of the
        // 60+40.
        assertEquals("Revenue", indicators.get(0).getString("indctrname"));
        assertEquals(40, indicators.get(1).getBigDecimal("indctrscore").intValue());

        // The perf file records the activity it joined.
        DynamicObjectCollection joined = load(701L, "pmd_perffile").getDynamicObjectCollection("activityentryentity");
        assertEquals(1001L, joined.get(0).getLong("actevalobj.id"));
    }

    @Test
    public void chosenObjectsThatAllFailLeaveTheActivityAsItWas() throws Exception {
        // The ids use the @longArray marker. 1003 fails the sum check and 1004 is already in
        // progress, so the total counts only 1.
        Map<String, Object> data = run("{\"evaluation_object_ids\": {\"@longArray\": [1003, 1004]}}");

        assertEquals(true, data.get("result"));
        assertEquals("总数：1，启动成功：0，失败：1。", ((Tuple<?, ?>) data.get("data")).item1);
        // With nothing started, the activity keeps status 10 even though result is true.
        assertEquals("10", load(100L, "epa_activity").getString("activitystatus"));
        assertEquals("10", load(1003L, "epa_actevalobj").getString("assessstaus"));
    }

    @Test
    public void aNonNumericActivityIdOrUnknownObjectsGiveNoResult() throws Exception {
        Map<String, Object> data = run("{\"activity_id\": \"a100\"}");
        assertFalse((Boolean) data.get("result"));
        // A false result comes with no data Tuple.
        assertNull(data.get("data"));

        // Object 4711 is not in the data, so the run gives no result.
        data = run("{\"evaluation_object_ids\": [4711]}");
        assertFalse((Boolean) data.get("result"));
        assertNull(data.get("data"));
    }
}
