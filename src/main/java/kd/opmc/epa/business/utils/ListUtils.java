/*
 * Provides shared helpers for list actions on evaluation objects: starting the result-confirmation
 * step, saving evaluation objects together with an activity record, and reading per-node display
 * permissions. The batch start path checks once whether the confirmation entity has an enabled
 * workflow. When it has none, it maps persons to users and their enabled flags. It then splits the
 * objects into groups of 200, handled inline or on a three-thread pool, and collects failures per
 * object id in a concurrent map. The permission queries fill one map under three fixed keys, which
 * the getter methods read back with casts. updateEvalObj writes the confirmed values that
 * saveEvaluationObject later uses to record the node and, on the last node, mark the object
 * completed.
 */
package kd.opmc.epa.business.utils;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;

/**
 * 列表操作公共类
 * 
 */
public class ListUtils {

	/**
	 * 默认构造
	 */
	private ListUtils() {
	}

	/**
	 * Shared logger; the start paths log which branch they took, and the batch helpers log
	 * exceptions thrown by group handlers before passing the group to the exception handler.
	 */
	private static final Log log = LogFactory.getLog(ListUtils.class);

    /**
     * 结果确认-启动消息模板id
     */
    private static final Long EPA_CONFIRM_START = 1802961363883146240L;

    /**
	 * 列表操作时候的批量执行功能
	 *
	 * @param elements
	 *            数据（参与业务处理的数据）
	 * @param num
	 *            业务处理的分组大小
	 * @param consumer
	 *            函数式接口（业务处理）
	 */
	public static <T> void excute(List<T> elements, int num, Consumer<List<T>> consumer) {
		// i jumps to endIndex after each call, so every element reaches the consumer exactly once
		// and in order; e.g. 5 elements with num 2 give the views [0,2), [2,4) and [4,5). An empty
		// list never calls the consumer.
		for (int i = 0; i < elements.size();) {

			int endIndex;
			// When num exceeds the size, the whole list is passed in one call; Math.min below
			// would yield the same end index, so this branch only short-cuts.
			if (num > elements.size()) {
				endIndex = elements.size();
			} else {
				endIndex = Math.min(i + num, elements.size());
			}
			// The consumer gets a subList view backed by elements, so a structural change to
			// elements during the call invalidates the view.
			consumer.accept(elements.subList(i, endIndex));
			i = endIndex;
		}
	}

    /**
     * 结果确认单据是否启用了工作流
     */
    public static boolean isWorkFlow() {
        // Any enabled process definition for the confirmation entity counts as workflow enabled;
        // an empty result means the message path is taken by the start methods.
        List<Map<String, Object>> procDefs = WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
        return !ObjectUtils.isEmpty(procDefs);
    }

    /**
     * 结果确认-启动
     * 1-有工作流则提交结果确认单据；2-无工作流，则给用户发送启动消息。
     */
    public static OperationResult doStartConfirm(DynamicObject evalObj, boolean isWorkFlow, Long userId) {
        OperationResult operationResult;
        // With workflow, the confirmation bill whose id is the evaluation object's id is submitted
        // through a local operation call, and that call's result, with its success flag and
        // errors, is returned.
        if (isWorkFlow) {
            log.info("工作流启动-----------");
            OperationServiceImpl operationService = new OperationServiceImpl();
            operationResult = operationService.localInvokeOperation("submit", "epa_actevalobj_confirm", new Object[]{evalObj.getLong("id")}, OperateOption.create());
        } else {
            log.info("无工作流，发送消息启动-----------");
            sendMessageWithUrl(EPA_CONFIRM_START, evalObj, Collections.singletonList(userId), ResManager.loadKDString("结果确认-启动", "ListUtils_0", "opmc-epa-business"));
            operationResult = new OperationResult();
        }
        return operationResult;
    }

    /**
     * 结果确认 -> 启动
     *
     * @param evaluationObjects 评估对象
     * @param completeHandler 校验处理，返回失败原因，为空表示校验通过
     * @return 处理失败的结果，key: 评估对象的id，value: 处理失败的提示原因
     */
    public static Map<Long, String> doStartConfirm(DynamicObject[] evaluationObjects,
                                                   Function<DynamicObject, String> completeHandler,
                                                   Consumer<DynamicObject> updateEvalObjConsumer) {

        //处理结果，key: 评估对象的id。
        Map<Long, String> errorMap = new ConcurrentHashMap<>(16);
        // Null or empty input returns the empty map at once, so neither the workflow lookup nor
        // any user query runs.
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return errorMap;
        }

        // The workflow check is read once for the whole call, so every group below takes the same
        // branch even if the setting changes while groups run.
        boolean isWorkFlow = ListUtils.isWorkFlow();
        Map<Long, Long> personIdUserIdMap = new HashMap<>(16);
        Map<Long, Boolean> userEnableMap = new HashMap<>(16);
        // User data is needed only without workflow, because start messages go to the employee's
        // system user; with workflow both maps stay empty and are never read.
        if (!isWorkFlow) {
            List<Long> personIdList = new ArrayList<>(10);
            for (DynamicObject evalObj : evaluationObjects) {
                // Person ids are collected for every object, including ones that may later fail
                // completeHandler, so a single remote call serves the whole batch.
                personIdList.add(evalObj.getLong("person.id"));
            }

            // 找到对应的userId
            personIdUserIdMap = getBosUserIdsByPersonIds(personIdList);
            //根据列表userId获取启用关系
            userEnableMap = ListUtils.batchQueryUserIsEnable(new ArrayList<>(personIdUserIdMap.values()));
        }

        //确保 lambda 表达中可以使用
        Map<Long, Long> finalPersonIdUserIdMap = personIdUserIdMap;
        Map<Long, Boolean> finalUserEnableMap = userEnableMap;
        // Groups of 200: up to 200 objects run on the calling thread; more are spread over the
        // pool, e.g. 450 objects give groups of 200, 200 and 50. The call returns only after every
        // group has finished, so errorMap is complete when returned.
        ListUtils.splitBatchHandle(Arrays.asList(evaluationObjects),
                200,
                //分组业务处理
                (List<DynamicObject> subList) -> {
                    //通过校验的评估对象，后续业务处理
                    List<DynamicObject> passValidateEvalObjList = new ArrayList<>(10);
                    DynamicObject[] evalObjs = subList.toArray(new DynamicObject[0]);
                    for (DynamicObject evalObj : evalObjs) {
                        long evaObjId = evalObj.getLong("id");
                        //校验对应评估对象是否允许启动，返回失败原因
                        String failedMes = completeHandler.apply(evalObj);
                        // Without workflow, a person with no mapped user or a user not flagged
                        // enabled gets the disabled-account message, which replaces any reason
                        // returned by completeHandler.
                        if (!isWorkFlow) {
                            Long userId = finalPersonIdUserIdMap.get(evalObj.getLong("person.id"));
                            // Boolean.TRUE.equals treats a missing user id or a missing enable
                            // flag as disabled, so only an explicit true lets the object pass.
                            if (!Boolean.TRUE.equals(finalUserEnableMap.get(userId))) {
                                failedMes = ResManager.loadKDString("员工的系统账号已禁用。", "ListUtils_1", "opmc-epa-business");
                            }
                        }

                        // Only objects with an empty reason are changed and carried forward;
                        // failed ones keep their reason in errorMap and are neither saved nor
                        // started.
                        if (HRStringUtils.isNotEmpty(failedMes)) {
                            errorMap.put(evaObjId, failedMes);
                        } else {
                            //更新启动的数据状态
                            updateEvalObjConsumer.accept(evalObj);
                            passValidateEvalObjList.add(evalObj);
                        }
                    }
                    DynamicObject[] passValidateEvalObjs = passValidateEvalObjList.toArray(new DynamicObject[0]);
                    //启动，保存评估对象
                    ListUtils.saveEvaluationObject(passValidateEvalObjs);

                    //工作流提交，或者发消息
                    OperationResult operationResult = ListUtils.doStartConfirmBatch(passValidateEvalObjs, isWorkFlow, finalPersonIdUserIdMap);
                    // The result is not split per object, so a failed batch operation gives every
                    // object of this group that passed validation the same error text.
                    if (!operationResult.isSuccess()) {
                        String errMsg = ListUtils.getOperationResultErrorMes(operationResult);
                        Arrays.stream(passValidateEvalObjs).forEach(evalObj -> errorMap.put(evalObj.getLong("id"), errMsg));
                    }
                },
                //异常的批量处理
                subList -> subList.stream().forEach(evalObj -> {
                    errorMap.put(evalObj.getLong("id"), ResManager.loadKDString("未知异常，请联系管理员。", "ListUtils_2", "opmc-epa-business"));
                })
        );
        // The map holds only failures; an evaluation object id absent from it was started.
        return errorMap;
    }

    /**
     * 结果确认-启动（批量）：工作流提交或发送消息
     */
    public static OperationResult doStartConfirmBatch(DynamicObject[] evalObjs, boolean isWorkFlow, Map<Long, Long> personIdUserIdMap) {
        OperationResult operationResult;
        // All ids of the array are submitted in one local operation call, so one result covers the
        // whole group and one failure reports for all of them.
        if (isWorkFlow) {
            log.info("工作流启动-----------");
            OperationServiceImpl operationService = new OperationServiceImpl();
            List<Long> evalObjList = Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).collect(Collectors.toList());
            operationResult = operationService.localInvokeOperation("submit", "epa_actevalobj_confirm", evalObjList.toArray(new Long[0]), OperateOption.create());
        } else {
            log.info("无工作流，发送消息启动-----------");
            // Objects whose person has no mapped user are skipped here without an entry in the
            // result, so they are not reported as failures by this method.
            for (DynamicObject evalObj : evalObjs) {
                Long userId = personIdUserIdMap.get(evalObj.getLong("person.id"));
                if (userId != null) {
                    ListUtils.sendMessageWithUrl(EPA_CONFIRM_START, evalObj, Collections.singletonList(userId), ResManager.loadKDString("结果确认-启动", "ListUtils_0", "opmc-epa-business"));
                }
            }
            // A new OperationResult is returned for the message path, since sending records no
            // errors into a result here.
            operationResult = new OperationResult();
        }
        return operationResult;
    }

    /**
     * 查询用户账号是否启用（单个查询）
     *
     * @param userId
     * @return
     */
    public static boolean queryUserIsEnable(Long userId) {
        // Delegates the single-user enable check; a new service object is created on each call.
        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerDomainService();
        return flowHandlerDomainService.queryUserIsEnable(userId);
    }

    /**
     * 批量查询用户启用关系
     *
     * @param userIds
     * @return
     */
    public static Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        // Delegates the batch check; doStartConfirm looks up the returned map by user id and
        // accepts only an explicit true.
        FlowHandlerDomainService flowHandlerDomainService = new FlowHandlerDomainService();
        return flowHandlerDomainService.batchQueryUserIsEnable(userIds);
    }

    /**
     * The message link opens the confirmation form for the object: formId names the form and pkId
     * carries the evaluation object's id as a string.
     */
    public static void sendMessageWithUrl(Long templateId, DynamicObject evalObj, List<Long> userIds, String tag) {
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(16);
        urlParams.put("formId", "epa_actevalobj_confirm");
        urlParams.put("pkId", String.valueOf(evalObj.getLong("id")));
        MsgSendDomainService msgSendDomainService = new MsgSendDomainService();
        msgSendDomainService.sendMessageWithUrl(templateId, userIds, evalObj, urlParams, tag);
    }

    /**
     * 根据员工id查询对应的系统用户id
     *
     * @param personIds
     * @return
     */
    public static Map<Long, Long> getBosUserIdsByPersonIds(List<Long> personIds) {
        // The result is keyed by person id; persons the service returns nothing for are simply
        // absent, and callers treat that as no user.
        Map<Long, Long> personIduserIdMap = new HashMap<>(16);
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", personIds);
        // Calls the HR person service remotely with the ids under the key "person"; the reply map
        // is read for a success flag and a data entry.
        Map<String, Object> userIdMaps = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[]{idMaps});
        // Only an explicit false stops here; a reply without a success key still goes on to read
        // data.
        if (Boolean.FALSE.equals(userIdMaps.get("success"))) {
            return personIduserIdMap;
        }

        // data is keyed by person id, and each value is a map whose "user" entry holds the user
        // id; an entry without "user" stores null for that person.
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) userIdMaps.get("data");
        if (data == null) {
            return personIduserIdMap;
        }
        for (Map.Entry<Long, Map<String, Object>> entry : data.entrySet()) {
            Long personId = (Long) entry.getKey();
            Long userId = (Long) ((Map<String, Object>) entry.getValue()).get("user");
            personIduserIdMap.put(personId, userId);
        }
        return personIduserIdMap;
    }

    /**
     * operationResult 取错误信息
     *
     * @param operationResult
     * @return
     */
    public static String getOperationResultErrorMes(OperationResult operationResult) {
        // An empty string is returned for a successful result, so callers can test the message
        // with an emptiness check.
        String errMsg = "";
        if (!operationResult.isSuccess()) {
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            // When validation errors and a validation message both exist, only the first error
            // info of the first validation result is reported, even if there are several;
            // otherwise the operation's own message is used.
            if (!ObjectUtils.isEmpty(validateResult) && !ObjectUtils.isEmpty(validateResult.getValidateErrors())
                    && !ObjectUtils.isEmpty(validateResult.getMessage())) {
                errMsg = ((OperateErrorInfo) ((ValidateResult) validateResult.getValidateErrors().get(0)).getAllErrorInfo().get(0)).toString();
            } else {
                errMsg = operationResult.getMessage();
            }
        }
        return errMsg;
    }

    /**
     * 保存评估对象并生成过程记录
     *
     * @param evaluationObject
     */
    public static void saveEvaluationObject(DynamicObject[] evaluationObject) {

        // Null or empty input returns without saving either evaluation objects or records.
        if (ObjectUtils.isEmpty(evaluationObject)) {
            return;
        }

        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        for (DynamicObject evaluationObj : evaluationObject) {

            // The record is built before the status changes below, so it captures assessnode,
            // nodestatus and nodeindex as they were on entry, i.e. the node being finished.
            DynamicObject activityRecord = generateActivityRecord(evaluationObj);
            activityRecordList.add(activityRecord);

            //已确认或结束确认时才更新评估对象
            String nodestatus = evaluationObj.getString("nodestatus");
            // Both CONFIRMED and END_CONFIRM are normalised to CONFIRMED; objects with any other
            // status are saved unchanged apart from what the caller set.
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodestatus)
                    || AssessNodeStatusEnum.END_CONFIRM.getStatus().equals(nodestatus)) {

                evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());

                //当前节点是否为最后一个阶段
                int nodeIndex = evaluationObj.getInt("nodeindex");
                DynamicObjectCollection timeplanEntry = evaluationObj.getDynamicObjectCollection("activity.timeplanentry");
                // The stage is last when nodeindex equals the number of time plan rows of the
                // activity; e.g. three rows with nodeindex 3 completes the object, while nodeindex
                // 2 leaves it confirmed on its node.
                boolean isLastNode = timeplanEntry.size() == nodeIndex;
                if (isLastNode) {
                    //更新评估对象为已完成，清空阶段节点
                    evaluationObj.set("nodestatus", null);
                    evaluationObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                    evaluationObj.set("assessnode", null);
                    evaluationObj.set("nodeindex", null);
                    evaluationObj.set("completetime", evaluationObj.get("modifytime"));
                }
            }
        }

        // Evaluation objects are saved first and the activity records after, in two separate save
        // calls.
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        activityEvaluationObjectDomainService.saveEvaluationObject(evaluationObject);

        ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();
        activityObjRecordEntityService.save(activityRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 构建评估对象的绩效活动记录
     *
     * @param evaluationObj
     * @return
     */
    private static DynamicObject generateActivityRecord(DynamicObject evaluationObj) {
        log.info(" ----------【构建评估对象的绩效活动记录】开始----------");
        ActivityObjRecordEntityService activityObjRecordEntityService = new ActivityObjRecordEntityService();

        // Starts from an empty record of the activity record entity and copies values from the
        // evaluation object, reading them before saveEvaluationObject changes them.
        DynamicObject recordDyn = activityObjRecordEntityService.generateEmptyDynamicObject();
        recordDyn.set("actevalobj", evaluationObj.getLong("id"));
        recordDyn.set("assessnode", evaluationObj.get("assessnode"));
        recordDyn.set("nodestatus", evaluationObj.get("nodestatus"));
        recordDyn.set("nodeindex", evaluationObj.get("nodeindex"));
        recordDyn.set("endtime", evaluationObj.get("modifytime"));
        // Every record built here gets the same start type code "20".
        recordDyn.set("starttype", "20");

        recordDyn.set("assessperiod", evaluationObj.getString("assessperiod"));
        recordDyn.set("assessyear", evaluationObj.getInt("assessyear"));

        recordDyn.set("activity", evaluationObj.getLong("activity.id"));
        recordDyn.set("perforg", evaluationObj.getLong("perforg.id"));

        // 带出当前最终成绩和最终等级
        recordDyn.set("ose", evaluationObj.get(AssessScoreAbbrEnum.FSOP.getCode()));
        recordDyn.set("ole", evaluationObj.get(AssessScoreAbbrEnum.FLOP.getCode()));

        // Creator, create time and end time all come from the evaluation object's last
        // modification, not the current time, so the record is stamped with that change.
        recordDyn.set("creator", evaluationObj.get("modifier"));
        recordDyn.set("createtime", evaluationObj.get("modifytime"));
        recordDyn.set("modifier", evaluationObj.get("modifier"));
        recordDyn.set("modifytime", evaluationObj.get("modifytime"));
        log.info(" ----------【构建评估对象的绩效活动记录】完成----------");

        return recordDyn;
    }

    /**
     * 获取选中的评估对象信息
     *
     * @param selectedRows
     * @return
     */
    public static DynamicObject[] getEvaluationObjects(ListSelectedRowCollection selectedRows) {
        // Each selected primary key is parsed from its string form, so a key that does not print
        // as a long throws NumberFormatException.
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Long[] evalObjectIdList = Arrays.stream(primaryKeyValues).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);

        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        // Ids are passed in selection order; the order of the returned array depends on the domain
        // service.
        return activityEvaluationObjectDomainService.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * 获取选中的评估对象信息（含成绩）
     *
     * @param selectedRows
     * @return
     */
    public static DynamicObject[] getEvalObjsWithScore(ListSelectedRowCollection selectedRows) {
        // Same id conversion as getEvaluationObjects, but the query includes the objects' scores.
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        Long[] evalObjectIdList = Arrays.stream(primaryKeyValues).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);

        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return activityEvaluationObjectDomainService.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }

    /**
     * Helper bound to the process permission setting entity; only queryPermSetting reads through
     * it.
     */
    private static final HRBaseServiceHelper perService = new HRBaseServiceHelper("epa_processpermsetting");
    /**
     * 区域不显示集合
     */
    public static final String NOT_SHOW_AREA_SET = "notShowAreaSet";
    /**
     * 显示区域不显示字段的Map，key：区域，value：字段
     */
    public static final String SHOW_AREA_NOT_SHOW_FIELDS_MAP = "showAreaNotShowFieldsMap";
    /**
     * 分数显示方式Map，key：成绩项，value：成绩区域
     */
    public static final String SCORE_SHOW_MAP = "scoreShowMap";

    //当前登录人为该员工对应的用户时，查询权限设置
    public static Map<String, Object> queryPermSettingByPersonId(Long personId, Long activityId, Long nodeId) {
        // When the person has no user or the user is not the current one, an empty map without any
        // of the three keys is returned, so the getters below return null for it.
        Map<String, Object> result = new HashMap<>(16);
        Map<Long, Long> personIdUserIdMap = getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        // Permissions are read only when the logged-in user is the user mapped to this person.
        if (userId != null && userId == UserServiceHelper.getCurrentUserId()) {
            return ListUtils.queryPermSettingNew(activityId, nodeId);
        }
        return result;
    }

    /**
     * Reads the dynamic permission config linked to the activity for one node and builds hidden
     * area instance ids, hidden field numbers per shown area, and score content to show area
     * numbers. Every return path fills all three keys.
     */
    public static Map<String, Object> queryPermSettingNew(Long activityId, Long nodeId) {
        Map<String, Object> result = new HashMap<>(16);
        Set<Long> notShowAreaSet = new HashSet<>(16);
        Map<Long, Set<String>> showAreaNotShowFieldsMap = new HashMap<>(16);
        Map<String, String> scoreShowMap = new HashMap<>(16);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // Loads the activity with only its dynamic permission id; a missing activity returns the
        // three empty collections.
        DynamicObject activityDyn = assessActivityEntityService.queryOriginalOne("dynamicpermission.id", activityId);
        if (ObjectUtils.isEmpty(activityDyn)) {
            result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
            result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
            result.put(SCORE_SHOW_MAP, scoreShowMap);
            return result;
        }
        long dynamicPermissionId = activityDyn.getLong("dynamicpermission.id");
        //获取动态权限配置
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // Config is requested for this node only, and its area and score maps are keyed by node
        // id, so the lookups below use nodeId.
        DynamicPermissionConfigVO dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId, Collections.singletonList(nodeId));
        if (ObjectUtils.isEmpty(dynamicPermissionConfigVO)) {
            result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
            result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
            result.put(SCORE_SHOW_MAP, scoreShowMap);
            return result;
        }
        //获取区域配置
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = dynamicPermissionConfigVO.getContentAreaEntriesMap();
        List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(nodeId);
        if (CollectionUtils.isNotEmpty(contentAreaEntries)) {
            // The whole area field registry is loaded once as id to number, so field ids from the
            // config can be turned into field numbers.
            Map<Long, String> areaFieldIdNumberMap = queryIdNumberMap("epa_areafieldreg");
            //获取每个区域的字段配置情况 区域是否显示还是 不显示
            for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                Long areaPageId = contentAreaEntry.getAreapageId();
                Long areaPageInsid = contentAreaEntry.getAreapageInsId();
                boolean areaDisplayItem = contentAreaEntry.getAreaDisplay();
                // A hidden area with an instance id is recorded and its fields are skipped; a
                // hidden area without an instance id falls through and its fields are still
                // processed.
                if (!areaDisplayItem && areaPageInsid != null) {
                    notShowAreaSet.add(areaPageInsid);
                    continue;
                }
                //获取子表字段配置信息
                List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                if (CollectionUtils.isNotEmpty(fieldEntries)) {
                    Set<String> notShowFieldSet = new HashSet<>(16);
                    for (ContentFieldEntry fieldEntry : fieldEntries) {
                        //当前区域字段不显示
                        Boolean fieldDisplay = fieldEntry.getFieldDisplay();
                        // A null fieldDisplay counts as shown; hidden field ids with no number in
                        // the registry are dropped.
                        if (fieldDisplay != null && !fieldDisplay) {
                            if (areaFieldIdNumberMap.get(fieldEntry.getAreaFieldId()) != null) {
                                notShowFieldSet.add(areaFieldIdNumberMap.get(fieldEntry.getAreaFieldId()));
                            }
                        }
                    }
                    // Keyed by area instance id; an area with no field entries gets no entry at
                    // all, so a lookup for it returns null.
                    showAreaNotShowFieldsMap.put(areaPageInsid, notShowFieldSet);
                    //区域页面id为5或1时，同时按区域页面id记录
                    if (areaPageId.longValue() == 5L) {
                        showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                        continue;
                    }
                    if (areaPageId.longValue() == 1L) {
                        showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                    }
                }

            }
        }
        //获取成绩因子的配置信息
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = dynamicPermissionConfigVO.getScopeAreaEntriesMap();
        List<ScopeAreaEntry> scopeAreaEntries = scopeAreaEntriesMap.get(nodeId);
        if (CollectionUtils.isNotEmpty(scopeAreaEntries)) {
            // Both lookup tables are loaded once; pairs missing a number on either side are
            // skipped, and a later entry for the same score content overwrites an earlier one.
            Map<Long, String> scoreContentIdNumberMap = queryIdNumberMap("epa_scorecontent");
            Map<Long, String> scoreShowAreaIdNumberMap = queryIdNumberMap("epa_scoreshowarea");
            //组装成绩因子的区域显示信息
            for (ScopeAreaEntry scopeAreaEntry : scopeAreaEntries) {
                Long scoreContentId = scopeAreaEntry.getScoreContentId();
                Long scoreShowAreaId = scopeAreaEntry.getScoreShowAreaId();
                if (scoreContentIdNumberMap.get(scoreContentId) != null && scoreShowAreaIdNumberMap.get(scoreShowAreaId) != null) {
                    scoreShowMap.put(scoreContentIdNumberMap.get(scoreContentId), scoreShowAreaIdNumberMap.get(scoreShowAreaId));
                }
            }
        }
        result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
        result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
        result.put(SCORE_SHOW_MAP, scoreShowMap);

        return result;
    }

    /**
     * Reads every row of the entity with no filter and maps id to number; duplicate ids keep the
     * last number.
     */
    private static Map<Long, String> queryIdNumberMap(String entityNumber) {
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[0]);
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    /**
     * 权限设置查询
     *
     * @param activityId
     * @param nodeId
     * @return
     */
    public static Map<String, Object> queryPermSetting(Long activityId, Long nodeId) {
        // Builds the same three outputs as queryPermSettingNew, but from the process permission
        // setting bill, filtering its entry rows by node instead of asking the config for one
        // node.
        Map<String, Object> result = new HashMap<>(16);
        //区域不显示集合
        Set<Long> notShowAreaSet = new HashSet<>(16);
        //显示区域不显示字段的Map，key：区域id，value：不显示的字段number集合
        Map<Long, Set<String>> showAreaNotShowFieldsMap = new HashMap<>(16);
        //分数显示方式Map，key：成绩项number，value：结果集显示区域number
        Map<String, String> scoreShowMap = new HashMap<>(16);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        DynamicObject activityDyn = assessActivityEntityService.queryOne("processpermsetting.id", activityId);
        if (ObjectUtils.isEmpty(activityDyn)) {
            result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
            result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
            result.put(SCORE_SHOW_MAP, scoreShowMap);
            return result;
        }
        // The linked setting id filters the query; when no setting row is found, the three empty
        // collections are returned.
        long processPermSettingId = activityDyn.getLong("processpermsetting.id");
        QFilter idFilter = new QFilter("id", "=", processPermSettingId);
        // Selects the area entry rows with their nested field rows and the score entry rows, which
        // the loops below read.
        String selectProps = "contentareaentry.id, contentareaentry.areapage, contentareaentry.areapageinsid, contentareaentry.areadisplayitem, "
                + "contentareaentry.pflowdefnode,contentareaentry.contentfieldentry,contentfieldentry.areafield, contentfieldentry.fielddisplayitem,"
                + "scopeareaentry.scorecontent, scopeareaentry.scoreshowarea,scopeareaentry.aflowdefnode";
        DynamicObject processPermSettingDyn = perService.queryOne(selectProps, new QFilter[]{idFilter});
        if (ObjectUtils.isEmpty(processPermSettingDyn)) {
            result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
            result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
            result.put(SCORE_SHOW_MAP, scoreShowMap);
            return result;
        }
        DynamicObjectCollection contentAreaEntrys = processPermSettingDyn.getDynamicObjectCollection("contentareaentry");
        if (contentAreaEntrys != null && !contentAreaEntrys.isEmpty()) {
            //内容区域设置
            for (DynamicObject contentAreaEntry : contentAreaEntrys) {
                //区域是否适配当前节点
                if (!nodeId.equals(contentAreaEntry.getLong("pflowdefnode"))) {
                    continue;
                }
                // The area page is read from its referenced object; its id decides the extra keys
                // for page ids 5 and 1 below.
                long areaPageId = contentAreaEntry.getDynamicObject("areapage").getLong("id");
                long areaPageInsid = contentAreaEntry.getLong("areapageinsid");
                boolean areaDisplayItem = contentAreaEntry.getBoolean("areadisplayitem");
                //当前区域不显示
                if (!areaDisplayItem) {
                    // A hidden area is recorded by instance id and its field rows are not read.
                    notShowAreaSet.add(areaPageInsid);
                    continue;
                }
                //获取子表字段配置信息
                DynamicObjectCollection contentFieldEntrys = contentAreaEntry.getDynamicObjectCollection("contentfieldentry");
                if (contentFieldEntrys != null && !contentFieldEntrys.isEmpty()) {
                    //区域字段不显示集合
                    Set<String> notShowFieldSet = new HashSet<>(16);
                    for (DynamicObject contentFieldEntry : contentFieldEntrys) {
                        //当前区域字段不显示
                        boolean fieldDisplayItem = contentFieldEntry.getBoolean("fielddisplayitem");
                        if (!fieldDisplayItem) {
                            // Hidden fields are stored by the number of the referenced area field,
                            // the same form getShowAreaNotShowFieldSet returns.
                            notShowFieldSet.add(contentFieldEntry.getDynamicObject("areafield").getString("number"));
                        }
                    }
                    // As in queryPermSettingNew, an area with no field rows gets no entry.
                    showAreaNotShowFieldsMap.put(areaPageInsid, notShowFieldSet);
                    //区域页面id为5或1时，同时按区域页面id记录
                    if (areaPageId == 5L) {
                        // Page ids 5 and 1 also get the set under the page id, sharing the same
                        // set instance.
                        showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                        continue;
                    }
                    if (areaPageId == 1L) {
                        showAreaNotShowFieldsMap.put(areaPageId, notShowFieldSet);
                    }
                }
            }
        }
        DynamicObjectCollection scopeAreaEntrys = processPermSettingDyn.getDynamicObjectCollection("scopeareaentry");
        if (scopeAreaEntrys != null && !scopeAreaEntrys.isEmpty()) {
            //成绩因子
            for (DynamicObject scopeAreaEntry : scopeAreaEntrys) {
                //区域是否适配当前节点
                if (!nodeId.equals(scopeAreaEntry.getLong("aflowdefnode"))) {
                    continue;
                }
                String scoreContent = scopeAreaEntry.getDynamicObject("scorecontent").getString("number");
                String scoreShowArea = scopeAreaEntry.getDynamicObject("scoreshowarea").getString("number");
                scoreShowMap.put(scoreContent, scoreShowArea);
            }
        }
        result.put(NOT_SHOW_AREA_SET, notShowAreaSet);
        result.put(SHOW_AREA_NOT_SHOW_FIELDS_MAP, showAreaNotShowFieldsMap);
        result.put(SCORE_SHOW_MAP, scoreShowMap);
        return result;
    }


    /**
     * 根据子表区域实例id获取子表区域字段不显示集合
     * @param permSettingMap
     * @param areaPageInsid
     * @return
     */
    public static Set<String> getShowAreaNotShowFieldSet(Map<String, Object> permSettingMap, Long areaPageInsid) {
        // Returns null when no entry exists for that id, i.e. the area is hidden, has no field
        // rows, or is absent; page ids 5 and 1 can be looked up directly too.
        Map<Long, Set<String>> showAreaNotShowFieldsMap = (Map<Long, Set<String>>)permSettingMap.get(ListUtils.SHOW_AREA_NOT_SHOW_FIELDS_MAP);
        return showAreaNotShowFieldsMap.get(areaPageInsid);
    }

    /**
     * 获取需要隐藏区域集合
     * @param permSettingMap
     * @return
     */
    public static Set<Long> getNotShowAreaSet(Map<String, Object> permSettingMap) {
        // Returns null when the key is missing, as in the empty map from
        // queryPermSettingByPersonId.
        return (Set<Long>)permSettingMap.get(ListUtils.NOT_SHOW_AREA_SET);
    }
    /**
     * 获取成绩因子区域显示map
     * @param permSettingMap
     * @return
     */
    public static Map<String, String> getScoreShowMap(Map<String, Object> permSettingMap) {
        // Keys are score content numbers and values are show area numbers, as filled by either
        // query method.
        return (Map<String, String>)permSettingMap.get(ListUtils.SCORE_SHOW_MAP);
    }

    /**
     * 变更评估对象
     *
     * @param evalObj
     * @param cfsop             确认分数
     * @param cflop             确认等级
     * @param assessNodeStatusEnum 对应节点状态枚举
     */
    public static void updateEvalObj(DynamicObject evalObj, BigDecimal cfsop, String cflop, AssessNodeStatusEnum assessNodeStatusEnum) {
        log.info(" ----------【变更评估对象】CFSOP.getCode():{},CFLOP.getCode():{},NODESTATUS:{}----------", cfsop, cflop, assessNodeStatusEnum.getStatus());

        // Node and status come from the same enum value, so the node id and status always match
        // each other here.
        evalObj.set("nodestatus", assessNodeStatusEnum.getStatus());
        evalObj.set("assessnode", assessNodeStatusEnum.getNodeId());
        //确认分数
        evalObj.set(AssessScoreAbbrEnum.CFSOP.getCode(), cfsop);
        //确认等级
        evalObj.set(AssessScoreAbbrEnum.CFLOP.getCode(), cflop);
        //确认分来源
        evalObj.set("cfsopsource", AssessScoreAbbrEnum.MCFSOAC.getCode());
        //当前最终成绩
        evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), cfsop);
        //当前最终等级
        evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), cflop);
        //最终成绩来源为确认分
        evalObj.set("fsopsource", AssessScoreAbbrEnum.CFSOP.getCode());
        //成绩文件
        evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
        //修改人、修改时间
        long userId = UserServiceHelper.getCurrentUserId();
        // The confirmed score and level are written both as confirmation values and as current
        // final values, with sources pointing to the confirmation; modifier and modify time set
        // here are later copied by saveEvaluationObject into the activity record and completion
        // time.
        evalObj.set("modifier", userId);
        evalObj.set("modifytime", new Date());
    }

    /**
     * 把集合按给定大小进行拆分 list为null时，返回size为0的空集合
     *
     * @param list      集合
     * @param splitSize 分组多大
     * @return
     */
    private static <T> List<List<T>> splitList(List<T> list, int splitSize) {
        // Each chunk is copied into its own ArrayList, so groups do not share the source list;
        // e.g. 450 elements with size 200 start at positions 0, 200 and 400 with sizes 200, 200
        // and 50. Null or empty input yields an empty list.
        List<List<T>> lists = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(list)) {
            int listSize = list.size();
            int subListSize;
            for (int currentPosition = 0; currentPosition < listSize; currentPosition += subListSize) {
                int remaining = listSize - currentPosition;
                if (remaining >= splitSize) {
                    subListSize = splitSize;
                } else {
                    subListSize = remaining;
                }
                List<T> subList = list.subList(currentPosition, currentPosition + subListSize);
                lists.add(new ArrayList<>(subList));
            }
        }
        return lists;
    }

    /**
     * 3核心线程，3最大线程
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("ResultComfirmPool#&", 3, 3);

    /**
     * 把集合按给定大小拆分成多组，并依次处理
     * 只有一组时在当前线程处理；多组时提交到线程池并发处理，并等待全部处理完成。
     * 列表操作时候的批量执行功能（结果确认异步处理专用）
     *
     * @param elements        数据（参与业务处理的数据）
     * @param splitSize       业务处理的分组大小
     * @param bizHandler      分组的批量业务处理
     * @param exceptionHandler 分组处理出现异常时，对该组数据的处理
     */
    public static void splitBatchHandle(List<DynamicObject> elements, int splitSize, Consumer<List<DynamicObject>> bizHandler, Consumer<List<DynamicObject>> exceptionHandler) {
        List<List<DynamicObject>> lists = splitList(elements, splitSize);
        int batchCount = lists.size();
        // Zero groups, from empty or null input, match neither branch, so no handler is called.
        if (batchCount == 1) {
            try {
                bizHandler.accept(lists.get(0));
            } catch (Exception e) {
                log.error(e);
                exceptionHandler.accept(lists.get(0));
            }
        } else if (batchCount > 1) {
            // One count per group; countDown sits in finally, so the wait ends even when a handler
            // or exception handler throws.
            CountDownLatch countDownLatch = new CountDownLatch(batchCount);
            for (List<DynamicObject> subList : lists) {
                try {
                    // Pauses 10 ms before each submission; an interrupt is only logged and
                    // submission goes on.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    log.error(e);
                }
                // Groups run on the pool created with three core and three maximum threads, so
                // bizHandler and exceptionHandler must tolerate concurrent calls, which is why
                // doStartConfirm collects errors in a ConcurrentHashMap.
                THREAD_POOL.execute(() -> {
                    try {
                        bizHandler.accept(subList);
                    } catch (Exception e) {
                        log.error(e);
                        exceptionHandler.accept(subList);
                    }finally {
                        countDownLatch.countDown();
                    }
                });
            }

            try {
                // Blocks the caller until every group has counted down; on interrupt it logs and
                // returns, possibly before all groups have finished.
                countDownLatch.await();
            } catch (InterruptedException e) {
                log.error(e);
            }
        }
    }


    /**
     * 获取用户名称
     *
     * @param userIds
     * @return
     */
    public static Map<Long, String> getUserIdNameNumberMapByID(List<Long> userIds) {
        // Users not found are absent from the result.
        Map<Long, String> result = new HashMap<>(16);
        HRBaseServiceHelper userServiceHelper = HRBaseServiceHelper.create("bos_user");
        QFilter idFilter = new QFilter("id", "in", userIds);
        DynamicObject[] userInfos = userServiceHelper.query("id,name,number", new QFilter[]{idFilter});
        for (DynamicObject userInfo : userInfos) {
            Long userId = userInfo.getLong("id");
            String userName = userInfo.getString("name");
            String userNumber = userInfo.getString("number");
            // The value joins name and number with no separator, e.g. name "Li" and number "001"
            // give "Li001".
            result.put(userId, userName + userNumber);
        }
        return result;
    }
}
