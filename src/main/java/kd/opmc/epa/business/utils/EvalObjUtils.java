/*
 * Static helpers for evaluation objects in performance activities. They build FlowRuProcBo
 * workflow descriptors from an evaluation object plus its scheme, execute scheme and handler
 * setting mode, and pre-create running process instances in batch. They also write activity record
 * rows and run a handler check before a process starts, gathering the failures into a result map.
 * preCreateProcessInstance wraps preCreateProcessInstanceNoTx in a transaction, and that method
 * resolves the activity's scheme and workflows once, then builds one descriptor per object.
 * startCheckTask feeds buiderFailResult and setErrorInfo, and buiderResult packs the counts into
 * the result. The remaining methods are independent lookups for permission, form score system and
 * level display flags.
 */
package kd.opmc.epa.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.outservice.IEvalLevelAndScoreService;
import kd.opmc.epa.business.domain.outservice.impl.EvalLevelAndScoreServiceImpl;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.external.epa.IEPAPerfWorkflowService;
import kd.opmc.pbs.business.external.epa.impl.EPAPerfWorkflowServiceImpl;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Holds static methods only; no instance state is kept, so the only shared state is the logger.
 */
public class EvalObjUtils {

	/**
	 * Private so the class cannot be instantiated.
	 */
	private EvalObjUtils() {
		super();
	}

	/**
	 * Used for error logging in the batch pre-create path and for progress lines in the record
	 * methods.
	 */
	private static final Log log = LogFactory.getLog(EvalObjUtils.class);

	/**
	 * 构建
	 *
	 * @param evaluationObj 评估单对象
	 * @param schemeDy  方案
	 * @param perfWorkflowDynColl  绩效流程
	 * @param flowVid 流程模型id
	 * @return kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo
	 */
	public static FlowRuProcBo buildEvaluationProcBo(final DynamicObject evaluationObj, final DynamicObject schemeDy, DynamicObject[] perfWorkflowDynColl, final Long flowVid, final String workflowType) {
		// The caller supplies the scheme and the workflow array, so this overload does no lookups
		// of its own; preCreateProcessInstanceNoTx reuses one scheme and one workflow set for a
		// whole batch.
		DynamicObject person = evaluationObj.getDynamicObject("person");
		Integer assessYear = evaluationObj.getInt("assessyear");
		String assessPeriod = evaluationObj.getString("assessperiod");
		long actEvalObjId = evaluationObj.getLong("id");
		// 方案 -> 绩效组织
		long perfOrgId = schemeDy.getLong("createorg.id");
		// 方案 -> 管理组织
		long adminOrgId = schemeDy.getLong("adminorg.id");
		long activityId = evaluationObj.getLong("activity.id");
		long empPosRelId = evaluationObj.getLong("empposrel.id");
		// A workflowType of "1" asks for handler setting mode "1"; any other value, null included,
		// asks for "4", since the literal is compared first.
		String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkflowDynColl, "1".equals(workflowType) ? "1" : "4");
		FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder().flowVid(flowVid).person(person).perfOrgId(perfOrgId)
			.adminOrgId(adminOrgId).assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId)
			.activityId(activityId).empPosRelId(empPosRelId).settingMode(settingMode).workflowType(workflowType)
			.build();
		return flowRuProcBo;
	}

	/**
	 * 构建
	 *
	 * @param evaluationObj 评估单对象
	 * @param flowVid 流程模型id
	 * @return kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo
	 */
	public static FlowRuProcBo buildEvaluationProcBo(final DynamicObject evaluationObj, final Long flowVid, final String workflowType) {
		// Unlike the overload above, this one queries the scheme and the execute scheme for every
		// call, so it costs two lookups plus a setting-mode lookup per evaluation object.
		DynamicObject person = evaluationObj.getDynamicObject("person");
		Integer assessYear = evaluationObj.getInt("assessyear");
		String assessPeriod = evaluationObj.getString("assessperiod");
		long actEvalObjId = evaluationObj.getLong("id");
		// 方案 -> 绩效组织、活动 -> 绩效流程
		final DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
		// The evaluation object must carry a loaded activity with scheme.id and executescheme.id,
		// because activityDy is dereferenced without a check.
		DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
		long perfOrgId = schemeDy.getLong("createorg.id");
		// 方案 -> 管理组织
		long adminOrgId = schemeDy.getLong("adminorg.id");
		long activityId = evaluationObj.getLong("activity.id");
		long empPosRelId = evaluationObj.getLong("empposrel.id");
		// 活动 -> 执行方案 -> 绩效流程
		DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(activityDy.getLong("executescheme.id"));
		// The setting mode is resolved from the workflow id on the execute scheme, not from a
		// pre-fetched workflow array.
		String settingmode = new FlowDefProcDomainService().getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1".equals(workflowType) ? "1" : "4");
		FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder().flowVid(flowVid).person(person).perfOrgId(perfOrgId)
			.adminOrgId(adminOrgId).assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId)
			.activityId(activityId).empPosRelId(empPosRelId).settingMode(settingmode).workflowType(workflowType)
			.build();
		return flowRuProcBo;
	}

	/**
	 * 构建
	 *
	 * @param evaluationObj 评估单对象
	 * @param flowVid 流程模型id
	 * @return kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo
	 */
	public static FlowRuProcBo buildEvaluationProcBoForAddObj(final DynamicObject evaluationObj, final Long flowVid, final String workflowType,
															  Map<String, String> settingModeCacheMap, Map<Long, DynamicObject> schemeMap,
															  Map<Long, DynamicObject> executeSchemeMap) {
		// This is the batch-friendly variant: callers pass lookup maps so repeated objects from
		// the same activity avoid re-querying schemes and setting modes.
		DynamicObject person = evaluationObj.getDynamicObject("person");
		Integer assessYear = evaluationObj.getInt("assessyear");
		String assessPeriod = evaluationObj.getString("assessperiod");
		long actEvalObjId = evaluationObj.getLong("id");
		// 方案 -> 绩效组织、活动 -> 绩效流程
		final DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
		// schemeMap and executeSchemeMap must be non-null. A miss falls back to a query, but the
		// queried row is not put back into the map.
		DynamicObject schemeDy = schemeMap.get(activityDy.getLong("scheme.id"));
		if (schemeDy == null) {
			schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
		}
		long perfOrgId = schemeDy.getLong("createorg.id");
		// 方案 -> 管理组织
		long adminOrgId = schemeDy.getLong("adminorg.id");
		long activityId = evaluationObj.getLong("activity.id");
		long empPosRelId = evaluationObj.getLong("empposrel.id");
		// 活动 -> 执行方案 -> 绩效流程
		DynamicObject executeScheme = executeSchemeMap.get(activityDy.getLong("executescheme.id"));
		if (executeScheme == null) {
			executeScheme = new ExecuteSchemeEntityService().queryOne(activityDy.getLong("executescheme.id"));
		}
		String settingmode = null;
		if (settingModeCacheMap != null) {
			// The cache key is the workflow id and the workflow type joined by an underscore; for
			// example, workflow 1001 with type "1" gives "1001_1".
			String key = executeScheme.getLong("perfworkflow.id") + "_" + workflowType;
			String cacheSettingMode = settingModeCacheMap.get(key);
			// A blank cached value counts as a miss, so the setting mode is resolved again below.
			if (!HRStringUtils.isBlank(cacheSettingMode)) {
				settingmode = cacheSettingMode;
			}
		}
		// The result is stored even when it is blank; because blank values are treated as misses,
		// such keys are resolved again on every call.
		if (HRStringUtils.isBlank(settingmode)) {
			settingmode = new FlowDefProcDomainService().getHandlerSettingMode(executeScheme.getLong("perfworkflow.id"), "1".equals(workflowType) ? "1" : "4");
			String key = executeScheme.getLong("perfworkflow.id") + "_" + workflowType;
			if (settingModeCacheMap != null) {
				settingModeCacheMap.put(key, settingmode);
			}
		}
		FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder().flowVid(flowVid).person(person).perfOrgId(perfOrgId)
			.adminOrgId(adminOrgId).assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId)
			.activityId(activityId).empPosRelId(empPosRelId).settingMode(settingmode).workflowType(workflowType)
			.build();
		return flowRuProcBo;
	}

	/**
	 * 构建
	 *
	 * @param evaluationObj 评估单对象
	 * @param flowVid 流程模型id
	 * @return kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo
	 */
	public static FlowRuProcBo buildIntProcBo(final DynamicObject evaluationObj, final Long flowVid, final String workflowType, final DynamicObject interActConf) {
		// Org, activity and workflow come from the interActConf row instead of a scheme. The
		// activity id is that row's own id, and no assess year or period is set.
		DynamicObject person = evaluationObj.getDynamicObject("person");
		long actEvalObjId = evaluationObj.getLong("id");
		// 方案 -> 绩效组织、活动 -> 绩效流程
		long perfOrgId = interActConf.getLong("perforg.id");
		// 方案 -> 管理组织
		long adminOrgId = interActConf.getLong("adminorg.id");
		long activityId = interActConf.getLong("id");
		long empPosRelId = evaluationObj.getLong("empposrel.id");
		long perfWorkFlowId = interActConf.getLong("perfworkflow.id");
		// The handler setting mode here always uses kind "7", and the built descriptor's workflow
		// type is always "3".
		String settingmode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkFlowId, "7");
		FlowRuProcBo flowRuProcBo = FlowRuProcBo.builder().flowVid(flowVid).person(person).perfOrgId(perfOrgId)
			.adminOrgId(adminOrgId).actEvalObjId(actEvalObjId)
			.activityId(activityId).empPosRelId(empPosRelId).settingMode(settingmode).workflowType("3")
			.build();
		return flowRuProcBo;
	}

	/**
	 * <p>
	 * 预实例化流程，预创建流程数据
	 * </p>
	 * 
	 * @Return: 返回评估对象与运行流程id的映射map
	 **/
	public static Map<Long, Long> preCreateProcessInstance(DynamicObject[] evalObjs, Long flowVid, String workflowType) {
		// The caller always gets a map, empty when the input is null or empty, when nothing was
		// created, or when the work failed.
		Map<Long, Long> objRefProInstMap = new HashMap<>(16); // 返回对象（评估对象与运行流程id的映射map）
		if (!Objects.isNull(evalObjs) && evalObjs.length > 0) {
			// Opens a required transaction scope, so the delete and create in the NoTx method
			// commit or roll back together.
			TXHandle txhandle = TX.required(); // 事务上下文
			try {
				// The finally block still closes the handle after this return.
				return preCreateProcessInstanceNoTx(evalObjs, flowVid, workflowType, objRefProInstMap);
			} catch (Exception exc) {
				// The exception is logged and swallowed rather than rethrown; the rollback is
				// marked and the method falls through to return the map as filled so far.
				log.error("preCreateProcessInstance fail:" + evalObjs.toString(), exc);
				txhandle.markRollback();
			} finally {
				txhandle.close();
			}
		}
		return objRefProInstMap;
	}

	/**
	 * <p>
	 * 预实例化流程，预创建流程数据-无事务
	 * </p>
	 * 
	 * @param evalObjs 评估对象
	 * @param objRefProInstMap 返回对象（评估对象与运行流程id的映射map）
	 * @Return: java.util.Map<java.lang.Long,java.lang.Long>
	 **/
	public static Map<Long, Long> preCreateProcessInstanceNoTx(DynamicObject[] evalObjs, Long flowVid, String workflowType, Map<Long, Long> objRefProInstMap) {
		// 根据评估对象id批量删除对应流程id
		List<Long> evalObjectIdList = Arrays.stream(evalObjs).map(object -> {
			// For type "1" the old formulate-flow instance id is collected, otherwise the
			// eval-flow instance id. The list therefore holds process instance ids, not evaluation
			// object ids.
			return "1".equals(workflowType) ? object.getLong("formulateflowins_id") : object.getLong("evalflowins_id");
		}).collect(Collectors.toList());
		// 预实例化流程前先删除，多次触发流程不会有问题
		boolean deleteFlag = new FlowRuSecondDomainService().deleteRunProc(evalObjectIdList);
		// Returns the caller's map untouched when the delete reports failure, so no new instances
		// are created.
		if (!deleteFlag) {
			return objRefProInstMap;
		}
		List<FlowRuProcBo> flowRuProcBoList = new ArrayList<>(10);
		// 活动 -> 执行方案 -> 绩效流程
		final DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
		DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(activityDy.getLong("executescheme.id"));
		// 方案 -> 绩效组织、方案 -> 管理组织
		DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));
		//绩效流程
		IEPAPerfWorkflowService iepaPerfWorkflowService =new EPAPerfWorkflowServiceImpl();
		// The workflows are fetched once for the execute scheme's workflow id and shared by every
		// descriptor built in the loop.
		DynamicObject[] perfWorkflowDynColl = iepaPerfWorkflowService.getPerfWorkflowsByVid(Collections.singletonList(executeScheme.getLong("perfworkflow.id")));
		// Any object with a zero id, activity, org or year, a null or zero flowVid, an empty
		// period or an empty person is logged and left out; it gets no entry in the returned map.
		for (DynamicObject evalObj : evalObjs) {
			// 生成实体model begin
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, perfWorkflowDynColl, flowVid, workflowType);
			// 参数为空判断
			if (!(flowRuProcBo.getActEvalObjId() == 0 || flowRuProcBo.getActivityId() == 0 ||
				flowRuProcBo.getAdminOrgId() == 0 || Objects.isNull(flowRuProcBo.getFlowVid()) ||
				flowRuProcBo.getFlowVid() == 0 || flowRuProcBo.getPerfOrgId() == 0 ||
				HRStringUtils.isEmpty(flowRuProcBo.getAssessPeriod()) || flowRuProcBo.getAssessYear() == 0 ||
				ObjectUtils.isEmpty(flowRuProcBo.getPerson()))) {
				// 生成实体model end
				flowRuProcBoList.add(flowRuProcBo);
			} else {
				log.error("预实例化流程时数据有误，无法启动流程，FlowRuProcBo:[{}]", flowRuProcBo.toString());
			}
		}
		// Passes only the validated descriptors. The second argument is null, and this call opens
		// no transaction of its own.
		CommonResultBo resultBo = new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(flowRuProcBoList, null);
		// An unchecked cast: the result map is expected to be keyed by evaluation object id, with
		// the running process id as the value.
		Map<Long, Long> actevaobjProcMap = (Map<Long, Long>) resultBo.getResultMap();
		// Only objects that received a non-null process id are added. For example, with three
		// objects where one failed validation, the map holds at most two entries.
		for (DynamicObject evalObj : evalObjs) {
			Long actEvaObjId = evalObj.getLong("id");
			if ((null != actevaobjProcMap && null != actevaobjProcMap.get(actEvaObjId))) {
				Long ruProcId = actevaobjProcMap.get(actEvaObjId);
				objRefProInstMap.put(actEvaObjId, ruProcId);
			}
		}
		return objRefProInstMap;
	}

	/**
	 * <p>
	 * 保存评估对象的绩效活动记录
	 * </p>
	 * 
	 * @param dyColl 表单实体
	 * @Param: activityId 活动id
	 * @Param: date 时间
	 * @Param: userId 用户id
	 * @Return: java.util.Map<java.lang.Long, java.util.List<kd.bos.dataentity.entity.DynamicObject>>
	 **/
	public static Map<Long, List<DynamicObject>> saveRecord(DynamicObjectCollection dyColl, Long activityId, Date date,
			long userId) {
		// Closes the open record of each listed evaluation object for the given activity by
		// marking it evaluated.
		log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
		// The ids come from the id field of each row in dyColl.
		List<Long> evalObjectIdList = dyColl.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
		// 记录表数据
		Map<Long, List<DynamicObject>> recordMap = new ActivityObjRecordEntityService()
				.queryRecordByActObjsAndActId(evalObjectIdList, activityId);
		// 赋值评估对象信息到记录表
		DynamicObjectCollection recordDyColl = dealRecordMap2Coll(recordMap, date, userId);
		// Saves only the updated first record of each object, collected by dealRecordMap2Coll.
		new ActivityObjRecordEntityService().save(recordDyColl);
		// Returns the queried map; its first records are the same instances that were just changed
		// and saved.
		return recordMap;
	}

	/**
	 * <p>
	 * 重新赋值对应评估对象到记录表
	 * </p>
	 * 
	 * @Param: recordMap 查询出来的记录数据
	 * @Param: date 时间
	 * @Param: userId 用户id
	 * @Return: kd.bos.dataentity.entity.DynamicObjectCollection
	 **/
	private static DynamicObjectCollection dealRecordMap2Coll(Map<Long, List<DynamicObject>> recordMap, Date date,
			long userId) {
		// A null map gives an empty collection, and saving that collection writes nothing.
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		if (Objects.isNull(recordMap)) {
			return dyColl;
		}
		for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
			List<DynamicObject> dyList = entry.getValue();
			if (CollectionUtils.isEmpty(dyList)) {
				continue;
			}
			// Only the first record per object is updated. Objects with an empty list or a null
			// first element are skipped.
			DynamicObject dy = dyList.get(0);
			if (Objects.isNull(dy)) {
				continue;
			}
			dy.set("modifier", userId);
			dy.set("modifytime", date);
			// The end time and the modify time both take the same timestamp.
			dy.set("endtime", date);
			dy.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
			dyColl.add(dy);
		}
		return dyColl;
	}

	/**
	 * <p>
	 * 记录单节点绩效活动记录
	 * </p>
	 * 
	 * @Param: nodeIndex 节点顺序
	 * @Param: evaluationObj 评估对象实体
	 * @Param: date 时间
	 * @Param: userId 用户id
	 * @Return: kd.bos.dataentity.entity.DynamicObject
	 **/
	public static DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
		// Builds an unsaved record; the caller persists it, for example through
		// saveRecordEntityColl.
		log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
		DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
		activityRecord.set("actevalobj", evaluationObj.getLong("id"));
		// The node is always the EVALUATING node, while the status is EVALUATED, marking that node
		// finished.
		activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
		activityRecord.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
		activityRecord.set("nodeindex", nodeIndex);
		activityRecord.set("endtime", date);
		activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
		activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
		/*
		 * 优先取activity.id，取不到时取activity
		 */
		Long activityId = evaluationObj.getLong("activity.id");
		// When activity.id reads as 0, the id is read from the activity field itself instead.
		if (activityId == null || activityId == 0) {
			activityId = evaluationObj.getLong("activity");
		}
		activityRecord.set("activity", activityId);
		// The performance org is copied from the evaluation object, not from the scheme.
		activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
		activityRecord.set("creator", userId);
		activityRecord.set("createtime", date);
		activityRecord.set("modifier", userId);
		activityRecord.set("modifytime", date);
		log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
		return activityRecord;
	}

	/**
	 * 保存记录
	 *
	 * @param coll
	 */
	public static void saveRecordEntityColl(DynamicObjectCollection coll) {
		// Skips the save call entirely for a null or empty collection.
		if (CollectionUtils.isEmpty(coll)) {
			return;
		}
		new ActivityObjRecordEntityService().save(coll);
	}

	/**
	 * <p>
	 * 发起核对前调用数据校验接口
	 * </p>
	 * 
	 * @Param: evalObjs 评估对象集合
	 * @Return: java.util.HashMap<java.lang.String, java.lang.Object>
	 **/
	public static HashMap<String, Object> startCheckTask(DynamicObject[] evalObjs) {
		// An empty input returns an empty map that lacks the data and operationType keys that
		// buiderResult would add.
		HashMap<String, Object> resultMap = new HashMap<>(16);
		if (ObjectUtils.isEmpty(evalObjs)) {
			return resultMap;
		}
		int allSize = evalObjs.length;
		int successSize = allSize;
		List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
		// Each object's eval-flow instance id is sent to the handler check.
		List<Long> evalFlowInsList = Arrays.asList(evalObjs).stream().map(row -> row.getLong("evalflowins.id"))
				.collect(Collectors.toList());
		FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(evalFlowInsList);
		// 校验失败时统计失败数量并收集错误信息
		if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")) {
			int failureNum = buiderFailResult(evalObjs, failList, flowCommonResultBo);
			// For example, with 5 objects and messages found for 2 of them, successSize is 3.
			successSize = allSize - failureNum;
		}
		buiderResult(allSize, successSize, failList, resultMap);
		return resultMap;
	}

	/**
	 * 
	 * @Title: buiderResult
	 * @Description: 构建校验结果
	 */
	public static void buiderResult(int allSize, int successSize, List<Map<String, String>> failList,
			HashMap<String, Object> resultMap) {
		// The fail count is derived as the total minus the successes, and operationType is always
		// "0".
		Map<String, Object> message = Maps.newHashMapWithExpectedSize(16);
		message.put("totalcount", allSize);
		message.put("sucesscount", successSize);
		message.put("failcount", (allSize - successSize));
		message.put("failList", failList);
		resultMap.put("data", message);
		resultMap.put("operationType", "0");
	}

	/**
	 * 
	 * @Title: buiderFailResult
	 * @Description: 构建错误信息
	 *
	 */
	private static int buiderFailResult(DynamicObject[] evalObjs, List<Map<String, String>> failList,
			FlowCommonResultBo flowCommonResultBo) {
		// Each object is counted at most once, even when it has messages in both maps; failList
		// still gets one row per message.
		int failureNum = 0;
		if (Objects.isNull(flowCommonResultBo)) {
			return failureNum;
		}
		for (DynamicObject evalObj : evalObjs) {
			Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
			Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();
			// Objects are skipped only when both message maps are empty.
			if (MapUtils.isEmpty(msgMap) && MapUtils.isEmpty(corssNodemsgMap)) {
				continue;
			}
			// Messages are looked up by the evaluation object's own id, not by its flow instance
			// id.
			List<Map<Long, String>> detail = msgMap.get(evalObj.getLong("id"));
			List<Map<Long, String>> crossedDetail = corssNodemsgMap.get(evalObj.getLong("id"));
			if (CollectionUtils.isEmpty(detail) && CollectionUtils.isEmpty(crossedDetail)) {
				continue;
			}
			failureNum = failureNum + 1;
			if (CollectionUtils.isNotEmpty(detail)) {
				setErrorInfo(failList, evalObj, detail);
			}
			if (CollectionUtils.isNotEmpty(crossedDetail)) {
				setErrorInfo(failList, evalObj, crossedDetail);
			}
		}
		return failureNum;
	}

	/** 
	* <p> 
	* 构建错误信息
	* </p>  
	* @param failList 存放错误信息的list 
	* @param evalObj 评估对象
	* @param detail 评估对象存在的错误信息 
	*/
	private static void setErrorInfo(List<Map<String, String>> failList, DynamicObject evalObj,
			List<Map<Long, String>> detail) {
		// Adds one row per map entry across all detail maps, each carrying the same person and
		// file fields. For example, two maps with one entry each give two rows; the Long keys are
		// not used.
		for (Map<Long, String> detailInfo : detail) {
			for (Map.Entry<Long, String> entry : detailInfo.entrySet()) {
				Map<String, String> failMessage = Maps.newHashMapWithExpectedSize(16);
				failMessage.put("dealername", evalObj.getString("person.name"));
				failMessage.put("dealernum", evalObj.getString("person.number"));
				failMessage.put("preffileno", evalObj.getString("perffile.number"));
				failMessage.put("detail", entry.getValue());
				failList.add(failMessage);
			}
		}
	}

	/**
	 * @Description: 校验当前用户是否有执行过程管理的查询权限
	 */
	public static boolean checkActivityPermission(IFormView formView) {
		// Checks a fixed permission for the epa_activity entity. formView is used only when the
		// check fails, to show the error notification.
		boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity",
				"37LTQSOQE94P");
		if (!isPass) {
			formView
					.showErrorNotification(ResManager.loadKDString("无“执行过程管理”的“查询”权限，请联系管理员。", "EvalObjUtils_0", "opmc-epa-business", new Object[0]));
		}
		return isPass;
	}

	/**
	 * 获取活动对应考核表单的评分系统和总绩效等级
	 */

	public static Map<String, Long> reqFormScoreAndLevel(DynamicObject activityDy) {
		// The result always holds the keys scoreSystem and sumPerfLevel, read from the assess form
		// linked to the activity. That form must exist, because its row is dereferenced without a
		// check.
		Map<String, Long> scoreAndLevelMap = Maps.newHashMapWithExpectedSize(16);
		long assessFormId = activityDy.getLong("assessform.id");
		DynamicObject assessFormDy = new AssessFormEntityService().queryAssessForm(assessFormId);
		Long scoreSystemIdByForm = assessFormDy.getLong("scoresystem.id");
		scoreAndLevelMap.put("scoreSystem", scoreSystemIdByForm);
		Long sumPerfLevelIdForm = assessFormDy.getLong("sumperflevel.id");
		scoreAndLevelMap.put("sumPerfLevel", sumPerfLevelIdForm);
		return scoreAndLevelMap;
	}

	/**
	 * The default implementation is wrapped in an HRPluginProxy under a fixed extension point
	 * name, so a registered plugin can replace the call.
	 */
	public static Map<String, Boolean> requireLevelAndScoreShowType() {
		IEvalLevelAndScoreService levelAndScoreService = new EvalLevelAndScoreServiceImpl();
		final HRPluginProxy<IEvalLevelAndScoreService> proxy =
			new HRPluginProxy(levelAndScoreService, IEvalLevelAndScoreService.class,
				"kd.opmc.epa.business.domain.outservice.impl.IEvalLevelAndScoreService#requireLevelAndScoreShowType", (PluginFilter) null);
		List<Map<String, Boolean>> results = proxy.callReplaceIfPresent(service -> {
			return ((IEvalLevelAndScoreService) service).requireLevelAndScoreShowType();
		});
		// Only the first result from the proxy is used; a null or empty result list gives an empty
		// map.
		return CollectionUtils.isEmpty(results) ? Maps.newHashMapWithExpectedSize(16) : (Map<String, Boolean>) results.get(0);
	}

	/**
	 * A field missing from the map counts as true, so a flag is on unless a result explicitly sets
	 * it to false.
	 */
	public static boolean requireLevelAndScoreParam(String field) {
		Map<String, Boolean> paramMap = requireLevelAndScoreShowType();
		// Each call goes through the proxy again, since the map is not cached.
		Boolean fieldType = paramMap.get(field);
		return null == fieldType ? Boolean.TRUE : fieldType;
	}
}
