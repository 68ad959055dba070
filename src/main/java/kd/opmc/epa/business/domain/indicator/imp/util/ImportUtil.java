/*
 * Bill helpers of the indicator import: counting the records a bill stands for, mapping a bill's
 * entry rows to their Excel rows, and logging an unexpected error against every row of the bills
 * it hit.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;

/**
 * 导入工具
 */
public final class ImportUtil {

    /**
     * Key of a row's Excel row number in its JSON.
     */
    private static final String EXCEL_INDEX = "$excelIndex";

    private ImportUtil() {
    }

    /**
     * Number of records the bill stands for: the rows of its main entity (one for a single row).
     */
    public static int statisticsBillCount(ImportBillData billData) {
        if (billData == null) {
            return 0;
        }
        Object main = billData.getData().get(billData.getMainEntityId());
        if (main instanceof JSONArray) {
            return ((JSONArray) main).size();
        }
        return main == null ? 0 : 1;
    }

    /**
     * Maps each entry of the entity (from the properties) to the Excel rows of its rows in the main
     * row's JSON, keeping only rows within the bill's range; "$excelIndex" gives the main row's own
     * Excel row. Example: a bill of rows 7 to 9 whose entry "entryentity" has rows 8 and 9 gives
     * {"$excelIndex": 7, "entryentity": [8, 9]}.
     */
    public static Map<String, Object> getEntryRowIndex(int startIndex, int endIndex, JSONObject obj, DataEntityPropertyCollection properties) {
        Map<String, Object> rowIndex = new HashMap<>(8);
        if (obj == null) {
            return rowIndex;
        }
        rowIndex.put(EXCEL_INDEX, obj.containsKey(EXCEL_INDEX) ? obj.getIntValue(EXCEL_INDEX) : startIndex);
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            JSONArray rows = obj.getJSONArray(property.getName());
            if (rows == null) {
                continue;
            }
            List<Integer> entryRows = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                int excelIndex = rows.getJSONObject(i).getIntValue(EXCEL_INDEX);
                if (excelIndex >= startIndex && excelIndex <= endIndex) {
                    entryRows.add(excelIndex);
                }
            }
            rowIndex.put(property.getName(), entryRows);
        }
        return rowIndex;
    }

    /**
     * Logs the error's message against every row of every given bill; missing bills are skipped.
     */
    public static void writeExceptionRowLog(List<ImportBillData> billDatas, IndImportStart importStart, Throwable e) {
        if (billDatas == null) {
            return;
        }
        String message = errorMessage(e);
        for (ImportBillData billData : billDatas) {
            if (billData == null) {
                continue;
            }
            for (int row = billData.getStartIndex(); row <= billData.getEndIndex(); row++) {
                importStart.getImportContext().getImportLog().writeRowLog(billData.getSheetName(), billData.getStartIndex(),
                        billData.getEndIndex(), row, message);
            }
        }
    }

    private static String errorMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        if (e instanceof KDException && e.getMessage() != null) {
            return e.getMessage();
        }
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
