/*
 * Tests PerfSumResultDomainService: notSummary closes the summary step without a result for
 * objects chosen on a form view, queryToBePerfSumObj and queryToBePerfSumObj4Import list the
 * objects waiting for a summary, and assembleMpResultExport rewrites export cells. Every test
 * starts from perfsum-cal.json, reloaded before each test.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import standin.TaskHost;

/** "Do not summarise", the to-be-summarised list and the summary export. */
public class PerfSumResultDomainServiceTest {

    private final PerfSumResultDomainService service = new PerfSumResultDomainService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/perfsum-cal.json").toURI()));
    }

    private static DynamicObject obj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    @Test
    public void notSummaryMarksTheObjectSummarisedWithoutResult() {
        // Activity 100 and step index 3 reach notSummary as custom parameters of the view, not as
        // arguments.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_actevalobj");
        parameter.setCustomParam("activity", 100L);
        parameter.setCustomParam("nodeindex", 3);
        DynamicObject waiting = obj(11L);
        DynamicObject otherPeriod = obj(16L);
        // Changed only in memory and never saved, so the refusal follows from the object passed
        // in.
        otherPeriod.set("iscurperiod", false);

        List<String> fails = service.notSummary(new FormView(parameter), new DynamicObject[] {waiting, otherPeriod});

        // Only the object outside the current period fails.
        assertEquals(1, fails.size());
        assertTrue(fails.get(0).contains("赵六（P004）：“非本周期考核”的评估对象，不支持“不汇总”操作。"));
        DynamicObject done = obj(11L);
        // End way "2" marks closing without a summary; the object moves to step 5 at index 3 as
        // done, with no score.
        assertEquals("2", done.getString("mpsopendway"));
        assertEquals(5L, done.getLong("assessnode.id"));
        assertEquals(3L, done.getLong("nodeindex"));
        assertEquals("30", done.getString("nodestatus"));
        assertNull(done.get("mpsop"));
        DynamicObject[] records = BusinessDataServiceHelper.load("epa_actobjrecord", "id,nodeindex",
                new QFilter[] {new QFilter("actevalobj", "=", 11L)}, null);
        // One record is written, at index 3.
        assertEquals(1, records.length);
        assertEquals(3L, records[0].getLong("nodeindex"));
    }

    @Test
    public void toBeSummarisedListHoldsTheObjectsDoneWithTheStepBefore() {
        // The third argument is passed as null here.
        DynamicObject[] waiting = service.queryToBePerfSumObj(100L, 3, null);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : waiting) {
            ids.add(o.getLong("id"));
        }
        // Sorted because the load order is not fixed; 13 and 14 are not in the list.
        ids.sort(null);
        assertEquals(Arrays.asList(11L, 12L, 15L, 16L), ids);
        // The import variant returns the same four objects.
        assertEquals(4, service.queryToBePerfSumObj4Import(100L, 3).length);
    }

    @Test
    public void summaryExportRoundsTheScoreAndNamesTheLevel() {
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> row = new HashMap<>();
        // Each cell is a map with "key" and "val", indexed by column number.
        row.put(0, cell("mpsop", "86.4512"));
        row.put(1, cell("mplop", "1"));
        rows.add(row);

        service.assembleMpResultExport(new BeforeWriteDataEventArgs(
                "{\"activityId\": \"100\", \"exportSource\": \"epa_tobeperfsum_export_from_impttpl_hr\"}"), rows);

        // 86.4512 becomes 86.452: three decimals, rounding up, where half-up rounding would give
        // 86.451; level code "1" is replaced by its level name.
        assertEquals("86.452", row.get(0).get("val"));
        assertEquals("优秀", row.get(1).get("val"));
    }

    /**
     * Builds one export cell in the same key and val shape.
     */
    private static Map<String, Object> cell(String key, Object val) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("key", key);
        cell.put("val", val);
        return cell;
    }
}
