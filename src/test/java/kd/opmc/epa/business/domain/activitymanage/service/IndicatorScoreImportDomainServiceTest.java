/*
 * Tests the indicator score import service against records loaded from a JSON data file. The
 * request helper builds one payload for activity number, area registration 2 and two indicator
 * items of performance file PF001 in area KPI. Each test calls the service and checks the returned
 * maps and the stored indicator rows 7001 and 7002. There is no @Before, so every test reloads the
 * data itself. The third test adds flow and import records and checks the refresh step, which runs
 * on the thread pool.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import standin.DataStore;
import standin.TaskHost;

public class IndicatorScoreImportDomainServiceTest {

    /**
     * Only the indicator name and qualityres vary per item, so the key the service reports is file
     * number, area name and indicator name joined, e.g. "PF001" + "KPI" + "Sales" gives
     * PF001KPISales.
     */
    private static Map<String, Object> item(String indicatorName, String qualityRes) {
        Map<String, Object> item = new HashMap<>();
        item.put("perffilenumber", "PF001");
        item.put("areaname", "KPI");
        item.put("indctrname", indicatorName);
        item.put("qualityres", qualityRes);
        item.put("iecs", new BigDecimal("88.5"));
        return item;
    }

    /**
     * Two items, Sales with 120 and Growth with 7; the first test shows that only Sales matches a
     * stored indicator row.
     */
    private static Map<String, Object> request(String activityNumber) {
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(item("Sales", "120"));
        items.add(item("Growth", "7"));
        Map<String, Object> request = new HashMap<>();
        request.put("activitynumber", activityNumber);
        request.put("arearegid", 2L);
        request.put("indicatorList", items);
        return request;
    }

    /**
     * The data file is located on the test classpath and converted to a Path before TaskHost loads
     * it.
     */
    private static void load() throws Exception {
        TaskHost.loadData(Paths.get(IndicatorScoreImportDomainServiceTest.class.getResource("/data/indicator-score-import.json").toURI()));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void importedValuesReachTheMatchedIndicatorAndTheRestIsListedAsFailed() throws Exception {
        load();

        Map<String, Object> result = new IndicatorScoreImportDomainService().updateEvalInfo(request("ACT-01"));

        assertEquals(Boolean.TRUE, result.get("success"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        // Matched items land in success_data and unmatched ones in failed_data, so the one failed
        // key here is the Growth item's.
        assertEquals("[PF001KPISales]", data.get("success_data").toString());
        assertEquals("[PF001KPIGrowth]", ((Collection<String>) data.get("failed_data")).toString());
        DynamicObject sales = BusinessDataServiceHelper.loadSingle(7001L, "epa_objgenareaind");
        assertEquals("120", sales.getString("qualityres"));
        // compareTo ignores scale, so 88.5 and a stored 88.50 count as equal where equals would
        // not.
        assertEquals(0, new BigDecimal("88.5").compareTo(sales.getBigDecimal("iecs")));
        assertEquals("Sales", sales.getString("indctrname"));
        // Row 7002 still has an empty qualityres, so the unmatched item wrote nothing.
        assertEquals("", BusinessDataServiceHelper.loadSingle(7002L, "epa_objgenareaind").getString("qualityres"));
    }

    @Test
    public void requestWithoutAKnownActivityIsRefused() throws Exception {
        load();
        IndicatorScoreImportDomainService service = new IndicatorScoreImportDomainService();

        // An empty number and a number with no activity are refused separately, each with its own
        // message under "message".
        Map<String, Object> noNumber = service.updateEvalInfo(request(""));
        Map<String, Object> unknown = service.updateEvalInfo(request("ACT-99"));

        assertEquals(Boolean.FALSE, noNumber.get("success"));
        assertEquals("请填写参数“activitynumber”。", noNumber.get("message"));
        assertEquals("未找到编码为“ACT-99”的考核活动。", unknown.get("message"));
        // Neither refused call wrote to row 7001.
        assertEquals("", BusinessDataServiceHelper.loadSingle(7001L, "epa_objgenareaind").getString("qualityres"));
    }

    @Test
    public void refreshAfterImportLeavesAnObjectWithoutEvaluationFlowOutOfCalculation() throws Exception {
        load();
        // object 1000 has a running evaluation flow, object 1001 (one imported indicator) has none
        DataStore.get().loadJson("{\"pbs_flowruproc\": [{\"id\": 600, \"actevalobj\": 1000, \"activity\": 100,"
                + " \"workflowtype\": \"2\", \"procstatus\": \"20\"}],"
                + " \"epa_objgenareaind\": [{\"id\": 7003, \"instanceid\": 701, \"entryseq\": 1, \"indctrname\": \"Cost\"}],"
                + " \"epa_objimportscoreind\": [{\"id\": 7502, \"activity\": 100, \"actevalobj\": 1001, \"area\": 701,"
                + "   \"indicator\": 7003, \"iecs\": 70}],"
                + " \"epa_actevalobj\": [{\"id\": 1001, \"activity\": 100, \"person\": 401}]}");
        IndicatorScoreImportDomainService service = new IndicatorScoreImportDomainService();

        // Indicators are queried for activity 100 and objects 1000 and 1001, then processed; the
        // work goes to the ThreadPool, so awaitIdle must run before the assertion or it could read
        // isincalc before the update.
        service.processScoreOfIndicator(service.queryIndicator(100L, Arrays.asList(1000L, 1001L)));
        ThreadPool.awaitIdle();

        // Object 1001 has an imported score but no evaluation flow, so it is not put into
        // calculation.
        assertFalse(BusinessDataServiceHelper.loadSingle(1001L, "epa_actevalobj").getBoolean("isincalc"));
    }
}
