/*
 * One bill of the indicator import: the data read from one or more consecutive rows of a sheet.
 * data maps an entity number to the row (a JSONObject) or rows (a JSONArray) of that entity; each
 * row carries its Excel row number under "$excelIndex" and its cell values under the field keys of
 * the sheet's key row (dotted keys such as "indctrtype.number" become nested objects). startIndex
 * and endIndex are the Excel row numbers of the bill's first and last row, the range that row errors
 * are matched against. pkId is the id the saved record will carry.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 导入单据数据
 */
public class ImportBillData {

    private final String sheetName;

    /**
     * Number of the entity the bill is saved as; its row is data.get(mainEntityId).
     */
    private final String mainEntityId;

    private final Object pkId;

    private final int startIndex;

    private final int endIndex;

    private final Map<String, Object> data;

    /**
     * Base data found for the bill's reference cells during validation, by field key. It is only
     * needed while the bill is validated and is cleared before the bill goes on to be saved.
     */
    private JSONObject baseDataJson = new JSONObject();

    public ImportBillData(String sheetName, String mainEntityId, Object pkId, int startIndex, int endIndex, Map<String, Object> data) {
        this.sheetName = sheetName;
        this.mainEntityId = mainEntityId;
        this.pkId = pkId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public Object getPkId() {
        return pkId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public JSONObject getBaseDataJson() {
        return baseDataJson;
    }

    /**
     * 清空单据的基础数据缓存
     */
    public void clearBaseDataJson() {
        baseDataJson = new JSONObject();
    }
}
