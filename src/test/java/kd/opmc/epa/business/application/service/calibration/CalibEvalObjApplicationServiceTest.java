/*
 * Tests ending calibration for evaluation objects of activity 200, the list of objects still to be
 * calibrated, the name lookups of an object's activities and groups, and the export formatting of
 * calibrated scores and levels. Before each test group 505 is saved with status "30", so that
 * object 31's group counts as finished when endCalibration runs. endCalibration returns the number
 * of failures and appends one message per failure to the builder it is given.
 */
package kd.opmc.epa.business.application.service.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import standin.TaskHost;

/**
 * Ending calibration for evaluation objects, the to-be-calibrated list and the export
 * (calib.json: activity 200 with steps 1, 4, 6, 8; object 31 in group 505 whose flow has finished).
 */
public class CalibEvalObjApplicationServiceTest {

    private final CalibEvalObjApplicationService service = new CalibEvalObjApplicationService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/calib.json").toURI()));
        DynamicObject group = BusinessDataServiceHelper.loadSingle(505L, "epa_calibgroup");
        group.set("datastatus", "30");
        SaveServiceHelper.save(new DynamicObject[] {group});
    }

    private static DynamicObject obj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    @Test
    public void endCalibrationTakesTheGroupResultAsFinalResult() {
        StringBuilder errors = new StringBuilder();
        // Of three objects only 31 ends. The other two are refused with messages naming the person
        // and number: one because its group is calibrating, one with a hint to remove it from the
        // activity first.
        int failures = service.endCalibration(Arrays.asList(31L, 21L, 24L), errors);

        assertEquals(2, failures);
        assertTrue(errors.toString().contains("甲 B101：正在参与校准，请等待校准完成再操作。"));
        assertTrue(errors.toString().contains("丁 B104：正在参与校准，可在校准活动删除此校准对象后再操作。"));
        // The ended object takes its group's result: score 95, level "1" of level set 950 and
        // group 505. It moves to node 6 at index 3 with node status and calibration status "30",
        // and exactly one flow record exists for node 6.
        DynamicObject ended = obj(31L);
        assertEquals("10", ended.getString("calibtype"));
        assertEquals(0, ended.getBigDecimal("fsop").compareTo(new BigDecimal("95")));
        assertEquals("1", ended.getString("flop"));
        assertEquals(950L, ended.getLong("floplevel.id"));
        assertEquals(505L, ended.getLong("calibgroup.id"));
        assertEquals(6L, ended.getLong("assessnode.id"));
        assertEquals(3L, ended.getLong("nodeindex"));
        assertEquals("30", ended.getString("nodestatus"));
        assertEquals("30", ended.getString("calibstatus"));
        assertEquals(1, BusinessDataServiceHelper.load("epa_actobjrecord", "id",
                new QFilter[] {new QFilter("actevalobj", "=", 31L).and("assessnode", "=", 6L)}, null).length);
        // The refused object 21 is left at node status "20".
        assertEquals("20", obj(21L).getString("nodestatus"));

        StringBuilder again = new StringBuilder();
        // Ending 31 a second time is refused as a repeat, and an empty list gives zero failures.
        assertEquals(1, service.endCalibration(Collections.singletonList(31L), again));
        assertEquals("甲 B101：已操作结束校准，不可重复操作。", again.toString());
        assertEquals(0, service.endCalibration(Collections.emptyList(), again));
    }

    @Test
    public void toBeCalibratedListDropsTheEndedObject() {
        // The calibration step is the third time plan entry of activity 200, so index 3 is passed
        // to the to-be-calibrated queries below.
        assertEquals(3, service.getCalibNodeIndex(service.queryActivityPAssessNode(Collections.singleton(200L))[0]
                .getDynamicObjectCollection("timeplanentry")));
        int before = service.queryToBeCcalibObj(200L, 3).length;
        // Before the end, 31 is on the list and the not-in-list check is false. Ending it removes
        // exactly one row, and the check turns true.
        assertFalse(service.checkEvaObjNotInToBeCalibrating(3, obj(31L)));

        service.endCalibration(Collections.singletonList(31L), new StringBuilder());

        assertEquals(before - 1, service.queryToBeCcalibObj(200L, 3).length);
        assertTrue(service.checkEvaObjNotInToBeCalibrating(3, obj(31L)));
    }

    @Test
    public void calibrationActivitiesAndGroupsOfAnObjectAreNamed() {
        // Group names carry the group's state in brackets. Object 25 has no group, so its key is
        // absent rather than mapped to an empty list.
        assertEquals(Collections.singletonList("校准一"), service.getEvaObjCalibActivityInfo(Collections.singletonList(21L)).get(21L));
        assertEquals(Collections.singletonList("研发一组（校准中）"), service.getEvaObjCalibGroupInfo(Collections.singletonList(21L)).get(21L));
        assertNull(service.getEvaObjCalibGroupInfo(Collections.singletonList(25L)).get(25L));
    }

    @Test
    public void exportRoundsTheCalibratedScoreAndNamesTheLevel() {
        // An export row maps column index to a cell holding key and val; the service rewrites val
        // inside these same maps.
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> row = new HashMap<>();
        row.put(0, cell("csop", "87.46"));
        row.put(1, cell("clop", "2"));
        rows.add(row);

        // The event args carry the activity id and the export source as a JSON string.
        service.assembleExportData(new BeforeWriteDataEventArgs(
                "{\"activityId\": \"200\", \"exportSource\": \"epa_perfcalibrating_export_from_impttpl_hr\"}"), rows);

        // the assess form keeps one decimal, rounding down ("20")
        assertEquals("87.4", row.get(0).get("val"));
        // Level code "2" is replaced by its name "B" from level set 950, the same pair the
        // name-to-sequence map gives below.
        assertEquals("B", row.get(1).get("val"));
        // Id 0 yields a data set with no number accuracy.
        assertNull(service.getCalibDataSet(0L, true).getNumAccuracy());
        assertEquals("2", service.getLevelName2SeqMapByPerfLevelId(950L).get("B"));
    }

    private static Map<String, Object> cell(String key, Object val) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("key", key);
        cell.put("val", val);
        return cell;
    }
}
