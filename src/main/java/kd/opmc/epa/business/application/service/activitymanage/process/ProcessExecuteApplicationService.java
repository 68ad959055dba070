/*
 * Forwards every call to a new ActEvalObjManageDomainService created for that call and returns its
 * result unchanged, so the class holds no state and the calls can run in any order. Callers get
 * the instance through getInstance.
 */
package kd.opmc.epa.business.application.service.activitymanage.process;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class ProcessExecuteApplicationService {

    public static ProcessExecuteApplicationService getInstance(){
        // The instance comes from ServiceFactory rather than a constructor call. Every method
        // builds its own domain service, so any instance behaves the same.
        return ServiceFactory.getService(ProcessExecuteApplicationService.class);
    }

    public Map<String,Integer> queryCountByActId(Long activityId, DynamicObjectCollection entryEntity) {
        return new ActEvalObjManageDomainService().queryCountByActId(activityId, entryEntity);
    }

    public Map<String,Integer> queryPerformSummaryCountByActId(Long activityId, Long preNodeId, Long currNodeId) {
        // This method calls queryPerformSummaryLabCount, whose name differs from the wrapper's.
        // The result is the domain service's String-to-Integer map, keyed by whatever labels that
        // service produces.
        return new ActEvalObjManageDomainService().queryPerformSummaryLabCount(activityId, preNodeId, currNodeId);
    }

    public Map<String, Integer> queryPerfCalibrationCountByActId(Long activityId, Long preNodeId, Long currNodeId) {
        // Same pattern as the summary count: the previous and current node ids are passed through
        // with the activity id, and queryPerfCalibrationLabCount's map is returned as is.
        return new ActEvalObjManageDomainService().queryPerfCalibrationLabCount(activityId, preNodeId, currNodeId);
    }

    public int countCoorganizerByActivityId(Long activityId) {
        return new ActEvalObjManageDomainService().countCoorganizerByActivityId(activityId);
    }

    public Map<String, Integer> queryJoinInCountByActId(Long pkValue) {
        return new ActEvalObjManageDomainService().queryJoinInCountByActId(pkValue);
    }

    public Map<String, Integer> queryNodeCountByActId(Long pkValue, Integer nowNodeIndex, Long nodeId) {
        // nowNodeIndex is boxed, so a null index reaches the domain service unchecked.
        return new ActEvalObjManageDomainService().queryNodeCountByActId(pkValue, nowNodeIndex, nodeId);
    }

    public int getNowNodeIndex(Long pkValue) {
        return new ActEvalObjManageDomainService().getNowNodeIndex(pkValue);
    }

    public String getTips(String changeNodeTips, DynamicObject evalObjFlow) {
        return new ActEvalObjManageDomainService().getTips(changeNodeTips, evalObjFlow);
    }

    public Tuple<Boolean, Boolean> queryIsLastNodeNActEnd(Long pkValue, AssessNodeStatusEnum evaluating) {
        // Returns the domain service's two-Boolean Tuple unchanged. Only that service decides
        // which flag is first.
        return new ActEvalObjManageDomainService().queryIsLastNodeNActEnd(pkValue, evaluating);
    }

    /**
     * 是否执行最后一个结束按钮(区分评估结束/校准结束)
     * @param pkValue
     * @param isEvalFinish  是否为评估结束按钮
     */
    public boolean checkEvalFinishType(Object pkValue, boolean isEvalFinish) {
        // pkValue is typed Object here rather than Long, and it is passed on with no conversion.
        return new ActEvalObjManageDomainService().checkEvalFinishType(pkValue, isEvalFinish);
    }
}
