/*
 * Tests indicator import through IndicatorImportDomainService.indicatorImportSave. The method
 * takes one request map per evaluated object, each holding area entries with indicator rows, plus
 * a flag: false replaces an area's rows and true adds to them. Each test first calls load() to
 * reset the fixture, then builds requests with indicator and objectAreaRows and calls the save.
 * Afterwards it reads area instance 700 and object 1000 back through BusinessDataServiceHelper, or
 * inspects the error maps in the result.
 */
package kd.opmc.epa.business.domain.indicator.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.TaskHost;

public class IndicatorImportDomainServiceTest {

    /**
     * Builds one indicator row in the import form's shape; score and weight stay strings, so the
     * service must parse them itself.
     */
    private static Map<String, Object> indicator(String name, String score, String weight) {
        Map<String, Object> row = new HashMap<>();
        row.put("indctrname", name);
        row.put("indctrscore", score);
        row.put("weight", weight);
        return row;
    }

    /**
     * Wraps the rows in a request for one object with a single area entry, always area instance
     * 700, the area the fixture gives object 1000; the rows are copied into an ArrayList so the
     * entry is not the fixed-size view Arrays.asList returns.
     */
    @SafeVarargs
    private static Map<String, Object> objectAreaRows(long objId, Map<String, Object>... rows) {
        Map<String, Object> area = new HashMap<>();
        area.put("areainsid", 700L);
        area.put("entryentity", new ArrayList<>(Arrays.asList(rows)));
        List<Map<String, Object>> areas = new ArrayList<>();
        areas.add(area);
        Map<String, Object> param = new HashMap<>();
        param.put("evalobjid", objId);
        param.put("areaentry", areas);
        return param;
    }

    /** Object 1000 of activity 100 (weighted form) with area 700: Sales 60 and Quality 40, area weight 100. */
    private static void load() throws Exception {
        // Called at the start of each test so each one starts from the fixture's data instead of
        // what an earlier test saved; the file is resolved from the test classpath.
        TaskHost.loadData(Paths.get(IndicatorImportDomainServiceTest.class.getResource("/data/indicator-formulate-flow.json").toURI()));
    }

    private static DynamicObjectCollection areaRows() {
        // Reads the stored indicator rows of area 700 afresh, so assertions see what was saved and
        // not the request maps.
        return BusinessDataServiceHelper.loadSingle(700L, "epa_objgenareains").getDynamicObjectCollection("entryentity");
    }

    @Test
    public void replacingImportRewritesTheAreaAndTheObjectTotals() throws Exception {
        load();
        List<Map<String, Object>> params = new ArrayList<>();
        // Replaces Sales 60 and Quality 40 with Sales 70 and Service 20, weights summing to 90
        // against the area weight of 100.
        params.add(objectAreaRows(1000L, indicator("Sales", "70", "70"), indicator("Service", "20", "20")));

        Map<String, Object> result = new IndicatorImportDomainService().indicatorImportSave(params, false);

        assertEquals(Boolean.TRUE, result.get("success"));
        DynamicObjectCollection rows = areaRows();
        assertEquals(2, rows.size());
        assertEquals("Service", rows.get(1).getString("indctrname"));
        // compareTo is used instead of equals so that a stored 20.00 still matches 20, whatever
        // the scale.
        assertEquals(0, new BigDecimal(20).compareTo(rows.get(1).getBigDecimal("realweight")));
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(1000L, "epa_actevalobj");
        // The object totals follow the new rows: 70 + 20 = 90 of 100, stored as weight 0.90 and
        // score text "90/100".
        assertEquals(0, new BigDecimal("0.90").compareTo(obj.getBigDecimal("assweight")));
        assertEquals("90/100", obj.getString("assscore"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void addedRowsOverTheAreaWeightAreRefusedWhole() throws Exception {
        load();
        List<Map<String, Object>> params = new ArrayList<>();
        // Adding Growth 10 to the existing 60 + 40 = 100 would give 110, above the area weight of
        // 100, so the whole save is refused.
        params.add(objectAreaRows(1000L, indicator("Growth", "10", "10")));

        Map<String, Object> result = new IndicatorImportDomainService().indicatorImportSave(params, true);

        assertEquals(Boolean.FALSE, result.get("success"));
        // On failure "data" holds a list of error maps; each names the area and carries a
        // failed_msg map with the field and the message.
        Map<Object, Object> error = ((List<Map<Object, Object>>) result.get("data")).get(0);
        assertEquals(700L, error.get("areainsid"));
        Map<String, String> failed = (Map<String, String>) error.get("failed_msg");
        assertEquals("weight", failed.get("field"));
        assertEquals("区域中指标“权重”之后和须小于或等于区域“权重”。", failed.get("error"));
        // Still two rows: the refused import wrote nothing into the area.
        assertEquals(2, areaRows().size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void unknownObjectInTheRequestStopsTheWholeSave() throws Exception {
        load();
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(objectAreaRows(1000L, indicator("Sales", "50", "50")));
        // Object 999 is not in the fixture; it comes second, so the test shows the valid first
        // request is not saved either.
        params.add(objectAreaRows(999L, indicator("Sales", "50", "50")));

        Map<String, Object> result = new IndicatorImportDomainService().indicatorImportSave(params, false);

        assertEquals(Boolean.FALSE, result.get("success"));
        Map<Object, Object> error = ((List<Map<Object, Object>>) result.get("data")).get(0);
        assertEquals(999L, error.get("evalobjid"));
        assertEquals("该数据不存在，请检查后再执行。", ((Map<String, String>) error.get("failed_msg")).get("error"));
        // Sales still weighs 60, as in the fixture, proving object 1000's rows were not rewritten.
        assertEquals(0, new BigDecimal(60).compareTo(areaRows().get(0).getBigDecimal("weight")));
    }
}
