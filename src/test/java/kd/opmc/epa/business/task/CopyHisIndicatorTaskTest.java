/*
 * Runs CopyHisIndicatorTask to copy indicators from historical activity 100 into activity 110 for
 * chosen evaluation objects. Objects are matched to the historical one through the same perf file,
 * and the counts of successes, failures and per-person messages come back in the custom data. The
 * tests cover one object that copies and one missing from the to-be-formulated list. They also
 * cover a broken perf file link and a changed area weight that blocks the copy and leaves the
 * target untouched.
 */
package kd.opmc.epa.business.task;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class CopyHisIndicatorTaskTest {

    /**
     * Loads fresh data and then runs. Tests that edit records between loading and running call run
     * directly instead.
     */
    private static Map<String, Object> copy(String objIds) throws Exception {
        TaskHost.loadData(Paths.get(CopyHisIndicatorTaskTest.class.getResource("/data/copy-his-indicator.json").toURI()));
        return run(objIds);
    }

    private static Map<String, Object> run(String objIds) throws Exception {
        // The id list and both activity ids are wrapped in the "@base64" and "@array" markers that
        // TaskHost.params reads.
        String params = "{\"evalObjectIds\": {\"@base64\": {\"@array\": " + objIds + "}},"
                + " \"copyActId\": {\"@base64\": 110}, \"fromActId\": {\"@base64\": 100}}";
        return TaskHost.run(CopyHisIndicatorTask.class.getName(), TaskHost.params(params)).getCustomData();
    }

    @SuppressWarnings("unchecked")
    private static List<String> messages(Map<String, Object> result) {
        return (List<String>) result.get("msgList");
    }

    @Test
    public void indicatorsOfTheSamePerfFileAreCopiedIntoTheJoinedObject() throws Exception {
        // 1000 copies, but 1001 fails because it is not in the to-be-formulated list.
        Map<String, Object> result = copy("[1000, 1001]");

        assertEquals(1, result.get("success"));
        assertEquals(1, result.get("fail"));
        assertEquals("Wang（P002）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", messages(result).get(0));
        DynamicObject area = BusinessDataServiceHelper.loadSingle(700L, "epa_objgenareains");
        // compareTo is used because BigDecimal.equals also compares scale, so 100 and 100.00 would
        // not be equal.
        assertEquals(0, new BigDecimal(100).compareTo(area.getBigDecimal("areaweight")));
        DynamicObjectCollection rows = area.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Sales", rows.get(0).getString("indctrname"));
        assertEquals(0, new BigDecimal(40).compareTo(rows.get(1).getBigDecimal("weight")));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1000L, "epa_actevalobj");
        // After the copy the indicator group is cleared to 0; the blocked copy at the end leaves
        // it at 950.
        assertEquals(0L, obj.getLong("indigroup.id"));
        assertEquals(0, new BigDecimal("1.00").compareTo(obj.getBigDecimal("assweight")));
        assertEquals("100/100", obj.getString("assscore"));
    }

    private static void change(String entity, long id, String field, Object value) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, entity);
        record.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    @Test
    public void objectWithoutAHistoricalCounterpartFails() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/copy-his-indicator.json").toURI()));
        // Pointing historical object 1100 at perf file 901 breaks its match with 1000's perf file,
        // so no counterpart is found.
        change("epa_actevalobj", 1100L, "perffile", 901L);

        Map<String, Object> result = run("[1000]");

        assertEquals(1, result.get("fail"));
        assertEquals("Li（P001）：所选历史考核活动未找到当前制定对象。", messages(result).get(0));
    }

    @Test
    public void differentAreaConfigurationBlocksTheCopy() throws Exception {
        TaskHost.loadData(Paths.get(getClass().getResource("/data/copy-his-indicator.json").toURI()));
        // A weight of 80 makes the area configuration differ from the historical one. The copy is
        // refused, so the rows stay "Preset" and the indicator group keeps 950.
        change("epa_normalconf", 810L, "weight", new BigDecimal(80));

        Map<String, Object> result = run("[1000]");

        assertEquals(0, result.get("success"));
        assertEquals(1, result.get("fail"));
        assertEquals("Li（P001）：当前考核活动评估表单区域“KPI”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。",
                messages(result).get(0));
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(700L, "epa_objgenareains")
                .getDynamicObjectCollection("entryentity");
        assertEquals("Preset", rows.get(0).getString("indctrname"));
        assertEquals(950L, BusinessDataServiceHelper.loadSingle(1000L, "epa_actevalobj").getLong("indigroup.id"));
    }
}
