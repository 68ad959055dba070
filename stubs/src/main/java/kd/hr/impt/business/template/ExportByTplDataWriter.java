/*
 * Stand-in for the HR import service's writer of data rows into a template sheet. Each row is a
 * map from column index to a cell map: "val" (the text), "style" (a CellStyle, optional) and
 * "isNumber" ("Y" writes the text as a number). write(headerRowIndex) puts the rows right below
 * the template's header, whose last row is headerRowIndex: row i goes to sheet row
 * headerRowIndex + 1 + i. Rows already in the sheet are reused, so the rows of several entities
 * side by side (different columns) share sheet rows.
 */
package kd.hr.impt.business.template;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

public class ExportByTplDataWriter {
    private final SXSSFSheet sheet;
    private final List<Map<Integer, Map<String, Object>>> rows;

    public ExportByTplDataWriter(SXSSFSheet sheet, List<Map<Integer, Map<String, Object>>> rows) {
        this.sheet = sheet;
        this.rows = rows;
    }

    public void write(int headerRowIndex) {
        for (int i = 0; i < rows.size(); i++) {
            int rowIndex = headerRowIndex + 1 + i;
            SXSSFRow row = sheet.getRow(rowIndex);
            if (row == null) {
                row = sheet.createRow(rowIndex);
            }
            for (Map.Entry<Integer, Map<String, Object>> column : rows.get(i).entrySet()) {
                Map<String, Object> cellData = column.getValue();
                SXSSFCell cell = row.getCell(column.getKey());
                if (cell == null) {
                    cell = row.createCell(column.getKey());
                }
                Object style = cellData.get("style");
                if (style instanceof CellStyle) {
                    cell.setCellStyle((CellStyle) style);
                }
                Object val = cellData.get("val");
                String text = val == null ? "" : val.toString();
                if ("Y".equals(cellData.get("isNumber")) && isNumber(text)) {
                    cell.setCellValue(new BigDecimal(text).doubleValue());
                } else {
                    cell.setCellValue(text);
                }
            }
        }
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
