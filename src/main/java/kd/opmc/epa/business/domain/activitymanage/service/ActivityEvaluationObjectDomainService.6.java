/*
 * Validates and adjusts the indicator setup of evaluation objects in an assessment activity. The
 * check methods read the activity's assessment form: its score calculation way, sum limit, max
 * ratio and weight-control flags. They route each call to a sum, a ratio-limited weight or a plain
 * weight validator, and return a message list that stays empty when no route applies. Overloads
 * taking an object id plus caller-loaded arrays let a batch share one rule lookup. Other methods
 * switch the indicator assignment type, or delete preset indicators and then recompute weight and
 * score inside one transaction.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;

/**
 * Apart from the static map below, the class keeps no state; each call creates the entity and
 * application services it needs.
 */
public class ActivityEvaluationObjectDomainService {

	private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

	/**
	 * Shared by all instances and keyed by area registration id; deleteTargetObjAreaInstance looks
	 * up the entity service for each registration here, and a registration without an entry is
	 * only logged, never deleted.
	 */
	private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

	/**
	 * 删除目标考核对象的区域实例
	 */
	private void deleteTargetObjAreaInstance(List<DynamicObject> targetEvalObjs) {

		// Instance ids are grouped by registration id first, so each registration's instances go
		// out in one batch delete rather than one call per row.
		Map<Long, List<Long>> delAreaInstanceColl = new HashMap<>(16);
		for (DynamicObject targetEvalObj : targetEvalObjs) {
			DynamicObjectCollection delAreaEntry = targetEvalObj.getDynamicObjectCollection("areaentry");
			for (DynamicObject delAreaInfo : delAreaEntry) {
				long areaReg = delAreaInfo.getLong("areareg.id");
				List<Long> instanceIds = delAreaInstanceColl.get(areaReg);
				// A null list means this registration has not been seen yet, so a new list is put
				// into the map before the id is added.
				if (ObjectUtils.isEmpty(instanceIds)) {
					instanceIds = new ArrayList<>(10);
					delAreaInstanceColl.put(areaReg, instanceIds);
				}
				instanceIds.add(delAreaInfo.getLong("areains"));
			}
		}

		for (Map.Entry<Long, List<Long>> areaInstance : delAreaInstanceColl.entrySet()) {
			long areaRegId = areaInstance.getKey();
			OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
			if (!ObjectUtils.isEmpty(entity)) {
				entity.delete(areaInstance.getValue().toArray(new Long[0]));
			} else {
				LOG.info("Excluded areaReg {}", areaRegId);
			}
		}
	}

	/**
	 * 查询活动摘要信息
	 */
	public DynamicObject queryActivityAbstractInfo(Long activityId) {

		// Pure delegation; a new domain service is created on every call.
		AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
		return assessActivityDomainService.queryActivityAbstractInfo(activityId);
	}

	/**
	 * 移动到定制指标
	 */
	public void moveObjToCustomAssign(List<Long> objIdList) {

		// Passes the assignment-type code "20"; moveObjToCommonAssign sends "10" through the same
		// path.
		changeIndicatorAssignType(objIdList, "20");
	}

	/**
	 * 转换目标指标项类型
	 */
	private void changeIndicatorAssignType(List<Long> objIdList, String indicatorType) {

		// 设置目标变更指标分配方式
		QFilter idFilter = new QFilter("id", "in", objIdList);
		// Only the four fields that change are loaded, and these partial objects are what the save
		// below writes back; ids that match no row are simply absent from the array.
		DynamicObject[] objList = new ActivityEvaluationObjectEntityService().query(
				"id, indicatortype, modifier, modifytime", new QFilter[] { idFilter });
		long userId = RequestContext.get().getCurrUserId();
		// One timestamp is taken before the loop, so every object in the batch gets the same
		// modify time.
		Date date = new Date();
		for (DynamicObject dynamicObject : objList) {
			dynamicObject.set("indicatortype", indicatorType);
			dynamicObject.set("modifier", userId);
			dynamicObject.set("modifytime", date);
		}

		new ActivityEvaluationObjectEntityService().save(objList);
	}

	/**
	 * 移动到通用指标
	 */
	public void moveObjToCommonAssign(List<Long> objIdList) {

		changeIndicatorAssignType(objIdList, "10");
	}

	/**
	 * 复制目标评分项表格信息(定制)
	 */
	public void copyAssessTableInfoOfCustom(long currentPkId, List<Long> copyObjIdList) {

		// Uses the same "20" code that moveObjToCustomAssign passes.
		copyAssessTableInfo(currentPkId, copyObjIdList, "20");
	}

	public List<String> checkSubmitIndicator(List<Long> objIds) {

		// Loads the full objects by id and hands them to the array overload, which looks up the
		// rule itself.
		DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService()
				.loadDynamicObjectArray(objIds.toArray());

		return checkSubmitIndicator(dynamicObjects);
	}

	/**
	 * 校验提交指标
	 */
	public List<String> checkSubmitIndicator(DynamicObject[] dynamicObjects) {

		List<String> validateMsg = new ArrayList<>(16);

		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			// The rule comes from the first object's activity, so every object passed in is
			// checked against that one assessment form; mixing activities in one call would
			// misapply it.
			DynamicObject dynamicObject = new AssessActivityApplicationService()
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			// Without a configured max ratio the limit defaults to 100.
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}

			// Indicator weight control is on only when areaweightctrl is "10" and indweightctrl is
			// "20" together; any other pair leaves it false.
			boolean isIndWeightCtrl =
					HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10")
							&& HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");
			// An unrecognised calculation way leaves the empty list created above, so the caller
			// sees no messages.
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg =
							checkSumSubmitIndicator(dynamicObjects, ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					// This ratio-limited case must be tested before the plain weight case below,
					// which would otherwise catch every weight rule.
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD, isIndWeightCtrl);

				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
				}
			}

		}

		return validateMsg;
	}

	/**
	 * 检查提交指标
	 */
	public List<String> checkSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);

		// Narrows the caller's batch to the one object with this id, so objects and rule can be
		// loaded once and each id checked in turn; an id absent from the batch gives an empty
		// array and no messages.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);

		// Unlike the array overload, the rule is supplied by the caller and not re-queried, and an
		// empty rule skips all checks.
		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay =
					ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}

			boolean isIndWeightCtrl =
					HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10")
							&& HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg =
							checkSumSubmitIndicator(dynamicObjects, ruleDy.getDynamicObject("scoresystem"), true);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkOutWeightSubmitIndicator(dynamicObjects, true, limitMaxRatioBD, isIndWeightCtrl);

				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
				}
			}

		}

		return validateMsg;
	}

	/**
	 * 检查区域分配情况
	 */
	public List<String> checkAreaEqual(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);

		// Same filtering and routing as checkSubmitIndicator(objId, ...), except that the
		// weight-control flag is not computed because the area checks take none.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);

		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay =
					ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects, ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}

		}

		return validateMsg;
	}

	/**
	 * 删除预置指标
	 */
	public void deletePreinstallIndicator(List<Long> objIds) {

		// Everything below runs in one transaction scope, so the preset deletion and the
		// recomputed values are saved together.
		try (TXHandle txHandle = TX.required()) {
			// The array must not be empty, since the activity is later read from its first
			// element.
			DynamicObject[] evalDynamicObject = loadDynamicObjectArray(objIds.toArray(new Long[0]));

			deletePreinstallIndicator(evalDynamicObject, true);

			// 默认评分
			Map<Long, Long> evalObjIdFlowIdMap = Arrays.stream(evalDynamicObject).collect(
					Collectors.toMap(evalObjDyn -> evalObjDyn.getLong("id"),
							evalObjDyn -> evalObjDyn.getLong("formulateflowins.id")));
			// Objects are first mapped to their formulation flow ids, and all flows are then
			// loaded in one query; Collectors.toMap throws if the same evaluation object id
			// appears twice.
			DynamicObject[] flowRuProcDynObjs =
					new FlowRuProcEntityService().queryProcByPkIds(new ArrayList<>(evalObjIdFlowIdMap.values()));
			Map<Long, DynamicObject> flowRuProcIdDynObjMap = Arrays.stream(flowRuProcDynObjs).collect(
					Collectors.toMap(flowRuProcDynObj -> flowRuProcDynObj.getLong("id"), flowRuProcDynObj -> flowRuProcDynObj));
			// Area instances for all objects are loaded once, keyed by instance id, and shared by
			// the weight and score calculations.
			Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(evalDynamicObject);

			// Assessment form and score system come from the first object's activity and are
			// applied to every object.
			DynamicObject activityDy = evalDynamicObject[0].getDynamicObject("activity");
			DynamicObject assessFormDy = new AssessActivityApplicationService()
					.queryAssessFormByActId(activityDy.getLong("id"));
			DynamicObject scoreSystemDy =
					new ExecuteSchemeDomainService().queryScoreSystemByScoreSystemId(assessFormDy.getLong(
							"scoresystem.id"));
			for (DynamicObject evalObjDynObj : evalDynamicObject) {
				evalObjDynObj.set("indigroup", 0L);
				BigDecimal normalAssessWeight =
						getNormalAssessWeight(evalObjDynObj, areaInstanceMap, flowRuProcIdDynObjMap);
				// The stored weight is the summed weight divided by 100 and truncated to two
				// decimals: a sum of 87.456 becomes 0.87456 and is stored as 0.87.
				evalObjDynObj.set("assweight",
						normalAssessWeight.divide(new BigDecimal(100), 2, RoundingMode.DOWN));
				evalObjDynObj.set("assscore",
						getAssessScore(evalObjDynObj, assessFormDy, scoreSystemDy, areaInstanceMap, flowRuProcIdDynObjMap));
			}

			// Saved only after every object has been recalculated, still inside the transaction.
			saveEvaluationObject(evalDynamicObject);

		}

	}

	/**
	 * 计算普通指标总分
	 */
	private BigDecimal getNormalIndSumScore(DynamicObject dynamicObject, Map<Long, DynamicObject> areaInstanceMap,
	                                        Map<Long, DynamicObject> flowRuProcIdDynObjMap) {

		DynamicObjectCollection areaEntity = dynamicObject.getDynamicObjectCollection("areaentry");
		// Only area entries registered as the normal indicator area count; collecting into a set
		// means an instance listed twice is summed once.
		Set<Long> areaInstIds = areaEntity.stream().filter(
				area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
				.map(area -> area.getLong("areains")).collect(Collectors.toSet());
		List<DynamicObject> areaInstList = new ArrayList<>();
		// Every instance id must be present in areaInstanceMap, because the next step reads the
		// rows of each instance.
		areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));
		List<DynamicObject> allNormIndicator =
				areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(
						Collectors.toList());
		long formulateFlowInsId = dynamicObject.getLong("formulateflowins.id");
		int index = 0;
		// With no formulation flow the index stays 0, so only indicators added at node index 0 or
		// below count.
		if (formulateFlowInsId != 0L) {
			DynamicObject flowRuProc = flowRuProcIdDynObjMap.get(formulateFlowInsId);
			index = flowRuProc.getInt("currentnode.index");
		}

		int finalIndex = index;
		// Example: current node index 2 and indicators added at nodes 1, 2 and 3 with scores 10,
		// 20 and 30 give 30, since the node-3 indicator is left out.
		return allNormIndicator.stream().filter(Objects::nonNull).filter(dy -> dy.getInt("addnodeindex") <= finalIndex)
				.map(indicator -> indicator.getBigDecimal("indctrscore"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * 计算分配权重
	 */
	private BigDecimal getNormalAssessWeight(DynamicObject dynamicObjects, Map<Long, DynamicObject> areaInstanceMap,
	                                         Map<Long, DynamicObject> flowRuProcIdDynObjMap) {
		// 计算分配权重
		DynamicObjectCollection areaEntity = dynamicObjects.getDynamicObjectCollection("areaentry");
		// Same selection as getNormalIndSumScore, but the weight field is summed instead of the
		// indicator score; deletePreinstallIndicator turns this sum into the stored weight.
		Set<Long> areaInstIds = areaEntity.stream().filter(
				area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id")))
				.map(area -> area.getLong("areains")).collect(Collectors.toSet());

		List<DynamicObject> areaInstList = new ArrayList<>();
		areaInstIds.forEach(areaInstId -> {
			areaInstList.add(areaInstanceMap.get(areaInstId));
		});

		List<DynamicObject> allNormIndicator =
				areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream()).collect(
						Collectors.toList());
		long formulateFlowInsId = dynamicObjects.getLong("formulateflowins.id");
		int index = 0;
		if (formulateFlowInsId != 0L) {
			// A non-zero flow id must have a row in flowRuProcIdDynObjMap, and that row's current
			// node index bounds which indicators count.
			DynamicObject flowRuProc = flowRuProcIdDynObjMap.get(formulateFlowInsId);
			index = flowRuProc.getInt("currentnode.index");
		}

		int finalIndex = index;
		// Example: index 1, with weights 40 and 30 added at node 0 and 25 added at node 2, gives
		// 70.
		BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull)
				.filter(dy -> dy.getInt("addnodeindex") <= finalIndex)
				.map(indicator -> indicator.getBigDecimal("weight"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		return reduce;
	}

	/**
	 * 检查超出的提交指标
	 */
	public List<String> checkSurpassSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects,
	                                                DynamicObject ruleDy) {

		List<String> validateMsg = new ArrayList<>(16);

		// Filters and routes like checkSubmitIndicator(objId, ...), but calls the surpass variants
		// and passes false where that method passes true.
		DynamicObject[] dynamicObjects = Arrays.stream(evalDynamicObjects)
				.filter(dyc -> HRObjectUtils.equals(dyc.getLong("id"), objId)).toArray(DynamicObject[]::new);

		if (HRArrayUtils.isNotEmpty(dynamicObjects) && !HRObjectUtils.isEmpty(ruleDy)) {
			ScoreCalcWayEnum scoreCalcWay =
					ScoreCalcWayEnum.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}

			boolean isIndWeightCtrl =
					HRStringUtils.equals(ruleDy.getString("areaweightctrl"), "10")
							&& HRStringUtils.equals(ruleDy.getString("indweightctrl"), "20");
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSurpassSumSubmitIndicator(dynamicObjects,
							ruleDy.getDynamicObject("scoresystem"), false);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkSurpassOutWeightSubmitIndicator(dynamicObjects, false, limitMaxRatioBD,
							isIndWeightCtrl);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkSurpassWeightSubmitIndicator(dynamicObjects, isIndWeightCtrl);
				}
			}

		}

		return validateMsg;
	}

	public List<String> checkAreaEqual(List<Long> objIds) {

		// Loads the objects by id and delegates; the array overload reads the rule from the first
		// object's activity.
		DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService()
				.loadDynamicObjectArray(objIds.toArray());

		return checkAreaEqual(dynamicObjects);
	}

	/**
	 * 检查区域分配情况
	 */
	public List<String> checkAreaEqual(DynamicObject[] dynamicObjects) {

		List<String> validateMsg = new ArrayList<>(16);

		if (HRArrayUtils.isNotEmpty(dynamicObjects)) {
			// As in checkSubmitIndicator, the first object's activity supplies the rule for the
			// whole array.
			DynamicObject dynamicObject = new AssessActivityApplicationService()
					.queryOne(dynamicObjects[0].getLong("activity.id"));
			long ruleId = dynamicObject.getLong("assessform.id");
			DynamicObject ruleDy = queryAssessForm(ruleId);
			ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum
					.getScoreCalcWay(ruleDy.getString("scorecalcway"));
			String evaSumLimit = ruleDy.getString("evasumlimit");
			BigDecimal limitMaxRatioBD = new BigDecimal(100);
			if (ruleDy.getBigDecimal("limitmaxratio") != null) {
				limitMaxRatioBD = ruleDy.getBigDecimal("limitmaxratio");
			}
			// The weight-control flag is not read here; the area checks receive only the objects
			// plus the score system or max ratio where their route needs it.
			if (!ObjectUtils.isEmpty(scoreCalcWay)) {
				if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
					validateMsg = checkSumAreaEqual(dynamicObjects, ruleDy.getDynamicObject("scoresystem"));
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)
						&& EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
					validateMsg = checkOutWeightEqual(dynamicObjects, limitMaxRatioBD);
				} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
					validateMsg = checkWeightEqual(dynamicObjects);
				}
			}

		}

		return validateMsg;
	}
}
