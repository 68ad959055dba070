/*
 * Exposes evaluation-object detail operations to callers above the domain layer: task checks and
 * status queries, area and indicator evaluation records, permission and anonymity settings,
 * submission and rollback. Almost every method builds a fresh ActEvalObjDetailDomainService and
 * forwards its arguments and result unchanged, so the class keeps no state between calls and needs
 * no call order. A few methods go elsewhere: attachment counting goes to
 * ActEvalObjAttachmentService, run-node lookups go to FlowRunSupDomainService, and flow-operation
 * checks go to FlowRuSecondDomainService. Only getIsCrossNodeMap, judgeTaskIsExitTargetFlowOp and
 * rollbackToLastNodeOrRole add logic of their own: filtering nodes, guarding null input, and a
 * plugin-replaceable rollback with a standard fallback.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjAttachmentService;
import kd.opmc.epa.business.domain.evaluating.service.ActEvalObjDetailDomainService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p> 项目： epa</p>
 * <p> 所属模块：绩效评估管理</p>
 * <p> 所属子系统：绩效评估管理子系统</p>
* <p> 描述: 评估对象详情-应用服务层</p>
 */
public class ActEvalObjDetailApplicationService {

    /**
     * Gets the instance from ServiceFactory rather than a constructor. The class has no fields, so
     * every instance behaves the same whichever way it was obtained.
     */
    @SdkDeprecated
    public static ActEvalObjDetailApplicationService getInstance() {
        return ServiceFactory.getService(ActEvalObjDetailApplicationService.class);
    }

    /**
     * Single-argument task check. Both parts of the Pair, the Boolean outcome and the String, come
     * straight from the domain service.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        return new ActEvalObjDetailDomainService().checkTaskInfo(taskId);
    }

    /**
     * Same check with an extra strType selector passed through untouched. The values it accepts
     * are decided entirely by the domain service.
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId,String strType) {
        return new ActEvalObjDetailDomainService().checkTaskInfo(taskId,strType);
    }

    /**
     * Takes the task ID as a String, unlike most methods here that take Long. It returns nothing,
     * so the caller sees the result only through side effects or exceptions of the domain service.
     */
    public void checkEvalTaskAndProcStatus(String taskId) {
        new ActEvalObjDetailDomainService().checkEvalTaskAndProcStatus(taskId);
    }

    /**
     * List form of the same check, taking Long IDs instead of one String ID.
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIdList) {
        new ActEvalObjDetailDomainService().checkEvalTaskAndProcStatus(taskIdList);
    }

    /**
     * Resolves the status of one task given as a String. getTaskStatusForCheck below takes a list
     * instead.
     */
    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        return new ActEvalObjDetailDomainService().getTaskStatus(taskId);
    }

    /**
     * Returns one FlowRuTaskStatusEnum for a whole list of task IDs. How several statuses reduce
     * to one value is left to the domain service.
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        return new ActEvalObjDetailDomainService().getTaskStatusForCheck(taskIds);
    }

    /**
     * The result is keyed by String, so callers must read the keys the domain service writes.
     */
    public Map<String,Object> checkTaskList(List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().checkTaskList(taskIdList);
    }

    /**
     * Returns only a boolean. processTaskAndGetTask below also hands back the task record.
     */
    public boolean processTask(Long taskId) {
        return new ActEvalObjDetailDomainService().processTask(taskId);
    }

    /**
     * Variant of processTask that returns the task DynamicObject rather than a boolean.
     */
    public DynamicObject processTaskAndGetTask(Long taskId) {
        return new ActEvalObjDetailDomainService().processTaskAndGetTask(taskId);
    }

    /**
     * Takes a primitive long, so a null boxed ID fails with an exception at the caller's unboxing
     * and never reaches the domain service.
     */
    public DynamicObject queryAssessForm(long assessFormId) {
        return new ActEvalObjDetailDomainService().queryAssessForm(assessFormId);
    }

    /**
     * Returns the platform OperationStatus that the domain service picks for this task.
     */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        return new ActEvalObjDetailDomainService().getViewStatusOfTask(taskId);
    }

    /**
     * Boolean-returning submit. The two-argument overload further down also takes merged task IDs
     * and returns a Map.
     */
    public boolean submitEvalTask(String taskId) {
        return new ActEvalObjDetailDomainService().submitEvalTask(taskId);
    }
    /**
     * Rolls back several tasks that share one reason string. The outcome is a single
     * FlowValidateResultBo for the whole list.
     */
    public FlowValidateResultBo rollBackEvalTask(List<Long> taskIds, String reason) {
        return new ActEvalObjDetailDomainService().rollBackEvalTask(taskIds, reason);
    }

    /**
     * Rollback form that takes one RollbackParamBo per task instead of an ID list and a shared
     * reason.
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> rollbackParamBos) {
        return new ActEvalObjDetailDomainService().rollBackTargetTask(rollbackParamBos);
    }


    
    /**
     * First of three single-status predicates on the task's process: pending, stop and deprecated.
     * Each call creates its own domain service and is independent of the others.
     */
    public boolean isEvalTaskProcStatusPending( Long taskId) {
        return new ActEvalObjDetailDomainService().isEvalTaskProcStatusPending(taskId);
    }

    public boolean isEvalTaskProcStatusStop(Long taskId) {
        return new ActEvalObjDetailDomainService().isEvalTaskProcStatusStop(taskId);
    }

    public boolean isEvalTaskProcStatusDeprecated( Long taskId) {
        return new ActEvalObjDetailDomainService().isEvalTaskProcStatusDeprecated(taskId);
    }

    
    /**
     * Primitive long ID, so null cannot be passed. The Desc variant below differs only in the
     * domain method it calls.
     */
    public DynamicObject[] querySumAreaEvalRecord( long evalObjId) {
        return new ActEvalObjDetailDomainService().querySumAreaEvalRecord(evalObjId);
    }

    
    public DynamicObject[] querySumAreaEvalRecordDesc( long evalObjId) {
        return new ActEvalObjDetailDomainService().querySumAreaEvalRecordDesc(evalObjId);
    }

    
    /**
     * Batch form over several evaluation object IDs. It returns all records in one flat array, not
     * grouped per object.
     */
    public DynamicObject[] querySumAreaEvalRecordBatch(List<Long> actEvaObjIds) {
        return new ActEvalObjDetailDomainService().querySumAreaEvalRecordBatch(actEvaObjIds);
    }

    
    /**
     * Single-task lookup. queryTaskInfos below is the list form and returns an array.
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        return new ActEvalObjDetailDomainService().queryTaskInfo(taskId);
    }

    
    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        return new ActEvalObjDetailDomainService().queryTaskInfos(taskIds);
    }

    
    /**
     * Primitive long ID, so a null configuration ID cannot be forwarded.
     */
    public DynamicObject querySumConfInfoById(long sumConfId) {
        return new ActEvalObjDetailDomainService().querySumConfInfoById(sumConfId);
    }

    
    /**
     * confProp is a String chosen by the caller to select the role property. The boxed Long result
     * may be null at the type level.
     */
    public Long queryLastNodeTaskByRoleProp(Long taskId, String confProp) {
        return new ActEvalObjDetailDomainService().queryLastNodeTaskByRoleProp(taskId,confProp);
    }

    
    /**
     * Keyed by evaluation object plus task and returns a single record, unlike the long-keyed
     * overloads above that return arrays.
     */
    public DynamicObject querySumAreaEvalRecord( Long actEvalObjId, Long taskId) {
        return new ActEvalObjDetailDomainService().querySumAreaEvalRecord(actEvalObjId,taskId);
    }

    
    /**
     * Forwards to queryPerfLevelByRule, a domain method with a different name. The rule ID yields
     * ComboItem entries ready for a combo field.
     */
    public List<ComboItem> queryPerfLevelItemByRule( Long ruleId) {
        return new ActEvalObjDetailDomainService().queryPerfLevelByRule(ruleId);
    }

    
    public NodeRoleConfigBo queryNodeRoleConfigByTask( Long taskId) {
        return new ActEvalObjDetailDomainService().queryNodeRoleConfigByTask(taskId);
    }

    
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new ActEvalObjDetailDomainService().queryScoreSystemById(scoreSystemId);
    }

    
    /**
     * Returns a String-keyed map. queryAreaEvalRecordId further down is the similarly keyed
     * variant.
     */
    public Map<String,Object> queryAreaEvalRecord( Long taskId) {
        return new ActEvalObjDetailDomainService().queryAreaEvalRecord(taskId);
    }

    
    public DynamicObject queryCustomAreaEvalRecord( Long taskId) {
        return new ActEvalObjDetailDomainService().queryCustomAreaEvalRecord(taskId);
    }

    
    /**
     * Narrows the custom-area lookup of the previous method by an extra configuration ID.
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId( Long taskId,Long confId) {
        return new ActEvalObjDetailDomainService().queryCustomAreaEvalRecordByConfId(taskId,confId);
    }

    
    /**
     * Fixes the cross-evaluation flag to false and passes an empty list. The 10 is only initial
     * capacity, so no cross indicator IDs are supplied.
     */
    public DynamicObject[] queryIndicator( Long areaId, AreaRegEnum areaReg) {
        return new ActEvalObjDetailDomainService().queryIndicator(areaId,areaReg,false, new ArrayList<>(10));
    }

    
    /**
     * Same fixed non-cross arguments as the single-area form, but for a list of area IDs in one
     * call.
     */
    public DynamicObject[] queryIndicatorByAreaIds(List<Long> areaIdList, AreaRegEnum areaReg) {
        return new ActEvalObjDetailDomainService().queryIndicatorByAreaIds(areaIdList,areaReg,false, new ArrayList<>(10));
    }

    
    /**
     * Routes to queryIndicatorForActEval, not queryIndicator. Passing false and an empty list here
     * is therefore not shown to match the two-argument overload.
     */
    public DynamicObject[] queryIndicator( Long areaId, AreaRegEnum areaReg, Boolean isCrossEvaluate,List<Long> crossIndicatorIds) {
        return new ActEvalObjDetailDomainService().queryIndicatorForActEval(areaId,areaReg,isCrossEvaluate,crossIndicatorIds);
    }


    
    public DynamicObject[] queryIndicatorForGen( Long areaId) {
        return new ActEvalObjDetailDomainService().queryIndicatorForGen(areaId);
    }

    
    /**
     * The Long key of the result map is chosen by the domain service. The AreaRegEnum selects
     * which area's records are read.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecord(Long taskId, AreaRegEnum areaReg) {
        return new ActEvalObjDetailDomainService().queryIndicatorEvalRecord(taskId,areaReg);
    }

    
    /**
     * Writes the whole collection for the given area register and returns nothing.
     */
    public void saveIndicatorEvalRecord(AreaRegEnum areaReg, DynamicObjectCollection collection) {
        new ActEvalObjDetailDomainService().saveIndicatorEvalRecord(areaReg,collection);
    }

    
    /**
     * Returns every area record matching both the task and the area instance.
     */
    public DynamicObject[] queryAreaRecord(Long taskId, Long areaInstanceId) {
        return new ActEvalObjDetailDomainService().queryAreaRecord(taskId, areaInstanceId);
    }

    
    /**
     * Deletes by primary key list. Nothing is returned, so the caller cannot see how many rows
     * went.
     */
    public void deleteAreaRecordByPkID(List<Long> idList) {
        new ActEvalObjDetailDomainService().deleteAreaRecordByPkID(idList);
    }

    
    /**
     * Deletes by task, area and area type together. isExistsAreaRecordByTaskAndAreaId below takes
     * the same three keys.
     */
    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        new ActEvalObjDetailDomainService().deleteAreaRecordByTaskAndAreaId(taskId, areaId, areaTypeId);
    }

    
    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaTypeId) {
        return new ActEvalObjDetailDomainService().isExistsAreaRecordByTaskAndAreaId(taskId, areaId, areaTypeId);
    }

    
    /**
     * Saves one area record, with the area type passed separately from the record itself.
     */
    public void saveAreaRecord(DynamicObject areaRecord, Long areaTypeId) {
        new ActEvalObjDetailDomainService().saveAreaRecord(areaRecord,areaTypeId);
    }

    
    /**
     * Sum-area counterpart of the area-record delete, keyed only by task. The existence check and
     * the save follow in the same pattern.
     */
    public void deleteSumAreaRecordByTaskId(Long taskId) {
        new ActEvalObjDetailDomainService().deleteSumAreaRecordByTaskId(taskId);
    }

    
    public boolean isExistsSumAreaRecordByTaskId(Long taskId) {
        return new ActEvalObjDetailDomainService().isExistsSumAreaRecordByTaskId(taskId);
    }

    
    public void saveSumAreaRecord(DynamicObject sumRecordDy) {
        new ActEvalObjDetailDomainService().saveSumAreaRecord(sumRecordDy);
    }

    
    /**
     * The parameter is named indicatorId but holds a list. Results come grouped into lists per
     * Long key.
     */
    public Map<Long,List<DynamicObject>>  queryIndicatorEvalRecordHis(List<Long> indicatorId, AreaRegEnum areaReg) {
       return new ActEvalObjDetailDomainService().queryIndicatorEvalRecordHis(indicatorId,areaReg);
    }

    public Map<Long,List<DynamicObject>>  queryIndicatorEvalRecordHisDesc(List<Long> indicatorId, AreaRegEnum areaReg) {
        return new ActEvalObjDetailDomainService().queryIndicatorEvalRecordHisDesc(indicatorId,areaReg);
    }

    /**
     * The weight is returned as BigDecimal exactly as the domain service computes it.
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        return new ActEvalObjDetailDomainService().queryTaskWeight(taskId);
    }

    public DynamicObject queryExecuteScheme(long pkId) {
        return new ActEvalObjDetailDomainService().queryExecuteScheme(pkId);
    }

    public DynamicObject queryExecuteAssessForm(long pkId) {
        return new ActEvalObjDetailDomainService().queryExecuteAssessForm(pkId);
    }

    /**
     * Turns the BigDecimal ose into a level string under the given rule. The whole conversion
     * happens in the domain service.
     */
    public String calculateLevel(Long ruleId,BigDecimal ose){
        return new ActEvalObjDetailDomainService().calculateLevel(ruleId,ose);
    }

    /**
     * Updates recordEntry for the area register. excludeIndicatorIds is passed through as given.
     */
    public void syncIndicatorInfo(DynamicObjectCollection recordEntry, AreaRegEnum areaReg,  List<Long> excludeIndicatorIds) {
        new ActEvalObjDetailDomainService().syncIndicatorInfo(recordEntry,areaReg,excludeIndicatorIds);
    }

    /**
     * Forwards to queryIsFirstNodeAndRole; only the name differs.
     */
    public boolean isFirstNodeAndRole(Long taskId){
        return new ActEvalObjDetailDomainService().queryIsFirstNodeAndRole(taskId);
    }

    /**
     * Preceding-role lookups come in cross and NotCross pairs. The NotCross form here calls
     * queryIndicatorEvalRecordOfPreRoleLastTaskNotCross, whose name differs from this wrapper.
     */
    public  Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum areaRegEnum){
        return new ActEvalObjDetailDomainService().queryIndicatorEvalRecordOfPreRoleLastTask(taskId,areaRegEnum);
    }

    public Map<Long, DynamicObject> queryIndEvalRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum){
        return new ActEvalObjDetailDomainService().queryIndicatorEvalRecordOfPreRoleLastTaskNotCross(taskId,areaRegEnum);
    }

    /**
     * Returns the preceding role's last task ID. The next method is its no-cross variant.
     */
    public  Long queryPreRoleLastTask(Long taskId){
        return new ActEvalObjDetailDomainService().queryPreRoleLastTask(taskId);
    }

    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        return new ActEvalObjDetailDomainService().queryPreRoleOfNoCrossLastTask(taskId);
    }

    /**
     * Score-record counterparts of the preceding-role lookups above, again as a cross and NotCross
     * pair.
     */
    public  Map<Long,DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId,  AreaRegEnum areaRegEnum){
        return new ActEvalObjDetailDomainService().queryIndicatorEvalScoreRecordOfPreRoleLastTask(taskId, areaRegEnum);
    }

    public Map<Long, DynamicObject> queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum areaRegEnum){
        return new ActEvalObjDetailDomainService().queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(taskId,areaRegEnum);
    }

    
    /**
     * Takes a Set, so duplicate area instance IDs are already merged before the query.
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        return new ActEvalObjDetailDomainService().queryGenInstance(areaInstanceIds);
    }

    
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId) {
        return new ActEvalObjDetailDomainService().queryLastCustomAreaRecordByObj(objId);
    }

    
    /**
     * Overload that also narrows by area configuration ID.
     */
    public DynamicObject queryLastCustomAreaRecordByObj(Long objId, Long areaConfId) {
        return new ActEvalObjDetailDomainService().queryLastCustomAreaRecordByObj(objId,areaConfId);
    }

    
    /**
     * Returns a map per Long key rather than the single record of the two methods above.
     */
    public Map<Long,DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long evalObjId) {
        return new ActEvalObjDetailDomainService().queryLastestCustomAreaRecordByEvalObjId(evalObjId);
    }

    
    /**
     * The only use of ActEvalObjAttachmentService. It forwards to countAttachments and returns an
     * int.
     */
    public int queryAttachmentCount(Long actEvalObjId) {
        return new ActEvalObjAttachmentService().countAttachments(actEvalObjId);
    }

    /**
     * areaRegIndicaMap is passed by reference, so any entries the domain service adds are visible
     * to the caller afterwards.
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, Long areaInsId, Boolean isCrossEvaluate, Map<Long, List<Long>> areaRegIndicaMap) {
        return new ActEvalObjDetailDomainService().queryObjIndicatorAreaEntry(areaRegId, areaInsId, isCrossEvaluate, areaRegIndicaMap);
    }

    
    public Long queryExecuteSchemeByActivityID( Long activityId) {
        return new ActEvalObjDetailDomainService().queryExecuteSchemeByActivityID(activityId);
    }

    
    /**
     * Both this and the next method resolve a preceding-role task, for the next grade and for the
     * next evaluation, through separate domain methods.
     */
    public Long queryPreRoleLastTaskOfNextGrade( Long taskId) {
        return new ActEvalObjDetailDomainService().queryPreRoleLastTaskOfNextGrade(taskId);
    }

    
    public Long queryPreRoleLastTaskOfNextEval( Long taskId) {
        return new ActEvalObjDetailDomainService().queryPreRoleLastTaskOfNextEval(taskId);
    }

    
    public DynamicObject queryIndicatorById( Long indicatorId, AreaRegEnum areaReg) {
        return new ActEvalObjDetailDomainService().queryIndicatorById(indicatorId,areaReg);
    }

    
    public DynamicObject[] queryEvalRecordByIndicator( Long indicatorId, AreaRegEnum areaReg) {
        return new ActEvalObjDetailDomainService().queryEvalRecordByIndicator(indicatorId,areaReg);
    }

    
    /**
     * Node lookup goes to FlowRunSupDomainService, not the evaluation-object domain service.
     */
    public Long queryNodeId( Long taskId) {
        return new FlowRunSupDomainService().queryNodeId(taskId);
    }

    
    /**
     * Forwards both task and handler IDs. Nothing is returned to confirm the release.
     */
    public void releaseViewLock( Long taskId, Long handlerId) {
        new ActEvalObjDetailDomainService().releaseViewLock(taskId, handlerId);
    }

    
    /**
     * Calls a static domain method, so no domain service instance is created.
     */
    @SdkDeprecated
    public DynamicObject queryActivityById( Long activityId) {
        return ActEvalObjDetailDomainService.queryActivityById(activityId);
    }

    
    /**
     * Static domain call, like queryActivityById and queryPermissionConfig.
     */
    public Map<Long, String> queryAnonymity(Long procPermId) {
        return ActEvalObjDetailDomainService.queryAnonymity(procPermId);
    }

    
    public  Map<String,Object> queryPermissionConfig(Long taskId) {
        return ActEvalObjDetailDomainService.queryPermissionConfig(taskId);
    }

    
    /**
     * Batch permission-scope lookup with results keyed per Long ID.
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().queryBatchProcessPermSettingScope(taskIdList);
    }

    
    /**
     * Takes the area entry rows as DynamicObject values, not IDs.
     */
    public void deleteAreaIndicator(List<DynamicObject> areaEntry) {
         new ActEvalObjDetailDomainService().deleteAreaIndicator(areaEntry);
    }

    
    /**
     * Three-argument form narrowed by area configuration IDs. The two-argument overload at the end
     * of this group leaves them out.
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId, List<Long> areaConfigIds) {
        return new ActEvalObjDetailDomainService().queryProcessPermSettingByKeyField(permSettingId, defNodeId, areaConfigIds);
    }

    
    /**
     * List form of the New lookup, returning one list per Long key. The single-ID form follows.
     */
    public Map<Long, List<ContentAreaEntryEvaDto>> queryProcessPermSettingByKeyFieldNew( List<Long> permSettingIds, List<Long> nodeDefIdList) {
        return new ActEvalObjDetailDomainService().queryProcessPermSettingByKeyFieldNew(permSettingIds,nodeDefIdList);
    }

    
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew( Long permSettingId, Long defNodeId) {
        return new ActEvalObjDetailDomainService().queryProcessPermSettingByKeyFieldNew(permSettingId, defNodeId);
    }

    
    /**
     * Scope lookup returning a String-keyed map. The New variant below calls a separate domain
     * method with the same arguments.
     */
    public  Map<String,Object>  queryProcessPermSettingScope( Long permSettingId, Long defNodeId) {
        return new ActEvalObjDetailDomainService().queryProcessPermSettingScope(permSettingId,defNodeId);
    }

    
    public Map<String, Object> queryProcessPermSettingScopeNew(Long permSettingId, Long defNodeId) {
        return new ActEvalObjDetailDomainService().queryProcessPermSettingScopeNew(permSettingId,defNodeId);
    }

    
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long permSettingId, Long defNodeId) {
        return new ActEvalObjDetailDomainService().queryProcessPermSettingByKeyField(permSettingId,defNodeId);
    }

    
    /**
     * Turns a run-node ID into a DynamicObject. The capitalised FlowRuNodeId is still just a
     * parameter.
     */
    public DynamicObject queryFlowDefNodeIdByruNodeId(Long FlowRuNodeId) {
        return new ActEvalObjDetailDomainService().queryFlowDefNodeIdByruNodeId(FlowRuNodeId);
    }

    
    public boolean isCrossNodeOfPreRole(Long taskId) {
        return new ActEvalObjDetailDomainService().isCrossNodeOfPreRole(taskId);
    }

    
    /**
     * Returns a loose String-keyed map. queryAreaPerm below returns a typed ContentAreaEntry for
     * the same task and configuration pair.
     */
    public Map<String,Object> queryCustomAreaPerm(Long taskId,Long confId) {
        return new ActEvalObjDetailDomainService().queryCustomAreaPerm(taskId,confId);
    }

    
    public ContentAreaEntry queryAreaPerm(Long taskId,Long confId) {
        return new ActEvalObjDetailDomainService().queryAreaPerm(taskId,confId);
    }

    
    /**
     * Keeps only run nodes whose iscrossnode flag is set, keyed by their id. For example, node 1
     * flagged true and node 2 flagged false give a map holding only 1.
     */
    public Map<Long,DynamicObject> getIsCrossNodeMap(List<Long> flowRuNodeIds) {
        // The 10 is initial capacity only. The map stays empty when no node is flagged.
        Map<Long,DynamicObject> result = new HashMap<>(10);
        DynamicObject[] flowRuNodes = new FlowRunSupDomainService().queryByRuNodeIds(flowRuNodeIds);
        for (DynamicObject flowRuNode : flowRuNodes) {
            boolean iscrossnode = flowRuNode.getBoolean("iscrossnode");
            if (iscrossnode) {
                // A repeated id overwrites the earlier entry, so each id appears at most once.
                result.put(flowRuNode.getLong("id"),flowRuNode);
            }
        }
        return result;
    }

    /**
     * Takes the custom-area object as the source for the sum-area update.
     */
    public void updateSumAreaRecord(DynamicObject customAreaObj){
         new ActEvalObjDetailDomainService().updateSumAreaRecord(customAreaObj);
    }

    /**
     * Primitive long ID, so null cannot be passed.
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long objId){
        return new ActEvalObjDetailDomainService().queryBatchAdjScoreRecord(objId);
    }

    
    /**
     * Adjustment records for one evaluation object within one task. The next method returns the
     * matching sum records.
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
        return new ActEvalObjDetailDomainService().queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
    }

    
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId,Long taskId) {
        return new ActEvalObjDetailDomainService().querySumRecordByActEvalObjId(actEvalObjId, taskId);
    }


    
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return new ActEvalObjDetailDomainService().queryAssessFormByTaskId(taskId);
    }

    
    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().queryTaskById(taskIdList);
    }

    
    public List<ComboItem> queryPerfLevelItemByLevel(Long sumperflevelId) {
        return new ActEvalObjDetailDomainService().queryPerfLevelItemByLevel(sumperflevelId);
    }

    
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        return new ActEvalObjDetailDomainService().getRuProcInstance( evalflowinsId);
    }

    
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return new ActEvalObjDetailDomainService().queryNdrRecordByActEvalObjId(actEvalObjId);
    }

    
    public DynamicObject queryAdjRecordByTask(Long taskId) {
        return new ActEvalObjDetailDomainService().queryAdjRecordByTask(taskId);
    }

    
    /**
     * taskMap maps each Long key to a list of IDs. It is forwarded together with the area
     * register.
     */
    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long,List<Long>> taskMap, AreaRegEnum areaRegEnum) {
        return new ActEvalObjDetailDomainService().queryPreTaskCrossEvalRecord(taskMap, areaRegEnum);
    }

    
    public void saveUpdateCustomArea(DynamicObject custObj) {
        new ActEvalObjDetailDomainService().saveUpdateCustomArea(custObj);
    }

    
    public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
        return new ActEvalObjDetailDomainService().querySumAreaEvalRecordByTaskIds(taskIds);
    }

    
    /**
     * Score range and input score maps below are both keyed by String with BigDecimal values, each
     * built per evaluation object.
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        return new ActEvalObjDetailDomainService().getScoreRangeMap(actEvalObjId);
    }

    
    public Map<String, BigDecimal> getInputScoreMap(Long actEvalObjId) {
        return new ActEvalObjDetailDomainService().getInputScoreMap(actEvalObjId);
    }

    
    /**
     * Returns a boolean for record generation across the listed jump task IDs.
     */
    public boolean genEvalRecordForJump(Long taskId, Long actEvalObjId, List<Long> jumpTaskIds) {
        return new ActEvalObjDetailDomainService().genEvalRecordForJump(taskId, actEvalObjId, jumpTaskIds);
    }

    
    /**
     * Submit overload that also takes merged task IDs and returns a String-keyed map instead of a
     * boolean.
     */
    public Map<String,Object> submitEvalTask(String taskId,List<Long> mergeTaskIds) {
        return new ActEvalObjDetailDomainService().submitEvalTask(taskId,mergeTaskIds);
    }

    
    /**
     * Forwards to queryIndEvalRecordByTaskIds, with the area register moved to the first argument.
     */
    public Map<Long, DynamicObject> queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum areaReg, List<Long> taskIdList, List<Long> indIdList) {
        return new ActEvalObjDetailDomainService().queryIndEvalRecordByTaskIds(areaReg, taskIdList, indIdList);
    }

    
    public  Map<Long,List<Long>> queryEvalRecord(AreaRegEnum areaReg, Long areaId, Map<Long,List<Long>> taskIndicatorMap) {
        return new ActEvalObjDetailDomainService().queryEvalRecord(areaReg, areaId, taskIndicatorMap);
    }

    
    /**
     * Single-task form, forwarding to queryIndEvalRecordByTaskId.
     */
    public Map<Long, DynamicObject> queryEvalRecordByTaskIdsAndIndId(AreaRegEnum areaReg, Long taskId, List<Long> indIdList) {
        return new ActEvalObjDetailDomainService().queryIndEvalRecordByTaskId(areaReg, taskId, indIdList);
    }

    
    /**
     * First of four parallel can-edit updates for general, add-sub, attachment and custom records.
     * Each applies one flag to every listed task.
     */
    public void updateGenIndRecordCanEditByTask(List<Long> taskIds,boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateGenIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    
    public  void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateAddSubIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    
    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateAttachIndRecordCanEditByTask(taskIds, isCanEdit);
    }

    
    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean isCanEdit) {
        new ActEvalObjDetailDomainService().updateCustomRecordCanEditByTask(taskIds, isCanEdit);
    }

    
    /**
     * Uses the paramList overload of updateGenIndRecordCanEditByTask, so each map carries its own
     * settings instead of one shared flag.
     */
    public void updateGenAreaIndicatorCanEdit(List<Map<String, Object>> paramList) {
        new ActEvalObjDetailDomainService().updateGenIndRecordCanEditByTask(paramList);
    }

    
    /**
     * Overload narrowed by area instance. The single-argument form appears further down.
     */
    public Map<Long,List<Long>> queryTaskIndicators(List<Long> taskIdList, Long areaInsId) {
        return new ActEvalObjDetailDomainService().queryTaskIndicators(taskIdList,areaInsId);
    }

    
    /**
     * The QFilter is passed through, so callers decide which task statuses count.
     */
    public List<Map<String, Object>> getBatchTaskList( Long batchTaskId,QFilter taskStatusFilter) {
        return new ActEvalObjDetailDomainService().getBatchTaskList(batchTaskId,taskStatusFilter);
    }

    
    public DynamicObject queryActEvalObjByFlowInsId( Long evalflowinsId) {
        return new ActEvalObjDetailDomainService().queryActEvalObjByFlowInsId(evalflowinsId);
    }

    
    public Map<Long,Long> getUserIdsByPersonIds(List<Long> personIds) {
        return new ActEvalObjDetailDomainService().getUserIdsByPersonIds(personIds);
    }

    
    /**
     * Reports whether the given flow operation exists for the task, without touching the flow
     * service when either argument is null.
     */
    public boolean judgeTaskIsExitTargetFlowOp(Long taskId,FLowOpEnum fLowOpEnum) {
        // A null operation or task gives false directly.
        if (fLowOpEnum == null || taskId == null) {
            return false;
        } else {
             // The task ID is passed as the argument of judgeIsExistTargetOpByProcId.
             return new FlowRuSecondDomainService().judgeIsExistTargetOpByProcId(taskId, fLowOpEnum);
        }
    }

    
    public void delGenIndEvaRecordByIds(List<Long> idList) {
        new ActEvalObjDetailDomainService().delGenIndEvaRecordByIds(idList);
    }

    
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().queryTaskIndicators(taskIdList);
    }

    
    /**
     * The update is driven entirely by the task-to-indicator map.
     */
    public void updateEvalRecordForAdjustEvalPer(Map<Long, List<Long>> taskIndicatorMap) {
        new ActEvalObjDetailDomainService().updateEvalRecordForAdjustEvalPer(taskIndicatorMap);
    }

    
    public Map<Long, Map<String,Object>> queryTaskMap(List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().queryTaskMap(taskIdList);
    }

    
    /**
     * scoreCalcWay is a String forwarded with the record for the merge save.
     */
    public void saveMergeGenAreaRecord( DynamicObject genAreaRecordObj, String scoreCalcWay) {
        new ActEvalObjDetailDomainService().saveMergeGenAreaRecord(genAreaRecordObj,scoreCalcWay);
    }

    
    /**
     * Offers the rollback to a plugin-replaceable implementation first. It uses the standard
     * FlowRuSecondDomainService rollback only when that yields no usable result.
     */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBo) {

        // Wraps a WorkflowCommonServiceImpl in a proxy keyed by the interface method name. The
        // null is cast to PluginFilter so the argument has a definite type.
        HRPluginProxy<IWorkflowCommonService> rollbackPluginProxy = HRPlugInProxyFactory.create(new WorkflowCommonServiceImpl(), IWorkflowCommonService.class, "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#rollbackToSpecifiedNodeForEvaluate",
                (PluginFilter) null);
        // The lambda runs against the proxy, and its result is collected into a list.
        List<FlowValidateResultBo> rollbackResult = rollbackPluginProxy.callReplaceIfPresent((proxy -> {
            List<RollbackParamBo> cusRollbackParamBoList = new ArrayList<>(10);
            // Empty or null input leaves the parameter list empty, and it is still passed to the
            // proxy.
            if(!CollectionUtils.isEmpty(rollbackParamBo)){
                List<Long> taskIds = rollbackParamBo.stream().map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
                // Rebuilds parameters from all task IDs but only the first entry's reason. With
                // entries for tasks 11 and 12 whose reasons differ, both tasks are covered with
                // the first reason.
                cusRollbackParamBoList =new FlowAssistDomainService().assembleRollbackToFirstNodeParams(taskIds,rollbackParamBo.get(0).getReason(),"2");
            }
            return proxy.rollbackToSpecifiedNodeForEvaluate(cusRollbackParamBoList);
        }));
        // A non-null first result wins and skips the standard path. An empty list or a null first
        // entry falls through.
        if(!CollectionUtils.isEmpty(rollbackResult)&&null!=rollbackResult.get(0)){
            return rollbackResult.get(0);
        }
            // The fallback gets the caller's original rollbackParamBo list, not the one rebuilt
            // inside the lambda.
            return new FlowRuSecondDomainService().rollbackToLastNodeOrRole(rollbackParamBo);
    }

    
    /**
     * Anonymity is looked up for several definition nodes under one permission ID, with results
     * keyed by Long.
     */
    public Map<Long,Object> queryNodeAnonymity( Long procPermId,  List<Long> flowDefNodeList) {
        return new ActEvalObjDetailDomainService().queryNodeAnonymity(procPermId,flowDefNodeList);
    }

    
    public  DynamicObject querySumAreaEvalRecordOfPreRoleLastTask( Long taskId) {
        return new ActEvalObjDetailDomainService().querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    
    /**
     * Clears a flag on every listed task and returns a boolean result.
     */
    public boolean resetRollBackedMark( List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().resetRollBackedMark(taskIdList);
    }

    
    /**
     * Merge-save counterpart for add-sub area records, taking no calculation-way argument.
     */
    public void saveMergeAddSubAreaRecord( DynamicObject addSubAreaRecordObj) {
        new ActEvalObjDetailDomainService().saveMergeAddSubAreaRecord(addSubAreaRecordObj);
    }

    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        return new ActEvalObjDetailDomainService().queryGenRecordByActEvalObjId(actEvalObjId);
    }

    
    /**
     * Overload narrowed by a run-process ID.
     */
    public DynamicObject[] queryGenRecordByActEvalObjId( Long actEvalObjId,Long flowRuProcId) {
        return new ActEvalObjDetailDomainService().queryGenRecordByActEvalObjId(actEvalObjId,flowRuProcId);
    }

    
    public Map<String, Object> queryAreaEvalRecordId( Long taskId) {
        return new ActEvalObjDetailDomainService().queryAreaEvalRecordId(taskId);
    }

    
    /**
     * Single-ID overload returning one record. The list overload earlier returns an array.
     */
    public DynamicObject queryTaskById( Long taskId) {
        return new ActEvalObjDetailDomainService().queryTaskById(taskId);
    }

    
    /**
     * The upper-case EVAL_OBJ_DETAIL_DOMAIN below is a local created per call, so nothing is
     * shared between calls.
     */
    public Map<Long, List<DynamicObject>> queryIndEvalRecordWithCoTask( List<Long> indicatorIds,
                                                                        AreaRegEnum areaReg, long taskId) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.queryIndEvalRecordWithCoTask(indicatorIds, areaReg, taskId);
    }

    
    public void rollBackHostTaskRecord( List<Long> hostTaskIds) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        EVAL_OBJ_DETAIL_DOMAIN.rollBackHostTaskRecord(hostTaskIds);
    }

    
    /**
     * Batch form working from task IDs only.
     */
    public void batchSyncIndicatorInfos( List<Long> taskIdList) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        EVAL_OBJ_DETAIL_DOMAIN.batchSyncIndicatorInfos(taskIdList);
    }

    
    public DynamicObject[] queryActivityInfos(List<Long> activityIds) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.queryActivityInfos(activityIds);
    }

    
    public DynamicObject[] queryFlowRuProcInfos(List<Long> flowruprocIds) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.queryFlowRuProcInfos(flowruprocIds);
    }

    
    public DynamicObject[] queryActEvalObjInfos(List<Long> actEvalObjIds) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.queryActEvalObjInfos(actEvalObjIds);
    }

    
    /**
     * isBatch is a boxed Boolean forwarded as is. The String result comes from the domain check.
     */
    public String checkAreaRecord( Long actEvalObjId,  List<Long> taskIdList,  Boolean isBatch) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.checkAreaRecord(actEvalObjId, taskIdList, isBatch);
    }

    
    /**
     * Batch check returning one map per entry, driven by the task map and merged-task map.
     */
    public List<Map<String, Object>> batchCheckAreaRecord(  Map<Long, Long> taskMap,  Map<Long, String> mergeTaskMap) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.batchCheckAreaRecord(taskMap, mergeTaskMap);
    }

    
    /**
     * Adds a per-task indicator list to the batch check inputs.
     */
    public List<Map<String, Object>> batchCheckIndicatorOfCross( Map<Long, Long> taskMap,
                                                                 Map<Long, String> mergeTaskMap,  Map<Long, List<Long>> taskIndsMap) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.batchCheckIndicatorOfCross(taskMap, mergeTaskMap, taskIndsMap);
    }

    
    /**
     * Groups score data into lists of maps per interval ID.
     */
    public Map<Long, List<Map<String, Object>>> getIntervalScoreData( List<Long> scoreInterValIdList) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.getIntervalScoreData(scoreInterValIdList);
    }
    
    /**
     * Looks up a custom area from an area instance ID, returning a single record.
     */
    public DynamicObject queryCustomAreaFromAssginInd(Long areaInsId) {
        ActEvalObjDetailDomainService EVAL_OBJ_DETAIL_DOMAIN = new ActEvalObjDetailDomainService();
        return EVAL_OBJ_DETAIL_DOMAIN.queryCustomAreaFromAssginInd(areaInsId);
    }

    
    /**
     * Applies to every listed task in one call. The add-sub version follows.
     */
    public void updateObjEvalSumAreaIns2Zero(List<Long> taskIdList) {
        new ActEvalObjDetailDomainService().updateObjEvalSumAreaIns2Zero(taskIdList);
    }

    
    public void updateObjEvalAddSubAreaIns2Zero(List<Long> taskIdList) {
        new ActEvalObjDetailDomainService().updateObjEvalAddSubAreaIns2Zero(taskIdList);
    }

    
    /**
     * Expands one task ID into a list of evaluation task IDs.
     */
    public  List<Long> queryEvalTaskIdsByTaskId(Long taskId) {
        return new ActEvalObjDetailDomainService().queryEvalTaskIdsByTaskId(taskId);
    }

    
    /**
     * Primitive long process ID, so null cannot be passed.
     */
    public DynamicObject[] queryEvalTaskByProcId(long evalFlowInstId) {
        return new ActEvalObjDetailDomainService().queryEvalTaskByProcId(evalFlowInstId);
    }

    /**
     * Returns one Pair per result, each holding a Long and a Boolean.
     */
    public List<Pair<Long, Boolean>> checkTaskStatusList(List<Long> taskIdList) {
        return new ActEvalObjDetailDomainService().checkTaskStatusList(taskIdList);
    }

}
