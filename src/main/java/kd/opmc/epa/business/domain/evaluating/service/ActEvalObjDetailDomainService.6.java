/*
 * Checks the required fields in the custom areas of evaluated objects before their tasks are
 * submitted, and recalculates the evaluation and summary records for workflow tasks.
 * queryTaskIdMustInMsgMap builds each task's dynamic permissions per area and field from the
 * task's activity and the definition of its flow node, using queryTaskIdCustomAreaPermMap and
 * extrectAreaFieldIds. getAreaInsIdFieldMustIn then keeps only the fields flagged must-input, and
 * the loaded area instances are checked for empty values. updateEvalRecordEvaluation recomputes
 * general-area records and summary-area instances, and isUpdateSoe decides whether summary results
 * are written. The class keeps no instance state; two static arrays sort field numbers into text
 * fields and attachment fields.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginFilter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjSumAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService;
import kd.opmc.epa.business.domain.evaluating.extpoint.impl.IsUpdateSoeServiceImpl;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * Stateless service: every method creates the entity services it needs, so one instance can be
 * shared or created per call.
 */
public class ActEvalObjDetailDomainService {

	/**
	 * Field numbers that are checked as string values: a required field from this list fails when
	 * its string is empty.
	 */
	private static final String[] CUSTOM_AREA_FIELDS;
	/**
	 * Field numbers that are checked as attachment collections: a required field from this list
	 * fails when its collection is null or has no rows.
	 */
	private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS;

	/**
	 * taskDys是要检查的任务，ObjDys是被评估对象动态对象，taskIdObjIdMap是任务id与被评估对象id的映射
	 * 返回值taskIdErrorMsgMap存放的是任务id与必填项未填写的错误信息的映射
	 *
	 * @param taskDys        任务
	 * @param ObjDys         被评估对象
	 * @param taskIdObjIdMap 任务id与被评估对象id的映射
	 * @return 任务id与错误信息的映射
	 */
	public Map<Long, String> queryTaskIdMustInMsgMap(DynamicObject[] taskDys, DynamicObject[] ObjDys, Map<Long, Long> taskIdObjIdMap) {
		// With no evaluated objects there is nothing to check, so every task counts as valid; an
		// empty map means no errors.
		if (ObjDys.length == 0) {
			return new HashMap<>();
		}
		// confIdList保存的是第一个被评估对象中自定义项区域（areareg为6）的区域配置id
		List<Long> confIdList = new ArrayList<>(16);
		// Only the first object's area entries are used to collect config ids, so all objects in
		// one call are assumed to share the same area layout.
		DynamicObjectCollection areaEntry0 = ObjDys[0].getDynamicObjectCollection("areaentry");
		for (int i = 0; i < areaEntry0.size(); i++) {
			Long confId = ((DynamicObject) areaEntry0.get(i)).getLong("areaconf");
			DynamicObject areaReg = ((DynamicObject) areaEntry0.get(i)).getDynamicObject("areareg");
			long areaRegId = areaReg.getLong("id");
			// Only area entries whose areareg id is 6 are collected; other areas are never checked
			// here.
			if (areaRegId == 6) {
				confIdList.add(confId);
			}
		}
		// Task order here drives the order of every later loop; a task id listed twice is
		// processed again and overwrites its own map entries.
		List<Long> taskIdList = Arrays.stream(taskDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
		// taskIdPermMap保存的是整体动态权限每个任务、每个区域、每个字段的动态权限
		Map<Long, Object> taskIdPermMap = queryTaskIdCustomAreaPermMap(taskIdList, confIdList);

		// 通过区域配置id获取自定义区域配置
		DynamicObject[] customConfigs = new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[0]));
		// Collectors.toMap throws on a duplicate key, so config and object ids must be unique in
		// the loaded arrays.
		Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

		// idObjMap：id，被评估对象
		Map<Long, DynamicObject> idObjMap = Arrays.stream(ObjDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
		// taskIdAreaInsIdFieldMustInMap保存的是每个任务动态权限中必填字段的情况
		Map<Long, Map<Long, List<String>>> taskIdAreaInsIdFieldMustInMap = new HashMap<>(16);
		Map<Long, Map<Long, Long>> taskIdAreaInsConfIdMap = new HashMap<>(16);
		Map<Long, Set<Long>> taskIdAreaInsIdsMap = new HashMap<>(16);
		for (Long taskId : taskIdList) {
			// Precondition: every task must map through taskIdObjIdMap to an object in ObjDys;
			// otherwise objDy is null and the next line fails.
			DynamicObject objDy = idObjMap.get(taskIdObjIdMap.get(taskId));
			DynamicObjectCollection areaEntry = objDy.getDynamicObjectCollection("areaentry");
			Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry,
					(Map<Long, Map<String, Object>>) taskIdPermMap.get(taskId));
			taskIdAreaInsIdFieldMustInMap.put(taskId, areaInsIdFieldMustIn);
			// Maps area instance to area config so that a failing instance can later be reported
			// by its config name. A repeated areains in one object's entries makes toMap throw.
			Map<Long, Long> areaInsConfIdMap = areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"), dy -> dy.getLong("areaconf")));
			// Only instances with at least one required field become keys, so areas with nothing
			// required are never loaded or checked.
			Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
			taskIdAreaInsConfIdMap.put(taskId, areaInsConfIdMap);
			taskIdAreaInsIdsMap.put(taskId, areaInsIds);
		}

		// Instance ids from all tasks are merged so that the custom areas load in a single query
		// rather than once per task.
		Set<Long> areaInsIdAll = new HashSet<>(16);
		taskIdAreaInsIdsMap.forEach((taskId, areaInsIds) -> {
			areaInsIdAll.addAll(areaInsIds);
		});
		DynamicObject[] objCustomAreaArr = new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIdAll.toArray(new Long[0]));
		Map<Long, DynamicObject> idObjCustomAreaMap = Arrays.stream(objCustomAreaArr).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
		Map<Long, List<DynamicObject>> taskIdObjCustomAreaList = new HashMap<>(16);
		// Each task gets its own list of loaded areas. Task ids are map keys, so the append branch
		// only runs if a list already exists; normally a new list is created.
		taskIdAreaInsIdsMap.forEach((taskId, areaInsIds) -> {
			List<DynamicObject> objCustomAreaList = taskIdObjCustomAreaList.get(taskId);
			if (objCustomAreaList != null) {
				for (Long areaInsId : areaInsIds) {
					objCustomAreaList.add(idObjCustomAreaMap.get(areaInsId));
				}
			} else {
				List<DynamicObject> objCustomAreaListNew = new ArrayList<>(16);
				for (Long areaInsId : areaInsIds) {
					objCustomAreaListNew.add(idObjCustomAreaMap.get(areaInsId));
				}
				taskIdObjCustomAreaList.put(taskId, objCustomAreaListNew);
			}

		});

		Map<Long, String> taskIdErrorMsgMap = new HashMap<>(16);
		for (Long taskId : taskIdList) {
			// Collects the config ids of failing areas for this task; each area is added at most
			// once because of the breaks below.
			List<Long> hasEmptyAreaList = new ArrayList<>();
			List<DynamicObject> objCustomAreaDyList = taskIdObjCustomAreaList.get(taskId);
			for (DynamicObject objCustomAreaDy : objCustomAreaDyList) {
				// Never null: the areas in this list were taken from the keys of the same must-in
				// map.
				List<String> fieldList = taskIdAreaInsIdFieldMustInMap.get(taskId).get(objCustomAreaDy.getLong("id"));
				for (String field : fieldList) {
					// A field from the text list fails when its value is empty; the first failing
					// field marks the whole area, and the remaining fields are skipped.
					if (Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)
							&& HRStringUtils.isEmpty(objCustomAreaDy.getString(field))) {
						hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
						break;
					}
					// A field from the attachment list fails on a null or empty collection. A
					// field that is in neither list is never checked.
					if (Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)) {
						DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
						if (attachColl == null || attachColl.size() == 0) {
							hasEmptyAreaList.add(taskIdAreaInsConfIdMap.get(taskId).get(objCustomAreaDy.getLong("id")));
							break;
						}
					}
				}
			}
			// Builds one message line per failing area. For areas A and B the text is
			// "msgA\nmsgB\n"; the substring below removes the trailing newline, so no error is
			// stored when no area fails.
			StringBuilder strB = new StringBuilder();
			for (Long confIdEmp : hasEmptyAreaList) {
				DynamicObject confDy = idConfDyMap.get(confIdEmp);
				String areaName = confDy.getString("areacustname");
				String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。", "ActEvalObjDetailDomainService_14", "opmc-epa-business", new Object[]{areaName});
				strB.append(msg);
				strB.append("\n");
			}
			if (strB.length() > 1) {
				String errMsg = strB.substring(0, strB.length() - 1);
				taskIdErrorMsgMap.put(taskId, errMsg);
			}
		}
		return taskIdErrorMsgMap;
	}

	/**
	 * areaEntry 被评估对象的分录
	 * confPermMapMap 该任务下权限
	 *
	 * @return 自定义项的必填字段
	 */
	private Map<Long, List<String>> getAreaInsIdFieldMustIn(DynamicObjectCollection areaEntry, Map<Long, Map<String, Object>> confPermMapMap) {
		// The result maps area instance id to the field numbers required in it; only areareg 6
		// entries with a permission map for their config are used.
		Map<Long, List<String>> areaInsIdFieldMustIn = new HashMap<>(16);
		for (int i = 0; i < areaEntry.size(); i++) {
			Long confId = ((DynamicObject) areaEntry.get(i)).getLong("areaconf");
			Long areaInsId = ((DynamicObject) areaEntry.get(i)).getLong("areains");
			DynamicObject areaReg = ((DynamicObject) areaEntry.get(i)).getDynamicObject("areareg");
			long areaRegId = areaReg.getLong("id");
			if (areaRegId == 6) {
				Map<String, Object> confPermMap = confPermMapMap.get(confId);
				if (confPermMap != null) {
					// Entries that are not maps, such as an "areadisplayitem" flag, are skipped,
					// so a hidden area yields no required fields.
					confPermMap.forEach((field, permMap) -> {
						if (permMap instanceof Map) {
							Map<String, Boolean> fieldPermMap = (Map<String, Boolean>) permMap;
							Boolean mustBool = fieldPermMap.get("fieldmustinputitem");
							// The must-input flag is unboxed here, so each field permission map
							// must hold a non-null fieldmustinputitem.
							if (mustBool) {
								List<String> fieldList = areaInsIdFieldMustIn.get(areaInsId);
								if (fieldList != null) {
									fieldList.add(field);
								} else {
									List<String> fieldListNew = new ArrayList<>(16);
									fieldListNew.add(field);
									areaInsIdFieldMustIn.put(areaInsId, fieldListNew);
								}
							}
						}
					});
				}
			}
		}
		return areaInsIdFieldMustIn;
	}


	/**
	 * 返回值：key：任务id，value：confPermMap
	 * confPermMap：key：区域实例id，value：字段number与fieldPermMap的映射
	 * fieldPermMap: 字段权限map：key：fielddisplayitem,fieldmustinputitem,fieldmodifyitem  value：boolean
	 *
	 * @param taskIds 任务id集合
	 * @param confIds 自定义区域实例id
	 * @return 动态权限
	 */
	private Map<Long, Object> queryTaskIdCustomAreaPermMap(List<Long> taskIds, List<Long> confIds) {
		// Result per task: a map from config id to field number to its display, must-input and
		// modify flags. The lookups run in a chain: task to activity and run node, activity to
		// permission id, run node to node definition.
		QFilter taskFilter = new QFilter("id", "in", taskIds);
		DynamicObject[] flowruTaskObj = new FlowRuTaskEntityService().query("activity, flowrunode", new QFilter[]{taskFilter});
		Map<Long, Long> taskIdActivityIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("activity")));
		List<Long> activityIds = Arrays.stream(flowruTaskObj).map(dy -> dy.getLong("activity")).collect(Collectors.toList());
		QFilter activityFilter = new QFilter("id", "in", activityIds);
		DynamicObject[] activityObj = new AssessActivityEntityService().query("executescheme, dynamicpermission", new QFilter[]{activityFilter});
		List<Long> ruNodeIds = Arrays.stream(flowruTaskObj).map(dy -> dy.getLong("flowrunode.id")).collect(Collectors.toList());
		Map<Long, Long> taskIdRuNodeIdMap = Arrays.stream(flowruTaskObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowrunode.id")));
		QFilter flowrunodeFilter = new QFilter("id", "in", ruNodeIds);
		DynamicObject[] flowrunodeObj = new FlowRuNodeEntityService().query("name, flownodedef, index", new QFilter[]{flowrunodeFilter});
		Map<Long, Long> ruNodeIdDefIdMap = Arrays.stream(flowrunodeObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flownodedef.id")));
		// Collectors.toMap rejects null values, so every activity is expected to carry a dynamic
		// permission and every run node a node definition.
		Map<Long, Long> actIdPermissionIdMap = Arrays.stream(activityObj).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("dynamicpermission.id")));
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		Map<Long, Object> taskIdPermMapMap = new HashMap<>(16);
		for (Long taskId : taskIds) {
			Long actId = taskIdActivityIdMap.get(taskId);
			Long permissionId = actIdPermissionIdMap.get(actId);
			Long ruNodeId = taskIdRuNodeIdMap.get(taskId);
			Long defNodeId = ruNodeIdDefIdMap.get(ruNodeId);
			List<Long> defNodeIdList = new ArrayList<>(10);
			defNodeIdList.add(defNodeId);
			// Permissions are requested for the task's one node definition only, and then read
			// from the entries stored under that same node id.
			DynamicPermissionConfigVO dynamicPermissions = dynPermissionConfigService.getDynamicPermissions(permissionId, defNodeIdList);

			// Gathers the area-field ids of all requested configs so that their numbers can be
			// resolved in one query per task.
			Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
			for (Long confId : confIds) {
				List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
				confIdAreaFieldListMap.put(confId, areaFileIdList);
			}
			List<Long> areaFieldListSum = new ArrayList<>(16);
			confIdAreaFieldListMap.forEach((confIdKey, areaFieldList) -> {
				areaFieldListSum.addAll(areaFieldList);
			});
			Map<Long, String> fieldNumMap = new HashMap<>(16);
			QFilter filter = new QFilter("id", "in", areaFieldListSum);
			// Converts area-field ids to field numbers, because the checks and permission maps use
			// field numbers as keys.
			DynamicObject[] fieldArr = new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
			if (fieldArr != null) {
				for (DynamicObject fieldDy : fieldArr) {
					if (fieldDy != null) {
						fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
					}
				}
			}
			Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);

			if (dynamicPermissions != null) {
				Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();

				if (contentAreaEntriesMap != null) {
					List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);

					if (contentAreaEntries != null) {
						for (ContentAreaEntry areaEntry : contentAreaEntries) {
							if (areaEntry == null) {
								continue;
							}
							Long areaPageInsId = areaEntry.getAreapageInsId();
							Map<String, Object> custPermMapNew = new HashMap<>(16);
							// Only area entries whose page instance id is one of the requested
							// config ids are kept; other areas are ignored.
							if (confIds.contains(areaPageInsId)) {
								// A missing display flag counts as hidden. A hidden area is stored
								// with only its display flag, and the loop over this node's areas
								// stops at that point.
								Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE : areaEntry.getAreaDisplay();
								if (!areadisplayitem) {
									custPermMapNew.put("areadisplayitem", areadisplayitem);
									confPermMap.put(areaPageInsId, custPermMapNew);
									break;
								}
								List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();

								if (fieldEntries != null) {
									for (ContentFieldEntry fieldEntry : fieldEntries) {
										if (fieldEntry == null) {
											continue;
										}
										Boolean display = fieldEntry.getFieldDisplay();
										Boolean mustInput = fieldEntry.getFieldMustInput();
										Boolean fieldModify = fieldEntry.getFieldModify();
										// The field number comes from the query above; if the
										// field id did not resolve, the flags are stored under a
										// null key.
										String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
										Map<String, Boolean> fieldMap = new HashMap<>(16);
										fieldMap.put("fielddisplayitem", display);
										fieldMap.put("fieldmustinputitem", mustInput);
										fieldMap.put("fieldmodifyitem", fieldModify);
										custPermMapNew.put(areaFieldNumber, fieldMap);
									}
								}
								confPermMap.put(areaPageInsId, custPermMapNew);
							}
						}
					}
				}
			}

			// A task that has no permission config still gets an empty map, so the callers'
			// lookups return empty rather than null.
			taskIdPermMapMap.put(taskId, confPermMap);
		}
		return taskIdPermMapMap;
	}

	/**
	 * Collects the area-field ids in the entries for defNodeId whose page instance id equals
	 * confId; a null confId or null permissions give an empty list.
	 */
	private List<Long> extrectAreaFieldIds(Long confId, long defNodeId, DynamicPermissionConfigVO dynamicPermissions) {
		List<Long> areaFileIdList = new ArrayList<>(10);
		if (dynamicPermissions != null) {
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissions.getContentAreaEntriesMap();

			if (contentAreaEntriesMap != null) {
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);

				if (contentAreaEntries != null) {
					for (ContentAreaEntry areaEntry : contentAreaEntries) {
						if (areaEntry == null) {
							continue;
						}
						Long areapageInsId = areaEntry.getAreapageInsId();
						if (confId != null && confId.equals(areapageInsId)) {
							List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
							if (fieldEntries != null) {
								for (ContentFieldEntry fieldEntry : fieldEntries) {
									if (fieldEntry == null) {
										continue;
									}
									areaFileIdList.add(fieldEntry.getAreaFieldId());
								}
							}
						}
					}
				}
			}
		}
		return areaFileIdList;
	}

	/**
	 * Saves one summary-area record object as given; nothing is recalculated.
	 */
	public void updateSumAreaRecord(DynamicObject customAreaObj) {
		new ObjSumAreaRecordEntityService().saveOne(customAreaObj);
	}

	/**
	 * Returns the first result from the registered extension; when no extension answers, the
	 * default is true, so summary results are updated.
	 */
	public boolean isUpdateSoe() {
		// 扩展插件存在时以插件返回值为准，否则默认更新
		IsUpdateSoeServiceImpl isUpdateSoeService = new IsUpdateSoeServiceImpl();
		HRPluginProxy<IIsUpdateSoeService> proxy = HRPlugInProxyFactory.create(isUpdateSoeService, IIsUpdateSoeService.class,
				"kd.opmc.epa.business.domain.evaluating.extpoint.IIsUpdateSoeService#isUpdateSoe", (PluginFilter) null);
		// callReplaceIfPresent runs the extension implementation if one is registered; the result
		// list is checked for null and empty before it is read.
		List<Boolean> booleans = proxy.callReplaceIfPresent(service -> _lambda$isUpdateSoe$39(service));
		if (booleans != null && booleans.size() > 0) {
			return booleans.get(0);
		}
		return true;
	}

	/**
	 * Recomputes the general-area evaluation records for these tasks, then the summary areas. The
	 * general-area records are always saved, while the summary instances are saved only when
	 * isUpdateSoe allows.
	 */
	public void updateEvalRecordEvaluation(List<Long> taskIds) {
		QFilter taskFilter = new QFilter("flowrutask", "in", taskIds);
		DynamicObject[] updateEvalRecord = new ObjGenAreaRecordEntityService().query("flowrutask ,area, ssr, ssrec, actevalobj, entryentity.soe, entryentity.adjustval, entryentity.indicator",
				new QFilter[]{taskFilter});
		// Without evaluation records there is nothing to recompute, and nothing is saved.
		if (updateEvalRecord.length == 0) {
			return;
		}
		List<Long> areaInsIds = Arrays.stream(updateEvalRecord).map(item -> item.getLong("area.id")).collect(Collectors.toList());
		// 只取分录评估方式为系统录入的区域实例
		QFilter instanceId = new QFilter("id", "in", areaInsIds);
		// Keeps only area instances that have an entry whose eval mode is the system-input code;
		// the records of other areas are still saved unchanged.
		QFilter evalModeFilter =  instanceId.and(new QFilter("entryentity.evalmode", "=", EvalModeEnum.SYS_INPUT.getCode()));
		DynamicObject[] genAreaIndicator = new ObjGenAreaInsEntityService().query("areaconf, areaactivity,scoresystem, areaweight, entryentity.iecs,entryentity.weight, entryentity.evalmode",
				new QFilter[]{evalModeFilter});
		if (genAreaIndicator.length == 0) {
			return;
		}
		// The area assess forms and the area scores computed from them are passed to the total
		// score calculation that follows.
		Map<Long, DynamicObject> areaAssessFormMap = queryAreaAssessFormMap(genAreaIndicator);
		Map<Long, BigDecimal> importAreaSsr = calculateGenSsr(updateEvalRecord, genAreaIndicator, areaAssessFormMap);
		// The evaluated object is taken from the first record, so all the given tasks must belong
		// to the same evaluated object.
		Long objId = updateEvalRecord[0].getLong("actevalobj");
		Map<Long, BigDecimal> taskOseMap = queryGenNAddSubSsr(importAreaSsr, objId);

		// Reuses the task filter as an array to load the summary-area instances of the same tasks.
		DynamicObject[] updateSumAreaIn = new ObjSumAreaInsEntityService().query("ole,ose,actevalobj,activity, flowrutask", taskFilter.toArray());
		// With no summary instances, only the general-area records are saved, and the extension
		// check is skipped.
		if (updateSumAreaIn.length == 0) {
			new ObjGenAreaRecordEntityService().save(updateEvalRecord);
			return;
		}
		calculateSumArea(updateSumAreaIn, taskOseMap, taskIds);
		new ObjGenAreaRecordEntityService().save(updateEvalRecord);
		// The summary instances are recalculated in memory in every case but are written only when
		// the extension point allows it.
		if (isUpdateSoe()) {
			new ObjSumAreaInsEntityService().save(updateSumAreaIn);
		}
	}

	/**
	 * Batch adjustment of evaluated object scores runs only when isUpdateSoe returns true;
	 * otherwise the call does nothing.
	 */
	public void updateEvalRecordBatchAdjust(List<Long> taskIds) {
		if (isUpdateSoe()) {
			new ActEvalObjAdjDomainService().adjActEvalObjScoreByImportInd(taskIds);
		}

	}

}
