/*
 * Imports indicator rows from a request into the area instances of assessment evaluation objects,
 * then saves them. indicatorImportSave checks the shape of the request and loads the evaluation
 * objects, then passes them to HandlerParams. HandlerParams walks each object's area entries and
 * loads the matching area instance by its registered area type. It checks each indicator row
 * against that area's configuration and appends the row to the instance's entryentity. Every check
 * writes to one shared resultMap: an error appends an entry to its "data" list and sets "success"
 * to false. Later steps read that flag, so instances are saved in one batch per area type only
 * when no error was recorded anywhere.
 */
package kd.opmc.epa.business.domain.indicator.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 考核对象指标数据导入处理逻辑
 */
public class IndicatorImportDomainService {

    /**
     * Keys of the result map given back to the caller: "msg" holds a short status text, "data" a
     * list of error entries, "success" a Boolean, and "errorCode" "success" or "failed".
     */
    private static final String MSG = "msg";
    private static final String DATA = "data";
    private static final String SUCCESS = "success";
    private static final String ERROR_CODE = "errorCode";
    /**
     * Request keys. Each param carries evalobjid and areaentry, and each area entry carries
     * areainsid and entryentity, which is the list of indicator rows as field-to-value maps.
     */
    private static final String EVAL_OBJ_ID = "evalobjid";
    private static final String AREA_ENTRY = "areaentry";
    private static final String AREA_INS_ID = "areainsid";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Fields checked as numbers when a row's evaltype is "20". The general area passes them
     * through NumberValidateUtils.removeNotValidateField first, while the plus-minus area uses its
     * array as it stands.
     */
    private static final String[] GEN_AREA_FIELDS={"qualitytarget","qualitydare","qualitybase","qualityres"};
    private static final String[] ADD_SUB_AREA_FIELDS = {"qualitytarget", "qualitydare", "qualitybase", "qualityres"};

    private static final Log LOG = LogFactory.getLog(IndicatorImportDomainService.class);

    /**
     * Obtains the service through ServiceFactory. The helper services used below are instead
     * created with new at each use.
     */
    public static IndicatorImportDomainService getInstance() {
        return ServiceFactory.getService(IndicatorImportDomainService.class);
    }

    /**
     * isAdd true appends the imported rows after the rows an area already has, while false
     * replaces them. The outcome is read from the returned map's success flag and its data list of
     * error entries.
     */
    public Map<String, Object> indicatorImportSave(List<Map<String, Object>> params, boolean isAdd) {
        LOG.info("===========================params:{}============================", params);
        // The result starts out as a failure, so every early return below reports "validate
        // request param failed" without further work.
        Map<String, Object> resultMap = new HashMap<>(16);
        // This one list is shared by all error helpers, which fetch it back through
        // resultMap.get(DATA) and append to it.
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put(MSG, "validate request param failed。");
        resultMap.put(DATA, data);
        resultMap.put(SUCCESS, false);
        resultMap.put(ERROR_CODE, "failed");
        if (CollectionUtils.isEmpty(params)) {
            return resultMap;
        }
        // A value of the wrong type, such as an evalobjid that is not a Long, throws
        // ClassCastException here; the catch below turns it into the failure result.
        try {
            for (Map<String, Object> param : params) {
                // Each param needs a non-null, non-zero evalobjid. One bad param rejects the whole
                // request, so no object is processed.
                if (param.get(EVAL_OBJ_ID) == null || (Long) param.get(EVAL_OBJ_ID) == 0) {
                    return resultMap;
                }
                // Only the presence of areaentry is checked here; its contents are checked area by
                // area in HandlerParams.
                if (param.get(AREA_ENTRY) == null) {
                    return resultMap;
                }
            }
        } catch (Exception exception) {
            LOG.error(exception);
            return resultMap;
        }
        // Ids keep request order, and duplicate ids are passed on to the query as they are.
        List<Long> evalObjIds = params.stream().map(param -> (Long) param.get("evalobjid")).collect(Collectors.toList());
        DynamicObject[] evalObjs = new ActEvalObjManageDomainService().queryActEvalObjByIds(evalObjIds);
        // When none of the ids match a stored object, data is replaced by a fresh empty list and
        // nothing is processed.
        if (HRArrayUtils.isEmpty(evalObjs)) {
            resultMap.put(MSG, "eactevalobj is empty。");
            resultMap.put(DATA, new ArrayList<>());
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
            return resultMap;
        }
        // Success is set before processing because the checks only ever switch it to false. A true
        // flag at the end therefore means no check failed.
        resultMap.put(MSG, "success");
        resultMap.put(DATA, data);
        resultMap.put(SUCCESS, true);
        resultMap.put(ERROR_CODE, "success");
        try {
            HandlerParams(params, isAdd, resultMap, evalObjs);
        } catch (Exception exception) {
            LOG.error(exception);
            // data is put back unchanged, so errors collected before the exception stay in the
            // result next to the generic failure message.
            resultMap.put(MSG, "save data failed。");
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
        }
        LOG.info("===========================resultMap:{}============================", resultMap);
        return resultMap;
    }

    /**
     * Validates every object, area and row, and builds the new rows on the loaded area instances.
     * It persists nothing unless resultMap still reports success after all params are handled.
     */
    private void HandlerParams(List<Map<String, Object>> params, boolean isAdd, Map<String, Object> resultMap, DynamicObject[] evalObjs) {
        // Collectors.toMap throws IllegalStateException if two loaded objects share an id; the
        // caller logs this as a failed save.
        Map<Long, DynamicObject> evalObjMap = Arrays.stream(evalObjs)
                .collect(Collectors.toMap(eval -> eval.getLong("id"), Function.identity()));
        // Only ids of objects actually found are kept; they drive the weight and score
        // recalculation after saving.
        List<Long> objIds = Arrays.stream(evalObjs).map(eval -> eval.getLong("id")).collect(Collectors.toList());
        // Instances that passed their checks wait in these lists per area type, so all saving
        // happens in one step at the end.
        List<DynamicObject> genAreaIns = new ArrayList<>(16);
        List<DynamicObject> addSubAreaIns = new ArrayList<>(16);
        List<DynamicObject> attrAreaIns = new ArrayList<>(16);
        for (Map<String, Object> param : params) {
            Long evalObjId = (Long) param.get(EVAL_OBJ_ID);
            List<Map<String, Object>> areaEntryList = (List<Map<String, Object>>) param.get(AREA_ENTRY);
            // Returning here also skips the final save, so no object of the request is stored.
            if (areaEntryList == null) {
                resultMap.put(MSG, "areaentry is empty。");
                resultMap.put(SUCCESS, false);
                resultMap.put(ERROR_CODE, "failed");
                return;
            }
            // A requested id with no loaded object gets an error with area id 0 and an empty field
            // name, and processing moves on to the next object.
            DynamicObject evalDynamicObject = evalObjMap.get(evalObjId);
            if (HRObjectUtils.isEmpty(evalDynamicObject)) {
                String tips = ResManager.loadKDString("该数据不存在，请检查后再执行。", "IndicatorImportDomainService_3", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, "", 0L, resultMap);
                continue;
            }
            DynamicObjectCollection evalAreaEntry = evalDynamicObject.getDynamicObjectCollection(AREA_ENTRY);
            // The activity and its assess form are loaded per object. scorecalcway selects whether
            // rows are summed by weight or by score, and numaccuracy is later parsed with
            // Integer.parseInt as a decimal-place limit.
            DynamicObject activityDynamicObject = new AssessActivityDomainService().queryOne(evalDynamicObject.getLong("activity.id"));
            DynamicObject assessForm = new ActivityEvaluationObjectDomainService().loadAssessForm(activityDynamicObject.getLong("assessform.id"));
            String scoreCalcWay = assessForm.getString("scorecalcway");
            String numAccuracy = assessForm.getString("numaccuracy");
            // Area entries are keyed by their areains id; two entries with the same areains would
            // make toMap throw.
            Map<Long, DynamicObject> evalAreaEntryMap = evalAreaEntry.stream().collect(Collectors.toMap(area -> area.getLong("areains"), Function.identity()));

            for (Map<String, Object> areaEntryParam : areaEntryList) {
                Long areaInsId = (Long) areaEntryParam.get(AREA_INS_ID);
                DynamicObject evalAreaEntryObj = evalAreaEntryMap.get(areaInsId);
                // An area id the object does not own is reported and skipped, and the remaining
                // areas are still processed.
                if (HRObjectUtils.isEmpty(evalAreaEntryObj)) {
                    String tips = ResManager.loadKDString("区域不存在。", "IndicatorImportDomainService_2", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tips, "", areaInsId, resultMap);
                    continue;
                }
                List<Map<String, Object>> entryEntityParam = (List<Map<String, Object>>) areaEntryParam.get(ENTRY_ENTITY);
                // areareg picks one of the three branches below. An entry whose areareg matches
                // none of the three constants is passed over without any error.
                Long areaRegId = evalAreaEntryObj.getLong("areareg.id");
                Long areaConfId = evalAreaEntryObj.getLong("areaconf");

                DynamicObject areaDynamicObject = null;

                // NORM_INDCTR_AREA_PK branch: rows are checked for required fields, adjust scores
                // and numeric fields, and their total weight or score is compared with the area.
                if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
                    areaDynamicObject = new ObjGenAreaInsEntityService().loadSingle(areaInsId);
                    // Duplicate names inside the request are checked before the area's existence,
                    // so both problems can be reported for one area.
                    checkRepeat(entryEntityParam, "indctrname", resultMap, areaInsId);
                    if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                        continue;
                    }
                    DynamicObject confDynamicObject = new AssessFormDomainService().queryNormalConfigByPk(areaConfId);
                    List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);
                    // The running total starts from the rows the area already holds in add mode,
                    // and from zero in replace mode.
                    BigDecimal areaNum = getIndicatorSum(isAdd, areaDynamicObject, scoreCalcWay);

                    int index = 0;
                    DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                    // The new rows' seq continues after the existing rows. For example, an area
                    // holding 3 rows in add mode gives the new rows seq 3, 4 and so on, while
                    // replace mode clears the rows and starts at 0.
                    if (!isAdd) {
                        indicatorEntryEntity.clear();
                    } else {
                        index = indicatorEntryEntity.size();
                    }
                    // Every row goes through all checks, even after an error, so all problems are
                    // reported at once. A failing row is still added to the in-memory instance,
                    // which is simply not queued for saving.
                    for (Map<String, Object> indicatorParam : entryEntityParam) {
                        checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                        // Runs before makeNormIndicator because it may put minevalscore and
                        // maxevalscore into the row map; makeNormIndicator then copies them into
                        // the new row.
                        checkAdjustType(evalObjId, indicatorParam, confDynamicObject, resultMap, areaInsId, numAccuracy);
                        checkEvalType(evalObjId, indicatorParam, resultMap, areaInsId, NumberValidateUtils.removeNotValidateField(GEN_AREA_FIELDS));
                        makeNormIndicator(index, evalObjId, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                        index++;
                        // Worked example in weight mode: existing weights 30 and 20 in add mode,
                        // plus new rows of 25 and 30, give 105. Compared with an areaweight of
                        // 100, the check below reports an error on "weight".
                        areaNum = areaNum.add(addIndicatorNum(evalObjId, indicatorParam, scoreCalcWay, areaInsId, resultMap, numAccuracy));
                    }
                    // Weight mode compares the total with areaweight; any other mode compares it
                    // with areascore. Equal totals pass, because only a result above 0 from
                    // compareTo is reported.
                    if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                        if (areaNum.compareTo(areaDynamicObject.getBigDecimal("areaweight")) > 0) {
                            String tips = ResManager.loadKDString("区域中指标“权重”之后和须小于或等于区域“权重”。", "IndicatorImportDomainService_0", "opmc-epa-business", new Object[0]);
                            makeErrorResult(evalObjId, tips, "weight", areaInsId, resultMap);
                        }
                    } else {
                        if (areaNum.compareTo(areaDynamicObject.getBigDecimal("areascore")) > 0) {
                            String tips = ResManager.loadKDString("区域中指标“分值”之和应小于或等于区域“分值”。", "IndicatorImportDomainService_1", "opmc-epa-business", new Object[0]);
                            makeErrorResult(evalObjId, tips, "indctrscore", areaInsId, resultMap);
                        }
                    }
                    // success is shared by the whole import, so after any earlier error, in this
                    // or another object, this and every later area is left out of the save lists.
                    if (!(Boolean) resultMap.get(SUCCESS)) {
                        continue;
                    }
                    genAreaIns.add(areaDynamicObject);
                }
                // PLUS_MINUS_AREA_PK branch: rows get required-field, numeric and score-setting
                // checks but no total against the area.
                if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
                    areaDynamicObject = new ObjAddSubAreaInsEntityService().loadSingle(areaInsId);
                    checkRepeat(entryEntityParam, "indctrname", resultMap, areaInsId);
                    if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                        continue;
                    }
                    DynamicObject confDynamicObject = new AssessFormDomainService().queryPlusMinusConfigByPk(areaConfId);
                    List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);
                    int index = 0;
                    DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                    if (!isAdd) {
                        indicatorEntryEntity.clear();
                    } else {
                        index = indicatorEntryEntity.size();
                    }
                    for (Map<String, Object> indicatorParam : entryEntityParam) {
                        checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                        checkEvalType(evalObjId, indicatorParam, resultMap, areaInsId, ADD_SUB_AREA_FIELDS);
                        // Checks the signs of subscoremin and addscoremax for each row.
                        checkScoreSetting(evalObjId, indicatorParam, resultMap, areaInsId);
                        makePlusMinusIndicator(index, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                        index++;
                    }
                    if (!(Boolean) resultMap.get(SUCCESS)) {
                        continue;
                    }
                    addSubAreaIns.add(areaDynamicObject);
                }
                // ATTACH_AREA_PK branch: duplicates are judged by keyactname, and only required
                // fields are checked.
                if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
                    areaDynamicObject = new ObjAttachAreaInsEntityService().loadSingle(areaInsId);
                    checkRepeat(entryEntityParam, "keyactname", resultMap, areaInsId);
                    if (checkAreaIsEmpty(areaDynamicObject, resultMap, areaInsId)) {
                        continue;
                    }
                    DynamicObject confDynamicObject = new AssessFormDomainService().queryAttachConfigByPk(areaConfId);
                    List<String> mustInputField = checkIndicatorMustInput(confDynamicObject);
                    int index = 0;
                    DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
                    if (!isAdd) {
                        indicatorEntryEntity.clear();
                    } else {
                        index = indicatorEntryEntity.size();
                    }
                    for (Map<String, Object> indicatorParam : entryEntityParam) {
                        checkIndicatorMustFiled(evalObjId, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                        makeAttachAreaIndicator(index, isAdd, areaDynamicObject, indicatorParam, resultMap, mustInputField);
                        index++;
                    }
                    if (!(Boolean) resultMap.get(SUCCESS)) {
                        continue;
                    }
                    attrAreaIns.add(areaDynamicObject);
                }
            }
        }
        // All or nothing: a single recorded error anywhere keeps every area type from being saved.
        if ((Boolean) resultMap.get(SUCCESS)) {
            if (!genAreaIns.isEmpty()) {
                new ObjGenAreaInsEntityService().save(genAreaIns.toArray(new DynamicObject[0]));
            }
            if (!addSubAreaIns.isEmpty()) {
                new ObjAddSubAreaInsEntityService().save(addSubAreaIns.toArray(new DynamicObject[0]));
            }
            if (!attrAreaIns.isEmpty()) {
                new ObjAttachAreaInsEntityService().save(attrAreaIns.toArray(new DynamicObject[0]));
            }
            // Recomputes weight and indicator score for every found object, including objects
            // whose areas had no rows queued.
            new ActivityEvaluationObjectDomainService().batchUpdateWeightAndIndctrScore(objIds);
        }
    }

    /**
     * Applies only when evaltype is the string "20". Null values are skipped, and each non-null
     * value must be a String accepted by ValidatorUtils.validateNumber, or its field is reported.
     */
    private void checkEvalType(Long evalObjId, Map<String, Object> indicatorParam, Map<String, Object> resultMap, Long areaInsId, String[] checkFields) {
        Object evaltype = indicatorParam.get("evaltype");
        if (evaltype != null && HRStringUtils.equals((String) evaltype, "20")) {
            for (String checkField : checkFields) {
                Object value = indicatorParam.get(checkField);
                if (value != null && !ValidatorUtils.validateNumber((String) value)) {
                    String tips = ResManager.loadKDString("必须是数值类型", "IndicatorImportDomainService_4", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tips, checkField, areaInsId, resultMap);
                }
            }
        }
    }

    /**
     * subscoremin must be numeric and at most 0, so "-5" passes and "3" fails. addscoremax is
     * examined only when subscoremin is null, and must be numeric and at least 0, so "-1" fails.
     */
    private void checkScoreSetting(Long evalObjId, Map<String, Object> indicatorParam, Map<String, Object> resultMap, Long areaInsId) {
        Object subscoremin = indicatorParam.get("subscoremin");
        Object addscoremax = indicatorParam.get("addscoremax");
        if (subscoremin != null) {
            if (ValidatorUtils.validateNumber((String) subscoremin)) {
                if (BigDecimal.ZERO.compareTo(new BigDecimal((String) subscoremin)) < 0) {
                    String tips = ResManager.loadKDString("必须小于等于0", "IndicatorImportDomainService_5", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tips, "subscoremin", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型", "IndicatorImportDomainService_4", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, "subscoremin", areaInsId, resultMap);
            }
        } else if (addscoremax != null) {
            if (ValidatorUtils.validateNumber((String) addscoremax)) {
                if (BigDecimal.ZERO.compareTo(new BigDecimal((String) addscoremax)) > 0) {
                    String tips = ResManager.loadKDString("必须大于等于0", "IndicatorImportDomainService_6", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tips, "addscoremax", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型", "IndicatorImportDomainService_4", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, "addscoremax", areaInsId, resultMap);
            }
        }
    }

    /**
     * Does anything only when the form configuration has reversepoints set. CUSTOM takes the
     * adjust bounds from the row, and NORMAL takes them from the configuration.
     */
    private void checkAdjustType(Long evalObjId, Map<String, Object> indicatorParam, DynamicObject confDynamicObject, Map<String, Object> resultMap, Long areaInsId, String numAccuracy) {
        boolean isAllowEval = confDynamicObject.getBoolean("reversepoints");
        if (isAllowEval && HRStringUtils.equals(confDynamicObject.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            Object minevalscore = indicatorParam.get("minevalscore");
            Object maxevalscore = indicatorParam.get("maxevalscore");
            // A missing upper bound is reported first and ends the check, so a row lacking both
            // bounds gets only one error.
            if (maxevalscore == null) {
                String tips = ResManager.loadKDString("请填写“调整分上限”。", "IndicatorImportDomainService_7", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, "maxevalscore", areaInsId, resultMap);
                return;
            }
            if (minevalscore == null) {
                String tips = ResManager.loadKDString("请填写“调整分下限”。", "IndicatorImportDomainService_8", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, "minevalscore", areaInsId, resultMap);
                return;
            }
            if (ValidatorUtils.validateNumber((String) maxevalscore)) {
                // The result of validateNumAccuracy is compared with the form's numaccuracy,
                // parsed as an int, on both bounds.
                if (ValidatorUtils.validateNumAccuracy((String) maxevalscore) > Integer.parseInt(numAccuracy)) {
                    String tips = ResManager.loadKDString("字段“调整分下限”超出小数位限制：{0}。", "IndicatorImportDomainService_9", "opmc-epa-business", new Object[]{maxevalscore});
                    makeErrorResult(evalObjId, tips, "maxevalscore", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型", "IndicatorImportDomainService_4", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, "maxevalscore", areaInsId, resultMap);
            }
            if (ValidatorUtils.validateNumber((String) minevalscore)) {
                if (ValidatorUtils.validateNumAccuracy((String) minevalscore) > Integer.parseInt(numAccuracy)) {
                    String tips = ResManager.loadKDString("字段“调整分下限”超出小数位限制：{0}。", "IndicatorImportDomainService_9", "opmc-epa-business", new Object[]{minevalscore});
                    makeErrorResult(evalObjId, tips, "minevalscore", areaInsId, resultMap);
                }
            } else {
                String tips = ResManager.loadKDString("必须是数值类型", "IndicatorImportDomainService_4", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, "minevalscore", areaInsId, resultMap);
            }
            // Range checks run only after both bounds have passed the checks above.
            checkMaxMinEvalScore(evalObjId, areaInsId, resultMap, confDynamicObject, maxevalscore, minevalscore);
        }
        // Writes the configured lowerscore and upperscore into the row map as BigDecimal values,
        // overwriting anything the request supplied; makeNormIndicator then copies them into the
        // row.
        if (isAllowEval && HRStringUtils.equals(confDynamicObject.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
            indicatorParam.put("minevalscore", confDynamicObject.getBigDecimal("lowerscore"));
            indicatorParam.put("maxevalscore", confDynamicObject.getBigDecimal("upperscore"));
        }
    }

    /**
     * Checks the custom bounds against the form's score system; its range rules run only while
     * success is still true.
     */
    private void checkMaxMinEvalScore(Long evalObjId, Long areaInsId, Map<String, Object> resultMap, DynamicObject confDynamicObject, Object upperScoreObj, Object lowerScoreObj) {
        DynamicObject scoresystem = confDynamicObject.getDynamicObject("scoresystem");
        BigDecimal maxScore = scoresystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoresystem.getBigDecimal("minscore");
        // success covers the whole import, so these checks are skipped whenever any earlier error
        // was recorded, such as a bound that is not a number.
        if ((boolean) resultMap.get(SUCCESS)) {
            BigDecimal upperScore = new BigDecimal((String) upperScoreObj);
            BigDecimal lowerScore = new BigDecimal((String) lowerScoreObj);
            if (upperScore.compareTo(new BigDecimal(0)) < 0) {
                String tip = ResManager.loadKDString("调整分上限分值需≥0", "IndicatorImportDomainService_10", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tip, "maxevalscore", areaInsId, resultMap);
            }
            // Example: with a maxscore of 5, an upper bound of 6 is rejected. Upper 3 with lower 3
            // is also rejected, because the upper bound must be strictly greater than the lower
            // bound.
            if (upperScore.compareTo(maxScore) > 0) {
                String tip = ResManager.loadKDString("“调整分上限”应小于或等于评分分制“基准最高分”。", "IndicatorImportDomainService_11", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tip, "maxevalscore", areaInsId, resultMap);
            }
            if (upperScore.compareTo(lowerScore) <= 0) {
                String tip = ResManager.loadKDString("“调整分上限”应大于“调整分下限”。", "IndicatorImportDomainService_12", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tip, "maxevalscore", areaInsId, resultMap);
            }
            // A non-negative maxscore bounds the lower value from below by its negative: with
            // maxscore 5, a lower bound of -6 fails and -5 passes. A negative maxscore instead
            // requires minscore ≤ lower ≤ maxscore.
            if (maxScore.compareTo(new BigDecimal(0)) >= 0) {
                if (lowerScore.compareTo(maxScore.negate()) < 0) {
                    String tip = ResManager.loadKDString("“调整分下限”应大于或等于评分分制“基准最高分”的相反数。", "IndicatorImportDomainService_13", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tip, "minevalscore", areaInsId, resultMap);
                }
            } else {
                if (lowerScore.compareTo(maxScore) > 0) {
                    String tip = ResManager.loadKDString("“调整分下限”应小于或等于评分分制“基准最高分”。", "IndicatorImportDomainService_14", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tip, "minevalscore", areaInsId, resultMap);
                }
                if (lowerScore.compareTo(minScore) < 0) {
                    String tip = ResManager.loadKDString("“调整分下限”应大于或等于评分分制“基准最低分”。", "IndicatorImportDomainService_15", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tip, "minevalscore", areaInsId, resultMap);
                }
            }
        }
    }

    /**
     * Returns the number of every area field that the configuration entryentity marks ismustinput.
     * These names are matched against the keys of the request rows.
     */
    private List<String> checkIndicatorMustInput(DynamicObject confDynamicObject) {
        List<String> mustInputField = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = confDynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            if (areaField.getBoolean("ismustinput")) {
                mustInputField.add(areaField.getString("number"));
            }
        }
        return mustInputField;
    }

    /**
     * Returns true when the area instance could not be loaded, so the caller skips that area. The
     * error entry is shaped {areaInsId: tips} and msg is left unchanged.
     */
    private boolean checkAreaIsEmpty(DynamicObject areaDynamicObject, Map<String, Object> resultMap, Long areaInsId) {
        if (HRObjectUtils.isEmpty(areaDynamicObject)) {
            String tips = ResManager.loadKDString("区域不存在。", "IndicatorImportDomainService_2", "opmc-epa-business", new Object[0]);
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<Object, Object> errorData = new HashMap<>(16);
            errorData.put(areaInsId, tips);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
            return true;
        }
        return false;
    }

    /**
     * Detects repeated values of key among the request rows by comparing the list size with its
     * distinct size; ["A","B","A"] gives 3 against 2. Rows lacking the key map to null, so two
     * such rows also count as a repeat.
     */
    private void checkRepeat(List<Map<String, Object>> entryEntityParam, String key, Map<String, Object> resultMap, Long areaInsId) {
        List<Object> indctrNames = entryEntityParam.stream().map(entry -> entry.get(key)).collect(Collectors.toList());
        List<Object> names = indctrNames.stream().distinct().collect(Collectors.toList());
        if (indctrNames.size() != names.size()) {
            String tips = ResManager.loadKDString("字段值已存在。", "IndicatorImportDomainService_16", "opmc-epa-business", new Object[0]);
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<String, String> msg = new HashMap<>(16);
            Map<Object, Object> errorData = new HashMap<>(16);
            msg.put(key, tips);
            // This entry is shaped {areaInsId: {key: tips}}, unlike the flatter entry built by
            // makeErrorResult.
            errorData.put(areaInsId, msg);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
        }
    }

    /**
     * Appends an entry shaped {areainsid, evalobjid, failed_msg: {field, error}}, then marks the
     * whole result failed. It sets msg but leaves errorCode as it was.
     */
    private void makeErrorResult(Long evalObjId, String tips, String key, Long areaInsId, Map<String, Object> resultMap) {
        List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
        Map<String, String> msg = new HashMap<>(16);
        Map<Object, Object> errorData = new HashMap<>(16);
        msg.put("field", key);
        msg.put("error", tips);
        errorData.put(AREA_INS_ID, areaInsId);
        errorData.put(EVAL_OBJ_ID, evalObjId);
        errorData.put("failed_msg", msg);
        data.add(errorData);
        resultMap.put(SUCCESS, false);
        resultMap.put(MSG, "failed");
    }

    /**
     * Appends one general-area row built from the request map to the area's entryentity.
     */
    private void makeNormIndicator(int index, Long evalObjId, boolean isAdd, DynamicObject areaDynamicObject, Map<String, Object> indicatorParam, Map<String, Object> resultMap, List<String> mustInputField) {
        DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        // Names are read after earlier imported rows were added. In add mode this also catches a
        // name repeated within the request, besides names already stored.
        List<String> indCtrNames = indicatorEntryEntity.stream().map(indicator -> indicator.getString("indctrname")).collect(Collectors.toList());
        if (isAdd) {
            String indctrName = (String) indicatorParam.get("indctrname");
            if (indCtrNames.contains(indctrName)) {
                String tips = ResManager.loadKDString("字段“{0}”的值已存在。", "IndicatorImportDomainService_21", "opmc-epa-business", new Object[]{indctrName});
                makeErrorResult(evalObjId, tips, "indctrname", areaDynamicObject.getLong("id"), resultMap);
            }
        }
        // The row is added even when a duplicate name was just reported; the success flag keeps
        // the area from being saved.
        DynamicObject indicatorDynamicObject = indicatorEntryEntity.addNew();
        indicatorDynamicObject.set("seq", index);
        indicatorParam.forEach((key, value) -> {
            // Catches required fields that are present but null; required keys missing from the
            // map are reported by checkIndicatorMustFiled.
            if (mustInputField.contains(key) && value == null) {
                String tips = ResManager.loadKDString("值不能为空。", "IndicatorImportDomainService_18", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, key, areaDynamicObject.getLong("id"), resultMap);
            }
            // Only keys that are properties of the row type are copied, so extra request keys such
            // as evaltype are ignored without error when not a row property.
            if (indicatorDynamicObject.getDataEntityType().getProperties().containsKey(key)) {
                indicatorDynamicObject.set(key, value);
            }
        });
        // realweight mirrors the imported weight whenever one is given.
        if (indicatorParam.get("weight") != null) {
            indicatorDynamicObject.set("realweight", indicatorParam.get("weight"));
        }
    }

    /**
     * In add mode, returns the sum of the existing rows' weight (weight mode) or indctrscore
     * (other modes). For example, existing weights 30 and 20 give 50, while replace mode returns
     * zero because those rows are cleared.
     */
    private BigDecimal getIndicatorSum(boolean isAdd, DynamicObject areaDynamicObject, String scoreCalcWay) {
        DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        BigDecimal areaNum = BigDecimal.ZERO;
        if (isAdd) {
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                for (DynamicObject dynamicObject : indicatorEntryEntity) {
                    BigDecimal weight = dynamicObject.getBigDecimal("weight");
                    areaNum = areaNum.add(weight);
                }
            } else {
                for (DynamicObject dynamicObject : indicatorEntryEntity) {
                    BigDecimal indctrscore = dynamicObject.getBigDecimal("indctrscore");
                    areaNum = areaNum.add(indctrscore);
                }
            }
        }
        return areaNum;
    }

    /**
     * Returns the row's weight or indctrscore as a BigDecimal, or zero when the value is absent or
     * not numeric. A value with too many decimal places is reported but still counted in the
     * total.
     */
    private BigDecimal addIndicatorNum(Long evalObjId, Map<String, Object> indicatorParam, String scoreCalcWay, Long areaInsId, Map<String, Object> resultMap, String numAccuracy) {
        BigDecimal areaNum = BigDecimal.ZERO;
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            Object weight = indicatorParam.get("weight");
            if (weight != null) {
                if (ValidatorUtils.validateNumber((String) weight)) {
                    BigDecimal weightBigDecimal = new BigDecimal((String) weight);
                    // Decimal places are measured on BigDecimal.toString() of the parsed value and
                    // compared with numaccuracy.
                    if (ValidatorUtils.validateNumAccuracy(weightBigDecimal.toString()) > Integer.parseInt(numAccuracy)) {
                        String tips = ResManager.loadKDString("小数位不能超过{0}", "IndicatorImportDomainService_19", "opmc-epa-business", new Object[]{numAccuracy});
                        makeErrorResult(evalObjId, tips, "weight", areaInsId, resultMap);
                    }
                    areaNum = areaNum.add(weightBigDecimal);
                } else {
                    String tips = ResManager.loadKDString("必须是数值类型", "IndicatorImportDomainService_4", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tips, "weight", areaInsId, resultMap);
                }
            }
        } else {
            Object indctrscore = indicatorParam.get("indctrscore");
            if (indctrscore != null) {
                if (ValidatorUtils.validateNumber((String) indctrscore)) {
                    BigDecimal indctrBigDecimal = new BigDecimal((String) indctrscore);
                    if (ValidatorUtils.validateNumAccuracy(indctrBigDecimal.toString()) > Integer.parseInt(numAccuracy)) {
                        String tips = ResManager.loadKDString("小数位不能超过{0}", "IndicatorImportDomainService_19", "opmc-epa-business", new Object[]{numAccuracy});
                        makeErrorResult(evalObjId, tips, "indctrscore", areaInsId, resultMap);
                    }
                    areaNum = areaNum.add(indctrBigDecimal);
                } else {
                    String tips = ResManager.loadKDString("必须是数值类型", "IndicatorImportDomainService_4", "opmc-epa-business", new Object[0]);
                    makeErrorResult(evalObjId, tips, "indctrscore", areaInsId, resultMap);
                }
            }
        }
        return areaNum;
    }

    /**
     * Works like makeNormIndicator for plus-minus areas, but without realweight. Its error entries
     * are shaped {areaId: {field: tips}} and carry no evaluation object id.
     */
    private void makePlusMinusIndicator(int index, boolean isAdd, DynamicObject areaDynamicObject, Map<String, Object> indicatorParam, Map<String, Object> resultMap, List<String> mustInputField) {
        DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        String indctrName = (String) indicatorParam.get("indctrname");
        List<String> indCtrNames = indicatorEntryEntity.stream().map(indicator -> indicator.getString("indctrname")).collect(Collectors.toList());
        // In add mode, the names checked include rows imported earlier in this same call.
        if (isAdd && indCtrNames.contains(indctrName)) {
            String tips = ResManager.loadKDString("字段值已存在。", "IndicatorImportDomainService_20", "opmc-epa-business", new Object[0]);
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<String, String> msg = new HashMap<>(16);
            Map<Object, Object> errorData = new HashMap<>(16);
            msg.put("indctrname", tips);
            errorData.put(areaDynamicObject.getLong("id"), msg);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
        }
        DynamicObject indicatorDynamicObject = indicatorEntryEntity.addNew();
        indicatorDynamicObject.set("seq", index);
        // Copies each request key that is a property of the row type. A required key that is
        // present but null is reported under its field name.
        indicatorParam.forEach((key, value) -> {
            if (mustInputField.contains(key) && value == null) {
                String tips = ResManager.loadKDString("值不能为空。", "IndicatorImportDomainService_18", "opmc-epa-business", new Object[0]);
                List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
                Map<String, String> msg = new HashMap<>(16);
                Map<Object, Object> errorData = new HashMap<>(16);
                msg.put(key, tips);
                errorData.put(areaDynamicObject.getLong("id"), msg);
                data.add(errorData);
                resultMap.put(SUCCESS, false);
            }
            if (indicatorDynamicObject.getDataEntityType().getProperties().containsKey(key)) {
                indicatorDynamicObject.set(key, value);
            }
        });
    }

    /**
     * Reports each required field whose key is absent from the row map. Present-but-null values
     * are reported later by the make*Indicator methods, so each gap in a row is reported once.
     */
    private void checkIndicatorMustFiled(Long evalObjId, DynamicObject areaDynamicObject, Map<String, Object> indicatorParam, Map<String, Object> resultMap, List<String> mustInputField) {
        Set<String> fieldKey = indicatorParam.keySet();
        for (String field : mustInputField) {
            if (!fieldKey.contains(field)) {
                String tips = ResManager.loadKDString("值不能为空。", "IndicatorImportDomainService_18", "opmc-epa-business", new Object[0]);
                makeErrorResult(evalObjId, tips, field, areaDynamicObject.getLong("id"), resultMap);
            }
        }
    }

    /**
     * Works like makePlusMinusIndicator for attach areas, using keyactname as the field that must
     * be unique.
     */
    private void makeAttachAreaIndicator(int index, boolean isAdd, DynamicObject areaDynamicObject, Map<String, Object> indicatorParam, Map<String, Object> resultMap, List<String> mustInputField) {
        DynamicObjectCollection indicatorEntryEntity = areaDynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        String keyActName = (String) indicatorParam.get("keyactname");
        List<String> keyActNames = indicatorEntryEntity.stream().map(indicator -> indicator.getString("keyactname")).collect(Collectors.toList());
        // In add mode, keyactname is compared with rows already stored and rows added earlier in
        // this import; the row is still appended after a match.
        if (isAdd && keyActNames.contains(keyActName)) {
            String tips = ResManager.loadKDString("字段值已存在。", "IndicatorImportDomainService_20", "opmc-epa-business", new Object[0]);
            List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
            Map<String, String> msg = new HashMap<>(16);
            Map<Object, Object> errorData = new HashMap<>(16);
            msg.put("keyactname", tips);
            errorData.put(areaDynamicObject.getLong("id"), msg);
            data.add(errorData);
            resultMap.put(SUCCESS, false);
        }
        DynamicObject indicatorDynamicObject = indicatorEntryEntity.addNew();
        indicatorDynamicObject.set("seq", index);
        // Copies each request key that is a property of the row type. A required key that is
        // present but null records an error entry shaped {areaId: {field: tips}}.
        indicatorParam.forEach((key, value) -> {
            if (mustInputField.contains(key) && value == null) {
                String tips = ResManager.loadKDString("值不能为空。", "IndicatorImportDomainService_18", "opmc-epa-business", new Object[0]);
                List<Map<Object, Object>> data = (List<Map<Object, Object>>) resultMap.get(DATA);
                Map<String, String> msg = new HashMap<>(16);
                Map<Object, Object> errorData = new HashMap<>(16);
                msg.put(key, tips);
                errorData.put(areaDynamicObject.getLong("id"), msg);
                data.add(errorData);
                resultMap.put(SUCCESS, false);
            }
            if (indicatorDynamicObject.getDataEntityType().getProperties().containsKey(key)) {
                indicatorDynamicObject.set(key, value);
            }
        });
    }
}
