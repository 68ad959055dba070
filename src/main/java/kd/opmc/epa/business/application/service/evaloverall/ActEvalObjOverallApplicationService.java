/*
 * Exposes the overall-evaluation operations for evaluation objects and their workflow tasks as a
 * thin facade. Almost every public method builds a fresh ActEvalObjOverallDomainService and passes
 * its arguments and result through unchanged, so this class holds no state and needs no particular
 * call order. Queries return platform DynamicObject rows, arrays, maps keyed by task or object id,
 * or small business objects, and saves and task actions (submit, reject, process) are forwarded
 * the same way. The one method with logic of its own, rollbackToLastNodeOrRole, first offers the
 * rollback to an extension plugin through an HR plugin proxy. Only when that yields no usable
 * result does it hand the request to FlowRuSecondDomainService.
 */
package kd.opmc.epa.business.application.service.evaloverall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.opmc.epa.business.domain.evaloverall.service.ActEvalObjOverallDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService;
import kd.opmc.pbs.business.domain.workflow.outService.impl.WorkflowCommonServiceImpl;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * Application service for the overall evaluation of evaluation objects; each call delegates to a new
 * {@code ActEvalObjOverallDomainService}.
 */
public class ActEvalObjOverallApplicationService {

    /**
     * Callers obtain the service through ServiceFactory rather than by construction. The class has
     * no fields, so a shared instance and a fresh one behave alike.
     */
    public static ActEvalObjOverallApplicationService getInstance() {
        return ServiceFactory.getService(ActEvalObjOverallApplicationService.class);
    }

    /**
     * 根据任务id取节点权重相关
     * 
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> querySumConf(Long taskId) {
        // A new domain service is built on this call, as in every method below, so nothing read
        // here is cached for later calls.
        return new ActEvalObjOverallDomainService().querySumConf(taskId);
    }

    /**
     * 考评对象关联到的所有节点的权重和
     * 
     * @param taskList
     * @return
     */
    public List<Map<String, Object>> queryEvalObjNodes(List<Map<String, Object>> taskList) {
        // The task maps are handed over as they are. Any keys the domain service expects in each
        // map must already be present, because nothing here adds or checks them.
        return new ActEvalObjOverallDomainService().queryEvalObjNodes(taskList);
    }

    /**
     * Takes the task id as a plain Object, unlike most methods here, which take Long. The id is
     * passed on without conversion, so the domain service alone decides which id types it accepts.
     */
    public DynamicObject queryFlowRuProcByTaskId(Object taskId) {
        return new ActEvalObjOverallDomainService().queryFlowRuProcByTaskId(taskId);
    }

    /**
     * 
     * @Description 根据绩效考评对象id查询考评对象
     * @param actEvalObjIdList
     * @return
     */
    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIdList) {
        // The array comes straight from the domain service, with no null or length check in
        // between.
        return new ActEvalObjOverallDomainService().queryEvalObjById(actEvalObjIdList);
    }

    /**
     * 根据任务id，查询绩效考评对象总体表数据
     * 
     * @param taskIdList
     * @return
     */
    public DynamicObject[] queryEvalObjSumRecordByTaskId(List<Long> taskIdList) {
        // Looks up summary records by task ids, whereas querySumRecordByActEvalObjId looks up the
        // same kind of record by evaluation object.
        return new ActEvalObjOverallDomainService().queryEvalObjSumRecordByTaskId(taskIdList);
    }

    /**
     * 根据任务id，查询任务
     * 
     * @param taskIdList
     * @return
     */
    public DynamicObject[] queryTaskById(List<Long> taskIdList) {
        return new ActEvalObjOverallDomainService().queryTaskById(taskIdList);
    }

    /**
     * 根据任务id，查询流程节点数据
     * 
     * @param taskId
     * @return
     */
    public DynamicObject queryActivityByTaskId(Long taskId) {
        // Returns a single row for one task; for several tasks, the array-returning lookups take
        // an id list instead.
        return new ActEvalObjOverallDomainService().queryActivityByTaskId(taskId);
    }

    /**
     * 保存考评对象总体结果记录，可新增可修改
     * 
     * @param dyObjs
     */
    public void saveSumRecord(DynamicObjectCollection dyObjs) {
        // One call covers both new and existing rows, so callers may pass both kinds in the same
        // collection; nothing here separates them.
        new ActEvalObjOverallDomainService().saveSumRecord(dyObjs);
    }

    /**
     * 提交任务
     * 
     * @param taskIdList
     * @return
     */
    public Map<Long, Boolean> submitTask(List<Long> taskIdList) {
        // Each task id maps to its own Boolean outcome, so callers should read the map per id
        // rather than treat the batch as a single result.
        return new ActEvalObjOverallDomainService().submitTask(taskIdList);
    }

    /**
     * 驳回任务
     * 
     * @param taskIdList
     * @param reason
     * @return
     */
    public FlowValidateResultBo rejectTask(List<Long> taskIdList, String reason) {
        // Unlike submitTask, rejection returns one FlowValidateResultBo for the whole list. The
        // single reason string accompanies every task id given.
        return new ActEvalObjOverallDomainService().rejectTask(taskIdList, reason);
    }

    /**
     * 根据任务id列表，查询多个指标评分记录，使用map接受结果
     * 
     * @param taskIdList
     * @return
     */
    public Map<Long, List<BigDecimal>> queryObjNodeResRecordByTaskIdList(List<Long> taskIdList) {
        // Each task id maps to a list of BigDecimal scores, so all indicator scores for several
        // tasks arrive together from one call.
        return new ActEvalObjOverallDomainService().queryObjNodeResRecordByTaskIdList(taskIdList);
    }

    /**
     * 根据考评档案id，查询考评档案对象
     * 
     * @param perffilesIdList
     * @return
     */
    public DynamicObject[] queryPerffileById(List<Long> perffilesIdList) {
        return new ActEvalObjOverallDomainService().queryPerffileById(perffilesIdList);
    }

    /**
     * 根据绩效考评对象id和任务id查询总体设置记录
     * 
     * @param actEvalObjId
     * @param taskId
     * @return
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Overload that adds the task id to the lookup; the single-argument form below forwards
        // without a task id.
        return new ActEvalObjOverallDomainService().querySumRecordByActEvalObjId(actEvalObjId, taskId);
    }

    /**
     * 根据绩效考评对象id查询总体设置记录
     * 
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        // Same lookup as the overload above, keyed only by the evaluation object id.
        return new ActEvalObjOverallDomainService().querySumRecordByActEvalObjId(actEvalObjId);
    }

    /**
     * 根据任务id获取考核表
     * 
     * @param taskId
     * @return
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return new ActEvalObjOverallDomainService().queryAssessFormByTaskId(taskId);
    }

    /**
     * 根据汇总等级规则，获取绩效等级对象，渲染下拉框选项
     * 
     * @param sumperflevelId
     * @return
     */
    public List<ComboItem> queryPerfLevelItemByRule(Long sumperflevelId) {
        // The returned ComboItem list is ready to fill a drop-down field. The rule id given
        // decides which levels appear.
        return new ActEvalObjOverallDomainService().queryPerfLevelItemByRule(sumperflevelId);
    }

    /**
     * 根据任务id，查询任务信息
     * 
     * @param taskId
     * @return
     */
    public DynamicObject queryTaskInfoById(Long taskId) {
        return new ActEvalObjOverallDomainService().queryTaskInfoById(taskId);
    }

    /**
     * 查询当前配置
     * 
     * @param taskId
     * @return
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        return new ActEvalObjOverallDomainService().queryNodeRoleConfigByTask(taskId);
    }

    /**
     * 查询考核方案评分体系信息
     * 
     * @param scoresystemId
     * @return
     */
    public DynamicObject queryScoreSystemById(Long scoresystemId) {
        return new ActEvalObjOverallDomainService().queryScoreSystemById(scoresystemId);
    }

    /**
     * 根据考核方案和最终分数计算绩效等级：优、良、中、及格等
     * 
     * @param assessFormId
     * @param ose
     * @return
     */
    public String calculateLevel(Long assessFormId, BigDecimal ose) {
        // Turns a final score into a level label returned as a String. The assess form id selects
        // the rule, so one score can yield different labels under different forms.
        return new ActEvalObjOverallDomainService().calculateLevel(assessFormId, ose);
    }

    /**
     * 获取间接上级角色最后一个任务
     * 
     * @param taskId
     * @return
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        // Shares its description with queryPreRoleLastTaskOfNextEval but forwards to a different
        // domain method, so the two are not interchangeable.
        return new ActEvalObjOverallDomainService().queryPreRoleLastTaskOfNextGrade(taskId);
    }

    /**
     * 获取上级角色作答记录的最终得分、绩效等级、OSE等信息
     * 
     * @param taskId
     * @return
     */
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        // querySumAreaEvalRecordOfPreRoleLastTask also takes the current task id but forwards to a
        // separate domain method.
        return new ActEvalObjOverallDomainService().querySumAreaEvalRecord(taskId);
    }

    /**
     * 获取间接上级角色最后一个任务
     * 
     * @param taskId
     * @return
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        // Counterpart of queryPreRoleLastTaskOfNextGrade with the same description. It forwards to
        // the NextEval domain method instead.
        return new ActEvalObjOverallDomainService().queryPreRoleLastTaskOfNextEval(taskId);
    }

    /**
     * 批量处理任务
     * 
     * @param taskList
     */
    public void processTask(List<Long> taskList) {
        // Returns nothing, so callers get no per-task outcome from this method.
        new ActEvalObjOverallDomainService().processTask(taskList);
    }

    /**
     * 查询当前任务关联的个性化配置
     * 
     * @param taskId
     * @return
     */
    public Map<String, DynamicObject> querySumConfigByTaskId(Long taskId) {
        // Configuration rows come back keyed by String, one DynamicObject per key, as the domain
        // service assembles them.
        return new ActEvalObjOverallDomainService().querySumConfigByTaskId(taskId);
    }

    /**
     * 查询必填项
     * 
     * @param taskId
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        // Like the three lookups around it, this reads task configuration in its own call with its
        // own domain service. Reading several of them repeats the request each time.
        return new ActEvalObjOverallDomainService().querySumMustInputMap(taskId);
    }

    /**
     * 查询权限配置
     * 
     * @param taskId
     */
    public Map<String, Object> querySumPermMap(Long taskId) {
        return new ActEvalObjOverallDomainService().querySumPermMap(taskId);
    }

    /**
     * 查询自定义字段名称
     * 
     * @param taskId
     */
    public Map<String, String> querySumCustNameMap(Long taskId) {
        return new ActEvalObjOverallDomainService().querySumCustNameMap(taskId);
    }

    /**
     * 查询传播角色是否为直接上级角色
     * 
     * @param taskId
     */
    public Boolean isCrossNodeOfPreRole(Long taskId) {
        return new ActEvalObjOverallDomainService().isCrossNodeOfPreRole(taskId);
    }

    /**
     * 判断第一个节点，第一个角色
     * 
     * @param taskId
     * @return
     */
    public Boolean isFirstNodeAndRole(Long taskId) {
        return new ActEvalObjOverallDomainService().isFirstNodeAndRole(taskId);
    }

    /**
     * 查询任务状态
     * 
     * @param selectedTaskIdList
     * @return
     */
    public Map<Long, String> queryTaskStatusMap(List<Long> selectedTaskIdList) {
        return new ActEvalObjOverallDomainService().queryTaskStatusMap(selectedTaskIdList);
    }

    /**
     * 校验任务列表信息
     * 
     * @param taskId
     * @return
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        // The Pair carries a Boolean verdict and a String, both passed back unchanged.
        return new ActEvalObjOverallDomainService().checkTaskInfo(taskId);
    }

    /**
     * 根据任务id，查询调整记录
     * 
     * @param actEvalObjId
     * @param taskId
     * @return
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Overload that adds the task id to the lookup; the form below is keyed only by the
        // evaluation object id.
        return new ActEvalObjOverallDomainService().queryAdjRecordByActEvalObjId(actEvalObjId, taskId);
    }

    /**
     * 根据绩效考评对象id，查询调整记录
     * 
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        // Same adjustment-record lookup as the overload above, with no task id.
        return new ActEvalObjOverallDomainService().queryAdjRecordByActEvalObjId(actEvalObjId);
    }

    /**
     * 查询任务数据
     * 
     * @param currTaskId
     * @return
     */
    public DynamicObject queryTaskInfo(Long currTaskId) {
        return new ActEvalObjOverallDomainService().queryTaskInfo(currTaskId);
    }

    /**
     * 保存任务
     * 
     * @param task
     */
    public void saveRuTaskDy(DynamicObject task) {
        // Saves the task row exactly as passed; no fields are set or checked here.
        new ActEvalObjOverallDomainService().saveRuTaskDy(task);
    }

    /**
     * @Description 根据流程节点id，获取流程节点对象
     * @param activityId
     * @return
     */
    public DynamicObject queryActivityById(long activityId) {
        // The parameter is a primitive long. A caller holding a null Long therefore gets a
        // NullPointerException on unboxing before this method runs.
        return new ActEvalObjOverallDomainService().queryActivityById(activityId);
    }

    /**
     * @Description 查询某节点的匿名配置
     * @param procPermId
     * @param nodeDefIdList
     * @return
     */
    public Map<Long, String> queryAnonymity(Long procPermId, List<Long> nodeDefIdList) {
        // The lookup is scoped to one procPermId together with the listed node definition ids;
        // both are passed through unchanged.
        return new ActEvalObjOverallDomainService().queryAnonymity(procPermId, nodeDefIdList);
    }

    /**
     * 查询流程权限设置分录
     * 
     * @param currTaskId
     * @return
     */
    public Map<String, Object> queryPermissionConfig(Long currTaskId) {
        return new ActEvalObjOverallDomainService().queryPermissionConfig(currTaskId);
    }

    /**
     * 根据绩效考评对象id，查询指标评分记录
     * 
     * @param actEvalObjId
     * @return
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return new ActEvalObjOverallDomainService().queryNdrRecordByActEvalObjId(actEvalObjId);
    }

    /**
     * 获取配置的绩效等级的分数范围
     * 
     * @param actEvalObjId
     * @return
     */
    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        // Takes an evaluation object id; the String keys of the returned map are chosen by the
        // domain service.
        return new ActEvalObjOverallDomainService().getScoreRangeMap(actEvalObjId);
    }

    /**
     * 批量绩效考评任务详情
     * 
     * @param batchTaskId
     * @return
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        return new ActEvalObjOverallDomainService().getBatchTaskDetails(batchTaskId);
    }

    /**
     * @Description 查询考评单据
     * @param actEvalObjId
     * @return
     */
    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        return new ActEvalObjOverallDomainService().queryActEvalObjById(actEvalObjId);
    }

    /**
     * 根据节点实例查询考核方案
     * 
     * @param activityId
     * @return
     */
    public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
        return new ActEvalObjOverallDomainService().queryExecuteSchemeByActivityID(activityId);
    }

    /**
     * @Description 查询考核方案
     * @param execSchemeId
     * @return
     */
    public DynamicObject queryExecuteScheme(Long execSchemeId) {
        return new ActEvalObjOverallDomainService().queryExecuteScheme(execSchemeId);
    }

    /**
     * 查询考核表
     * 
     * @param assessFormId
     * @return
     */
    public DynamicObject queryAssessForm(Long assessFormId) {
        return new ActEvalObjOverallDomainService().queryAssessForm(assessFormId);
    }

    /**
     * 查询评估节点权重配置
     * 
     * @param confId
     * @return
     */
    public DynamicObject queryGenAreaConf(Long confId) {
        return new ActEvalObjOverallDomainService().queryGenAreaConf(confId);
    }

    /**
     * 获取评估节点和子节点（分层次记录的）
     * 
     * @param actEvalObjId
     * @param taskId
     * @param areaInsId
     * @param confId
     * @param scoreCalcWay
     * @return
     */
    public Map<String, Object> getGenEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId, String scoreCalcWay) {
        // scoreCalcWay is forwarded as a String without any validation here, so any value reaches
        // the domain service as given.
        return new ActEvalObjOverallDomainService().getGenEvalNodeSon(actEvalObjId, taskId, areaInsId, confId, scoreCalcWay);
    }

    /**
     * 查询加减分配置
     * 
     * @param confId
     * @return
     */
    public DynamicObject queryAddSubAreaConf(Long confId) {
        return new ActEvalObjOverallDomainService().queryAddSubAreaConf(confId);
    }

    /**
     * 获取加减分节点和子节点（分层次记录的）
     * 
     * @param actEvalObjId
     * @param taskId
     * @param areaInsId
     * @param confId
     * @return
     */
    public Map<String, Object> getAddSubEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId) {
        // Same shape as getGenEvalNodeSon but for the add/subtract area, and without a score
        // calculation way.
        return new ActEvalObjOverallDomainService().getAddSubEvalNodeSon(actEvalObjId, taskId, areaInsId, confId);
    }

    /**
     * 保存总体设置表
     * 
     * @param evalSumObj
     */
    public void saveSumObj(DynamicObject evalSumObj) {
        new ActEvalObjOverallDomainService().saveSumObj(evalSumObj);
    }

    /**
     * 获取批量绩效考评任务
     * 
     * @param batchTaskId
     * @param taskStatusFilter
     * @return
     */
    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter taskStatusFilter) {
        // The QFilter is forwarded as given, letting the caller restrict the batch's tasks by
        // status.
        return new ActEvalObjOverallDomainService().getBatchTaskList(batchTaskId, taskStatusFilter);
    }

    /**
     * 查询指标评分
     * 
     * @param indId
     * @return
     */
    public DynamicObject queryGenIndObj(Long indId) {
        return new ActEvalObjOverallDomainService().queryGenIndObj(indId);
    }

    /**
     * 查询加减分指标
     * 
     * @param indId
     * @return
     */
    public DynamicObject queryAddSubIndObj(Long indId) {
        return new ActEvalObjOverallDomainService().queryAddSubIndObj(indId);
    }

    /**
     * 驳回：扩展插件存在时由插件处理，否则回退到上一节点或角色
     * 
     * @param rollbackParamBoList
     */
    public void rollbackToLastNodeOrRole(List<RollbackParamBo> rollbackParamBoList) {
        // Wraps a WorkflowCommonServiceImpl in a plugin proxy bound to the extension point named
        // by the interface method string. No PluginFilter is applied.
        HRPluginProxy<IWorkflowCommonService> rollbackPluginProxy = HRPlugInProxyFactory.create(new WorkflowCommonServiceImpl(), IWorkflowCommonService.class,
            "kd.opmc.pbs.business.domain.workflow.outService.IWorkflowCommonService#rollbackToSpecifiedNodeForEvaluate", (PluginFilter) null);
        // The lambda receives the service to call and rebuilds the rollback parameters itself
        // rather than passing the caller's list through.
        List<FlowValidateResultBo> rollbackResult = rollbackPluginProxy.callReplaceIfPresent(service -> {
            // Starts empty, so a null or empty input still reaches the service as an empty list,
            // never null.
            List<RollbackParamBo> cusRollbackParamBoList = new ArrayList<>(10);
            if (!CollectionUtils.isEmpty(rollbackParamBoList)) {
                // Only the task ids are taken from the incoming items. Apart from the first item's
                // reason, every other per-item field is dropped on this path.
                List<Long> taskIds =
                    rollbackParamBoList.stream().map(RollbackParamBo::getRuTaskId).collect(Collectors.toList());
                // The first element's reason is applied to every task. For example, items for
                // tasks 11 and 12 with reasons "a" and "b" become parameters for 11 and 12 that
                // both carry "a".
                cusRollbackParamBoList = new FlowAssistDomainService().assembleRollbackToFirstNodeParams(taskIds,
                    rollbackParamBoList.get(0).getReason(), "2");
            }
            return service.rollbackToSpecifiedNodeForEvaluate(cusRollbackParamBoList);
        });
        // A non-empty result whose first entry is non-null counts as handled on the plugin path
        // and ends the method. Only that first entry is examined; later entries do not affect the
        // outcome.
        if (!CollectionUtils.isEmpty(rollbackResult) && null != rollbackResult.get(0)) {
            FlowValidateResultBo resultBo = rollbackResult.get(0);
        } else {
            // Fallback when the plugin path gave nothing usable. The original list goes to
            // FlowRuSecondDomainService, not the rebuilt one, so each item keeps its own reason
            // here, including a null list if that was passed in.
            new FlowRuSecondDomainService().rollbackToLastNodeOrRole(rollbackParamBoList);
        }

    }

    /**
     * 查询多个任务的公共的流程权限设置匿名范围
     * 
     * @param taskIdList
     * @return
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIdList) {
        // Returns the scope the listed tasks share, keyed by Long, as computed by the domain
        // service.
        return new ActEvalObjOverallDomainService().queryBatchProcessPermSettingScope(taskIdList);
    }

    /**
     * 查询任务关联的个性化配置——考评人员信息获取字段集
     * 
     * @param taskId
     * @return
     */
    public List<Map<String, Object>> queryOverallPersonInfoFields(Long taskId) {
        return new ActEvalObjOverallDomainService().queryOverallPersonInfoFields(taskId);
    }

    /**
     * 查询流程实例
     * 
     * @param evalflowinsId
     * @return
     */
    public WorkflowRuProcBo getRuProcInstance(Long evalflowinsId) {
        // Returns a WorkflowRuProcBo business object rather than a raw DynamicObject row.
        return new ActEvalObjOverallDomainService().getRuProcInstance(evalflowinsId);
    }

    /**
     * 查询绩效考评对象
     * 
     * @param flowruprocId
     * @return
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long flowruprocId) {
        // Looks up the evaluation object from the workflow instance side, the reverse direction of
        // lookups that start from the object id.
        return new ActEvalObjOverallDomainService().queryActEvalObjByFlowInsId(flowruprocId);
    }

    /**
     * 根据人员ID获取用户ID
     * 
     * @param personIdList 人员ID集合
     * @return key为人员ID
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIdList) {
        // Keys are person ids and values are user ids, so a caller holding a person can find the
        // user to address.
        return new ActEvalObjOverallDomainService().getUserIdsByPersonIds(personIdList);
    }

    /**
     * 根据绩效等级id查询绩效等级
     * 
     * @param sumperfLevelId
     * @return
     */
    public DynamicObject queryPerfLevelById(Long sumperfLevelId) {
        return new ActEvalObjOverallDomainService().queryPerfLevelById(sumperfLevelId);
    }

    /**
     * Counterpart of querySumAreaEvalRecord that forwards to a separate domain method; both take
     * the current task id.
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return new ActEvalObjOverallDomainService().querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    /**
     * 
     * @Description 查询最新评估记录
     * @param actEvalObjId
     * @param taskId
     * @return
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId, Long taskId) {
        // Returns an array of records for one evaluation object within one task, forwarded
        // unchanged.
        return new ActEvalObjOverallDomainService().queryGenRecordByActEvalObjId(actEvalObjId, taskId);
    }

    /**
     * 
     * @Description 查询任务
     * @param taskIdList
     * @return
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIdList) {
        // Has the same signature as queryTaskById but forwards to a different domain method.
        return new ActEvalObjOverallDomainService().queryTaskByIds(taskIdList);
    }

    /**
     * Separate from isFirstNodeAndRole, whose description also covers the role. This one forwards
     * to the domain check for the first node alone.
     */
    public Boolean isFirstNode(Long taskId) {
        return new ActEvalObjOverallDomainService().isFirstNode(taskId);
    }

}
