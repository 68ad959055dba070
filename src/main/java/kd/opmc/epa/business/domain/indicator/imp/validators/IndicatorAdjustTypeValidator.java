/*
 * Checks imported area-indicator rows of two entities. It validates custom adjustment-score bounds
 * against the scoring scale held in ImportContext. When the area's normal config disallows other
 * evaluation, it also requires the evaluation mode to be the mark mode. Each ImportBillData maps
 * keys to either one JSON row or an array of rows. Per-row messages are gathered by "$excelIndex"
 * and written to ImportLog. Any failing row drops the whole bill from the list passed in, so later
 * stages only see bills that passed.
 */
package kd.opmc.epa.business.domain.indicator.imp.validators;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.indicator.imp.IndImportStart;
import kd.opmc.epa.business.domain.indicator.imp.constant.ValidatorOrderEnum;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportBillData;
import kd.opmc.epa.business.domain.indicator.imp.entity.ImportContext;
import kd.opmc.epa.business.domain.indicator.imp.helper.ImportServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.log.ImportLog;
import kd.opmc.epa.business.domain.indicator.imp.util.ValidatorUtils;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;

/**
 * @decription 区域指标调整分上下限及评分方式校验器
 */
public class IndicatorAdjustTypeValidator extends InnerValidateHandler {

	/**
	 * Source of the per-sheet area configuration, the scale's maximum and minimum scores, and the
	 * allowed decimal places.
	 */
	private ImportContext importContext;
	
	public IndicatorAdjustTypeValidator(IndImportStart importStart) {
		this.importContext = importStart.getImportContext();
	}

	@Override
	public ValidatorOrderEnum setValidatorRole() {
		return ValidatorOrderEnum.DEFAULT;
	}

	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
		// 根据区域取实体
		ListIterator<ImportBillData> iterator = billDataList.listIterator();
		while (iterator.hasNext()) {
			ImportBillData next = iterator.next();
			String sheetName = next.getSheetName();
			Map<String, Map<String, Object>> areaConfigMap = importContext.getAreaConfigMap();
			BigDecimal maxScore = importContext.getMaxScore();
			BigDecimal minScore = importContext.getMinScore();
			// Every sheet is expected to have an area config containing "entityName" and "confid".
			Map<String, Object> areaMap = areaConfigMap.get(sheetName);
			String entityName = (String) areaMap.get("entityName");
			Long confId = (Long) areaMap.get("confid");
			// AtomicBoolean because it is set inside the forEach lambda, where locals must be
			// effectively final; the flag covers the whole bill, not one row.
			AtomicBoolean canRemove = new AtomicBoolean(false);
			// Bills of any other entity are not checked and are never removed here.
			if (entityName.equals("epa_genareaind_assign")
					|| entityName.equals("epa_genareaindicator")) {
				DynamicObject blankDynamicObject = new HRBaseServiceHelper(entityName).generateEmptyDynamicObject();
				@SuppressWarnings("rawtypes")
				ComboProp comboProp = (ComboProp) blankDynamicObject.getDynamicObjectType().getProperties().get("evalmode");
				// Maps each evalmode option's localized display name to its stored value, so cell
				// text can be turned into a code. Two options with the same display name would
				// make toMap throw IllegalStateException.
				Map<String, String> map = comboProp.getComboItems().stream().collect(Collectors.toMap(pro -> pro.getName().getLocaleValue(), ValueMapItem::getValue));
				DynamicObject conf = AssessFormDomainService.getInstance().queryNormalConfigByPk(confId);
				// isAllowEval holds "reversepoints" and gates the score-bound checks; allowEval
				// holds "isalloweval" and gates the evaluation-mode check.
				boolean isAllowEval = conf.getBoolean("reversepoints");
				boolean allowEval = conf.getBoolean("isalloweval");
				// 保留小数位数
        		String numAccuracy = importContext.getNumAccuracy();
        		next.getData().forEach((key,val) -> {
        			// A JSONArray is used as is and a single JSONObject is wrapped. Any other
        			// value leaves the array empty, so that entry produces no checks.
        			JSONArray array = new JSONArray(1);
        			if (val instanceof JSONArray) {
        				array = (JSONArray) val;
        			}else {
        				if (val instanceof JSONObject) {
        					array.add(val);
						}
        			}
        			// Every row gets a tips set, even one that stays empty; empty sets are skipped
        			// when logging.
        			Map<Integer, Set<String>> errorLog = new HashMap<>(16);
        			for (Object item : array) {
        				JSONObject rowDataJson = (JSONObject) item;
        				Integer index = rowDataJson.getInteger("$excelIndex");
        				Set<String> tips = new HashSet<>(16);
        				errorLog.put(index, tips);
        				// Checks run in stages: presence, numeric form, decimal places, then
        				// range. A failing stage skips to the next row, so later stages can parse
        				// the values as numbers. These continues also skip the evaluation-mode
        				// check for that row.
        				if (isAllowEval && HRStringUtils.equals((String) conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
        					Object lowerScoreObj = ImportServiceHelper.getObjectValue(rowDataJson, "minevalscore");
        					Object upperScoreObj = ImportServiceHelper.getObjectValue(rowDataJson, "maxevalscore");
        					boolean checkFlag = false;
        					if (HRObjectUtils.isEmpty(upperScoreObj)) {
        						String tip = ResManager.loadKDString("请填写“调整分上限”。", "IndicatorAdjustTypeValidator_0", "opmc-epa-business", new Object[0]);
        						tips.add(tip);
        						checkFlag = true;
        						canRemove.set(true);
        					}
        					if (HRObjectUtils.isEmpty(lowerScoreObj)) {
        						String tip = ResManager.loadKDString("请填写“调整分下限”。", "IndicatorAdjustTypeValidator_1", "opmc-epa-business", new Object[0]);
        						tips.add(tip);
        						checkFlag = true;
        						canRemove.set(true);
        					}
        					// 如果上限或者下限为空,则不需要执行后续的操作
        					if (checkFlag) {
        						continue;
        					}
        					// 上、下限必须为数字
        					if (!ValidatorUtils.validateNumber((String) upperScoreObj)) {
        						String tip = ResManager.loadKDString("调整分上限必须是分值", "IndicatorAdjustTypeValidator_2", "opmc-epa-business", new Object[0]);
            					tips.add(tip);
        						canRemove.set(true);
        						checkFlag = true;
        					}
        					if (!ValidatorUtils.validateNumber((String) lowerScoreObj)) {
        						String tip = ResManager.loadKDString("调整分下限必须是分值", "IndicatorAdjustTypeValidator_3", "opmc-epa-business", new Object[0]);
            					tips.add(tip);
        						canRemove.set(true);
        						checkFlag = true;
        					}
        					// 如果上限或者下限不为数字,则不需要执行后续的操作
        					if (checkFlag) {
        						continue;
        					}
        		    		// 指标调整上限保留小数位数
        		    		if (numAccuracy != null && ValidatorUtils.validateNumAccuracy((String)upperScoreObj) > Integer.parseInt(numAccuracy)) {
        		    			String tip = ResManager.loadKDString("字段“调整分下限”超出小数位限制：{0}。", "IndicatorAdjustTypeValidator_4", "opmc-epa-business", new Object[] {upperScoreObj});
        		    			canRemove.set(true);
        		    			checkFlag = true;
        		    			tips.add(tip);
        		    		}
        		    		// 指标调整下限保留小数位数
        		    		if (numAccuracy != null && ValidatorUtils.validateNumAccuracy((String)lowerScoreObj) > Integer.parseInt(numAccuracy)) {
        		    			String tip = ResManager.loadKDString("字段“调整分下限”超出小数位限制：{0}。", "IndicatorAdjustTypeValidator_4", "opmc-epa-business", new Object[] {lowerScoreObj});
        		    			canRemove.set(true);
        		    			checkFlag = true;
        		    			tips.add(tip);
        		    		}
        		    		// 如果上限或者下限位数校验不通过,则不需要执行后续的操作
        		    		if (checkFlag) {
        		    			continue;
        		    		}
        					// Range checks do not stop early, so every violated range rule adds
        					// its own tip.
        					BigDecimal upperScore = new BigDecimal((String)upperScoreObj);
        					BigDecimal lowerScore = new BigDecimal((String)lowerScoreObj);
        					if (upperScore.compareTo(new BigDecimal(0)) < 0) {
        						String tip = ResManager.loadKDString("调整分上限分值需≥0", "IndicatorAdjustTypeValidator_5", "opmc-epa-business", new Object[0]);
        						canRemove.set(true);
        						tips.add(tip);
        					}
        					if (upperScore.compareTo(maxScore) > 0) {
        						String tip = ResManager.loadKDString("“调整分上限”应小于或等于评分分制“基准最高分”。", "IndicatorAdjustTypeValidator_6", "opmc-epa-business", new Object[0]);
        						canRemove.set(true);
        						tips.add(tip);
        					}
        					// Equal bounds fail: with upper 50 and lower 50 this tip is added.
        					if (upperScore.compareTo(lowerScore) <=  0) {
        						String tip = ResManager.loadKDString("“调整分上限”应大于“调整分下限”。", "IndicatorAdjustTypeValidator_7", "opmc-epa-business", new Object[0]);
        						canRemove.set(true);
        						tips.add(tip);
        					}
        					// With a non-negative maximum the lower bound only needs to be at
        					// least its negation: for a maximum of 100, -120 fails and -100
        					// passes. With a negative maximum the lower bound must instead lie
        					// between minScore and maxScore.
        					if (maxScore.compareTo(new BigDecimal(0)) >= 0) {
        						if (lowerScore.compareTo(maxScore.negate()) < 0) {
        							String tip = ResManager.loadKDString("“调整分下限”应大于或等于评分分制“基准最高分”的相反数。", "IndicatorAdjustTypeValidator_8", "opmc-epa-business", new Object[0]);
        							canRemove.set(true);
        							tips.add(tip);
        						}
        					}else {
        						if (lowerScore.compareTo(maxScore) > 0) {
        							canRemove.set(true);
        							String tip = ResManager.loadKDString("“调整分下限”应小于或等于评分分制“基准最高分”。", "IndicatorAdjustTypeValidator_9", "opmc-epa-business", new Object[0]);
        							tips.add(tip);
        						}
        						if (lowerScore.compareTo(minScore) < 0) {
        							canRemove.set(true);
        							String tip = ResManager.loadKDString("“调整分下限”应大于或等于评分分制“基准最低分”。", "IndicatorAdjustTypeValidator_10", "opmc-epa-business", new Object[0]);
        							tips.add(tip);
        						}
        					}
        				}
        				// Runs independently of the bound checks, but only for rows that did not
        				// hit an earlier continue.
        				if (!allowEval) {
        					Object evalmodeObj = ImportServiceHelper.getObjectValue(rowDataJson, "evalmode");
        					if(evalmodeObj != null) {
	        					// The cell text is looked up by display name; a name not in the
	        					// options gives null, which differs from the mark code and is
	        					// reported.
	        					String evalmode = map.get(String.valueOf(evalmodeObj));
	        					if (!HRObjectUtils.equals(evalmode, EvalModeEnum.MARK.getCode())) {
	       							String tip = ResManager.loadKDString("评分方式必须是“评分”。", "IndicatorAdjustTypeValidator_11", "opmc-epa-business", new Object[0]);
	        						tips.add(tip);
	        						canRemove.set(true);
	        					}
        					}
        				}
        			}
        			// 收集异常数据
        			if (!errorLog.isEmpty()) {
        				// One log entry per failing row, with its tips joined by ";" and the
        				// bill's start and end indexes attached.
        				errorLog.forEach((errorIndex,errorTips)->{
        					if (!errorTips.isEmpty()) {
        						String errorTip = String.join(";", errorTips);
        						importLog.writeRowLog(next.getSheetName(), next.getStartIndex(), next.getEndIndex(), errorIndex, errorTip);
        					}
        				});
        			}
        		});
			}
			// 需要移除的数据全部执行移除,此处不能用forEach
			if (canRemove.get()) {
				// Removes the entire bill, including its valid rows, when any of its rows failed.
				iterator.remove();
			}
		}

	}
}
