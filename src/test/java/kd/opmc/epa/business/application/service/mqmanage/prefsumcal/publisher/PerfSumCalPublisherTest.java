/*
 * Publishes sum-calculation tasks with PerfSumCalPublisher, delivers the queued messages through
 * MQFactory.deliverPending, and checks what the consumer wrote onto the tasks, the evaluated
 * objects and the calculation items. The data comes from perfsum-cal.json and is reloaded before
 * every test.
 */
package kd.opmc.epa.business.application.service.mqmanage.prefsumcal.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

/** A published batch of sum tasks is delivered to PerfSumCalConsumer and calculated. */
public class PerfSumCalPublisherTest {

    @Before
    public void load() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/perfsum-cal.json").toURI()));
    }

    private static DynamicObject task(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_perfsumcaltask");
    }

    private static DynamicObject evalObj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "epa_actevalobj");
    }

    @Test
    public void publishedTaskIsCalculatedByTheConsumer() {
        PerfSumCalPublisher.publish(Collections.singletonList(61L));
        // Publishing sets task 61 to '20' right away, before anything is delivered.
        assertEquals("20", task(61L).getString("taskstatus"));

        // deliverPending returns the number of messages it delivered; one here.
        assertEquals(1, MQFactory.deliverPending());

        assertEquals("40", task(61L).getString("taskstatus"));
        assertTrue(task(61L).getDate("starttime") != null);
        DynamicObject obj = evalObj(11L);
        // Q1 from the performance result (80), Q2 from the object itself (90); weights 40/60.
        assertEquals(0, obj.getBigDecimal("mpsop").compareTo(new java.math.BigDecimal("86")));
        assertEquals("1", obj.getString("mplop"));
        assertEquals("Q1,Q2", obj.getString("mpsopflag"));
        assertTrue(obj.getBoolean("ismpcalc"));
        assertEquals("1", obj.getString("mpsopgenway"));
        assertEquals(700L, obj.getLong("mprealrule.id"));
        DynamicObject[] items = BusinessDataServiceHelper.load("epa_mpcalcitem", "id,timetag,sop,datasource,number",
                new QFilter[] {new QFilter("evaobj", "=", 11L)}, null);
        assertEquals(2, items.length);
        // There is one item per period, two in all, and each number carries the MP prefix.
        assertTrue(items[0].getString("number").startsWith("MP"));
    }

    @Test
    public void missingPeriodUnderNoSumRuleRecordsTheError() {
        PerfSumCalPublisher.publish(Collections.singletonList(62L));
        MQFactory.deliverPending();

        // The task still ends in '40' when the calculation fails; the error is stored on the
        // object and mpsop stays unset.
        assertEquals("40", task(62L).getString("taskstatus"));
        DynamicObject obj = evalObj(12L);
        assertFalse(obj.getBoolean("ismpcalc"));
        assertNull(obj.get("mpsop"));
        assertEquals("汇总计算失败，未获取到“Q3”的结果数据。", obj.getString("mpcalcerrmsg"));
    }

    @Test
    public void taskTakenByAnotherRunIsSkippedByTheConsumer() {
        // The raw message goes straight to the queue without PerfSumCalPublisher, so task 63 keeps
        // its '30' from the data; the body shows the batchTaskIdList and pushTime fields that the
        // consumer reads.
        MQFactory.get().createSimplePublisher("opmc", "kd.opmc.epa.opmc_epa_perfsumcal_queue")
                .publish("{\"batchTaskIdList\": [63], \"pushTime\": 0}");
        MQFactory.deliverPending();

        // The consumer skips a task that is already in '30', writing no totals and no items for
        // object 11.
        assertEquals("30", task(63L).getString("taskstatus"));
        assertFalse(evalObj(11L).getBoolean("ismpcalc"));
        assertEquals(0, BusinessDataServiceHelper.load("epa_mpcalcitem", "id", new QFilter[] {new QFilter("evaobj", "=", 11L)}, null).length);
    }
}
