/*
 * Tests IndImportStart through a round trip: it generates the template of area 800, lets a
 * callback fill the workbook in memory, writes it to bytes and imports it with the same area
 * parameters. The result map holds msg, total, success and rowErrors, which is keyed by sheet name
 * and then by row number. The tests read the entry rows of instance 700 back, ordered by entryseq.
 * Cases cover update and add, rows breaking area rules, a wrong sheet name, import from a task
 * with preset indicators, and optional basedata columns.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.DataStore;

public class IndImportStartTest {

    /**
     * Downloads the import template of area 800 (evaluation object 1000), lets the user fill in
     * its sheet "KPI" and imports the workbook with the same area parameters.
     */
    private static Map<String, Object> importFilled(Consumer<XSSFWorkbook> fill) throws Exception {
        // With no task and no extra records.
        return importFilled(null, fill);
    }

    /** The same for the formulation task given (null: not from a task). */
    private static Map<String, Object> importFilled(Long taskId, Consumer<XSSFWorkbook> fill) throws Exception {
        return importFilled(taskId, null, fill);
    }

    /** The same with the records of extraData (data-file form, null: none) added to the area's. */
    private static Map<String, Object> importFilled(Long taskId, String extraData, Consumer<XSSFWorkbook> fill) throws Exception {
        // The extra records are loaded after the area data, so they are added to what the area
        // data holds.
        ExcelTemplateGenerateTest.loadArea();
        if (extraData != null) {
            DataStore.get().loadJson(extraData);
        }
        JSONObject page = new JSONObject();
        page.put("processtype", "importtype");
        if (taskId != null) {
            page.put("taskId", taskId);
        }
        List<Map<String, Object>> params = ExcelTemplateGenerateTest.areaParams(page);
        // The same params object goes to the generator and to IndImportStart, so the import reads
        // the area config the template was made from.
        String url = ExcelTemplateGenerate.genTemplate(params);
        ByteArrayOutputStream filled = new ByteArrayOutputStream();
        // The template is read from its file, filled and written to memory; the bytes become the
        // upload.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(new File(new URI(url))))) {
            fill.accept(wb);
            wb.write(filled);
        }
        return new IndImportStart(params).start(new ByteArrayInputStream(filled.toByteArray()));
    }

    /** Adds an indicator row (name, score, weight) below the rows of the template. */
    private static void addRow(Sheet sheet, String name, double score, double weight) {
        // The new row leaves column 0 (the id) empty, so the import adds a row; columns 1 to 3 are
        // name, score and weight in the template's key order.
        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
        row.createCell(1).setCellValue(name);
        row.createCell(2).setCellValue(score);
        row.createCell(3).setCellValue(weight);
    }

    /** The column of the template sheet whose field key (row 5) is the one given. */
    private static int column(Sheet sheet, String key) {
        // Scans row index 4, where the template puts its field keys.
        for (Cell cell : sheet.getRow(4)) {
            if (key.equals(cell.toString())) {
                return cell.getColumnIndex();
            }
        }
        // A missing key fails the test.
        throw new AssertionError(key + " not in " + sheet.getRow(4));
    }

    private static DynamicObject[] indicators() {
        // Ordered by entryseq, so index 0 is the first template row, 7001.
        return BusinessDataServiceHelper.load("epa_genareaind_assign",
                "id,instanceid,entryseq,indctrname,indctrtype,indctrscore,weight,flowrutask,flowrunode,addnodeindex,iseditable",
                new QFilter[] {new QFilter("instanceid", "=", 700L)}, "entryseq");
    }

    @Test
    public void filledTemplateUpdatesAndAddsTheAreaIndicators() throws Exception {
        Map<String, Object> result = importFilled(wb -> {
            Sheet sheet = wb.getSheet("KPI");
            // Weight of the first indicator goes from 60 to 50, and one row is added with score 10
            // and weight 10.
            sheet.getRow(6).getCell(3).setCellValue(50);
            addRow(sheet, "Growth", 10, 10);
        });

        assertEquals("", result.get("msg"));
        // Three rows in all: the two template rows and the added one.
        assertEquals(3, result.get("total"));
        assertEquals(3, result.get("success"));
        DynamicObject[] indicators = indicators();
        assertEquals(3, indicators.length);
        // The existing row keeps id 7001, so it was updated, not replaced.
        assertEquals(7001L, indicators[0].getLong("id"));
        assertEquals(0, new BigDecimal(50).compareTo(indicators[0].getBigDecimal("weight")));
        assertEquals("Growth", indicators[2].getString("indctrname"));
        // The added row takes the next entryseq, 3.
        assertEquals(3, indicators[2].getInt("entryseq"));
        assertEquals(0, new BigDecimal(10).compareTo(indicators[2].getBigDecimal("indctrscore")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void rowsBreakingTheAreaRulesAreReportedAndNotSaved() throws Exception {
        Map<String, Object> result = importFilled(wb -> {
            Sheet sheet = wb.getSheet("KPI");
            // The added rows sit at indexes 8, 9 and 10 and are reported as rows 9, 10 and 11,
            // one-based like the reference to row 7 in the first message; Sales repeats a name,
            // 10.125 has three decimals where two are allowed, and Service's weight 10 comes on
            // top of 60 and 40, beyond the area weight of 100.
            addRow(sheet, "Sales", 0, 0);
            addRow(sheet, "Growth", 10, 10.125);
            addRow(sheet, "Service", 10, 10);
        });

        assertEquals(5, result.get("total"));
        // Only the two template rows pass; none of the three added rows is saved.
        assertEquals(2, result.get("success"));
        Map<Integer, List<String>> errors = ((Map<String, Map<Integer, List<String>>>) result.get("rowErrors")).get("KPI");
        assertEquals("[与第7行的指标名称“Sales”重复。]", errors.get(9).toString());
        assertEquals("[字段“权重”超出小数位限制：10.125。]", errors.get(10).toString());
        assertEquals("[区域中指标“权重”之和已超过区域权重：100。]", errors.get(11).toString());
        assertEquals(2, indicators().length);
    }

    @Test
    public void workbookWhoseSheetIsNotAnAreaIsRejectedWhole() throws Exception {
        // Renaming the only area sheet makes the whole workbook refused: nothing is counted and
        // the first weight stays 60.
        Map<String, Object> result = importFilled(wb -> wb.setSheetName(0, "Other"));

        assertTrue(String.valueOf(result.get("msg")), String.valueOf(result.get("msg")).contains("“sheet名称”应与评估表单中“区域名称”保持一致"));
        assertEquals(0, result.get("total"));
        assertEquals(0, new BigDecimal(60).compareTo(indicators()[0].getBigDecimal("weight")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void formulatorMayNotChangePresetIndicatorsAndAddsToTheTaskNode() throws Exception {
        // 7001 is editable, 7002 is a preset indicator that may not be edited
        Map<String, Object> result = importFilled(640L, wb -> {
            Sheet sheet = wb.getSheet("KPI");
            sheet.getRow(6).getCell(3).setCellValue(50);
            sheet.getRow(7).getCell(3).setCellValue(30);
            addRow(sheet, "Growth", 10, 10);
        });

        // The first row and the added row pass; the preset row at index 7 is reported as row 8.
        assertEquals(2, result.get("success"));
        Map<Integer, List<String>> errors = ((Map<String, Map<Integer, List<String>>>) result.get("rowErrors")).get("KPI");
        assertEquals("[预设的指标不支持更新]", errors.get(8).toString());
        DynamicObject[] indicators = indicators();
        assertEquals(0, new BigDecimal(50).compareTo(indicators[0].getBigDecimal("weight")));
        // The preset indicator keeps its weight of 40 instead of the 30 entered.
        assertEquals(0, new BigDecimal(40).compareTo(indicators[1].getBigDecimal("weight")));
        DynamicObject added = indicators[2];
        assertEquals("Growth", added.getString("indctrname"));
        // The added row is tied to task 640 and its node 610 and has addnodeindex 1; it is not
        // editable.
        assertEquals(640L, added.getLong("flowrutask.id"));
        assertEquals(610L, added.getLong("flowrunode.id"));
        assertEquals(1, added.getInt("addnodeindex"));
        assertFalse(added.getBoolean("iseditable"));
    }

    /**
     * The area's fields also hold an optional indicator type and an optional interval score; the
     * template writes them as indctrtype.number/indctrtype.name and intervalscore.name, and the
     * filled template passes its own template check.
     */
    @Test
    public void optionalIndicatorTypeAndIntervalColumnsOfTheTemplateAreImported() throws Exception {
        // Registers fields 55 and 56 of area 2 as optional basedata fields and gives config 800
        // five fields, the two new ones included.
        String typeFields = "{\"pbs_indicatortype\": [{\"id\": 901, \"number\": \"FIN\", \"name\": \"Financial\"}],"
                + " \"epa_areafieldreg\": ["
                + "{\"id\": 55, \"area\": 2, \"number\": \"indctrtype\", \"name\": \"指标类型\", \"proptype\": \"BasedataProp\", \"ismustinput\": false},"
                + " {\"id\": 56, \"area\": 2, \"number\": \"intervalscore\", \"name\": \"评分间隔方案\", \"proptype\": \"BasedataProp\", \"ismustinput\": false}],"
                + " \"epa_normalconf\": [{\"id\": 800, \"entryentity\": [{\"areafield\": 51, \"fieldcustname\": \"Indicator\"},"
                + " {\"areafield\": 52, \"fieldcustname\": \"Score\"}, {\"areafield\": 53, \"fieldcustname\": \"Weight\"},"
                + " {\"areafield\": 55, \"fieldcustname\": \"Type\"}, {\"areafield\": 56, \"fieldcustname\": \"Interval\"}]}]}";
        Map<String, Object> result = importFilled(null, typeFields, wb -> {
            Sheet sheet = wb.getSheet("KPI");
            // column throws when the key is missing, so this call alone checks that the interval
            // column exists.
            column(sheet, "intervalscore.name"); // the optional interval score has its column, left empty
            int type = column(sheet, "indctrtype.number");
            // The type code FIN is put on the first template row and on the added row, at index 8.
            sheet.getRow(6).createCell(type).setCellValue("FIN");
            // A weight of 0 keeps the total at 60 plus 40, within the area weight.
            addRow(sheet, "Growth", 0, 0);
            sheet.getRow(8).createCell(type).setCellValue("FIN");
        });

        assertEquals("", result.get("msg"));
        assertEquals(3, result.get("success"));
        DynamicObject[] indicators = indicators();
        assertEquals(3, indicators.length);
        // The code FIN is resolved to type 901.
        assertEquals(901L, indicators[0].getLong("indctrtype.id"));
        assertEquals("FIN", indicators[2].getString("indctrtype.number"));
        // The second row was given no type, so its type id is 0.
        assertEquals(0L, indicators[1].getLong("indctrtype.id"));
    }
}
