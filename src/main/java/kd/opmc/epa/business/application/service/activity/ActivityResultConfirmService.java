/*
 * Moves assessment evaluation objects out of and into the result-confirmation step, and returns a
 * map from object id to error message for the ones that could not be handled. Starting validates
 * each loaded object, then hands it to ListUtils.doStartConfirm with the single-argument
 * updateEvalObj. That overload moves the object to the confirming node and snapshots its final
 * score, level and score source. Ending first abandons any running workflow per object and drops
 * failed ids. Each remaining object then gets the confirmed node (or completion on its last
 * time-plan node), an activity record and a save. Callers read success as "id absent from the
 * returned map".
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.ListUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 活动确认启动service
 */
public class ActivityResultConfirmService {

	private static final Log log = LogFactory.getLog(ActivityResultConfirmService.class);

	/**
	 * 启动处理
	 * 
	 * @param evaluationObjIds
	 *                             评估对象id
	 * @return 错误信息
	 */
	public Map<Long, String> startUpHandle(List<Long> evaluationObjIds) {
		ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
		DynamicObject[] evaluationObjects =
				evaluationObjectDomainService.queryEvaluationObjectById(evaluationObjIds);
		// The lambda returns an empty string when the object passes and a localized message when
		// it must not start; this::updateEvalObj resolves to the one-argument overload because of
		// the expected functional type.
		Map<Long, String> validateMap = ListUtils.doStartConfirm(evaluationObjects, evalObj -> {
			String errMsg = "";
			// The object is blocked only when it is on the evaluation-process node, its type
			// declares isincalc, and that flag is true.
			boolean boo1 = evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId().longValue();
			boolean boo2 =
					evalObj.getDynamicObjectType().getProperties().containsKey("isincalc");
			if (boo1 && boo2 && evalObj.getBoolean("isincalc")) {
				errMsg = ResManager.loadKDString("员工考核评估重算中，请稍后启动确认。",
						"ActivityResultConfirmService_0", "opmc-epa-business");
			}
			return errMsg;
		}, this::updateEvalObj);
		return validateMap;
	}

	/**
	 * 终止处理
	 *
	 * @param evaluationObjIds
	 *                             评估对象id
	 * @return 错误信息
	 */
	public Map<Long, String> terminalHandle(List<Long> evaluationObjIds) {
		ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
		DynamicObject[] evaluationObjects =
				evaluationObjectDomainService.queryEvaluationObjectById(evaluationObjIds);
		Map<Long, String> validateMap = new HashMap<>();
		// 终止流程
		List<String> businessIds = new ArrayList<>(evaluationObjIds.size());
		for (Long evaluationObjId : evaluationObjIds) {
			businessIds.add(String.valueOf(evaluationObjId));
		}
		workflowHandle(businessIds, validateMap);
		// 移除有错误的数据
		for (int i = evaluationObjIds.size() - 1; i > -1; i--) {
			if (validateMap.containsKey(evaluationObjIds.get(i))) {
				evaluationObjIds.remove(i);
			}
		}
		// 更新评估对象
		for (DynamicObject evalObj : evaluationObjects) {
			// 流程终止失败的评估对象不再更新
			if (validateMap.containsKey(evalObj.getLong("id"))) {
				continue;
			}
			// nodeindex is passed on unchanged; the confirming step already advanced it, so the
			// confirmed state keeps the same index.
			int nodeIndex = evalObj.getInt("nodeindex");
			long userId = UserServiceHelper.getCurrentUserId();
			Date now = new Date();
			// Update, record and save run in this order for each object, and any exception stores
			// a per-object error message so the rest of the batch carries on.
			try {
				updateEvalObj(nodeIndex, now, userId, evalObj);
				// 保存活动记录
				addActivityRecord(nodeIndex, evalObj, now, userId);
				// 保存评估对象
				evaluationObjectDomainService.saveEvaluationObject(new DynamicObject[] {evalObj});
			} catch (Exception e) {
				log.error(e);
				validateMap.put(evalObj.getLong("id"),
						ResManager.loadKDString("结果确认结束发生异常。", "ActivityResultConfirmService_1",
								"opmc-epa-business"));
			}
		}
		return validateMap;
	}

	/**
	 * 修改评估对象
	 * 
	 * @param evaluationObj
	 *                          评估对象动态对象
	 */
	private void updateEvalObj(DynamicObject evaluationObj) {
		// The logged index is the value after the increment below.
		log.info(
				" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
				AssessNodeStatusEnum.CONFIRMING.getNodeId(), evaluationObj
						.getInt("nodeindex") + 1,
				AssessNodeStatusEnum.CONFIRMING.getStatus());
		evaluationObj.set("modifier", UserServiceHelper.getCurrentUserId());
		evaluationObj.set("modifytime", new Date());
		evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMING.getNodeId());
		// Advances the node position by one, e.g. an object at index 2 moves to 3 on the
		// confirming node.
		evaluationObj.set("nodeindex", evaluationObj.getInt("nodeindex") + 1);
		evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMING.getStatus());
		// 分数快照
		evaluationObj.set(AssessScoreAbbrEnum.CFSOP.getCode(),
				evaluationObj.get(AssessScoreAbbrEnum.FSOP.getCode()));
		// 等级快照
		evaluationObj.set(AssessScoreAbbrEnum.CFLOP.getCode(),
				evaluationObj.get(AssessScoreAbbrEnum.FLOP.getCode()));
		// 分数来源快照
		evaluationObj.set("cfsopsource", evaluationObj.get("sopsource"));
	}

	/**
	 * 工作流处理，并记录错误信息
	 * 
	 * @param workflowBusinessIdList
	 * @param errorMap
	 */
	protected void workflowHandle(List<String> workflowBusinessIdList,
			Map<Long, String> errorMap) {
		// Only keys with a running process are abandoned; keys without one are skipped and produce
		// no error. Keys must be numeric strings, since a failure is stored under
		// Long.parseLong(businessKey).
		for (String businessKey : workflowBusinessIdList) {
			try {
				if (WorkflowServiceHelper.inProcess(businessKey)) {
					WorkflowServiceHelper.abandonByBusienssKey(businessKey);
				}
			} catch (Exception e) {
				log.error(e);
				errorMap.put(Long.parseLong(businessKey),
						ResManager.loadKDString("流程终止失败，请到流程服务手动终止。",
								"ActivityResultConfirmService_2", "opmc-epa-business"));
			}
		}
	}

	/**
	 * 修改评估对象
	 * 
	 * @param evaluationObj
	 *                          评估对象动态对象
	 */
	private void updateEvalObj(int nodeIndex, Date date, long userId,
			DynamicObject evaluationObj) {
		// Sets the object to the confirmed node and status at the given index; if that index is
		// the last time-plan node it instead completes the object.
		log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
				AssessNodeStatusEnum.CONFIRMED.getNodeId(), nodeIndex,
				AssessNodeStatusEnum.CONFIRMED.getStatus());
		evaluationObj.set("modifier", userId);
		evaluationObj.set("modifytime", date);
		evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
		evaluationObj.set("nodeindex", nodeIndex);
		evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
		DynamicObjectCollection timeplanEntry = evaluationObj.getDynamicObjectCollection("activity.timeplanentry");
		// The index counts from 1 against the entry count: with 3 time-plan entries, nodeIndex 3
		// is the last node, while 2 stays on the confirmed node.
		boolean isLastNode = timeplanEntry.size() == nodeIndex;
		if (isLastNode) {
			// 结束的话，考评节点和状态为空
			evaluationObj.set("nodestatus", null);
			evaluationObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
			evaluationObj.set("assessnode", null);
			evaluationObj.set("nodeindex", null);
			evaluationObj.set("completetime", date);
		}
	}

	/**
	 * 添加活动考评
	 * 
	 * @param nodeIndex
	 *                          考评节点索引
	 * @param evaluationObj
	 *                          评估对象
	 * @param date
	 * @param userId
	 */
	private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj,
			Date date, long userId) {
		// Writes a confirmed-node history record that links to the evaluation object by id and
		// carries the activity, organization, period and year.
		log.info(" ----------【添加评估对象的绩效活动记录】开始----------");
		// 添加结果确认活动记录
		DynamicObject activityRecord =
				new ActivityObjRecordEntityService().generateEmptyDynamicObject();
		activityRecord.set("actevalobj", evaluationObj.getLong("id"));
		activityRecord.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
		activityRecord.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
		activityRecord.set("nodeindex", nodeIndex);
		activityRecord.set("endtime", date);
		activityRecord.set("starttype", "20");
		activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
		activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
		activityRecord.set("activity", evaluationObj.getLong("activity.id"));
		activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
		// 快照
		activityRecord.set("ose", evaluationObj.get("fsop"));
		activityRecord.set("ole", evaluationObj.get("flop"));
		// 创建人
		activityRecord.set("creator", userId);
		activityRecord.set("createtime", date);
		activityRecord.set("modifier", userId);
		activityRecord.set("modifytime", date);
		// The record is saved here on its own, before the caller saves the evaluation object.
		new ActivityObjRecordEntityService().saveOne(activityRecord);
		log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
	}

}
