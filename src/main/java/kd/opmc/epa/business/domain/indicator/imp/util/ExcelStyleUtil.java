/*
 * Cell styles of the indicator import/export workbook: the sheet style object that
 * ExcelTemplateGenerate writes every sheet with, and the field controls of an entity's form that
 * the styles and the validators read masks and formats from.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.Map;
import java.util.Set;

import kd.bos.metadata.form.ControlAp;
import kd.opmc.epa.business.domain.indicator.imp.entity.ExportSheetStyle;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 导入导出样式工具
 */
public final class ExcelStyleUtil {

    private ExcelStyleUtil() {
    }

    /**
     * The field controls of the entity's form by field key.
     */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityName) {
        return kd.hr.hies.common.util.ExcelStyleUtil.getFieldControlApMap(entityName);
    }

    /**
     * Sheet style of the import template preview: bold, grey-filled, bordered captions and
     * bordered content cells, both centred vertically. With entities given, their fields' masks and
     * display formats are read as well; with null, the default formats apply.
     */
    public static ExportSheetStyle getPreViewExportSheetStyle(SXSSFWorkbook wb, Set<String> entitySet) {
        CellStyle headStyle = wb.createCellStyle();
        Font headFont = wb.createFont();
        headFont.setBold(true);
        headStyle.setFont(headFont);
        headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setAlignment(HorizontalAlignment.CENTER);
        border(headStyle);

        CellStyle contentStyle = wb.createCellStyle();
        border(contentStyle);
        return new ExportSheetStyle(entitySet, wb, headStyle, contentStyle);
    }

    private static void border(CellStyle style) {
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setTopBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        style.setBottomBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        style.setLeftBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
        style.setRightBorderColor(IndexedColors.GREY_50_PERCENT.getIndex());
    }
}
