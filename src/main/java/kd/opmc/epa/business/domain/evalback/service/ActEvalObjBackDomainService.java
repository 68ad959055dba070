/*
 * Checks and carries out the return of activity evaluation objects to an earlier workflow point,
 * and records each object's outcome in an EvalBatchBackResult. The two check-only entry points
 * load the evaluation objects by id and count each request as a success or a failure, with a
 * localized reason, without changing any data. evalBatchBack loads the same records and drops
 * requests that fail the same kind of checks. It then splits the rest into node rollbacks (no task
 * list) and task rollbacks (one parameter per task), sends each group to the workflow service and
 * turns its reply into per-object outcomes. Finally it passes every successful id to returnEval;
 * the result object is the shared state that each step appends to.
 */
package kd.opmc.epa.business.domain.evalback.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackTaskDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * 活动评估对象退回领域服务类
 *
 */
public class ActEvalObjBackDomainService {
    /** 日志 */
    private static final Log LOG = LogFactory.getLog(IndicatorGroupDomainService.class);

    /**
     * Returns the instance held by ServiceFactory rather than a new object; the class keeps no
     * instance state apart from the static logger, so callers can share it.
     */
    public static ActEvalObjBackDomainService getInstance() {
        return ServiceFactory.getService(ActEvalObjBackDomainService.class);
    }

    /**
     * 评估信息推送退回数据校验
     * 
     * @param evalBatchBackDtoList
     * @return
     */
    public EvalBatchBackResult validateEvalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        // 返回结果集合
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        // A null or empty list yields an empty result whose total count is never set, and no
        // lookup is made.
        if (CollectionUtils.isEmpty(evalBatchBackDtoList)) {
            LOG.info("BatchBack's evalBatchBackDtoList is null!");
            return evalBatchBackResult;
        }
        // 总记录数
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        // The loop in the called method records each request exactly once, as a success or as a
        // failure, so the two counts add up to the total set above.
        validateEvalBatchBackDeal(evalBatchBackDtoList, evalBatchBackResult);
        return evalBatchBackResult;
    }

    /**
     * 评估信息推送退回校验处理
     * 
     * @param evalBatchBackDtoList
     * @param evalBatchBackResult
     */
    private void validateEvalBatchBackDeal(List<EvalBatchBackDto> evalBatchBackDtoList,
        EvalBatchBackResult evalBatchBackResult) {
        // 按评估对象id查询评估对象数据
        List<Long> evalObjIdList = evalBatchBackDtoList.stream().map(evalBatchBackDto -> evalBatchBackDto.getEvalObjId())
            .collect(Collectors.toList());
        // One batch query covers all ids; the returned map is keyed by evaluation object id, and
        // each request looks up its own record in it.
        Map<Long, DynamicObject> evalMap =
            new ActivityEvaluationObjectDomainService().queryEvalObjById(evalObjIdList);
        // 校验成功固定原因
        String successReason = ResManager.loadKDString("退回校验成功。", "ActEvalObjBackDomainService_0",
            "opmc-epa-business", new Object[] {});
        // Checks run in a fixed order and the first one that fails decides the recorded reason;
        // for example, a request whose finish type is manual input and whose target node id is 0
        // is reported only with the manual-input message.
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            DynamicObject evalObjDy = evalMap.get(evalBatchBackDto.getEvalObjId());
            if (HRObjectUtils.isEmpty(evalObjDy)) {
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                    ResManager.loadKDString("该数据不存在，请检查后再执行。",
                        "ActEvalObjBackDomainService_9",
                        "opmc-epa-business",
                        new Object[0]));
                continue;
            }
            // The finish type is compared as a string against the type codes of
            // EvalfinishtypeEnum; any other value passes these three checks and moves on to the
            // node checks.
            String evalfinishtype = evalObjDy.getString("evalfinishtype");
            if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.NOPART_EVAL.getType())) {
                // 增加失败数
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                    ResManager.loadKDString("绩效评估的完成方式为“不参与评估”，不支持退回操作。",
                        "ActEvalObjBackDomainService_1",
                        "opmc-epa-business",
                        new Object[] {}));
                // continue skips the remaining checks, so a failing request never also reaches the
                // success branch at the end of the loop.
                continue;
            }

            if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.HANDWORK_INPUT.getType())) {
                // 增加失败数
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                    ResManager.loadKDString("绩效评估的完成方式为“手工录入”，不支持退回。",
                        "ActEvalObjBackDomainService_2",
                        "opmc-epa-business",
                        new Object[] {}));
                continue;
            }
            if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.FINISH_EVAL.getType())) {
                // 增加失败数
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                    ResManager.loadKDString("绩效评估完成方式为“结束评估”，不支持退回操作。",
                        "ActEvalObjBackDomainService_3",
                        "opmc-epa-business",
                        new Object[] {}));
                continue;
            }
            // The null test must come first, because the comparison with 0L unboxes the Long and
            // would throw on null; a missing node id and a zero node id are both treated as having
            // no target to return to.
            if (null == evalBatchBackDto.getRuNodeId() || 0L == evalBatchBackDto.getRuNodeId()) {
                // 增加失败数
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                    ResManager.loadKDString("目标节点没有可退回的评估任务。",
                        "ActEvalObjBackDomainService_4",
                        "opmc-epa-business",
                        new Object[] {}));
                continue;
            }
            // 校准节点(6)且节点状态为校准中(20)时不可退回
            if (evalObjDy.getLong("assessnode.id") == 6
                && HRStringUtils.equals("20",
                evalObjDy.getString("nodestatus"))) {
                // 增加失败数
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                    ResManager.loadKDString("该评估对象正在校准，不支持退回。", "ActEvalObjBackDomainService_11",
                        "opmc-epa-business", new Object[] {}));
                continue;
            }
            // 增加成功数
            evalBatchBackResult.addSuccessCount(1);
            // The same fixed success text is attached to every request that passes all the checks.
            evalBatchBackResult.addSuccessBackInfoList(evalBatchBackDto.getEvalObjId(), successReason);
        }
    }

    /**
     * 评估校准退回校验
     *
     * @param evalBatchBackDtoList
     * @return
     */
    public EvalBatchBackResult validateCalibBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        // 返回结果集合
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        // Same empty-input handling as validateEvalBatchBack: no total is set and no lookup is
        // made.
        if (CollectionUtils.isEmpty(evalBatchBackDtoList)) {
            LOG.info("BatchBack's evalBatchBackDtoList is null!");
            return evalBatchBackResult;
        }
        // 总记录数
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        // Apart from the missing-record check, only the calibration-state check applies here;
        // finish type and target node are not examined.
        validateCalibBatchBackDeal(evalBatchBackDtoList, evalBatchBackResult);
        return evalBatchBackResult;
    }


    /**
     * 评估校准退回校验处理
     *
     * @param evalBatchBackDtoList
     * @param evalBatchBackResult
     */
    private void validateCalibBatchBackDeal(List<EvalBatchBackDto> evalBatchBackDtoList,
                                              EvalBatchBackResult evalBatchBackResult) {
        List<Long> evalObjIdList = evalBatchBackDtoList.stream().map(evalBatchBackDto -> evalBatchBackDto.getEvalObjId())
                .collect(Collectors.toList());
        Map<Long, DynamicObject> evalMap = new ActivityEvaluationObjectDomainService().queryEvalObjById(evalObjIdList);
        // 校验成功固定原因
        String successReason = ResManager.loadKDString("退回校验通过。", "ActEvalObjBackDomainService_12",
                "opmc-epa-business", new Object[]{});
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            DynamicObject evalObjDy = evalMap.get(evalBatchBackDto.getEvalObjId());
            if (HRObjectUtils.isEmpty(evalObjDy)) {
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                        ResManager.loadKDString("该数据不存在，请检查后再执行。",
                                "ActEvalObjBackDomainService_9",
                                "opmc-epa-business",
                                new Object[0]));
                continue;
            }
            // 校准节点(6)且节点状态为校准中(20)时不可退回
            if (evalObjDy.getLong("assessnode.id") == 6
                    && HRStringUtils.equals("20",
                    evalObjDy.getString("nodestatus"))) {
                // 增加失败数
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                        ResManager.loadKDString("该评估对象正在校准，不支持退回。", "ActEvalObjBackDomainService_11",
                                "opmc-epa-business", new Object[]{}));
                // Every request is recorded exactly once, so after the loop
                // success plus failure equals the total.
                continue;
            }else{
                // 增加成功数
                evalBatchBackResult.addSuccessCount(1);
                evalBatchBackResult.addSuccessBackInfoList(evalBatchBackDto.getEvalObjId(), successReason);
            }
        }
    }

    /**
     * Performs the actual return. The three steps must run in this order: the split records early
     * failures and builds the workflow requests, the workflow calls add their outcomes to the
     * result, and only then does uptEvalProcessData read the success list. Running the update any
     * earlier would find no successes to process.
     */
    public EvalBatchBackResult evalBatchBack(List<EvalBatchBackDto> evalBatchBackDtoList) {
        // 返回结果集合
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        if (CollectionUtils.isEmpty(evalBatchBackDtoList)) {
            LOG.info("BatchBack's evalBatchBackDtoList is null!");
            return evalBatchBackResult;
        }
        // 总记录数
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        // The returned map holds three lists under the keys nodeBackList, taskBackList and
        // taskBackDtoList; these keys must match the ones read in startFlowBatchBack.
        Map<String, Object> splitMap = splitEvalBatchBackData(evalBatchBackDtoList, evalBatchBackResult);
        startFlowBatchBack(splitMap, evalBatchBackResult);
        // Only objects that the workflow service accepted reach this step, because the split step
        // adds nothing to the success list.
        uptEvalProcessData(evalBatchBackResult);
        return evalBatchBackResult;
    }

    /**
     * 工作流退回
     *
     * @param splitMap
     * @param evalBatchBackResult
     */
    private void startFlowBatchBack(Map<String, Object> splitMap, EvalBatchBackResult evalBatchBackResult) {
        // The unchecked casts rely on splitEvalBatchBackData always storing these lists, possibly
        // empty, under these exact keys.
        List<RollbackParamBo> nodeBackList = (List<RollbackParamBo>) splitMap.get("nodeBackList");
        // An empty list skips the workflow call entirely, so nothing is recorded for the node
        // group.
        if (CollectionUtils.isNotEmpty(nodeBackList)) {
            FlowValidateResultBo flowValidateResultBo =
                new FlowRuSecondDomainService().rollbackToSpecifiedNode(nodeBackList);
            setEvalBatchBackNodeResult(evalBatchBackResult, nodeBackList, flowValidateResultBo);
        }
        List<RollbackParamBo> taskBackList = (List<RollbackParamBo>) splitMap.get("taskBackList");
        // The task parameters can hold several entries per evaluation object, one per task, so
        // results are counted from the request list instead, which holds one entry per object. For
        // example, one object with three tasks sends three parameters but adds one success or one
        // failure.
        List<EvalBatchBackDto> taskBackDtoList = (List<EvalBatchBackDto>) splitMap.get("taskBackDtoList");
        if (CollectionUtils.isNotEmpty(taskBackList)) {
            FlowValidateResultBo flowValidateResultBo =
                new FlowRuSecondDomainService().rollbackToSpecifiedTask(taskBackList);
            setEvalBatchBackTaskResult(evalBatchBackResult, taskBackDtoList, flowValidateResultBo);
        }
    }

    /**
     * type 为 "0" 时记录失败信息，否则记录成功信息
     *
     * @param evalBatchBackResult
     * @param backList
     * @param type
     * @param dealReason
     */
    public void addAllBackInfoListWithType(EvalBatchBackResult evalBatchBackResult, List<RollbackParamBo> backList,
        String type, String dealReason) {
        // Adds one info entry per parameter, using its evaluation object id; the counts are not
        // changed here, so callers adjust them separately.
        for (RollbackParamBo RollbackParamBo : backList) {
            if (HRStringUtils.equals("0", type)) {
                evalBatchBackResult.addFailureBackInfoList(RollbackParamBo.getActevalobjId(), dealReason);
            } else {
                evalBatchBackResult.addSuccessBackInfoList(RollbackParamBo.getActevalobjId(), dealReason);
            }
        }
    }

    /**
     * 流程推送退回任务退回结果处理
     *
     * @param evalBatchBackResult
     * @param taskBackList
     * @param flowValidateResultBo
     */
    private void setEvalBatchBackTaskResult(EvalBatchBackResult evalBatchBackResult,
        List<EvalBatchBackDto> taskBackList, FlowValidateResultBo flowValidateResultBo) {
        // A null reply from the workflow service marks every request in the task group as failed,
        // with one shared message.
        if (null == flowValidateResultBo) {

            // 全部失败处理
            evalBatchBackResult.addFailureCount(taskBackList.size());
            evalBatchBackResult.addAllFailureBackInfoList(taskBackList,
                ResManager.loadKDString("调用流程退回评估人接口返回结果为空。",
                    "ActEvalObjBackDomainService_5",
                    "opmc-epa-business",
                    new Object[0]));
            return;
        }
        // 流程推送退回任务退回
        String successReason = ResManager.loadKDString("退回成功。", "ActEvalObjBackDomainService_6",
            "opmc-epa-business", new Object[] {});
        String code = flowValidateResultBo.getCode();
        Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
        // Per-object outcomes are read only when the code is not "1" and the map has entries; the
        // map is looked up by evaluation object id. For example, code "0", map {101: message} and
        // requests 101 and 102 give a failure for 101 with that message and a success for 102.
        if (!HRStringUtils.equals("1", code) && !MapUtils.isEmpty(validateMap)) {
            // 部分成功处理
            for (EvalBatchBackDto backDto : taskBackList) {
                Long evalObjId = backDto.getEvalObjId();
                String validateErrorMsg = validateMap.get(evalObjId);
                if (HRStringUtils.isEmpty(validateErrorMsg)) {
                    // 增加成功数
                    evalBatchBackResult.addSuccessCount(1);
                    evalBatchBackResult.addSuccessBackInfoList(evalObjId, successReason);
                } else {
                    // 增加失败数
                    evalBatchBackResult.addFailureCount(1);
                    evalBatchBackResult.addFailureBackInfoList(evalObjId, validateErrorMsg);
                }
            }
        } else {
            // 全部成功处理
            evalBatchBackResult.addSuccessCount(taskBackList.size());
            // Reached when the code is "1" or the map is empty; every object in the group is then
            // counted as returned with the same success text.
            evalBatchBackResult.addAllSuccessBackInfoList(taskBackList, successReason);
        }
    }

    /**
     * 流程推送退回节点退回结果处理
     *
     * @param evalBatchBackResult
     * @param backList
     * @param flowValidateResultBo
     */
    private void setEvalBatchBackNodeResult(EvalBatchBackResult evalBatchBackResult, List<RollbackParamBo> backList,
        FlowValidateResultBo flowValidateResultBo) {
        // Handled the same way as the task group, but each node parameter already stands for
        // exactly one evaluation object, so the parameter list is used directly for both counts
        // and info entries.
        if (null == flowValidateResultBo) {
            // 全部失败处理
            evalBatchBackResult.addFailureCount(backList.size());
            // Type "0" sends every entry to the failure info list.
            addAllBackInfoListWithType(evalBatchBackResult, backList, "0",
                ResManager.loadKDString("调用流程退回节点接口返回结果为空。",
                    "ActEvalObjBackDomainService_7",
                    "opmc-epa-business",
                    new Object[0]));
            return;
        }
        // 流程推送退回节点退回
        String successReason = ResManager.loadKDString("退回成功。", "ActEvalObjBackDomainService_8",
            "opmc-epa-business", new Object[] {});
        String code = flowValidateResultBo.getCode();
        Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
        // Same rule as for tasks: a code other than "1" with a non-empty map gives per-object
        // outcomes, keyed by the parameter's evaluation object id.
        if (!HRStringUtils.equals("1", code) && !MapUtils.isEmpty(validateMap)) {
            // 部分成功处理
            for (RollbackParamBo backDto : backList) {
                Long evalObjId = backDto.getActevalobjId();
                String validateErrorMsg = validateMap.get(evalObjId);
                if (HRStringUtils.isEmpty(validateErrorMsg)) {
                    // 增加成功数
                    evalBatchBackResult.addSuccessCount(1);
                    evalBatchBackResult.addSuccessBackInfoList(evalObjId, successReason);
                } else {
                    // 增加失败数
                    evalBatchBackResult.addFailureCount(1);
                    evalBatchBackResult.addFailureBackInfoList(evalObjId, validateErrorMsg);
                }
            }
        } else {
            // 全部成功处理
            evalBatchBackResult.addSuccessCount(backList.size());
            // Type "1" sends every entry to the success info list.
            addAllBackInfoListWithType(evalBatchBackResult, backList, "1", successReason);
        }
    }

    /**
     * 更新评估对象及节点数据
     *
     * @param evalBatchBackResult
     */
    private void uptEvalProcessData(EvalBatchBackResult evalBatchBackResult) {
        // At this point the success list holds only returns confirmed by the workflow calls, since
        // the split step records failures only.
        List<EvalBackInfoResult> sucessBackInfoList = evalBatchBackResult.getSucessBackInfoList();
        if (CollectionUtils.isEmpty(sucessBackInfoList)) {
            return;
        }
        List<Long> evalObjIdList =
            sucessBackInfoList.stream().map(sucessBackInfo -> sucessBackInfo.getEvalObjId()).collect(Collectors.toList());
        // All successful ids go to returnEval in a single call; a batch with no successes returns
        // earlier and makes no call.
        new ActEvalObjManageDomainService().returnEval(evalObjIdList);
    }

    /**
     * 评估数据拆分为节点退回和任务退回数据
     *
     * @param evalBatchBackDtoList
     * @param evalBatchBackResult
     * @return
     */
    private Map<String, Object> splitEvalBatchBackData(List<EvalBatchBackDto> evalBatchBackDtoList,
        EvalBatchBackResult evalBatchBackResult) {
        // The expected size only sizes the map; exactly three entries are stored.
        Map<String, Object> splitMap = Maps.newHashMapWithExpectedSize(16);
        // 按评估对象id查询评估对象数据
        List<Long> evalObjIdList = evalBatchBackDtoList.stream().map(evalBatchBackDto -> evalBatchBackDto.getEvalObjId())
            .collect(Collectors.toList());
        // The records are loaded once for the whole batch, and requests are matched to them by
        // evaluation object id.
        Map<Long, DynamicObject> evalMap =
            new ActivityEvaluationObjectDomainService().queryEvalObjById(evalObjIdList);
        // 以下两个集合最终传递到流程平台做退回处理
        List<RollbackParamBo> nodeBackList = Lists.newArrayListWithCapacity(10);
        List<RollbackParamBo> taskBackList = Lists.newArrayListWithCapacity(10);
        // 以下集合稍作处理构造评估批量退回结果集合
        List<EvalBatchBackDto> taskBackDtoList = Lists.newArrayListWithCapacity(10);
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            DynamicObject evalObjDy = evalMap.get(evalBatchBackDto.getEvalObjId());
            // Ids with no loaded record are counted as failures here and never reach the workflow
            // service.
            if (HRObjectUtils.isEmpty(evalObjDy)) {
                evalBatchBackResult.addFailureCount(1);
                evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                    ResManager.loadKDString("该数据不存在，请检查后再执行。",
                        "ActEvalObjBackDomainService_9",
                        "opmc-epa-business",
                        new Object[0]));
                continue;
            }
            // 校验是否可以退回
            boolean whetherEvalBackType = valWhetherEvalBackType(evalBatchBackResult, evalBatchBackDto, evalObjDy);
            // A rejected request already had its failure recorded by the check, so the loop simply
            // skips it.
            if (!whetherEvalBackType) {
                continue;
            }
            // 拆分节点退回和任务退回数据
            if (CollectionUtils.isEmpty(evalBatchBackDto.getTaskList())) {
                // 节点退回
                builderNodeBackList(evalBatchBackDto, evalMap.get(evalBatchBackDto.getEvalObjId()), nodeBackList);
            } else {
                // 任务退回
                builderTaskBackList(evalBatchBackDto, evalMap.get(evalBatchBackDto.getEvalObjId()), taskBackList);
                // The request is kept alongside its task parameters so that outcomes can later be
                // recorded once per evaluation object.
                taskBackDtoList.add(evalBatchBackDto);
            }
        }
        // The lists are stored even when empty, so the casts and emptiness checks in
        // startFlowBatchBack always find them.
        splitMap.put("nodeBackList", nodeBackList);
        splitMap.put("taskBackList", taskBackList);
        splitMap.put("taskBackDtoList", taskBackDtoList);
        return splitMap;
    }

    /**
     * 判断是否能退回
     *
     * @param evalBatchBackResult
     * @param evalBatchBackDto
     * @param evalObjDy
     * @return
     */
    private boolean valWhetherEvalBackType(EvalBatchBackResult evalBatchBackResult,
        EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy) {
        // Runs the same finish-type and target-node checks as the check-only path, in the same
        // order; each failure records its reason and count before returning false, so the caller
        // only has to skip the request.
        String evalfinishtype = evalObjDy.getString("evalfinishtype");
        if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.NOPART_EVAL.getType())) {
            // 增加失败数
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                ResManager.loadKDString("绩效评估的完成方式为“不参与评估”，不支持退回操作。",
                    "ActEvalObjBackDomainService_1",
                    "opmc-epa-business",
                    new Object[] {}));
            return Boolean.FALSE;
        }

        if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.HANDWORK_INPUT.getType())) {
            // 增加失败数
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                ResManager.loadKDString("绩效评估的完成方式为“手工录入”，不支持退回。",
                    "ActEvalObjBackDomainService_2",
                    "opmc-epa-business",
                    new Object[] {}));
            return Boolean.FALSE;
        }
        if (HRStringUtils.equals(evalfinishtype, EvalfinishtypeEnum.FINISH_EVAL.getType())) {
            // 增加失败数
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                ResManager.loadKDString("绩效评估完成方式为“结束评估”，不支持退回操作。",
                    "ActEvalObjBackDomainService_3",
                    "opmc-epa-business",
                    new Object[] {}));
            return Boolean.FALSE;
        }
        // Null is tested before the comparison with 0L, because that comparison unboxes the Long.
        if (null == evalBatchBackDto.getRuNodeId() || 0L == evalBatchBackDto.getRuNodeId()) {
            // 增加失败数
            evalBatchBackResult.addFailureCount(1);
            evalBatchBackResult.addFailureBackInfoList(evalBatchBackDto.getEvalObjId(),
                ResManager.loadKDString("目标节点没有可退回的评估任务。",
                    "ActEvalObjBackDomainService_4",
                    "opmc-epa-business",
                    new Object[] {}));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 任务退回数据拼装
     *
     * @param evalBatchBackDto
     * @param evalObjDy
     * @param taskBackList
     */
    private void builderTaskBackList(EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy,
        List<RollbackParamBo> taskBackList) {
        List<EvalBackTaskDto> taskList = evalBatchBackDto.getTaskList();
        // Builds one rollback parameter per task. Each shares the object's activity, flow
        // instance, target node and reason but carries its own task id and indicator ids; the
        // caller sends only requests that have tasks here.
        for (EvalBackTaskDto evalBackTaskDto : taskList) {
            RollbackParamBo rollbackParamBo = getRollbackParamBo(evalBatchBackDto, evalObjDy);
            rollbackParamBo.setRuTaskId(evalBackTaskDto.getTaskId());
            rollbackParamBo.setIndicatorIds(evalBackTaskDto.getIndicatorIdList());
            taskBackList.add(rollbackParamBo);
        }
    }

    /**
     * 封装对象
     *
     * @param evalBatchBackDto
     * @param evalObjDy
     * @return
     */
    private RollbackParamBo getRollbackParamBo(EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy) {
        // The activity, object id and flow instance come from the loaded record, while the target
        // node and reason come from the request.
        RollbackParamBo rollbackParamBo = new RollbackParamBo();
        rollbackParamBo.setActivityId(evalObjDy.getLong("activity.id"));
        rollbackParamBo.setActevalobjId(evalObjDy.getLong("id"));
        // The same rollback type value is set for both node and task parameters; what separates
        // the groups is which workflow call receives them.
        rollbackParamBo.setRollbackType("2");
        rollbackParamBo.setRuNodeId(evalBatchBackDto.getRuNodeId());
        rollbackParamBo.setRuProcId(evalObjDy.getLong("evalflowins"));
        rollbackParamBo.setReason(evalBatchBackDto.getBackReason());
        return rollbackParamBo;
    }

    /**
     * 节点退回数据拼装
     *
     * @param evalBatchBackDto
     * @param evalObjDy
     * @param nodeBackList
     */
    private void builderNodeBackList(EvalBatchBackDto evalBatchBackDto, DynamicObject evalObjDy,
        List<RollbackParamBo> nodeBackList) {
        // Builds exactly one parameter per evaluation object, with no task id or indicator ids
        // set.
        RollbackParamBo rollbackParamBo = getRollbackParamBo(evalBatchBackDto, evalObjDy);
        nodeBackList.add(rollbackParamBo);
    }
}
