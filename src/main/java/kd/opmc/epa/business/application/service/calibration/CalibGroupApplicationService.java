/*
 * Serves calibration group operations. Most methods create a fresh CalibGroupDomainService,
 * CalibGroupObjDomainService or CalibActObjDomainService per call and return its result unchanged,
 * so the class keeps no state between calls. The one method with its own logic,
 * queryEvaluatingCurNodeByObjIds, reads groups by id and builds CalibrationGroupBo objects for
 * handler data. It then loads each group's run process and that process's tasks through
 * FlowRunSupDomainService and joins them into a map of display strings per group.
 * getNodeHandlerNumber formats the task progress used there. getLongCalibrationGroupBoMap must run
 * before the loop, because the loop reads process and handler values from its BOs.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.DateUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.calibration.entity.AddFromAnotherGroupResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupDeleteResBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupNewByAdminOrgBO;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleColValBO;
import kd.opmc.epa.business.domain.calibration.service.CalibActObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.common.enums.calibration.CalibAdminOrgRadioGroupEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationGroupBo;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowDomainService;
import kd.opmc.pbs.business.domain.workflow.service.CalibrationFlowRunDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

public class CalibGroupApplicationService {
    /**
     * Shared by all instances. It is used only to log the exception that
     * queryEvaluatingCurNodeByObjIds swallows.
     */
    private static Log LOGGER = LogFactory.getLog(CalibGroupApplicationService.class);


    public static CalibGroupApplicationService getInstance(){
        // Obtained through ServiceFactory. Since every method builds its own domain service, any
        // instance behaves the same.
        return ServiceFactory.getService(CalibGroupApplicationService.class);
    }

    public DynamicObject loadCalibGroup(Long calibGroupId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        return CALIB_GROUP_DOMAIN_SERVICE.loadCalibGroup(calibGroupId);
    }

    /**
     * 根据编号批量查询校准组
     */
    public DynamicObject[] queryCalibGroupByNumber(List<String> numberList) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // The number list is forwarded as given. The array holds whatever groups the domain
        // service finds for those numbers.
        return CALIB_GROUP_DOMAIN_SERVICE.queryCalibGroupByNumber(numberList);
    }

    /**
     * 根据校准活动ID获取校准组
     */
    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        return CALIB_GROUP_DOMAIN_SERVICE.queryGroupByCalibActivityId(calibActivityId);
    }

    /**
     *  通过流程ID，批量获取校准流程，包含校准节点
     * @param calibrationFlowIdList
     * @return
     */
    public Map<String, CalibrationFlowBo> getCalibrationFlows(List<Long> calibrationFlowIdList) {
        final CalibrationFlowDomainService CALIBRATION_FLOW_DOMAIN_SERVICE = new CalibrationFlowDomainService();
        // Uses CalibrationFlowDomainService rather than the group service. The returned map is
        // keyed by String, as that service builds it.
        return CALIBRATION_FLOW_DOMAIN_SERVICE.getCalibrationFlows(calibrationFlowIdList);
    }

    /**
     * 根据校准组ID查找对应比例配置
     * @param calibGroupId
     * @return
     */
    public DynamicObject queryRatioConfigInfoByCalibGroupId(Long calibGroupId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        return CALIB_GROUP_DOMAIN_SERVICE.queryRatioConfigInfoByCalibGroupId(calibGroupId);
    }

    /**
     * 保存校准组时，校验比例配置
     * @param dynamicObject
     */
    public void validateRatioConfigOnSave(DynamicObject dynamicObject, Boolean isEffectiveTask) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Returns nothing, so a failed check reaches the caller only as an exception from the
        // domain service. isEffectiveTask is a boxed Boolean, so a null value is passed on
        // unchecked.
        CALIB_GROUP_DOMAIN_SERVICE.validateRatioConfigOnSave(dynamicObject, isEffectiveTask);
    }
    /**
     * 根据校准组ID，查找对应校准组人员列表
     * @param calibGroupId
     * @return
     */
    public DynamicObject[] queryCalibGroupObjsByCalibGroupId(Long calibGroupId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        return CALIB_GROUP_DOMAIN_SERVICE.queryCalibGroupObjsByCalibGroupId(calibGroupId);
    }


    /**
     * 根据校准任务ID，查找对应校准记录列表
     * @param taskId
     * @return
     */
    public DynamicObject[] queryCalibRecordsByTaskId(Long taskId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        return CALIB_GROUP_DOMAIN_SERVICE.queryCalibRecordsByTaskId(taskId);
    }

    /**
     * 查找上次校准任务中已处理的校准记录
     * @param taskIdList
     * @param groupByField1
     * @param groupByField2
     * @return
     */
    public Map<Long, DynamicObject> queryLastTaskProcessedCalibRecord(List<Long> taskIdList,
                                                                      String groupByField1,
                                                                      String groupByField2) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Both groupByField arguments are field names forwarded unchanged. The result maps a Long
        // key to one DynamicObject, as queryLastTaskProcessedCalibRecord chooses it.
        return CALIB_GROUP_DOMAIN_SERVICE.queryLastTaskProcessedCalibRecord(taskIdList,groupByField1,groupByField2);
    }

    /**
     * 根据校准任务ID号，保存校准成绩
     * @param saveCalibRecordDataList    校准记录
     * @param taskId                     任务ID号
     * @param calibGroupId               任务关联校准组ID号
     */
    public void saveCalibRecordByTaskId(List<DynamicObject> saveCalibRecordDataList, Long taskId, Long calibGroupId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // The record list, task id and group id go to the domain service together. This wrapper
        // does not check that the task belongs to the group.
        CALIB_GROUP_DOMAIN_SERVICE.saveCalibRecordByTaskId(saveCalibRecordDataList, taskId, calibGroupId);
    }

    /**
     * 根据校准任务ID，校对校准比例
     * @param calibGroupId              校准组ID
     * @param taskId                    任务Id号
     * @return
     */
    public Map<String, Map<Long, String>> validateRatioConfigOnSubmit(Long calibGroupId, Long taskId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Returns a nested map: String keys on the outer map, and Long-to-String maps inside,
        // built by the domain service.
        return CALIB_GROUP_DOMAIN_SERVICE.validateRatioConfigOnSubmit(calibGroupId,taskId);
    }

    /**
     * 根据ID号，删除校准成绩记录
     * @param taskId 任务ID号
     * @return
     */
    public int removeCalibRecordByTaskId(Long taskId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Returns the int reported by removeCalibRecordByTaskId for the given task.
        return CALIB_GROUP_DOMAIN_SERVICE.removeCalibRecordByTaskId(taskId);
    }

    /**
     * 同步校准组校准任务 校准成绩和校准等级
     * @param groupObJIds
     */
    public void synCalibTaskScoreAndLevel(List<Long> groupObJIds) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        CALIB_GROUP_DOMAIN_SERVICE.synCalibTaskScoreAndLevel(groupObJIds);
    }

    /**
     * 根据校准组的id获取流程相关信息
     * @param groupids  校准组的id
     * @return
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> groupids) {
        // The try covers the whole body. Any exception, including a duplicate key in the toMap
        // steps or a group missing from collect, ends in the catch below.
        try {
            QFilter objFilter = new QFilter("id", "in", groupids);
            Map<Long,Long> objIdProcMap = new HashMap<>(16);
            // Only id, ruproc, number and workflow are loaded. These are exactly the fields read
            // by the toMap call and by getLongCalibrationGroupBoMap.
            DynamicObject[] evaluationObjects  = new CalibGroupDomainService().queryOriginalArray("id, ruproc,number,workflow",
                    new QFilter[]{objFilter});
            // Maps each group id to its run process id. Collectors.toMap throws
            // IllegalStateException on a repeated id, and this method returns an empty map in that
            // case.
            objIdProcMap=  Arrays.stream(evaluationObjects).collect(Collectors.
                    toMap(obj1-> obj1.getLong("id"),obj2->obj2.getLong("ruproc")));
            // One entry is added per group the query found. Ids in groupids that match no group
            // get no entry.
            Map<Long, Map<String, String>>  ret = new HashMap<>(objIdProcMap.size());

            Map<Long, CalibrationGroupBo> collect = getLongCalibrationGroupBoMap(evaluationObjects);


            // Run process ids are collected from the map values, so the list repeats an id when
            // two groups share a process.
            DynamicObject[] procs =new FlowRunSupDomainService().queryProcByProcIds(new ArrayList<>(objIdProcMap.values()));

            // Indexes the loaded processes by id so the loop can look up each group's process. A
            // repeated process id here also throws and ends in the catch.
            Map<Long,DynamicObject> curProIdBOMap = Stream.of(procs).collect(Collectors.toMap(
                    pro->pro.getLong("id"),pro->pro));
            Map<Long, List<DynamicObject>> proTaskMap =
                    new FlowRunSupDomainService().queryAllTaskByProIds(new ArrayList<>(curProIdBOMap.keySet()));
            // Taken once, so every group's duration is measured from the same instant.
            Date date = new Date();
            for(Map.Entry<Long,Long> objIdProcId : objIdProcMap.entrySet()){
                Map<String, String> tempMap = new HashMap<>(4);
                ret.put(objIdProcId.getKey(),tempMap);
                // processinfo is set for every found group, even when its process is missing
                // below.
                tempMap.put("processinfo", collect.get(objIdProcId.getKey()).getProcessInfo());
                DynamicObject proc = curProIdBOMap.get(objIdProcId.getValue());
                // A group whose run process was not returned keeps only processinfo. It gets no
                // calibprocess, currentnode, duration or currcalibperson keys.
                if(proc==null){
                    continue;
                }

                DynamicObject currentNode = proc.getDynamicObject("currentnode");
                List<DynamicObject> tasks = proTaskMap.get(proc.getLong("id"));
                // A process with no task list shows 0/0. Otherwise the count is the processed
                // tasks over the counted tasks, as getNodeHandlerNumber builds it.
                tempMap.put("calibprocess", tasks== null? "0/0" : getNodeHandlerNumber(tasks));
                // Without a current node, the currentnode, duration and currcalibperson keys are
                // left out.
                if(currentNode !=null){
                    tempMap.put("currentnode",currentNode.getString("name"));
                    // The day interval between now and the node's start time, with "d" appended,
                    // giving a value such as 3d.
                    tempMap.put("duration",DateUtils.getIntervalDays(date,currentNode.getDate("starttime"))+"d");

                    // The handler text is added only when both name and number are non-null. For
                    // example, name A and number 001 become A(001).
                    if(collect.get(objIdProcId.getKey()).getCurrentHandlerName()!=null&&collect.get(objIdProcId.getKey()).getCurrentHandlerNumber()!=null){
                        StringBuilder currcalibperson = new StringBuilder().append(collect.get(objIdProcId.getKey()).getCurrentHandlerName())
                                .append("(").append(collect.get(objIdProcId.getKey()).getCurrentHandlerNumber()).append(")");
                        tempMap.put("currcalibperson",currcalibperson.toString());
                    }
                }
            }

            return ret;
        } catch (Exception exception) {
            // The error is logged and an empty map is returned, so callers never receive a partly
            // filled result.
            LOGGER.error("获取流程实例相关信息报错：",exception);

            return  new HashMap<>(16);
        }
    }

    private Map<Long, CalibrationGroupBo> getLongCalibrationGroupBoMap(DynamicObject[] evaluationObjects) {
        // One BO is built per queried row, in query order. Only id, number, workflow and run
        // process id are set here.
        ArrayList<CalibrationGroupBo> calibrationGroupBos = new ArrayList<>();
        for (int i = 0; i < evaluationObjects.length; i++) {
            CalibrationGroupBo calibrationGroupBo = new CalibrationGroupBo();
            calibrationGroupBo.setCalibrationGroupId(evaluationObjects[i].getLong("id"));
            calibrationGroupBo.setNumber(evaluationObjects[i].getString("number"));
            calibrationGroupBo.setFlowVid(evaluationObjects[i].getLong("workflow"));
            calibrationGroupBo.setRuprocId(evaluationObjects[i].getLong("ruproc"));
            calibrationGroupBos.add(calibrationGroupBo);
        }
        // The whole list is passed in one call. The loop in queryEvaluatingCurNodeByObjIds later
        // reads processInfo and handler name and number from these same BOs, so this call must
        // come before they are indexed.
        new CalibrationFlowRunDomainService().getCalibrationHandlerInfo(calibrationGroupBos);

        // Indexed by calibration group id. A repeated id throws IllegalStateException, which the
        // caller's catch turns into an empty result.
        Map<Long, CalibrationGroupBo> collect = calibrationGroupBos.stream().collect(Collectors.toMap(
                CalibrationGroupBo::getCalibrationGroupId,
                bo -> bo
        ));
        return collect;
    }

    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        // Numerator: tasks whose raw taskstatus string equals the PROCESSED code.
        return tasks.stream().filter(x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString("taskstatus"))).
                count() + "/" +
                tasks.stream().filter(task -> {
                    // Denominator: the status is parsed from its code, and the task is counted
                    // only if it is one of the seven listed statuses. For example, tasks in
                    // PROCESSED, PROCESSING and a status outside the list give 1/2.
                    FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                    return status == FlowRuTaskStatusEnum.NOT_ACTIVE ||
                            status == FlowRuTaskStatusEnum.WAITING ||
                            status == FlowRuTaskStatusEnum.PROCESSING ||
                            status == FlowRuTaskStatusEnum.BE_WAITTING ||
                            status == FlowRuTaskStatusEnum.RETURNED ||
                            status == FlowRuTaskStatusEnum.PROCESSED ||
                            status == FlowRuTaskStatusEnum.PENDING;
                }).count();
    }

    /**
     * 复制校准组，只复制基础信息，不复制校准人员
     * @param calibGroupCopyBo
     */
    public void copyGroup(CalibGroupCopyBo calibGroupCopyBo) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Returns nothing. Failures surface only as exceptions from the domain service.
        CALIB_GROUP_DOMAIN_SERVICE.copyGroup(calibGroupCopyBo);
    }

    /**
     * 删除校准组
     * @param calibGroupIds
     */
    public List<CalibGroupDeleteResBO> deleteCalibGroup(List<Long> calibGroupIds) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Returns one result BO per entry that deleteCalibGroup reports, without changing them.
        return CALIB_GROUP_DOMAIN_SERVICE.deleteCalibGroup(calibGroupIds);
    }

    /**
     * 通过校准组id查询校准组
     * @param groupIds
     * @return
     */
    public DynamicObject[] queryGroupById(List<Long> groupIds) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        return CALIB_GROUP_DOMAIN_SERVICE.queryGroupById(groupIds);
    }

    /**
     * 新建校准组多选
     * @param copyBOList
     * @param radioGroupEnum
     */
    public void newGroup(List<CalibGroupNewByAdminOrgBO> copyBOList, CalibAdminOrgRadioGroupEnum radioGroupEnum) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // The radio group choice is forwarded with the whole list, so one mode applies to every BO
        // in a single call.
        CALIB_GROUP_DOMAIN_SERVICE.newGroup(copyBOList,radioGroupEnum);
    }

    /**
     * 根据校准活动id查询活动下有几个校准人员数
     * @param calibActivityId
     * @return
     */
    public int countCalibActivityObj(Long calibActivityId) {
        final CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        // This count comes from CalibActObjDomainService, not from the group service used by most
        // methods here.
        return CALIB_ACT_OBJ_DOMAIN_SERVICE.countCalibActivityObj(calibActivityId);
    }

    /**
     * 查询是否存在没加入校准组的人
     * @param calibActivityId
     * @return
     */
    public int countObjNotInGroup(Long calibActivityId) {
        final CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        // Returns an int count rather than a boolean. Callers compare it with zero themselves.
        return CALIB_ACT_OBJ_DOMAIN_SERVICE.countObjNotInGroup(calibActivityId);
    }

    /**
     * 根据校准组id查询有多少人员
     * @param groupids
     * @return
     */
    public Map<Long, List<DynamicObject>> queryPersonCountByGroupid(List<Long> groupids) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Despite the method name, this returns the records grouped by group id rather than a
        // number.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.queryPersonCountByGroupid(groupids);
    }

    /**
     * 保存校准组的校准流程
     * @param calibGroupId
     * @param nodeList
     */
    public void saveCalibGropProc(Long calibGroupId, List<CalibrationFlowNodeBo> nodeList) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // The node list is saved for one group in a single call. Its order is kept as the caller
        // built it.
        CALIB_GROUP_DOMAIN_SERVICE.saveCalibGropProc(calibGroupId,nodeList);
    }

    /**
     * 加入已有校准组
     * @param currentCalibGroupId
     * @param calibObjs
     */
    public void joinedGroup(String currentCalibGroupId, List<DynamicObject> calibObjs) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // The group id is a String here, unlike the Long ids used by most methods in this class.
        CALIB_GROUP_DOMAIN_SERVICE.joinedGroup(currentCalibGroupId,calibObjs);
    }

    /**
     * 退出校准组
     * @param pkValues
     * @param groupId
     * @param calibActivityId
     */
    public void exitGroup(Object[] pkValues, Long groupId, Long calibActivityId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // The primary keys are an Object array, forwarded together with the group and activity
        // ids.
        CALIB_GROUP_DOMAIN_SERVICE.exitGroup(pkValues,groupId,calibActivityId);
    }

    /**
     * 从另一个校准组添加成员
     * @param groupid
     * @param groupIdTwo
     * @return
     */
    public AddFromAnotherGroupResBO addGroupObjFromAnotherGroup(Long groupid, List<Long> groupIdTwo)
    {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Adds members to groupid from every group in groupIdTwo. The result BO is built by the
        // domain service.
        return CALIB_GROUP_DOMAIN_SERVICE.addGroupObjFromAnotherGroup(groupid,groupIdTwo);
    }

    /**
     * 根据校准组ids,获取各分布规则中对应的列id,用于转换为前端页面列标识
     * @param calibGroupIdList
     * @return
     */
    public List<CalibNorDisRuleColValBO> getNorDisColValue(List<Long> calibGroupIdList) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Returns the rule column values as CalibNorDisRuleColValBO objects for the given groups,
        // unchanged.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.getNorDisColValue(calibGroupIdList);
    }

    /**
     * 统计各组人员数量, 排除拿掉的人员
     * @param calibGroupIds 校准组id
     * @return <校准组id,人员数>
     */
    public Map<Long,Integer> countGroupObjExcludeDel(List<Long> calibGroupIds) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Returns a map of group id to member count, built by countGroupObjExcludeDel.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.countGroupObjExcludeDel(calibGroupIds);
    }

    /**
     * 根据校准组和校准人员,查询校准人信息
     * @param calibGroupId
     * @param pkValues
     * @return
     */
    public DynamicObject[] queryByGroupAndactObJ(String calibGroupId, List<Object> pkValues) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // The group id is a String and the person keys are Objects, both passed through unchanged.
        return CALIB_GROUP_DOMAIN_SERVICE.queryByGroupAndactObJ(calibGroupId,pkValues);
    }

    /**
     * 根据等级id获取计分体制
     * @param levelId
     * @return
     */
    public List<Long> getScoreSystemOfLevelMap(Long levelId) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Returns a list of Long ids for the level, as getScoreSystemOfLevelMap gives them,
        // despite the Map in its name.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.getScoreSystemOfLevelMap(levelId);
    }
}
