/*
 * Checks activity evaluation objects against workflow verification before a batch submission.
 * execute does nothing, so the work is done by the static startCheckTask. It sends the actevalobj
 * ids to FlowRuProcDomainService. When the result is missing or carries code "-1", it has
 * buiderFailResult count the rows that have messages and fill failList through setErrorInfo, then
 * packs the counts and failList into the result as EvalObjUtils does.
 */
package kd.opmc.epa.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * @description: 调度任务
 */
public class SubmitBatchEvalOverallTask extends AbstractTask {


    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        // Delegates unchanged to the scheduler base class.
        super.feedbackProgress(progress, desc, customData);
    }


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {


    }

    public static HashMap<String, Object> startCheckTask(DynamicObjectCollection evalObjs){
        HashMap<String, Object> resultMap = new HashMap<>(16);
        // Empty input returns the empty map without calling the workflow service.
        if (ObjectUtils.isEmpty(evalObjs)){
            return resultMap;
        }

        int total = evalObjs.size();
        int successSize = total;

        List<Map<String, String>> failList = Lists.newArrayListWithCapacity(10);
        // 校验开始流程之前的数据
        List<Long> evalObjsIdList = evalObjs.stream().map(row -> row.getLong("actevalobj.id")).collect(Collectors.toList());
        FlowCommonResultBo flowCommonResultBo = new FlowRuProcDomainService().verifyHandlerBeforeStartProcess(evalObjsIdList);
        // A null result also goes to the failure builder, which then counts nothing.
        if (Objects.isNull(flowCommonResultBo) || HRStringUtils.equals(flowCommonResultBo.getCode(), "-1")){
            int failureNum = buiderFailResult(evalObjs, failList, flowCommonResultBo);
            successSize = total - failureNum;
        }
        EvalObjUtils.buiderResult(total, successSize, failList, resultMap);
        return resultMap;
    }

    /**
     * @param evalObjs                   活动评估对象
     * @param failList                   出现异常的集合
     * @param flowCommonResultBo         流程校验结果
     */
    private static int buiderFailResult(DynamicObjectCollection evalObjs, List<Map<String, String>> failList, FlowCommonResultBo flowCommonResultBo) {
        int failureNum = 0;

        if (Objects.isNull(flowCommonResultBo)) {
            return failureNum;
        }

        // An evaluation object counts as one failure however many messages it has in either map;
        // two messages in msgMap and one in the cross-node map add 1 to failureNum and 3 entries
        // to failList.
        for (DynamicObject evalObj : evalObjs) {
            Map<Long, List<Map<Long, String>>> msgMap = flowCommonResultBo.getMsgMap();
            Map<Long, List<Map<Long, String>>> corssNodemsgMap = flowCommonResultBo.getCorssNodemsgMap();

            if (MapUtils.isEmpty(msgMap) && MapUtils.isEmpty(corssNodemsgMap)) {
                continue;
            }

            // Messages are looked up by the evaluation object id sent to the service.
            List<Map<Long, String>> detail = msgMap.get(evalObj.getLong("actevalobj.id"));
            List<Map<Long, String>> crossedDetail = corssNodemsgMap.get(evalObj.getLong("actevalobj.id"));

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
     * Writes one failure entry per map entry, repeating the person name, person number and
     * performance file number on each entry, with the message text as detail; the Long keys of the
     * detail maps are not copied.
     */
    private static void setErrorInfo(List<Map<String, String>> failList, DynamicObject evalObj, List<Map<Long, String>> detail) {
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
}
