/*
 * Forwards evaluation adjustment task operations to domain services, passing each argument on
 * unchanged and returning the result as is. Most calls go to a new ActEvalObjAdjDomainService; the
 * four activity-level object id queries go to AssessEvaluatedDomainService, and rollback goes to
 * FlowRuSecondDomainService. A fresh domain service is created on every call and the class has no
 * fields, so calls share no state here and need no particular order.
 */
package kd.opmc.epa.business.application.service.evaladjustment;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.AssessEvaluatedDomainService;
import kd.opmc.epa.business.domain.evaladjustment.service.ActEvalObjAdjDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * 考核评估调整应用服务类
 */
public class ActEvalObjAdjApplicationService {
    /**
     * The instance comes from ServiceFactory by class lookup; since the class holds no fields, any
     * instance behaves the same.
     */
    public static ActEvalObjAdjApplicationService getInstance() {
        return ServiceFactory.getService(ActEvalObjAdjApplicationService.class);
    }
    /**
     * The Pair of a Boolean and a String comes straight from the domain service; taskId is not
     * checked for null here.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        return new ActEvalObjAdjDomainService().checkTaskInfo(taskId);
    }
    /**
     * The whole id list goes to one domain call and nothing is returned, so outcomes show only
     * through the domain service's own effects or exceptions.
     */
    public void processTask(List<Long> taskIdList) {
        new ActEvalObjAdjDomainService().processTask(taskIdList);
    }
    public List<Map<String,Object>> querySumAdjConf(Long taskId){
        return new ActEvalObjAdjDomainService().querySumAdjConf(taskId);
    }
    public DynamicObject queryActivityByTaskId(Long taskId){
        return new ActEvalObjAdjDomainService().queryActivityByTaskId(taskId);
    }
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId){
        return new ActEvalObjAdjDomainService().queryNodeRoleConfigByTask(taskId);
    }
    /**
     * The level text is computed by the domain service from the form id and the BigDecimal value;
     * no rounding or range check is added here.
     */
    public String calculateLevel(Long assessFormId,BigDecimal atcs){
        return new ActEvalObjAdjDomainService().calculateLevel(assessFormId,atcs);
    }
    public DynamicObject queryAssessFormByTaskId(Long taskId){
        return new ActEvalObjAdjDomainService().queryAssessFormByTaskId(taskId);
    }
    /**
     * The primitive long parameter means a null Long from a caller fails with a
     * NullPointerException at unboxing, before the domain service is reached.
     */
    public DynamicObject queryScoreSystemById(long scoresystemId){
        return new ActEvalObjAdjDomainService().queryScoreSystemById(scoresystemId);
    }
    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList){
        return new ActEvalObjAdjDomainService().queryEvalObjById(actEvalObjIdList);
    }
    public DynamicObject[] queryPerffileById(List<Long> perffilesIdList){
        return new ActEvalObjAdjDomainService().queryPerffileById(perffilesIdList);
    }
    public DynamicObject[] queryEvalObjAdjRecordByTaskId(List<Long> taskIdList){
        return new ActEvalObjAdjDomainService().queryEvalObjAdjRecordByTaskId(taskIdList);
    }
    public DynamicObject[] queryTaskById(List<Long> taskIdList){
        return new ActEvalObjAdjDomainService().queryTaskById(taskIdList);
    }
    /**
     * The boxed Boolean is passed through with no default, so a caller unboxing it to boolean
     * fails if the domain service returns null.
     */
    public Boolean isFirstNodeAndRole(Long taskId){
        return new ActEvalObjAdjDomainService().isFirstNodeAndRole(taskId);
    }
    public Boolean isCrossNodeOfPreRole(Long taskId){
        return new ActEvalObjAdjDomainService().isCrossNodeOfPreRole(taskId);
    }
    /**
     * The collection is saved in a single domain call without being changed here.
     */
    public void saveEvalAdjRecord(DynamicObjectCollection dyObjs){
        new ActEvalObjAdjDomainService().saveEvalAdjRecord(dyObjs);
    }
    public DynamicObject queryFlowRuProcByTaskId(Long taskId){
        return new ActEvalObjAdjDomainService().queryFlowRuProcByTaskId(taskId);
    }
    public Map<Long, String> queryTaskStatusMap(List<Long> selectedTaskIdList){
        return new ActEvalObjAdjDomainService().queryTaskStatusMap(selectedTaskIdList);
    }
    /**
     * The map keyed by task id comes straight from the domain service; this method neither checks
     * the input list nor fills in ids missing from the result.
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIdList){
        return new ActEvalObjAdjDomainService().submitTask(taskIdList);
    }
    /**
     * The reason and the whole id list go to one domain call, and the validation result is
     * returned without being inspected, so callers must check it themselves.
     */
    public FlowValidateResultBo rejectTask(List<Long> taskIdList,String reason){
        return new ActEvalObjAdjDomainService().rejectTask(taskIdList,reason);
    }
    public void updateActEvalObjInfo(List<Long> taskIdList){
        new ActEvalObjAdjDomainService().updateActEvalObjInfo(taskIdList);
    }
    public void adjActEvalObjScoreByImportInd(List<Long> taskIdList) {
        new ActEvalObjAdjDomainService().adjActEvalObjScoreByImportInd(taskIdList);
    }
    public DynamicObject queryAdjustScoreByTaskId(Long taskId){
        return new ActEvalObjAdjDomainService().queryAdjustScoreByTaskId(taskId);
    }
    public List<Map<String,Object>> queryAdjPersonInfoFields(Long taskId){
        return new ActEvalObjAdjDomainService().queryAdjPersonInfoFields(taskId);
    }
    /**
     * This and the next three activity-level queries use AssessEvaluatedDomainService instead of
     * the adjustment domain service; each takes an activity id and returns the object ids that
     * service selects.
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return new AssessEvaluatedDomainService().queryFormulatedObjIdByActivityId(activityId);
    }
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        return new AssessEvaluatedDomainService().queryPerfSummaryedObjIdByActivityId(activityId);
    }
    public List<Long> queryPerfCalibratedObjIdByActivityId(Long activityId) {
        return new AssessEvaluatedDomainService().queryPerfCalibratedObjIdByActivityId(activityId);
    }
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        return new AssessEvaluatedDomainService().queryEvaluatedObjIdByActivityId(activityId);
    }
    /**
     * The map from String keys to BigDecimal bounds is returned exactly as the domain service
     * built it for this object.
     */
    public Map<String,BigDecimal> getScoreRangeMap (Long actEvalObjId){
        return new ActEvalObjAdjDomainService().getScoreRangeMap(actEvalObjId);
    }
    public DynamicObject queryActEvalObjById(Long actEvalObjId){
        return new ActEvalObjAdjDomainService().queryActEvalObjById(actEvalObjId);
    }
    public Map<String,Object> queryAdjPermMap(Long taskId){
        return new ActEvalObjAdjDomainService().queryAdjPermMap(taskId);
    }
    public List<ComboItem> queryPerfLevelItemByRule(Long sumperflevelId){
        return new ActEvalObjAdjDomainService().queryPerfLevelItemByRule(sumperflevelId);
    }
    public DynamicObject queryTaskInfo(Long taskId) {
        return new ActEvalObjAdjDomainService().queryTaskInfo(taskId);
    }
    public DynamicObject queryAdjEvalRecord(Long taskId) {
        return new ActEvalObjAdjDomainService().queryAdjEvalRecord(taskId);
    }
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return new ActEvalObjAdjDomainService().querySumRecordByActEvalObjId(actEvalObjId,taskId);
    }
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return new ActEvalObjAdjDomainService().queryAdjRecordByActEvalObjId(actEvalObjId,taskId);
    }
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return new ActEvalObjAdjDomainService().queryNdrRecordByActEvalObjId(actEvalObjId);
    }
    public Map<String,Object> queryPermissionConfig(Long taskId) {
        return new ActEvalObjAdjDomainService().queryPermissionConfig(taskId);
    }
    /**
     * As with queryScoreSystemById, the primitive long parameter makes a null boxed id fail at
     * unboxing at the call site.
     */
    public DynamicObject queryActivityById(long activity) {
        return new ActEvalObjAdjDomainService().queryActivityById(activity);
    }
    public Map<Long, String> queryAnonymity(Long procPermId) {
        return new ActEvalObjAdjDomainService().queryAnonymity(procPermId);
    }
    public DynamicObject queryExecuteSchemeByActivityID(Long activityId){
        return new ActEvalObjAdjDomainService().queryExecuteSchemeByActivityID(activityId);
    }
    public DynamicObject queryExecuteScheme(Long execSchemeId) {
        return new ActEvalObjAdjDomainService().queryExecuteScheme(execSchemeId);
    }
    public DynamicObject queryAssessForm(Long assessFormId) {
        return new ActEvalObjAdjDomainService().queryAssessForm(assessFormId);
    }
    public List<Map<String,Object>> getBatchTaskDetails(Long batchTaskId){
        return new ActEvalObjAdjDomainService().getBatchTaskDetails(batchTaskId);
    }
    /**
     * Saves a single object, whereas saveEvalAdjRecord saves a whole collection.
     */
    public void saveEvalAdjObj(DynamicObject dyObjs) {
            new ActEvalObjAdjDomainService().saveEvalAdjObj(dyObjs);
    }
    /**
     * The status filter is forwarded untouched, so the caller decides which task statuses the
     * batch list includes.
     */
    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter taskStatusFilter) {
        return new ActEvalObjAdjDomainService().getBatchTaskList(batchTaskId,taskStatusFilter);

    }
    public Map<String,Boolean> querySumMustInputMap(Long firstTaskId) {
        return new ActEvalObjAdjDomainService().querySumMustInputMap(firstTaskId);
    }
    public DynamicObject queryGenAreaConf(Long areaConfId) {
        return new ActEvalObjAdjDomainService().queryGenAreaConf(areaConfId);
    }
    public DynamicObject queryAddSubAreaConf(Long areaConfId) {
        return new ActEvalObjAdjDomainService().queryAddSubAreaConf(areaConfId);
    }
    /**
     * Unlike the other methods, this uses FlowRuSecondDomainService: the whole list of rollback
     * parameters goes in one call and nothing is returned.
     */
    public void rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBoList) {
        FlowRuSecondDomainService rollbackService = new FlowRuSecondDomainService();
        rollbackService.rollbackToLastNodeOrRole(rollbackParamBoList);
    }
    public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
        return new ActEvalObjAdjDomainService().queryPerfLevelById(sumperfLevelId);
    }
    /**
     * Values are typed only as Object, so callers must cast them to whatever the domain service
     * stored under each task id.
     */
    public Map<Long,Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
    return new ActEvalObjAdjDomainService().queryBatchProcessPermSettingScope(taskIdList);
    }
    /**
     * 查询该任务前一角色最后一个考核调整任务
     */
    public Long queryPreRoleLastTaskOfEval(Long taskId) {
        return new ActEvalObjAdjDomainService().queryPreRoleLastTaskOfEval(taskId);
    }
    public DynamicObject[] querySumRecordByActEvalObjIds(List<Long> actEvalObjIds) {
        return new ActEvalObjAdjDomainService().querySumRecordByActEvalObjIds(actEvalObjIds);
    }
    /**
     * Returns a workflow instance model object rather than a DynamicObject, looked up by the
     * evaluation flow instance id.
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        return new ActEvalObjAdjDomainService().getRuProcInstance(evalflowinsId);
    }
    public DynamicObject queryActEvalObjByFlowInsId(Long flowruprocId) {
        return new ActEvalObjAdjDomainService().queryActEvalObjByFlowInsId(flowruprocId);
    }
    /**
     * Person ids are resolved to user ids by the domain service; the input list is passed as
     * given, and the map is keyed by Long on both sides.
     */
    public Map<Long,Long> getUserIdsByPersonIds(List<Long> personIds) {
        return new ActEvalObjAdjDomainService().getUserIdsByPersonIds(personIds);
    }
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return new ActEvalObjAdjDomainService().querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }
    /**
     * Counterpart to queryPreRoleLastTaskOfEval for the next evaluation; the boxed Long is
     * returned unchanged and may be whatever the domain service yields for no match.
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        return new ActEvalObjAdjDomainService().queryPreRoleLastTaskOfNextEval(taskId);
    }
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        return new ActEvalObjAdjDomainService().querySumAreaEvalRecord(taskId);
    }
    public DynamicObject[]  queryGenRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        return new ActEvalObjAdjDomainService().queryGenRecordByActEvalObjId(actEvalObjId, taskId);
    }
    /**
     * Has the same signature as queryTaskById but forwards to a different domain method,
     * queryTaskByIds, rather than calling queryTaskById.
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIdList){
        return new ActEvalObjAdjDomainService().queryTaskByIds(taskIdList);
    }
}
