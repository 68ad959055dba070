/*
 * Exercises PerResultAndHisUpdateTask on performance results and checks two things: the cycle
 * type, period, activity, person, org and job fields it fills, and the JSON it writes into the
 * data field of hrpi_perfresult rows. The first test checks the filled values and the pushed JSON.
 * The second breaks the activity's period so the first step fails, then asserts that neither the
 * historical fill nor the hrpi push happened. This shows the steps run in order and stop at the
 * first failure.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class PerResultAndHisUpdateTaskTest {

    private static DynamicObject result(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_performanceresult");
    }

    @Test
    public void resultFieldsAreFilledAndCurrentVersionsPushedToHrpi() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g10-perfresult-fields.json"));

        TaskHost.run(PerResultAndHisUpdateTask.class.getName(), Collections.emptyMap());

        // a result of the assessment: fields from its scheme, activity and perf file
        DynamicObject assessed = result(1L);
        assertEquals(1L, assessed.getLong("cycletype.id"));
        // assessperiod keeps the whole value, while period keeps it with the leading year removed;
        // the second test breaks exactly this split.
        assertEquals("2024Q3", assessed.getString("assessperiod"));
        assertEquals("Q3", assessed.getString("period"));
        assertEquals("2024 Q3 assessment", assessed.getString("activityname"));
        assertEquals("P001", assessed.getString("personNumber"));
        assertEquals("Sales", assessed.getString("adminorgname"));
        assertEquals("ACME", assessed.getString("companyname"));
        assertEquals("Seller", assessed.getString("jobname"));
        // level entries follow the level's rule grades in id order
        DynamicObjectCollection levels = assessed.getDynamicObjectCollection("levelresultentity");
        // get(0) and get(1) rely on the id order, so any other ordering of the level entries fails
        // these asserts.
        assertEquals(71L, levels.get(0).getLong("rulegrade.id"));
        assertEquals(72L, levels.get(1).getLong("rulegrade.id"));

        // historical results: cycle type from the period, employee and depemp from the perf file
        assertEquals(2L, result(2L).getLong("cycletype.id"));
        // Results 2 and 3 get different cycle types, 2 and 3, because their periods differ.
        assertEquals(3L, result(3L).getLong("cycletype.id"));
        assertEquals(48L, result(2L).getLong("employee.id"));
        assertEquals(49L, result(3L).getLong("depemp.id"));

        // current versions only reach the hrpi table, with the fields just filled
        JSONObject pushed = JSON.parseObject(BusinessDataServiceHelper.loadSingle(1L, "hrpi_perfresult").getString("data"));
        // positionname is checked only in the pushed JSON, so the push carries more fields than
        // are asserted on the result itself.
        assertEquals("Sales", pushed.getString("adminorgname"));
        assertEquals("Sales rep", pushed.getString("positionname"));
        // In the JSON, cycletype is a plain id number read with getLongValue, not a nested object.
        assertEquals(1L, pushed.getLongValue("cycletype"));
        assertEquals(2, pushed.getJSONArray("levelresultentity").size());
        assertEquals(2L, JSON.parseObject(BusinessDataServiceHelper.loadSingle(2L, "hrpi_perfresult").getString("data"))
                .getLongValue("cycletype"));
        // Result 3 is not a current version, so no hrpi row is written for it and loadSingle finds
        // nothing.
        assertNull(BusinessDataServiceHelper.loadSingle(3L, "hrpi_perfresult"));
    }

    @Test
    public void aFailingFirstStepStopsTheLaterSteps() throws Exception {
        TaskHost.loadData(Paths.get("src/test/resources/data/g10-perfresult-fields.json"));
        // a period shorter than its year cannot be split
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(30L, "epa_activity");
        // The period is saved before the run, so the task reads the broken value when it starts.
        activity.set("period", "Q3");
        SaveServiceHelper.save(new DynamicObject[] {activity});

        TaskHost.run(PerResultAndHisUpdateTask.class.getName(), Collections.emptyMap());

        // Both fields stay 0 on historical result 2, showing that the step after the failing one
        // never ran.
        assertEquals(0L, result(2L).getLong("cycletype.id"));
        assertEquals(0L, result(2L).getLong("employee.id"));
        // The hrpi push for current result 1 is skipped as well.
        assertNull(BusinessDataServiceHelper.loadSingle(1L, "hrpi_perfresult"));
    }
}
