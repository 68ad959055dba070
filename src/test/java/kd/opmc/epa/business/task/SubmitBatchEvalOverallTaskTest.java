/*
 * Calls SubmitBatchEvalOverallTask.startCheckTask directly, not through TaskHost.run, on the
 * activity records of the eval-obj-utils data set, and reads the counts from the "data" map of its
 * result.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class SubmitBatchEvalOverallTaskTest {

    /** The check hands back the counts of the rows it was given. */
    @Test
    @SuppressWarnings("unchecked")
    public void startCheckTaskReturnsTheCounts() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/eval-obj-utils.json").toURI()));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Loads every epa_actobjrecord row with no filter and only the actevalobj field; the data
        // set holds two.
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load("epa_actobjrecord", "actevalobj", new QFilter[0], null)));

        Map<String, Object> data = (Map<String, Object>) SubmitBatchEvalOverallTask.startCheckTask(rows).get("data");

        // Both given rows are counted, and both are counted as passing.
        assertEquals(2, data.get("totalcount"));
        assertEquals(2, data.get("sucesscount"));
    }
}
