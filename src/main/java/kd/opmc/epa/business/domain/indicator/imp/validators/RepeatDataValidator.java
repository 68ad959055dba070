/*
 * Checks the imported rows against each other (the stored indicators are IndicatorNameValidator's
 * concern): within one sheet no two rows may carry the same indicator name (keyactname for attach
 * areas), the same indicator number or the same indicator id. The first row with a value is kept;
 * every later row with it gets a row error naming the first row, and its bill is removed from the
 * list. The values seen are kept per sheet for the whole import, so rows are compared across
 * batches as well; batches are checked one after another.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

/**
 * 导入数据重复校验器
 */
public class RepeatDataValidator extends InnerValidateHandler {

    private final ImportContext importContext;

    /**
     * Sheet name, then "field:value", to the Excel row that first carried the value.
     */
    private final Map<String, Map<String, Integer>> seenValues = new ConcurrentHashMap<>(8);

    public RepeatDataValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            String sheetName = billData.getSheetName();
            Map<String, Object> areaMap = importContext.getAreaConfigMap().get(sheetName);
            String entityName = areaMap == null ? billData.getMainEntityId() : (String) areaMap.get("entityName");
            String nameField = entityName != null && entityName.startsWith("epa_attachareaind") ? "keyactname" : "indctrname";
            Map<String, Integer> seen = seenValues.computeIfAbsent(sheetName, key -> new ConcurrentHashMap<>(64));
            boolean repeated = false;
            for (Object value : billData.getData().values()) {
                JSONArray rows = new JSONArray(1);
                if (value instanceof JSONArray) {
                    rows = (JSONArray) value;
                } else if (value instanceof JSONObject) {
                    rows.add(value);
                }
                for (Object item : rows) {
                    JSONObject row = (JSONObject) item;
                    int index = row.getIntValue("$excelIndex");
                    repeated |= checkRepeat(seen, billData, importLog, row, index, nameField,
                            "与第{0}行的指标名称“{1}”重复。", "RepeatDataValidator_0");
                    repeated |= checkRepeat(seen, billData, importLog, row, index, "indctrnumber",
                            "与第{0}行的指标编码“{1}”重复。", "RepeatDataValidator_1");
                    repeated |= checkRepeat(seen, billData, importLog, row, index, "id",
                            "与第{0}行的指标ID“{1}”重复。", "RepeatDataValidator_2");
                }
            }
            if (repeated) {
                iterator.remove();
            }
        }
    }

    /**
     * Remembers the row's value of the field, or logs it when an earlier row already had it.
     */
    private boolean checkRepeat(Map<String, Integer> seen, ImportBillData billData, ImportLog importLog, JSONObject row, int index,
                                String field, String tip, String resourceId) {
        Object value = ImportServiceHelper.getObjectValue(row, field);
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        Integer firstRow = seen.putIfAbsent(field + ":" + text, index);
        if (firstRow == null || firstRow == index) {
            return false;
        }
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), index,
                ResManager.loadKDString(tip, resourceId, "opmc-epa-business", String.valueOf(firstRow), text));
        return true;
    }
}
