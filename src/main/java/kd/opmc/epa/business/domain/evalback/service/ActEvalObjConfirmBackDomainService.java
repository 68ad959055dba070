/*
 * Steps evaluation records back from the result-confirmation node to the node before it, one batch
 * at a time. validate only checks each record; evalBatchBack checks the same way and then rewrites
 * the records that pass. The passing records are saved, and their confirmation data is deleted,
 * inside one transaction; in-flight workflows are abandoned only after that transaction commits.
 * Errors for each record are collected in a map keyed by evaluation-object id, and
 * buildEvalBatchBackResult turns that map and an overall success flag into per-record success and
 * failure lists.
 */
package kd.opmc.epa.business.domain.evalback.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.activitymanage.NodeIdScoreEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.utils.TodoMsgUtils;

 /**
 * @description		按结果确认重置的后台服务类
 * @className		ActEvalObjConfirmBackDomainService
 * @package		kd.opmc.epa.business.domain.evalback.service
 *
 */
public class ActEvalObjConfirmBackDomainService implements IBackDomainService{
	private static final Log log = LogFactory.getLog(ActEvalObjConfirmBackDomainService.class);

	public static ActEvalObjConfirmBackDomainService getInstance() {
		return ServiceFactory.getService(ActEvalObjConfirmBackDomainService.class);
    }
	@Override
	public EvalBatchBackResult validate(List<EvalBatchBackDto> evalBatchBackDtoList) {
		log.info("confirm back validate start..., evalBatchBackDtoList:" + evalBatchBackDtoList);
		if (CollectionUtils.isEmpty(evalBatchBackDtoList)) {
			return new EvalBatchBackResult();
		}

		List<Long> actObjIds = new ArrayList<>(10);
		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
			actObjIds.add(evalBatchBackDto.getEvalObjId());
		}

		Map<Long, String> errorMap = new HashMap<>(16);
		Map<Long, DynamicObject> evalObjMap = new HashMap<>(16);
		// Ids with no matching row are simply absent from evalObjMap, so the lookup below returns
		// null and validate reports the record as missing.
		DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(actObjIds);
		for (DynamicObject evalObj : evalObjs) {
			evalObjMap.put(evalObj.getLong("id"), evalObj);
		}

		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
			DynamicObject evalObj = evalObjMap.get(evalBatchBackDto.getEvalObjId());
			// Duplicate ids in the request share one errorMap entry, but each duplicate still gets
			// its own entry in the result.
			String errorMsg = validate(evalObj);
			if (!HRStringUtils.isEmpty(errorMsg)){
				errorMap.put(evalBatchBackDto.getEvalObjId(), errorMsg);
			}
		}

		EvalBatchBackResult evalBatchBackResult = buildEvalBatchBackResult(evalBatchBackDtoList, errorMap, true);
		log.info("confirm back validate end...,errorMap:" + errorMap);
		return evalBatchBackResult;
	}

	@Override
	public EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
		log.info("confirm back start..., evalBatchBackDtoList:" + evalBatchBackDtoList);
		if(CollectionUtils.isEmpty(evalBatchBackDtoList)){
			return new EvalBatchBackResult();
		}

		List<Long> actObjIds = new ArrayList<>(10);
		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
			actObjIds.add(evalBatchBackDto.getEvalObjId());
		}

		Map<Long, String> errorMap = new HashMap<>(16);
		List<DynamicObject> updateEvalObjList = new ArrayList<>(10);
		List<Long> deleteRecordEvalObjIdList = new ArrayList<>(10);
		List<String> workflowBusinessIdList = new ArrayList<>(10);

		Map<Long, DynamicObject> evalObjMap = new HashMap<>(16);
		DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(actObjIds);
		for (DynamicObject evalObj : evalObjs) {
			evalObjMap.put(evalObj.getLong("id"), evalObj);
		}

		// 无查询结果时所有记录均会校验失败，无需计算上一节点
		Long preAssessNodeId = evalObjs.length == 0 ? null : getPreAssessNodeStatusEnum(evalObjs[0]);
		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
			DynamicObject evalObj = evalObjMap.get(evalBatchBackDto.getEvalObjId());
			String errorMsg = validate(evalObj);
			if (!HRStringUtils.isEmpty(errorMsg)){
				errorMap.put(evalBatchBackDto.getEvalObjId(), errorMsg);
				continue;
			}
			// The status must be read before updateEvalObj runs, because that call overwrites
			// nodestatus with CONFIRMED.
			String nodeStatus = evalObj.getString("nodestatus");
			updateEvalObjList.add(updateEvalObj(evalObj, preAssessNodeId));
			deleteRecordEvalObjIdList.add(evalObj.getLong("id"));
			if (AssessNodeStatusEnum.CONFIRMING.getStatus().equals(nodeStatus)) {
				// Only records still in CONFIRMING are collected for workflow cleanup; records in
				// any other passing status are reset without touching workflow.
				workflowBusinessIdList.add(String.valueOf(evalObj.getLong("id")));
			}
		}

		// Records that fail validation never reach this call, so a rollback here affects only the
		// records that passed.
		boolean isSuccess = confirmBackHandle(updateEvalObjList, deleteRecordEvalObjIdList, workflowBusinessIdList, errorMap);
		EvalBatchBackResult evalBatchBackResult = buildEvalBatchBackResult(evalBatchBackDtoList, errorMap, isSuccess);
		log.info("confirm back end...,errorMap:" + errorMap + isSuccess);
		return evalBatchBackResult;
	}

	protected Long getPreAssessNodeStatusEnum(DynamicObject evalObj) {
		// Scans the whole time plan and keeps the index just before the last entry whose activity
		// is the result-confirm node. If that node is never found, index stays 0 and the first
		// entry is returned. For example, with plan nodes [A, B, RESULT_CONFIRM] the match is at
		// 2, so the method returns B.
		DynamicObjectCollection timeplanEntrys = evalObj.getDynamicObjectCollection("activity.timeplanentry");
		int index = 0;
		for (int i = 0; i < timeplanEntrys.size(); i++) {
			DynamicObject timeplanEntry = timeplanEntrys.get(i);
			if (timeplanEntry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.RESULT_CONFIRM.getNodeId()) {
				index = i - 1;
			}
		}
		DynamicObject preNode = timeplanEntrys.get(index);
		return preNode.getDynamicObject("activity").getLong("id");
	}

	protected String validate(DynamicObject evalObj){
		String errorMsg = null;
		// Checks run in a fixed order and only the first failing rule is reported: a missing
		// record, then no current node, then a node other than result confirm, then an empty
		// status, then an already-CONFIRMED status.
		if (evalObj == null){
			errorMsg = ResManager.loadKDString("当前评估记录不存在。", "ActEvalObjConfirmBackDomainService_0", "opmc-epa-formplugin");
		} else {
			DynamicObject assessNodeDyn = evalObj.getDynamicObject("assessnode");
			String nodeStatus = evalObj.getString("nodestatus");
			if (assessNodeDyn == null) {
				//已考核完成，不支持退回操作
				errorMsg = ResManager.loadKDString("已考核完成，不支持退回操作。", "ActEvalObjConfirmBackDomainService_1", "opmc-epa-formplugin");
			} else if (assessNodeDyn.getLong("id") != NodeTabMapEnum.RESULT_CONFIRM.getNodeId()){
				//评估记录当前的绩效业务活动不是结果确认
				errorMsg = ResManager.loadKDString("评估记录当前的绩效业务活动不是结果确认。", "ActEvalObjConfirmBackDomainService_2", "opmc-epa-formplugin");
			} else if (HRStringUtils.isEmpty(nodeStatus)){
				//确认状态为空，不支持退回。
				errorMsg = ResManager.loadKDString("确认状态为空，不支持退回。", "ActEvalObjConfirmBackDomainService_3", "opmc-epa-formplugin");
			} else if (HRStringUtils.equals(AssessNodeStatusEnum.CONFIRMED.getStatus(), nodeStatus)){
				//确认状态为已完成的不支持退回。
				errorMsg = ResManager.loadKDString("确认状态为已完成的不支持退回。", "ActEvalObjConfirmBackDomainService_4", "opmc-epa-formplugin");
			}
		}
		return errorMsg;
	}

	protected DynamicObject updateEvalObj(DynamicObject evalObj, Long preAssessNodeId){
		// Moves the record back by one step. nodeindex is lowered by one, for example from 4 to 3,
		// and the status is set to CONFIRMED so the previous node reads as finished.
		evalObj.set("assessnode", preAssessNodeId);
		evalObj.set("nodeindex", evalObj.getLong("nodeindex")-1);
		evalObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());

		//按首次结果确认记录恢复基准绩效分、等级及来源
		fSopAndFLopBackHandle(evalObj, preAssessNodeId);

		// Clears every confirmed-score field from the result-confirm step. This runs after the
		// first-pass values have been restored, so nothing from the undone step stays on the
		// record.
		evalObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), null);
		evalObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), null);
		evalObj.set("cfsopsource", null);
		evalObj.set("cfsopisnull", null);
		evalObj.set("cfloplevel", null);
		evalObj.set("cfsopscoresystem", null);

		long userId = UserServiceHelper.getCurrentUserId();
		evalObj.set("modifier", userId);
		evalObj.set("modifytime", new Date());
		return evalObj;
	}
	private void fSopAndFLopBackHandle(DynamicObject evalObj, Long preAssessNodeId) {
		// Looks up the earliest CONFIRMING record for this evaluation object, reading only ose,
		// oseisnull and ole. If no such record exists, the FSOP and FLOP fields keep their current
		// values.
		DynamicObject firstConfirmingRecord = new ActivityObjRecordEntityService().queryFirstRecord("ose,oseisnull, ole", evalObj.getLong("id"), AssessNodeStatusEnum.CONFIRMING);
		if (firstConfirmingRecord != null){
			evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), firstConfirmingRecord.get("ose"));
			evalObj.set("fsopisnull", firstConfirmingRecord.get("oseisnull"));
			evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), firstConfirmingRecord.get("ole"));
			NodeIdScoreEnum preAssessNode = NodeIdScoreEnum.getEnumByNodeId(preAssessNodeId);
			if (preAssessNode != null){
				// For a known previous node, the source is copied from that node's source field on
				// the record itself. For node id 5 it is instead set to the node's score field
				// name.
				evalObj.set("fsopsource", evalObj.get(preAssessNode.getSourceFieldName()));
				if (preAssessNode.getNodeId() == 5){
					evalObj.set("fsopsource", preAssessNode.getScoreFieldName());
				}
			}
		}
	}

	protected boolean confirmBackHandle(List<DynamicObject> updateEvalObjList, List<Long> deleteRecordEvalObjIdList,
									 List<String> workflowBusinessIdList, Map<Long, String> errorMap){
		boolean flag = true;
		// An empty update list means every record failed validation, so no transaction is opened
		// and true is returned.
		if (CollectionUtils.isEmpty(updateEvalObjList)){
			return flag;
		}

		TXHandle txHandle = TX.required();
		// 开启事务
		try {
			//评估记录
			new ActivityEvaluationObjectDomainService().saveEvaluationObject(updateEvalObjList.toArray(new DynamicObject[0]));
			// Pending to-do messages for the reset records are expired inside the same transaction
			// as the save.
			TodoMsgUtils.expiredTodoMsgToPSS(updateEvalObjList.toArray(new DynamicObject[0]), "2");
			//删除评记录
			new ActivityObjRecordEntityService().deleteRecordByEvalObjIdsAndNodeId(deleteRecordEvalObjIdList, NodeTabMapEnum.RESULT_CONFIRM.getNodeId());
			//删除结果确认节点的参评方评分记录
			QFilter evalObjIdFilter = new QFilter("assessnode", "=",NodeTabMapEnum.RESULT_CONFIRM.getNodeId())
					.and("actevalobj", "in", deleteRecordEvalObjIdList);
			ObjsetScoreRecordDomainService objsetScoreRecordDomainService = new ObjsetScoreRecordDomainService();
			objsetScoreRecordDomainService.deleteByFilter(new QFilter[]{evalObjIdFilter});
		} catch (Exception e) {
			log.error(e);
			// Any failure in the save or in either delete rolls back all three steps together, and
			// flag = false then marks every remaining record in the batch as a system failure.
			txHandle.markRollback();
			flag = false;
		} finally {
			//关闭事务
			txHandle.close();
		}
		// 重置后清理工作流数据
		workflowHandle(flag, workflowBusinessIdList, errorMap);
		return flag;
	}

	protected boolean workflowHandle(boolean flag, List<String> workflowBusinessIdList, Map<Long, String> errorMap){
		if (flag) {
			// Each business key is the evaluation-object id as a string, which is why a failure
			// can be parsed back into a Long key for errorMap.
			for (String businessKey : workflowBusinessIdList){
				//终止进行中的流程
				try {
					if (WorkflowServiceHelper.inProcess(businessKey)) {
						WorkflowServiceHelper.abandonByBusienssKey(businessKey);
					}
				} catch (Exception e) {
					log.error(e);
					// The data reset has already committed at this point. This record's message is
					// replaced by a workflow-specific one, so buildEvalBatchBackResult reports it
					// as failed while the other records still succeed.
					errorMap.put(Long.parseLong(businessKey), ResManager.loadKDString("结果确认重置成功，流程终止失败，请到流程服务手动终止。", "ActEvalObjConfirmBackDomainService_5", "opmc-epa-formplugin"));
					flag = false;
				}
			}
		}
		return flag;
	}

	protected EvalBatchBackResult buildEvalBatchBackResult(List<EvalBatchBackDto> evalBatchBackDtoList, Map<Long, String> errorMap, boolean isSuccess){
		EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
		List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResult.getFailureBackInfoList();
		List<EvalBackInfoResult> sucessBackInfoList = evalBatchBackResult.getSucessBackInfoList();

		for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
			Long evalObjId = evalBatchBackDto.getEvalObjId();
			// A message for the individual record takes priority over the batch flag. For example,
			// with 3 requests, one of them in errorMap, and isSuccess true, the result is 2
			// successes and 1 failure.
			if (!HRStringUtils.isEmpty(errorMap.get(evalObjId))){
				failureBackInfoList.add(new EvalBackInfoResult(evalObjId, errorMap.get(evalObjId)));
				continue;
			}
			// When the batch failed, records without their own error get the generic system-error
			// message instead of being counted as successes.
			if (!isSuccess){
				failureBackInfoList.add(new EvalBackInfoResult(evalObjId, ResManager.loadKDString("系统异常，请联系管理员或稍后再试。", "ActEvalObjConfirmBackDomainService_6", "opmc-epa-formplugin")));
				continue;
			}
			sucessBackInfoList.add(new EvalBackInfoResult(evalObjId, ResManager.loadKDString("处理成功。", "ActEvalObjConfirmBackDomainService_7", "opmc-epa-formplugin")));
		}

		// The total is the request size, so duplicate ids are counted once for each time they
		// appear.
		evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
		evalBatchBackResult.setSuccessCount(sucessBackInfoList.size());
		evalBatchBackResult.setFailureCount(failureBackInfoList.size());
		return evalBatchBackResult;
	}
}
