/*
 * Tests CalibGroupObjApplicationService against the calib.json data, which is loaded again before
 * each test. One test reads rule entries, level items and process nodes straight from that data.
 * The other first calls CalibGroupApplicationService.synCalibTaskScoreAndLevel for task 505 and
 * only then reads the calibration records per evaluation object, so its expectations describe the
 * state after that sync.
 */
package kd.opmc.epa.business.application.service.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import standin.TaskHost;

/** Rule and level look-ups and the latest finished calibration of an evaluation object (calib.json). */
public class CalibGroupObjApplicationServiceTest {

    private final CalibGroupObjApplicationService service = new CalibGroupObjApplicationService();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/calib.json").toURI()));
    }

    @Test
    public void ruleEntriesAreReadWithTheirLevelSeqs() {
        // Rule 450 should give three entries. Index 1 is the second entry, with score level "B",
        // level sequence list [2] and numTwo 70.
        List<CalibNorDisRuleBO> rules = service.queryNorDisRuleEntryData(450L);

        assertEquals(3, rules.size());
        assertEquals("B", rules.get(1).getScoreLevels());
        assertEquals(Collections.singletonList(2), rules.get(1).getPerfLevelSeqList());
        assertEquals(70, rules.get(1).getNumTwo());
        assertEquals("A", service.queryPerfLevelItem(950L).get(0).getCaption().toString());
        // An id of 0 gives an empty list rather than null, since isEmpty is called on the result
        // directly.
        assertTrue(service.queryPerfLevelItem(0L).isEmpty());
        assertEquals(2, service.queryAllNodeByProcIds(new Long[] {901L}).length);
    }

    @Test
    public void latestFinishedCalibrationOfAnObjectIsItsGroupResult() {
        // The sync runs before the read below, and its task 505 is the only task passed.
        new CalibGroupApplicationService().synCalibTaskScoreAndLevel(Collections.singletonList(505L));

        // Two objects are asked for, but the map holds one entry: object 31 has a record and
        // object 25 has none.
        Map<Long, EvalObjCalibrateDataBO> data = service.getEvalObjCalibRecordData(Arrays.asList(31L, 25L));

        assertEquals(1, data.size());
        EvalObjCalibrateDataBO bo = data.get(31L);
        assertEquals("比例组", bo.getCalibGroupName());
        assertEquals("1", bo.getClop());
        // Level id 950 is the same id whose level item caption reads "A" in the first test.
        assertEquals(Long.valueOf(950L), bo.getCsopLevel());
        assertEquals(Long.valueOf(406L), bo.getCalibactivityId());
    }
}
