/*
 * Tests PerfSumDomainService summary actions on activity 100 at step index 3. dealSumCal,
 * dealEndEvalSum and dealResetEvalSum append failure messages to a builder and return the failure
 * count. clearPerfSumDataSyncScheme and clearPerfSumData clear summary results and return true on
 * success. The fixture is reloaded before each test, and objects are reloaded after each call to
 * see what was saved.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

/** Summary actions on the objects of activity 100 (steps 1, 4, 5, 8; summary at index 3). */
public class PerfSumDomainServiceTest {

    private final PerfSumDomainService service = new PerfSumDomainService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/perfsum-cal.json").toURI()));
    }

    private static DynamicObject[] objs(Long... ids) {
        // Loads all ids in one call, taking the entity type from a new empty object of that
        // entity.
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("epa_actevalobj").getDynamicObjectType());
    }

    private static DynamicObject obj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    private static int count(String entity, QFilter filter) {
        // Counts matching records, loading only their ids.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {filter}, null).length;
    }

    @Test
    public void dealSumCalSumsTheWaitingObjectsAndCountsTheOthers() {
        StringBuilder msg = new StringBuilder(" ");
        // 11 is summed, 12 fails on missing Q3 data, and 13 is not in the waiting list: 2
        // failures.
        int failures = service.dealSumCal(msg, objs(11L, 12L, 13L), 3, 100L);

        assertEquals(2, failures);
        assertTrue(msg.toString().contains("王五（B003）：“结果汇总>待汇总”列表中找不到该评估对象"));
        assertTrue(msg.toString().contains("李四（B002）：汇总计算失败，未获取到“Q3”的结果数据。"));
        // Object 11 gets summary score 86 and is marked calculated; 13 is left unmarked.
        assertEquals(0, obj(11L).getBigDecimal("mpsop").compareTo(new BigDecimal("86")));
        assertTrue(obj(11L).getBoolean("ismpcalc"));
        assertFalse(obj(13L).getBoolean("ismpcalc"));
    }

    @Test
    public void dealEndEvalSumCopiesTheRoundedSummaryToTheFinalResult() {
        StringBuilder msg = new StringBuilder(" ");
        // 15 has a summary and ends; 16 has none and fails.
        int failures = service.dealEndEvalSum(msg, objs(15L, 16L), 3, 100L);

        assertEquals(1, failures);
        assertTrue(msg.toString().contains("赵六（B004）：没有汇总结果，不支持结束汇总。"));
        DynamicObject ended = obj(15L);
        // The assess form keeps 3 decimals, rounding up ("10").
        assertEquals(new BigDecimal("86.452"), ended.getBigDecimal("fsop").stripTrailingZeros());
        // The final result copies the summary (source "mpsop") with score system 900 and level
        // 950, end way "1", and the object moves to step 5 with status "30".
        assertEquals("1", ended.getString("flop"));
        assertEquals("mpsop", ended.getString("fsopsource"));
        assertEquals(900L, ended.getLong("fsopscoresystem.id"));
        assertEquals(950L, ended.getLong("floplevel.id"));
        assertEquals("1", ended.getString("mpsopendway"));
        assertEquals(3901L, ended.getLong("perffilev.id"));
        assertEquals(5L, ended.getLong("assessnode.id"));
        assertEquals("30", ended.getString("nodestatus"));
        // Exactly one record is written at step 5.
        assertEquals(1, count("epa_actobjrecord", new QFilter("actevalobj", "=", 15L).and("assessnode", "=", 5L)));
        // The failed object keeps status "20".
        assertEquals("20", obj(16L).getString("nodestatus"));
    }

    @Test
    public void dealResetEvalSumReturnsTheObjectToTheStepBeforeTheSummary() {
        StringBuilder msg = new StringBuilder(" ");
        // 14 is reset; 15 fails with the message that it has moved to another step or was already
        // reset.
        int failures = service.dealResetEvalSum(msg, objs(14L, 15L), 3, 100L);

        assertEquals(1, failures);
        assertTrue(msg.toString().contains("张三（B001）：已进入其它“考核步骤”或已被“重置”，不支持重置。"));
        DynamicObject reset = obj(14L);
        // The summary score becomes zero (signum 0) here, unlike clearPerfSumData below, which
        // leaves it null.
        assertEquals(0, reset.getBigDecimal("mpsop").signum());
        // The final result goes back to the pre-summary 90, level "A", source "sop".
        assertEquals(0, reset.getBigDecimal("fsop").compareTo(new BigDecimal("90")));
        assertEquals("A", reset.getString("flop"));
        assertEquals("sop", reset.getString("fsopsource"));
        assertFalse(reset.getBoolean("ismpcalc"));
        // The object returns to step 4 at index 2, the step before the summary at index 3, as
        // done, with no rule linked (id 0).
        assertEquals(4L, reset.getLong("assessnode.id"));
        assertEquals(2L, reset.getLong("nodeindex"));
        assertEquals("30", reset.getString("nodestatus"));
        assertEquals(0L, reset.getLong("mprealrule.id"));
        // The summary record and the items built from the object go; the rest stay.
        assertEquals(0, count("epa_actobjrecord", new QFilter("id", "=", 81L)));
        assertEquals(1, count("epa_actobjrecord", new QFilter("id", "=", 82L)));
        assertEquals(0, count("epa_mpcalcitem", new QFilter("id", "=", 91L)));
        assertEquals(1, count("epa_mpcalcitem", new QFilter("id", "=", 92L)));
    }

    @Test
    public void archivedResultOnTheLastStepIsNotReset() {
        StringBuilder msg = new StringBuilder(" ");
        // Activity 101, where object 17 sits on the last step with an archived result, so reset is
        // refused.
        assertEquals(1, service.dealResetEvalSum(msg, objs(17L), 3, 101L));
        assertTrue(msg.toString().contains("赵六（B004）：绩效结果已归档，不支持重置。"));
        // The refused reset leaves the calculated flag set.
        assertTrue(obj(17L).getBoolean("ismpcalc"));
    }

    @Test
    public void clearingBySchemeTouchesOnlyObjectsWhoseRuleCameFromTheActivity() {
        // The scheme sync clears only 14, whose rule came from the activity; 15 keeps its summary.
        assertTrue(service.clearPerfSumDataSyncScheme(100L));
        assertFalse(obj(14L).getBoolean("ismpcalc"));
        assertEquals(0L, obj(14L).getLong("mprealrule.id"));
        assertTrue(obj(15L).getBoolean("ismpcalc"));

        // A full clear also reaches 15 and leaves its summary score null.
        assertTrue(service.clearPerfSumData(100L));
        assertFalse(obj(15L).getBoolean("ismpcalc"));
        assertEquals(null, obj(15L).get("mpsop"));
    }
}
