/*
 * Exercises the AssessEvaluatedDomainService singleton against the start-evaluate data.
 * startEvaluate takes object ids and a second argument (2 here) and returns a ResponseResult. Its
 * data map holds another map with sucesscount, failcount and failList. completeEvaluate finishes
 * an object's current node, and also the whole evaluation when that node is the activity's last.
 * The two calls must come in order: an object still at assessstaus 10 is refused, so the first
 * test sets 20 before completing.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.common.vo.ResponseResult;
import standin.DataStore;
import standin.TaskHost;

public class AssessEvaluatedDomainServiceTest {

    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(AssessEvaluatedDomainServiceTest.class.getResource("/data/start-evaluate.json").toURI()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startEvaluateThenCompleteEvaluateOnTheLastNode() throws Exception {
        load();

        // Of objects 11 and 12, one starts and one fails; the failure is listed under dealernum
        // P002.
        ResponseResult result = AssessEvaluatedDomainService.getInstance().startEvaluate(Arrays.asList(11L, 12L), 2);
        // Runs the messages queued during startEvaluate now, before the checks read the objects.
        MQFactory.deliverPending();

        assertTrue(result.isSuccess());
        Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) result.getData()).get("data");
        assertEquals(1, data.get("sucesscount"));
        assertEquals(1, data.get("failcount"));
        assertEquals("P002", ((List<Map<String, String>>) data.get("failList")).get(0).get("dealernum"));
        DynamicObject started = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        // Object 11 moves to node 4 with nodestatus 20 at node index 2, while object 12 stays on
        // node 1.
        assertEquals(4L, started.getLong("assessnode.id"));
        assertEquals("20", started.getString("nodestatus"));
        assertEquals(2L, started.getLong("nodeindex"));
        assertEquals("10", started.getString("startstatus"));
        assertEquals("20", started.getString("evalflowins.procstatus"));
        assertEquals(1L, BusinessDataServiceHelper.loadSingle(12L, "epa_actevalobj").getLong("assessnode.id"));

        // the evaluation node is the activity's last (2 time-plan entries, node index 2)
        started.set("assessstaus", "20");
        // The status is saved straight through DataStore so that completeEvaluate finds the object
        // in evaluation.
        DataStore.get().save(new DynamicObject[] {started});
        AssessEvaluatedDomainService.getInstance().completeEvaluate(11L);

        // On the last node completion clears assessnode, sets assessstaus 30, finish type 10 and a
        // complete time, and sets nodestatus 30 on the object's record.
        DynamicObject completed = BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj");
        assertEquals("30", completed.getString("assessstaus"));
        assertNull(completed.getDynamicObject("assessnode"));
        assertEquals("10", completed.getString("evalfinishtype"));
        assertNotNull(completed.getDate("completetime"));
        DynamicObject record = DataStore.get().load("epa_actobjrecord",
                new QFilter[] {new QFilter("actevalobj", "=", 11L)}, null, -1)[0];
        assertEquals("30", record.getString("nodestatus"));
    }

    @Test
    public void completeEvaluateBeforeTheLastNodeOnlyMarksTheNodeEvaluated() throws Exception {
        load();
        // Activity 101 has three time-plan entries while object 13 sits at node index 2, so node 4
        // is not the last; in the first test two entries and index 2 made it the last.
        DataStore.get().loadJson("{\"epa_activity\": [{\"id\": 101, \"timeplanentry\": [{\"activity\": 1}, {\"activity\": 4}, {\"activity\": 5}]}],"
                + " \"epa_actevalobj\": [{\"id\": 13, \"activity\": 101, \"assessnode\": 4, \"nodestatus\": \"20\", \"nodeindex\": 2, \"assessstaus\": \"20\"}],"
                + " \"epa_actobjrecord\": [{\"id\": 14, \"actevalobj\": 13, \"assessnode\": 4, \"nodestatus\": \"20\"}]}");

        AssessEvaluatedDomainService.getInstance().completeEvaluate(13L);

        // Only the node closes: nodestatus 30 on the object and on its record, while assessstaus
        // stays 20 and assessnode stays 4.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(13L, "epa_actevalobj");
        assertEquals("30", obj.getString("nodestatus"));
        assertEquals("20", obj.getString("assessstaus"));
        assertEquals(4L, obj.getLong("assessnode.id"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(14L, "epa_actobjrecord").getString("nodestatus"));
    }

    @Test
    public void badInputIsRejected() throws Exception {
        load();

        // An empty id list is refused at once, with the required-field message as the data.
        ResponseResult empty = AssessEvaluatedDomainService.getInstance().startEvaluate(Collections.emptyList(), 2);
        assertFalse(empty.isSuccess());
        assertEquals("要启动的评估对象ID[evalObjectIds]为必填项", empty.getData());

        try {
            // Object 11 still has assessstaus 10 from the data, so it is not in evaluation and
            // completeEvaluate throws a KDException.
            AssessEvaluatedDomainService.getInstance().completeEvaluate(11L);
            fail("an object not in evaluation is completed");
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("“绩效评估>评估中”列表中找不到该数据"));
        }
        // The refused call leaves the object's status unchanged.
        assertEquals("10", BusinessDataServiceHelper.loadSingle(11L, "epa_actevalobj").getString("assessstaus"));
    }
}
