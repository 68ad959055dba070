/*
 * Tests ExcelTemplateGenerate.genTemplate, which writes an xlsx for the areas in its parameters
 * and returns the file's URI. areaParams and loadArea are reused by IndImportStartTest. The tests
 * open the file with POI: row index 4 holds the field keys, row 5 the shown names, and rows from 6
 * on the indicator rows of instance 700. A hidden sheet named after the area plus "DDM" holds
 * choice lists. The export test changes config 800 and passes field permissions of a task node.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.TaskHost;

public class ExcelTemplateGenerateTest {

    /** The template parameters of the normal-indicator area 800 of evaluation object 1000, as the form hands them on. */
    static List<Map<String, Object>> areaParams(JSONObject pageCustomParams) {
        // One area: config 800 of type epa_normalconf, instance 700 of entity
        // epa_genareaind_assign, two decimals and score calculation way "1".
        Map<String, Object> area = new HashMap<>();
        area.put("arearegid", 2L);
        area.put("confid", 800L);
        area.put("areaInsId", 700L);
        area.put("entityName", "epa_genareaind_assign");
        area.put("entityConf", "epa_normalconf");
        area.put("numaccuracy", 2);
        area.put("scorecalcway", "1");
        // Writes into the caller's JSONObject, so processtype and taskId set by the caller stay
        // alongside these keys.
        pageCustomParams.put("isgroup", false);
        pageCustomParams.put("actevalobjid", 1000L);
        pageCustomParams.put("scoresystemid", 300L);
        area.put("pageCustomParams", pageCustomParams);
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(area);
        return params;
    }

    static void loadArea() throws Exception {
        TaskHost.loadData(Paths.get(ExcelTemplateGenerateTest.class.getResource("/data/indicator-import-area.json").toURI()));
    }

    private static List<String> cells(Row row) {
        List<String> texts = new ArrayList<>();
        // Cell.toString turns numeric cells into text such as "60.0", which is why the weight is
        // also read as a number.
        row.forEach(cell -> texts.add(cell.toString()));
        return texts;
    }

    private static String fileName(String url) throws Exception {
        // The URI must use the file scheme for File to accept it.
        return new File(new URI(url)).getName();
    }

    @Test
    public void importTemplateHoldsTheAreaSheetWithHeaderAndIndicatorRows() throws Exception {
        loadArea();
        JSONObject page = new JSONObject();
        page.put("processtype", "importtype");

        String url = ExcelTemplateGenerate.genTemplate(areaParams(page));

        LocalDate today = LocalDate.now();
        // The name ends in the current month and day, two digits each; 5 March gives _0305.
        assertEquals(String.format("评估表指标导入_%02d%02d.xlsx", today.getMonthValue(), today.getDayOfMonth()), fileName(url));
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(new URI(url)))) {
            // Two sheets: the visible area sheet named after the area and the hidden DDM sheet.
            assertEquals(2, wb.getNumberOfSheets());
            Sheet sheet = wb.getSheet("KPI");
            assertFalse(wb.isSheetHidden(wb.getSheetIndex(sheet)));
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("KPIDDM")));
            // the configured rating field is left out of the normal-indicator area; "允许修改" is added
            assertEquals("[id, indctrname, indctrscore, weight, iseditable]", cells(sheet.getRow(4)).toString());
            // A leading "*" marks the fields that must be filled in.
            assertEquals("[ID, *Indicator, Score, *Weight, 允许修改]", cells(sheet.getRow(5)).toString());
            List<String> first = cells(sheet.getRow(6));
            // The first data row carries the id of the first entry row of instance 700, which is
            // how an import matches it to an existing row.
            long rowId = BusinessDataServiceHelper.loadSingle(700L, "epa_genareains_assign")
                    .getDynamicObjectCollection("entryentity").get(0).getLong("id");
            assertEquals(String.valueOf(rowId), first.get(0));
            assertEquals("Sales", first.get(1));
            // Column 3 is the weight, stored as a number.
            assertEquals(60.0, sheet.getRow(6).getCell(3).getNumericCellValue(), 0.0);
            assertEquals("是", first.get(4));
            assertEquals("否", sheet.getRow(7).getCell(4).toString());
            // The count includes the header rows, so an extra indicator row would fail it.
            assertEquals(8, sheet.getPhysicalNumberOfRows());
            // the yes/no choices of the editable column sit on the hidden sheet
            assertEquals("是", wb.getSheet("KPIDDM").getRow(0).getCell(4).toString());
        }
    }

    @Test
    public void taskExportFollowsFieldPermissionsAndAdjustableScores() throws Exception {
        loadArea();
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(800L, "epa_normalconf");
        // Reverse points and adjust type "2" are saved before generation, and the export then has
        // the lower and upper limit columns of the adjusted score.
        conf.set("reversepoints", true);
        conf.set("adjusttype", "2");
        SaveServiceHelper.save(new DynamicObject[] {conf});
        JSONObject page = new JSONObject();
        page.put("processtype", "exporttype");
        page.put("taskId", 640L);

        List<Map<String, Object>> params = areaParams(page);
        // the node's field permissions: the score is hidden, the indicator name is optional
        params.get(0).put("areaperm", "[{\"areaFieldId\": 52, \"fieldDisplayItem\": false},"
                + " {\"areaFieldId\": 51, \"fieldDisplayItem\": true, \"fieldMustInputItem\": false}]");

        String url = ExcelTemplateGenerate.genTemplate(params);

        // The export type gives the file the export prefix instead of the import one.
        assertTrue(fileName(url), fileName(url).startsWith("评估表指标导出_"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(new URI(url)))) {
            Sheet sheet = wb.getSheet("KPI");
            assertEquals("[id, indctrname, weight, minevalscore, maxevalscore]", cells(sheet.getRow(4)).toString());
            // Field 52 (the score) is gone, the name loses its "*", and the export has no editable
            // column.
            assertEquals("[ID, Indicator, *Weight, *调整分下限, *调整分上限]", cells(sheet.getRow(5)).toString());
        }
    }
}
