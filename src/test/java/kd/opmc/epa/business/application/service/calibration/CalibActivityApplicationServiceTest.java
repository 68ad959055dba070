/*
 * Drives the calibration activity lifecycle service against calib.json. Starting and reactivating
 * set data status "20". Finishing returns refusal messages keyed by activity id and gives the rest
 * "30". Deleting removes an activity with its participants and returns their evaluation objects to
 * the node before calibration. The helpers reload each activity from the store, so every assertion
 * sees the state left by the service call rather than an object held in memory.
 */
package kd.opmc.epa.business.application.service.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

/** Start, finish and delete calibration activities (calib.json: 401 running, 402 to start, 403 ended). */
public class CalibActivityApplicationServiceTest {

    private final CalibActivityApplicationService service = new CalibActivityApplicationService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/calib.json").toURI()));
    }

    /**
     * Loads each id in the given order, so the service receives the activities in the order the
     * test lists them.
     */
    private static List<DynamicObject> activities(long... ids) {
        List<DynamicObject> list = new ArrayList<>();
        for (long id : ids) {
            list.add(BusinessDataServiceHelper.loadSingle(id, "epa_calibactivity"));
        }
        return list;
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_calibactivity").getString("datastatus");
    }

    @Test
    public void startAndActivateSetTheActivityRunning() {
        service.startCalibActivity(Collections.singletonList(402L));
        assertEquals("20", status(402L));
        // Starting also stamps user 1001 as the modifier, read back through the service's own
        // query by primary key.
        assertEquals(1001L, service.queryCalibActivityByPkValue(402L).getLong("modifier.id"));

        // Activation takes a single id and is applied to the ended activity 403.
        service.activateCalibActivity(403L);
        assertEquals("20", status(403L));
    }

    @Test
    public void finishEndsOnlyActivitiesWhoseGroupsAreAllDone() {
        // Each message starts with the activity name. 402 is refused for still being to start, 401
        // for an unfinished group, and 405 for having no groups at all.
        Map<Object, String> refused = service.finishCalibActivity(activities(402L, 401L, 405L, 404L));

        assertEquals("校准二：校准活动的状态为“待启动”，不支持此操作。", refused.get(402L));
        assertEquals("校准一：存在未完成的校准组，不支持结束。", refused.get(401L));
        assertEquals("校准五：校准活动尚未建立校准组，可“删除”校准活动。", refused.get(405L));
        // Three refusals out of four means 404 is the only activity ended; 401 keeps "20".
        assertEquals(3, refused.size());
        assertEquals("30", status(404L));
        assertEquals("20", status(401L));
    }

    @Test
    public void finishRefusesUnassignedParticipants() {
        // Both open groups of 401 are saved as "30", so the group check passes and the next check
        // refuses 401 for its ungrouped participant.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(501L, "epa_calibgroup");
        group.set("datastatus", "30");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {group});
        DynamicObject group2 = BusinessDataServiceHelper.loadSingle(502L, "epa_calibgroup");
        group2.set("datastatus", "30");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {group2});

        Map<Object, String> refused = service.finishCalibActivity(activities(401L));

        assertEquals("校准一：校准活动中存在未分配的校准对象，请先删除。", refused.get(401L));
    }

    @Test
    public void deleteRemovesTheActivityAndSendsItsObjectsBackBeforeCalibration() {
        // The ended 403 and the running 401 are refused; only 402, still to start, is deleted.
        Map<Object, String> refused = service.deleteCalibActivity(activities(403L, 401L, 402L));

        assertEquals("校准三：校准活动已结束，不支持删除。", refused.get(403L));
        assertEquals("校准一：校准进行中，不支持删除。", refused.get(401L));
        assertNull(BusinessDataServiceHelper.loadSingle(402L, "epa_calibactivity"));
        // No participant rows point at activity 402 any more.
        assertEquals(0, BusinessDataServiceHelper.load("epa_calibactobj", "id",
                new QFilter[] {new QFilter("calibactivity", "=", 402L)}, null).length);
        // Its evaluation object 25 is sent back to node 4 at index 2 with node status "30" and out
        // of calibration. Object 21 of the running activity stays in calibration.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(25L, "epa_actevalobj");
        assertFalse(obj.getBoolean("incalib"));
        assertEquals("10", obj.getString("calibstatus"));
        assertEquals(4L, obj.getLong("assessnode.id"));
        assertEquals(2L, obj.getLong("nodeindex"));
        assertEquals("30", obj.getString("nodestatus"));
        assertTrue(BusinessDataServiceHelper.loadSingle(21L, "epa_actevalobj").getBoolean("incalib"));
    }
}
