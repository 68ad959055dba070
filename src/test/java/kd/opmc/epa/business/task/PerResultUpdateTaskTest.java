/*
 * Checks that PerResultUpdateTask gives a performance result the org of its perf file as pmdorg
 * only when pmdorg is absent or zero. It uses three results defined inline.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class PerResultUpdateTaskTest {

    @Test
    public void resultsWithoutManagementOrgTakeTheOrgOfTheirPerfFile() throws Exception {
        // Result 1 has no pmdorg, result 2 has pmdorg 0 and result 3 has org 300. The absent and
        // zero cases take the file's org (100 and 200), and the set value 300 wins over file 52's
        // 200.
        TaskHost.loadDataText("{\"bos_org\": [{\"id\": 100}, {\"id\": 200}, {\"id\": 300}],"
                + " \"pmd_perffile\": [{\"id\": 51, \"org\": 100}, {\"id\": 52, \"org\": 200}],"
                + " \"epa_performanceresult\": ["
                + "{\"id\": 1, \"perffilef7\": 51},"
                + "{\"id\": 2, \"perffilef7\": 52, \"pmdorg\": 0},"
                + "{\"id\": 3, \"perffilef7\": 52, \"pmdorg\": 300}]}");

        TaskHost.run(PerResultUpdateTask.class.getName(), Collections.emptyMap());

        assertEquals(100L, BusinessDataServiceHelper.loadSingle(1L, "epa_performanceresult").getLong("pmdorg.id"));
        assertEquals(200L, BusinessDataServiceHelper.loadSingle(2L, "epa_performanceresult").getLong("pmdorg.id"));
        assertEquals(300L, BusinessDataServiceHelper.loadSingle(3L, "epa_performanceresult").getLong("pmdorg.id"));
    }
}
