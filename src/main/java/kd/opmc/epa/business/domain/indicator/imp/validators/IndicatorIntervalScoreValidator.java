/*
 * Checks that the score interval option named on each imported indicator row exists in the
 * relevant score system and fits the allowed score range. Each bill's sheet name selects an area
 * configuration from the shared ImportContext. General-area sheets read the score system from the
 * area instance and bound the interval by the indicator score (SUM) or by the system's own min and
 * max (WEIGHT). Add/subtract sheets read the score system from the context and bound the interval
 * by the row's subtract-minimum and add-maximum. Both paths are skipped unless the area
 * configuration's evalmode is OPTION. Any logged error removes the whole bill from the list.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.common.enums.activitymanage.IndAreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

public class IndicatorIntervalScoreValidator extends InnerValidateHandler {

    /**
     * Set once in the constructor from the import start. It supplies the per-sheet area
     * configuration, the score calculation way and the add/subtract score system id.
     */
    private ImportContext importContext;

    public IndicatorIntervalScoreValidator(IndImportStart importStart) {
        this.importContext = importStart.getImportContext();
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Description:  业务校验
     *
     * @param billDataList 单据数据（Excel中的临时数据。详细参考：ImportBillData）
     * @param importLog    导入日志（不参与业务校验）
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        ListIterator<ImportBillData> iterator = billDataList.listIterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            // Each sheet name maps to its entity name, area instance id, area registration id and
            // configuration id. The code assumes every bill's sheet has an entry.
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String) areaMap.get("entityName");
            Long areaInsId = (Long) areaMap.get("areainstance");
            Long areaRegId = (Long) areaMap.get("areaRegId");
            // Starts empty and is replaced only in option mode. Rows are looked up through the
            // effectively final copy made for the lambda.
            Map<String, DynamicObject> intervalScoreMap = new HashMap<>(16);
            // There is one flag per bill, set from inside the row lambdas because they cannot
            // assign a local boolean.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            importContext.isGroup();
            // This value chooses which range rule the general-area branch applies, SUM or WEIGHT.
            // Any other value leaves rows unchecked after the existence lookup.
            String scoreCalcWay = importContext.getScoreCalcway();
            if (entityName.equals("epa_genareaind_assign") || entityName.equals("epa_genareaindicator")) {
                Long areaConf = (Long) areaMap.get("confid");
                HRBaseServiceHelper genConfServiceHelper = new HRBaseServiceHelper("epa_normalconf");
                // The general-area configuration comes from epa_normalconf. Only OPTION evalmode
                // continues; any other mode leaves the bill untouched.
                DynamicObject genAreaConfObj = genConfServiceHelper.queryOne(areaConf);
                String evalMode = genAreaConfObj.getString("evalmode");
                if (EvalModeEnum.OPTION.getValue().equals(evalMode)) {
                    IndAreaRegEnum indAreaRegEnum = IndAreaRegEnum.get(areaRegId);
                    // Picks between the two area-instance entity names held by the registration
                    // enum, depending on which general entity the sheet uses.
                    String areaInsEntity = entityName.equals("epa_genareaindicator") ? indAreaRegEnum.getAreaInsEntity() : indAreaRegEnum.getObjAreaInsEntity();
                    HRBaseServiceHelper areaInsServiceHelper = new HRBaseServiceHelper(areaInsEntity);
                    DynamicObject genAreaInsObj = areaInsServiceHelper.queryOne(areaInsId);
                    // Reads the score system id from the area instance's scoresystem reference,
                    // then loads that system.
                    Long scoreSystemId = genAreaInsObj.getLong("scoresystem.id");
                    HRBaseServiceHelper scoreSystemServiceHelper = new HRBaseServiceHelper("hbss_scoresystem");
                    DynamicObject scoreSystem = scoreSystemServiceHelper.queryOne(scoreSystemId);
                    String scoreSystemName = scoreSystem.getString("name");
                    DynamicObjectCollection systeminterval = scoreSystem.getDynamicObjectCollection("systeminterval");
                    // Keys each interval by its name. On duplicate names the merge keeps the later
                    // entry, so two intervals named "A" leave only the second.
                    intervalScoreMap = systeminterval.stream().collect(Collectors.toMap(x -> x.getString("scoreinterval.name"), y -> y.getDynamicObject("scoreinterval"), (v1, v2) -> v2));
                    //excel数据
                    Map<String, DynamicObject> finalIntervalScoreMap = intervalScoreMap;
                    // Each value is normalised to an array of rows in the same way for both
                    // branches. Other types yield no rows.
                    next.getData().forEach((key, val) -> {
                        // 初始化
                        JSONArray array = new JSONArray(1);
                        // 获取表格数据
                        if (val instanceof JSONArray) {
                            array = (JSONArray) val;
                        } else if (val instanceof JSONObject) {
                            array.add(val);
                        }
                        for (Object item : array) {
                            JSONObject rowDataJson = (JSONObject) item;
                            // 当前行号
                            Integer index = rowDataJson.getInteger("$excelIndex");
                            Object intervalName = ImportServiceHelper.getObjectValue(rowDataJson, "intervalscore.name");
                            // Rows with a blank or missing interval name are not validated here.
                            if (intervalName == null || HRStringUtils.isEmpty(intervalName.toString())) {
                                continue;
                            }
                            Object evalmode = ImportServiceHelper.getObjectValue(rowDataJson, "evalmode");
                            if (evalmode == null) {
                                continue;
                            }
                            // Resolves the row's evalmode label to its stored combo value using a
                            // blank object of the sheet's own entity. Rows resolving to SYS_INPUT
                            // are skipped.
                            DynamicObject blankDynamicObject = new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
                            ComboProp comboProp = (ComboProp) blankDynamicObject.getDynamicObjectType().getProperties().get("evalmode");
                            List<ValueMapItem> comboItems = comboProp.getComboItems();
                            ValueMapItem valueMapItem = comboItems.stream().filter(obj -> obj.getName().getLocaleValue().equals(evalmode.toString())).findFirst().orElse(null);
                            if (valueMapItem != null && kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum.SYS_INPUT.getCode().equals(valueMapItem.getValue())) {
                                continue;
                            }
                            Object indctrscore = ImportServiceHelper.getObjectValue(rowDataJson, "indctrscore");
                            // The lookup is by exact interval name text. A name not in the score
                            // system is logged, flags the bill, and skips the range check.
                            DynamicObject intervalScoreObj = finalIntervalScoreMap.get(intervalName);
                            if (intervalScoreObj == null) {
                                String tip = MessageFormat.format(
                                        ResManager.loadKDString("不存在该评分间隔方案。",
                                        "IndicatorIntervalScoreValidator_1", "opmc-epa-business"),scoreSystemName,intervalName);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }
                            BigDecimal ivsMinValue = intervalScoreObj.getBigDecimal("minvalue");
                            BigDecimal ivsMaxValue = intervalScoreObj.getBigDecimal("maxvalue");
                            // With SUM, the interval needs minvalue ≥ 0 and maxvalue ≤ the row's
                            // indctrscore. For example, an interval of 0–80 with a score of 100
                            // passes, while 0–120 fails.
                            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                                if (ivsMinValue.compareTo(new BigDecimal("0")) >= 0 && (indctrscore == null || ivsMaxValue.compareTo(new BigDecimal(indctrscore.toString())) <= 0)) {

                                } else {
                                    String tip = MessageFormat.format(
                                            ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。",
                                                    "IndicatorIntervalScoreValidator_2", "opmc-epa-business"), scoreSystemName, intervalName);
                                    importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                    canRemove.set(true);
                                }
                            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                                // With WEIGHT, the interval must lie inside the score system's own
                                // range. For example, a system of 0–100 rejects an interval of -10
                                // to 90.
                                BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
                                BigDecimal minScore = scoreSystem.getBigDecimal("minscore");
                                if (ivsMinValue.compareTo(minScore) >= 0 && ivsMaxValue.compareTo(maxScore) <= 0) {

                                } else {
                                    String tip = MessageFormat.format(
                                            ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。",
                                                    "IndicatorIntervalScoreValidator_2", "opmc-epa-business"), scoreSystemName, intervalName);
                                    importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                    canRemove.set(true);
                                }
                            }
                        }
                    });
                }
            }
            // The add/subtract-area branch reads its configuration from epa_plusminusconf. It
            // takes the score system from the context rather than from an area instance.
            if (entityName.equals("epa_addsubareaind_assign") || entityName.equals("epa_addsubareaind")) {
                Long areaConf = (Long) areaMap.get("confid");
                HRBaseServiceHelper addSubConfServiceHelper = new HRBaseServiceHelper("epa_plusminusconf");
                DynamicObject addSubAreaConfObj = addSubConfServiceHelper.queryOne(areaConf);
                String evalMode = addSubAreaConfObj.getString("evalmode");
                if (EvalModeEnum.OPTION.getValue().equals(evalMode)) {
                    Long scoreSystemId = importContext.getScoreSystemId();
                    HRBaseServiceHelper scoreSystemServiceHelper = new HRBaseServiceHelper("hbss_scoresystem");
                    DynamicObject scoreSystem = scoreSystemServiceHelper.queryOne(scoreSystemId);
                    String scoreSystemName = scoreSystem.getString("name");
                    DynamicObjectCollection systeminterval = scoreSystem.getDynamicObjectCollection("systeminterval");
                    intervalScoreMap = systeminterval.stream().collect(Collectors.toMap(x -> x.getString("scoreinterval.name"), y -> y.getDynamicObject("scoreinterval"), (v1, v2) -> v2));
                    //excel数据
                    Map<String, DynamicObject> finalIntervalScoreMap = intervalScoreMap;
                    next.getData().forEach((key, val) -> {
                        // 初始化
                        JSONArray array = new JSONArray(1);
                        // 获取表格数据
                        if (val instanceof JSONArray) {
                            array = (JSONArray) val;
                        } else if (val instanceof JSONObject) {
                            array.add(val);
                        }
                        for (Object item : array) {
                            JSONObject rowDataJson = (JSONObject) item;
                            // 当前行号
                            Integer index = rowDataJson.getInteger("$excelIndex");
                            Object intervalName = ImportServiceHelper.getObjectValue(rowDataJson, "intervalscore.name");
                            // A missing subtract-minimum or add-maximum counts as zero. With both
                            // missing, only an interval whose minvalue ≥ 0 and maxvalue ≤ 0 fits.
                            BigDecimal subscoremin = BigDecimal.ZERO;
                            BigDecimal addscoremax = BigDecimal.ZERO;
                            Object subscoreminObj = ImportServiceHelper.getObjectValue(rowDataJson, "subscoremin");
                            if (subscoreminObj != null) {
                                subscoremin = new BigDecimal(subscoreminObj.toString());
                            }
                            Object addscoremaxObj = ImportServiceHelper.getObjectValue(rowDataJson, "addscoremax");
                            if (addscoremaxObj != null) {
                                addscoremax = new BigDecimal(addscoremaxObj.toString());
                            }
                            // A positive subtract-minimum, such as 3, is rejected. The continue
                            // means each row gets at most one message.
                            if (subscoremin.compareTo(BigDecimal.ZERO) > 0) {
                                String tip = MessageFormat.format(
                                        ResManager.loadKDString("扣分下限应小于等于0。",
                                                "IndicatorIntervalScoreValidator_3","opmc-epa-business"),scoreSystemName,intervalName);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }
                            // A negative add-maximum, such as -2, is rejected before the interval
                            // lookup.
                            if (addscoremax.compareTo(BigDecimal.ZERO) < 0) {
                                String tip = MessageFormat.format(
                                        ResManager.loadKDString("加分上限应大于等于0。",
                                                "IndicatorIntervalScoreValidator_4","opmc-epa-business"),scoreSystemName,intervalName);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }
                            DynamicObject intervalScoreObj = finalIntervalScoreMap.get(intervalName);
                            if (intervalScoreObj == null) {
                                String tip = MessageFormat.format(
                                        ResManager.loadKDString("不存在该评分间隔方案。",
                                                "IndicatorIntervalScoreValidator_1","opmc-epa-business"),scoreSystemName,intervalName);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                                continue;
                            }
                            BigDecimal ivsMinValue = intervalScoreObj.getBigDecimal("minvalue");
                            BigDecimal ivsMaxValue = intervalScoreObj.getBigDecimal("maxvalue");
                            // The interval must lie inside [subscoremin, addscoremax]. For
                            // example, bounds of -5 and 10 accept an interval of -5 to 10 but
                            // reject -6 to 10.
                            if (ivsMinValue.compareTo(subscoremin) >= 0 && ivsMaxValue.compareTo(addscoremax) <= 0) {

                            } else {
                                String tip = MessageFormat.format(
                                        ResManager.loadKDString("评分选项方案不符合指标评分范围，请重新选择。",
                                                "IndicatorIntervalScoreValidator_2","opmc-epa-business"),scoreSystemName,intervalName);
                                importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
                                canRemove.set(true);
                            }
                        }
                    });
                }
            }
            // Removal happens after all entries of the bill have been processed, so any single
            // logged row error drops the whole bill.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }
}
