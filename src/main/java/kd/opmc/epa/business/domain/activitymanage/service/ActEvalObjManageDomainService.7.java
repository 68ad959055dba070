/*
 * Builds lookup maps and export rows for the evaluation objects of an assessment activity by
 * joining queries on evaluation objects, flow roles, cross-score indicators, flows and performance
 * files. Two methods invert role or cross-score records into maps from a handler's name or number
 * to the ids that handler covers, so a single search text can match either field. Two filter
 * methods find the flow instances of matching objects and pass them, with a node sequence, to the
 * flow role service. The two export methods start from the same to-be-evaluated objects and build
 * one row per role, or one row per indicator and cross-score node. No state is kept between calls.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 评估对象管理服务
 */
public class ActEvalObjManageDomainService {

	/**
	 * 通过roleIds查找角色处理人
	 * 先组装roleId和姓名Or工号集合map，roleId对应一堆姓名或工号
	 * 再转换为姓名工号和roleId集合map并返回，姓名或工号对应多个roleId
	 */
	public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> roleIds) {
		// Handlers are fetched in one batch for all roles and then looked up per role, instead of
		// issuing one query per role.
		Map<Long, List<DynamicObject>> handlerMap = new FlowHandlerDomainService().queryHandlerByRuleIds(roleIds);
		Map<Long, Set<String>> roleNameOrNumSetMap = new HashMap<>(16);
		for(Long roleId : roleIds){
			List<DynamicObject> handlerList = handlerMap.get(roleId);
			// A role with no handler, or whose handlers have neither a name nor a number, still
			// gets an entry holding only the empty string. Every requested role id therefore
			// reaches the inverted map and is grouped under the empty-string key.
			if(ObjectUtils.isEmpty(handlerList)){
				roleNameOrNumSetMap.put(roleId,getEmptyStrSet());
				continue;
			}
			Set<String> nameOrNumSet = new HashSet<>(16);
			for(DynamicObject handler : handlerList){
				if(handler == null){
					continue;
				}
				// Name and number go into the same set, so a person matched by either value points
				// back to the same roles.
				String personName = handler.getString("name");
				String personNumber = handler.getString("number");
				if(HRStringUtils.isNotEmpty(personName)){
					nameOrNumSet.add(personName);
				}
				if(HRStringUtils.isNotEmpty(personNumber)){
					nameOrNumSet.add(personNumber);
				}
			}
			//如果为空
			if(nameOrNumSet.size() == 0){
				roleNameOrNumSetMap.put(roleId,getEmptyStrSet());
				continue;
			}
			roleNameOrNumSetMap.put(roleId,nameOrNumSet);
		}

		//转换为人员和roleIds的对应集合map
		Map<String, Set<Long>> nameOrNumRoleSetMap = new HashMap<>(16);
		// Inverts role to names into name to roles. For example, role 1 with handlers {A, N1} and
		// role 2 with handler {N1} become {A: [1], N1: [1, 2]}.
		roleNameOrNumSetMap.forEach((roleId,personInfoSet) -> {
			personInfoSet.forEach(personNameOrNum -> {
				// The first role seen for a name or number creates its set, and later roles are
				// added to that existing set.
				Set roleSet = nameOrNumRoleSetMap.get(personNameOrNum);
				if(roleSet != null){//map中已有此名工号，加入id
					roleSet.add(roleId);
				}else {//无此名工号，新建集合
					Set<Long> acrossIdSetNew = new HashSet<>(16);
					acrossIdSetNew.add(roleId);
					nameOrNumRoleSetMap.put(personNameOrNum,acrossIdSetNew);
				}
			});
		});

		return nameOrNumRoleSetMap;

	}
	/**
	 * Returns a new mutable set each call, so adding to one role's placeholder set never changes
	 * another role's set.
	 */
	private Set<String> getEmptyStrSet(){
		Set<String> emptyStrSet = new HashSet<>(1);
		emptyStrSet.add("");
		return emptyStrSet;
	}

	/**
	 * 按默认过滤条件查询评估对象的流程实例，返回节点角色
	 *
	 * @return java.util.List<java.lang.Long>
	 */
	public List<Long> queryByListDefaultFilter(Long activityId, Object seq, Long flowId, String lastNodeStatus, Long lastNodeId, int lastIndex) {
		// All five conditions must hold at once: the objects must be in this activity and flow and
		// sit at exactly the given node, node status and node index.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("evalflow", "=", flowId)
				.and("nodestatus", "=", lastNodeStatus)
				.and("assessnode", "=", lastNodeId)
				.and("nodeindex", "=", lastIndex);
		DynamicObject[] objDys =
				new ActivityEvaluationObjectEntityService().queryOriginalArray("id,evalflowins.id", new QFilter[]{filter});
		// Only the flow instance id is kept, because the role lookup works on flow instances and
		// not on evaluation objects.
		List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("evalflowins.id")).collect(Collectors.toList());
		return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq,objIds);
	}

	/**
	 * 按默认过滤条件查询已参与评估对象的制定流程实例，返回节点角色
	 *
	 * @return java.util.List<java.lang.Long>
	 */
	public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
		// flowId is converted to a string and parsed back to a long, which gives the same value.
		// Only objects whose assess status is JOINED are selected.
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("formulateflow", "=", Long.parseLong(flowId.toString()))
				.and("assessstaus","=",AssessStausEnum.JOINED.getStatus());
		DynamicObject[] objDys =
				new ActivityEvaluationObjectEntityService().queryOriginalArray("id,formulateflowins.id", new QFilter[]{filter});
		List<Long> objIds = Arrays.stream(objDys).map(evalObjDy -> evalObjDy.getLong("formulateflowins.id")).collect(Collectors.toList());
		return new FlowRuRoleEntityService().queryByRuNodeIndexAndRuProc(seq,objIds);
	}

	/**
	 * 1、找到中间层数据交叉评分指标实体的所有指标id与交叉评分id
	 * 2、通过交叉评分指标id，跨角色设置，找到这个指标所有交叉的人
	 * 3、封装成人员Name/人员Number和交叉ids的map
	 *
	 */
	public Map<String, Set<Long>> getAcrossIds(QFilter qFilter, Long nodeDefId) {
		Map<Long, Set<String>> indicatorPersonInfoSetMap = new HashMap<>(16);
		//1、找到中间层数据交叉评分指标实体的所有交叉id与指标ids
		ObjCrossIndicatorEntityService ACTIVITY_EMPOSRELOBJ_SERVICE = new ObjCrossIndicatorEntityService();
		// Each cross-score record links one cross id to one indicator. idMap keys are cross ids,
		// so two records with the same id would make toMap throw IllegalStateException. Several
		// cross ids may share one indicator.
		DynamicObject[] crossData = ACTIVITY_EMPOSRELOBJ_SERVICE.queryByFilter(qFilter);
		Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("indicator")));
		//2、通过指标id，跨角色设置，找到这个指标所有交叉的人
		Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId,new ArrayList<>(idMap.values()));
		//3、封装成指标id和人员Name或号码的Set map
		for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
			List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
			// Indicators with no cross role settings get no entry, so their cross ids are handled
			// later as having nobody assigned.
			if(ObjectUtils.isEmpty(crossRoleSets)){
				//无此指标人员信息 跳出
				continue;
			}
			// Cross role settings are grouped by turnoversort and walked in ascending order. All
			// handlers land in one set, so the order has no effect on the result.
			Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
			List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());

			Set<String> personNameOrNumberSet = new HashSet<>(16);
			for (Integer sort : keyList) {
				List<DynamicObject> list = turnMap.get(sort);
				for (DynamicObject dy : list) {
					DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
					for (DynamicObject obj : cols) {
						// handlerid is read for its name and number. Each non-empty value becomes
						// a separate key for later matching.
						String personName = obj.getDynamicObject("handlerid").getString("name");
						String personNumber = obj.getDynamicObject("handlerid").getString("number");
						if(HRStringUtils.isNotEmpty(personName)){
							personNameOrNumberSet.add(personName);
						}
						if(HRStringUtils.isNotEmpty(personNumber)){
							personNameOrNumberSet.add(personNumber);
						}
					}
				}
			}
			indicatorPersonInfoSetMap.put(set.getKey(), personNameOrNumberSet);
		}

		//通过交叉id和indIds找到所有 交叉id和人员姓名或工号
		Map<Long, Set<String>> crossIdPersonInfoSetMap = new HashMap<>(16);
		for (Map.Entry<Long, Long> set : idMap.entrySet()) {
			long crossId = set.getKey();
			long indicatorId = set.getValue();
			Set personNameOrNumInInSet = indicatorPersonInfoSetMap.get(indicatorId);
			// A cross id whose indicator has no entry, or has an empty person set, is given the
			// empty-string placeholder, just as roles without handlers are.
			if(personNameOrNumInInSet == null || personNameOrNumInInSet.size() == 0){ //没人交叉
				crossIdPersonInfoSetMap.put(crossId,getEmptyStrSet());
				continue;
			}
			crossIdPersonInfoSetMap.put(crossId,personNameOrNumInInSet);
		}
		Map<String, Set<Long>> personNameOrNumAcrossIdsMap = new HashMap<>(16);
		//转换为人员和交叉ids的对应集合map
		crossIdPersonInfoSetMap.forEach((acrossId,personInfoSet) -> {
			personInfoSet.forEach(personNameOrNum -> {
				Set acrossIdSet = personNameOrNumAcrossIdsMap.get(personNameOrNum);
				if(acrossIdSet != null){//map中已有此名工号，加入id
					acrossIdSet.add(acrossId);
				}else {//无此名工号，新建集合
					Set<Long> acrossIdSetNew = new HashSet<>(16);
					acrossIdSetNew.add(acrossId);
					personNameOrNumAcrossIdsMap.put(personNameOrNum, acrossIdSetNew);
				}
			});
		});
		return personNameOrNumAcrossIdsMap;

	}

	/**
	 * 获取导出数据
	 *
	 * @return java.util.List<kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO>
	 */
	public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
		List<EvaluatorListDataBO> evaluatorListDataBOs = new ArrayList<>(10);

		//获取所有待评估对象
		DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);

		//转map,流程实例id和评估对象实体做key-value值。
		Map<Object, DynamicObject> evalFlowInstIdMap = Arrays.stream(objs)
				//过滤掉流程实例null
				.filter(obj -> obj.getLong("evalflowins.id") != 0L)
				.collect(Collectors.toMap(obj -> obj.getLong("evalflowins.id"), Function.identity()));

		//查询流程实例下的节点角色
		QFilter filter = new QFilter("activity", "=", activityId)
				.and("flowruproc", "in", evalFlowInstIdMap.keySet())
				//过滤掉跨角色
				.and("iscrossrole", "!=", Boolean.TRUE);

		//需要返回的字段，与实体字段一致区分大小写
		String selectPro = "flowruproc, flowrunode, issethandler,turnoversort";
		// Only the listed fields plus the id are loaded. The reads of flowruproc.name,
		// flowrunode.name and name further down depend on what this query returns.
		DynamicObject[] roleArr = new FlowRuRoleEntityService().query(selectPro, new QFilter[]{filter});

		//获取流程节点角色的处理人
		List<Long> roleIds = Arrays.stream(roleArr).map(role -> role.getLong("id")).collect(Collectors.toList());
		ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
		// Handlers for all roles are loaded in one call and matched to each row by role id.
		Map<Long, List<DynamicObject>> roleHandlerMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryHandlerByRoleIds(roleIds);

		for (DynamicObject role : roleArr) {
			EvaluatorListDataBO dataBO = new EvaluatorListDataBO();
			// Every role came from a flow instance that is a key of evalFlowInstIdMap, so this
			// lookup finds the object the role belongs to.
			DynamicObject evalObj = evalFlowInstIdMap.get(role.getLong("flowruproc.id"));
			String personName = evalObj.getString("person.name");
			//绩效档案编号
			dataBO.setPerfFileNumber(evalObj.getString("perffile.number"));
			dataBO.setName(personName);
			dataBO.setNumber(evalObj.getString("person.number"));

			//流程名称去掉人员姓名
			String processName = role.getString("flowruproc.name").replace(personName, "");
			dataBO.setProcessName(processName);
			dataBO.setNodeName(role.getString("flowrunode.name"));

			if (!ObjectUtils.isEmpty(roleHandlerMap)) {
				List<DynamicObject> roleHandleList = roleHandlerMap.get(role.getLong("id"));
				if (!ObjectUtils.isEmpty(roleHandleList)) {
					// Handlers are joined as name(number) separated by commas, for example
					// "A(N1),B(N2)". A role with no handlers leaves the handle field unset.
					String handler = roleHandleList.stream()
							.filter(Objects::nonNull)
							.map(roleHandler -> roleHandler.getString("name") + "(" + roleHandler.getString("number") + ")")
							.collect(Collectors.joining(","));
					dataBO.setHandle(handler);
				}
			}

			dataBO.setTurnoversort(role.getInt("turnoversort"));

			// The yes/no text is loaded through ResManager, so the export shows the localized
			// label and not a raw boolean.
			dataBO.setIsSetHandler(role.getBoolean("issethandler") ? ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business",new Object[0]) : ResManager.loadKDString("否","ActEvalObjManageDomainService_4", "opmc-epa-business",new Object[0]));
			dataBO.setRole(role.getString("name"));
			dataBO.setJob(evalObj.getString("empposrel.position.name"));
			dataBO.setAdminorg(evalObj.getString("affiliateadminorg.name"));
			dataBO.setBelongCom(evalObj.getString("empposrel.company.name"));
			evaluatorListDataBOs.add(dataBO);
		}
		return evaluatorListDataBOs;
	}

	/**
	 * Builds export rows for cross-score evaluators: one row for each cross-score indicator of an
	 * object and for each cross-score node in that object's evaluation flow.
	 */
	public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
		List<AcrossEvaluatorListDataBO> acrossEvaluatorListDataBOS = new ArrayList<>(10);

		//获取所有待评估岗位评估对象
		DynamicObject[] objs = queryToBeEvalObjs(activityId, nodeIndex);

		//获取指定评估对象所赋予的指标
		List<Long> objIds = Arrays.stream(objs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
		String selectField = "actevalobj.perffile.name, person.number,actevalobj.affiliateadminorg.name,indctrname,"+
				"actevalobj.perffile.number,actevalobj.perffile.position,actevalobj.perffile.company.name,actevalobj.modifytime,actevalobj.evalflow";
		//查询评估对象的交叉评分指标
		DynamicObject[] actevalobjinds = new ObjCrossIndicatorEntityService().queryIndicatorFieldByObjIds(selectField, objIds);
		// Without any cross-score indicators there is nothing to export, so an empty list is
		// returned before any flow or node queries run.
		if(null == actevalobjinds || 0 == actevalobjinds.length){
			return acrossEvaluatorListDataBOS;
		}
		//flowIdIndMap：流程和指标一对多
		Map<Long, List<DynamicObject>> flowEvalIndMap = Arrays.stream(actevalobjinds).collect(Collectors.groupingBy(obj -> obj.getLong("actevalobj.evalflow.id")));
		Map<Long, Long> inIdPerfFileIdMap = Arrays.stream(actevalobjinds).collect(Collectors.toMap(itemL -> itemL.getLong("id"), itemB -> itemB.getLong("actevalobj.perffile.id")));

		//绩效档案实体可获取职位、公司信息
		List<Long> perfFileIdList = new ArrayList<>(inIdPerfFileIdMap.values());
		DynamicObject[] perffileListByIds = new PerffileEntityService().getPerffileListByIds("position.name,company.name", perfFileIdList);
		// Indicator id maps to its performance file, which supplies the position and company names
		// written into each row.
		Map<Long, DynamicObject> idPerfFileMap = Arrays.stream(perffileListByIds).collect(Collectors.toMap(itemL -> itemL.getLong("id"), Function.identity()));
		Map<Long,DynamicObject> inIdPerfFileDyMap = new HashMap<>(16);//inId对应绩效档案实体
		inIdPerfFileIdMap.forEach((inId,perfFileId) -> {
			inIdPerfFileDyMap.put(inId,idPerfFileMap.get(perfFileId));
		});

		ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
		// The keys are the distinct evaluation flow ids of the objects. Only the key set is used
		// to load the flows.
		Map<Object, Long> flowsCount = Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("evalflow").getPkValue(), Collectors.counting()));
		DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowsCount.keySet());
		List<Long> flowIdList = Arrays.stream(flows).map(flow -> flow.getLong("id")).collect(Collectors.toList());

		DynamicObject perfWorkFlow = new AssessActivityDomainService().queryPerfWorkFlow(activityId);
		DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
		// The activity's flow entries give each flow id its default flag, which is copied onto the
		// loaded flows as isdefault. Flows not listed keep their current value.
		Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"), itemB -> itemB.getBoolean("isdefaultflow")));
		//拼装是否默认流程属性
		Arrays.stream(flows).forEach(item -> {
			if(temMap.containsKey(item.getLong("id"))){
				item.set("isdefault",temMap.get(item.getLong("id")));
			}
		});

		//流程pkId对应流程名称
		Map<Long,String> flowNameMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> flow.getString("name")));

		//流程pkId对应流程实例获取跨角色设置为true的节点id
		Map<Long,List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
			// The definition process is read from the first entryentity row, so every flow needs
			// at least one row here. Only nodes marked crossscore are kept.
			Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
			DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
			return flowProc.getDynamicObjectCollection("nodeentry").stream().filter(dy -> dy.getBoolean("crossscore"))
					.map(dy -> dy.getLong("id")).collect(Collectors.toList());
		}));
		//所有跨角色节点ids
		List<Long> nodeIdList = new ArrayList<>(10);
		for(Long flowId : flowIdList){
			List<Long> nodeIdList1 = flowNodeMap.get(flowId);
			nodeIdList.addAll(nodeIdList1);
		}
		Map<Long,Long> NodeFlowMap = new HashMap<>(16);
		//节点id对应指标id对应评估人
		Map<Long,Map<Long,String>> nodeIndEvaluatorMap = new HashMap<>(16);

		// For each flow and each of its cross-score nodes, evaluators are resolved for all of the
		// flow's indicator ids. NodeFlowMap records which flow each node belongs to, and rows
		// later use it to get the flow name.
		flowNodeMap.forEach((flowId, defNodeIdList) -> {
			for(Long defNodeId : defNodeIdList) {
				List<DynamicObject> indsInFlow = flowEvalIndMap.get(flowId);
				if(CollectionUtils.isEmpty(indsInFlow)){
					continue;
				}
				// inIds holds the ids of the indicator records. These are the same ids later used
				// as keys in evaluatorMap.
				Object[] inIds = indsInFlow.stream().map(obj -> obj.get("id")).collect(Collectors.toList()).toArray();
				Map<Long, String> evaluatorMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatorMap(defNodeId, inIds);
				nodeIndEvaluatorMap.put(defNodeId, evaluatorMap);
				NodeFlowMap.put(defNodeId,flowId);
			}
		});

		//节点pkId获取流程节点
		DynamicObject[] flowDefNodes = new FlowDefNodeEntityService().getFlowDefNode(nodeIdList);
		//节点id对应节点名称
		Map<Long, String> nodeIdNameMap = Arrays.stream(flowDefNodes).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("nodename")));

		//组装为导出数据
		for(Long flowId : flowIdList){
			List<DynamicObject> evalObjInd = flowEvalIndMap.get(flowId);
			if(CollectionUtils.isEmpty(evalObjInd)){
				continue;
			}
			List<Long> tNodeIdList = flowNodeMap.get(flowId);
			for(DynamicObject indy : evalObjInd){
				for(Long tNodeId : tNodeIdList){
					Map<Long, String> evaluatorMap = nodeIndEvaluatorMap.get(tNodeId);
					// A node has no map only when its flow had no indicators, and those flows were
					// already skipped. Indicators with no evaluator still produce a row, with an
					// empty evaluator name.
					if(evaluatorMap != null){
						String evalName = evaluatorMap.get(indy.getLong("id"));
						AcrossEvaluatorListDataBO acrossEvaluatorListDataBO = new AcrossEvaluatorListDataBO();
						acrossEvaluatorListDataBO.setFileNo(indy.getString("actevalobj.perffile.number"));
						acrossEvaluatorListDataBO.setName(indy.getString("actevalobj.perffile.name"));
						acrossEvaluatorListDataBO.setPersonNumber(indy.getString("person.number"));
						acrossEvaluatorListDataBO.setAdminOrgName(indy.getString("actevalobj.affiliateadminorg.name"));
						acrossEvaluatorListDataBO.setIndName(indy.getString("indctrname"));

						String flowName = flowNameMap.get(NodeFlowMap.get(tNodeId));
						acrossEvaluatorListDataBO.setFlowName(flowName);
						acrossEvaluatorListDataBO.setDefNodeName(nodeIdNameMap.get(tNodeId));
						acrossEvaluatorListDataBO.setEvalName(evalName);

						String yes = ResManager.loadKDString("是", "ActEvalObjManageDomainService_3", "opmc-epa-business",new Object[0]);
						String no = ResManager.loadKDString("否","ActEvalObjManageDomainService_4", "opmc-epa-business",new Object[0]);
						// The set-handler column shows yes only when the evaluator name is not
						// blank.
						acrossEvaluatorListDataBO.setIsSetHandler(StringUtils.isNotBlank(evalName) ? yes : no);
						// Position and company come from the performance file loaded for this
						// indicator's object, matched through the indicator id.
						acrossEvaluatorListDataBO.setJob(inIdPerfFileDyMap.get(indy.getLong("id")).getString("position.name"));
						acrossEvaluatorListDataBO.setBelongCom(inIdPerfFileDyMap.get(indy.getLong("id")).getString("company.name"));
						acrossEvaluatorListDataBOS.add(acrossEvaluatorListDataBO);
					}
				}
			}
		}

		return acrossEvaluatorListDataBOS;
	}


}
