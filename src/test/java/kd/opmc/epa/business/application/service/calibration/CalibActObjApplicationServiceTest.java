/*
 * Exercises removal of calibration participants, and the lookups around them, against calib.json.
 * deleteCalibActObj is checked per participant. One in a calibrating group is refused, one in a
 * waiting group is removed together with its group row, one in a completed group is returned, and
 * one without a group is removed. The evaluation objects of the handled participants are checked
 * to be back on the evaluation node and out of calibration. Other tests cover counting and naming
 * participants, the previous-node lookup and removal by evaluation object id.
 */
package kd.opmc.epa.business.application.service.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.Pair;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

/** Removing calibration participants (calib.json: 601 in a calibrating group, 602 waiting, 603 done, 604 ungrouped). */
public class CalibActObjApplicationServiceTest {

    private final CalibActObjApplicationService service = new CalibActObjApplicationService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/calib.json").toURI()));
    }

    private static DynamicObject load(long id, String entity) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void deleteHandlesEachParticipantByTheStateOfItsGroup() {
        // Only refusals are returned, one map per refused participant with its person name and
        // message, so the three handled participants leave one entry.
        List<Map<String, String>> fails = service.deleteCalibActObj(Arrays.asList(601L, 602L, 603L, 604L));

        assertEquals(1, fails.size());
        assertEquals("甲", fails.get(0).get("personName"));
        assertEquals("正在参与校准，不支持删除。", fails.get(0).get("msg"));
        // The refused participant keeps status "10", and its evaluation object 21 stays marked as
        // in calibration.
        assertEquals("10", load(601L, "epa_calibactobj").getString("status"));
        assertTrue(load(21L, "epa_actevalobj").getBoolean("incalib"));
        // waiting group: participant and group row deleted
        assertNull(load(602L, "epa_calibactobj"));
        assertNull(load(702L, "epa_calibgroupobj"));
        // completed group: participant returned, group row kept
        assertEquals("90", load(603L, "epa_calibactobj").getString("status"));
        assertEquals(703L, load(703L, "epa_calibgroupobj").getLong("id"));
        // not grouped: deleted
        assertNull(load(604L, "epa_calibactobj"));
        // Objects 22, 23 and 24 belong to the three handled participants. Each is sent back to
        // node 4 at index 2 with node status "30", calibration status "10" and the in-calibration
        // flag cleared.
        for (long objId : new long[] {22L, 23L, 24L}) {
            DynamicObject obj = load(objId, "epa_actevalobj");
            assertFalse(obj.getBoolean("incalib"));
            assertEquals("10", obj.getString("calibstatus"));
            assertEquals(4L, obj.getLong("assessnode.id"));
            assertEquals(2L, obj.getLong("nodeindex"));
            assertEquals("30", obj.getString("nodestatus"));
        }
    }

    @Test
    public void participantAddedByCalibrationStaysOnTheCalibrationNode() {
        // Group 504 is first saved with data status "10", so that deleting its participant 606
        // goes through instead of being refused.
        DynamicObject group = load(504L, "epa_calibgroup");
        group.set("datastatus", "10");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {group});

        service.deleteCalibActObj(Collections.singletonList(606L));

        // Object 26 stays on node 6 with node status "20" rather than going back to node 4; the
        // test name ties this to the participant having been added by calibration.
        DynamicObject obj = load(26L, "epa_actevalobj");
        assertNull(load(606L, "epa_calibactobj"));
        assertFalse(obj.getBoolean("incalib"));
        assertEquals(6L, obj.getLong("assessnode.id"));
        assertEquals("20", obj.getString("nodestatus"));
    }

    @Test
    public void participantsAreCountedAndNamed() {
        // Counts are keyed by the activity ids passed in: 401 has four participants and 402 has
        // one.
        Map<Object, Long> counts = service.getCountByActivityId(Arrays.asList(401L, 402L));
        assertEquals(Long.valueOf(4L), counts.get(401L));
        assertEquals(Long.valueOf(1L), counts.get(402L));
        assertEquals("乙", service.queryPersonName(Collections.singletonList(602L))[0].getString("person.name"));

        CalibGroupApplicationService groups = new CalibGroupApplicationService();
        // The group service counts the same activity 401: four calibration objects, one of which
        // (the ungrouped 604) is in no group.
        assertEquals(4, groups.countCalibActivityObj(401L));
        assertEquals(1, groups.countObjNotInGroup(401L));

        // For activity 200 and node 6, both maps of the pair are keyed by activity id and give the
        // previous node, id 4 at index 2.
        Pair<Map<Long, Long>, Map<Long, Integer>> before = service.getLastNodeIdAndIndexMap(new HashSet<>(Collections.singletonList(200L)), 6L);
        assertEquals(Long.valueOf(4L), before.getKey().get(200L));
        assertEquals(Integer.valueOf(2), before.getValue().get(200L));
    }

    @Test
    public void delActObjAndGroupObjByEvalObjIdRemovesBothRows() {
        // Removing by evaluation object 22 deletes its participant 602 and its group row 702, and
        // leaves participant 601 of object 21 in place.
        service.delActObjAndGroupObjByEvalObjId(Collections.singletonList(22L));
        assertNull(load(602L, "epa_calibactobj"));
        assertNull(load(702L, "epa_calibgroupobj"));
        assertEquals(601L, load(601L, "epa_calibactobj").getLong("id"));
    }
}
