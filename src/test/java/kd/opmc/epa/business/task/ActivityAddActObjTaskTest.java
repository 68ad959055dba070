/*
 * Runs ActivityAddActObjTask through TaskHost with an activity id and a "success_list" of perf
 * file ids, over data from activity-add-objects.json. Each file must end with an assess object in
 * scheme 10 and an activity evaluation object. Each evaluation object must have a pre-created
 * target-formulating process that points back at it. The second test first adds the scheme's
 * default group 40 to the activity's group entries, which changes the group chosen for a new file.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import standin.TaskHost;

public class ActivityAddActObjTaskTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/activity-add-objects.json").toURI()));
    }

    @Test
    public void chosenPerfFilesBecomeAssessAndEvaluationObjects() throws Exception {
        TaskHost.run(ActivityAddActObjTask.class.getName(),
                TaskHost.params("{\"activity_id\": 1001, \"success_list\": [201, 204]}"));

        // 201 keeps its assess object of the scheme; 204 gets a new one in the first group the
        // activity lists (the scheme's default group 40 is not among them).
        assertEquals(1, assessObjects(201L).length);
        // 204 had no assess object, so this one was created by the task, in group 41, with
        // datasource "20".
        DynamicObject created = assessObjects(204L)[0];
        assertEquals(41L, created.getLong("assgroup.id"));
        assertEquals("2024Y", created.getString("startcycle"));
        assertEquals("20", created.getString("datasource"));

        // The fourth argument orders by person, which the index-based asserts below rely on (201
        // first, then 204).
        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 1001L)}, "person");
        assertEquals(2, objs.length);
        assertEquals(201L, objs[0].getLong("perffile.id"));
        // 201 gets group 42, not the first listed group 41 that the newly joined 204 gets.
        assertEquals(42L, objs[0].getLong("assgroup.id"));
        assertEquals(204L, objs[1].getLong("perffile.id"));
        assertEquals(41L, objs[1].getLong("assgroup.id"));
        // The file's tenure is cut to the activity period.
        assertEquals("2024-01-01", HRDateTimeUtils.format(objs[1].getDate("startdate"), "yyyy-MM-dd"));
        // Start and end dates are clipped to the activity period of 2024-01-01 to 2024-06-30.
        assertEquals("2024-06-30", HRDateTimeUtils.format(objs[1].getDate("enddate"), "yyyy-MM-dd"));
        for (DynamicObject obj : objs) {
            assertEquals("10", obj.getString("assessstaus"));
            assertEquals("10", obj.getString("ressyncstatus"));
            assertEquals("2024Y", obj.getString("assessperiod"));
            // The target-formulating process is pre-created for the object.
            DynamicObject proc = BusinessDataServiceHelper.loadSingle(obj.getLong("formulateflowins.id"), "pbs_flowruproc");
            assertEquals(obj.getLong("id"), proc.getLong("actevalobj"));
            assertEquals(60L, proc.getLong("flowv.id"));
        }
    }

    @Test
    public void theSchemeDefaultGroupIsTakenWhenTheActivityListsIt() throws Exception {
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(1001L, "epa_activity");
        // Adds group 40 as a new entry row; saving persists it so the task sees it when it loads
        // the activity.
        activity.getDynamicObjectCollection("assgroupentry").addNew().set("assgroup", 40L);
        SaveServiceHelper.save(new DynamicObject[] {activity});

        TaskHost.run(ActivityAddActObjTask.class.getName(),
                TaskHost.params("{\"activity_id\": 1001, \"success_list\": [204]}"));

        assertEquals(40L, assessObjects(204L)[0].getLong("assgroup.id"));
        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("perffile", "=", 204L)}, null);
        assertEquals(40L, objs[0].getLong("assgroup.id"));
    }

    /**
     * Finds a file's assess objects within scheme 10 only, combining both conditions in one filter
     * with "and".
     */
    private static DynamicObject[] assessObjects(long perfFileId) {
        return BusinessDataServiceHelper.load("epa_assessobject", "id",
                new QFilter[] {new QFilter("scheme", "=", 10L).and("perfile", "=", perfFileId)}, null);
    }
}
