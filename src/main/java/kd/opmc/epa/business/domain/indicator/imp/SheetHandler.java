/*
 * Streaming (SAX) handler of one worksheet part of an .xlsx file, as ExcelReader feeds it sheet by
 * sheet. It turns the sheet XML into rows: each <row> becomes a ParsedRow with the text of its
 * non-empty cells, handed to handleRow when the row ends. Shared strings, inline strings, formula
 * results, booleans and numbers are turned into text; numbers are written plainly with at most 15
 * significant digits (as Excel shows them) and date-formatted numbers as "yyyy-MM-dd" or
 * "yyyy-MM-dd HH:mm:ss". Rows without any non-empty cell are skipped unless isSkipEmptyRow says
 * otherwise; then rows missing from the sheet XML are handed on as empty rows too, so every row
 * keeps its position. Subclasses may override startElement and endElement (calling super) to read
 * other elements such as the sheet's dimension, and may throw from them to stop reading the rest
 * of the sheet (ExcelReader then goes on with the next sheet).
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.opmc.epa.business.domain.indicator.imp.util.ParsedRow;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Excel工作表解析处理器
 */
public abstract class SheetHandler extends DefaultHandler {

    private final List<String> allSheetNames = new ArrayList<>(8);

    private String currentSheetName;

    private SharedStrings sharedStrings;

    private StylesTable stylesTable;

    /**
     * The row being parsed, or the last one; before the first row of a sheet it is an empty row 0.
     */
    private ParsedRow rowHolder = new ParsedRow(0);

    private int lastRowNum = -1;

    private int cellColumn = -1;

    private String cellType;

    private String cellStyle;

    private boolean inInlineString;

    private boolean inValue;

    private final StringBuilder value = new StringBuilder(64);

    /**
     * Called by ExcelReader before the XML of a sheet is parsed.
     */
    void beginSheet(String sheetName, SharedStrings sharedStrings, StylesTable stylesTable) {
        registerSheet(sheetName);
        this.currentSheetName = sheetName;
        this.sharedStrings = sharedStrings;
        this.stylesTable = stylesTable;
        this.rowHolder = new ParsedRow(0);
        this.lastRowNum = -1;
        this.cellColumn = -1;
        this.inInlineString = false;
        this.inValue = false;
        this.value.setLength(0);
    }

    /**
     * Called by ExcelReader for every sheet of the workbook, also for the sheets it does not parse.
     */
    void registerSheet(String sheetName) {
        if (!allSheetNames.contains(sheetName)) {
            allSheetNames.add(sheetName);
        }
    }

    /**
     * Names of all sheets of the workbook, in workbook order.
     */
    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    /**
     * 处理解析完成的行
     */
    public abstract void handleRow(ParsedRow row);

    /**
     * 是否跳过空行
     */
    protected boolean isSkipEmptyRow() {
        return true;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        switch (elementName(localName, name)) {
            case "row":
                String ref = attributes.getValue("r");
                int rowNum = ref == null ? lastRowNum + 1 : Integer.parseInt(ref) - 1;
                if (!isSkipEmptyRow()) {
                    for (int gap = lastRowNum + 1; gap < rowNum; gap++) {
                        handleRow(new ParsedRow(gap));
                    }
                }
                rowHolder = new ParsedRow(rowNum);
                lastRowNum = rowNum;
                cellColumn = -1;
                break;
            case "c":
                String cellRef = attributes.getValue("r");
                cellColumn = cellRef == null ? cellColumn + 1 : new CellReference(cellRef).getCol();
                cellType = attributes.getValue("t");
                cellStyle = attributes.getValue("s");
                value.setLength(0);
                break;
            case "is":
                inInlineString = true;
                break;
            case "v":
                inValue = true;
                break;
            case "t":
                inValue = inInlineString;
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inValue) {
            value.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        switch (elementName(localName, name)) {
            case "v":
            case "t":
                inValue = false;
                break;
            case "is":
                inInlineString = false;
                break;
            case "c":
                String text = cellText(value.toString());
                if (text != null && !text.isEmpty()) {
                    rowHolder.put(cellColumn, text);
                }
                value.setLength(0);
                break;
            case "row":
                if (!isSkipEmptyRow() || !rowHolder.getData().isEmpty()) {
                    handleRow(rowHolder);
                }
                break;
            default:
                break;
        }
    }

    private static String elementName(String localName, String name) {
        if (localName != null && !localName.isEmpty()) {
            return localName;
        }
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    /**
     * The text of a cell from its raw value and its type attribute; null for error cells.
     */
    private String cellText(String raw) {
        if ("inlineStr".equals(cellType)) {
            return raw.trim();
        }
        if (raw.isEmpty()) {
            return null;
        }
        if ("s".equals(cellType)) {
            return sharedStrings.getItemAt(Integer.parseInt(raw.trim())).getString().trim();
        }
        if ("str".equals(cellType)) {
            return raw.trim();
        }
        if ("b".equals(cellType)) {
            return "1".equals(raw.trim()) ? "true" : "false";
        }
        if ("e".equals(cellType)) {
            return null;
        }
        return numberText(raw.trim());
    }

    private String numberText(String raw) {
        if (cellStyle != null && stylesTable != null) {
            XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            if (style != null && DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString())) {
                double serial = Double.parseDouble(raw);
                Date date = DateUtil.getJavaDate(serial);
                boolean hasTime = serial != Math.floor(serial);
                return new SimpleDateFormat(hasTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
            }
        }
        try {
            return new BigDecimal(raw).round(new MathContext(15)).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return raw;
        }
    }
}
