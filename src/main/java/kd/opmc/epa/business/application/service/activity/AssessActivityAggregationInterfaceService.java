/*
 * Resets and rolls back a batch of evaluated objects from one assessment activity across its
 * assessment nodes, and collects each object's outcome into one EvalBatchBackResult. Requests are
 * grouped by business type into roll-back sets, and the sets for types 4, 1 and 6 are validated so
 * that failing objects drop out. The passing objects are loaded and filed into reset lists keyed
 * by the node each one currently sits at. Node keys are then walked from highest to lowest: a node
 * not shown in the activity's workflow passes its list down, while a shown node rolls back first
 * and then resets. Each reset hands its surviving objects to the next lower node, and failed ids
 * are remembered so later roll-backs skip them.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.evalback.entity.EvalBackInfoResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackDto;
import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjBackDomainService;
import kd.opmc.epa.business.domain.evalback.service.ActEvalObjConfirmBackDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.utils.ResetEvalUtil;
import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * 聚合接口业务层
 */
public class AssessActivityAggregationInterfaceService {

    /**
     * Shared helper over the epa_actevalobj entity; here it only loads the evaluated objects that
     * survived validation, by their ids.
     */
    private static final HRBaseServiceHelper evalObjService = new HRBaseServiceHelper("epa_actevalobj");

    private static Log LOGGER = LogFactory.getLog(AssessActivityAggregationInterfaceService.class);

    /**
     * Returns an empty result for a null or empty list. Only the first request's activity id is
     * read, and it is used for both the workflow node set and the time plan, so the whole batch is
     * handled against that one activity.
     */
    public EvalBatchBackResult evalObjResetAndRollBack(List<EvalObjResetAndRollBackReqVO> objs) {
        EvalBatchBackResult evalBatchBackResultOfAll = new EvalBatchBackResult();
        if (objs == null || objs.size() < 1) {
            return evalBatchBackResultOfAll;
        }
        // 查询当前考核方案定义的所有类型
        Set<Long> nodeSet = getActivityNodeIdSet(objs);
        // 按业务类型分组的回退数据
        Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType = new HashMap<>(16);
        // Maps evalObjId to its DTO; a repeated evalObjId keeps the last request's DTO. Validation
        // removes failing ids from this map, so its key set later decides which objects get
        // loaded.
        Map<Long, EvalBatchBackDto> evalBatchBackDtoMap = new HashMap<>(objs.size());
        // 重置处理树，按照业务逻辑，需要颠倒考核环节名称key从大到小逆序这样就能自动排序了
        TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType = new TreeMap<>(new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                // The reversed order makes iteration run from the largest node key down, and makes
                // ceilingKey(k) return the largest key not above k instead of the smallest key not
                // below it.
                return (int) (o2 - o1);
            }
        });
        // Each of the five node keys starts with an empty list, so the main loop visits every one
        // of them even when no object sits there. Lists passed down from higher nodes can
        // therefore keep travelling to lower keys.
        evalObjResetMapByType.put(PassNodeConstants.SET_INDICATOR, new ArrayList<EvalBatchBackDto>(10));
        evalObjResetMapByType.put(PassNodeConstants.EVALUATE_PERF, new ArrayList<EvalBatchBackDto>(10));
        evalObjResetMapByType.put(PassNodeConstants.SUMMARY_PERFORMANCE, new ArrayList<EvalBatchBackDto>(10));
        evalObjResetMapByType.put(PassNodeConstants.CARLIBRATE_PERFORMANCE, new ArrayList<EvalBatchBackDto>(10));
        evalObjResetMapByType.put(PassNodeConstants.CONFIRM_PERFRESULT, new ArrayList<EvalBatchBackDto>(10));
        // 按业务类型分组
        for (EvalObjResetAndRollBackReqVO obj : objs) {
            // The same DTO instance goes into the id map and into the type set; later contains and
            // remove calls on those sets depend on this shared instance.
            evalBatchBackDtoMap.put(obj.getEvalBatchBackDto().getEvalObjId(), obj.getEvalBatchBackDto());
            if (!evalObjRollBackMapByType.containsKey(obj.getBusinessType())) {
                evalObjRollBackMapByType.put(obj.getBusinessType(), new HashSet<EvalBatchBackDto>(10));
            }
            evalObjRollBackMapByType.get(obj.getBusinessType()).add(obj.getEvalBatchBackDto());
        }

        // 校验接口评价、设定指标、校准-回退和重置的考核周期
        this.validateEvalObj(evalObjRollBackMapByType, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        // 加载校验通过的考核对象
        DynamicObject[] evalObjs = evalObjService.loadDynamicObjectArray(evalBatchBackDtoMap.keySet().toArray());
        // 查询活动的考核环节时间计划
        Long activityId = objs.get(0).getEvalBatchBackDto().getActivityId();
        DynamicObject activityDy = (new AssessActivityEntityService()).queryActivityPAssessNode(activityId);
        DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
        int size = timeplanEntry.size();
        // 按考核对象当前所处环节归入重置集合
        for (DynamicObject evalObj : evalObjs) {
            // Objects at SET_INDICATOR or at node id 4 are filed under their own node key; the
            // other named nodes below are likewise filed under themselves.
            if (evalObj.getLong("assessnode.id") == PassNodeConstants.SET_INDICATOR || evalObj.getLong("assessnode.id") == PassNodeConstants.EVALUATE_PERF) {
                evalObjResetMapByType.get(evalObj.getLong("assessnode.id")).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else if (evalObj.getLong("assessnode.id") == PassNodeConstants.CONFIRM_PERFRESULT) {
                evalObjResetMapByType.get(PassNodeConstants.CONFIRM_PERFRESULT).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else if (evalObj.getLong("assessnode.id") == PassNodeConstants.SUMMARY_PERFORMANCE) {
                evalObjResetMapByType.get(PassNodeConstants.SUMMARY_PERFORMANCE).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else if (evalObj.getLong("assessnode.id") == PassNodeConstants.CARLIBRATE_PERFORMANCE) {
                // 重置要求到绩效校准阶段
                evalObjResetMapByType.get(PassNodeConstants.CARLIBRATE_PERFORMANCE).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            } else {
                // Objects at any other node are filed under the activity.id value of the last
                // time-plan entry, so they start from whatever key that entry holds.
                evalObjResetMapByType.get(((DynamicObject) timeplanEntry.get(size - 1)).getLong("activity.id")).add(evalBatchBackDtoMap.get(evalObj.getLong("id")));
            }
        }

        // Holds the ids whose reset failed at a higher node; processRollBack for the lower nodes
        // drops these ids so they are not rolled back after a failed reset.
        Set<Long> failEvalObjSet = new HashSet<>(16);

        // 按照业务类型循环处理 从高到低
        Set<Long> longs = evalObjResetMapByType.keySet();
        // Iterates over a copy of the keys; the loop changes only the lists stored under the keys,
        // never the key set.
        List<Long> ids = new ArrayList<>(longs.size());
        for (Long id : longs) {
            ids.add(id);
        }
        // Order matters here. A type's roll-back runs before its reset, so processRollBackResult
        // can take the rolled-back objects out of that type's reset list. Both steps run before
        // any lower type, so failures and passed-down lists are in place when that lower type is
        // reached.
        for (Long businessType : ids) {
            // 判断当前类型数据在考核过程中是否出现，如果没有处理下一个
            if (!nodeSet.contains(businessType)) {
                // 将重置集合数据挂载到下一级，因为不是所有level都是连续的
                Long preLevel = evalObjResetMapByType.ceilingKey(businessType - 1);
                if (preLevel == null) {
                    continue;
                }
                evalObjResetMapByType.get(preLevel).addAll(evalObjResetMapByType.get(businessType));
                continue;
            }
            // 考核状态统一回退
            processRollBack(businessType, evalObjResetMapByType, evalObjRollBackMapByType, evalBatchBackResultOfAll, failEvalObjSet);
            // 过程环节数据统一重置
            processReset(businessType, evalObjResetMapByType, evalBatchBackResultOfAll, failEvalObjSet);
        }

        // The overall counts come only from what the helpers added; reset steps add only their
        // failure counts.
        return evalBatchBackResultOfAll;
    }

    /**
     * Loads the activity's own performance workflow and, when that load returns null, the workflow
     * of its execute scheme instead. Only entries flagged isshow add their node.id, so a node
     * hidden in the flow counts as absent and the main loop skips it.
     */
    private Set<Long> getActivityNodeIdSet(List<EvalObjResetAndRollBackReqVO> objs) {
        DynamicObject activity = BusinessDataServiceHelper.loadSingle(objs.get(0).getEvalBatchBackDto().getActivityId(), "epa_activity", "executescheme,perfworkflow");
        // 查询当前考核方案定义的所有类型
        Set<Long> nodeSet = new HashSet<>(16);
        DynamicObject perfworkflow = BusinessDataServiceHelper.loadSingle(activity.getLong("perfworkflow.id"), "epa_perfworkflow");
        if (perfworkflow == null) {
            perfworkflow = BusinessDataServiceHelper.loadSingle(activity.getDynamicObject("executescheme").getLong("perfworkflow.id"), "epa_perfworkflow");
        }
        DynamicObjectCollection flowentries = perfworkflow.getDynamicObjectCollection("entryentity");
        for (DynamicObject flowentry : flowentries) {
            if (flowentry.getBoolean("isshow")) {
                nodeSet.add(flowentry.getLong("node.id"));
            }
        }
        return nodeSet;
    }

    /**
     * 校验接口评价、设定指标、校准 - 回退和重置考核周期
     */
    private void validateEvalObj(Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType, EvalBatchBackResult evalBatchBackResultOfAll, Map<Long, EvalBatchBackDto> evalBatchBackDtoMap) {
        // Sets for types 4 and 6 are checked by ActEvalObjBackDomainService and the set for type 1
        // by IndicatorObjDomainService; fileterEvalObj then prunes each checked set in place.
        // Types with no requests are not validated.
        EvalBatchBackResult checkResult = null;
        // 接口评价-回退和重置
        if (evalObjRollBackMapByType.containsKey(PassNodeConstants.EVALUATE_PERF)) {
            // The validator gets a fixed-size list built from an array copy of the set, so it
            // never sees the live set that fileterEvalObj prunes afterwards.
            checkResult = new ActEvalObjBackDomainService().validateEvalBatchBack(Arrays.asList(evalObjRollBackMapByType.get(PassNodeConstants.EVALUATE_PERF).toArray(new EvalBatchBackDto[0])));
            this.fileterEvalObj(evalObjRollBackMapByType.get(PassNodeConstants.EVALUATE_PERF), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        }

        // 设定指标-回退和重置
        if (evalObjRollBackMapByType.containsKey(PassNodeConstants.SET_INDICATOR)) {
            checkResult = new IndicatorObjDomainService().validateIndicatorRollBack(Arrays.asList(evalObjRollBackMapByType.get(PassNodeConstants.SET_INDICATOR).toArray(new EvalBatchBackDto[0])));
            this.fileterEvalObj(evalObjRollBackMapByType.get(PassNodeConstants.SET_INDICATOR), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        }

        // 校准-回退
        if (evalObjRollBackMapByType.containsKey(PassNodeConstants.CARLIBRATE_PERFORMANCE)) {
            checkResult = new ActEvalObjBackDomainService().validateCalibBatchBack(Arrays.asList(evalObjRollBackMapByType.get(PassNodeConstants.CARLIBRATE_PERFORMANCE).toArray(new EvalBatchBackDto[0])));
            this.fileterEvalObj(evalObjRollBackMapByType.get(PassNodeConstants.CARLIBRATE_PERFORMANCE), checkResult, evalBatchBackResultOfAll, evalBatchBackDtoMap);
        }
    }

    /**
     * 过滤出错误数据
     */
    private void fileterEvalObj(Set<EvalBatchBackDto> evalBatchBackDtos, EvalBatchBackResult checkResult, EvalBatchBackResult evalBatchBackResultOfAll, Map<Long, EvalBatchBackDto> evalBatchBackDtoMap) {
        // Does nothing when the check returned no failures. Each failure counts toward both the
        // failure count and the total count of the overall result, and its info entry is copied
        // across unchanged.
        List<EvalBackInfoResult> failureBackInfoList = checkResult.getFailureBackInfoList();
        if (failureBackInfoList == null || failureBackInfoList.size() < 1) {
            return;
        }
        evalBatchBackResultOfAll.addFailureCount(checkResult.getFailureCount());
        evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + checkResult.getFailureCount());
        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failureBackInfoList);

        for (EvalBackInfoResult evalBackInfoResult : failureBackInfoList) {
            // An id missing from the map is skipped. Any other failed DTO leaves both its type set
            // and the id map, which keeps it out of loading and out of every later step.
            if (!evalBatchBackDtoMap.containsKey(evalBackInfoResult.getEvalObjId())) {
                continue;
            }
            evalBatchBackDtos.remove(evalBatchBackDtoMap.get(evalBackInfoResult.getEvalObjId()));
            evalBatchBackDtoMap.remove(evalBackInfoResult.getEvalObjId());
        }
    }

    private void processReset(Long businessType, TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType, EvalBatchBackResult evalBatchBackResultOfAll, Set<Long> failEvalObjSet) {
        // Returns without touching the overall result when this type has no objects left to reset,
        // including a list that processRollBackResult has emptied.
        if (!evalObjResetMapByType.containsKey(businessType) || evalObjResetMapByType.get(businessType).size() < 1) {
            return;
        }
        EvalBatchBackResult evalBatchBackResultOfType = new EvalBatchBackResult();
        // Each node has its own reset call. A type that matches none of them keeps an empty
        // result, which still goes through processResetResult and so still hands its list down to
        // the next lower key.
        if (businessType == PassNodeConstants.SET_INDICATOR) {
            evalBatchBackResultOfType = new IndicatorObjDomainService().batchRollBack(evalObjResetMapByType.get(businessType));
        } else if (businessType == PassNodeConstants.EVALUATE_PERF) {
            // The check prunes the list in place and writes its failures straight into the overall
            // result, so evaluatedReset sees only the objects that passed. These check failures
            // are also added to failEvalObjSet.
            Set<Long> checkFailIds = new HashSet<>(16);
            for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                checkFailIds.add(evalBatchBackDto.getEvalObjId());
            }
            evaluatedResetCheck(evalObjResetMapByType.get(businessType), evalBatchBackResultOfAll);
            for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                checkFailIds.remove(evalBatchBackDto.getEvalObjId());
            }
            failEvalObjSet.addAll(checkFailIds);
            evalBatchBackResultOfType = evaluatedReset(evalObjResetMapByType.get(businessType));
        } else if (businessType == PassNodeConstants.CONFIRM_PERFRESULT) {
            evalBatchBackResultOfType = new ActEvalObjConfirmBackDomainService().evalBatchBack(evalObjResetMapByType.get(businessType));
        } else if (businessType == PassNodeConstants.SUMMARY_PERFORMANCE) {
            if (CollectionUtils.isEmpty(evalObjResetMapByType.get(businessType))) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }

                // The summary and calibration services return one boolean for the whole batch, and
                // the activity id comes from the first DTO. Because errorMap is empty,
                // buildEvalBatchBackResult marks every object as succeeded, or every object as
                // failed, together.
                boolean result = new PerfSumDomainService().dealResetEvalSumByInter(actObjIds, evalObjResetMapByType.get(businessType).get(0).getActivityId());
                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalObjResetMapByType.get(businessType), errorMap, result);
            }
        } else if (businessType.longValue() == PassNodeConstants.CARLIBRATE_PERFORMANCE) {
            if (CollectionUtils.isEmpty(evalObjResetMapByType.get(businessType))) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalObjResetMapByType.get(businessType)) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }
                boolean result = new PerfCalibrationDomainService().calibrationResetByInter(actObjIds, evalObjResetMapByType.get(businessType).get(0).getActivityId());
                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalObjResetMapByType.get(businessType), errorMap, result);
            }
        }

        // Runs for every non-empty type, so its failures are recorded and its survivors are passed
        // down.
        processResetResult(evalBatchBackResultOfType, evalBatchBackResultOfAll, businessType, evalObjResetMapByType, failEvalObjSet);
    }

    /**
     * 构建返回结果
     */
    protected EvalBatchBackResult buildEvalBatchBackResult(List<EvalBatchBackDto> evalBatchBackDtoList, Map<Long, String> errorMap, boolean isSuccess) {
        // A per-object message in errorMap takes precedence over the batch flag; otherwise
        // isSuccess decides. For example, three DTOs with an empty map and isSuccess false give
        // three failures with the system-error text: totalCount 3, successCount 0, failureCount 3.
        EvalBatchBackResult evalBatchBackResult = new EvalBatchBackResult();
        List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResult.getFailureBackInfoList();
        List<EvalBackInfoResult> sucessBackInfoList = evalBatchBackResult.getSucessBackInfoList();
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtoList) {
            Long evalObjId = evalBatchBackDto.getEvalObjId();
            if (!HRStringUtils.isEmpty(errorMap.get(evalObjId))) {
                failureBackInfoList.add(new EvalBackInfoResult(evalObjId, errorMap.get(evalObjId)));
                continue;
            }
            if (!isSuccess) {
                failureBackInfoList.add(new EvalBackInfoResult(evalObjId, ResManager.loadKDString("系统异常，请联系管理员或稍后再试。", "AssessActivityAggregationInterfaceService_0", "opmc-epa-formplugin", new Object[0])));
                continue;
            }
            sucessBackInfoList.add(new EvalBackInfoResult(evalObjId, ResManager.loadKDString("操作成功。", "AssessActivityAggregationInterfaceService_1", "opmc-epa-formplugin", new Object[0])));
        }
        evalBatchBackResult.setTotalCount(evalBatchBackDtoList.size());
        evalBatchBackResult.setSuccessCount(sucessBackInfoList.size());
        evalBatchBackResult.setFailureCount(failureBackInfoList.size());
        return evalBatchBackResult;
    }

    /**
     * 接口评价重置前校验
     */
    private void evaluatedResetCheck(List<EvalBatchBackDto> evalBatchBackDtos, EvalBatchBackResult evalBatchBackResultOfAll) {
        // 评价重置前的校验
        List<Long> ids = new ArrayList<>(evalBatchBackDtos.size());
        // Collects the ids so checkEvalCompletedReset can load all the objects in one query.
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
            ids.add(evalBatchBackDto.getEvalObjId());
        }

        // 已经失败的list
        Map<Long, String> nopassidsByCheck = checkEvalCompletedReset(ids, true);
        // 过滤掉已经校验失败的考核对象
        for (int i = evalBatchBackDtos.size() - 1; i > -1; i--) {
            // Walking the indexes from the end means remove(i) shifts only entries already
            // visited; the removal changes the list held in the reset map itself.
            if (nopassidsByCheck.containsKey(evalBatchBackDtos.get(i).getEvalObjId())) {
                evalBatchBackDtos.remove(i);
            }
        }
        // Each check failure adds to both the total count and the failure count of the overall
        // result, and nothing is added to the success count.
        int failCnt = nopassidsByCheck.size();

        // 总数求和
        evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + failCnt);
        // 失败结果增加
        evalBatchBackResultOfAll.setFailureCount(evalBatchBackResultOfAll.getFailureCount() + failCnt);
        List<EvalBackInfoResult> failList = new ArrayList<>(failCnt);
        Set<Long> longs = nopassidsByCheck.keySet();
        List<Long> objids = new ArrayList<>(longs.size());
        for (Long id : longs) {
            objids.add(id);
        }
        // 返回结果拼接
        for (Long objId : objids) {
            failList.add(new EvalBackInfoResult(objId, nopassidsByCheck.get(objId)));
        }
        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failList);
    }

    /**
     * 校验考核对象的评估数据是否可以重置
     */
    public static Map<Long, String> checkEvalCompletedReset(List<Long> actObjIds, boolean isInterface) {
        // Public and static, so a caller can pass isInterface false, in which case only the
        // ressyncstatus check applies. The ressyncstatus value "20" is tested first, so an object
        // meeting both conditions gets only the archived message. Ids that load no object, or that
        // pass both checks, are absent from the returned map.
        Map<Long, String> resultMap = new HashMap<>(16);
        DynamicObject[] actObjs = (new ActEvalObjManageApplicationService()).queryByPkValues(actObjIds.toArray());
        for (DynamicObject obj : actObjs) {
            String ressyncstatus = obj.getString("ressyncstatus");
            String evalfinishtype = obj.getString("evalfinishtype");
            if ("20".equals(ressyncstatus)) {
                String message = ResManager.loadKDString("绩效结果已归档，不支持重置。", "AssessActivityAggregationInterfaceService_2", "opmc-epa-business", new Object[]{obj.getString("person.name"), obj.getString("person.number")});
                resultMap.put(obj.getLong("id"), message);
            } else if ("30".equals(evalfinishtype) && isInterface) {
                String message = ResManager.loadKDString("该评估对象的绩效评估完成方式为“手工录入”，不支持重置。", "AssessActivityAggregationInterfaceService_3", "opmc-epa-business", new Object[0]);
                resultMap.put(obj.getLong("id"), message);
            }
        }
        return resultMap;
    }

    /**
     * ResetEvalUtil.resetEval returns a map from failed ids to messages; every id it does not name
     * is treated as reset successfully.
     */
    private EvalBatchBackResult evaluatedReset(List<EvalBatchBackDto> evalBatchBackDtos) {
        EvalBatchBackResult evalBatchBackResultOfType = new EvalBatchBackResult();
        List<Long> ids = new ArrayList<>(evalBatchBackDtos.size());
        for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
            ids.add(evalBatchBackDto.getEvalObjId());
        }

        Map<Long, String> nopassidsByReset = ResetEvalUtil.resetEval(ids);
        // 从后往前移除重置失败的考核对象，剩下的为成功结果
        for (int i = ids.size() - 1; i > -1; i--) {
            // Removes the failures from the local id list, working from the end backwards, so only
            // the succeeded ids remain for the success list.
            if (nopassidsByReset.containsKey(ids.get(i))) {
                ids.remove(i);
            }
        }
        // The counts start from a new result, so totalCount and failureCount both end up equal to
        // the number of failures, and successCount is not set here. processResetResult reads only
        // the failure count and the failure list.
        int failCnt = nopassidsByReset.size();
        // 总数求和
        evalBatchBackResultOfType.setTotalCount(evalBatchBackResultOfType.getTotalCount() + failCnt);
        // 失败结果增加
        evalBatchBackResultOfType.setFailureCount(evalBatchBackResultOfType.getFailureCount() + failCnt);
        List<EvalBackInfoResult> failList = new ArrayList<>(failCnt);
        List<EvalBackInfoResult> successList = new ArrayList<>(evalBatchBackDtos.size() - failCnt);
        Set<Long> longs = nopassidsByReset.keySet();
        List<Long> objids = new ArrayList<>(longs.size());
        for (Long id : longs) {
            objids.add(id);
        }
        // 返回结果拼接
        for (Long objId : objids) {
            failList.add(new EvalBackInfoResult(objId, nopassidsByReset.get(objId)));
        }

        for (Long objId : ids) {
            // Success entries carry a null message.
            successList.add(new EvalBackInfoResult(objId, null));
        }

        evalBatchBackResultOfType.setFailureBackInfoList(failList);
        evalBatchBackResultOfType.setSuccessBackInfoList(successList);

        return evalBatchBackResultOfType;
    }

    /**
     * 回退
     */
    private void processRollBack(Long businessType, Map<Long, List<EvalBatchBackDto>> evalObjResetMapByType, Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType, EvalBatchBackResult evalBatchBackResultOfAll, Set<Long> failEvalObjSet) {
        EvalBatchBackResult evalBatchBackResultOfType = null;
        // Returns when no roll-back was requested for this type.
        if (!evalObjRollBackMapByType.containsKey(businessType) || evalObjRollBackMapByType.get(businessType).size() < 1) {
            return;
        }
        // Copies the set into a list so entries can be removed without changing the set;
        // processRollBackResult still needs the full set to clear the reset list.
        List<EvalBatchBackDto> evalBatchBackDtos = new ArrayList<>(evalObjRollBackMapByType.get(businessType).size());
        Iterator<EvalBatchBackDto> iterator = evalObjRollBackMapByType.get(businessType).iterator();
        while (iterator.hasNext()) {
            evalBatchBackDtos.add(iterator.next());
        }
        // 过滤掉重置过程中已失败的考核对象
        for (int i = evalBatchBackDtos.size() - 1; i > -1; i--) {
            // Drops objects whose reset already failed at a higher node.
            if (failEvalObjSet.contains(evalBatchBackDtos.get(i).getEvalObjId())) {
                evalBatchBackDtos.remove(i);
            }
        }
        // Type 1 and EVALUATE_PERF roll back the requested objects. Types 5 and 6 instead reset
        // the requested objects that are in that type's reset list, making the same call as
        // processReset.
        if (businessType.longValue() == PassNodeConstants.SET_INDICATOR) {
            evalBatchBackResultOfType = new IndicatorObjDomainService().batchRollBack(evalBatchBackDtos);
        } else if (businessType == PassNodeConstants.EVALUATE_PERF) {
            evalBatchBackResultOfType = new ActEvalObjBackDomainService().evalBatchBack(evalBatchBackDtos);
        } else if (businessType.longValue() == PassNodeConstants.SUMMARY_PERFORMANCE) {
            evalBatchBackDtos.retainAll(evalObjResetMapByType.get(businessType));
            if (CollectionUtils.isEmpty(evalBatchBackDtos)) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }

                boolean result = new PerfSumDomainService().dealResetEvalSumByInter(actObjIds, evalBatchBackDtos.get(0).getActivityId());
                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalBatchBackDtos, errorMap, result);
            }
        } else if (businessType.longValue() == PassNodeConstants.CARLIBRATE_PERFORMANCE) {
            evalBatchBackDtos.retainAll(evalObjResetMapByType.get(businessType));
            if (CollectionUtils.isEmpty(evalBatchBackDtos)) {
                evalBatchBackResultOfType = new EvalBatchBackResult();
            } else {
                List<Long> actObjIds = new ArrayList<>(10);
                for (EvalBatchBackDto evalBatchBackDto : evalBatchBackDtos) {
                    actObjIds.add(evalBatchBackDto.getEvalObjId());
                }
                boolean result = new PerfCalibrationDomainService().calibrationResetByInter(actObjIds, evalBatchBackDtos.get(0).getActivityId());
                Map<Long, String> errorMap = new HashMap<>(16);
                evalBatchBackResultOfType = buildEvalBatchBackResult(evalBatchBackDtos, errorMap, result);
            }
        }

        // Merges the type's result into the overall result, then clears the rolled-back objects
        // out of the matching reset list.
        processRollBackResult(evalBatchBackResultOfType, evalBatchBackResultOfAll, businessType, evalObjResetMapByType, evalObjRollBackMapByType);

    }

    /**
     * 回退结果处理
     */
    private void processRollBackResult(EvalBatchBackResult evalBatchBackResultOfType, EvalBatchBackResult evalBatchBackResultOfAll, Long businessType, Map<Long, List<EvalBatchBackDto>> evalObjResetMapByType, Map<Long, Set<EvalBatchBackDto>> evalObjRollBackMapByType) {
        // Unlike the reset path, a roll-back adds its success entries, its success count and its
        // own totalCount to the overall result, not just its failures.
        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(evalBatchBackResultOfType.getFailureBackInfoList());
        evalBatchBackResultOfAll.getSucessBackInfoList().addAll(evalBatchBackResultOfType.getSucessBackInfoList());
        evalBatchBackResultOfAll.setFailureCount(evalBatchBackResultOfAll.getFailureCount() + evalBatchBackResultOfType.getFailureCount());
        evalBatchBackResultOfAll.setSuccessCount(evalBatchBackResultOfAll.getSuccessCount() + evalBatchBackResultOfType.getSuccessCount());
        evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + evalBatchBackResultOfType.getTotalCount());

        Set<EvalBatchBackDto> evalObjRollBackByType = evalObjRollBackMapByType.get(businessType);
        List<EvalBatchBackDto> evalObjResetByType = evalObjResetMapByType.get(businessType);
        // Any DTO requested for roll-back at this type is removed from this type's reset list.
        // processReset then does not handle it again, and it is not passed down to lower nodes.
        // Matching relies on the set's contains against DTO instances shared with the reset lists.
        for (int i = evalObjResetByType.size() - 1; i > -1; i--) {
            if (evalObjRollBackByType.contains(evalObjResetByType.get(i))) {
                evalObjResetByType.remove(i);
            }
        }
    }

    private void processResetResult(EvalBatchBackResult evalBatchBackResultOfType, EvalBatchBackResult evalBatchBackResultOfAll, Long businessType, TreeMap<Long, List<EvalBatchBackDto>> evalObjResetMapByType, Set<Long> failEvalObjSet) {
        // Each failed id goes into the shared failEvalObjSet, which roll-backs of lower types
        // read, and into a local set used to prune this type's list. Only failures reach the
        // overall result: totalCount grows by the failure count, and successes are not counted.
        List<EvalBackInfoResult> failureBackInfoList = evalBatchBackResultOfType.getFailureBackInfoList();
        Set<Long> failSet = new HashSet<>(failureBackInfoList.size());
        for (EvalBackInfoResult evalBackInfoResult : failureBackInfoList) {
            failEvalObjSet.add(evalBackInfoResult.getEvalObjId());
            failSet.add(evalBackInfoResult.getEvalObjId());
        }
        evalBatchBackResultOfAll.getFailureBackInfoList().addAll(failureBackInfoList);
        evalBatchBackResultOfAll.setFailureCount(evalBatchBackResultOfAll.getFailureCount() + evalBatchBackResultOfType.getFailureCount());
        evalBatchBackResultOfAll.setTotalCount(evalBatchBackResultOfAll.getTotalCount() + evalBatchBackResultOfType.getFailureCount());


        // The list is pruned in place inside the map, and its survivors are then appended to the
        // next lower key. An object reset at one node is therefore reset again at every lower node
        // it reaches, while an object that fails stops cascading.
        List<EvalBatchBackDto> evalBatchBackDtos = evalObjResetMapByType.get(businessType);
        for (int i = evalBatchBackDtos.size() - 1; i > -1; i--) {
            if (failSet.contains(evalBatchBackDtos.get(i).getEvalObjId())) {
                evalBatchBackDtos.remove(i);
            }
        }
        // 将重置集合数据挂载到下一级，因为不是所有level都是连续的
        Long preLevel = evalObjResetMapByType.ceilingKey(businessType - 1);
        // At the lowest key there is nothing below, so the survivors stop here.
        if (preLevel == null) {
            return;
        }
        evalObjResetMapByType.get(preLevel).addAll(evalBatchBackDtos);
    }
}
