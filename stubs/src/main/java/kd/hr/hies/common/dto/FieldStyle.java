/*
 * Stand-in for the HR import/export service's field style: the base cell style of a field's
 * cells, vertically centred with thin borders, created in the workbook it is asked for.
 */
package kd.hr.hies.common.dto;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FieldStyle {
    private final VerticalAlignment verticalAlignment = VerticalAlignment.CENTER;
    private final BorderStyle border = BorderStyle.THIN;

    public CellStyle getCellStyle(XSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setVerticalAlignment(verticalAlignment);
        style.setBorderTop(border);
        style.setBorderBottom(border);
        style.setBorderLeft(border);
        style.setBorderRight(border);
        return style;
    }
}
