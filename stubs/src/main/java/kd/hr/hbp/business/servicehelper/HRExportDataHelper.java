/*
 * Stand-in for the HR platform's export helper: writes rows into a real .xlsx workbook (POI) and
 * returns the file's URL. The sheet has a title row with the columns' names, then one row per
 * data map with each column's value (read under the column's key) as text. The file is
 * "<name>.xlsx" in a folder of its own below "export/" in the stand-in's local file folder
 * (kd.bos.fileservice.FileService); the URL is a file URL.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.fileservice.FileService;

public class HRExportDataHelper {
    private HRExportDataHelper() {
    }

    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> dataList,
            List<HRExportHeadObject> headList) throws IOException {
        File folder = new File(new File(FileService.localRoot(), "export"), UUID.randomUUID().toString());
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("cannot create folder " + folder);
        }
        File file = new File(folder, fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(fileName));
            CellStyle titleStyle = workbook.createCellStyle();
            Font bold = workbook.createFont();
            bold.setBold(true);
            titleStyle.setFont(bold);
            Row titleRow = sheet.createRow(0);
            for (int col = 0; col < headList.size(); col++) {
                Cell cell = titleRow.createCell(col);
                cell.setCellValue(headList.get(col).getName());
                cell.setCellStyle(titleStyle);
            }
            for (int i = 0; i < dataList.size(); i++) {
                Row row = sheet.createRow(i + 1);
                Map<String, Object> data = dataList.get(i);
                for (int col = 0; col < headList.size(); col++) {
                    Object value = data.get(headList.get(col).getKey());
                    row.createCell(col).setCellValue(value == null ? "" : value.toString());
                }
            }
            workbook.write(out);
        }
        return file.toURI().toString();
    }
}
