/*
 * Builds evaluation records for the tasks a flow jumps to from the current task's records, reads
 * indicator evaluation records per task, submits evaluation tasks, and switches the editable flag
 * on evaluation records. genEvalRecordForJump loads task info for the current and target tasks,
 * gathers the current task's records per area according to its node type, and then hands that map
 * to the per-area generators for each target inside one required transaction. Two static tables
 * hold the entity services: one keyed by AreaRegEnum for the query and editable-flag methods, one
 * keyed by area registration id for the jump records. The editable-flag methods load only id and
 * iscanedit, set the flag in memory, then write the whole array back with one update call.
 */
package kd.opmc.epa.business.domain.evaluating.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.evaluating.entity.RuTaskEvalBo;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.evaloverall.EvalTypeEnum;
import kd.opmc.epa.common.enums.per.NodeTypeEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

public class ActEvalObjDetailDomainService {

	private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

	/**
	 * Record entity services keyed by area enum, used by the query and editable-flag methods;
	 * updateIndRecordCanEditByTask returns without doing anything when the area has no entry here.
	 */
	private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

	/**
	 * Record entity services keyed by area registration primary key (the AssessRuleConstants
	 * *_AREA_PK values); getAreaEvalRecord uses them to load the current task's records area by
	 * area.
	 */
	private static final Map<Long, OpmcEntityService> AREA_RECORD_ENTITYSERVICE_MAP;

	/**
	 * 生成跳转节点的评价记录
	 * @param taskId	当前评价任务uniqueId
	 * @param actEvalObjId	考核评价对象uniqueId
	 * @param jumpTaskIds	跳转任务的uniqueIds
	 */
	public boolean genEvalRecordForJump(Long taskId, Long actEvalObjId, List<Long> jumpTaskIds) {

		// Stays true unless generation throws; a current task that cannot be found returns false
		// directly instead.
		boolean isSuccess = true;

		// 当前评价任务
		judgeObjNotNull(taskId, "taskId");

		// 考核评价对象
		judgeObjNotNull(actEvalObjId, "actEvalObjId");

		// 跳转目标任务
		judgeObjNotNull(jumpTaskIds, "jumpTaskIds");

		// Everything generated for all jump targets runs under this handle: any exception marks it
		// for rollback, and finally always closes it.
		TXHandle txHandle = TX.required();

		// 组装评价任务信息
		Map<Long,RuTaskEvalBo> taskEvalBoMap = getLongRuTaskEvalBoMap(taskId, jumpTaskIds);

		try {
			// 当前节点获取
			RuTaskEvalBo ruTaskEvalBo = taskEvalBoMap.get(taskId);

			// The finally block still closes the handle here, with no rollback mark.
			if (ruTaskEvalBo == null) {
				LOG.error("taskId:{}, ruTaskEvalBo is null", taskId);
				return false;
			}

			// 当前节点类型
			Long nodeTypeId = ruTaskEvalBo.getFlowNodedefNodeTypeId();

			// 当前任务各域的评价记录
			Map<Long, DynamicObject[]> taskAreaRecordMap = getAreaEvalRecord(taskId, actEvalObjId, nodeTypeId);

			// 针对每个跳转任务生成评价记录
			// 1. 当前节点为单人评分、目标节点为单人评分时，生成各域的评价记录及汇总评价记录；
			// 目标节点为批量评分时，只生成汇总评价记录
			// 2. 当前节点为批量评分时，只生成汇总评价记录
			for (Long jumpTaskId : jumpTaskIds) {

				// Null ids and ids with no loaded task are skipped without error, so a list that
				// holds only unknown targets still returns true.
				if (jumpTaskId == null) {
					continue;
				}

				// 跳转节点的任务信息
				RuTaskEvalBo taskEvalBo = taskEvalBoMap.get(jumpTaskId);

				if (taskEvalBo == null) {
					continue;
				}

				// 目标节点节点类型
				Long nodeDefNodeTypeId = taskEvalBo.getFlowNodedefNodeTypeId();

				// 当前节点为单人评分
				if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {

					// When the current node is single-person scoring, a target of any other node
					// type gets no records at all.
					if (NodeTypeEnum.EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
						// 生成指标评价记录
						genNewGenAreaRecordObject(taskAreaRecordMap, taskEvalBo);
						// 生成增减分评价记录
						genNewAddSubAreaRecord(taskAreaRecordMap, taskEvalBo);
						// 生成权重加减分评价记录
						genNewAttachAreaRecord(taskAreaRecordMap, taskEvalBo);
						// 生成自定义评价记录
						genNewCustomAreaRecord(taskAreaRecordMap, taskEvalBo);
						// 生成汇总评价记录
						genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
					}
					else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeDefNodeTypeId)) {
						// 生成汇总评价记录
						genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
					}
				}
				else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {
					// 生成汇总评价记录
					genNewSumAreaRecord(taskAreaRecordMap, taskEvalBo);
				}
			}

		} catch (Exception ee) {

			// The rollback covers the whole transaction, so records already generated for earlier
			// targets are discarded as well.
			LOG.error("jump eval task fail:", ee);
			txHandle.markRollback();
			isSuccess = false;
			return isSuccess;

		} finally {
			txHandle.close();
		}

		return isSuccess;
	}

	/**
	 * 获取域的评价记录
	 * @param taskId	当前节点任务ID
	 * @param actEvalObjId	考核评价对象ID
	 * @param nodeTypeId	节点类型ID
	 */
	private Map<Long, DynamicObject[]> getAreaEvalRecord(Long taskId, Long actEvalObjId, Long nodeTypeId) {

		// Maps area registration pk to that area's records; a node type that is neither single nor
		// batch scoring returns this map empty.
		Map<Long, DynamicObject[]> taskAreaRecordMap = new HashMap<>(16);

		// 单人评分
		if (NodeTypeEnum.EVALUATION.getValue().equals(nodeTypeId)) {

			// 获取考核对象域信息
			Map<Long, List<Long>> areaEntryMap = queryEvalObjAreaEntry2Map(actEvalObjId);

			// 考核对象域定义按域分组
			if (areaEntryMap != null) {

				// Only the indicator, add/subtract and attach areas are loaded by area instance;
				// other area keys from the object's area entries are ignored, and an area with no
				// instances gets no entry in the map.
				Iterator<Map.Entry<Long, List<Long>>> entryIterator = areaEntryMap.entrySet().iterator();

				while (entryIterator.hasNext()) {

					Map.Entry<Long, List<Long>> next = entryIterator.next();

					if (next != null) {

						Long areaReg = next.getKey();

						if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaReg)
								|| AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaReg)
								|| AssessRuleConstants.ATTACH_AREA_PK.equals(areaReg)) {

							List<Long> areaInsList = next.getValue();

							if (areaInsList == null || areaInsList.isEmpty()) {

								continue;
							}

							OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(areaReg);

							// Limits the load to this task's records that belong to the object's
							// listed area instances.
							QFilter filter = new QFilter("flowrutask", "=", taskId);
							filter.and(new QFilter("area", "in", areaInsList));

							DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});

							taskAreaRecordMap.put(areaReg, dynamicObjectArray);
						}
					}
				}
			}

			// 汇总评价
			OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);

			// Summary records are matched by task alone, with no area filter.
			QFilter filter = new QFilter("flowrutask", "=", taskId);

			DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});

			taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);

			// 自定义评价
			// 获取该对象自定义域的ID
			DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().
					queryOriginalOne("id,activity.id", actEvalObjId);

			// The custom area is found through the object's activity, then that activity's assess
			// form, whose areaconfentry rows registered as the custom area supply the areaconf
			// ids.
			long activityId = actEvalObj.getLong("activity.id");

			QFilter activityFilter = new QFilter("id", "=", activityId);

			DynamicObject activityObj = new AssessActivityEntityService().
					queryOne("assessform", new QFilter[]{activityFilter});

			long assessFormId = activityObj.getLong("assessform.id");

			DynamicObject assessFormDy = queryExecuteAssessForm(assessFormId);

			DynamicObjectCollection areaConfEntry = assessFormDy.getDynamicObjectCollection("areaconfentry");

			List<Long> configIdList = new ArrayList<>(10);

			for (DynamicObject areaDy : areaConfEntry) {

				Long areaRegId = areaDy.getLong("areareg.id");

				if (AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId)) {

					configIdList.add(areaDy.getLong("areaconf"));
				}
			}

			// If the form has no custom area configuration, the map gets no CUSTOM_AREA_PK entry.
			if (!configIdList.isEmpty()) {

				// 获取自定义评价记录
				entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.CUSTOM_AREA_PK);

				QFilter customFilter = new QFilter("flowrutask", "=", taskId);
				customFilter.and(new QFilter("areaconf", "in", configIdList));

				DynamicObject[] customDyArr = entityService.loadDynamicObjectArray(new QFilter[]{customFilter});

				taskAreaRecordMap.put(AssessRuleConstants.CUSTOM_AREA_PK, customDyArr);
			}

		} // 批量评分
		else if (NodeTypeEnum.BATCH_EVALUATION.getValue().equals(nodeTypeId)) {

			// Batch scoring loads only the summary records of the task.
			OpmcEntityService entityService = AREA_RECORD_ENTITYSERVICE_MAP.get(AssessRuleConstants.SUM_AREA_PK);

			QFilter filter = new QFilter("flowrutask", "=", taskId);

			DynamicObject[] dynamicObjectArray = entityService.loadDynamicObjectArray(new QFilter[]{filter});

			taskAreaRecordMap.put(AssessRuleConstants.SUM_AREA_PK, dynamicObjectArray);
		}

		return taskAreaRecordMap;
	}

	/**
	 * 组装任务评价信息
	 * @param taskId	当前节点任务ID
	 * @param jumpTaskIds	跳转任务ID
	 */
	private Map<Long, RuTaskEvalBo> getLongRuTaskEvalBoMap(Long taskId, List<Long> jumpTaskIds) {

		// The order of ids does not matter because the result is keyed by id; an id that appears
		// twice ends up as one entry.
		List<Long> taskIdList = new ArrayList<>(10);
		taskIdList.add(taskId);
		taskIdList.addAll(jumpTaskIds);

		// 流程任务信息
		String selectFields = "id,flowruproc.id,flowrunode.id,flowrurole.id,flowrunode.flownodedef.nodetype,flowrunode.nodeweight,flowrurole.roleweight";

		QFilter filter = new QFilter("id", "in", taskIdList);

		DynamicObject[] taskDynamicArr = new FlowRuTaskEntityService()
				.queryOriginalArray(selectFields, new QFilter[]{filter});

		// 任务ID -> 任务评价信息
		Map<Long,RuTaskEvalBo> taskEvalBoMap = new HashMap<>(16);

		// Tasks not found by the query are just absent from the map; the caller treats a missing
		// current task as failure and a missing target as skip.
		if (taskDynamicArr != null) {

			for (DynamicObject taskDy : taskDynamicArr) {

				if (taskDy == null) {
					continue;
				}

				long taskID = taskDy.getLong("id");

				RuTaskEvalBo ruTaskEvalBo = new RuTaskEvalBo();

				// 流程任务uniqueId
				ruTaskEvalBo.setTaskId(taskID);

				// 流程实例uniqueId
				ruTaskEvalBo.setFlowruProcId(taskDy.getLong("flowruproc.id"));

				// 流程运行节点uniqueId
				ruTaskEvalBo.setFlowruNodeId(taskDy.getLong("flowrunode.id"));

				// 流程运行角色uniqueId
				ruTaskEvalBo.setFlowruroleId(taskDy.getLong("flowrurole.id"));

				// 节点定义的节点类型
				ruTaskEvalBo.setFlowNodedefNodeTypeId(taskDy.getLong("flowrunode.flownodedef.nodetype"));

				// 节点设置的节点权重
				ruTaskEvalBo.setNodeWeight(taskDy.getBigDecimal("flowrunode.nodeweight"));

				// 流程角色设置的角色权重
				ruTaskEvalBo.setRoleWeight(taskDy.getBigDecimal("flowrurole.roleweight"));

				taskEvalBoMap.put(taskID, ruTaskEvalBo);
			}
		}

		return taskEvalBoMap;
	}

	public Map<Long, DynamicObject> queryIndEvalRecordByTaskIds(AreaRegEnum areaReg,
																List<Long> taskId,
																List<Long> indIdList) {

		OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

		QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
		taskFilter.and(new QFilter("indicator", "in", indIdList));

		DynamicObject[] indRecordDys = indRecordEntity.loadDynamicObjectArray(new QFilter[]{taskFilter});

		// Keyed by indicator id across all given tasks; when two records share an indicator the
		// merge keeps the later one, e.g. tasks 1 and 2 both holding indicator 7 give the record
		// seen second.
		return Arrays.stream(indRecordDys)
				.collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
						Function.identity(),
						(v1, v2) -> v2));
	}

	/**
	 * For each task, lists the indicator ids that already have a record in the given area; tasks
	 * with null or empty indicator lists are skipped, and tasks with no matching records are
	 * absent from the result.
	 */
	public Map<Long,List<Long>> queryEvalRecord(AreaRegEnum areaReg,
			Long areaId,
			Map<Long,List<Long>> taskIndicatorMap) {

		Map<Long,List<Long>> taskIndRecordMap = new HashMap<>(16);

		if (taskIndicatorMap != null) {

			OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

			for (Map.Entry<Long, List<Long>> entry : taskIndicatorMap.entrySet()) {

				if (entry == null) {
					continue;
				}

				Long taskId = entry.getKey();
				List<Long> indicators = entry.getValue();

				if (taskId == null || indicators == null || indicators.isEmpty()) {
					continue;
				}

				// One query runs per task entry, filtered by that task, its indicators and the
				// area id.
				QFilter taskFilter = new QFilter("flowrutask", "in", taskId);
				taskFilter.and(new QFilter("indicator", "in", indicators));
				taskFilter.and(new QFilter("area", "=", areaId));

				DynamicObject[] valRecords = indRecordEntity.queryOriginalArray(
						"id,flowrutask.id,indicator",
						new QFilter[]{taskFilter});

				if (valRecords != null) {

					for (DynamicObject record : valRecords) {

						if (record == null) {
							continue;
						}

						long taskIdTmp = record.getLong("flowrutask.id");
						long indicatorIdTmp = record.getLong("indicator");

						// Groups indicator ids by task; an indicator with several records for the
						// same task appears that many times.
						List<Long> indList = taskIndRecordMap.get(taskIdTmp
					) == null ? new ArrayList<>(10) : taskIndRecordMap.get(taskIdTmp);

						indList.add(indicatorIdTmp);

						taskIndRecordMap.put(taskIdTmp, indList);
					}
				}
			}
		}

		return taskIndRecordMap;
	}

	public Map<Long, DynamicObject> queryIndEvalRecordByTaskId(AreaRegEnum areaReg,
																Long taskId,
																List<Long> indIdList) {

		OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);

		QFilter taskFilter = new QFilter("flowrutask", "=", taskId);
		taskFilter.and(new QFilter("indicator", "in", indIdList));

		// The listed fields are loaded through query rather than queryOriginalArray, and the map
		// keeps the later record when two share an indicator.
		DynamicObject[] indRecordDys = indRecordEntity.query(
				"soe,realfinishdate,qualityres,finishdesc,"
						+ "customfiled1,customfiled2,customfiled3,"
						+ "customfiled4,customfiled5,evaldesc,"
						+ "indicator",
				new QFilter[]{taskFilter});

		return Arrays.stream(indRecordDys)
				.collect(Collectors.toMap(indRecord -> indRecord.getLong("indicator"),
						Function.identity(),
						(v1, v2) -> v2));
	}

	/**
	 * 提交评价任务
	 * 提交前校验任务及流程状态
	 */
	public Map<String, Object> submitEvalTask(String taskId, List<Long> mergeTaskIds) {

		// Starts true, so a null or empty result map reports success with an empty id list.
		boolean submitSuccess = true;

		List<Long> successTaskIds = new ArrayList<>(10);

		List<Long> taskIds = new ArrayList<>(10);

		// A blank taskId is left out; a non-numeric one throws NumberFormatException from
		// Long.parseLong.
		if (!HRStringUtils.isBlank(taskId)) {

			taskIds.add(Long.parseLong(taskId));
		}

		if (mergeTaskIds != null) {

			taskIds.addAll(mergeTaskIds);
		}

		// The status check covers the main task together with the merged tasks.
		checkEvalTaskAndProcStatus(taskIds);

		Map<Long, Boolean> resultMap = new FlowRuProcDomainService().submitTask(mergeTaskIds);

		if (resultMap != null) {

			Iterator<Map.Entry<Long, Boolean>> iterator = resultMap.entrySet().iterator();

			while (iterator.hasNext()) {

				Map.Entry<Long, Boolean> next = iterator.next();

				if (next == null) {
					continue;
				}

				Long taskIdTemp = next.getKey();
				// A null result counts as failure, so success is never null after this line.
				Boolean success = next.getValue() == null
						? Boolean.FALSE : next.getValue();

				if (success != null && success) {

					successTaskIds.add(taskIdTemp);
				}

				// One failed task makes the overall flag false while succeeded ids are still
				// returned, e.g. {1:true, 2:false} gives false with [1].
				if (success != null && !success) {

					submitSuccess = false;
				}
			}
		}

		// The caller reads the result through these two keys.
		Map<String, Object> map = new HashMap<>(16);
		map.put("submitSuccess", submitSuccess);
		map.put("successTaskIds", successTaskIds);

		return map;
	}

	/**
	 * 更新指标评价记录是否可编辑字段
	 */
	public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		updateIndRecordCanEditByTask(AreaRegEnum.NORM_INDCTR_AREA, taskIds, isCanEdit);
	}

	/**
	 * 更新增减分评价记录是否可编辑字段
	 */
	public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		updateIndRecordCanEditByTask(AreaRegEnum.PLUS_MINUS_AREA, taskIds, isCanEdit);
	}

	/**
	 * 更新权重加减分评价记录是否可编辑字段
	 */
	public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		updateIndRecordCanEditByTask(AreaRegEnum.ATTACH_AREA, taskIds, isCanEdit);
	}

	/**
	 * 更新自定义评价记录是否可编辑字段
	 */
	public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {

		// A null or empty list does nothing, so no query is run with an empty "in" list.
		if (taskIds == null || taskIds.isEmpty()) {

			return;
		}

		QFilter filter = new QFilter("flowrutask", "in", taskIds);

		DynamicObject[] dynamicObjects = new ObjCustomAreaInsEntityService()
				.query("id,iscanedit",
						new QFilter[]{filter});

		if (dynamicObjects != null && dynamicObjects.length > 0) {

			for (DynamicObject dynamicObject : dynamicObjects) {

				if (dynamicObject != null) {

					dynamicObject.set("iscanedit", isCanEdit);
				}
			}

			// Only id and iscanedit were loaded, and the update writes those records back through
			// a new service instance.
			new ObjCustomAreaInsEntityService().update(dynamicObjects);
		}
	}

	/**
	 * 按任务更新对应域评价记录是否可编辑字段
	 */
	public void updateIndRecordCanEditByTask(AreaRegEnum areaReg, List<Long> taskIds, boolean isCanEdit) {

		if (taskIds == null || taskIds.isEmpty()) {

			return;
		}

		// An area with no registered service does nothing.
		OpmcEntityService opmcEntityService = IND_RECORD_ENTITY_MAP.get(areaReg);

		if (opmcEntityService == null) {

			return;
		}

		QFilter filter = new QFilter("flowrutask", "in", taskIds);

		DynamicObject[] dynamicObjects = opmcEntityService.query("id,iscanedit",
				new QFilter[]{filter});

		if (dynamicObjects != null && dynamicObjects.length > 0) {

			for (DynamicObject dynamicObject : dynamicObjects) {

				if (dynamicObject != null) {

					dynamicObject.set("iscanedit", isCanEdit);
				}
			}

			opmcEntityService.update(dynamicObjects);
		}
	}

	/**
	 * 评价任务、指标处于可编辑状态
	 * @param paramList	<taskId,type,indicatorIds>
	 *                	  <p>taskId 任务ID
	 *                	  <p>type 评价方式
	 *                	  <p>indicatorIds 指标ID，为空时为整体评价方式
	 */
	public void updateGenIndRecordCanEditByTask(List<Map<String,Object>> paramList) {

		if (paramList == null || paramList.isEmpty()) {
			return;
		}

		// A whole-type entry with no indicators unlocks every area of its task; whole entries with
		// indicators and cross entries with indicators are gathered per task for indicator-level
		// unlocking; cross entries with no indicators and other types are ignored.
		List<Long> wholeTaskIdList = new ArrayList<>(10);
		Map<Long,List<Long>> updateTaskIndicatorMap = new HashMap<>(16);

		for (Map<String, Object> map : paramList) {

			if (map == null) {
				continue;
			}

			// These casts throw ClassCastException if the map holds values of other types under
			// these keys.
			Long taskId = (Long) map.get("taskId");

			if (taskId == null) {
				continue;
			}

			String type = (String) map.get("type");

			if (EvalTypeEnum.WHOLE.getCode().equals(type)) {

				List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");

				if (indicatorIds == null || indicatorIds.isEmpty()) {

					wholeTaskIdList.add(taskId);
				} else {

					// Entries for the same task are merged, e.g. two entries for task 5 with [1,2]
					// and [3] give 5 -> [1,2,3].
					List<Long> oldIndList = updateTaskIndicatorMap.get(taskId
						) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);

					oldIndList.addAll(indicatorIds);

					updateTaskIndicatorMap.put(taskId, oldIndList);
				}
			} else if (EvalTypeEnum.CROSS.getCode().equals(type)) {

				List<Long> indicatorIds = (List<Long>) map.get("indicatorIds");

				if (indicatorIds != null && !indicatorIds.isEmpty()) {

					List<Long> oldIndList = updateTaskIndicatorMap.get(taskId
					) == null ? new ArrayList<>(10) : updateTaskIndicatorMap.get(taskId);

					oldIndList.addAll(indicatorIds);

					updateTaskIndicatorMap.put(taskId, oldIndList);
				}
			}
		}

		// Whole-task unlocking covers all four areas, including the custom area.
		if (wholeTaskIdList != null && !wholeTaskIdList.isEmpty()) {

			// 指标域
			updateGenIndRecordCanEditByTask(wholeTaskIdList, true);

			// 增减分域
			updateAddSubIndRecordCanEditByTask(wholeTaskIdList, true);

			// 权重加减分域
			updateAttachIndRecordCanEditByTask(wholeTaskIdList, true);

			// 自定义域
			updateCustomRecordCanEditByTask(wholeTaskIdList, true);
		}

		// Indicator-level unlocking covers only the indicator and add/subtract areas; the attach
		// and custom areas are unlocked only by whole-task entries.
		updateGenIndRecordCanEditOfCross(updateTaskIndicatorMap);

		// 增减分域按指标更新
		updateAddSubIndRecordCanEditOfCross(updateTaskIndicatorMap);
	}

	/**
	 * 按任务及指标更新增减分评价记录为可编辑
	 * @param crossIndMap	任务ID -> 指标ID
	 */
	private void updateAddSubIndRecordCanEditOfCross(Map<Long, List<Long>> crossIndMap) {

		// Runs one query and one update per task, and always sets the flag to true.
		Iterator<Map.Entry<Long, List<Long>>> entryIterator = crossIndMap.entrySet().iterator();

		while (entryIterator.hasNext()) {

			Map.Entry<Long, List<Long>> next = entryIterator.next();

			if (next == null) {
				continue;
			}

			Long taskId = next.getKey();

			List<Long> indicatorIds = next.getValue();

			if (taskId == null || indicatorIds == null || indicatorIds.isEmpty()) {
				continue;
			}

			// Matches the add/subtract records of this task whose indicator is in the list.
			QFilter filter = new QFilter("flowrutask", "=", taskId);

			filter.and(new QFilter("indicator", "in", indicatorIds));

			ObjAddSubEvalRecordEntityService objAddSubEvalRecordEntityService
					= new ObjAddSubEvalRecordEntityService();

			DynamicObject[] dynamicObjects = objAddSubEvalRecordEntityService.query("id,iscanedit",
					new QFilter[]{filter});

			if (dynamicObjects != null && dynamicObjects.length > 0) {

				for (DynamicObject dynamicObject : dynamicObjects) {

					if (dynamicObject != null) {

						dynamicObject.set("iscanedit", true);
					}
				}

				objAddSubEvalRecordEntityService.update(dynamicObjects);
			}
		}
	}

}
