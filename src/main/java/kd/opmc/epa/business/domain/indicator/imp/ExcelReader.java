/*
 * Reads an .xlsx workbook sheet by sheet with POI's streaming reader, so that a large import never
 * holds the whole workbook in memory: each worksheet's XML is parsed by the given SheetHandler.
 * Hidden sheets (such as the dropdown sheets of the import template) are only registered by name
 * unless readHiddenSheets is set. A handler may end the reading of a sheet early by throwing the
 * parse-terminal error (code 908); the reader then goes on with the next sheet. Other errors, and
 * the POI errors for files that are not .xlsx (old .xls or encrypted files), are passed on. When an
 * import start is given, no further sheet is read once the import is stopped.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.KDException;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Excel流式读取器
 */
public class ExcelReader {

    /**
     * Error code a SheetHandler throws to stop reading the current sheet.
     */
    private static final String PARSE_TERMINAL_CODE = "908";

    private final IndImportStart importStart;

    public ExcelReader(IndImportStart importStart) {
        this.importStart = importStart;
    }

    /**
     * @param file             xlsx文件
     * @param handler          工作表处理器
     * @param readHiddenSheets 是否解析隐藏工作表
     */
    public void read(File file, SheetHandler handler, boolean readHiddenSheets) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            SharedStrings sharedStrings = new ReadOnlySharedStringsTable(pkg);
            StylesTable styles = reader.getStylesTable();
            Set<String> hiddenSheets = hiddenSheetNames(reader);
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                if (importStart != null && importStart.isStoped()) {
                    return;
                }
                try (InputStream in = sheets.next()) {
                    String sheetName = sheets.getSheetName();
                    if (!readHiddenSheets && hiddenSheets.contains(sheetName)) {
                        handler.registerSheet(sheetName);
                        continue;
                    }
                    handler.beginSheet(sheetName, sharedStrings, styles);
                    XMLReader parser = XMLHelper.newXMLReader();
                    parser.setContentHandler(handler);
                    try {
                        parser.parse(new InputSource(in));
                    } catch (Exception e) {
                        if (!isParseTerminal(e)) {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    private static Set<String> hiddenSheetNames(XSSFReader reader) throws Exception {
        Set<String> hidden = new HashSet<>(4);
        try (InputStream in = reader.getWorkbookData()) {
            WorkbookDocument workbook = WorkbookDocument.Factory.parse(in);
            for (CTSheet sheet : workbook.getWorkbook().getSheets().getSheetList()) {
                if (sheet.isSetState() && sheet.getState() != STSheetState.VISIBLE) {
                    hidden.add(sheet.getName());
                }
            }
        }
        return hidden;
    }

    /**
     * True when the error, or one of its causes (a SAXException gives its wrapped exception as
     * its cause), is the parse-terminal error.
     */
    private static boolean isParseTerminal(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof KDException && ((KDException) cause).getErrorCode() != null
                    && PARSE_TERMINAL_CODE.equals(((KDException) cause).getErrorCode().getCode())) {
                return true;
            }
        }
        return false;
    }
}
