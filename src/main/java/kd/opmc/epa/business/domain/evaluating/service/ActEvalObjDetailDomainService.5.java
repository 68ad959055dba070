/*
 * Works out, for an evaluation to-do task, whether the previous role or node was skipped, and
 * which permissions apply to custom areas and their fields, then uses those permissions to check
 * required custom-area fields before submission. Every permission query follows the same chain:
 * the task, then its activity and flow node, then the node's defined-node id, then the
 * dynamic-permission config for that defined node. Each query then picks the ContentAreaEntry
 * items whose area-page instance id matches the requested configuration ids. checkCustomMustInput
 * reads the bill's area entries and calls queryCustomAreaPermByTaskIdAndConfIds. From the returned
 * map it derives the required fields and builds one warning record per area that has an unfilled
 * field.
 */
package kd.opmc.epa.business.domain.evaluating.service;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

/**
 * <b>评估执行详情相关接口</b>
 */
public class ActEvalObjDetailDomainService{

	//自定义区域内需要必录的字段(标准字段)
	private static final String[] CUSTOM_AREA_FIELDS;

	//自定义区域内需要必录的字段(附件)
	private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS;

	//是否跨过上一个角色的节点
	public boolean isCrossNodeOfPreRole(Long taskId){
		//当前待办
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		// With no task there is no role or node to inspect, so the answer defaults to false.
		if(taskObj == null){
			return false;
		}
		//获取关联上个角色
		Long flowRuRoleId = taskObj.getLong("flowrurole.id");
		// The roles returned for the task's flow role are taken as the preceding role candidates;
		// an empty or null result means the task belongs to the first role.
		DynamicObject[] roles = queryLessThanRoleSortRoles(flowRuRoleId);
		if(roles != null && roles.length > 0){
			// Only the first non-null role decides the result; if every element is null, the loop
			// ends and the method falls through to the final false.
			for(DynamicObject role : roles){
				if(role != null){
					return role.getBoolean("iscrossrole");
				}
			}
		}else{
			//第一个角色,获取关联上个节点是否跨过
			Long procId = taskObj.getLong("flowruproc.id");//流转实例
			int index = taskObj.getInt("flowrunode.index");//节点序号
			// Node index 1 has no earlier node, so the flag is read from the task's own node
			// instead.
			if(index == 1){
				Long ruNodeId = taskObj.getLong("flowrunode.id");
				DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByPk(ruNodeId);
				if(ruNodeDy != null){
					return ruNodeDy.getBoolean("iscrossnode");
				}
			}else{
				// Example: a task on node index 3 reads iscrossnode from the node with index 2 in
				// the same flow process instance.
				DynamicObject ruNodeDy = new FlowRuNodeEntityService().queryRuNodeByIndex(procId, index - 1);
				if(ruNodeDy != null){
					return ruNodeDy.getBoolean("iscrossnode");
				}
			}
		}
		// Reached when the looked-up node is missing or every returned role is null.
		return false;
	}

	/**
	 * @param taskId
	 * @param confId
	 * @return 通过定义节点等找到当前节点的权限配置, 然后根据自定义区域的配置id找出对应配置的字段权限设置
	 */
	public Map<String, Object> queryCustomAreaPerm(Long taskId, Long confId){

		//当前待办
		QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
		// The task, activity and node lookups are used without null checks, so taskId must name an
		// existing task whose activity and node also exist.
		DynamicObject flowruTaskObj =
				new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

		//活动实例
		QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = new AssessActivityEntityService()
				.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

		//节点实例对象
		QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

		// The result has one of two shapes: the single key "areadisplayitem" mapped to false when
		// the area is hidden, or field numbers mapped to their three permission flags.
		Map<String, Object> custPermMapNew = new HashMap<>(16);
		//权限
		List<Long> defNodeIdList = new ArrayList<>(10);
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		// The defined-node id is the key into the permission config, so that only this node's
		// settings are returned.
		long defNodeId = flowrunodeObj.getLong("flownodedef.id");
		defNodeIdList.add(defNodeId);
		Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

		// The permission config is requested for just this one defined node, identified by the
		// activity's dynamic-permission id.
		DynamicPermissionConfigVO dynamicPermissions =
				dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

		//获取自定义区域配置的字段id
		List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);

		Map<Long, String> fieldNumMap = new HashMap<>(16);
		// A single "in" query turns every configured area-field id into its standard field number,
		// so the loop below needs no further queries.
		QFilter filter = new QFilter("id", QCP.in, areaFileIdList);
		DynamicObject[] fieldArr =
				new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
		if(fieldArr != null){
			for(DynamicObject fieldDy : fieldArr){
				if(fieldDy != null){
					fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
				}
			}
		}

		if(dynamicPermissions != null){
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
					dynamicPermissions.getContentAreaEntriesMap();
			if(contentAreaEntriesMap != null){
				//根据所属节点取对应权限
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
				if(contentAreaEntries != null){
					for(ContentAreaEntry areaEntry : contentAreaEntries){
						if(areaEntry == null){
							continue;
						}
						//自定义区域配置实例id
						Long areaPageInsId = areaEntry.getAreapageInsId();
						// A null confId never matches, so the method then returns an empty map.
						if(confId != null && confId.equals(areaPageInsId)){
							//区域是否显示
							Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE
									: areaEntry.getAreaDisplay();
							// A hidden area returns at once without any field permissions, since
							// its fields cannot be shown anyway.
							if(!areadisplayitem){
								custPermMapNew.put("areadisplayitem", areadisplayitem);
								return custPermMapNew;
							}else{
								List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
								if(fieldEntries != null){
									for(ContentFieldEntry fieldEntry : fieldEntries){
										if(fieldEntry == null){
											continue;
										}
										Boolean display = fieldEntry.getFieldDisplay();
										Boolean mustInput = fieldEntry.getFieldMustInput();
										Boolean fieldModify = fieldEntry.getFieldModify();
										//区域字段(实例)对应标准的number
										String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
										Map<String, Boolean> fieldMap = new HashMap<>(16);
										fieldMap.put("fielddisplayitem", display);
										fieldMap.put("fieldmustinputitem", mustInput);
										fieldMap.put("fieldmodifyitem", fieldModify);
										// If more than one entry matches the same confId, a later
										// field with the same number overwrites the earlier flags.
										custPermMapNew.put(areaFieldNumber, fieldMap);
									}
								}
							}
						}
					}
				}
			}
		}
		// Empty when no permission config, node entry or matching area exists.
		return custPermMapNew;
	}

	/**
	 * 通过定义节点等找到当前节点的权限配置, 然后根据自定义区域的配置id找出对应的区域权限配置
	 *
	 * @param taskId
	 * @param confId
	 * @return
	 */
	public ContentAreaEntry queryAreaPerm(Long taskId, Long confId){

		//当前待办
		QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
		// Resolves the permission config through the same task, activity and node chain as
		// queryCustomAreaPerm, but returns the matching area entry itself rather than a flag map.
		DynamicObject flowruTaskObj =
				new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

		//活动实例
		QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = new AssessActivityEntityService()
				.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

		//节点实例对象
		QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

		//权限
		List<Long> defNodeIdList = new ArrayList<>(10);
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		long defNodeId = flowrunodeObj.getLong("flownodedef.id");
		defNodeIdList.add(defNodeId);
		Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

		DynamicPermissionConfigVO dynamicPermissions =
				dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

		if(dynamicPermissions != null){
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
					dynamicPermissions.getContentAreaEntriesMap();
			if(contentAreaEntriesMap != null){
				//根据所属节点取对应权限
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
				if(contentAreaEntries != null){
					for(ContentAreaEntry areaEntry : contentAreaEntries){
						if(areaEntry == null){
							continue;
						}
						//自定义区域配置实例id
						Long areaPageInsId = areaEntry.getAreapageInsId();
						// The first entry whose instance id equals confId wins; a null confId or
						// no match leads to null.
						if(confId != null && confId.equals(areaPageInsId)){
							return areaEntry;
						}
					}
				}
			}
		}
		return null;
	}


	/**
	 * Batch form of queryCustomAreaPerm: it resolves the node's permission config once and
	 * returns, keyed by area-page instance id, the same two result shapes for every requested
	 * configuration id that appears among the node's entries.
	 */
	public Map<Long, Map<String, Object>> queryCustomAreaPermByTaskIdAndConfIds(Long taskId,
			List<Long> confIds){

		//当前待办
		QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
		DynamicObject flowruTaskObj =
				new FlowRuTaskEntityService().queryOne("activity, flowrunode", new QFilter[]{taskFilter});

		//活动实例
		QFilter activityFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("activity"));
		DynamicObject activityObj = new AssessActivityEntityService()
				.queryOne("executescheme, dynamicpermission", new QFilter[]{activityFilter});

		//节点实例对象
		QFilter flowrunodeFilter = new QFilter("id", QCP.equals, flowruTaskObj.getLong("flowrunode.id"));
		DynamicObject flowrunodeObj = new FlowRuNodeEntityService()
				.queryOne("name, flownodedef, index", new QFilter[]{flowrunodeFilter});

		//权限
		List<Long> defNodeIdList = new ArrayList<>(10);
		DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
		long defNodeId = flowrunodeObj.getLong("flownodedef.id");
		defNodeIdList.add(defNodeId);
		Long procPermIdNew = activityObj.getLong("dynamicpermission.id");

		DynamicPermissionConfigVO dynamicPermissions =
				dynPermissionConfigService.getDynamicPermissions(procPermIdNew, defNodeIdList);

		//获取自定义区域配置的字段id
		Map<Long, List<Long>> confIdAreaFieldListMap = new HashMap<>(16);
		// Each configuration gets its own list of field ids, built from the same permission config
		// and defined node.
		for(Long confId : confIds){
			List<Long> areaFileIdList = extrectAreaFieldIds(confId, defNodeId, dynamicPermissions);
			confIdAreaFieldListMap.put(confId, areaFileIdList);
		}

		List<Long> areaFieldListSum = new ArrayList<>(16);
		// The lists are merged so that a single query can map every field id of every
		// configuration to its number.
		confIdAreaFieldListMap.forEach((confIdKey, areaFieldList) -> {
			areaFieldListSum.addAll(areaFieldList);
		});

		Map<Long, String> fieldNumMap = new HashMap<>(16);
		QFilter filter = new QFilter("id", QCP.in, areaFieldListSum);
		DynamicObject[] fieldArr =
				new AreaFieldEntityService().queryOriginalArray("id,number", new QFilter[]{filter});
		if(fieldArr != null){
			for(DynamicObject fieldDy : fieldArr){
				if(fieldDy != null){
					fieldNumMap.put(fieldDy.getLong("id"), fieldDy.getString("number"));
				}
			}
		}

		Map<Long, Map<String, Object>> confPermMap = new HashMap<>(16);

		if(dynamicPermissions != null){
			Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
					dynamicPermissions.getContentAreaEntriesMap();
			if(contentAreaEntriesMap != null){
				//根据所属节点取对应权限
				List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(defNodeId);
				if(contentAreaEntries != null){
					for(ContentAreaEntry areaEntry : contentAreaEntries){
						if(areaEntry == null){
							continue;
						}
						//自定义区域配置实例id
						Long areaPageInsId = areaEntry.getAreapageInsId();
						// A new map is created for each area entry, so entries never share field
						// flags.
						Map<String, Object> custPermMapNew = new HashMap<>(16);
						// Entries whose instance id is not in confIds are skipped; ids with no
						// entry are absent from the result.
						if(confIds.contains(areaPageInsId)){
							//区域是否显示
							Boolean areadisplayitem = areaEntry.getAreaDisplay() == null ? Boolean.FALSE
									: areaEntry.getAreaDisplay();
							if(!areadisplayitem){
								custPermMapNew.put("areadisplayitem", areadisplayitem);
								confPermMap.put(areaPageInsId, custPermMapNew);

								// When a matching area is hidden, the method returns at once, so
								// areas after it in the node's list are absent from the result.
								return confPermMap;
							}else{
								List<ContentFieldEntry> fieldEntries = areaEntry.getFieldEntries();
								if(fieldEntries != null){
									for(ContentFieldEntry fieldEntry : fieldEntries){
										if(fieldEntry == null){
											continue;
										}
										Boolean display = fieldEntry.getFieldDisplay();
										Boolean mustInput = fieldEntry.getFieldMustInput();
										Boolean fieldModify = fieldEntry.getFieldModify();
										//区域字段(实例)对应标准的number
										String areaFieldNumber = fieldNumMap.get(fieldEntry.getAreaFieldId());
										Map<String, Boolean> fieldMap = new HashMap<>(16);
										fieldMap.put("fielddisplayitem", display);
										fieldMap.put("fieldmustinputitem", mustInput);
										fieldMap.put("fieldmodifyitem", fieldModify);
										custPermMapNew.put(areaFieldNumber, fieldMap);
									}
								}
								// A later entry with the same instance id replaces this map.
								confPermMap.put(areaPageInsId, custPermMapNew);
							}
						}
					}
				}
			}
		}
		return confPermMap;
	}


	/**
	 * Returns one failure record per custom area that has a required field left empty; an empty
	 * list means every required field is filled or no field is required.
	 */
	public List<Map<String, Object>> checkCustomMustInput(Long taskId, DynamicObject billObj){

		List<Map<String, Object>> customValidateList = new ArrayList<>(16);
		List<Long> confIdList = new ArrayList<>(16);
		DynamicObjectCollection areaEntry = billObj.getDynamicObjectCollection("areaentry");
		Map<Long, Integer> confIdSeqMap = new HashMap<>(16);
		// The loop index i is the area's zero-based row position in areaentry, and it is later
		// reported as the row of the error.
		for(int i = 0; i < areaEntry.size(); i++){
			Long confId = areaEntry.get(i).getLong("areaconf");
			DynamicObject areaReg = areaEntry.get(i).getDynamicObject("areareg");
			long areaRegId = areaReg.getLong("id");
			//自定义类型
			if(areaRegId == 6){
				confIdList.add(confId);
				// If two rows share a configuration id, the later row's index is kept.
				confIdSeqMap.put(confId, i);
			}
		}

		DynamicObject[] customConfigs =
				new CustomConfigEntityService().loadDynamicObjectArray(confIdList.toArray(new Long[]{}));
		// Collectors.toMap throws IllegalStateException if two loaded configs share an id.
		Map<Long, DynamicObject> idConfDyMap = Arrays.stream(customConfigs).collect(
				Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

		//查询自定义区域的权限
		Map<Long, Map<String, Object>> confPermMapMap = queryCustomAreaPermByTaskIdAndConfIds(taskId, confIdList);

		//获取必录区域、字段(区域实例,以及该实例的必录字段);这里的必录字段已经和权限过滤
		Map<Long, List<String>> areaInsIdFieldMustIn = getAreaInsIdFieldMustIn(areaEntry, confPermMapMap);

		List<Long> hasEmptyAreaList = new ArrayList<>(16);//有必填项没填的区域

		//区域实例,以及区域实例配置id
		Map<Long, Long> areaInsConfIdMap =
				areaEntry.stream().collect(Collectors.toMap(dy -> dy.getLong("areains"), dy -> dy.getLong("areaconf")));

		//必填的区域实例id
		Set<Long> areaInsIds = areaInsIdFieldMustIn.keySet();
		// When no instance has a required field, no area instances are loaded.
		if(areaInsIds.size() == 0){//无字段必填
			return customValidateList;
		}
		DynamicObject[] objCustomAreaArr =
				new ObjCustomAreaEntityService().loadDynamicObjectArray(areaInsIds.toArray(new Long[]{}));

		for(DynamicObject objCustomAreaDy : objCustomAreaArr){
			//必填的字段
			List<String> fieldList = areaInsIdFieldMustIn.get(objCustomAreaDy.getLong("id"));
			for(String field : fieldList){
				// A standard field fails when its string value is empty according to
				// HRStringUtils.isEmpty.
				if(Arrays.asList(CUSTOM_AREA_FIELDS).contains(field)
						&& HRStringUtils.isEmpty(objCustomAreaDy.getString(field))){
					hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
					//已经知道该实例属于名单,跳出该实例的字段
					break;
				}
				// An attachment field fails when its collection is null or has no rows.
				if(Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS).contains(field)){//附件
					DynamicObjectCollection attachColl = objCustomAreaDy.getDynamicObjectCollection(field);
					if(attachColl == null || attachColl.size() == 0){
						hasEmptyAreaList.add(areaInsConfIdMap.get(objCustomAreaDy.getLong("id")));
						//已经知道该实例属于名单,跳出该实例的字段
						break;
					}
				}
			}
		}

		// An area is reported once for each instance that failed, so two failing instances with
		// the same configuration produce two records.
		for(Long confIdEmp : hasEmptyAreaList){
			Map<String, Object> validateInfo = new HashMap<>(16);
			DynamicObject confDy = idConfDyMap.get(confIdEmp);
			String areaName = confDy.getString("areacustname");
			String msg = ResManager.loadKDString("区域“{0}”中有必填项没有填写，不能提交。",
					"ActEvalObjDetailDomainService_14", "opmc-epa-business", areaName);
			validateInfo.put("areaname", areaName);
			validateInfo.put("success", false);
			// seq is the zero-based row recorded earlier for this configuration.
			validateInfo.put("seq", confIdSeqMap.get(confIdEmp));
			List<Map<String, Object>> errorInfoList = new ArrayList<>();
			Map<String, Object> errInfoMap = new HashMap<>();
			// The same row index fills the entity, row and sub-row positions, since each custom
			// area occupies one areaentry row.
			errInfoMap.put("dataEntityIndex", confIdSeqMap.get(confIdEmp));
			errInfoMap.put("rowIndex", confIdSeqMap.get(confIdEmp));
			errInfoMap.put("subRowIndex", confIdSeqMap.get(confIdEmp));
			errInfoMap.put("message", msg);
			// Failures are reported at the Warning level, both as level and as errorLevel.
			errInfoMap.put("level", "Warning");
			errInfoMap.put("errorLevel", "Warning");
			errorInfoList.add(errInfoMap);
			validateInfo.put("errorInfo", errorInfoList);
			customValidateList.add(validateInfo);
		}
		return customValidateList;
	}

}
