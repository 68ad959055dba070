/*
 * Checks the indicator type columns of imported rows against the indicator type library: a type
 * number ("indctrtype.number") must belong to a type, and a type name given with it
 * ("indctrtype.name") must be that type's name; a name given alone must belong to a type. Rows
 * without either column are left to the mandatory-field check. Each failure writes a row error and
 * removes the bill from the list; the type found for a row is recorded in the bill's base data
 * (under "indctrtype", by Excel row). Types are looked up once per number or name for the whole
 * import.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.pbs.business.domain.indicatorlib.service.IndicatorTypeDomainService;

/**
 * 指标类型校验器
 */
public class IndicatorTypeValidator extends InnerValidateHandler {

    private static final String TYPE_FIELD = "indctrtype";

    private final IndImportStart importStart;

    /**
     * "number:x" or "name:x" to the type found, for the whole import.
     */
    private final Map<String, Optional<DynamicObject>> types = new ConcurrentHashMap<>(16);

    public IndicatorTypeValidator(IndImportStart importStart) {
        this.importStart = importStart;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            if (importStart.isStoped()) {
                return;
            }
            ImportBillData billData = iterator.next();
            boolean failed = false;
            for (Object value : billData.getData().values()) {
                JSONArray rows = new JSONArray(1);
                if (value instanceof JSONArray) {
                    rows = (JSONArray) value;
                } else if (value instanceof JSONObject) {
                    rows.add(value);
                }
                for (Object item : rows) {
                    failed |= !checkRow(billData, importLog, (JSONObject) item);
                }
            }
            if (failed) {
                iterator.remove();
            }
        }
    }

    private boolean checkRow(ImportBillData billData, ImportLog importLog, JSONObject row) {
        Object number = ImportServiceHelper.getObjectValue(row, TYPE_FIELD + ".number");
        Object name = ImportServiceHelper.getObjectValue(row, TYPE_FIELD + ".name");
        if (number == null && name == null) {
            return true;
        }
        int index = row.getIntValue("$excelIndex");
        DynamicObject type;
        String tip = null;
        if (number != null) {
            type = findType("number", number.toString().trim());
            if (type == null) {
                tip = ResManager.loadKDString("指标类型编码“{0}”在系统中不存在。", "IndicatorTypeValidator_0", "opmc-epa-business", number);
            } else if (name != null && !name.toString().trim().equals(type.getString("name"))) {
                tip = ResManager.loadKDString("指标类型名称“{0}”与指标类型编码“{1}”不匹配。", "IndicatorTypeValidator_1", "opmc-epa-business", name, number);
            }
        } else {
            type = findType("name", name.toString().trim());
            if (type == null) {
                tip = ResManager.loadKDString("指标类型名称“{0}”在系统中不存在。", "IndicatorTypeValidator_2", "opmc-epa-business", name);
            }
        }
        if (tip != null) {
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), index, tip);
            return false;
        }
        JSONObject found = new JSONObject();
        found.put("id", type.getPkValue());
        found.put("number", type.getString("number"));
        found.put("name", type.getString("name"));
        JSONObject typesByRow = billData.getBaseDataJson().getJSONObject(TYPE_FIELD);
        if (typesByRow == null) {
            typesByRow = new JSONObject();
            billData.getBaseDataJson().put(TYPE_FIELD, typesByRow);
        }
        typesByRow.put(String.valueOf(index), found);
        return true;
    }

    private DynamicObject findType(String field, String text) {
        return types.computeIfAbsent(field + ":" + text, key -> {
            DynamicObject[] found = new IndicatorTypeDomainService().queryOneByFilters("id,number,name",
                    new QFilter[]{new QFilter(field, "=", text)});
            return Optional.ofNullable(found == null || found.length == 0 ? null : found[0]);
        }).orElse(null);
    }
}
