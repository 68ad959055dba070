/*
 * Application-layer facade over evaluation objects: their flows and nodes, tasks, evaluators and
 * formulators, cooperators, result mapping and distribution rules. Every method forwards its
 * arguments in the same order to a newly created domain or flow service and returns that service's
 * result unchanged. The class has no fields, so no state is shared between calls and this layer
 * imposes no call order. It does no validation, conversion or exception handling; all of that is
 * left to the delegates. Most calls go to ActEvalObjManageDomainService, and a few go to
 * FlowRuProcApplicationService, FlowAssistDomainService, CooperatorManageDomainService or
 * PerfSumResultDomainService.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.CooperatorManageDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRollbackResultBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 评估对象接口
 */
public class ActEvalObjManageApplicationService {

    /**
     * 获取评估对象接口实例
     *
     * @return 评估对象接口实例
     */
    @SdkDeprecated
    public static ActEvalObjManageApplicationService getInstance() {
        // The lookup is keyed by this class object. Because the class holds no fields, whatever
        // instance the factory supplies carries no state from one call to the next.
        return ServiceFactory.getService(ActEvalObjManageApplicationService.class);
    }

    /**
     * 根据ID统计评估对象审批状态
     *
     * @param activityIds
     * @return kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo
     */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        // Nothing here checks the list for null, empty or duplicate IDs; those cases are left to
        // the domain service, and the map it builds is handed back by reference.
        return new ActEvalObjManageDomainService().countActObjStatusByActivityIds(activityIds);
    }

    /**
     * 根据活动ID查询是否存在流程
     *
     * @param activityId
     * @param groupId
     * @param flowId
     * @return boolean
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, Long groupId, Long flowId) {
        // All three IDs are boxed Longs passed on unchecked, so a null groupId or flowId reaches
        // the domain query as null.
        return new ActEvalObjManageDomainService().queryAssFlowExistsByActivityId(activityId, groupId, flowId);
    }

    /**
     * 根据活动查询查询评估对象
     *
     * @param activityId
     * @return DynamicObject[]
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        // A new domain service is created on this call and on every call below, so no cache or
        // state built by one call is visible to the next in this layer.
        return new ActEvalObjManageDomainService().queryEvaObjByActivityId(activityId);
    }

    /**
     * 保存评估对象
     *
     * @param activity
     * @param assessObjectArr
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        // With no return value, a caller learns of a failure only through an exception from the
        // domain service, which this method does not catch.
        new ActEvalObjManageDomainService().saveAssessObject(activity, assessObjectArr);
    }

    /**
     * 根据评估对象ID查询评估对象
     *
     * @param primaryKeyValues 评估对象ID集合
     * @return 对应评估对象元数据集合
     */
    public DynamicObject[] queryByPkValues(Object[] primaryKeyValues) {
        // The keys arrive as an untyped Object array, so their type is not checked at compile time
        // and must match what the domain lookup expects.
        return new ActEvalObjManageDomainService().queryByPkValues(primaryKeyValues);
    }


    /**
     * 结束流程
     *
     * @param flowId
     */
    public void endProcess(long flowId) {
        // flowId is a primitive long, so a caller holding a null Long gets a NullPointerException
        // on unboxing before the domain service is reached.
        new ActEvalObjManageDomainService().endProcess(flowId);
    }

    /**
     * 退出评估
     *
     * @param dataEntities
     */
    public void exitObject(DynamicObject[] dataEntities) {
        // The caller's array reference is handed over as is, so the domain service works on the
        // caller's own entity objects.
        new ActEvalObjManageDomainService().exitObject(dataEntities);
    }

    /**
     * 更新对象组信息
     *
     * @param activityId
     * @param groupId
     * @param pkIds
     */
    public void updateAssessObjGroup(Long activityId, Long groupId, Object[] pkIds) {
        // The pkIds array is untyped while activityId and groupId are boxed Longs; none of them is
        // validated or converted at this layer.
        new ActEvalObjManageDomainService().updateAssessObjGroup(activityId, groupId, pkIds);
    }

    /**
     * 查询待评估对象
     *
     * @param activityId
     * @param nodeIndex
     * @return
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {
        // nodeIndex is typed Object here, while the deprecated getNodeIdByActIdAndIndex takes an
        // int. No conversion happens, so the runtime type the caller passes must suit the domain
        // service.
        return new ActEvalObjManageDomainService().queryToBeEvalObjs(activityId, nodeIndex);
    }

    /**
     * 查询活动评估中流程节点ID
     *
     * @param activityId
     * @param nodexIndex
     * @return
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodexIndex) {
        // Takes the same pair of arguments as queryToBeEvalObjs and forwards them in the same
        // order; only the domain query that is called differs.
        return new ActEvalObjManageDomainService().getEvalFlowsMap(activityId, nodexIndex);
    }

    /**
     * 根据活动ID和节点索引查询节点ID
     *
     * @param activityId
     * @param nodeIndex
     * @return Long
     */
    @SdkDeprecated
    public Long getNodeIdByActIdAndIndex(Long activityId, int nodeIndex) {
        // An int index cannot be null. A caller holding a null Integer fails on unboxing at the
        // call site, before this method runs.
        return new ActEvalObjManageDomainService().getNodeIdByActIdAndIndex(activityId, nodeIndex);
    }

    /**
     * 查询活动评估中流程节点ID
     *
     * @param activityId
     * @return Map<Object, Long>
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        // Differs from getEvalFlowsMap only in taking no node index. The map's key type is Object,
        // so callers must rely on the domain service for the runtime key type.
        return new ActEvalObjManageDomainService().getEvaluatingFlowsMap(activityId);
    }

    /**
     * 根据ID查询流程节点
     *
     * @param objects
     * @return DynamicObject[]
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> objects) {
        // The set is passed by reference. An empty set is forwarded as is, and what it returns for
        // one is decided by the domain query.
        return new ActEvalObjManageDomainService().queryFlowByPkValue(objects);
    }

    /**
     * 根据ID查询流程
     *
     * @param pkValues
     * @return DynamicObject
     */
    public DynamicObject queryFlowProcPkValue(Long pkValues) {
        // One Long key goes in and one DynamicObject comes back. What is returned when no record
        // matches depends entirely on the domain service.
        return new ActEvalObjManageDomainService().queryFlowProcPkValue(pkValues);
    }

    /**
     * 查询评估对象
     *
     * @param flowId
     * @param activityId
     * @return Map<Long, List < DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(Long flowId, Long activityId) {
        // The argument order is flowId then activityId, the reverse of many methods here that take
        // activityId first. Both are Long, so swapped arguments still compile.
        return new ActEvalObjManageDomainService().queryEvaObjByFlow(flowId, activityId);
    }

    /**
     * 查询评估对象
     *
     * @param flowId
     * @param activityId
     * @return Map<Long, List < DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(Long flowId, Long activityId) {
        // Has the same signature and argument order as queryEvaObjByFlow; the two differ only in
        // which domain query they forward to.
        return new ActEvalObjManageDomainService().queryFormulateEvaObjByFlow(flowId, activityId);
    }

    /**
     * 根据活动查询待拟定监督流程节点实例
     *
     * @param activityId
     * @return Map<Object, Long>
     */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        // The result shares the Object-to-Long map shape of the other flow-map queries, so callers
        // can handle them alike.
        return new ActEvalObjManageDomainService().queryFormulateMonitorFlowsMap(activityId);
    }

    /**
     * @param activityId
     * @return Map<Object, Long>
     */
    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        // Sibling of queryFormulateMonitorFlowsMap: it forwards the activity ID to a different
        // domain query that has the same return shape.
        return new ActEvalObjManageDomainService().queryInterViewMonitorFlowsMap(activityId);
    }

    /**
     * 查询活动评估说明中流程节点ID
     *
     * @param activityId
     * @return Map<Object, Long>
     */
    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        // A null activityId is not rejected here; it is forwarded to the domain query unchanged.
        return new ActEvalObjManageDomainService().queryFormulatingFlowsMap(activityId);
    }

    /**
     * 查询活动评估对象
     *
     * @param activityId
     * @return Map<Object, Long>
     */
    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        // Has the same input and output types as queryFormulatingFlowsMap, but calls a separate
        // domain query.
        return new ActEvalObjManageDomainService().queryTobeFormulateFlowsMap(activityId);
    }

    /**
     * 根据活动查询是否活动中存在评估说明或者评估面谈
     *
     * @param activityId
     * @return boolean
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        // The boolean comes straight from the domain check. A null activityId is not screened out
        // here.
        return new ActEvalObjManageDomainService().isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     * 根据任务校验是否可以退回评估
     *
     * @param taskIdList
     * @return List<String>
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIdList) {
        // Task IDs arrive as List<Object>, unlike rollbackTask, which takes List<Long>. They are
        // forwarded without conversion, and the returned messages come unchanged from the domain
        // check.
        return new ActEvalObjManageDomainService().validateTaskOfReturnEval(taskIdList);
    }

    /**
     * 根据任务校验是否可以退回拟定
     *
     * @param taskIdList
     * @return List<String>
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIdList) {
        // Has the same input type as validateTaskOfReturnEval; both return a list of strings
        // produced by the domain service.
        return new ActEvalObjManageDomainService().validateTaskOfReturnFormulate(taskIdList);
    }

    /**
     * 根据任务ID退回任务
     *
     * @param taskIds
     * @param reason
     * @return FlowRollbackResultBo
     */
    public FlowRollbackResultBo rollbackTask(List<Long> taskIds, String reason) {
        // The reason text is forwarded unchanged: it is not trimmed, length-checked or
        // null-checked at this layer.
        return new ActEvalObjManageDomainService().rollbackTask(taskIds, reason);
    }

    /**
     * 根据任务ID批量退回任务
     *
     * @param taskIds
     * @param reason
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        // Takes the same inputs as rollbackTask but returns a FlowValidateResultBo rather than a
        // FlowRollbackResultBo, so callers read results through a different type.
        return new ActEvalObjManageDomainService().batchRollbackTasks(taskIds, reason);
    }

    /**
     * 根据任务ID催办
     *
     * @param taskIds
     * @return Map<Long, ReminderVO>
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        // Returns a ReminderVO for each Long key, whereas pushObjTask and sendTask report only a
        // Boolean per key.
        return new ActEvalObjManageDomainService().pushTask(taskIds);
    }

    /**
     * 根据评估对象ID催办
     *
     * @param objIds
     * @return Map<Long, Boolean>
     */
    public Map<Long, Boolean> pushObjTask(List<Long> objIds) {
        // The per-key Boolean map comes from the domain service; IDs it leaves out of the map are
        // not filled in here.
        return new ActEvalObjManageDomainService().pushObjTask(objIds);
    }

    /**
     * 根据任务ID发送任务
     *
     * @param taskIds
     * @return Map<Long, Boolean>
     */
    public Map<Long, Boolean> sendTask(List<Long> taskIds) {
        // Has the same input and output shapes as pushObjTask but takes task IDs rather than
        // object IDs.
        return new ActEvalObjManageDomainService().sendTask(taskIds);
    }

    /**
     * 根据评估对象ID查询评估对象
     *
     * @param objIds
     * @return Map<Long, DynamicObject>
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        // The domain service builds the map; duplicate IDs in the list are not removed here.
        return new ActEvalObjManageDomainService().queryEvalObjById(objIds);
    }

    /**
     * 根据任务ID查询任务
     *
     * @param taskIds
     * @return DynamicObject[]
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        // This variant takes List<Long>, while queryTaskById below takes List<Object>. Both return
        // the domain service's array as is.
        return new ActEvalObjManageDomainService().queryTaskByIds(taskIds);
    }

    /**
     * 查询评估人信息
     *
     * @param roleIds
     * @return Map<Long, String>
     */
    public Map<Long, String> queryEvaluator(List<Long> roleIds) {
        return new ActEvalObjManageDomainService().queryEvaluator(roleIds);
    }

    /**
     * 批量设置评估人
     *
     * @param roleRuIds
     * @param evals
     * @return List<AssignHandlerVO>
     */
    public List<AssignHandlerVO> setEvaluatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        // The two lists are passed separately. Nothing here checks that they have equal sizes or
        // how their elements pair up; the domain service decides that.
        return new ActEvalObjManageDomainService().setEvaluatorByRoleRuId(roleRuIds, evals);
    }

    /**
     * 根据任务ID查询任务
     *
     * @param taskIdList
     * @return DynamicObject[]
     */
    public DynamicObject[] queryTaskById(List<Object> taskIdList) {
        // The untyped ID list is forwarded without casting, so element types are checked only
        // where the domain service uses them.
        return new ActEvalObjManageDomainService().queryTaskById(taskIdList);
    }

    /**
     * 批量修改固定人员评估人信息
     *
     * @param taskDys
     * @param evaluator
     * @return Map<Long, AssignHandlerVO>
     */
    public Map<Long, AssignHandlerVO> modifyEvalPerson(List<DynamicObject> taskDys, String evaluator) {
        // The evaluator is given as a String, unlike the Long lists used by
        // setEvaluatorByRoleRuId. This layer does not parse it.
        return new ActEvalObjManageDomainService().modifyEvalPerson(taskDys, evaluator);
    }

    /**
     * 批量修改固定人员评估人信息(跨组织)
     *
     * @param modifyList
     * @param evaluator
     * @return Map<Long, AssignHandlerVO>
     */
    public Map<Long, AssignHandlerVO> modifyEvalPersonCross(List<DynamicObject> modifyList, String evaluator) {
        // Has the same argument shapes as modifyEvalPerson, routed to the cross-organisation
        // variant of the domain call.
        return new ActEvalObjManageDomainService().modifyEvalPersonCross(modifyList, evaluator);
    }

    /**
     * 根据节点ID查询可处理角色任务
     *
     * @param nodeDefId
     * @return DynamicObject[]
     */
    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        // A single node definition ID is forwarded; an empty result array or null comes back as
        // the domain service returns it.
        return new ActEvalObjManageDomainService().queryRoleByNodeDefId(nodeDefId);
    }

    /**
     * 批量根据角色ID查询人员
     *
     * @param roleIds
     * @return Map<Long, List < DynamicObject>>
     */
    public Map<Long, List<DynamicObject>> queryHandlerByRoleIds(List<Long> roleIds) {
        // The map groups handler records under Long keys; the grouping is built entirely by the
        // domain service.
        return new ActEvalObjManageDomainService().queryHandlerByRoleIds(roleIds);
    }


    /**
     * 批量设置拟定人
     *
     * @param roleRuIds
     * @param evals
     * @return List<AssignHandlerVO>
     */
    public List<AssignHandlerVO> setFormulatorByRoleRuId(List<Long> roleRuIds, List<Long> evals) {
        // Mirrors setEvaluatorByRoleRuId in its argument shapes and return type but calls the
        // formulator variant.
        return new ActEvalObjManageDomainService().setFormulatorByRoleRuId(roleRuIds, evals);
    }

    /**
     * 获取待拟定人评估对象
     *
     * @param activityId
     * @return DynamicObject[]
     */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        // The activity ID is forwarded unchecked, and the domain service's array is returned
        // unchanged.
        return new ActEvalObjManageDomainService().queryToBeFormulateObjs(activityId);
    }

    /**
     * 保存评估对象
     *
     * @param view
     * @param activity
     * @param assessObject
     */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection assessObject) {
        // The current form view is forwarded together with the data, so the domain service
        // receives the page as well as the rows. This method touches neither.
        new ActEvalObjManageDomainService().saveAssessObjectWithInput(view, activity, assessObject);
    }

    /**
     * 批量删除固定人员评估人信息
     *
     * @param taskDys
     * @return Map<Long, AssignHandlerVO>
     */
    public Map<Long, AssignHandlerVO> deleteEvalPerson(List<DynamicObject> taskDys) {
        // Returns a map of AssignHandlerVO under Long keys, the same shape as modifyEvalPerson, so
        // callers can handle both results alike.
        return new ActEvalObjManageDomainService().deleteEvalPerson(taskDys);
    }

    /**
     * 批量删除固定人员评估人信息 (跨组织)
     *
     * @param delList
     * @param roleToObjMap
     * @return Map<Long, AssignHandlerVO>
     */
    public Map<Long, AssignHandlerVO> deleteEvalPersonCross(List<DynamicObject> delList, Map<Object, Long> roleToObjMap) {
        // roleToObjMap has the Object-to-Long shape returned by getEvalObjMap. Nothing here checks
        // that it covers the entries in delList.
        return new ActEvalObjManageDomainService().deleteEvalPersonCross(delList, roleToObjMap);
    }

    /**
     * 批量获取评估对象RoleId，fkValue
     *
     * @param ruRoleIds
     * @return Map<Object, Long>
     */
    public Map<Object, Long> getEvalObjMap(List<Long> ruRoleIds) {
        // The ruRoleIds list is forwarded as is; empty or null input is handled, or not, by the
        // domain service.
        return new ActEvalObjManageDomainService().getEvalObjMap(ruRoleIds);
    }

    /**
     * 批量获取评估人名称，key 任务Id
     *
     * @param ruRoleIds
     * @return Map<Object, DynamicObject>
     */
    public Map<Object, DynamicObject> getRoleMap(List<Long> ruRoleIds) {
        // Has the same input as getEvalObjMap but returns whole DynamicObject values instead of
        // Long values.
        return new ActEvalObjManageDomainService().getRoleMap(ruRoleIds);
    }

    /**
     * @param idList
     * @return
     */
    public Map<Long, String> queryEvalObjRoleInfo(List<Long> idList) {
        // The Long-to-String map comes straight from the domain service.
        return new ActEvalObjManageDomainService().queryEvalObjRoleInfo(idList);
    }

    /**
     * 批量根据评估对象ID查询待拟定人评估等级
     *
     * @param objIds
     * @return
     */
    public Map<Long, ToBeFormulateActRecordBO> queryActRecordByObjIds(List<Long> objIds) {
        // Returns one ToBeFormulateActRecordBO per Long key. IDs with no record may be absent,
        // depending on the domain service.
        return new ActEvalObjManageDomainService().queryActRecordByObjIds(objIds);
    }

    /**
     * 获取待拟定人列表数据
     *
     * @param activityId
     * @return
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData(Long activityId) {
        // The list of row objects is built by the domain service; this method adds no sorting or
        // paging.
        return new ActEvalObjManageDomainService().getFormulatorRoleListData(activityId);
    }

    /**
     * 获取评估人列表数据
     *
     * @return
     */
    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
        // Takes the same activityId and nodeIndex pair as queryToBeEvalObjs, forwarded untouched.
        return new ActEvalObjManageDomainService().getEvaluatorListData(activityId, nodeIndex);

    }

    /**
     * 获取跨组织评估人列表数据
     *
     * @param activityId
     * @param nodeIndex
     * @return
     */
    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        // Has the same inputs as getEvaluatorListData but returns AcrossEvaluatorListDataBO rows
        // from the cross-organisation query.
        return new ActEvalObjManageDomainService().getAcrossEvaluatorListData(activityId, nodeIndex);
    }

    /**
     * 流程启动后，修改任务处理人
     *
     * @param dataEntities 评估对象集合
     * @param handlerInfo  处理人信息
     * @return List<AssignHandlerVO>
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        // The handler map, with String keys and Long lists as values, is passed through unchanged;
        // its expected keys are defined by the domain service.
        return new ActEvalObjManageDomainService().modifyHandlerAfterStartProcess(dataEntities, handlerInfo);
    }

    /**
     * 流程启动后，添加任务处理人
     *
     * @param dataEntities 评估对象集合
     * @param handlerInfo  处理人信息
     * @return List<AssignHandlerVO>
     */
    public List<AssignHandlerVO> addHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, Map<String, List<Long>> handlerInfo) {
        // Takes the same arguments as modifyHandlerAfterStartProcess and returns the same type;
        // only the domain operation differs.
        return new ActEvalObjManageDomainService().addHandlerAfterStartProcess(dataEntities, handlerInfo);
    }

    /**
     * 流程启动后，删除任务处理人
     *
     * @param dataEntities 评估对象集合
     * @param workFlowType
     * @return List<AssignHandlerVO>
     */
    public List<AssignHandlerVO> deleteHandlerAfterStartProcess(List<ExtendedDataEntity> dataEntities, String workFlowType) {
        // The delete variant takes a workFlowType string instead of the handler map used by the
        // modify and add variants.
        return new ActEvalObjManageDomainService().deleteHandlerAfterStartProcess(dataEntities, workFlowType);
    }

    /**
     * 批量添加评估人
     *
     * @param addList
     * @return List<AssignHandlerVO>
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> addList) {
        // Each AssignHandlerParamDTO is forwarded inside the caller's list; no DTO is checked or
        // altered here.
        return new ActEvalObjManageDomainService().addEvalPerson(addList);
    }


    /**
     * 批量重置评估
     *
     * @param ObjIds
     * @return
     */
    public Map<Long, String> resetEval(List<Long> ObjIds) {
        // The ID list is forwarded as is, and the Long-to-String map of results comes back from
        // the domain service.
        return new ActEvalObjManageDomainService().resetEval(ObjIds);
    }

    /**
     * 拟定状态重置
     *
     * @param actEvalObjIdMap
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo resetFormulate(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // The map is keyed by Boolean, so it can hold at most two groups of IDs. It is passed
        // through without being split here.
        return new ActEvalObjManageDomainService().resetFormulate(actEvalObjIdMap);
    }


    /**
     * 面谈状态重置
     *
     * @param actEvalObjIdMap
     * @return FlowValidateResultBo
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Takes the same Boolean-keyed input as resetFormulate and also returns a
        // FlowValidateResultBo.
        return new ActEvalObjManageDomainService().resetInterviewPro(actEvalObjIdMap);
    }

    /**
     * 状态重置后操作
     *
     * @param ruProcIdMap
     * @param targetFormulatingForm
     */
    public void dealWithAfterResetFormulate(Map<Long, Long> ruProcIdMap, boolean targetFormulatingForm) {
        // Nothing here ties this call to an earlier resetFormulate; the caller must supply
        // ruProcIdMap and choose when to run it.
        new ActEvalObjManageDomainService().dealWithAfterResetFormulate(ruProcIdMap, targetFormulatingForm);
    }

    /**
     * 状态重置后操作
     *
     * @param ruProcIdMap
     */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        // Lacks the targetFormulatingForm flag of dealWithAfterResetFormulate; only the map is
        // forwarded.
        new ActEvalObjManageDomainService().dealWithAfterResetInterview(ruProcIdMap);
    }

    /**
     * 基调拟定点击驳回之后操作
     *
     * @param objIds
     */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        // Returns nothing, so any failure reaches the caller only as an exception from the domain
        // service.
        new ActEvalObjManageDomainService().dealWithAfterBaskFormulate(objIds);
    }

    /**
     * 查询流程跨组织信息
     *
     * @param pkValues
     * @return
     */
    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        // The untyped key array is forwarded without conversion.
        return new ActEvalObjManageDomainService().queryActObjByCrossId(pkValues);
    }


    /**
     * 确认评估人
     *
     * @param nodeId
     * @param indicatorIds
     * @return
     */
    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {
        // The node ID and the indicator list are forwarded together; an empty indicator list is
        // not short-circuited here.
        return new ActEvalObjManageDomainService().getEvaluatiesByIndicatorId(nodeId, indicatorIds);
    }


    /**
     * 查询跨组织设置页面的角色
     *
     * @return
     */
    public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
        // A null nodeId is not rejected at this layer.
        return new ActEvalObjManageDomainService().getDefRoleByDefNodeId(nodeId);
    }


    /**
     * 将上个环节的人员默认带入至待设置评估人的角色中
     *
     * @param crossScoreBo
     * @return
     */
    public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
        // The whole parameter object is handed over by reference, and the boolean result is
        // returned as given.
        return new ActEvalObjManageDomainService().setCrossEvaluaties(crossScoreBo);
    }

    /**
     * 获取所有指标的评估对象
     *
     * @return
     */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
        // The ids array is untyped and, like nodeDefId, is forwarded unchanged.
        return new ActEvalObjManageDomainService().getEvaluatorMap(nodeDefId, ids);
    }

    /**
     * 查询待评估人员映射
     *
     * @param roleIds
     * @return Map<String,   Set<Long>>
     */
    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> roleIds) {
        // Returns name-or-number strings mapped to sets of Long, as built by the domain service.
        return new ActEvalObjManageDomainService().queryNameOrNumRoleSetMap(roleIds);
    }

    /**
     * 查询跨组织角色
     *
     * @param qFilter
     * @param nodeDefId
     * @return
     */
    public Map<String, Set<Long>> getAcrossIds(QFilter qFilter, Long nodeDefId) {
        // The caller's QFilter object itself is passed, so the domain query runs with exactly the
        // conditions the caller built.
        return new ActEvalObjManageDomainService().getAcrossIds(qFilter, nodeDefId);
    }

    /**
     * 根据关系ID查找跨组织信息
     *
     * @param relationIdList
     * @return
     */
    public DynamicObject[] queryRelationById(List<Object> relationIdList) {
        // The untyped ID list is forwarded as is, with no conversion to Long.
        return new ActEvalObjManageDomainService().queryRelationById(relationIdList);
    }

    public Collection<DynamicObject> getIndicatorTask(Object[] primaryIds) {
        // The key array is forwarded unchanged, and the result is typed only as a Collection, so
        // callers cannot rely on list order or index access.
        return new ActEvalObjManageDomainService().getIndicatorTask(primaryIds);
    }

    /**
     * 根据指标ID查询评估对象
     *
     * @param indicatorIds
     * @return
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorIds) {
        // Accepts any Collection of Long, such as a set or a list, and forwards it without
        // copying.
        return new ActEvalObjManageDomainService().queryActObjByIndicatorId(indicatorIds);
    }

    /**
     * 添加评估人
     *
     * @param addList
     * @return
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
        // Has the same input and output types as addEvalPerson, routed to the cross-organisation
        // domain call.
        return new ActEvalObjManageDomainService().addEvalPersonCross(addList);
    }

    /**
     * 查询指标对象Id name map
     *
     * @param indicators
     * @return
     */
    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicators) {
        // The map comes from the domain service and uses Object keys, so callers must match the
        // runtime key type when looking names up.
        return new ActEvalObjManageDomainService().getIndicatorIdNameMap(indicators);
    }

    /**
     * 是否允许设置统一评估人
     * <p>
     * （同评估或拟定环节 不存在同行并行,存在同行(同岗同名) 则按序列)
     *
     * @param dataEntities
     */
    public Map<Long, List<DynamicObject>> validateTaskOfSameHandler(ExtendedDataEntity[] dataEntities) {
        // Unlike most methods, this delegates to
        // FlowRuProcApplicationService.queryCanSetHandlerTaskByNodeIds and passes it the whole
        // entity array.
        return new FlowRuProcApplicationService().queryCanSetHandlerTaskByNodeIds(dataEntities);
    }

    /**
     * 根据评估活动编码查询评估表单
     *
     * @param number
     * @return DynamicObject
     */
    public DynamicObject queryAssessFormByActivityNumber(String number) {
        // The activity number string is forwarded untrimmed, and the single form record comes back
        // as returned.
        return new ActEvalObjManageDomainService().queryAssessFormByActivityNumber(number);
    }

    /**
     * 获取评估对象
     *
     * @param activityId 评估活动ID
     * @param nodeIndex  节点索引
     * @param nodeId     流程节点
     * @param nodeStatus 节点状态
     * @param isComplete 是否完成
     * @return DynamicObject[]
     */
    @SdkDeprecated
    public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean isComplete) {
        // All five arguments are forwarded in order. nodeIndex is a boxed Integer that may be
        // null, while isComplete is a primitive boolean.
        return new ActEvalObjManageDomainService().getActObjIds(activityId, nodeIndex, nodeId, nodeStatus, isComplete);
    }

    /**
     * 查询当前节点查询的上一个节点
     *
     * @param nodeDefId
     * @return
     */
    public List<Long> queryNodeByDef(Object nodeDefId) {
        // The node definition ID is typed Object, so any key type passes this layer.
        return new ActEvalObjManageDomainService().queryNodeByDef(nodeDefId);
    }

    /**
     * 根据运行节点ID获取节点定义ID
     *
     * @param nodeRuIds
     * @return
     */
    public Map<Long, Long> queryNodeDefById(Set<Long> nodeRuIds) {
        // Returns a Long-to-Long map built by the domain service from the set of runtime node IDs.
        return new ActEvalObjManageDomainService().queryNodeDefById(nodeRuIds);
    }

    /**
     * 查询活动下的指标任务数量
     *
     * @param actIds
     * @return
     */
    public int queryIndicatorCount(List<Long> actIds) {
        // The count is a primitive int, so the domain service must always produce a number; this
        // layer has no null case.
        return new ActEvalObjManageDomainService().queryIndicatorCount(actIds);
    }

    /**
     * 获取满足条件的评估人
     *
     * @param roleId
     */
    public List<DynamicObject> getEvaluatoies(Long roleId) {
        // A single role ID is forwarded, and the list of matching records is returned unchanged.
        return new ActEvalObjManageDomainService().getEvaluatoies(roleId);
    }

    /**
     * 根据actId 获取待同评对象ID集合
     *
     * @param activityId
     */
    public List<Long> getWaittingSendByActivityId(Long activityId) {
        // Delegates to FlowAssistDomainService.getBeWaittingSendActEvaObjIdListByActivity rather
        // than to the evaluation-object domain service.
        return new FlowAssistDomainService().getBeWaittingSendActEvaObjIdListByActivity(activityId);
    }

    /***
     * 根据用户ID集合 查询用户是否有效
     * @param userIds
     * @return List<FlowCommonResultBo>
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        // Returns one FlowCommonResultBo per entry as built by the domain service; users are not
        // deduplicated here.
        return new ActEvalObjManageDomainService().verifyUserIsValid(userIds);
    }

    /**
     * @param evals
     * @return
     */
    public List<Long> getUserIdsByDepempIds(List<Long> evals) {
        // The ID list is forwarded as is, and the resulting user ID list is returned unchanged.
        return new ActEvalObjManageDomainService().getUserIdsByDepempIds(evals);
    }

    /**
     * 获取已设置or未设置任务
     *
     * @param activityId
     * @param flowId
     * @param lastNodeStatus
     * @param lastNodeId
     * @param lastIndex
     * @param nodeDefId
     * @return
     */
    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        // Six arguments are forwarded in order. flowId is typed Object and lastIndex is a
        // primitive int, so lastIndex cannot be null.
        return new ActEvalObjManageDomainService().getIdsByIsSetted(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex, nodeDefId);
    }

    /**
     * 根据评估对象ID推送评估任务
     *
     * @return
     */
    public PushResultBo pushByObjIds(List<Long> objIds, Long activityId) {
        // Shares its domain call with pushByInterObjIds; the two differ only in the third
        // argument, the literal "2" here.
        return new ActEvalObjManageDomainService().pushByObjIds(objIds, activityId, "2");
    }


    /**
     * 是否存在活动的评估对象
     *
     * @param activityId
     * @return
     */
    public boolean isExitActivityObjByActivity(Long activityId) {
        // The boolean result is returned directly, with no null check on activityId.
        return new ActEvalObjManageDomainService().isExitActivityObjByActivity(activityId);
    }

    /**
     * 根据评估对象ID推送面谈任务
     *
     * @return
     */
    public PushResultBo pushByInterObjIds(List<Long> objIds, Long activityId) {
        // Makes the same domain call as pushByObjIds, passing the literal "3" as the only
        // different argument.
        return new ActEvalObjManageDomainService().pushByObjIds(objIds, activityId, "3");
    }

    /**
     * 获取指标ID集合
     *
     * @param filters
     * @return
     */
    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        // The caller's list of QFilter conditions is forwarded as built.
        return new ActEvalObjManageDomainService().queryIndicatorByObject(filters);
    }

    public boolean checkCommonSort(Set<Long> roleIdSet) {
        // The set of role IDs is forwarded, and the boolean comes straight from the domain check.
        return new ActEvalObjManageDomainService().checkCommonSort(roleIdSet);
    }


    /**
     * 跨组织序列--退回后设置评估人
     *
     * @param taskToIndicatorMap
     * @param reason
     * @return
     */
    public Map<Long, String> returnEvalPersonCross(Map<Long, List<Long>> taskToIndicatorMap, String reason) {
        // Each task key maps to a list of indicator IDs. The map and the reason text are forwarded
        // unchanged.
        return new ActEvalObjManageDomainService().returnEvalPersonCross(taskToIndicatorMap, reason);
    }

    /**
     * 获取流程信息
     *
     * @param ruProcIds
     * @return Map<Long, String>
     */
    public Map<Long, String> getFlowInfo(List<Long> ruProcIds) {
        // Keyed by runtime process ID; getObjFlowInfo gives the same map shape keyed from object
        // IDs.
        return new ActEvalObjManageDomainService().getFlowInfo(ruProcIds);
    }

    /**
     * 获取流程信息
     *
     * @param objIds
     * @return Map<Long, String>
     */
    public Map<Long, String> getObjFlowInfo(List<Long> objIds) {
        // Has the same output shape as getFlowInfo but starts from evaluation-object IDs.
        return new ActEvalObjManageDomainService().getObjFlowInfo(objIds);
    }

    /**
     * 查询评估人 列表筛选
     *
     * @param activityId
     * @param seq
     * @param flowId
     * @param lastNodeStatus
     * @param lastNodeId
     * @param lastIndex
     * @return List<Long> id集合
     */
    public List<Long> queryByListDefaultFilter(Long activityId, Object seq, Long flowId, String lastNodeStatus, Long lastNodeId, int lastIndex) {
        // Resembles getIdsByIsSetted, but flowId is typed Long here rather than Object, and there
        // is no nodeDefId.
        return new ActEvalObjManageDomainService().queryByListDefaultFilter(activityId, seq, flowId, lastNodeStatus, lastNodeId, lastIndex);
    }

    /**
     * 查询拟定人 列表筛选
     *
     * @param activityId
     * @param seq
     * @param flowId
     * @return List<Long> id集合
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object seq, Long flowId) {
        // Uses only the first three filter arguments of queryByListDefaultFilter, with no
        // last-node state.
        return new ActEvalObjManageDomainService().queryFormulatorByListDefaultFilter(activityId, seq, flowId);
    }

    /**
     * 根据活动ID查询已评估对象
     *
     * @param activityId
     * @return
     */
    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        // A single activity ID is forwarded, and the record array is returned unchanged.
        return new ActEvalObjManageDomainService().queryEvaluatedObj(activityId);
    }

    /**
     * @param idList
     * @return
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> idList) {
        // The untyped ID list is forwarded, and one TaskCrossBo per Long key is returned.
        return new ActEvalObjManageDomainService().queryTaskCrossInfo(idList);
    }

    /**
     * 校验用户是否启用
     *
     * @param evals
     * @return
     */
    public Map<Long, String> checkUserEnable(List<Long> evals) {
        // Returns a Long-to-String map from the domain service; users it omits are not added back
        // here.
        return new ActEvalObjManageDomainService().checkUserEnable(evals);
    }

    /**
     * 保存
     *
     * @param coorganizers
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        // The array of records is handed over by reference for the domain service to persist.
        new ActEvalObjManageDomainService().saveCoorganizer(coorganizers);
    }

    /**
     * 重复验证
     *
     * @param coorganizer
     * @return
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        // Returns the domain service's string unchanged; what an empty or null string means is
        // defined there.
        return new ActEvalObjManageDomainService().checkDupCoorganizer(coorganizer);
    }

    /**
     * 获得被协助人
     *
     * @param activityId
     * @param authorizedIdList
     * @param businessType
     * @return
     */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        // The business type string and the ID list are forwarded with the activity ID in the same
        // order.
        return new ActEvalObjManageDomainService().getCooperator(activityId, authorizedIdList, businessType);
    }


    /**
     * 同步附件
     *
     * @param coorganizerDyV
     */
    public void syncAttach(DynamicObject coorganizerDyV) {
        // A single record is passed and nothing is returned, so failures surface only as
        // exceptions.
        new ActEvalObjManageDomainService().syncAttach(coorganizerDyV);
    }


    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        // Cooperator lookups go to CooperatorManageDomainService instead of the evaluation-object
        // domain service.
        return new CooperatorManageDomainService().getTasksCooperator(taskIds);
    }

    public Map<Long, List<Long>> getTaskCooperatorIds(List<Long> taskIds) {
        // Forwards to getTasksCooperatorIds; this method's name lacks the plural, but the argument
        // and result pass through unchanged.
        return new CooperatorManageDomainService().getTasksCooperatorIds(taskIds);
    }


    /**
     * 设置协助人
     *
     * @param cooperatorMap
     * @param cooperatorEnum
     * @return
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperatorMap, FlowCooperatorEnum cooperatorEnum) {
        // The cooperator map and the enum value are forwarded together, and the CommonResultBo is
        // returned as built.
        return new CooperatorManageDomainService().setCooperator(cooperatorMap, cooperatorEnum);
    }


    /**
     * 重置默认分布比例
     *
     * @param objIds
     * @return
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        // Returns a PerfSumCalResultBo, the same type used by the performance summary calculation,
        // built from the object IDs.
        return new ActEvalObjManageDomainService().resetDefaultRule(objIds);
    }

    /**
     * 根据ID查询对象
     *
     * @param objId
     * @return
     */
    public DynamicObject queryByPkValue(Long objId) {
        // Forwards to queryActivityEvaluationObjectById; the single object ID goes to that method
        // unchanged.
        return new ActEvalObjManageDomainService().queryActivityEvaluationObjectById(objId);
    }

    /**
     * 查询结果集合
     *
     * @param objId
     * @return
     */
    public DynamicObject[] queryMpResultByObjId(Long objId) {
        // A single object ID yields an array of result records.
        return new ActEvalObjManageDomainService().queryMpResultByObjId(objId);
    }

    /**
     * 查询分布规则
     *
     * @param pkValue
     * @return
     */
    public DynamicObject queryMpRuleByPkValue(Object pkValue) {
        // The key is typed Object and is forwarded without conversion.
        return new ActEvalObjManageDomainService().queryMpRuleByPkValue(pkValue);
    }

    /**
     * 根据分录ID集合查询分录信息
     *
     * @param taskEntryIds
     * @return
     */
    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        // Takes a Long array; loadTaskByEntryId takes the same array but returns task records
        // instead.
        return new ActEvalObjManageDomainService().loadTaskEntryDy(taskEntryIds);
    }

    /**
     * 根据分录ID集合查询任务信息
     *
     * @param taskEntryIds
     * @return
     */
    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        // Takes the same entry ID array as loadTaskEntryDy and forwards it to a different domain
        // query.
        return new ActEvalObjManageDomainService().loadTaskByEntryId(taskEntryIds);
    }

    /**
     * 查询流程信息
     *
     * @param perflowId
     * @return
     */
    public DynamicObject queryFlowById(Long perflowId) {
        // The flow ID is forwarded, and one record or the domain service's empty result is
        // returned.
        return new ActEvalObjManageDomainService().queryFlowById(perflowId);
    }

    public String mplopMapping(long flowId, long assessFormId, String mplop) {
        // flowId and assessFormId are primitive longs, so null cannot reach the domain call; the
        // mplop string is forwarded unchanged.
        return new ActEvalObjManageDomainService().mplopMapping(flowId, assessFormId, mplop);
    }

    public String getMappingResultByMplop(Long sumperflevelId, String mplop) {
        // Unlike mplopMapping, the level ID here is a boxed Long, so a null can reach the domain
        // service.
        return new ActEvalObjManageDomainService().getMappingResultByMplop(sumperflevelId, mplop);
    }

    /**
     * Takes no arguments and returns nothing, so everything it acts on is chosen inside the domain
     * service.
     */
    public void synFsopAndCfsop() {
        new ActEvalObjManageDomainService().synFsopAndCfsop();
    }

    /**
     * @param activityId
     */
    public PerfSumResultSetBo getScale(long activityId) {
        // Delegates to PerfSumResultDomainService.getPerfSumDataDealSetByActivityId with a fixed
        // false as its second argument; callers cannot change that flag through this method.
        return new PerfSumResultDomainService().getPerfSumDataDealSetByActivityId(activityId, false);
    }
}
