/*
 * Starts the indicator-formulation workflow for a batch of evaluation objects and collects a
 * failure reason for each object that cannot start. startFormulateFlow loads the objects and takes
 * the execute scheme and handler setting mode from the first object's activity. It then hands the
 * whole array to validateBeforeStart, which writes reasons into a shared result map and returns
 * the objects that passed. All requested objects carry start status "20" while one process per
 * passing object is started under a shared batch number. Successful starts are saved with process
 * records and announced through one merged handler message, and failed starts add reasons to the
 * same map.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.vo.ResponseResult;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.dto.SendMessageDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuMsgMergeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

public class ActivityEvaluationObjectDomainService {
    /**
     * 启动制定流程
     *
     * @param evalObjectIds 评估对象id
     * @param nodeIndex 节点下标
     * @return 结果集
     */
    public ResponseResult startFormulateFlow(List<Long> evalObjectIds, int nodeIndex) {
        // An empty or null id list fails at once, before anything is queried or any status is
        // touched; the failure still carries code 200, as the later failures do.
        if (ObjectUtils.isEmpty(evalObjectIds)) {
            return ResponseResult.fail(
                200,
                ResManager.loadKDString(
                    "要启动的评估对象ID[evalObjectIds]为必填项", "ActivityEvaluationObjectDomainService_65",
                    "opmc-epa-business"));
        }
        // 查询评估对象信息
        DynamicObject[] evalObjs = queryEvaluationObjectById(evalObjectIds);
        // The first object's activity decides the execute scheme, and so the workflow and setting
        // mode, for the whole batch, so every id passed in is expected to belong to the same
        // activity.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(
            activityDy.getLong("executescheme.id"));
        // 查询流程定配置的处理人设置方式
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(
            executeScheme.getLong("perfworkflow.id"),
            "1");
        // Keyed by evaluation object id with a readable reason as value; validateBeforeStart and
        // the start loop below both write into it, and it is returned on success as well as
        // failure, so callers see per-object problems even when others started.
        Map<Long, String> resultMap = new HashMap<>(16);
        // 校验数据合法性
        Tuple<List<DynamicObject>, String> checkResult = validateBeforeStart(
            evalObjs, resultMap);
        // Only item1 is used because validateBeforeStart always returns an empty string as item2.
        List<DynamicObject> evalObjPassList = checkResult.item1;
        // When every object was rejected, the method returns before the start status is changed,
        // so no object is left flagged "20".
        if (ObjectUtils.isEmpty(evalObjPassList)) {
            return ResponseResult.fail(200, resultMap);
        }

        // 更新评估对象启动状态
        updateEvalObjStartStatus(evalObjectIds, "20");

        // One timestamp and one operator id are shared by every object updated and every record
        // written in this call.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // A single batch number ties all process starts in this call together; it is reused below
        // to send one merged handler message instead of one per object.
        String batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.INDICATOR_START);
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        // evalObjPassList holds the same DynamicObject instances as evalObjs, so updateEvalObj
        // changes the elements of the array that is saved after the loop.
        for (int i = 0; i < evalObjPassList.size(); i++) {
            DynamicObject evalObj = evalObjPassList.get(i);
            FlowRuResultBo flowRuResultBo = this.startProcess(evalObj, settingMode, batchNo);
            // A null result is the only start failure detected here; the object gets a reason, and
            // no update or process record is made for it.
            if (flowRuResultBo == null) {
                String reason = ResManager.loadKDString(
                    "{0}（{1}）：调用启动指标制定工作流接口失败，请稍后再试。", "ActivityEvaluationObjectDomainService_24",
                    "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                long evalObjId = evalObj.getLong("id");
                resultMap.put(evalObjId, reason);
            } else {
                // Only objects whose process actually started are updated and get an activity
                // record, which keeps the saved records in step with the started flows.
                updateEvalObj(nodeIndex, date, userId, evalObj);
                activityRecordList.add(this.getActivityRecord(nodeIndex, evalObj, date, userId));
            }
        }
        // 保存更新后的评估对象信息
        saveEvaluationObject(evalObjs);
        // 更新评估对象启动状态
        updateEvalObjStartStatus(evalObjectIds, "10");
        // 保存过程记录
        if (!ObjectUtils.isEmpty(activityRecordList)) {
            // Records are saved and the merged message is sent only when at least one process
            // started; with zero successes, no empty save or message is made.
            new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
            // 发送合并后的流程处理人消息
            SendMessageDTO SendMessageDTO1 = new SendMessageDTO(batchNo, new FlowMsgMergeEnumBO(
                FlowRuMsgMergeEnum.START_FORMULATE_SIN, FlowRuMsgMergeEnum.START_FORMULATE_MUL));
            new FlowHandlerBatchDomainService().sendMessageMerge(Collections.singletonList(SendMessageDTO1));
        }
        // Success is returned even if some or all starts failed in the loop; a non-empty resultMap
        // is then the only sign of partial failure.
        return ResponseResult.success(resultMap);
    }

    /**
     * 启动指标制定流程前校验，校验内容如下：</br>
     * 1.当前评估对象在待制定列表中存在</br>
     * 2.当前评估对象预实例化ID存在</br>
     * 3.当前评估对象启动状态不为“启动中”</br>
     * 4.当前评估对象关联的流程存在</br>
     * 5.表单中区域及指标的权重或分值之和符合要求</br>
     *
     * @param evalObjs 评估对象信息
     * @param resultMap 返回结果集合
     * @return 通过校验的评估对象
     */
    private Tuple<List<DynamicObject>, String> validateBeforeStart(
        DynamicObject[] evalObjs, Map<Long, String> resultMap) {
        // 考核活动
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
        // 执行方案
        DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(
            activityDy.getLong("executescheme.id"));
        // 执行方案表单
        DynamicObject assessform = executeScheme.getDynamicObject("assessform");
        // 得分计算方式
        String assFormat = assessform.getString("scorecalcway");
        // 查询流程定配置的处理人设置方式
        String settingMode = new FlowDefProcDomainService().getHandlerSettingMode(
            executeScheme.getLong("perfworkflow.id"),
            "1");

        // 评分体系
        DynamicObject scoreSystemDy = new AssessActivityApplicationService().queryScoreSystemByActId(
            activityDy.getLong("id"));
        // maxScoreOfSystem is the lower bound checked in score mode when the flow has no formulate
        // node, and the comparison value for area totals.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");
        // 分值上限
        BigDecimal limitMaxScore = getBigLimitMaxSore(activityDy, maxScoreOfSystem);

        // 指标预实例
        Map<Long, DynamicObject> areaInstanceMap = new ActivityEvaluationObjectApplicationService().queryEvaluationGenAreaInstance(
            Arrays.asList(evalObjs));
        // 权重制按指标权重汇总，分值制按指标分值汇总
        String target = HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "weight" : "indctrscore";
        // The per-object indicator total from this map is read below by evaluation object id, and
        // a missing entry counts as zero.
        Map<Long, BigDecimal> normalAreaSumMap = new ActivityEvaluationObjectApplicationService().getNormalAreaSumMap(
            evalObjs, areaInstanceMap, target);
        // 区域中指标之和与区域值不符的评估对象
        Map<Long, Long> areaSumScoreMap = new ActivityEvaluationObjectApplicationService().getNormalAreaSumGtMap(
            evalObjs, areaInstanceMap, assFormat);
        // 区域分值值是否为100%/基准最高值
        BigDecimal compareVal =
            HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? new BigDecimal(100)
                : maxScoreOfSystem;
        // A non-empty entry marks an object whose area total differs from compareVal, which is 100
        // in weighting mode and the scoring system's maximum otherwise.
        Map<Long, BigDecimal> areaScoreNotEqMap = new ActivityEvaluationObjectApplicationService().getAreaScoreNotEqMap(
            evalObjs, compareVal, areaInstanceMap, assFormat);
        // 查询强控区域中的区域权重校验是否为0
        Map<Long, Boolean> checkForcedControlZeroMap =
            new ActivityEvaluationObjectApplicationService().checkForcedControlZeroMap(evalObjs,
                    HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ? "areaweight"
                        : "areascore",
                    HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode()) ?
                        new BigDecimal(100) : limitMaxScore);
        // 校验合法性
        // 1.当前评估对象在待制定列表中存在
        // 2.当前评估对象预实例化ID存在
        // 3.当前评估对象启动状态不为“启动中”
        // 4.当前评估对象关联的流程存在
        List<Long> flowIds = Arrays.stream(evalObjs)
            .map(
                evalObject -> evalObject.getLong(
                    "formulateflowins.id")).collect(Collectors.toList());
        // 校验流程配置
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(flowIds);
        // Objects are checked in a fixed order, and the first failing check writes its reason and
        // continues, so each rejected object gets exactly one reason and is never added to the
        // pass list.
        List<DynamicObject> evalObjPassList = new ArrayList<>(10);
        for (int i = 0; i < evalObjs.length; i++) {
            DynamicObject evalObj = evalObjs[i];
            long evalObjId = evalObj.getLong("id");
            // This prefix is used only by the handler-configuration check below; the other reasons
            // build the name and number through their resource strings.
            String personDesc = MessageFormat.format("{0}（{1}）：", evalObj.getString(
                    "person.name"),
                evalObj.getString("person.number"));

            // Only objects whose assess status equals JOINED can start; any other status is
            // reported as not being in the to-formulate list.
            if (!HRStringUtils.equals(evalObj.getString("assessstaus"),
                AssessStausEnum.JOINED.getStatus())) {
                String reason = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。",
                    "ActivityEvaluationObjectDomainService_25", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            // An id of 0 means no pre-instantiated flow instance exists yet, so the object is
            // rejected with a wait-and-retry reason.
            if (evalObj.getLong("formulateflowins.id")
                == 0) {
                String reason = ResManager.loadKDString("{0}（{1}）：正在预实例化指标制定流程，请稍后。",
                    "ActivityEvaluationObjectDomainService_49", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            String startStatus = evalObj.getString("startstatus");
            // Rejects objects already flagged "20"; startFormulateFlow sets this flag on its ids,
            // so objects flagged by an earlier call and not yet reset are refused.
            if (HRStringUtils.equals(startStatus, "20")) {
                String reason = ResManager.loadKDString("{0}（{1}）：“指标制定-待制定”列表中找不到该数据，请检查后再执行。",
                    "ActivityEvaluationObjectDomainService_27", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            if (ObjectUtils.isEmpty(
                evalObj.getDynamicObject("formulateflow"))) {
                String reason = ResManager.loadKDString("{0}（{1}）：请配置流程。",
                    "ActivityEvaluationObjectDomainService_28", "opmc-epa-business",
                    evalObj.getString("person.name"),
                    evalObj.getString("person.number"));
                resultMap.put(evalObjId, reason);
                continue;
            }
            // 处理人设置方式为“20”时，校验处理人配置结果
            if (HRStringUtils.equals(settingMode, "20")) {
                // The verifier's message map is read by evaluation object id, and only the values
                // of the first map in the list become the reason text.
                List<Map<Long, String>> roleCheckList =
                    (List<Map<Long, String>>) flowCommonResultBo.getMsgMap().get(evalObjId);
                // Both a "-1" result code and a non-empty list for this object are needed; an
                // object absent from the map passes this check even when the code is "-1".
                if (HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")
                    && !ObjectUtils.isEmpty(roleCheckList)) {
                    String reason = personDesc + roleCheckList.get(0).values().toString();
                    resultMap.put(evalObjId, reason);
                    continue;
                }
            }
            // 是否有“制定”节点
            boolean hasFormulateNode = hasFormulateNode(executeScheme, evalObj);
            if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
                // Weighting example: a total of 120 fails the greater-than-100 check, and a total
                // of 80 fails only when the flow has no formulate node; with such a node, 80 goes
                // on to the area checks.
                BigDecimal sumWeightScore =
                    normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0)
                        : normalAreaSumMap.get(evalObjId);
                // A null Boolean is treated as false, so objects absent from the forced-control
                // map are not rejected by this check.
                if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。",
                        "ActivityEvaluationObjectDomainService_30", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (sumWeightScore.compareTo(new BigDecimal(100)) > 0) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。",
                        "ActivityEvaluationObjectDomainService_30", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!hasFormulateNode
                    && sumWeightScore.compareTo(new BigDecimal(100)) < 0) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“权重”之和须等于100%。",
                        "ActivityEvaluationObjectDomainService_31", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“权重”之和须等于区域“权重”。",
                        "ActivityEvaluationObjectDomainService_32", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域权重都大于0时，区域权重之和应等于100%。",
                        "ActivityEvaluationObjectDomainService_33", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else {
                    evalObjPassList.add(evalObj);
                }
            } else {
                // Score example with a system maximum of 100: a total of 90 fails only when the
                // flow has no formulate node, while a total above limitMaxScore fails whether or
                // not the node exists.
                BigDecimal sumIndctrScore =
                    normalAreaSumMap.get(evalObjId) == null ? new BigDecimal(0)
                        : normalAreaSumMap.get(evalObjId);
                if (checkForcedControlZeroMap.get(evalObjId) != null && checkForcedControlZeroMap.get(evalObjId)) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：表单中区域“分值”之和须等于评分分制的“基准最高分”。",
                        "ActivityEvaluationObjectDomainService_1", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (sumIndctrScore.compareTo(limitMaxScore) > 0) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应小于或等于区域“分值”。",
                        "ActivityEvaluationObjectDomainService_34", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!hasFormulateNode
                    && sumIndctrScore.compareTo(maxScoreOfSystem) < 0) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：所使用的指标制定流程没有“制定”节点时，表单中所有指标“分值”之和须等于评分分制的“基准最高分”。",
                        "ActivityEvaluationObjectDomainService_35", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaSumScoreMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString("{0}（{1}）：区域中指标“分值”之和应等于区域“分值”。",
                        "ActivityEvaluationObjectDomainService_36", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else if (!ObjectUtils.isEmpty(areaScoreNotEqMap.get(evalObjId))) {
                    String reason = ResManager.loadKDString(
                        "{0}（{1}）：表单中区域“分值”之和须等于评分分制的“基准最高分”。",
                        "ActivityEvaluationObjectDomainService_1", "opmc-epa-business",
                        evalObj.getString("person.name"),
                        evalObj.getString("person.number"));
                    resultMap.put(evalObjId, reason);
                } else {
                    evalObjPassList.add(evalObj);
                }
            }
        }
        // The second tuple element is always empty; rejected objects are reported only through
        // resultMap.
        return Tuple.create(evalObjPassList, "");
    }

    /**
     * 更新评估对象启动状态
     *
     * @param evalObjectIds 评估对象信息ID
     * @param status 启动状态
     */
    protected void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // Reloads the objects by id instead of using the caller's instances, so only the start
        // status is written here and the caller's unsaved changes are left untouched.
        DynamicObject[] startingObj = queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj)
            .forEach(evalObj -> evalObj.set("startstatus", status));
        saveEvaluationObject(startingObj);
    }

}
