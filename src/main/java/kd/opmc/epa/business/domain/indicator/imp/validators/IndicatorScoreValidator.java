/*
 * Checks imported indicator rows, one bill (sheet slice) at a time, against the limits of the area
 * each sheet maps to, and drops from the list every bill with at least one failing row, after
 * writing a row log for each failure. For general-area sheets it checks each row's score or weight
 * (chosen by the context's score calculation way) for being numeric, non-negative and within the
 * decimal accuracy. It then adds the row to a running per-sheet total and compares that total with
 * the area score, the area weight or 100. For add/subtract-area sheets it checks that the
 * deduction lower limit is at most 0 and the bonus upper limit is at least 0. Running totals live
 * in a field keyed by sheet name, so they carry over between bills of the same sheet.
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
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 指标分值校验器
 */
public class IndicatorScoreValidator extends InnerValidateHandler {
	private static final Log LOGGER = LogFactory.getLog(IndicatorScoreValidator.class);
	private ImportContext importContext;
	/**
	 * Per-sheet running total of scores or weights. It is seeded once per sheet name from the
	 * stored area instance's entries, and each imported row then moves it. Because it is an
	 * instance field, it is never reseeded for a sheet this validator has already seen.
	 */
	private ConcurrentHashMap<String, AtomicReference<BigDecimal>> scoreMap = new ConcurrentHashMap<>(16);

	/**
	 * All import settings are read from the captured context: evaluation object, indicator group,
	 * area config, score calc way, accuracy and score system.
	 */
	public IndicatorScoreValidator(IndImportStart importStart) {
	    this.importContext = importStart.getImportContext();
    }

	/**
	 * Sums the field named by score over the model's entryentity rows, skipping null rows. A null
	 * or empty collection yields zero. Example: stored scores 30, 20 and 50 give 100.
	 */
	private BigDecimal getAreaSum(DynamicObject model, String score) {
		DynamicObjectCollection indicatorEntry = model.getDynamicObjectCollection("entryentity");
		if (indicatorEntry == null || indicatorEntry.isEmpty()) {
			return BigDecimal.ZERO;
		} else {
			return indicatorEntry.stream()
					// 过滤元素为空的项目
					.filter(Objects::nonNull)
					// 提取各指标分值或权重
					.map((indicator) -> indicator.getBigDecimal(score))
					// 计算 总分值或权重
					.reduce(BigDecimal.ZERO, BigDecimal::add);
		}
	}
	@Override
	public ValidatorOrderEnum setValidatorRole() {
		return ValidatorOrderEnum.DEFAULT;
	}

    /**
     * 校验指标分值、权重及加减分上下限
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        ListIterator<ImportBillData> iterator =
            billDataList.listIterator();
        // The activity comes from the activity evaluation object when its id is set and non-zero,
        // otherwise from the indicator group. Both queries select only the activity field, which
        // then locates the assessment form.
        Long actevalObjid = importContext.getActevalObjid();
		DynamicObject activityObj;
		if (actevalObjid != null && actevalObjid != 0) {
			ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
			activityObj = activityEvaluationObjectEntityService.queryOne("activity", actevalObjid);
		}else {
			Long indicatorGroupId = importContext.getIndicatorgroupid();
			IndicatorGroupEntityService indicatorGroupEntityService = new IndicatorGroupEntityService();
			activityObj = indicatorGroupEntityService.queryOne("activity", indicatorGroupId);
 		}
        AssessActivityApplicationService assessFormService = new AssessActivityApplicationService();
        // If no form is found, isIndWeightCtrl stays false, so the plain area-weight limit
        // applies.
        DynamicObject assessDy = assessFormService.queryAssessFormByActivityId(activityObj.getLong("activity.id"));
		//启用指标权重控制时，内部指标不校验是否超过区域权重
        boolean isIndWeightCtrl = assessDy != null && HRStringUtils.equals(assessDy.getString("areaweightctrl"), "10") && HRStringUtils.equals(assessDy.getString("indweightctrl"), "20");
        // Bills are removed through the iterator itself, so the list can shrink while it is being
        // walked.
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            String sheetName = next.getSheetName();
            Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
            // The area config keyed by sheet name supplies the entity name and the id of the area
            // instance the sheet's rows belong to.
            Map<String, Object> areaMap = areaConfigMap.get(sheetName);
            String entityName = (String)areaMap.get("entityName");
            // The flag is an AtomicBoolean because the row lambdas below must change it, and any
            // failure in the bill sets it.
            AtomicBoolean canRemove = new AtomicBoolean(false);
            Long areainstance = (Long)areaMap.get("areainstance");
			if ("epa_genareaind_assign".equals(entityName) || "epa_genareaindicator".equals(entityName)) {
				// The assign variant of the indicator entity is paired with the assign variant of
				// the area instance entity.
				String areaInsEntity = "epa_genareaind_assign".equals(entityName) ? "epa_genareains_assign" : "epa_genareainstance";
				DynamicObject dynamicObject = new HRBaseServiceHelper(areaInsEntity).loadSingle(areainstance);
				// 当前指标组成员所在的区域实例
				BigDecimal areaWeight = dynamicObject.getBigDecimal("areaweight");
				BigDecimal areaScore = dynamicObject.getBigDecimal("areascore");
				Map<String, String> indScoreMap = new HashMap<>(16);
				Map<String, String> indWeightMap = new HashMap<>(16);

				DynamicObjectCollection indicatorEntry = dynamicObject.getDynamicObjectCollection("entryentity");
				// Only the active mode's map is filled, with entry id mapped to its stored score
				// or weight as a string; on duplicate ids the later entry wins. The other map
				// stays empty.
				if (ScoreCalcWayEnum.SUM.getValue().equals(importContext.getScoreCalcway())) {
					indScoreMap =
							indicatorEntry.stream().collect
									(Collectors.toMap(x -> x.getString("id"), y -> y.getString("indctrscore"), (k1, k2) -> k2));
					BigDecimal hisAreaScore = this.getAreaSum(dynamicObject, "indctrscore");
					// putIfAbsent keeps the total already built by earlier bills of this sheet
					// instead of resetting it to the stored sum.
					scoreMap.putIfAbsent(sheetName, new AtomicReference<>(hisAreaScore));
				} else {
					indWeightMap =
							indicatorEntry.stream().collect
									(Collectors.toMap(x -> x.getString("id"), y -> y.getString("weight"), (k1, k2) -> k2));
					BigDecimal hisAreaWeight = this.getAreaSum(dynamicObject, "weight");
					scoreMap.putIfAbsent(sheetName, new AtomicReference<>(hisAreaWeight));
				}
				AtomicReference<BigDecimal> sheetScore = scoreMap.get(sheetName);
				BigDecimal billStartScore = sheetScore.get();
				Map<String, String> finalIndScoreMap = indScoreMap;
				Map<String, String> finalIndWeightMap = indWeightMap;
				next.getData().forEach((key, val) -> {
					// A JSONArray value is used as is and a single JSONObject is wrapped; any
					// other value leaves the array empty, so it is skipped.
					JSONArray array = new JSONArray(1);
					if (val instanceof JSONArray) {
						array = (JSONArray) val;
					} else if (val instanceof JSONObject) {
						array.add(val);
					}
					for (Object item : array) {
						JSONObject rowDataJson = (JSONObject) item;
						// $excelIndex is the row number shown in every log message for this row.
						Integer index = rowDataJson.getInteger("$excelIndex");
						Object idValue = ImportServiceHelper.getObjectValue(rowDataJson, "id");
						if (ScoreCalcWayEnum.SUM.getValue().equals(importContext.getScoreCalcway())) {
							// The map lookup uses the row's id value. A new row, or an id not
							// among the stored entries, gives an old value of zero.
							String oldValueStr = finalIndScoreMap.get(String.valueOf(idValue));
							BigDecimal oldValue = StringUtils.isNotEmpty(oldValueStr) ? new BigDecimal(oldValueStr) : new BigDecimal("0");
							Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "indctrscore");
							// An empty score cell is neither reported nor added to the total.
							if (objectValue == null) {
								continue;
							}
							if (!ValidatorUtils.validateNumber((String)objectValue)) {
								String tip = MessageFormat.format(ResManager.loadKDString("第“{0}”行：指标分值“{1}”须为数字。",
										"GroupIndicatorScoreValidator_3", "opmc-epa-business", new Object[0]), index, objectValue);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
								continue;
							}
							// 判断分值是否小于0
							if (new BigDecimal(objectValue.toString()).compareTo(BigDecimal.ZERO) < 0) {
								String tip = MessageFormat.format(ResManager.loadKDString("“分值”应大于或等于0",
										"IndicatorScoreValidator_6", "opmc-epa-business", new Object[0]), index, objectValue);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
								continue;
							}

							// 判断分值是否超过了小数位
							if (importContext.getNumAccuracy() != null
									&& ValidatorUtils.validateNumAccuracy((String)objectValue) > Integer.parseInt(importContext.getNumAccuracy())) {
								String tip = ResManager.loadKDString("字段“分值”超出小数位限制：{0}。",
										"IndicatorScoreValidator_11", "opmc-epa-business", objectValue);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
								canRemove.set(true);
								continue;
							}
							// 判断区域中的分值之和是否超过了区域分值
							if (idValue == null) {
								sheetScore.compareAndSet(sheetScore.get(), sheetScore.get().add(new BigDecimal((String)objectValue)));
							} else {
								sheetScore.compareAndSet(sheetScore.get(), sheetScore.get().subtract(oldValue).add(new BigDecimal((String)objectValue)));
							}
							// The total is not rolled back after a failure, so later rows of the
							// same bill are compared against the raised total and fail as well.
							if (sheetScore.get().compareTo(areaScore) > 0) {
								String tip = MessageFormat.format(ResManager.loadKDString("区域中指标“分值”之和已超过区域分值：{0}。",
										"IndicatorScoreValidator_2", "opmc-epa-business", new Object[0]), areaScore);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
							}
						} else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(importContext.getScoreCalcway())) {
							// 指标中已存在该指标时会校验覆盖情况
							String oldValueStr = finalIndWeightMap.get(String.valueOf(idValue));
							// Same replace-or-add arithmetic as the score branch, using stored
							// weights.
							BigDecimal oldValue = StringUtils.isNotEmpty(oldValueStr) ? new BigDecimal(oldValueStr) : new BigDecimal("0");
							Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, "weight");
							// An empty weight cell is skipped without a message and does not
							// change the total.
							if (objectValue == null) {
								continue;
							}
							if (!ValidatorUtils.validateNumber((String)objectValue)) {
								String tip = MessageFormat.format(ResManager.loadKDString(
										"第“{0}”行指标权重“{1}”须为数字。",
										"IndicatorScoreValidator_7", "opmc-epa-business", new Object[0]), index, objectValue);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
								continue;
							}
							// 判断权重是否小于0
							if (new BigDecimal(objectValue.toString()).compareTo(BigDecimal.ZERO) < 0) {
								String tip = MessageFormat.format(ResManager.loadKDString("“权重”应大于或等于0",
										"IndicatorScoreValidator_12", "opmc-epa-business", new Object[0]), index, objectValue);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
								continue;
							}

							// 判断权重是否超过了小数位
							if (importContext.getNumAccuracy() != null
									&& ValidatorUtils.validateNumAccuracy((String) objectValue) > Integer.parseInt(importContext.getNumAccuracy())) {
								String tip = ResManager.loadKDString("字段“权重”超出小数位限制：{0}。",
										"IndicatorScoreValidator_4", "opmc-epa-business", objectValue);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, tip);
								canRemove.set(true);
								continue;
							}

							// 判断区域中的权重之和是否超过了区域权重
							if (idValue == null) {
								// 创建情况
								sheetScore.compareAndSet(sheetScore.get(), sheetScore.get().add(new BigDecimal((String)objectValue)));
							} else {
								//覆盖情况，需要减去原有的值，校验覆盖后的值
								sheetScore.compareAndSet(sheetScore.get(), sheetScore.get().subtract(oldValue).add(new BigDecimal((String)objectValue)));
							}
							//未启用指标权重控制时，校验是否超过区域权重
							if(!isIndWeightCtrl && sheetScore.get().compareTo(areaWeight) > 0){
								String tip = ResManager.loadKDString("区域中指标“权重”之和已超过区域权重：{0}。",
										"IndicatorScoreValidator_5", "opmc-epa-business", areaWeight);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
							}else if(isIndWeightCtrl && sheetScore.get().compareTo(new BigDecimal(100))  > 0){
								//启用指标权重控制时，权重之和不得超过100%
								String tip = ResManager.loadKDString("区域中指标“权重”之和已超过100%，请重新设置。",
										"IndicatorScoreValidator_9", "opmc-epa-business");
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
							}
						}
					}
				});
				if (canRemove.get()) {
					sheetScore.set(billStartScore);
				}
			}
			// Add/subtract areas carry no running total; each row is checked on its own limits.
			if(entityName.equals("epa_addsubareaind_assign") || entityName.equals("epa_addsubareaind")){
				Long areaConf = (Long)areaMap.get("confid");
				Long scoreSystemId = importContext.getScoreSystemId();
				// 获取评分体系信息
				HRBaseServiceHelper scoreSystemServiceHelper = new HRBaseServiceHelper("hbss_scoresystem");
				// The score system is loaded by the context's id only to supply its name as a
				// message argument.
				DynamicObject scoreSystem = scoreSystemServiceHelper.queryOne(scoreSystemId); //评分体系信息

				String scoreSystemName = scoreSystem.getString("name");
				next.getData().forEach((key, val) -> {
					JSONArray array = new JSONArray(1);
					if (val instanceof JSONArray) {
						array = (JSONArray) val;
					} else if (val instanceof JSONObject) {
						array.add(val);
					}
					for (Object item : array) {
						JSONObject rowDataJson = (JSONObject) item;
						Integer index = rowDataJson.getInteger("$excelIndex");
						Object intervalName = ImportServiceHelper.getObjectValue(rowDataJson, "intervalscore.name");
						// Both limits default to zero, so an empty cell passes the sign checks
						// below.
						BigDecimal subscoremin = BigDecimal.ZERO;
						BigDecimal addscoremax = BigDecimal.ZERO;
						Object subscoreminObj = ImportServiceHelper.getObjectValue(rowDataJson, "subscoremin");
						if (subscoreminObj != null) {
							// A non-numeric limit logs the row and skips the remaining checks for
							// it.
							if (!ValidatorUtils.validateNumber((String)subscoreminObj)) {
								String tip = MessageFormat.format(ResManager.loadKDString(
										"第“{0}”行扣分下限“{1}”须为数字。",
										"IndicatorScoreValidator_16", "opmc-epa-business", new Object[0]), index, subscoreminObj);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
								continue;
							}
							subscoremin = new BigDecimal(subscoreminObj.toString());
						}

						Object addscoremaxObj = ImportServiceHelper.getObjectValue(rowDataJson, "addscoremax");
						if (addscoremaxObj != null) {
							if (!ValidatorUtils.validateNumber((String)addscoremaxObj)) {
								String tip = MessageFormat.format(ResManager.loadKDString(
										"第“{0}”行加分上限“{1}”须为数字。",
										"IndicatorScoreValidator_17", "opmc-epa-business", new Object[0]), index, addscoremaxObj);
								importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
										tip);
								canRemove.set(true);
								continue;
							}
							addscoremax = new BigDecimal(addscoremaxObj.toString());
						}

						// The deduction lower limit must be zero or negative and the bonus upper
						// limit zero or positive. Example: −5 and 3 pass, but a lower limit of 2
						// fails.
						if (subscoremin.compareTo(BigDecimal.ZERO) > 0) {
							String tip = MessageFormat.format(ResManager.loadKDString("扣分下限应小于等于0。",
									"IndicatorScoreValidator_18", "opmc-epa-business", new Object[0]), scoreSystemName, intervalName);
							importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
									tip);
							canRemove.set(true);
							continue;
						}
						if (addscoremax.compareTo(BigDecimal.ZERO) < 0) {
							String tip = MessageFormat.format(ResManager.loadKDString("加分上限应大于等于0。",
									"IndicatorScoreValidator_19", "opmc-epa-business", new Object[0]), scoreSystemName, intervalName);
							importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index,
									tip);
							canRemove.set(true);
						}
					}
				});
			}
            // One failing row removes the whole bill, including its valid rows.
            if (canRemove.get()) {
                iterator.remove();
            }
        }
    }
}
