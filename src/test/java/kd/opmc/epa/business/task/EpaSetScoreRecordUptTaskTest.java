/*
 * Runs EpaSetScoreRecordUptTask over two assess nodes and two set-score records, then checks that
 * both records end up on the node that NodeTabMapEnum.EVAL_PROCESS names. The index check passes
 * only if that node is loaded id 4, the only node with index 2.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import standin.TaskHost;

public class EpaSetScoreRecordUptTaskTest {

    @Test
    public void everySetScoreRecordGetsTheEvaluationNode() throws Exception {
        // Record 11 already points at node 1 and record 12 has no node, so the task must overwrite
        // an existing link as well as fill a missing one.
        TaskHost.loadDataText("{\"epa_passessnode\": [{\"id\": 1, \"index\": 1}, {\"id\": 4, \"index\": 2}],"
                + " \"epa_objsetscorerecord\": ["
                + "{\"id\": 11, \"assessnode\": 1, \"score\": 80, \"createtime\": \"2024-03-01\"},"
                + "{\"id\": 12, \"score\": 90, \"createtime\": \"2024-02-01\"}]}");

        TaskHost.run(EpaSetScoreRecordUptTask.class.getName(), Collections.emptyMap());

        for (long id : new long[] {11L, 12L}) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "epa_objsetscorerecord");
            assertEquals(NodeTabMapEnum.EVAL_PROCESS.getNodeId().longValue(), record.getLong("assessnode.id"));
            assertEquals(2, record.getDynamicObject("assessnode").getLong("index"));
        }
        // Only record 11's score is checked, to show that relinking leaves its score at 80.
        assertEquals(80, BusinessDataServiceHelper.loadSingle(11L, "epa_objsetscorerecord").getBigDecimal("score").intValue());
    }
}
