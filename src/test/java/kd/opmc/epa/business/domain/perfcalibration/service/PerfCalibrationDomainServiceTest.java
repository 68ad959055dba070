/*
 * Tests PerfCalibrationDomainService on activity 200 at step index 3: confirming calibration
 * results, resetting them, and adding objects by performance file id, either through the summary
 * path or directly into calibration. Each service call appends failure messages to a StringBuilder
 * and returns the failure count. The @Before method reloads calib.json and sets group 505's status
 * before every test. Assertions reload objects so they see the saved state.
 */
package kd.opmc.epa.business.domain.perfcalibration.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

/**
 * Confirming and resetting calibration results and entering objects directly (calib.json:
 * activity 200 with steps 1, 4, 6, 8, calibration at index 3; object 31 calibrated in group 505).
 */
public class PerfCalibrationDomainServiceTest {

    /**
     * JUnit 4 creates a new test instance per test method, so each test gets its own service.
     */
    private final PerfCalibrationDomainService service = new PerfCalibrationDomainService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/calib.json").toURI()));
        // Sets calibration group 505 to data status "30" and saves it, so every test starts with
        // the group in that state whatever calib.json holds.
        DynamicObject group = BusinessDataServiceHelper.loadSingle(505L, "epa_calibgroup");
        group.set("datastatus", "30");
        SaveServiceHelper.save(new DynamicObject[] {group});
    }

    private static DynamicObject obj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    /**
     * Loads objects one at a time, keeping the order of the given ids.
     */
    private static DynamicObject[] objs(Long... ids) {
        DynamicObject[] result = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = obj(ids[i]);
        }
        return result;
    }

    /**
     * Counts the object's activity records at step 6, the calibration step, showing whether a
     * calibration record exists.
     */
    private static int records(long objId) {
        return BusinessDataServiceHelper.load("epa_actobjrecord", "id",
                new QFilter[] {new QFilter("actevalobj", "=", objId).and("assessnode", "=", 6L)}, null).length;
    }

    @Test
    public void confirmMakesTheCalibratedResultFinalAndKeepsTheOldOne() {
        // The builder starts with a space, so the assertions use contains rather than matching the
        // whole text.
        StringBuilder msg = new StringBuilder(" ");
        // Of the four objects only 31 succeeds; 24, 21 and 26 each fail for a different reason,
        // giving 3.
        int failures = service.calibrationConfirmed(msg, objs(31L, 24L, 21L, 26L), 3, 200L);

        assertEquals(3, failures);
        assertTrue(msg.toString().contains("丁（B104）：正在参与校准，可先在校准活动删除此校准对象，再执行此操作。"));
        assertTrue(msg.toString().contains("甲（B101）：在校准中，请等待其校准完成后，再执行此操作。"));
        assertTrue(msg.toString().contains("己（B106）：无考核/校准结果，请先完成校准。"));
        DynamicObject done = obj(31L);
        // The final score 95 and level "1" come from the calibrated result (source "csop"), while
        // the earlier 81 and level "2" are kept in ocsop and oclop.
        assertEquals(0, done.getBigDecimal("fsop").compareTo(new BigDecimal("95")));
        assertEquals("1", done.getString("flop"));
        assertEquals("csop", done.getString("fsopsource"));
        assertEquals(0, done.getBigDecimal("ocsop").compareTo(new BigDecimal("81")));
        assertEquals("2", done.getString("oclop"));
        assertEquals("10", done.getString("calibtype"));
        assertEquals(505L, done.getLong("calibgroup.id"));
        // Status "30" marks the calibration step done, and a record at step 6 is written.
        assertEquals("30", done.getString("nodestatus"));
        assertEquals(1, records(31L));
        // A failed object keeps its status "20".
        assertEquals("20", obj(21L).getString("nodestatus"));
    }

    @Test
    public void resetBringsBackTheResultBeforeCalibration() {
        // Confirms 31 first so it is in the completed calibration state that reset expects.
        service.calibrationConfirmed(new StringBuilder(" "), objs(31L), 3, 200L);

        StringBuilder msg = new StringBuilder();
        // append returns the same builder, so the service writes into msg, which starts with a
        // space.
        int failures = service.calibrationReset(msg.append(" "), objs(31L, 21L), 3, 200L);

        assertEquals(1, failures);
        assertTrue(msg.toString().contains("甲（B101）：绩效流程进度已不在“绩效校准-已完成”，不支持重置。"));
        DynamicObject reset = obj(31L);
        // Reset restores 81 and level "2" from the kept values, clears the calibration fields, and
        // moves the object back to step 4; with steps 1, 4, 6, 8 numbered from 1, that is index 2,
        // one before the calibration at index 3.
        assertEquals(0, reset.getBigDecimal("fsop").compareTo(new BigDecimal("81")));
        assertEquals("2", reset.getString("flop"));
        assertNull(reset.get("csop"));
        assertNull(reset.getString("calibtype"));
        assertFalse(reset.getBoolean("incalib"));
        assertEquals(4L, reset.getLong("assessnode.id"));
        assertEquals(2L, reset.getLong("nodeindex"));
        assertEquals("10", reset.getString("calibstatus"));
        // The step-6 record written by the confirm is removed.
        assertEquals(0, records(31L));
    }

    @Test
    public void enteringObjectsRefusesStoppedOrJoinedFiles() {
        StringBuilder msg = new StringBuilder();
        // By file: 3208 is stopped, 3201 has already joined, and only 3207 is added, so 2
        // failures.
        int failures = service.checkEvalObjectAndSaveByPerfSum(Arrays.asList(3208L, 3201L, 3207L), 200L, msg, 3);

        assertEquals(2, failures);
        assertTrue(msg.toString().contains("辛（P108）：绩效档案已“停止考核”。"));
        assertTrue(msg.toString().contains("甲（P101）：当前列表未找到该数据，或已加入考核活动。"));
        DynamicObject[] added = BusinessDataServiceHelper.load("epa_actevalobj", "id,assessnode,nodestatus,nodeindex,assgroup",
                new QFilter[] {new QFilter("perffile", "=", 3207L)}, null);
        assertEquals(1, added.length);
        // These assertions fix the step, the status "20" and the group 350 the new object
        // receives.
        assertEquals(5L, added[0].getLong("assessnode.id"));
        assertEquals("20", added[0].getString("nodestatus"));
        assertEquals(350L, added[0].getLong("assgroup.id"));
    }

    @Test
    public void directEntryStartsTheObjectInCalibration() {
        StringBuilder msg = new StringBuilder();
        // 3201 fails again as already joined; 3207 enters directly at the calibration step 6 and
        // is flagged iscalibadd.
        int failures = service.checkEvalObjectAndSave(Arrays.asList(3201L, 3207L), 200L, msg, 3);

        assertEquals(1, failures);
        // An exact match: the builder starts empty, and a single failure yields a single message
        // with no separator.
        assertEquals("甲（P101）：当前列表未找到该数据，或已加入考核活动。", msg.toString());
        DynamicObject[] added = BusinessDataServiceHelper.load("epa_actevalobj", "id,assessnode,nodestatus,iscalibadd",
                new QFilter[] {new QFilter("perffile", "=", 3207L)}, null);
        assertEquals(1, added.length);
        assertEquals(6L, added[0].getLong("assessnode.id"));
        assertTrue(added[0].getBoolean("iscalibadd"));
    }
}
