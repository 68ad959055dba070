/*
 * Tests StartActivitySelfFillingTask on the start-activity data, optionally rewritten by literal
 * text replacements before loading. It inspects evaluation objects, activity and group statuses,
 * area instances, action records, to-do messages and perf-file join entries. A run starts either
 * from activity_id, covering the joined objects, or from evaluation_object_ids. The task reports
 * success through the result flag in its custom data.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

/**
 * The self-filling start. Data as in the unified-release test; the rule names the direct
 * superior as handler (persons 801 and 803 report to person 810, user 21) and the scheme creator
 * (user 22) when there is none (person 802).
 */
public class StartActivitySelfFillingTaskTest {

    private static final String TASK = StartActivitySelfFillingTask.class.getName();

    /**
     * edits are read as pairs of search text and replacement, applied in order with
     * String.replace. That replaces every occurrence and changes nothing when the text is absent,
     * so a mistyped search text silently leaves the data unedited.
     */
    private static Map<String, Object> run(String params, String... edits) throws Exception {
        String text = new String(java.nio.file.Files.readAllBytes(Paths.get(
                StartActivitySelfFillingTaskTest.class.getResource("/data/start-activity.json").toURI())), "UTF-8");
        for (int i = 0; i < edits.length; i += 2) {
            text = text.replace(edits[i], edits[i + 1]);
        }
        // The data is reloaded on every call, so a test can run twice against fresh data.
        TaskHost.loadDataText(text);
        return TaskHost.run(TASK, TaskHost.params(params)).getCustomData();
    }

    private static DynamicObject object(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    /**
     * Finds to-do messages by receiver user id, so the counts are per handler.
     */
    private static DynamicObject[] messagesTo(long userId) {
        return BusinessDataServiceHelper.load("pbs_message", "id",
                new QFilter[] {new QFilter("receiver", "=", userId)}, null);
    }

    @Test
    public void startsEveryJoinedObjectWithItsHandlerAndSendsOneToDoPerHandler() throws Exception {
        Map<String, Object> data = run("{\"activity_id\": 100}");

        assertEquals(true, data.get("result"));
        // Pairs of object id and expected handler user id, checked one by one in the loop.
        long[][] expected = {{1001L, 21L}, {1002L, 22L}, {1003L, 21L}};
        for (long[] idAndHandler : expected) {
            DynamicObject object = object(idAndHandler[0]);
            // Both statuses move to 20 and the object sits at node index 1 with one area entry.
            assertEquals("20", object.getString("assessstaus"));
            assertEquals("20", object.getString("nodestatus"));
            assertEquals(1, object.getInt("nodeindex"));
            assertEquals(idAndHandler[1], object.getLong("assignuser.id"));
            assertEquals(1, object.getDynamicObjectCollection("areaentry").size());
        }
        // Object 1004 gets no handler, and get returns null for its unset assignuser.
        assertNull(object(1004L).get("assignuser"));
        // Three action records match the three objects started; 1004 adds none.
        assertEquals(3, BusinessDataServiceHelper.load("epa_actobjrecord", "id", null, null).length);

        DynamicObject activity = BusinessDataServiceHelper.loadSingle(100L, "epa_activity");
        assertEquals("20", activity.getString("activitystatus"));
        // Every group of the activity reaches 20, including 1002's group, which needs no table.
        for (DynamicObject group : activity.getDynamicObjectCollection("assgroupentry")) {
            assertEquals("20", group.getString("assgroupstatus"));
        }

        // 1002's group needs no table: its area comes from the rule's normal-indicator config.
        long areaId = object(1002L).getDynamicObjectCollection("areaentry").get(0).getLong("areains");
        // The area instance points at normal-indicator config 901 and takes area score 100 from
        // it.
        DynamicObject area = BusinessDataServiceHelper.loadSingle(areaId, "epa_objgenareains");
        assertEquals(901L, area.getLong("areaconf.id"));
        assertEquals(100, area.getBigDecimal("areascore").intValue());

        // One to-do for each handler; the single one is about the object itself.
        assertEquals(1, messagesTo(21L).length);
        // Handler 21 has two objects and still receives one to-do, while handler 22 has only
        // object 1002.
        DynamicObject[] single = messagesTo(22L);
        assertEquals(1, single.length);
        assertEquals(1002L, single[0].getLong("dataid"));
        assertEquals("epa_actevalobj", single[0].getString("entitynumber"));

        // Perf file 702 gains a join entry pointing at the started object 1002.
        DynamicObjectCollection joined = BusinessDataServiceHelper.loadSingle(702L, "pmd_perffile")
                .getDynamicObjectCollection("activityentryentity");
        assertEquals(1002L, joined.get(0).getLong("actevalobj.id"));
    }

    @Test
    public void anObjectWithoutGroupTableGetsThePlusMinusAndAttachAreasOfTheRule() throws Exception {
        // Four replacements change the data. The rule's area list gains areareg 3 and 4 with
        // configs 902 and 903. Plus-minus config 902 and attach config 903 are inserted before
        // epa_normalconf. The area list of ids 2, 3 and 4 replaces the single named entry 2.
        Map<String, Object> data = run("{\"evaluation_object_ids\": [1002]}",
                "\"areaconfentry\": [{\"areareg\": 2, \"areaconf\": 901}]", "\"areaconfentry\": [{\"areareg\": 2,"
                        + " \"areaconf\": 901}, {\"areareg\": 3, \"areaconf\": 902}, {\"areareg\": 4, \"areaconf\": 903}]",
                "\"epa_normalconf\": [", "\"epa_plusminusconf\": [{\"id\": 902, \"description\": \"bonus\", \"minuslimit\": -5,"
                        + " \"pluslimit\": 10, \"ispartin\": true}], \"epa_attachconf\": [{\"id\": 903, \"description\": \"notes\"}],"
                        + " \"epa_normalconf\": [",
                "{\"id\": 2, \"name\": \"Normal indicators\"}", "{\"id\": 2}, {\"id\": 3}, {\"id\": 4}");

        assertEquals(true, data.get("result"));
        DynamicObjectCollection areas = object(1002L).getDynamicObjectCollection("areaentry");
        // The areas follow the rule's config order: entry 1 is the plus-minus area and entry 2 the
        // attach area.
        assertEquals(3, areas.size());
        DynamicObject plusMinus = BusinessDataServiceHelper.loadSingle(areas.get(1).getLong("areains"), "epa_objaddsubareains");
        assertEquals("bonus", plusMinus.getString("description"));
        // maxareascore takes pluslimit 10; minuslimit -5 is not reflected in this field.
        assertEquals(10, plusMinus.getBigDecimal("maxareascore").intValue());
        assertEquals(9L, plusMinus.getLong("creator.id"));
        DynamicObject attach = BusinessDataServiceHelper.loadSingle(areas.get(2).getLong("areains"), "epa_objattachareains");
        assertEquals("notes", attach.getString("description"));
    }

    @Test
    public void chosenObjectsStartUnderTheActivityOfTheFirst() throws Exception {
        // No activity id is given, so the objects start under the activity of the first listed
        // object, 1002.
        Map<String, Object> data = run("{\"evaluation_object_ids\": [1002, 1004]}");

        assertEquals(true, data.get("result"));
        assertEquals("20", object(1002L).getString("assessstaus"));
        assertEquals("10", object(1001L).getString("assessstaus"));
        DynamicObjectCollection groups = BusinessDataServiceHelper.loadSingle(100L, "epa_activity")
                .getDynamicObjectCollection("assgroupentry");
        // Group 0 stays at 10 even though 1004 was listed, because only 1002 actually starts;
        // unlisted 1001 is also untouched.
        assertEquals("10", groups.get(0).getString("assgroupstatus"));
        assertEquals("20", groups.get(1).getString("assgroupstatus"));
    }

    @Test
    public void aFailureInsideTheServiceGivesResultFalse() throws Exception {
        // Without a rule the handler cannot be resolved: the service fails before saving anything.
        Map<String, Object> data = run("{\"activity_id\": 100}", "\"rule\": 300, ", "");

        // Nothing is saved on failure: object 1001 and the activity both keep status 10.
        assertFalse((Boolean) data.get("result"));
        assertEquals("10", object(1001L).getString("assessstaus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(100L, "epa_activity").getString("activitystatus"));

        // A non-numeric activity id also gives false; run reloads the data first.
        assertFalse((Boolean) run("{\"activity_id\": \"x\"}").get("result"));
    }
}
