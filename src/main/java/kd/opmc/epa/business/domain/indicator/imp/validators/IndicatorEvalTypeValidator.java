/*
 * Checks that the numeric quality fields of imported indicator rows are really numbers, but only
 * for rows whose evaluation type resolves to the combo value "20". For each bill it walks every
 * data entry and every Excel row. It writes one joined message per bad row to the import log. Any
 * such failure removes the whole bill from the list, so later handlers in the chain never see it.
 * The evaltype display labels are read once, from a blank epa_genareaind_assign object, before any
 * bill is processed.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.extplugin.PluginFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.NotValidateIndFieldService;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;

/**
 * @description: 评分类型校验器
 */
public class IndicatorEvalTypeValidator extends InnerValidateHandler {

    /**
     * Reports DEFAULT as this handler's place in the ValidatorOrderEnum ordering.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Description:  业务校验
     * @param billDataList 单据数据（Excel中的临时数据。详细参考：ImportBillData）
     * @param importLog 导入日志（不参与业务校验）
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        //业务数据
        DynamicObject blankDynamicObject = new HRBaseServiceHelper("epa_genareaind_assign").generateEmptyDynamicObject();
        // The evaltype combo definition always comes from epa_genareaind_assign, whatever entity
        // the sheet belongs to.
        ComboProp comboProp = (ComboProp) blankDynamicObject.getDynamicObjectType().getProperties().get("evaltype");
        // Maps each combo item's label in the current locale to its stored value, because Excel
        // cells hold labels. Collectors.toMap throws IllegalStateException if two items share the
        // same label.
        Map<String, String> map = comboProp.getComboItems().stream().collect(Collectors.toMap(pro -> pro.getName().getLocaleValue(), ValueMapItem::getValue));
        // A ListIterator is used so the current bill can be removed during the walk without a
        // ConcurrentModificationException.
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            //excel数据
            AtomicBoolean canRemove = new AtomicBoolean(false);
            Map<String, Object> excelData = next.getData();
            // Each value is either a JSONArray of rows or a single JSONObject row. Any other type
            // leaves the array empty, so nothing is checked for that entry.
            excelData.forEach((key, val) -> {
                // 初始化
                JSONArray array = new JSONArray(1);
                // 获取表格数据
                if (val instanceof JSONArray) {
                    array = (JSONArray) val;
                } else if (val instanceof JSONObject) {
                    array.add(val);
                }
                // 行错误字段集合
                Map<Integer, Set<String>> errorLog = new HashMap<>(16);
                // 遍历excel数据
                for (Object item : array) {
                    JSONObject rowDataJson = (JSONObject) item;
                    // The Excel row number is used as the key under which this row's messages are
                    // collected and logged.
                    Integer index = rowDataJson.getInteger("$excelIndex");
                    Object evalType = ImportServiceHelper.getObjectValue(rowDataJson, "evaltype");
                    // Rows with no evaltype are skipped and never get an errorLog entry.
                    if (evalType == null) {
                        continue;
                    }
                    Set<String> tips = new HashSet<>(16);
                    errorLog.put(index, tips);
                    // An unrecognised label gives null, which never equals "20", so that row
                    // passes without any checks.
                    String type = map.get(String.valueOf(evalType));
                    if (HRStringUtils.equals(type, "20")) {
                        // Builds the extension-point proxy for every matching row. A plugin, if
                        // present, may replace the default service and return the field keys to
                        // exempt from checking.
                        INotValidateIndFieldService notValidateService = new NotValidateIndFieldService();
                        HRPluginProxy<INotValidateIndFieldService> proxy = HRPlugInProxyFactory.create(notValidateService
                                , INotValidateIndFieldService.class
                                , "kd.opmc.epa.business.domain.activitymanage.extpoint.INotValidateIndFieldService#getNotValidateField",
                                (PluginFilter) null);
                        List<Object> result = proxy.callReplaceIfPresent(INotValidateIndFieldService::getNotValidateField);
                        Set<String> notValidateFields = new HashSet<>(16);
                        // Only a non-empty first result element is taken as the exempt set.
                        // Otherwise the set stays empty and all four fields are checked.
                        if(!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.get(0))) {
                            notValidateFields = (Set<String>) result.get(0);
                        }
                        Object qualityTarget = ImportServiceHelper.getObjectValue(rowDataJson, "qualitytarget");
                        // opValidate returns true when the value is not a number. For example,
                        // "12a" adds a tip and flags the bill, while "12.5" passes.
                        if (!notValidateFields.contains("qualitytarget") && qualityTarget != null && opValidate((String) qualityTarget)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("目标值只能输入数字",
                                    "IndicatorEvalTypeValidator_0", "opmc-epa-business"), qualityTarget);
                            canRemove.set(true);
                            tips.add(tip);
                        }

                        Object qualityDare = ImportServiceHelper.getObjectValue(rowDataJson, "qualitydare");
                        if (!notValidateFields.contains("qualitydare") && qualityDare != null && opValidate((String) qualityDare)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("挑战值只能输入数字",
                                    "IndicatorEvalTypeValidator_1", "opmc-epa-business"), qualityTarget);
                            tips.add(tip);
                            canRemove.set(true);
                        }

                        Object qualityBase = ImportServiceHelper.getObjectValue(rowDataJson, "qualitybase");
                        if (!notValidateFields.contains("qualitybase") && qualityBase != null && opValidate((String) qualityBase)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("底线值只能输入数字",
                                    "IndicatorEvalTypeValidator_2", "opmc-epa-business"), qualityTarget);
                            tips.add(tip);
                            canRemove.set(true);
                        }

                        // The actual-result field gets the same non-numeric check as the target,
                        // challenge and base values.
                        Object qualityRes = ImportServiceHelper.getObjectValue(rowDataJson, "qualityres");
                        if (!notValidateFields.contains("qualityres") && qualityRes != null && opValidate((String) qualityRes)) {
                            String tip = MessageFormat.format(ResManager.loadKDString("“实际完成值”须输入数字。",
                                    "IndicatorEvalTypeValidator_3", "opmc-epa-business"), qualityRes);
                            tips.add(tip);
                            canRemove.set(true);
                        }
                    }
                }
                // Messages for one row are joined with ";" into a single log line. Rows that
                // passed have empty tip sets and are skipped.
                if (!errorLog.isEmpty()) {
                    errorLog.forEach((index, tips) -> {
                        if (!tips.isEmpty()) {
                            String tip = String.join(";", tips);
                            importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                        }
                    });
                }
            });
            // Removal waits until every entry of the bill has been checked, so a single bad row
            // drops the whole bill.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }

    /**
     * Inverts ValidatorUtils.validateNumber, so true means the value failed the numeric check.
     */
    public boolean opValidate(String value) {
        return !ValidatorUtils.validateNumber(value);
    }
}
