/*
 * Supports the detail view of an evaluation object in a flow-driven assessment. It reads
 * confidentiality settings for the nodes of a batch of tasks, and it finds the score and comment
 * record that an earlier flow role passes on to the current one. It also merges add/sub area
 * records per task, and it looks up or deletes area entry records by task. Most methods build
 * QFilter conditions and delegate to entity services created per call. The only shared state is
 * the static map from area-entry type to indicator record service. The two write methods run in a
 * required transaction that is marked for rollback on any exception and is always closed.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubEvalRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAttachAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjCustomAreaInsEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenAreaRecordEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjProcessPermSettingEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjSumAreaRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

public class ActEvalObjDetailDomainService {

	private static final Log LOG = LogFactory.getLog(ActEvalObjDetailDomainService.class);

	/**
	 * Looked up by area-entry type in queryIndEvalRecordWithCoTask to pick which indicator record
	 * entity to query, so the type passed there must be a key of this map.
	 */
	private static final Map<AreaRegEnum, OpmcEntityService> IND_RECORD_ENTITY_MAP;

	/**
	 * 批量查询任务保密节点匹配的保密信息
	 * 
	 * @param taskIdList
	 *            taskIdList
	 * @return 返回key为flownodeId 即任务节点对应的流程模型定义节点ID，value为对应的保密信息map
	 */
	public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
		// This empty map is returned as-is when there are no tasks or none are found, so callers
		// never get null.
		Map<Long, Object> permCfgMap = new HashMap<>(16);
		if (taskIdList == null || taskIdList.isEmpty()) {
			return permCfgMap;
		}
		// 查询任务对应的视图对象
		DynamicObject[] taskObjs = queryTaskById(taskIdList);
		if (taskObjs == null || taskObjs.length <= 0) {
			return permCfgMap;
		}
		// 第一条任务对应的活动id
		Long activityId = taskObjs[0].getLong("activity");
		// 根据活动id查询活动
		DynamicObject activityObj = queryActivityById(activityId);
		// 动态保密id
		Long procPermId = activityObj.getLong("dynamicpermission.id");
		// 查询所有的flowDefNodeId
		Set<Long> nodeDefIdSet = Arrays.stream(taskObjs).map(
				obj -> obj.getLong("flowrunode.flownodedef.id"))
				.collect(Collectors.toSet());
		// Holds the distinct node definition ids, so each setting is fetched once; for example,
		// five tasks on two nodes give a two-element list.
		List<Long> nodeDefIdList = new ArrayList<>(nodeDefIdSet);

		// 根据nodeDefId查询对应的保密信息
		ObjProcessPermSettingEntityService objProcessPermSettingEntityService = new ObjProcessPermSettingEntityService();
		// The settings map, keyed by node definition id, replaces the empty map; its values are
		// cast below to Map<String,Object> and enriched in place.
		permCfgMap = objProcessPermSettingEntityService.queryBatchProcessPermSettingScope(procPermId, nodeDefIdList);

		//构建保密信息
		for (int i = 0; i < taskObjs.length; i++) {
			DynamicObject flowruTaskObj = taskObjs[i];
			Long flowNodeDefId = flowruTaskObj.getLong("flowrunode.flownodedef.id");
			// Tasks on the same node definition fetch the same map object, so for two such tasks
			// the runtime node, index, role and sort values left in it are those of the later task
			// in the array.
			Map<String,Object> permItemMap = (Map<String,Object>)permCfgMap.get(flowNodeDefId);
			if(permItemMap != null) {
				permItemMap.put("flowrunodeId", flowruTaskObj.getLong("flowrunode.id"));
				permItemMap.put("flowrunodeIndex", flowruTaskObj.getInt("flowrunode.index"));
				permItemMap.put("flowruroleId", flowruTaskObj.getLong("flowrurole.id"));
				permItemMap.put("turnoversort", flowruTaskObj.getInt("flowrurole.turnoversort"));
			}
		}

		return permCfgMap;
	}

	/**
	 * Performs the same settings lookup without resolving tasks: the caller supplies the
	 * permission id and node definition ids and gets the raw map, with no runtime node or role
	 * values added.
	 */
	public Map<Long, Object> queryNodeAnonymity(Long procPermId, List<Long> flowDefNodeList) {
		ObjProcessPermSettingEntityService objProcessPermSettingEntityService = new ObjProcessPermSettingEntityService();
		return objProcessPermSettingEntityService.queryBatchProcessPermSettingScope(procPermId, flowDefNodeList);
	}


	/**
	 * 依据当前任务，查询其上一角色排序最大的任务对应的评分和串评模式评语
	 * @param taskId 当前任务id
	 * @return 评分、串评聚合数据
	 */
	public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {

		//查询当前任务对应的流程业务角色id
		DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(taskId);
		// An unknown task id yields null instead of a record.
		if (taskObj == null) {
			return null;
		}
		long flowRuRoleId = taskObj.getLong("flowrurole.id");

		// 查询排序小于当前角色的流程角色
		DynamicObject[] roles = this.queryLessThanRoleSortRoles(flowRuRoleId);
		// When no role sorts lower than the current one, the method falls back to the roles of the
		// preceding node, keyed the same way (definition role id to runtime role id).
		if (roles == null || roles.length == 0) {
			//该任务所对应的角色之前的节点角色对应的最后任务
			Map<Long,Long> roleMap = queryPreNodeLastRoleMap(taskId);
			return queryLastTaskSumAreaEvalRecord(roleMap);
		}else {
			// Collects definition role id to runtime role id for every role sharing the sort value
			// of the first non-null role returned; for example, sorts [3,3,2] keep the two roles
			// with sort 3.
			Map<Long,Long> sortRoleMap = new HashMap<>(16);
			DynamicObject maxSortRole = null;
			for(DynamicObject role : roles) {
				if(role == null) {
					continue;
				}
				if(maxSortRole == null){
					maxSortRole = role;
				}
				int turnOverSort = role.getInt("turnoversort");
				int maxTurnOverSort = maxSortRole.getInt("turnoversort");
				if(maxTurnOverSort != turnOverSort) {
					continue;
				}
				sortRoleMap.put(role.getLong("flowdefrole.id"),role.getLong("id"));
			}
			return queryLastTaskSumAreaEvalRecord(sortRoleMap);
		}
	}

	/**
	 * Keeps only roles whose node role config carries the score (isgradenext) or the comment
	 * (isevaluatenext) to the next role. It then finds the last finished task among them and
	 * returns that task's summary record, with the part that is not carried marked.
	 */
	private DynamicObject queryLastTaskSumAreaEvalRecord(Map<Long,Long> sortRoleMap){
		Set<Long> defRoleIdSet = sortRoleMap.keySet();
		List<Long> scoreNextRoleIdList = new ArrayList<>(10);
		// 查询流程角色定义对应的节点角色配置
		Map<Long,NodeRoleConfigBo> roleConfigBoMap  = new FlowRunSupDomainService().queryNodeRoleConfigByTask(defRoleIdSet);
		Map<Long,Boolean> isCarryLevelMap = new HashMap<>(16);
		Map<Long,Boolean> isCarryEvaluMap = new HashMap<>(16);
		if(roleConfigBoMap != null) {
			// Entries without a config are skipped, so such roles never contribute a task.
			for(Iterator<Map.Entry<Long, NodeRoleConfigBo>> iterator = roleConfigBoMap.entrySet().iterator();iterator.hasNext();) {
				Map.Entry<Long, NodeRoleConfigBo>  next = iterator.next();
				if(next == null) {
					continue;
				}
				NodeRoleConfigBo roleConfigBo = next.getValue();
				if(roleConfigBo == null) {
					continue;
				}
				Long runRoleId = sortRoleMap.get(next.getKey());
				Boolean isgradenext = roleConfigBo.getIsgradenext();
				if(isgradenext!= null && isgradenext.booleanValue()) {
					isCarryLevelMap.put(runRoleId,true);
					scoreNextRoleIdList.add(runRoleId);
				}
				Boolean isevaluatenext = roleConfigBo.getIsevaluatenext();
				if(isevaluatenext!= null && isevaluatenext.booleanValue()) {
					isCarryEvaluMap.put(runRoleId,true);
					// A role that carries both score and comment is listed once.
					if(!scoreNextRoleIdList.contains(runRoleId)){
						scoreNextRoleIdList.add(runRoleId);
					}
				}
			}
		}

		//依据角色开启的串联项查询最后一级已完结任务id
		Long lastTaskIdOfFinish = queryLastTaskIdByRoleIds(scoreNextRoleIdList);
		if(lastTaskIdOfFinish != null) {
			DynamicObject dynamicObject = new ActEvalObjOverallApplicationService().querySumAreaEvalRecord(lastTaskIdOfFinish);
			if(dynamicObject != null) {
				//未开启串联的项设置成不需串联标记
				DynamicObject taskObj = new FlowRunSupDomainService().queryTaskByPk(lastTaskIdOfFinish);
				long flowRuRoleId = taskObj.getLong("flowrurole.id");
				// If the comment is carried but the score is not, "ole" is marked. If the comment
				// is not carried, "eval" is marked whatever the score flag says. If both are
				// carried, the record is left untouched. For example, a role with only isgradenext
				// gets "eval" set to $$NOTNEEDCARRY$$.
				if(isCarryEvaluMap.get(flowRuRoleId) != null && isCarryEvaluMap.get(flowRuRoleId).booleanValue()) {
					if(isCarryLevelMap.get(flowRuRoleId) == null || !isCarryLevelMap.get(flowRuRoleId).booleanValue()) {
						dynamicObject.set("ole", "$$NOTNEEDCARRY$$");
					}
				}else {
					dynamicObject.set("eval", "$$NOTNEEDCARRY$$");
				}
				return dynamicObject;
			}
		}
		return null;
	}

	/**
	 * 重置复核回退的标记
	 * @param taskIdList 当前任务id
	 */
	public boolean resetRollBackedMark(List<Long> taskIdList){
		// Delegates to the flow process service and returns its result unchanged.
		return new FlowRuProcDomainService().resetRollBackedMark(taskIdList);
	}

	/**
	 * 保存合并的子评价、子评分
	 */
	public void saveMergeAddSubAreaRecord(DynamicObject addSubAreaRecordObj){
		// A null record makes the method a no-op.
		if(addSubAreaRecordObj != null){
			DynamicObjectCollection addSubAreaObjColls = new DynamicObjectCollection();
			CloneUtils cloneUtils = new CloneUtils(false,true);
			Long areaInsId = addSubAreaRecordObj.getLong("area.id");
			DynamicObjectCollection evalRecords = addSubAreaRecordObj.getDynamicObjectCollection("entryentity");
			//获取对应的task集合
			Set<Long> taskIds = evalRecords.stream().map(obj -> obj.getLong("indflowrutask")).collect(Collectors.toSet());
			List<Long> taskIdList = taskIds.stream().collect(Collectors.toList());
			// Maps each task id to its runtime node, role and process, which are used to stamp
			// each cloned area record.
			Map<Long,Map<String,Object>> taskFlowMap = queryTaskMap(taskIdList);
			// One user id and one timestamp stamp every cloned record and entry, so the whole
			// merge carries identical audit values.
			Long userId = RequestContext.get().getCurrUserId();
			Date now = new Date();
			// The deletes and the save share this transaction. Any exception marks it for rollback
			// and the method returns without rethrowing, so the earlier merged rows remain if the
			// save fails.
			TXHandle txHandle = TX.required();
			ObjAddSubAreaRecordEntityService OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE = new ObjAddSubAreaRecordEntityService();
			ObjAddSubEvalRecordEntityService OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE = new ObjAddSubEvalRecordEntityService();
			try{
				//删除历史合并数据
				QFilter genAreaRecordFilter = new QFilter("flowrutask","in",taskIds);
				genAreaRecordFilter.and(new QFilter("area","=",areaInsId));
				OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genAreaRecordFilter});

				QFilter genEvalRecordFilter = new QFilter("flowrutask","in",taskIds);
				genEvalRecordFilter.and(new QFilter("area","=",areaInsId));
				OBJ_ADDSUB_EVAL_RECORD_ENTITY_SERVICE.deleteByFilter(new QFilter[]{genEvalRecordFilter});

				//依据taskId进行分组
				Map<Long,List<DynamicObject>> addSubEvalGroupRecords =  evalRecords.stream().collect(Collectors.groupingBy(obj -> obj.getLong("indflowrutask")));
				for(Map.Entry<Long,List<DynamicObject>> addSubEvalGroupRecord : addSubEvalGroupRecords.entrySet()){
					Long taskId = addSubEvalGroupRecord.getKey();
					List<DynamicObject> evalRecordList = addSubEvalGroupRecord.getValue();
					Map<String,Object> taskFlowObj = taskFlowMap.get(taskId);
					//子评分求和
					BigDecimal item_ssr = BigDecimal.ZERO;
					DynamicObjectCollection entrys = new DynamicObjectCollection();
					for(DynamicObject evalObj : evalRecordList){
						//指标数值
						item_ssr = item_ssr.add(evalObj.getBigDecimal("soe") == null ? BigDecimal.ZERO : evalObj.getBigDecimal("soe"));
						//clone一份 合并数据
						DynamicObject newEvalObj = (DynamicObject) cloneUtils.clone(evalObj);
						newEvalObj.set("indcreator",userId);
						newEvalObj.set("indcreatetime",now);
						newEvalObj.set("indmodifier",userId);
						newEvalObj.set("indmodifytime",now);

						entrys.add(newEvalObj);
					}
					//clone 子评价、子评分合并记录
					DynamicObject newAreaRecordObj = (DynamicObject) cloneUtils.clone(addSubAreaRecordObj);
					newAreaRecordObj.set("flowrutask",taskId);
					newAreaRecordObj.set("flowrunode",taskFlowObj.get("flowrunode"));
					newAreaRecordObj.set("flowrurole",taskFlowObj.get("flowrurole"));
					newAreaRecordObj.set("flowruproc",taskFlowObj.get("flowruproc"));
					newAreaRecordObj.set("ssr",item_ssr);
					newAreaRecordObj.set("ssrec",item_ssr);

					newAreaRecordObj.set("creator",userId);
					newAreaRecordObj.set("createtime",now);
					newAreaRecordObj.set("modifier",userId);
					newAreaRecordObj.set("modifytime",now);
					newAreaRecordObj.set("entryentity",entrys);

					addSubAreaObjColls.add(newAreaRecordObj);
				}
				// All merged records are saved in one call after the loop, so nothing is written
				// if any task fails earlier.
				OBJ_ADDSUB_AREA_RECORD_ENTITY_SERVICE.save(addSubAreaObjColls);
			}catch(Exception ex){
				txHandle.markRollback();
				return;
			}finally {
				txHandle.close();
			}
		}
	}

	/**
	 * 依据考核对象ID，查询已处理任务的标准区域录入记录，按修改时间倒序
	 * @param actEvalObjId 考核对象ID
	 * @return 标准区域录入记录，包含字段：记录ID、任务ID、任务状态、任务处理人、节点、角色
	 */
	public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId){
		// Using "in" with a single id acts as equality. Records from every flow of the object,
		// co-tasks included, are returned newest first.
		QFilter taskFilter = new QFilter("actevalobj","in",actEvalObjId);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
		return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
						new QFilter[]{taskFilter,taskStatus},"modifytime desc");
	}

	/**
	 * 依据考核对象ID及流程ID，查询已处理主任务的标准区域录入记录，按修改时间倒序
	 * @param actEvalObjId 考核对象ID
	 * @param flowRuProcId 当前所属的流程ID
	 * @return 标准区域录入记录，包含字段：记录ID、任务ID、任务状态、任务处理人、节点、角色
	 */
	public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long flowRuProcId){
		QFilter taskFilter = new QFilter("actevalobj","in",actEvalObjId);
		QFilter taskStatus = new QFilter("flowrutask.taskstatus","=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		QFilter flowRuProc = new QFilter("flowruproc","=",flowRuProcId);
		// Excludes co-tasks, keeping only main-task records of the given flow.
		QFilter mainTaskFilter = new QFilter("flowrutask.iscotask","=",false);
		ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
		return GEN_AREA_RECORD_ENTITY.query("id, flowrutask, flowrutask.taskstatus, flowrutask.handler, flowrunode, flowrurole",
				new QFilter[]{taskFilter, taskStatus, flowRuProc, mainTaskFilter},"modifytime desc");
	}

	/**
	 * Builds a key-to-record-id map for one area type; when two records produce the same key, the
	 * one queried later wins.
	 */
	private Map<String,Object> queryAreaRecordIdMap(OpmcEntityService entityService, Long taskId,String areaKey){
		QFilter taskFilter = new QFilter("flowrutask","=",taskId);
		//汇总区域只以区域编码作为key
		if(HRStringUtils.equals("SUM_AREA_", areaKey)){
			DynamicObject[] areaRecords = entityService.query("id",new QFilter[]{taskFilter});
			return Arrays.stream(areaRecords).collect(Collectors.toMap(
					areaRecord ->  areaKey,
					DataEntityBase::getPkValue, (v1, v2) -> v2));
		}else if(HRStringUtils.equals("CUSTOM_AREA_", areaKey)){
			//自定义区域需要区分 区域配置id
			DynamicObject[] areaRecords = entityService.query("id,areaconf",new QFilter[]{taskFilter});
			// For example, areaconf 88 gives the key "CUSTOM_AREA_88".
			return Arrays.stream(areaRecords).collect(Collectors.toMap(
					areaRecord ->  areaKey + areaRecord.getLong("areaconf"),
					DataEntityBase::getPkValue, (v1, v2) -> v2));
		}else{
			//其他区域通过区域编码 + area.id作为key
			DynamicObject[] areaRecords = entityService.query("id, area",new QFilter[]{taskFilter});
			// For example, area id 101 under "GEN_AREA_" gives the key "GEN_AREA_101".
			return Arrays.stream(areaRecords).collect(Collectors.toMap(
					areaRecord ->  areaKey + areaRecord.getLong("area.id"),
					DataEntityBase::getPkValue, (v1, v2) -> v2));
		}
	}

	/**
	 * 依据TaskId查询各区域录入数据的id，并以Map集合返回
	 * @param taskId    当前任务id
	 * @return  查询到的数据，taskId为空时返回空Map
	 */
	public Map<String,Object> queryAreaEvalRecordId(Long taskId){
		if(taskId == null){
			return new HashMap<>(0);
		}
		// Each area type has its own key prefix, so the merged map holds entries from all five
		// record types without overwriting across types.
		Map<String,Object> areaRecordMap = new HashMap<>(16);
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjGenAreaRecordEntityService(), taskId, "GEN_AREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjAddSubAreaRecordEntityService(), taskId, "ADD_SUBAREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjAttachAreaRecordEntityService(), taskId, "ATTACH_AREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjSumAreaRecordEntityService(), taskId, "SUM_AREA_"));
		areaRecordMap.putAll(queryAreaRecordIdMap(new ObjCustomAreaInsEntityService(), taskId, "CUSTOM_AREA_"));
		return areaRecordMap;
	}

	/**
	 * 依据taskId,查询任务
	 * @param taskId 任务id
	 * @return DynamicObject
	 */
	public DynamicObject queryTaskById(Long taskId){
		// Only the id, modifier, process, node, role and handler fields are loaded.
		QFilter taskFilter = new QFilter("id","=",taskId);
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		return FLOW_RU_TASK_ENTITY_SERVICE.queryOne("id,modifier,flowruproc,flowrunode,flowrurole,handler",new QFilter[]{taskFilter});
	}

	/**
	 * 查询当前流程中其他角色已处理主任务及当前任务的指标评价记录（依据指标分组）
	 * @param indicatorIds  指标id
	 * @param areaReg       区域录入类型
	 * @param taskId        任务id
	 * @return Map          key为指标id，value为指标评价结果
	 */
	public Map<Long, List<DynamicObject>> queryIndEvalRecordWithCoTask
	(List<Long> indicatorIds, AreaRegEnum areaReg, long taskId) {
		FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = new FlowRuTaskEntityService();
		// The task's role and process scope the filter below.
		DynamicObject taskObj = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByPk(taskId);
		long flowRuRoleId = taskObj.getLong("flowrurole.id");
		long flowRuProcId = taskObj.getLong("flowruproc.id");
		OpmcEntityService indRecordEntity = IND_RECORD_ENTITY_MAP.get(areaReg);
		//查询指标
		QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
		//查询已处理
		QFilter taskFilter = new QFilter(
				"flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
		//查询其他角色的评价
		QFilter coTaskFilter = new QFilter("flowrutask.flowrurole.id", "!=", flowRuRoleId)
				.and(new QFilter("flowrutask.iscotask", "=", false))
				.and(new QFilter("flowruproc", "=", flowRuProcId));
		//或当前任务本身的评价
		coTaskFilter.or(new QFilter("flowrutask.flowrurole.id", "=", flowRuRoleId)
				.and(new QFilter("flowrutask.id", "=", taskId)));
		taskFilter.and(coTaskFilter);
		DynamicObject[] indRecordDys = indRecordEntity.query(
				"id,indicator,flowrutask.id,flowrunode,flowrunode.iscrossnode, flowrurole,evaldesc,soe,modifier,modifier.name,modifier.picturefield,modifytime,realfinishdate",
				new QFilter[]{taskFilter, indicatorFilter}, "modifytime desc");
		// groupingBy keeps encounter order, so each indicator's list stays newest first.
		return Arrays.stream(indRecordDys).collect(
				Collectors.groupingBy(indRecord -> indRecord.getLong("indicator"), Collectors.toList()));
	}


	/**
	 * 删除宿主任务在各区域的评价评分记录，失败时回滚
	 * @param hostTaskIds 宿主任务id
	 */
	public void rollBackHostTaskRecord(List<Long> hostTaskIds){
		// The deletes across all five area record types share this transaction. On an exception it
		// is logged and marked for rollback, so either all deletions take effect or none, and
		// callers get no exception.
		TXHandle txHandle = TX.required();
		//按任务过滤
		QFilter taskFilter = new QFilter("flowrutask", "in", hostTaskIds);
		try{
			//删除该任务做的评价评分记录
			ObjGenAreaRecordEntityService GEN_AREA_RECORD_ENTITY = new ObjGenAreaRecordEntityService();
			GEN_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjAddSubAreaRecordEntityService ADD_SUBAREA_RECORD_ENTITY = new ObjAddSubAreaRecordEntityService();
			ADD_SUBAREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjAttachAreaRecordEntityService ATTACH_AREA_RECORD_ENTITY = new ObjAttachAreaRecordEntityService();
			ATTACH_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjCustomAreaInsEntityService CUSTOM_AREA_RECORD_ENTITY = new ObjCustomAreaInsEntityService();
			CUSTOM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{taskFilter});
			ObjSumAreaRecordEntityService SUM_AREA_RECORD_ENTITY = new ObjSumAreaRecordEntityService();
			// The summary record entity is filtered on "flowrutask.id", unlike the other four,
			// which use "flowrutask".
			SUM_AREA_RECORD_ENTITY.deleteByFilter(new QFilter[]{new QFilter("flowrutask.id","in",hostTaskIds)});
		}catch (Exception ex){
			LOG.error("error ", ex);
			txHandle.markRollback();
		}finally {
			txHandle.close();
		}
	}

}
