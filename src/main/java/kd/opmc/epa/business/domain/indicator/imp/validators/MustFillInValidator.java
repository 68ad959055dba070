/*
 * Checks imported bill rows for required fields and for ordered date and time pairs, and writes
 * each failure as a row error into the import log. validate walks each bill's data map, where a
 * key is an entity number and a value is one JSON row or an array of rows. It passes each row to
 * checkData, together with the required-field list looked up by the bill's sheet name. checkData
 * tests every required field, either on the row or on each row of the field's parent entry, and
 * then tests the range pairs. Cell positions and names for the messages come from the inherited
 * getCellIndex and getCellName.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 必录字段的校验器
 *
 */
public final  class MustFillInValidator extends InnerValidateHandler {
    /** logger */
    private static final Log LOGGER = LogFactory.getLog(MustFillInValidator.class);



    /**
     * Places this validator at the default position in the ValidatorOrderEnum ordering.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Does nothing for a null or empty list, when the validator is disabled, or when the params
     * flag a template deletion; otherwise it only writes log entries.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        if (!isEnable() || getDataValidateParams().isDeleteTemplate()) {
            return;
        }
        if (Objects.isNull(getDataValidateParams())) {
            return;
        }

        // 实体编码 --> 必录字段列表
        Map<String, List<IDataEntityProperty>> entity2MustFillInFields = getDataValidateParams().getEntity2MustFillInFields();

        for (ImportBillData billData : billDataList) {
            Map<String, Object> data = billData.getData();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // The required-field list is keyed by sheet name, not by the entity number in the
                // map key, so every entity of a bill shares its sheet's list; the entity number is
                // only used to locate cells.
                String sheetName = billData.getSheetName();
                String entityNum = entry.getKey();
                Object dataJson = entry.getValue();
                // A JSONArray holds several rows for the entity, and each one is checked on its
                // own; any other value is cast straight to a single JSONObject row.
                if (dataJson instanceof JSONArray) {
                    for (Object json : (JSONArray) dataJson) {
                        checkData(entityNum, billData, importLog, entity2MustFillInFields.get(sheetName),
                            (JSONObject) json);
                    }
                }
                else {
                    checkData(entityNum, billData, importLog, entity2MustFillInFields.get(sheetName), (JSONObject) dataJson);
                }
            }
        }
    }

    /**
     * A null list skips the whole row, range pairs included. Otherwise the required fields are
     * checked first. Then the main entity's date pairs (type 12) and time pairs (type 15) are
     * checked on the row. Finally they are checked on every array value whose first element
     * carries "$excelIndex", which covers the entry rows.
     */
    private void checkData(String entityNum, ImportBillData billData, ImportLog importLog,
        List<IDataEntityProperty> entityOfMustFillFields, JSONObject dataJson) {
        if (entityOfMustFillFields == null) {
            return;
        }
        // Drops a null element so that getName below never runs on null; remove(Object) removes
        // only the first null, and the list is the one held by the validate params.
        entityOfMustFillFields.remove(null);
        entityOfMustFillFields.forEach(fieldProp -> {
            String fieldKey = fieldProp.getName();
            // An entry field lives in a nested array under the entry's name, so each entry row is
            // checked; if that array is absent, nothing is reported for the field.
            if (fieldProp.getParent() instanceof EntryType) {
                JSONArray entryJsonArray = dataJson.getJSONArray(fieldProp.getParent().getName());
                if (entryJsonArray != null) {
                    entryJsonArray.forEach(entryJsonOb -> {
                        checkMustFillField(entityNum, billData, importLog, fieldProp, (JSONObject) entryJsonOb, fieldKey);
                    });
                }
            }
            else {
                checkMustFillField(entityNum, billData, importLog, fieldProp, dataJson, fieldKey);
            }
        });
        // 校验日期范围是否大小正确
        checkRangeFields(entityNum, billData, importLog,12,
                getDataValidateParams().getDateRangeFields(billData.getMainEntityId()),dataJson);
        // 校验时间范围是否大小正确
        checkRangeFields(entityNum, billData, importLog, 15,
                getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()),dataJson);

        // 对于单据体下的每个分录 也继续执行范围必录校验
        dataJson.values().stream().filter(value -> (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).getJSONObject(0).containsKey("$excelIndex"))).forEach(value -> {
            ((JSONArray) value).forEach(jsonOb -> {
                // 校验日期范围是否大小正确
                checkRangeFields(entityNum, billData, importLog,12,
                        getDataValidateParams().getDateRangeFields(billData.getMainEntityId()),(JSONObject) jsonOb);
                // 校验时间范围是否大小正确
                checkRangeFields(entityNum, billData, importLog, 15,
                        getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()),(JSONObject) jsonOb);
            });
        });
    }

    /**
     * 校验范围必录
     */
    private void checkRangeFields(String entityNum, ImportBillData billData, ImportLog importLog, int errType,
                                         Map<String,String> rangeFields ,JSONObject dataJson){

        // A null map means the main entity has no range pairs of this kind.
        if (rangeFields==null){
            return;
        }

        // Each map entry pairs a start key with its end key; returning from the lambda only moves
        // on to the next pair.
        rangeFields.forEach((key,value)->{

            // Start filled but end missing logs errType at the end cell; for example, a time pair
            // with only the start logs 15 at the end column.
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)){
                String cellIndex = getCellIndex(value, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog,
                        billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),dataJson.getIntValue("$excelIndex"),
                        cellIndex,getCellName(cellIndex,entityNum));
                return;
            }

            // End filled but start missing logs errType + 1, that is 13 or 16, at the start cell.
            if (!dataJson.containsKey(key) && dataJson.containsKey(value)){
                String cellIndex = getCellIndex(key, entityNum);
                DataValidateServiceHelper.writeRowErrorLog(errType + 1, importLog,
                        billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),dataJson.getIntValue("$excelIndex"),
                        cellIndex,getCellName(cellIndex,entityNum));
                return;
            }

            // 比较大小
            compareDateOrTime(entityNum, billData,importLog,errType,dataJson,key,value);
        });
    }

    /**
     * With both values present, a start later than its end logs errType + 2, that is 14 or 17; the
     * two cell indexes are passed where a cell index and a cell name normally go. Equal values
     * pass because after and isAfter are strict.
     */
    private void compareDateOrTime(String entityNum, ImportBillData billData, ImportLog importLog, int errType,
                                   JSONObject dataJson,String key,String value){
        try {
            if (dataJson.containsKey(key) && dataJson.containsKey(value)){
                if (errType == 12){
                    if (((Timestamp)dataJson.getTimestamp(key)).after((Timestamp)dataJson.getTimestamp(value))){
                        DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),dataJson.getIntValue("$excelIndex"),
                                getCellIndex(key, entityNum),getCellIndex(value, entityNum));
                    }
                }else if (errType == 15){
                    // Time text is parsed with LocalTime.parse, so only ISO forms such as 09:30 or
                    // 09:30:15 are read; for example, start 18:00 against end 09:00 logs 17.
                    if (LocalTime.parse(dataJson.getString(key)).isAfter(LocalTime.parse(dataJson.getString(value)))){
                        DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),dataJson.getIntValue("$excelIndex"),
                                getCellIndex(key, entityNum),getCellIndex(value, entityNum));
                    }
                }
            }
        }catch (Exception exception){
            // Any parse or cast failure is only logged at info level, so that pair produces no row
            // error.
            LOGGER.info("MustFillInValidator.compareDateOrTime(),error:{}",exception.getMessage());

        }

    }

    /**
     * Returns true only for indctrtype when its value is null or is an object without a number, so
     * that a reference lacking a number counts as empty. Every other field returns false. A value
     * that cannot be read as an object throws; the exception is logged, and the field is treated
     * as filled.
     */
    private boolean checkIndctrType(JSONObject dataJsonValue, String fieldKey){
        if("indctrtype".equals(fieldKey)){
            try {
                JSONObject type = dataJsonValue.getJSONObject(fieldKey);
                if(Objects.isNull(type)){
                    return true;
                }
                return Objects.isNull(type.get("number"));
            } catch (Exception e) {
                LOGGER.error(e);
                return false;
            }

        }
        return false;
    }

    /**
     * A present, non-null value passes, except for a multi-language text whose object has blank
     * text for the current language. In that case the error is reported at the column named
     * fieldKey + "." + the language code. Absent or null values fall through to the else branch.
     */
    private void checkMustFillField(String entityNum, ImportBillData billData, ImportLog importLog,
                                    IDataEntityProperty fieldProp, JSONObject dataJsonValue, String fieldKey) {
        int rowIndex = dataJsonValue.getIntValue("$excelIndex");
        LOGGER.info("============rowIndex:{}, fieldKey:{}, value:{}",rowIndex,fieldKey,dataJsonValue.get(fieldKey));
        if (dataJsonValue.containsKey(fieldKey) && !Objects.isNull(dataJsonValue.get(fieldKey))
                && !checkIndctrType(dataJsonValue, fieldKey)){
            // A multi-language value that is not a JSONObject is accepted without checking any
            // language text.
            if(fieldProp instanceof MuliLangTextProp){
                // 值不为空
                if(dataJsonValue.get(fieldProp.getName()) instanceof JSONObject) {
                    if(StringUtils.isBlank(dataJsonValue.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                        fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
                        String cellIndex = getCellIndex(fieldKey, entityNum);
                        LOGGER.info("**************cellIndex:{},fieldKey:{}, entityNum:{}",cellIndex,fieldKey,entityNum);
                        DataValidateServiceHelper.writeRowErrorLog(0, importLog,
                            billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNum));
                    }
                }

            }
        }
        else {
            // The indctrtype column is its number sub-column, so ".number" is appended to find the
            // cell.
            if ("indctrtype".equals(fieldKey)) {
                fieldKey = fieldKey + ".number";
            }
            // An empty intervalscore is allowed when the row's evalmode text equals the localized
            // name of a combo item whose value is the SYS_INPUT code. Otherwise it is reported at
            // its ".name" column.
            if ("intervalscore".equals(fieldKey)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
                IDataEntityProperty evalmodeProp = mainEntityType.getProperties().stream().filter(x -> x.getName().equals("evalmode")).findFirst().orElse(null);
                if (evalmodeProp != null) {
                    List<ValueMapItem> comboItems = ((ComboProp) evalmodeProp).getComboItems();
                    Object evalmode = ImportServiceHelper.getObjectValue(dataJsonValue, "evalmode");
                    ValueMapItem item = comboItems.stream().filter(obj -> evalmode != null && obj.getName().getLocaleValue().equals(evalmode.toString())).findFirst().orElse(null);
                    if (item != null && EvalModeEnum.SYS_INPUT.getCode().equals(item.getValue())) {
                        return;
                    }
                }
                fieldKey = fieldKey + ".name";
            }
            // 值为空
            String cellIndex = getCellIndex(fieldKey, billData.getSheetName());
            // The cell is looked up under the sheet name first, and an empty or "null" result
            // falls back to the entity number; the cell name is resolved the same way.
            if (HRStringUtils.isEmpty(cellIndex) || "null".equals(cellIndex)) {
                cellIndex = getCellIndex(fieldKey, entityNum);
            }
            LOGGER.info("============cellIndex:{},fieldKey:{}, entityNum:{}",cellIndex,fieldKey,entityNum);
            String cellName = getCellName(cellIndex, billData.getSheetName());
            if (HRStringUtils.isEmpty(cellName) || "null".equals(cellName)) {
                cellName = getCellName(cellIndex, entityNum);
            }
            LOGGER.info("============cellName:{},fieldKey:{}, entityNum:{}",cellName,fieldKey,entityNum);

            // Type 0 is the code used for a missing required value, the same code as the
            // multi-language case above.
            DataValidateServiceHelper.writeRowErrorLog(0, importLog,
                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, cellName);
        }
    }
}
