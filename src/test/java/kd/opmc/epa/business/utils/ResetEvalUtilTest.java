/*
 * Tests ResetEvalUtil.checkEvalCompletedReset on three evaluation objects: 11 with an archived
 * result, 12 finished by manual entry, and 13 finished normally. The result maps each object that
 * may not be reset to its reason, so object 13 never appears. The boolean argument changes only
 * the message for the manual-entry case.
 */
package kd.opmc.epa.business.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.TaskHost;

public class ResetEvalUtilTest {

    @Before
    public void load() {
        TaskHost.loadDataText("{\"hrpi_person\": [{\"id\": 51, \"name\": \"张三\", \"number\": \"P51\"}],"
                + " \"epa_actevalobj\": ["
                + "{\"id\": 11, \"person\": 51, \"ressyncstatus\": \"20\", \"evalfinishtype\": \"10\"},"
                + "{\"id\": 12, \"person\": 51, \"evalfinishtype\": \"30\"},"
                + "{\"id\": 13, \"person\": 51, \"evalfinishtype\": \"10\"}]}");
    }

    @Test
    public void archivedAndHandEnteredResultsCannotBeReset() {
        Map<Long, String> expected = new HashMap<>();
        expected.put(11L, "绩效结果已归档，不支持重置操作。");
        expected.put(12L, "该评估对象的绩效评估完成方式为“手工录入”，不支持重置。");

        // With false, object 12 gets the reset message; with true (next test), it gets the return
        // ("退回") message instead. The archive message is the same in both.
        assertEquals(expected, ResetEvalUtil.checkEvalCompletedReset(Arrays.asList(11L, 12L, 13L), false));
    }

    @Test
    public void throughTheInterfaceOnlyNormallyFinishedEvaluationsGoBack() {
        Map<Long, String> expected = new HashMap<>();
        expected.put(11L, "绩效结果已归档，不支持重置操作。");
        expected.put(12L, "绩效评估的完成方式为“手工录入”，不支持退回操作。");

        assertEquals(expected, ResetEvalUtil.checkEvalCompletedReset(Arrays.asList(11L, 12L, 13L), true));
    }
}
