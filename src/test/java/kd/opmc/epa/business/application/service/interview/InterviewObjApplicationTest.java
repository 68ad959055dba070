/*
 * Tests the interview application on the g9-interview data, reloaded before each test from a path
 * relative to the working directory. It finishes and deletes interview objects, counts flows,
 * looks for objects waiting for interview and formats an audited result. The result test adds its
 * own files, forms, activities and results with TaskHost.loadDataText.
 */
package kd.opmc.epa.business.application.service.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class InterviewObjApplicationTest {

    private final InterviewObjApplication app = new InterviewObjApplication();

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g9-interview.json"));
    }

    @Test
    public void finishingCompletesTheInterview() {
        // Finishing object 801 sets it to '30', stamps an end time and records user 1001 as
        // modifier.
        app.finishIntview(Arrays.asList(801L));

        DynamicObject interObj = BusinessDataServiceHelper.loadSingle(801L, "epa_interobj");
        assertEquals("30", interObj.getString("interstatus"));
        assertTrue(interObj.get("endtime") != null);
        assertEquals(1001L, interObj.getLong("modifier.id"));
    }

    @Test
    public void deletingExitsTheFlowAndRemovesTheObject() {
        // Deleting 804 also puts its process 900 into '60', and object 801 stays.
        app.deleteInterObj(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(804L, "epa_interobj")});

        assertNull(BusinessDataServiceHelper.loadSingle(804L, "epa_interobj"));
        assertEquals("60", BusinessDataServiceHelper.loadSingle(900L, "pbs_flowruproc").getString("procstatus"));
        assertTrue(BusinessDataServiceHelper.loadSingle(801L, "epa_interobj") != null);
    }

    @Test
    public void flowsAreCountedAndWaitingObjectsFound() {
        // Activity 700 maps flow 730 to a count of 3, and only 700 has an object waiting for
        // interview.
        assertEquals(Collections.singletonMap((Object) 730L, 3L), app.queryInterviewFlowsMap(700L));
        assertTrue(app.isExistsTobeInterObjByActId(700L));
        assertFalse(app.isExistsTobeInterObjByActId(701L));
    }

    @Test
    public void auditedResultIsShownInTheFormsPrecision() {
        TaskHost.loadDataText("{\"pmd_perffile\": [{\"id\": 3101}], \"epa_assessform\": [{\"id\": 200, \"numaccuracy\": 1, \"scaletype\": \"20\"}],"
                + " \"epa_activity\": [{\"id\": 100, \"assessform\": 200}, {\"id\": 101}],"
                + " \"epa_performanceresult\": ["
                + "{\"id\": 1, \"perffilef7\": 3101, \"activity\": 100, \"status\": \"C\", \"iscurrentversion\": true, \"score\": 87.46, \"assessleveltext\": \"A\"},"
                + "{\"id\": 2, \"perffilef7\": 3101, \"activity\": 100, \"status\": \"C\", \"iscurrentversion\": false, \"score\": 60},"
                + "{\"id\": 3, \"perffilef7\": 3101, \"activity\": 101, \"status\": \"C\", \"iscurrentversion\": true, \"score\": 90.5}]}");

        // Only the current-version result with status 'C' counts, so result 2 (60) is skipped.
        // With numaccuracy 1, 87.46 becomes 87.4, dropping the digit rather than rounding, and the
        // level text follows a slash.
        assertEquals("87.4/A", app.getAuditedEvaResultByPerffileAndActivity(100L, 3101L));
        // no form: two decimals, half up
        assertEquals("90.50", app.getAuditedEvaResultByPerffileAndActivity(101L, 3101L));
        // A null activity or an unknown file gives an empty string.
        assertEquals("", app.getAuditedEvaResultByPerffileAndActivity(null, 3101L));
        assertEquals("", app.getAuditedEvaResultByPerffileAndActivity(100L, 9999L));
    }
}
