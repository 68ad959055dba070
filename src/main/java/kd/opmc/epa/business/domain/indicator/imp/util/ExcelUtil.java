/*
 * Cell, row and caption helpers of the import template writer (GenImportTplHeaderWriter): getting
 * or creating rows and styled cells of a streaming sheet, column widths that fit a caption, and the
 * captions of plain and split (multi-column) fields.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Excel工具
 */
public final class ExcelUtil {

    /**
     * Narrowest column, in characters.
     */
    private static final int MIN_COLUMN_CHARS = 10;

    /**
     * Widest column Excel allows, in characters.
     */
    private static final int MAX_COLUMN_CHARS = 255;

    /**
     * Pixels of one character of the default font, to turn a width given in pixels into characters.
     */
    private static final int PIXELS_PER_CHAR = 7;

    /**
     * Input type of fields written over several columns (one per sub-column key).
     */
    private static final String MULTIPLE_COLUMNS_INPUT_TYPE = "flex";

    private ExcelUtil() {
    }

    /**
     * The row of the sheet, created when it does not exist yet.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    /**
     * The cell of the row in the column, created when it does not exist yet, with the style set.
     */
    public static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.getCell(column);
        if (cell == null) {
            cell = row.createCell(column);
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /**
     * Column width (in 1/256 characters) for a caption: a designated width in pixels wins;
     * otherwise the caption's length, counting a wide (CJK) character as two, plus two characters of
     * margin, at least MIN_COLUMN_CHARS and at most MAX_COLUMN_CHARS. Example: "*Weight" gives 10
     * characters, "指标名称" 10, a 30-letter caption 32.
     */
    public static int calcColumnWidth(String caption, int designatedColWidth) {
        int chars;
        if (designatedColWidth > 0) {
            chars = (designatedColWidth + PIXELS_PER_CHAR - 1) / PIXELS_PER_CHAR;
        } else {
            int length = 0;
            String text = caption == null ? "" : caption;
            for (int i = 0; i < text.length(); i++) {
                length += text.charAt(i) > 0xFF ? 2 : 1;
            }
            chars = length + 2;
        }
        chars = Math.max(MIN_COLUMN_CHARS, Math.min(MAX_COLUMN_CHARS, chars));
        return chars * 256;
    }

    /**
     * Caption of a field column: its display name, or its property name when it has none.
     */
    public static String getFinalFieldDisplayName(Map<String, Object> property) {
        Object displayName = property.get("DisplayName");
        if (displayName != null && !displayName.toString().trim().isEmpty()) {
            return displayName.toString();
        }
        Object propName = property.get("propName");
        return propName == null ? "" : propName.toString();
    }

    /**
     * Caption of sub-column index of a split field: the caption given for that index, otherwise the
     * field's caption followed, when withSubKey is set, by the sub-column's key part after the
     * field key. Example: "indctrtype.number" of a field captioned "Type" gives "Type.number".
     */
    public static String getFinalSplitFieldDisplayName(String itemKey, int index, Map<String, Object> property, boolean withSubKey,
                                                       List<String> splitColDisplayNames) {
        if (splitColDisplayNames != null && index < splitColDisplayNames.size()) {
            String displayName = splitColDisplayNames.get(index);
            if (displayName != null && !displayName.trim().isEmpty()) {
                return displayName;
            }
        }
        String fieldName = getFinalFieldDisplayName(property);
        int dot = itemKey.indexOf('.');
        if (withSubKey && dot > 0) {
            return fieldName + itemKey.substring(dot);
        }
        return fieldName;
    }

    /**
     * True for the input types written over several columns.
     */
    public static boolean multipleColumnsField(Object inputType) {
        return MULTIPLE_COLUMNS_INPUT_TYPE.equals(inputType);
    }
}
