/*
 * Starts and pre-creates evaluation workflow processes for the evaluation objects of an assessment
 * activity. unifiedDistTask loads the objects, checks each one with validateBeforeStart, builds
 * one process per passing object, replaces its old running process, and then saves the objects,
 * linked indicators and track records. preCreateProcessAndForm attaches an assessment form to an
 * activity that has none and hands the joined objects to preCreateProcessAndAreaInstance. That
 * method sets area instance ids inside a transaction, then creates process instances, saving
 * directly for small batches or publishing start messages for large ones. clearPerfSumData
 * compares the activity's scoring workflow nodes with its time plan and clears the performance
 * summary when they differ.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * Holds no instance state, so each public method can be called on its own; every call creates
 * fresh application, entity and workflow services.
 */
public class ActivityEvaluationObjectDomainService {

	private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

	/**
	 * Used only by preCreateProcessAndForm to save the activity's dynamic permission record after
	 * its assessment form is changed.
	 */
	private static final HRBaseServiceHelper dynamixcPermitService;

	public ResponseResult unifiedDistTask(List<Long> evalObjectIds, int nodeIndex) {

		// A null or empty id list returns at once with a failure result and no query or state
		// change.
		if (ObjectUtils.isEmpty(evalObjectIds)) {
			return ResponseResult.fail(Integer.valueOf(200),
					ResManager.loadKDString("要统一派发的评估对象ID[evalObjectIds]为必填项", "ActivityEvaluationObjectDomainService_69", "opmc-epa-business", new Object[0]));
		}

		// 查询评估对象
		DynamicObject[] evalObjs = queryEvaluationObjectById(evalObjectIds);
		int allSize = evalObjs.length;
		Map<Long, String> resultMap = new HashMap<Long, String>(16);

		// All objects are taken to belong to the first object's activity, whose scheme, workflow
		// and settings are used for every process built below, so the query must return at least
		// one object.
		DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");

		// 查询评估方案，用作参数生成流程信息
		DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(activityDy.getLong("scheme.id"));

		String settingMode = new FlowDefProcDomainService()
				.getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "4");

		// 获取评分流程所有配置
		DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDy);
		// 获取评分流程默认配置
		Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
		// The evaluator workflow template is the default entry stored under key "2"; it is passed
		// to every process built below and written back to each object's evalflow.
		Long evaluatorWorkFlowId = defaultWorkFlow.get("2");

		// 保存错误信息
		List<String> failMessage = new ArrayList<>(16);

		// 校验启动前数据
		Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(evalObjs, failMessage, resultMap);
		// Only item1 of the tuple is used; the reasons for rejected objects reach the caller
		// through resultMap.
		List<DynamicObject> evalObjPassList = checkResult.item1;

		// When every object fails, the caller gets the per-object reasons, and no status, process
		// or record is written.
		if (ObjectUtils.isEmpty(evalObjPassList)) {
			return ResponseResult.fail(Integer.valueOf(200), resultMap);
		}

		// 修改评估对象启动状态
		updateEvalObjStartStatus(evalObjectIds, "20");

		// One timestamp and user id are shared by every object update and track record in this
		// call, so they all carry the same time.
		Date date = new Date();
		long userId = UserServiceHelper.getCurrentUserId();

		List<DynamicObject> activityRecordList = new ArrayList<>(10);
		List<DynamicObject> objectList = new ArrayList<>(10);
		List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
		for (int i = 0; i < evalObjPassList.size(); i++) {
			DynamicObject evalObj = evalObjPassList.get(i);

			// 添加评估流程
			FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, schemeDy, settingMode, evaluatorWorkFlowId);

			evalFlowRuProcBoList.add(flowRuProcBo);

			// 更新评估流对象
			updateEvalObj(nodeIndex, date, userId, evalObj);
			// 添加评估对象轨迹记录
			activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));

			objectList.add(evalObj);
		}

		// The old running processes are deleted by their evalflowins ids before the batch create,
		// so an object never keeps an earlier process alongside the new one.
		if (!ObjectUtils.isEmpty(evalFlowRuProcBoList)) {

			// 先删除
			List<Long> evalObjectIdList = evalObjPassList.stream().map(object -> object.getLong("evalflowins.id"))
					.collect(Collectors.toList());

			new FlowRuSecondDomainService().deleteRunProc(evalObjectIdList);

			// 批量新增评估流程
			CommonResultBo evaResultBo = new FlowRuProcBatchDomainService()
					.preCreateProcessInstanceNoTx(evalFlowRuProcBoList, null);

			// The result map is keyed by evaluation object id and gives the id of the process
			// instance created for it.
			Map<Long, Long> evaResMap = evaResultBo.getResultMap();
			Arrays.stream(evalObjs).forEach(evalObj -> {
				evalObj.set("evalflowins", evaResMap.get(evalObj.getLong("id")));
				evalObj.set("evalflow", evaluatorWorkFlowId);
			});
		}

		// 保存评估对象
		saveEvaluationObject(evalObjs);

		// 修改评估对象启动状态
		updateEvalObjStartStatus(evalObjectIds, "10");

		// 流程绑定考核方案中被考核需联动指标
		saveObjCrossIndicator(objectList.toArray(new DynamicObject[0]));

		// 流程绑定考核方案中考评需导入分数指标
		saveImportScoreInd(objectList.toArray(new DynamicObject[0]));

		// 保存活动轨迹
		if (!ObjectUtils.isEmpty(activityRecordList)) {
			// Track records are saved last, after the objects and their indicator links.
			new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
		}

		// The success result still carries resultMap, so the caller can see which objects were
		// skipped and why while the others were dispatched.
		return ResponseResult.success(resultMap);
	}

	/**
	 * 派发任务前对评估对象进行校验，校验通过的才能启动
	 * 
	 * @param evalObjs 评估对象
	 * @param failMessage 收集失败原因
	 * @param resultMap 评估对象ID与失败原因
	 * @return 校验通过的评估对象
	 */
	@SuppressWarnings("unchecked")
	private Tuple<List<DynamicObject>, String> validateBeforeStart(DynamicObject[] evalObjs, List<String> failMessage,
			Map<Long, String> resultMap) {
		// Assessment form, score system and area data are resolved once from the first object's
		// activity and used for every object.
		DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");

		// 获取考评活动所属的考核方案
		DynamicObject executeScheme = new ExecuteSchemeEntityService()
				.queryOne(Long.valueOf(activityDy.getLong("executescheme.id")));

		// 表单的考核方式
		DynamicObject assessform = executeScheme.getDynamicObject("assessform");
		// The form's score calculation way picks the rules: WEIGHTING checks weights, and any
		// other value checks indicator scores.
		String assFormat = assessform.getString("scorecalcway");

		// 获取考评活动所的评分制度（获取满分分数）
		DynamicObject scoreSystemDy = new AssessActivityApplicationService()
				.queryScoreSystemByActId(activityDy.getLong("id"));
		// The score system's maxscore is the lower bound for an object's total score in
		// non-weighting forms.
		BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

		// 查询评估对象对应的区域实例数据
		Map<Long, DynamicObject> areaInstanceMap = new ActivityEvaluationObjectApplicationService()
				.queryEvaluationGenAreaInstance(Arrays.asList(evalObjs));

		// 区域内指标合计
		String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
		// Per-object sum of weight or indctrscore, as chosen by target; an object with no entry is
		// treated as summing to zero below.
		Map<Long, BigDecimal> sumScoreMap = new ActivityEvaluationObjectApplicationService()
				.getNormalAreaSumMap(evalObjs, areaInstanceMap, target);

		// 区域内指标合计不等于区域指标的集合
		Map<Long, Long> areaSumScoreMap = new ActivityEvaluationObjectApplicationService()
				.getAreaSumNotEqMap(evalObjs, areaInstanceMap, assFormat);

		// Each object is checked in order, and only the first failing rule gives its reason: the
		// object is recorded in resultMap and failMessage and the loop moves to the next one.
		List<DynamicObject> evalObjPassList = new ArrayList<>(10);
		for (int i = 0; i < evalObjs.length; i++) {
			DynamicObject evalObj = evalObjs[i];
			long evalObjId = evalObj.getLong("id");

			// 评估对象须为已加入状态
			if (!HRStringUtils.equals(evalObj.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
				String reason = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "ActivityEvaluationObjectDomainService_41", "opmc-epa-business", new Object[] {
						evalObj.getString("person.name"), evalObj.getString("person.number") });

				failMessage.add(reason);
				resultMap.put(evalObjId, reason);
				continue;
			}

			// 评估对象启动状态
			String startStatus = evalObj.getString("startstatus");
			// A start status of "20" is rejected with the already dispatched message.
			if (HRStringUtils.equals(startStatus, "20")) {
				String reason = ResManager.loadKDString("{0}（{1}）：已完成“统一派发”。", "ActivityEvaluationObjectDomainService_42", "opmc-epa-business", new Object[] {
						evalObj.getString("person.name"), evalObj.getString("person.number") });

				failMessage.add(reason);
				resultMap.put(evalObjId, reason);
				continue;
			}

			if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {

				// compareTo ignores scale, so 100.00 passes; weights 60 and 40 sum to 100 and
				// pass, while 60 and 30 sum to 90 and the object is rejected.
				BigDecimal sumWeightScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumScoreMap.get(evalObjId);

				// 表单中指标“权重”之和须等于100
				if (sumWeightScore.compareTo(new BigDecimal(100)) != 0) {
					String reason = ResManager.loadKDString("{0}（{1}）：表单中指标“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_43", "opmc-epa-business", new Object[] {
							evalObj.getString("person.name"), evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}

				// 区域中指标“权重”之和须等于区域“权重”
				if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
					String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于区域“权重”。",
							"ActivityEvaluationObjectDomainService_44", "opmc-epa-business", new Object[] { evalObj.getString("person.name"),
									evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}
			} else {
				// The sum only has to reach maxscore: with a maxscore of 100, a total of 95 is
				// rejected and 120 passes this check.
				BigDecimal sumIndctrScore = sumScoreMap.get(evalObjId) == null ? new BigDecimal(0) :sumScoreMap.get(evalObjId);
				// 表单中区域“分值”之和不得小于评分分制“基准最高分”
				if (sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
					String reason = ResManager.loadKDString("{0}（{1}）：表单中区域“分值”之和须等于评分分制的“基准最高分”。",
							"ActivityEvaluationObjectDomainService_1", "opmc-epa-business", new Object[] { evalObj.getString("person.name"),
									evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}

				// 区域中指标“分值”之和应等于区域“分值”
				if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
					String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。",
							"ActivityEvaluationObjectDomainService_36", "opmc-epa-business", new Object[] { evalObj.getString("person.name"),
									evalObj.getString("person.number") });
					failMessage.add(reason);
					resultMap.put(evalObjId, reason);
					continue;
				}
			}

			// 检查通过
			evalObjPassList.add(evalObj);
		}

		// The string half of the tuple is always empty.
		return Tuple.create(evalObjPassList, "");
	}

	/**
	 * 提前创建流程和区域实例
	 * 
	 * @param activityId
	 * @param assessFormId
	 */
	public void preCreateProcessAndForm(Long activityId, String assessFormId) {
		DynamicObject activityObj = new AssessActivityApplicationService().queryOne(activityId);
		DynamicObject assessForm = activityObj.getDynamicObject("assessform");
		// The rest of the method runs only when the activity has no assessment form yet, so
		// calling it again for an activity that already has one does nothing.
		if (ObjectUtils.isEmpty(assessForm)) {
			activityObj.set("assessform", assessFormId);
			new AssessActivityApplicationService().saveActivity(new DynamicObject[] { activityObj });
			// 同步更新动态权限中的考核表单
			DynamicObject dynamicpermission = activityObj.getDynamicObject("dynamicpermission");
			dynamicpermission.set("assessform", assessFormId);
			// The dynamic permission is given the same form id as the activity, so both records
			// point to the same form.
			dynamixcPermitService.saveOne(dynamicpermission);
			// 预创建流程实例以及对应的区域实例
			List<DynamicObject> joinEvalObj = new ActivityEvaluationObjectApplicationService()
					.getJoinActivityObjects(activityId);
			// The joined objects are reloaded by id through the entity service before their
			// processes and area instances are pre-created.
			List<Long> evalObjIds = joinEvalObj.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

			DynamicObject[] evalObjDys = new ActivityEvaluationObjectEntityService()
					.loadDynamicObjectArray(evalObjIds.toArray());

			preCreateProcessAndAreaInstance(evalObjDys, assessFormId, getPerfWorkFlowEntryColl(activityObj));
		}
	}

	/**
	 * 根据流程配置与活动时间计划中的节点差异，清理绩效汇总数据
	 * 
	 * @param activityId
	 * @param haveChange 是否有变更，为true时直接清理
	 */
	public void clearPerfSumData(long activityId, Boolean haveChange) {
		// Both the scoring workflow entries and the time plan entries are read from the same
		// loaded activity.
		DynamicObject activityObj = new AssessActivityApplicationService().queryOne(activityId);
		// 评分信息
		DynamicObjectCollection perfWorkflowEntryEntity = activityObj.getDynamicObjectCollection("perfworkflow.entryentity");
		// 活动表节点
		DynamicObjectCollection timeplanentry = activityObj.getDynamicObjectCollection("timeplanentry");
		// If either collection is empty, nothing is cleared, even when haveChange is true.
		if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity)
				&& CollectionUtils.isNotEmpty(timeplanentry)) {
			// 流程配置中显示的TO_BE_MP节点
			DynamicObject tobeMp = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow"))
					.filter(obj -> obj.getDynamicObject("node").getLong("id") == AssessNodeStatusEnum.TO_BE_MP.getNodeId())
					.findAny()
					.orElse(null);
			// 活动时间计划中的TO_BE_MP节点
			DynamicObject tobeMpOfObj = timeplanentry
					.stream()
					.filter(obj -> obj.getDynamicObject("activity").getLong("id") == AssessNodeStatusEnum.TO_BE_MP.getNodeId())
					.findAny()
					.orElse(null);
			// Because && binds tighter than ||, the data is cleared when haveChange is true, or
			// when the time plan has the TO_BE_MP node but the workflow does not show it.
			if (ObjectUtils.isEmpty(tobeMp) && !ObjectUtils.isEmpty(tobeMpOfObj) || haveChange) {
				new PerfSumDomainService().clearPerfSumData(activityId);
			}

			// 流程配置中显示的TO_BE_FORMULATED节点
			DynamicObject tobeFormulate = perfWorkflowEntryEntity.stream().filter(obj -> obj.getBoolean("isshow"))
					.filter(obj -> obj.getDynamicObject("node").getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId())
					.findAny()
					.orElse(null);
			// 活动时间计划中的TO_BE_FORMULATED节点
			DynamicObject tobeFormulateOfObj = timeplanentry
					.stream()
					.filter(obj -> obj.getDynamicObject("activity").getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId())
					.findAny()
					.orElse(null);
			// 流程配置中有该节点而活动时间计划中没有时，清理汇总数据
			if (!ObjectUtils.isEmpty(tobeFormulate) && ObjectUtils.isEmpty(tobeFormulateOfObj)) {
				// This second check is independent of the first, so a single call can clear the
				// summary data twice.
				new PerfSumDomainService().clearPerfSumData(activityId);
			}
		}
	}


	/**
	 * Needs an assessment form id that loads and workflow entries from which the default templates
	 * are read; the objects are changed in place.
	 */
	public void preCreateProcessAndAreaInstance(DynamicObject[] evalObj, String assessFormId,
			DynamicObjectCollection flowEntryColl) {
		// 获取流程关联的工作流模板信息
		Map<String, Long> defaultWorkFlow;
		// Only the default workflow lookup and the area instance ids run inside this transaction;
		// any exception is logged, marks it for rollback and is rethrown to the caller.
		try (TXHandle txHandle = TX.required()) {
			try {
				defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
				DynamicObject assessFormDynObj = new AssessFormEntityService().loadSingle(assessFormId);
				// 设置区域实例ID
				setAreaInstanceId(evalObj, assessFormDynObj, defaultWorkFlow);
			} catch (Exception ex) {
				LOG.error(ex);
				txHandle.markRollback();
				throw ex;
			}
		}
		// Process instances are created after the transaction block, using the default templates
		// it resolved.
		List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evalObj,
				defaultWorkFlow);
		// With 20 or fewer objects, for example 20, they are saved here directly; with 21 or more
		// they are not saved here, and a start message is published for each batch result instead.
		if (evalObj.length <= 20) {
			saveEvaluationObject(evalObj);
		}

		if (evalObj.length > 20) {
			for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
				// 评估对象较多时，发布启动流程消息
				StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
			}
		}

	}
}
