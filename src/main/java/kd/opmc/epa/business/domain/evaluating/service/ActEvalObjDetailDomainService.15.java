/*
 * Copies evaluation results from per-task evaluation records back onto indicator rows, and checks
 * submissions of activity evaluation objects. batchSyncIndicatorInfos finds the host tasks of the
 * given tasks and walks the assessment form's area configuration in seq order. For each supported
 * area it copies result fields from records matched by indicator id onto indicator entities and
 * saves them. checkAreaRecord and checkIndicatorOfCross return an empty string on success or a
 * localized message; their batch wrappers expand each task's merge list and collect
 * taskId/errorMsg maps. The remaining methods are thin query helpers plus a routine that writes
 * zero into null ose values.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

public class ActEvalObjDetailDomainService {

	/**
	 * Per area kind, the entity service whose indicator rows receive the synced values; an area is
	 * skipped during sync unless both this map and IND_RECORD_ENTITY_MAP have an entry for it.
	 */
	private static final Map<AreaRegEnum, OpmcEntityService> AREA_INDICATOR_ENTITY_MAP = new HashMap<>(16);
	/**
	 * Per area kind, the entity service holding the evaluation records that act as the sync
	 * source, queried by their flowrutask link.
	 */
	private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

	/**
	 * A null or empty task query returns without work. Host tasks are those whose iscotask is
	 * false; when every task is a merge task, the host ids are taken from each task's hosttask.id
	 * instead, so records are always looked up under host task ids. For example, merge tasks A and
	 * B both hosted by H give hostTaskIdList [H, H].
	 */
	public void batchSyncIndicatorInfos(List<Long> taskIdList) {
		// 查询被同步的(合并)任务信息
		DynamicObject[] taskObjs = queryTaskInfos(taskIdList);
		if (taskObjs == null || taskObjs.length <= 0) {
			return;
		}
		// 查询主任务
		List<DynamicObject> hostTaskObjs =
				Arrays.stream(taskObjs).filter(e -> !e.getBoolean("iscotask")).collect(Collectors.toList());
		List<Long> hostTaskIdList = hostTaskObjs.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		// taskObj starts as the first queried task and is replaced by the first host task when one
		// exists; the activity of this single task decides the assessment form for the whole
		// batch.
		DynamicObject taskObj = taskObjs[0];
		// 不存在主任务(所有任务都是合并任务)
		if (hostTaskObjs.isEmpty()) {
			hostTaskIdList = Arrays.stream(taskObjs).map(e -> e.getLong("hosttask.id")).collect(Collectors.toList());
		} else {
			taskObj = hostTaskObjs.get(0);
		}
		long activityId = taskObj.getLong("activity");
		DynamicObject activityObj = queryActivityById(activityId);
		// The chain runs task activity, then activity assessform.id, then the executing form whose
		// areaconfentry rows drive the loop.
		long assessFormId = activityObj.getLong("assessform.id");
		DynamicObject assessForm = queryExecuteAssessForm(assessFormId);
		// 考核方案中已设置的区域配置实体
		List<DynamicObject> areaList = assessForm.getDynamicObjectCollection("areaconfentry").stream()
				.sorted(Comparator.comparing(e -> e.getInt("seq"))).collect(Collectors.toList());
		// Every area branch runs the same steps: query records by host task ids, load the
		// indicators they reference with the same field list, copy the fields across, and save.
		for (DynamicObject areaObj : areaList) {
			long areaRegId = areaObj.getLong("areareg.id");
			areaObj.getLong("areaconf");
			AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);
			OpmcEntityService evalRecordEntity = IND_RECORD_ENTITY_MAP.get(areaRegEnum);
			OpmcEntityService indicatorEntity = AREA_INDICATOR_ENTITY_MAP.get(areaRegEnum);
			if (evalRecordEntity == null || indicatorEntity == null) {
				continue;
			}
			// Three area kinds are handled: normal indicator, plus-minus and attach; any other
			// area id matches no branch and nothing is written for it.
			if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId)) {
				QFilter taskFilter = new QFilter("flowrutask.id", "in", hostTaskIdList);
				// 结果、完成时间、完成说明、自定义字段1~5
				String selectFields =
						"qualityres, realfinishdate, finishdesc," + "customfiled1,customfiled2,customfiled3,customfiled4,customfiled5";
				// The record query adds indicator so rows can be matched. The indicator query adds
				// id and reuses the same field list, so the copied fields are loaded on the
				// objects that are then saved.
				DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[] {taskFilter});
				if (areaEvalRecord == null || areaEvalRecord.length <= 0) {
					continue;
				}
				List<Long> indicatorList =
						Arrays.stream(areaEvalRecord).map(e -> e.getLong("indicator")).collect(Collectors.toList());
				QFilter indIdFilter = new QFilter("id", "in", indicatorList);
				DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[] {indIdFilter});
				// The merge function keeps the later record when several records, for instance
				// from merged tasks, point at the same indicator, so the order of the query
				// results decides which values win.
				Map<Long, DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord)
						.collect(Collectors.toMap(e -> e.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
				for (DynamicObject indicator : indicators) {
					DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
					indicator.set("qualityres", record.get("qualityres"));
					indicator.set("realfinishdate", record.get("realfinishdate"));
					indicator.set("finishdesc", record.get("finishdesc"));
					indicator.set("customfiled1", record.get("customfiled1"));
					indicator.set("customfiled2", record.get("customfiled2"));
					indicator.set("customfiled3", record.get("customfiled3"));
					indicator.set("customfiled4", record.get("customfiled4"));
					indicator.set("customfiled5", record.get("customfiled5"));
				}
				// All matched indicators of this area are saved in one call.
				indicatorEntity.save(indicators);
			} else if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId)) {
				QFilter taskFilter = new QFilter("flowrutask.id", "in", hostTaskIdList);
				// 结果、完成时间、完成说明
				String selectFields = "qualityres, realfinishdate, finishdesc";
				DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[] {taskFilter});
				if (areaEvalRecord == null || areaEvalRecord.length <= 0) {
					continue;
				}
				List<Long> indicatorList =
						Arrays.stream(areaEvalRecord).map(e -> e.getLong("indicator")).collect(Collectors.toList());
				QFilter indIdFilter = new QFilter("id", "in", indicatorList);
				DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[] {indIdFilter});
				Map<Long, DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord)
						.collect(Collectors.toMap(e -> e.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
				for (DynamicObject indicator : indicators) {
					DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
					indicator.set("qualityres", record.get("qualityres"));
					indicator.set("realfinishdate", record.get("realfinishdate"));
					indicator.set("finishdesc", record.get("finishdesc"));
				}
				indicatorEntity.save(indicators);
			} else if (AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId)) {
				// This area filters on flowrutask itself rather than flowrutask.id, still with the
				// host task ids.
				QFilter taskFilter = new QFilter("flowrutask", "in", hostTaskIdList);
				// 完成时间、指标自定义字段
				String selectFields = "realfinishdate,customfield";
				DynamicObject[] areaEvalRecord = evalRecordEntity.query("indicator, " + selectFields, new QFilter[] {taskFilter});
				if (areaEvalRecord == null || areaEvalRecord.length <= 0) {
					continue;
				}
				List<Long> indicatorList =
						Arrays.stream(areaEvalRecord).map(e -> e.getLong("indicator")).collect(Collectors.toList());
				QFilter indIdFilter = new QFilter("id", "in", indicatorList);
				DynamicObject[] indicators = indicatorEntity.query("id, " + selectFields, new QFilter[] {indIdFilter});
				Map<Long, DynamicObject> evalRecordMap = Arrays.stream(areaEvalRecord)
						.collect(Collectors.toMap(e -> e.getLong("indicator"), Function.identity(), (v1, v2) -> v2));
				for (DynamicObject indicator : indicators) {
					DynamicObject record = evalRecordMap.get(indicator.getLong("id"));
					indicator.set("realfinishdate", record.get("realfinishdate"));
					indicator.set("customfield", record.get("customfield"));
				}
				indicatorEntity.save(indicators);
			}

		}
	}

	/**
	 * 批量查询考核活动-基本信息
	 *
	 * @param activityIds
	 *            考核活动ID
	 */
	public DynamicObject[] queryActivityInfos(List<Long> activityIds) {
		// The id list is turned into a Long array and the activity objects are loaded by primary
		// key.
		AssessActivityEntityService ass = new AssessActivityEntityService();
		return ass.loadDynamicObjectArray(activityIds.toArray(new Long[0]));
	}

	/**
	 * 批量查询流程执行
	 */
	public DynamicObject[] queryFlowRuProcInfos(List<Long> flowruprocIds) {
		FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE = new FlowRuProcEntityService();
		// Delegates the batch lookup to queryProcByPkIds.
		return FLOW_RU_PROC_ENTITY_SERVICE.queryProcByPkIds(flowruprocIds);
	}

	/**
	 * 批量查询考核活动中的考核对象
	 */
	public DynamicObject[] queryActEvalObjInfos(List<Long> actEvalObjIds) {
		ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();

		// Delegates the batch lookup to queryActEvalObjByIds.
		return ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryActEvalObjByIds(actEvalObjIds);
	}

	/**
	 * 校验加减分区域的小计是否超出限制范围
	 *
	 * @param actEvalObjId
	 *            考核活动对象id
	 * @param taskIdList
	 *            当前任务（包含合并）的主任务id集合
	 * @param isBatch
	 *            是否批量提交
	 */
	public String checkAreaRecord(Long actEvalObjId, List<Long> taskIdList, Boolean isBatch) {
		// A null or empty task list skips every check and returns the empty string, which callers
		// read as a pass.
		if (taskIdList != null && !taskIdList.isEmpty()) {
			ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE =
					new ActivityEvaluationObjectEntityService();
			// Loads the object's area entries with their reg, config and instance ids, plus the
			// person name and number used in the messages.
			DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne(
					"id, person.name, person.number, " + "areaentry, areaentry.areareg, areaentry.areaconf, areaentry.areains",
					new QFilter[] {new QFilter("id", "=", actEvalObjId)});
			DynamicObjectCollection areaEntry = actEvalObj.getDynamicObjectCollection("areaentry");
			ObjAddSubEvalRecordEntityService OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE =
					new ObjAddSubEvalRecordEntityService();
			ObjAddSubAreaInsEntityService OBJ_ADDSUB_AREA_INS_ENTITY_SERVICE = new ObjAddSubAreaInsEntityService();
			AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
			String personName = actEvalObj.getString("person.name");
			String personNumber = actEvalObj.getString("person.number");
			for (DynamicObject area : areaEntry) {
				Long arearegId = area.getLong("areareg.id");
				long areaconfId = area.getLong("areaconf");
				long areaInsId = area.getLong("areains");
				// Only plus-minus areas are checked; the allowed range comes from the area
				// instance and the display name from the plus-minus config.
				if (AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(arearegId)) {
					DynamicObject addSubAreaIns = OBJ_ADDSUB_AREA_INS_ENTITY_SERVICE
							.queryOne("minareascore, maxareascore", new QFilter[] {new QFilter("id", "=", areaInsId)});
					BigDecimal minAreaScore = addSubAreaIns.getBigDecimal("minareascore");
					BigDecimal maxAreaScore = addSubAreaIns.getBigDecimal("maxareascore");
					DynamicObject conf = ACTIVITY_SERVICE.queryPlusMinusConfigByPk(areaconfId);
					String areaName = conf.getString("areacustname");
					// soe is summed over all add-sub records of the given tasks, with null counted
					// as zero. For example soe values 3, null and -1 give a subtotal of 2, which
					// passes for a range of 0 to 5 and fails for 0 to 1.
					DynamicObject[] addSubAreaRecord = OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE.query("soe",
							new QFilter[] {new QFilter("flowrutask", "in", taskIdList)});
					BigDecimal ssr = Arrays.stream(addSubAreaRecord)
							.map(indEvalRecord -> indEvalRecord.getBigDecimal("soe") == null ? BigDecimal.ZERO
									: indEvalRecord.getBigDecimal("soe"))
							.reduce(BigDecimal.ZERO, BigDecimal::add);
					// Both bounds are inclusive, so a subtotal equal to min or max passes; the
					// first failing area returns at once and later areas are not checked.
					if (ssr.compareTo(minAreaScore) < 0 || ssr.compareTo(maxAreaScore) > 0) {
						// The batch message carries the person name and number so a caller
						// handling many objects can tell which one failed; the single-object
						// message leaves them out.
						if (isBatch) {
							return ResManager.loadKDString("{0}（{1}）：区域“{2}”的小计已超出限制范围：{3}~{4}，请重新评估。",
									"ActEvalObjDetailDomainService_11", "opmc-epa-business", personName, personNumber,
									areaName, minAreaScore, maxAreaScore);
						} else {
							return ResManager.loadKDString("区域“{0}”的小计已超出限制范围：{1}~{2}，请重新评估。",
									"ActEvalObjDetailDomainService_13", "opmc-epa-business", areaName, minAreaScore,
									maxAreaScore);
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * For each taskId to actEvalObjId entry, builds the list of task ids to check and runs
	 * checkAreaRecord in batch mode, collecting each failure as a map with taskId and errorMsg. A
	 * null or empty taskMap gives an empty list.
	 */
	public List<Map<String, Object>> batchCheckAreaRecord(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap) {
		List<Map<String, Object>> errorList = new ArrayList<>(10);
		if (taskMap == null || taskMap.isEmpty()) {
			return errorList;
		}
		for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
			long taskId = entry.getKey();
			long actEvalObjId = entry.getValue();
			String mergeTaskStr = mergeTaskMap.get(taskId);
			List<Long> mergeTaskIdList = new ArrayList<>(10);
			// A merge string containing a comma is split into ids, for example "11,12" gives [11,
			// 12]; a missing string or one without a comma checks taskId alone. mergeTaskMap is
			// read for every entry, so it must not be null.
			if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
				for (String mergeTaskId : mergeTaskStr.split(",")) {
					mergeTaskIdList.add(Long.valueOf(mergeTaskId));
				}
			} else {
				mergeTaskIdList.add(taskId);
			}
			String errorMsg = checkAreaRecord(actEvalObjId, mergeTaskIdList, true);
			if (StringUtils.isNotEmpty(errorMsg)) {
				Map<String, Object> errorMap = new HashMap<>(16);
				errorMap.put("taskId", taskId);
				errorMap.put("errorMsg", errorMsg);
				errorList.add(errorMap);
			}
		}
		return errorList;
	}

	/**
	 * 批量提交时校验指标是否交叉
	 *
	 */
	public List<Map<String, Object>> batchCheckIndicatorOfCross(Map<Long, Long> taskMap, Map<Long, String> mergeTaskMap, Map<Long, List<Long>> taskIndsMap) {
		// Works like batchCheckAreaRecord but compares each task's expected indicator ids from
		// taskIndsMap with the indicators currently on the task.
		List<Map<String, Object>> errorList = new ArrayList<>(10);
		if (taskMap == null || taskMap.isEmpty()) {
			return errorList;
		}
		for (Map.Entry<Long, Long> entry : taskMap.entrySet()) {
			long taskId = entry.getKey();
			long actEvalObjId = entry.getValue();
			String mergeTaskStr = mergeTaskMap.get(taskId);
			List<Long> mergeTaskIdList = new ArrayList<>(10);
			if (HRStringUtils.isNotEmpty(mergeTaskStr) && mergeTaskStr.contains(",")) {
				for (String mergeTaskId : mergeTaskStr.split(",")) {
					mergeTaskIdList.add(Long.valueOf(mergeTaskId));
				}
			} else {
				mergeTaskIdList.add(taskId);
			}
			// A task with no entry in taskIndsMap yields null, which checkIndicatorOfCross treats
			// as nothing to check.
			List<Long> indsList = taskIndsMap.get(taskId);
			String errorMsg = checkIndicatorOfCross(actEvalObjId, mergeTaskIdList, indsList);
			if (StringUtils.isNotEmpty(errorMsg)) {
				Map<String, Object> errorMap = new HashMap<>(16);
				errorMap.put("taskId", taskId);
				errorMap.put("errorMsg", errorMsg);
				errorList.add(errorMap);
			}
		}
		return errorList;
	}

	/**
	 * 校验指标是否发生交叉
	 *
	 * @param actEvalObjId
	 *            考核活动人员id
	 * @param mergeTaskIdList
	 *            当前任务（包含合并）的主任务id集合
	 * @param indsList
	 *            需要校验的指标id集合
	 */
	private String checkIndicatorOfCross(Long actEvalObjId, List<Long> mergeTaskIdList, List<Long> indsList) {
		// Only null skips the check; an empty list is still compared and fails if the tasks hold
		// any indicator.
		if (indsList == null) {
			return "";
		}
		ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
		DynamicObject actEvalObj = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.queryOne("id, person.name, person.number, "
				+ "areaentry, areaentry.areareg, areaentry.areaconf, areaentry.areains", new QFilter[] {new QFilter("id", "=", actEvalObjId)});
		String personName = actEvalObj.getString("person.name");
		String personNumber = actEvalObj.getString("person.number");
		FlowRuSecondDomainService FLOW_RU_SECOND_DOMAIN_SERVICE = new FlowRuSecondDomainService();
		// The indicators currently attached to the tasks are read from entryentity.indicatorid.
		DynamicObject[] taskIndicatorObjs = FLOW_RU_SECOND_DOMAIN_SERVICE.queryTaskIndicators(mergeTaskIdList);
		List<Long> taskIndicators = Arrays.stream(taskIndicatorObjs).map(e -> e.getLong("entryentity.indicatorid"))
				.collect(Collectors.toList());
		// The lists count as equal when their sizes match and each contains every element of the
		// other, so order is ignored: [1, 2] and [2, 1] pass. Repeats are not counted, so [1, 1,
		// 2] and [1, 2, 2] also pass.
		boolean isEqual = taskIndicators.size() == indsList.size() && taskIndicators.stream().allMatch(e -> indsList.contains(e))
				&& indsList.stream().allMatch(e -> taskIndicators.contains(e));
		if (!isEqual) {
			return ResManager.loadKDString("{0}（{1}）：任务中的指标数据已发生变更，请刷新页面。",
					"ActEvalObjDetailDomainService_12", "opmc-epa-business", personName, personNumber);
		}
		return "";
	}

	/**
	 * 查出所有分数区间及其对应值的信息
	 *
	 * @param scoreInterValIdList
	 *            分数区间IDs
	 */
	public Map<Long, List<Map<String, Object>>> getIntervalScoreData(List<Long> scoreInterValIdList) {
		// 以区间id为key, 对应的分数为value，该map存的为每个区间的id对应的分数
		Map<Long, List<Map<String, Object>>> scoreIdAndScoresDescMap = new HashMap<Long, List<Map<String, Object>>>(16);
		// The result maps each interval id to a list of single-key maps holding score; null or
		// empty input returns an empty map.
		if (scoreInterValIdList == null || scoreInterValIdList.isEmpty()) {
			return scoreIdAndScoresDescMap;
		}
		QFilter filter = new QFilter("id", "in", scoreInterValIdList);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_scoreinterval");
		DynamicObject[] scoreInterDys = serviceHelper.query("id,entryentity.id,entryentity.score,entryentity.statement",
				new QFilter[] {filter}, "entryentity.score asc");
		if (scoreInterDys == null) {
			return scoreIdAndScoresDescMap;
		}
		for (DynamicObject scoreInterDy : scoreInterDys) {
			if (scoreInterDy == null) {
				continue;
			}
			long interId = scoreInterDy.getLong("id");
			DynamicObjectCollection entryentity = scoreInterDy.getDynamicObjectCollection("entryentity");
			if (entryentity == null) {
				continue;
			}
			for (DynamicObject entry : entryentity) {
				if (entry == null) {
					continue;
				}
				BigDecimal score = entry.getBigDecimal("score");
				// The list for an interval is created on its first entry and put back after each
				// append, so later entries of the same interval extend it.
				List<Map<String, Object>> scoreItemList = scoreIdAndScoresDescMap.get(interId) == null ? new ArrayList<>(10)
						: scoreIdAndScoresDescMap.get(interId);
				Map<String, Object> itemMap = new HashMap<>(16);
				itemMap.put("score", score);
				scoreItemList.add(itemMap);
				scoreIdAndScoresDescMap.put(interId, scoreItemList);
			}
		}
		return scoreIdAndScoresDescMap;
	}

	/**
	 * 查分配指标区域中配置的自定义区域
	 *
	 * @param areaInsId
	 *            分配指标区域ID
	 */
	public DynamicObject queryCustomAreaFromAssginInd(Long areaInsId) {
		ObjCustomAreaEntityService objCustomAreaEntityService = new ObjCustomAreaEntityService();
		// Loads the custom area by the given area instance id through queryOne.
		return objCustomAreaEntityService.queryOne(areaInsId);

	}

	/**
	 * 汇总指标区域中ose为null的记录设置成0并保存
	 */
	public void updateObjEvalSumAreaIns2Zero(List<Long> taskIdList) {
		// A null or empty task list returns without querying.
		if (taskIdList == null || taskIdList.isEmpty()) {
			return;
		}
		QFilter filter = new QFilter("flowrutask", "in", taskIdList);
		ObjSumAreaInsEntityService objSumAreaInsEntityService = new ObjSumAreaInsEntityService();
		DynamicObject[] objSumAreaRecordDys = objSumAreaInsEntityService.query("id,flowrutask,ose",
				new QFilter[] {filter});
		// The save runs only when at least one null ose was replaced with zero; it then saves the
		// whole queried array, unchanged rows included.
		boolean neeedSave = false;
		for (DynamicObject sumAreaRecordDy : objSumAreaRecordDys) {
			if (sumAreaRecordDy == null) {
				continue;
			}
			BigDecimal ose = sumAreaRecordDy.getBigDecimal("ose");
			if (ose == null) {
				sumAreaRecordDy.set("ose", BigDecimal.ZERO);
				neeedSave = true;
			}
		}
		if (neeedSave) {
			objSumAreaInsEntityService.save(objSumAreaRecordDys);
		}
	}
}
