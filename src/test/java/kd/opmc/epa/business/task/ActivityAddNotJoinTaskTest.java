/*
 * Runs ActivityAddNotJoinTask with an activity id and "notJoinIds" naming assess objects that
 * should join the activity as evaluation objects. The first test checks each object's perf file,
 * person and group, with a fallback group when the object's own group is outside the execute
 * scheme's object scope. It also checks the assess status, year and the back-linked formulating
 * process. The second test removes the activity's performance workflow so the batch fails, and
 * expects the task to still report completion while creating nothing.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class ActivityAddNotJoinTaskTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/activity-add-objects.json").toURI()));
    }

    @Test
    public void chosenAssessObjectsJoinTheActivity() throws Exception {
        TaskHost.run(ActivityAddNotJoinTask.class.getName(),
                TaskHost.params("{\"activity_id\": 1001, \"notJoinIds\": [501, 502]}"));

        // Ordered by person so objs[0] is file 201 and objs[1] is file 202.
        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 1001L)}, "person");
        assertEquals(2, objs.length);
        assertEquals(201L, objs[0].getLong("perffile.id"));
        assertEquals(301L, objs[0].getLong("person.id"));
        assertEquals(42L, objs[0].getLong("assgroup.id"));
        // Group 43 belongs to another object scope than the execute scheme's, so the object falls
        // back to the activity's default group (the first one it lists).
        assertEquals(202L, objs[1].getLong("perffile.id"));
        // Object 502's group 43 is rejected, so it gets 41, the first group the activity lists.
        assertEquals(41L, objs[1].getLong("assgroup.id"));
        for (DynamicObject obj : objs) {
            assertEquals("10", obj.getString("assessstaus"));
            assertEquals(2024, obj.getInt("assessyear"));
            assertEquals(obj.getLong("id"), BusinessDataServiceHelper
                    .loadSingle(obj.getLong("formulateflowins.id"), "pbs_flowruproc").getLong("actevalobj"));
        }
    }

    @Test
    public void aFailingBatchIsLoggedAndTheTaskStillEnds() throws Exception {
        // Without a performance workflow the activity's flows cannot be read and the batch fails.
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(1001L, "epa_activity");
        // Clearing the reference and saving it makes the task's read of the activity's flows fail.
        activity.set("perfworkflow", null);
        SaveServiceHelper.save(new DynamicObject[] {activity});

        AbstractTask task = TaskHost.run(ActivityAddNotJoinTask.class.getName(),
                TaskHost.params("{\"activity_id\": 1001, \"notJoinIds\": [501]}"));

        // The last progress value is still 100, so the task ends normally even though its only
        // batch failed.
        assertEquals(Integer.valueOf(100), task.getProgress().get(task.getProgress().size() - 1));
        assertEquals(0, BusinessDataServiceHelper.load("epa_actevalobj", "id",
                new QFilter[] {new QFilter("activity", "=", 1001L)}, null).length);
    }
}
