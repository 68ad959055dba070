/*
 * Resets evaluation objects and interviews back to earlier flow stages, cleans up the data tied to
 * them, and serves the cross-scoring evaluator setup for activity evaluation objects. Reset and
 * send-back requests start in FlowRuSecondDomainService. The dealWithAfter* methods then delete
 * cross-scoring and import-score indicators and node records, and rewrite each object's node,
 * status and process-instance fields. The remaining methods pass cross-score queries and
 * assignments to the workflow services and entity services. Every collaborator is created fresh on
 * each call, and the class keeps no state between calls.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCrossIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.RutaskIndRelationEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjAddSubNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjGenNodeResEntityService;
import kd.opmc.epa.business.domain.evaluating.entityservice.ObjNodeResEntityService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorGroupDomainService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.service.CrossScoreDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.business.domain.workflow.vo.QueryHandlerVO;

/**
 * Stateless facade, so callers may create a new instance for each operation.
 */
public class ActEvalObjManageDomainService {

    /**
     * 删除son信息
     * @param objIds
     */
    private void deleteSont(List<Long> objIds) {
        // 加分son
        DynamicObject[] addSubSon = new ObjAddSubNodeResEntityService().querySonByActObjId(objIds);
        // Clears the reference field on every add/sub node result linked to the given objects,
        // then saves the whole array back.
        Arrays.stream(addSubSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));
        new ObjAddSubNodeResEntityService().save(addSubSon);

        // 生成son|gensont
        DynamicObject[] genSon = new ObjGenNodeResEntityService().querySonByActObjId(objIds);
        // Same clearing for general node results; each entity type has its own service, so each
        // array is saved separately.
        Arrays.stream(genSon).forEach(dy -> dy.set(AssessScoreAbbrEnum.SON.getCode(), null));
        new ObjGenNodeResEntityService().save(genSon);

        // sont
        DynamicObject[] sontObj = new ObjNodeResEntityService().querySontByActObjId(objIds);
        // Node results are cleared on a different field from the two arrays above.
        Arrays.stream(sontObj).forEach(dy -> dy.set(AssessScoreAbbrEnum.SONT.getCode(), null));
        new ObjNodeResEntityService().save(sontObj);

        // 过程管理-评价
        DynamicObject[] records = new ActivityObjRecordEntityService()
                .queryActRecordByObjIdsAndNodeId(objIds, NodeTabMapEnum.EVAL_PROCESS.getNodeId());
        // Evaluation-process records are set back to the evaluating status instead of being
        // deleted, so the node stays reachable.
        Arrays.stream(records).forEach(dy -> dy.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus()));
        new ActivityObjRecordEntityService().save(records);
    }
    public FlowValidateResultBo resetFormulate(Map<Boolean,List<Long>> actEvalObjIdMap){
        // Runs the flow reset first and keeps its validation result to return. Editability is only
        // adjusted afterwards, whatever that result says.
        FlowValidateResultBo resultBo =  new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "1");
        List<Long> actEvalObjIdList = new ArrayList<Long>(10);
        // Merges both Boolean groups into one list, skipping null or empty groups. Every object in
        // the request gets its indicators made editable, not only one group.
        for(Map.Entry<Boolean,List<Long>> entry:actEvalObjIdMap.entrySet()){
            if(!CollectionUtils.isEmpty(entry.getValue())){
                actEvalObjIdList.addAll(entry.getValue());
            }
        }
        dealIndicatorEditprop(actEvalObjIdList);
        return resultBo;
    }


    /**
     * Marks indicator entries as editable again after a reset. It walks the general-area instances
     * first, then the add/sub-area instances, with the same rule for both.
     */
    protected void dealIndicatorEditprop(List<Long> actEvalObjIdList) {
        ObjGenAreaInsEntityService objGenAreaInsEntityService = new ObjGenAreaInsEntityService();
        // Area instances are loaded by evaluation-object id. Each one holds its indicators in the
        // entry collection "entryentity".
        DynamicObject[] genAreaInsDyns =objGenAreaInsEntityService.queryObjGenareaInsByActObjIds(actEvalObjIdList);
        if(null!=genAreaInsDyns && genAreaInsDyns.length>0) {
            for(DynamicObject genAreaIns:genAreaInsDyns) {
                DynamicObjectCollection objGenAreaIndColl = genAreaIns.getDynamicObjectCollection("entryentity");
                if(null!=objGenAreaIndColl && objGenAreaIndColl.size()>0) {
                    for(DynamicObject objGenAreaInd:objGenAreaIndColl) {
                        Long flowrunode = objGenAreaInd.getLong("flowrunode");
                        // An entry becomes editable only when it is bound to a flow node (non-zero
                        // id) and is not preinstalled. For example, flowrunode 0 or ispreinstall
                        // "1" leaves iseditable unchanged.
                        if(flowrunode.longValue() != 0L && !objGenAreaInd.getString("ispreinstall").equals("1")) {
                            objGenAreaInd.set("iseditable", "1");
                        }
                    }
                }
            }
            // One batch save per instance type, issued only when the query returned at least one
            // instance.
            objGenAreaInsEntityService.save(genAreaInsDyns);
        }
        ObjAddSubAreaInsEntityService objAddSubAreaInsEntityService =  new ObjAddSubAreaInsEntityService();
        DynamicObject[] addSubAreaInsDyns = objAddSubAreaInsEntityService.queryAddSubAreaInsByActObjIds(actEvalObjIdList);
        if(null!=addSubAreaInsDyns && addSubAreaInsDyns.length>0) {
            for(DynamicObject addSubAreaIns:addSubAreaInsDyns) {
                DynamicObjectCollection objAddSubAreaIndColl = addSubAreaIns.getDynamicObjectCollection("entryentity");
                if(null!=objAddSubAreaIndColl && objAddSubAreaIndColl.size()>0) {
                    for(DynamicObject objAddSubAareaInd:objAddSubAreaIndColl) {
                        Long flowrunode = objAddSubAareaInd.getLong("flowrunode");
                        if(flowrunode.longValue() != 0L && !objAddSubAareaInd.getString("ispreinstall").equals("1")) {
                            objAddSubAareaInd.set("iseditable", "1");
                        }
                    }
                }
            }
            // Saves the add/sub instances in one call, just like the general instances.
            objAddSubAreaInsEntityService.save(addSubAreaInsDyns);
        }
     }



    /**
     * 重置面谈流程
     *
     * @param actEvalObjIdMap 评价对象id分组
     * @return
     */
    public FlowValidateResultBo resetInterviewPro(Map<Boolean, List<Long>> actEvalObjIdMap) {
        // Uses the same reset entry point as resetFormulate but with a different process-type
        // argument. No indicator or object cleanup happens here; dealWithAfterResetInterview
        // handles that separately.
        return new FlowRuSecondDomainService().resetProcs(actEvalObjIdMap, "3");
    }



    /**
     * Confirms the objects exist before deleting their cross-score and import-score indicators. If
     * none are found, nothing is deleted.
     */
    public void dealWithAfterResetFormulate(List<Long> objIds) {
       DynamicObject[] evalObjArr =new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
       if(ObjectUtils.isEmpty(evalObjArr)) {
            return;
       }
        //删除对象指标包含的交叉评分设置和导入评分指标，如果重置后正常结束运行,打分和导入打分在重新生成后再结束运行到等待评价时才生成
        deleteCrossConfNImportScoreByFilter(objIds);
    }

    private void deleteCrossConfNImportScoreByFilter(List<Long> objIds) {
        // Both deletions share one filter on the owning evaluation object id.
        QFilter qFilter =new QFilter("actevalobj", "in", objIds);
        new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
       new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter }); 
    }
    
    /**
     * Post-reset handling for the formulation flow. ruProcIdMap maps each evaluation-object id to
     * its new process instance, and its keys choose the objects. If none of the objects exist, the
     * method returns before changing anything.
     */
    public void dealWithAfterResetFormulate(Map<Long,Long> ruProcIdMap,boolean targetFormulatingForm) {
        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        ActivityEvaluationObjectDomainService  objectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjArr =objectDomainService.queryEvaluationObjectById(objIds);
        if(ObjectUtils.isEmpty(evalObjArr)) {
             return;
        }
        // One filter is built once and reused for the optional indicator deletes and the record
        // delete.
        QFilter qFilter =new QFilter("actevalobj", "in", objIds);
        //重置后到编制形式,指标状态改为编制中
        objectDomainService.updateNodeIndiToUnify(evalObjArr);
        //删除交叉评分设置 如果重置到编制指标就不删除交叉评分设置
        if(!targetFormulatingForm ) {
            //删除对象指标包含的交叉评分设置和导入评分指标，如果重置后正常结束运行,打分和导入打分在重新生成后再结束运行到等待评价时才生成
            new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
            // These deletes are skipped when the reset targets the formulating form, so
            // cross-score settings survive a return to indicator formulation.
            new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter }); 
        }
        //删除评价对象记录 
        new ActivityObjRecordEntityService().deleteByFilter(new QFilter[] { qFilter }); 

        //修改评价对象状态,运行节点和流程信息等
       updateEvalObjFlowInfo(evalObjArr,ruProcIdMap);
     }


    /**
     * Post-reset handling for interview processes. Only the listed columns are loaded, then each
     * interview object is stamped with the current user, the time, the joined status and its new
     * process instance from the map.
     */
    public void dealWithAfterResetInterview(Map<Long, Long> ruProcIdMap) {
        List<Long> objIds = new ArrayList<>(ruProcIdMap.keySet());
        DynamicObject[] evalObjArr =new InterviewObjEntityService().queryInterviewobjsById("id, modifier, modifytime, interstatus, interflowins", objIds);
        if(ObjectUtils.isEmpty(evalObjArr)) {
             return;
        }
        //修改评价对象状态,运行节点和流程信息等
        for(DynamicObject evalObj:evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            evalObj.set("interstatus", InterStatusEnum.JOINED.getStatus());
            // The map is looked up by the object's own id. An object whose id is not a key gets a
            // null process instance.
            evalObj.set("interflowins", ruProcIdMap.get(evalObj.getLong("id")));
        }
       // All interview objects are saved in a single call.
       new InterviewObjEntityService().save(evalObjArr);
     }

     /**
      * 重置后修改评价对象状态,运行节点和流程信息等
      * @param evalObjArr
      * @param objRefProInstMap
      */
     private void updateEvalObjFlowInfo( DynamicObject[] evalObjArr ,Map<Long,Long> objRefProInstMap) {
        // Node index, node status and process activity are cleared, and the assessment status
        // becomes joined. The object is left waiting at the start of its new process.
        for(DynamicObject evalObj:evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //运行节点 清空
            evalObj.set("nodeindex", null);
            //评价对象节点状态 清空
            evalObj.set("nodestatus", null);
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            //流程活动 清空
            evalObj.set("assessnode", null);
            // Binds the object to its new formulation process instance, looked up by object id.
            evalObj.set("formulateflowins", objRefProInstMap.get(evalObj.getLong("id")));
        }
       // The changed objects are passed to updateEvalScore; this method issues no separate save.
       new IndicatorGroupDomainService().updateEvalScore(evalObjArr);
     }
     
    /**
     * Send-back to formulation. The cross-score and import-score deletes and the record status
     * update run before the existence check, so they happen even when no evaluation object is
     * found for the ids.
     */
    public void dealWithAfterBaskFormulate(List<Long> objIds) {
        //打回编制形式删除对象指标包含的交叉评分设置和导入评分指标，如果重置后正常结束运行,打分和导入打分在重新生成后再结束运行到等待评价时才生成
        QFilter qFilter =new QFilter("actevalobj", "in", objIds);
        new ObjCrossIndicatorEntityService().deleteByFilter(new QFilter[] { qFilter });
       new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[] { qFilter }); 
       
       // 修改评价记录状态
       updateEvalObjRecord(objIds);
       //根据对象id查询对象信息
       DynamicObject[] evalObjArr =new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(objIds);
       if(ObjectUtils.isEmpty(evalObjArr)) {
            return;
       }
       //修改评价对象状态,运行节点和流程信息等
       updateEvalObjTargetFormulating(evalObjArr);

   }

    /**
     * 更新评价记录的状态
     * @param objIds
     */
    private void updateEvalObjRecord(List<Long> objIds) {
        // Only records that are target-formulated on all three of status, node and node index are
        // selected. Records at any other stage are left alone.
        DynamicObject[] record = new ActivityObjRecordEntityService().query("nodestatus,assessnode",new QFilter[] {
                new QFilter("actevalobj", "in", objIds).and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("assessnode","=",AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodeindex","=",AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
        });
        // Each selected record is moved to target-changing. If the query returns nothing, the
        // update below receives an empty array.
        for(DynamicObject obj : record) {
            obj.set("nodestatus",AssessNodeStatusEnum.TARGET_CHANGING.getStatus());
        }
        // Uses update rather than save, writing only the loaded nodestatus and assessnode columns.
        new ActivityObjRecordEntityService().update(record);
    }

    /**
     * 修改评价对象目标编制结束,进行编制
     *
     * @param evalObjArr
     */
     private void updateEvalObjTargetFormulating( DynamicObject[] evalObjArr ) {
        // Puts each object back into target formulation: node index, node status and process
        // activity all point to the formulating stage, and the assessment status becomes in
        // progress.
        for(DynamicObject evalObj:evalObjArr) {
            evalObj.set("modifier", UserServiceHelper.getCurrentUserId());
            evalObj.set("modifytime", new Date());
            //运行节点 目标制定
            evalObj.set("nodeindex", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            //评价对象状态 改为目标制定
            evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            //流程活动 目标制定
            evalObj.set("assessnode", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()));
        }
       // Unlike the reset path, these objects are saved directly through the evaluation-object
       // domain service.
       new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjArr);
     }


    /**
     * 根据交叉设置id查询评价对象
     * @param pkValues
     * @return
     */
    public DynamicObject[] queryActObjByCrossId(Object[] pkValues) {
        // Passes straight to the cross-indicator entity service, which looks up the cross records
        // for the given primary keys.
        return new ObjCrossIndicatorEntityService().queryActObjByCrossId(pkValues);
    }

    /**
     * 根据节点和指标查询指标交叉打分信息
     * @param nodeId 模板节点id
     * @param indicatorIds 指标id列表
     * @return 交叉打分信息
     */
    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeId, List<Long> indicatorIds) {
        // Delegates to the cross-score service, keyed by template node and indicator list.
        return new CrossScoreDomainService().queryCrossRoleSetByIndicatorList(nodeId, indicatorIds);
    }

    /**
     * Returns the role definitions configured on a flow definition node.
     */
    public DynamicObject[] getDefRoleByDefNodeId(Long nodeId) {
        return new FlowDefRoleEntityService().getDefRoleByDefNodeId(nodeId);
    }

    /**
     * 保存任务交叉设置信息
     * @param crossScoreBo 交叉数据
     * @return 设置结果
     */
    public boolean setCrossEvaluaties(CrossScoreParamsBo crossScoreBo) {
        // The result is the cross-score service's success flag, returned as is.
        return new CrossScoreDomainService().setCrossScore(crossScoreBo);
    }

    /**
     * 获取评价人
     * @param nodeDefId 节点定义id
     * @param ids 交叉id
     * @return
     */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] ids) {
        // Builds a display string of evaluators for each indicator, then maps it back to each
        // cross id. The result is keyed by cross id, not indicator id.
        Map<Long, String> indicatorToInfoMap = new HashMap<>(16);

        DynamicObject[] crossData = new ObjCrossIndicatorEntityService().queryActObjByCrossId(ids);
        // The cross ids must be unique, because toMap without a merge function throws
        // IllegalStateException on a duplicate key. Several cross ids may share an indicator.
        Map<Long, Long> idMap = Arrays.stream(crossData).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> dy.getLong("indicator")));
        // Handlers are queried once per distinct indicator (values of idMap) for the given node
        // definition.
        Map<Long, QueryHandlerVO> handerMap = new CrossScoreDomainService().queryHandlerByCross(nodeDefId, new ArrayList<>(idMap.values()));
        for (Map.Entry<Long, QueryHandlerVO> set : handerMap.entrySet()) {
            List<DynamicObject> crossRoleSets = set.getValue().getCrossRoleSets();
            // Indicators with no cross role sets get no entry, so their cross ids later map to
            // null.
            if (ObjectUtils.isEmpty(crossRoleSets)) {
                continue;
            }
            // 根据turnoversort分组
            Map<Integer, List<DynamicObject>> turnMap = crossRoleSets.stream().collect(Collectors.groupingBy(dy -> dy.getInt("turnoversort")));
            // 根据turnoversort分组，升序排列
            List<Integer> keyList = turnMap.keySet().stream().sorted().distinct().collect(Collectors.toList());
            StringBuilder info = new StringBuilder();
            for (Integer sort : keyList) {
                if (StringUtils.isNotBlank(info)) {
                    // Example: round 1 holds role R1 with handlers h1(001) and h2(002), and round
                    // 2 holds role R2 with h3(003). The string becomes
                    // "R1:h1(001),h2(002)->R2:h3(003)".
                    info.append("->");
                }
                List<DynamicObject> list = turnMap.get(sort);
                StringBuilder evalBuilder = new StringBuilder();
                for (DynamicObject dy : list) {
                    if (StringUtils.isNotBlank(evalBuilder)) {
                        evalBuilder.append("&");
                    }
                    DynamicObjectCollection cols = dy.getDynamicObjectCollection("entryentity");
                    StringBuilder nameBuilder = new StringBuilder();
                    for (DynamicObject obj : cols) {
                        if (StringUtils.isNotBlank(nameBuilder)) {
                            nameBuilder.append(",");
                        }
                        // Each handler prints as its name followed by its number in parentheses,
                        // both read from the handlerid reference.
                        nameBuilder.append(obj.getDynamicObject("handlerid").getString("name"))
                                .append(String.format("(%s)", obj.getDynamicObject("handlerid").getString("number")));
                    }
                    // The role name comes from the defroleid reference, followed by a colon and
                    // the joined handler names.
                    evalBuilder.append(dy.getString("defroleid.rolename")).append(":").append(nameBuilder);
                }
                info.append(evalBuilder);
            }
            // Each indicator's finished string is stored once, and the loop below copies it to
            // every cross id for that indicator.
            indicatorToInfoMap.put(set.getKey(), info.toString());
        }

        Map<Long, String> crossIdToInfoMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> set : idMap.entrySet()) {
            long crossId = set.getKey();
            long indicatorId = set.getValue();
            // A cross id whose indicator has no string gets a null value instead of being left
            // out.
            crossIdToInfoMap.put(crossId, indicatorToInfoMap.get(indicatorId));
        }
        return crossIdToInfoMap;
    }

    /**
     * 返回指标关联数据
     * @param relationIdList 关联id
     * @return 指标关联列表
     */
    public DynamicObject[] queryRelationById(List<Object> relationIdList) {
        // Loads task-indicator relation rows by their ids.
        return new RutaskIndRelationEntityService().queryById(relationIdList);
    }

    /**
     * 过滤任务节点的任务
     * @param primaryIds 任务id
     * @return 任务列表
     */
    public Collection<DynamicObject> getIndicatorTask(Object[] primaryIds) {
        // Returns the relation rows whose run role is running, not active or paused, with one row
        // kept for each run role and indicator pair.
        DynamicObject[] indicatorTasks = new RutaskIndRelationEntityService().queryById(Arrays.asList(primaryIds));

        //状态查询ru角色，过滤不显示的状态数据,[运行中、未激活、暂停中]
        Set<String> taskStatus = Arrays.stream(new String[] {FlowRuRoleStatusEnum.RUNNING.getCode(),
                FlowRuRoleStatusEnum.NOT_ACTIVE.getCode(), FlowRuRoleStatusEnum.PENDING.getCode()}).collect(Collectors.toSet());

        // The run roles are gathered from the rows and loaded in one batch query, then indexed by
        // id for the status check.
        List<Long> ruRoleIds = Arrays.stream(indicatorTasks)
                .map(indicatorTask -> indicatorTask.getLong("rutask.flowrurole.id"))
                .collect(Collectors.toList());
        DynamicObject[] ruRoleDys = new FlowRuRoleEntityService().queryByRuRoleIds(ruRoleIds);
        Map<Long, DynamicObject> ruRoleMap = Arrays.stream(ruRoleDys)
                .collect(Collectors.toMap(ruRole -> ruRole.getLong("id"), Function.identity()));
        // 过滤指定状态的ru角色，以及相同指标去重
        Map<String, DynamicObject> indicatorTaskMap = Arrays.stream(indicatorTasks)
                .filter(indicatorTask -> taskStatus.contains(ruRoleMap.get(indicatorTask.getLong("rutask.flowrurole.id")).getString("rolestatus")))
                .collect(Collectors.toMap(indicatorTask -> indicatorTask.getString("rutask.flowrurole.id") + indicatorTask.getString("indicator"),
                        Function.identity(), (val1, val2) -> val1));
        return indicatorTaskMap.values();
    }

    /**
     * 根据指标id获取对象指标信息
     * @param indicatorIds 指标id列表
     * @return 指标id：对象指标信息
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Collection<Long> indicatorIds) {
        // Loads only person, object and indicator columns for cross indicators in the given set.
        QFilter indicatorFilter = new QFilter("indicator", "in", indicatorIds);
        DynamicObject[] indicatorDys = new ObjCrossIndicatorEntityService()
                .query("person, actevalobj, indicator", new QFilter[]{indicatorFilter});
        return Arrays.stream(indicatorDys)
                .collect(Collectors.toMap(indicatorDy -> indicatorDy.getLong("indicator"), Function.identity(), (val1, val2) -> val1));
    }

    /**
     * 添加评价人交叉
     * @param addList 新增人员
     * @return 操作结果
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> addList) {
        // Passes the new handlers to the batch service, which adds them to processes that have
        // already started.
        return new FlowHandlerBatchDomainService().addHandlerCrossAfterStartProcess(addList);
    }

    /**
     * 此对象是否已经完成评价(录入工作方式已结束的评价对象，将不能再改变指标的交叉评分人员)
     * @param pkId 评价对象id
     * @param isEval 是否为增加评价人
     * @return true 可以评价；false 不可评价
     */
    public boolean checkEvalFinishType(Object pkId, boolean isEval) {
        // Tells whether cross-score evaluators may still be changed. The object must exist and its
        // finish type must not be manual input or no-participation evaluation.
        QFilter idFilter = new QFilter("id", "=", pkId);
        List<String> finishTypes = Arrays.stream(new String[]{
                EvalfinishtypeEnum.HANDWORK_INPUT.getType(),EvalfinishtypeEnum.NOPART_EVAL.getType()})
                .collect(Collectors.toList());
        QFilter finishTypeFilter = new QFilter("evalfinishtype", "not in", finishTypes);

        // When isEval is false, two more conditions apply: the object must belong to the current
        // period (iscurperiod not "0"), and isDependentSummary must be false for its activity's
        // workflow.
        if (!isEval) {
            QFilter iscurperiodFilter = new QFilter("iscurperiod", "!=", "0");

            // The object is loaded first to reach its activity's performance workflow id through
            // the reference path. The existence query is a separate database check.
            DynamicObject actEvalObj = new ActivityEvaluationObjectEntityService().queryOne(pkId);
            long flowId = actEvalObj.getLong("activity.perfworkflow.id");
            boolean dependentSummary = isDependentSummary(flowId);
            boolean exists = new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, finishTypeFilter,iscurperiodFilter});
            // True only when the filtered object exists and the workflow check is false.
            return !dependentSummary && exists;
        }

        // The add-evaluator path checks only the id and the finish type.
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, finishTypeFilter});
    }
}
