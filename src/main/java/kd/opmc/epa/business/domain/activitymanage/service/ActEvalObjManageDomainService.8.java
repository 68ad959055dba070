/*
 * Resolves display data for evaluation objects of an assessment activity and maintains their
 * related records: performance-file names and numbers, task cross-indicator details, flow-instance
 * info, monitor counts, user lookups and co-organizer authorizations. Most read methods follow the
 * same pattern: query a batch of entity rows, collect the foreign ids, query the referenced
 * entities in one call, index them in maps by id, and then join them back per requested id. Depemp
 * ids become user ids in two steps, first via the depemp-to-person call and then via the
 * person-to-user call. The class keeps no shared state beyond its logger, and every call creates
 * fresh entity-service instances.
 */
package kd.opmc.epa.business.domain.activitymanage.service;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.UserTypeEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowAssistDomainService;
import kd.opmc.pbs.business.external.hrpi.IDepempService;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.DepempServiceImpl;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

/**
 * 活动考核对象管理领域服务类
 */
public class ActEvalObjManageDomainService {

    /**
     * Used only by getUserIdsByDepempIds, to log the outcome of each step of its two-step lookup.
     */
    private static final Log LOG = LogFactory.getLog(ActEvalObjManageDomainService.class);

    /**
     * 根据考核对象id获取绩效档案名称
     */
    public Map<Long, String> getActEvalObjPerffileNamesByObjIds(List<Long> evalObjIds) {
        // Every requested id ends up with an entry here, so callers can read the result without
        // null checks on the map itself.
        Map<Long, String> resultMap = new HashMap<>(16);
        // 1.考核对象 根据id查询考核对象 获取绩效档案id
        // 2.绩效档案 根据绩效档案id获取名称
        // 3.关联返回
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        /*查询绩效档案*/
        DynamicObject[] perfFiles = new PerffileEntityService()
                .getPerffileListByIds("id,name", Arrays.stream(actevalObjs)
                        .map(e -> e.getLong("perffile.id")).distinct()
                        .collect(Collectors.toList()));
        // 转换为map输出 绩效档案id -绩效档案实体
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 转换为map输出 考核对象id - 考核对象实体
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // The join runs over the requested ids rather than the queried rows, so ids with no stored
        // object still get an entry.
        for (Long evalObjId : evalObjIds) {
            resultMap.computeIfAbsent(evalObjId, v -> {
                // 取当前考核对象的绩效档案对象
                Long perFileId = actevalObjMap.get(evalObjId) == null ? 0L : actevalObjMap.get(evalObjId).getLong("perffile.id");
                return perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name");
            });
        }
        return resultMap;
    }

    /**
     * 根据考核对象id获取绩效档案的名称和工号
     */
    public Map<Long, Map<String, String>> getActEvalObjPerffilePersonInfoByObjIds(List<Long> evalObjIds) {
        // Unlike the name-only variant, ids with no evaluation object get no entry at all, because
        // the computeIfAbsent function below returns null and Map.computeIfAbsent records nothing
        // in that case.
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        // 1.考核对象 根据id查询考核对象 获取绩效档案id
        // 2.绩效档案 根据绩效档案id获取名称 获取工号
        // 3.关联返回
        DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService()
                .queryActivityEvaluationObjectById("id,perffile.id", evalObjIds);
        /*查询绩效档案*/
        DynamicObject[] perfFiles = new PerffileEntityService()
                .getPerffileListByIds("id,name,billno", Arrays.stream(actevalObjs)
                        .map(e -> e.getLong("perffile.id")).distinct().collect(Collectors.toList()));
        // 转换为map输出 绩效档案id -绩效档案实体
        Map<Long, DynamicObject> perFilesMap = Arrays.stream(perfFiles)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // 转换为map输出 考核对象id - 考核对象实体
        Map<Long, DynamicObject> actevalObjMap = Arrays.stream(actevalObjs)
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        for (Long evalObjId : evalObjIds) {
            resultMap.computeIfAbsent(evalObjId, v -> {
                // 取当前考核对象的绩效档案对象
                Map<String, String> perFilePersonInfo = new HashMap<String, String>(16);
                // The object lookup is repeated in each branch. A missing file yields empty
                // strings for both "billno" and "name", while a missing object yields no entry at
                // all.
                if (null != actevalObjMap.get(evalObjId)) {
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    perFilePersonInfo.put("billno",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("billno"));
                    perFilePersonInfo.put("name",
                            perFilesMap.get(perFileId) == null ? "" : perFilesMap.get(perFileId).getString("name"));
                    return perFilePersonInfo;
                }
                // Returning null here leaves the key absent. With ids [7, 8] and only 7 stored,
                // the result holds just 7 → {billno, name}.
                return null;
            });

        }
        return resultMap;

    }

    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        // Delegates to queryNormalEvaluated with the same activity id and returns its rows
        // unchanged.
        return this.queryNormalEvaluated(activityId);
    }

    /**
     * Joins each task-indicator relation row, identified by its primary key, with its
     * cross-indicator row (matched on "indicator") and its runtime flow role (matched on
     * "rutask.flowrurole.id"). The result is keyed by the relation row's primary key.
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> idList) {
        DynamicObject[] dys = new RutaskIndRelationEntityService().queryById(idList);
        List<Long> indicatorIds = Arrays.stream(dys).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());
        DynamicObject[] crossIndDys = new ObjCrossIndicatorEntityService().queryByIndicatorId(indicatorIds);
        // Keyed by indicator id, so each indicator must map to exactly one cross-indicator row, or
        // toMap throws.
        Map<Long, DynamicObject> crossIndMap = Arrays.stream(crossIndDys).collect(Collectors.toMap(dy -> dy.getLong("indicator"), Function.identity()));
        List<Long> roleIds = Arrays.stream(dys).map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        DynamicObject[] roleDys = new FlowRuRoleEntityService().queryByPkValue(roleIds);
        Map<Long, DynamicObject> roleDyMap = Arrays.stream(roleDys).collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), Function.identity()));
        Map<Long, TaskCrossBo> map = new HashMap<>(dys.length);
        // Each relation row is expected to find both its cross-indicator and its role row. The
        // setters below read from both maps without a null check.
        for (DynamicObject dy : dys) {
            DynamicObject crossInd = crossIndMap.get(dy.getLong("indicator"));
            DynamicObject roleDy = roleDyMap.get(dy.getLong("rutask.flowrurole.id"));
            TaskCrossBo taskCrossBo = new TaskCrossBo();
            taskCrossBo.setEntryid((Long) dy.getPkValue());
            taskCrossBo.setIndicator(crossInd.getLong("indicator"));
            taskCrossBo.setAreaName(crossInd.getString("areaname"));
            taskCrossBo.setIndicatorName(crossInd.getString("indctrname"));
            taskCrossBo.setRutask(dy.getLong("rutask.id"));
            taskCrossBo.setRoleStatus(roleDy.getString("rolestatus"));
            // The role's status and turnover sort are copied so that callers can order or filter
            // tasks by flow role without querying the role again.
            taskCrossBo.setRoleTurnoverSort(roleDy.getInt("turnoversort"));
            map.put((Long) dy.getPkValue(), taskCrossBo);
        }
        return map;
    }

    public Map<Long, String> getObjFlowInfo(List<Long> objIds) {
        // A null or empty input returns an empty map before any query runs.
        if (objIds == null || objIds.size() == 0)
            return new HashMap<>();

        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("evalflowins.id", objIds);
        // Maps each evaluation object id to its evaluation flow instance id. Each object id must
        // be unique for toMap.
        Map<Long, Long> objFlowMap = Arrays.stream(objs).collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("evalflowins.id")));
        List<Long> ruProcIds = Arrays.stream(objs).map(dy -> dy.getLong("evalflowins.id")).collect(Collectors.toList());
        // Flow info is fetched once for all instance ids, including duplicates when objects share
        // a flow instance.
        Map<Long, String> flowIdInfoMap = getFlowInfo(ruProcIds);
        Map<Long, String> objFlowInfoMap = new HashMap<>(16);
        // An object whose flow instance has no entry in flowIdInfoMap is mapped to null rather
        // than left out.
        objFlowMap.forEach((obj, flow) -> objFlowInfoMap.put(obj, flowIdInfoMap.get(flow)));
        return objFlowInfoMap;
    }

    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new ActivityEvaluationObjectEntityService().queryFormulateMonitorObjs(activityId);
        // Counts the returned evaluation objects per formulate-flow primary key. For example,
        // three objects on flow A and one on flow B give {A=3, B=1}.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("formulateflow").getPkValue(), Collectors.counting()));
    }


    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long activityId) {
        DynamicObject[] objs = new InterviewObjEntityService().queryInterObjNoTOBe(activityId);
        // Counts the interview objects returned by queryInterObjNoTOBe per interview flow id, in
        // the same way as the formulate monitor counts.
        return Arrays.stream(objs).collect(Collectors.groupingBy(obj -> obj.getLong("interflow.id"), Collectors.counting()));
    }

    /**
     * 更新面谈对象的面谈流程实例
     */
    public boolean updateIntObjFlowInstance(Map<Long, Long> intInsMap) {
        // The map keys are interview object ids and the values are flow instance ids. They are
        // copied into a set for the "in" filter.
        Set<Long> actEvaObjIdSet = new HashSet<Long>(16);
        actEvaObjIdSet.addAll(intInsMap.keySet());
        QFilter qFilter = new QFilter("id", "in", actEvaObjIdSet);
        DynamicObject[] intObjDyns = new InterviewObjEntityService().query("id,interflowins", new QFilter[] {qFilter});
        for (DynamicObject intObjDyn : intObjDyns) {
            // Rows whose mapped value is null keep their current flow instance. All loaded rows
            // are still passed to save.
            if (null != intInsMap.get(intObjDyn.getLong("id"))) {
                intObjDyn.set("interflowins", intInsMap.get(intObjDyn.getLong("id")));
            }
        }
        new InterviewObjEntityService().save(intObjDyns);
        // Always returns true. Any failure would show up only as an exception from the query or
        // the save.
        return Boolean.TRUE;
    }

    /**
     * 获取节点在活动时间计划分录中的序号（从1开始）
     */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum nodeEnum) {
        DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        // The position in this collection is the sequence that is returned. Entries are matched on
        // their "activity" reference id against the node id of the enum.
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        DynamicObject node = timePlanEntry.stream()
                .filter(dy -> dy.getDynamicObject("activity").getLong("id") == nodeEnum.getNodeId().longValue())
                .findAny().orElse(null);
        int seq = timePlanEntry.indexOf(node);
        // Converts the zero-based index to the one-based sequence. For example, a node found third
        // in the collection returns 3.
        return seq + 1;
    }

    /**
     * 根据任职id获取用户id
     */
    public List<Long> getUserIdsByDepempIds(List<Long> evals) {

        List<Long> userIdList = new ArrayList<>(10);
        Map<String, Object> requestMap = new HashMap<>(16);
        // The "depemp" sign tells the grouping call that "signList" holds depemp ids. The response
        // carries a boolean "success" and, on success, a "data" map of grouped rows.
        requestMap.put("sign", "depemp");
        requestMap.put("signList", evals);

        IDepempService depEmpService = new DepempServiceImpl();

        Map<String, Object> infoMap = depEmpService.listEmpOrgRelGroup(requestMap);
        // Unboxing throws if the response has no "success" entry, so the call is expected to
        // always report it.
        boolean success = (boolean) infoMap.get("success");
        LOG.info("getUserIdsByDepempIds.listEmpOrgRelGroup result :{}", success);

        if (success) {
            List<Long> personIdList = new ArrayList<>(10);
            Map<String, List<Map<String, Object>>> data =
                    (Map<String, List<Map<String, Object>>>) infoMap.get("data");

            // Person ids from all groups are flattened in map iteration order. Duplicates are
            // kept, so the same person can appear more than once.
            for (Map.Entry<String, List<Map<String, Object>>> set : data.entrySet()) {
                List<Map<String, Object>> value = set.getValue();
                List<Long> personIds = value.stream().map(map -> (Long) map.get("person_id"))
                        .collect(Collectors.toList());
                personIdList.addAll(personIds);
            }

            // The person-to-user lookup keeps one result per person id. On success, the user list
            // therefore has the same length and order as personIdList.
            userIdList = this.getUserIdByPersonInfo(personIdList);
            LOG.info("getUserIdsByDepempIds.personIdList result :{}", personIdList);

        }
        LOG.info("getUserIdsByDepempIds.userIdList result :{}", userIdList);
        // When the grouping call fails, the result is an empty list rather than null.
        return userIdList;
    }

    /**
     * 调用人员档案查询人员对应的用户信息
     *
     * @param personIdList 人员id列表
     * @return 用户id列表，无对应用户时为0
     */
    private List<Long> getUserIdByPersonInfo(List<Long> personIdList) {
        List<Long> userIdList = new ArrayList<>(10);
        Map<String, List<Long>> idMaps = new HashMap<>(16);
        idMaps.put("person", personIdList);

        IHRPIPersonService personService = new HRPIPersonService();
        Map<String, Object> userIdByPersonInfo = personService.getUserIdByPersonInfo(idMaps);
        Map<Long, Object> data = (Map<Long, Object>) userIdByPersonInfo.get("data");
        boolean success = (boolean) userIdByPersonInfo.get("success");

        // A failed call or a missing data map gives an empty list. Otherwise the list holds
        // exactly one entry per input person id.
        if (success && data != null) {
            for (Long personId : personIdList) {
                Map<String, Long> userInfo = (Map<String, Long>) data.get(personId);
                // A person with no user info maps to 0. For example, persons [11, 12] with data
                // {11={user=5}} give [5, 0].
                long userId = userInfo == null ? 0 : userInfo.get("user");
                userIdList.add(userId);
            }
        }
        return userIdList;
    }

    /**
     * 是否存在指定节点进行中或已完成的考核对象
     */
    public boolean isExistHaveInHandCompleteAssess(Long activityId, Long nodeId) {
        // The target-setting statuses are the default for any node id not listed in the switch.
        // Case 1 sets the same pair again.
        Set<String> nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
        // A null nodeId throws here. Node 4 checks the evaluating and evaluated statuses, and node
        // 8 checks the confirming and confirmed statuses.
        switch (nodeId.intValue()) {
            case 1:
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
                        AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
                break;
            case 4:
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.EVALUATING.getStatus(),
                        AssessNodeStatusEnum.EVALUATED.getStatus()));
                break;
            case 8:
                nodeStatus = new HashSet<>(Arrays.asList(AssessNodeStatusEnum.CONFIRMING.getStatus(),
                        AssessNodeStatusEnum.CONFIRMED.getStatus()));
                break;
            default:
                break;
        }

        // True as soon as at least one evaluation object of the activity is in either status of
        // the chosen pair for the node.
        return new ActivityEvaluationObjectEntityService().queryAssHaveInHandOrCompleteCountByActId(activityId, nodeId, nodeStatus) > 0 ?
                Boolean.TRUE :
                Boolean.FALSE;
    }

    /**
     * 系统当前用户是否有效
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        // Checks the ids as platform users. The per-user results are returned without filtering.
        return new FlowAssistDomainService().verifyUserIsValid(userIds, UserTypeEnum.PLATFORM_USER);
    }

    /**
     * 考核对象用户是否可用，返回不可用用户及原因
     */
    public Map<Long, String> checkUserEnable(List<Long> evals) {
        List<FlowCommonResultBo> resultBos = new FlowAssistDomainService().verifyUserIsValid(evals, UserTypeEnum.PLATFORM_USER);
        // Keeps only results whose code is "-1" and maps their data id to the message. Valid users
        // are therefore absent, and a data id reported twice would make toMap throw.
        return resultBos.stream().filter(dy -> HRStringUtils.equals(dy.getCode(), "-1")).collect(Collectors.toMap(FlowCommonResultBo::getDataId, FlowCommonResultBo::getMessage));
    }


    /**
     * 保存协办人
     */
    public void saveCoorganizer(DynamicObject[] coorganizers) {
        // Saves all given co-organizer rows in one call.
        new CoorganizerEntityService().save(coorganizers);
    }


    /**
     * 校验重复协办人
     */
    public String checkDupCoorganizer(DynamicObject coorganizer) {
        Long activityId = coorganizer.getLong("activity");
        Long authorizedId = coorganizer.getLong("authorized.id");
        String bussinessStr = coorganizer.getString("business");
        DynamicObjectCollection coorganizerColl = coorganizer.getDynamicObjectCollection("coorganizer");
        // Co-organizer ids are read from the multi-select entries through "fbasedataid_id".
        List<Long> coorganizerIds = coorganizerColl.stream().map(obj -> obj.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        //协办人包含授权人本人校验提示
        if (coorganizerIds != null && coorganizerIds.contains(authorizedId)) {
            return ResManager.loadKDString("协办人不能是授权人本人，请重新设置。",
                    "ActEvalObjManageDomainService_9",
                    "opmc-epa-business", new Object[0]);
        }
        //授权人、业务类型不能为空
        if (authorizedId == null || authorizedId == 0 || bussinessStr == null) {
            return ResManager.loadKDString("请填写必填项。",
                    "ActEvalObjManageDomainService_10",
                    "opmc-epa-business", new Object[0]);
        }
        String[] bussinessArr = bussinessStr.split(",");
        // The business field is a comma-separated list. Blank items such as those from a trailing
        // comma are dropped. For example, "A,,B," becomes [A, B].
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness)).collect(Collectors.toList());

        Long id = coorganizer.getLong("id");
        //校验重复授权人及业务类型
        DynamicObject[] coorganizers = null;
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // A new record (id null or 0) checks every selected business type. A saved record checks
        // only its own "thisbusiness" value, and its id is passed to the query.
        if (id == null || id == 0) {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId, bussinessList, id);
        } else {
            coorganizers = COORGANIZER_ENTITY_SERVICE.queryCoopByObjIds(activityId, authorizedId, Collections.singletonList(coorganizer.getString("thisbusiness")), id);
        }
        if (coorganizers != null && coorganizers.length > 0) {
            List<String> thisbusinessList = Arrays.stream(coorganizers).map(dy -> dy.getString("thisbusiness")).collect(Collectors.toList());
            // Duplicate business types among the conflicting records are collapsed, so each name
            // is listed once.
            List<String> listWithoutDuplicates = thisbusinessList.stream()
                    .distinct() // 去重操作
                    .collect(Collectors.toList());
            StringBuilder businessNameStb = new StringBuilder();
            for (String thisbusinessStr : listWithoutDuplicates) {
                String businessName = EntityMetaDataUtils.getEntityComboFieldItemName("epa_cooporganizer", "thisbusiness", thisbusinessStr);
                businessNameStb.append(businessName);
                businessNameStb.append("、");
            }

            String businessName = "";
            String result = "";
            if (businessNameStb.length() > 1) {
                // Removes the final "、" separator. For example, names X and Y build "X、Y、", which
                // becomes "X、Y" in the message.
                businessName = businessNameStb.substring(0, businessNameStb.length() - 1);
                result = ResManager.loadKDString("授权人已授权{0}",
                        "ActEvalObjManageDomainService_11",
                        "opmc-epa-business", new Object[]{businessName});
            }
            return result;
        }
        // An empty string means no conflicting authorization was found, and callers treat it as
        // passing.
        return "";
    }


    /**
     * 获取指定授权人的协办人
     *
     * @param activityId       活动id
     * @param authorizedIdList 授权人id
     * @param businessType     业务类型
     */
    public Map<Long, List<Long>> getCooperator(Long activityId, List<Long> authorizedIdList, String businessType) {
        // Maps each authorizer id to the ids of its co-organizers for the given activity and
        // business type.
        Map<Long, List<Long>> authorCoopListMap = new HashMap<>(16);
        DynamicObject[] coorganizers = new CoorganizerEntityService().queryByActivityIdAndBusiness(
                activityId, authorizedIdList, businessType);
        if (coorganizers != null && coorganizers.length > 0) {

            for (DynamicObject coorDy : coorganizers) {

                List<Long> coorganizerIdList = new ArrayList<>(10);

                DynamicObjectCollection coorganizerReColl = coorDy.getDynamicObjectCollection("coorganizer");

                if (coorganizerReColl != null) {
                    for (DynamicObject coorganizerRe : coorganizerReColl) {
                        coorganizerIdList.add(coorganizerRe.getLong("fbasedataid_id"));
                    }
                }

                // If two records share an authorizer, the later record overwrites the earlier one.
                // A record with no co-organizer entries maps to an empty list.
                authorCoopListMap.put(coorDy.getLong("authorized.id"), coorganizerIdList);
            }
        }

        return authorCoopListMap;

    }


    /**
     * 统计活动下的协办人数量
     */
    public int countCoorganizerByActivityId(Long activityId) {
        // Delegates the count to the entity service.
        return new CoorganizerEntityService().countByActivityId(activityId);
    }
}
