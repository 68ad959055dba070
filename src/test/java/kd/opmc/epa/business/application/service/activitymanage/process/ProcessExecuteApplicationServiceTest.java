/*
 * Checks the count queries of the process-execute service against the g1-processcounts.json
 * fixture for activity 100. It covers the tab counts of one node, the counts across the activity's
 * time plan entries, the joined and exited totals, the current node index, the co-organiser count,
 * and the summary tab's waiting and summarised counts. No test here saves anything, so each query
 * reads the fixture exactly as it was loaded before the test.
 */
package kd.opmc.epa.business.application.service.activitymanage.process;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class ProcessExecuteApplicationServiceTest {

    private final ProcessExecuteApplicationService service = new ProcessExecuteApplicationService();

    @Before
    public void load() throws Exception {
        // Reads the fixture through the classpath resource, so the JSON must be on the test
        // classpath under /data.
        TaskHost.loadData(Paths.get(getClass().getResource("/data/g1-processcounts.json").toURI()));
    }

    @Test
    public void nodeTabCountsReadThePreviousNodesFinishedObjectsAsToDo() {
        // Evaluation is the second node: "to be evaluated" are the objects done with node 1 (key
        // "130"), "evaluating" those at "220", "evaluated" those with an evaluated flow record.
        Map<String, Integer> expected = new HashMap<>();
        expected.put("待评估", 1);
        expected.put("评估中", 1);
        expected.put("已评估", 1);
        // Map equality needs exactly these three tab labels as keys, each counting one object,
        // with no extra key.
        assertEquals(expected, service.queryNodeCountByActId(100L, 2, 4L));
    }

    @Test
    public void activityCountsSkipExitedObjects() {
        Map<String, Integer> expected = new HashMap<>();
        expected.put("1", 1);
        expected.put("2", 2);
        expected.put("3", 0);
        expected.put("completed", 1);
        expected.put("joinflexparticipated", 5);
        expected.put("joined", 1);
        // The time plan entries come from the stored activity itself, so the per-node keys "1" to
        // "3" follow its entries. Key "3" must be present with 0, because HashMap equality fails
        // on a missing key.
        assertEquals(expected, service.queryCountByActId(100L,
                BusinessDataServiceHelper.loadSingle(100L, "epa_activity").getDynamicObjectCollection("timeplanentry")));

        // Joined objects split into 3 still in hand and 1 exited; the test name ties the exited
        // one to its absence from the counts above.
        Map<String, Integer> join = service.queryJoinInCountByActId(100L);
        assertEquals(Integer.valueOf(3), join.get("haveInHand"));
        assertEquals(Integer.valueOf(1), join.get("exited"));
        assertEquals(3, service.getNowNodeIndex(100L));
        assertEquals(2, service.countCoorganizerByActivityId(100L));
    }

    @Test
    public void summaryTabCountsWaitingAndSummarisedObjects() {
        Map<String, Integer> expected = new HashMap<>();
        // Waiting: none done with evaluation and none summarising; summarised: object 5.
        expected.put("notcompletedCount", 0);
        expected.put("completedCount", 1);
        // The map must hold exactly these two keys; the comment above gives why waiting is 0.
        assertEquals(expected, service.queryPerformSummaryCountByActId(100L, 4L, 5L));
    }
}
