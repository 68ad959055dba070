/*
 * Maintains assessment evaluation objects and their per-node status records. It closes
 * target-formulation records and reports each object's current workflow node: the node name, days
 * spent there, handlers and progress, found by joining objects to process instances, then nodes,
 * then tasks. It also creates finished or in-progress objects from manually entered scores and
 * levels, and sums or checks indicator weights of regular-indicator areas. The methods keep no
 * shared state and build new entity services on each call. When objects are created, they are
 * saved first, and their status records are built only from the objects the save returns.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class ActivityEvaluationObjectDomainService {

    /**
     * Loads only the status records of the given objects that sit at the TARGET_FORMULATED node,
     * stamps that node's status and the current time as end time, and saves them back; records of
     * other nodes are left untouched.
     */
    public void updateActivityRecordInfo(DynamicObject[] evalObjDy) {
        List<Long> evalObjIdList = Arrays.stream(evalObjDy).map(evalObj -> evalObj.getLong("id"))
                .collect(Collectors.toList());
        QFilter objFilter = new QFilter("actevalobj", "in", evalObjIdList);
        QFilter nodeFilter = new QFilter("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        // Only nodestatus and endtime are selected because they are the only fields changed before
        // the save.
        DynamicObject[] objRecordDys = new ActivityObjRecordEntityService().query("nodestatus, endtime",new QFilter[]{objFilter, nodeFilter});
        for (DynamicObject objRecordDy : objRecordDys) {
            objRecordDy.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            objRecordDy.set("endtime", new Date());
        }
        new ActivityObjRecordEntityService().save(objRecordDys);
    }


    /**
     * 根据考核对象id集合，查询状态记录
     *
     * @param actObjIds 考核对象id
     * @return Map<Long, List < DynamicObject>> 结果集合
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> actObjIds) {

        // Grouping of records by object id is done inside the entity service; this method only
        // forwards the ids.
        return new ActivityObjRecordEntityService().queryActRecordByActObjIds(actObjIds);
    }


    /**
     * 查询考核对象当前所处节点信息（节点名称、停留时长、当前处理人、处理进度）
     *
     * @return 考核对象id与节点信息的映射
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> actObjIds, long assessNode) {

        // The assessNode argument only decides which process-instance field is read: the
        // EVALUATING node uses evalflowins, and every other node uses formulateflowins.
        QFilter objFilter = new QFilter("id", "in", actObjIds);
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);

        if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(assessNode)) {
            DynamicObject[] evaluationObjects = new ActivityEvaluationObjectEntityService().queryOriginalArray("id, evalflowins",new QFilter[]{objFilter});


            // toMap throws on a repeated key, but keys are object ids returned by an id filter, so
            // each appears once; several objects may still share one process instance as values.
            objIdProcMap = Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj1 -> obj1.getLong("id"), obj2 -> obj2.getLong("evalflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("evalflowins")).collect(Collectors.toList());
        } else {
            DynamicObject[] evaluationObjects = new ActivityEvaluationObjectEntityService().queryOriginalArray("id, formulateflowins",new QFilter[]{objFilter});
            objIdProcMap = Arrays.stream(evaluationObjects).collect(Collectors.toMap(obj1 -> obj1.getLong("id"), obj2 -> obj2.getLong("formulateflowins")));
            procIds = Arrays.stream(evaluationObjects).map(obj -> obj.getLong("formulateflowins")).collect(Collectors.toList());
        }

        // Every object found gets an entry, even one whose process is missing, so callers can read
        // the four keys without null checks.
        Map<Long,Map<String,String>> ret = new HashMap<>(objIdProcMap.size());
        //拿到所有流程实例
        DynamicObject[] procs = new FlowRuProcApplicationService().queryProcByProcIds(procIds);

        // Maps process id to its current node object, so each object's process id from
        // objIdProcMap leads to its node.
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        for (DynamicObject proc : procs) {
            curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
        }
        // Node ids are gathered so that tasks for all current nodes come back in one query,
        // grouped by node id.
        List<Long> curNodeIds = Arrays.stream(procs).map(x -> x.getLong("currentnode.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> curNodeTaskMap = new FlowRuProcApplicationService().queryTaskByNodeIds(curNodeIds);
        // One timestamp is shared so every object's duration is measured against the same moment.
        Date date = new Date();
        for (Map.Entry<Long, Long> objIdProc : objIdProcMap.entrySet()) {

            Map<String,String> tempMap = new HashMap<>(4);
            DynamicObject currentNode = curNodeMap.get(objIdProc.getValue());
            if (currentNode != null){
                tempMap.put("currentnode",currentNode.getString("name"));
                //进行当前时间距离开始时间的计算
                tempMap.put("duration", DateUtils.getIntervalDays(date,currentNode.getDate("starttime"))+"d");
                List<DynamicObject> tasks = curNodeTaskMap.get(currentNode.getLong("id"));
                //过滤掉关联配合任务
                tasks = tasks == null ? null : tasks.stream().filter(tk -> !tk.getBoolean("iscotask")).collect(Collectors.toList());
                tempMap.put("currenthandler",tasks==null?"-":getCurrentHandlerStr(tasks));
                tempMap.put("assessprocess",tasks==null?"0/0":getNodeHandlerNumber(tasks));
            }else {

                // An object whose process or current node was not found gets fixed placeholder
                // values, the same as the empty-task case.
                tempMap.put("currentnode","-");
                tempMap.put("duration","0d");
                tempMap.put("currenthandler","-");
                tempMap.put("assessprocess","0/0");
            }
            ret.put(objIdProc.getKey(),tempMap);
        }
        return ret;

    }

    /**
     * Builds "processed/total". The total counts tasks in seven statuses, including PROCESSED, and
     * tasks in any other status count in neither number. For example, five tasks in those statuses
     * with two PROCESSED give "2/5".
     */
    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        return tasks.stream().filter(x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString("taskstatus"))).count()
                + "/"
                + tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                    || status == FlowRuTaskStatusEnum.WAITING
                    || status == FlowRuTaskStatusEnum.PROCESSING
                    || status == FlowRuTaskStatusEnum.BE_WAITTING
                    || status == FlowRuTaskStatusEnum.RETURNED
                    || status == FlowRuTaskStatusEnum.PROCESSED
                    || status == FlowRuTaskStatusEnum.PENDING;
        }).count();
    }

    /**
     * Lists the handlers of tasks that are still open (the same statuses as the progress total,
     * minus PROCESSED), grouped by role id. The format is role type name, a full-width colon, then
     * each handler name with its number in full-width parentheses, separated by full-width commas,
     * and groups joined by full-width semicolons, for example "R：N1（001），N2；". Group order follows
     * HashMap iteration, so it is not fixed.
     */
    private String getCurrentHandlerStr(List<DynamicObject> tasks) {
        StringBuilder sb = new StringBuilder();
        Map<Long, List<DynamicObject>> taskMap = tasks.stream().filter(
                task -> {
                    FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                    return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                            || status == FlowRuTaskStatusEnum.WAITING
                            || status == FlowRuTaskStatusEnum.PROCESSING
                            || status == FlowRuTaskStatusEnum.BE_WAITTING
                            || status == FlowRuTaskStatusEnum.RETURNED
                            || status == FlowRuTaskStatusEnum.PENDING;
                }
        ).collect(Collectors.groupingBy(tas -> tas.getLong("flowrurole.id")));

        for (Map.Entry<Long,List<DynamicObject>> entry:taskMap.entrySet()) {

            if (CollectionUtils.isNotEmpty(entry.getValue())) {

                //格式：角色名称：姓名（工号），姓名（工号）；
                sb.append(entry.getValue().get(0).getString("flowrurole.roletype.name")).append('：');

                for (DynamicObject taskDetail : entry.getValue()) {
                    sb.append(taskDetail.getString("handler.name"));
                    String handlerNumber = taskDetail.getString("handler.number");
                    // A handler without a number is written by name alone, still followed by a
                    // comma.
                    if (!HRStringUtils.isBlank(handlerNumber)) {
                        sb.append('（').append(handlerNumber).append('）').append('，');
                    } else {
                        sb.append('，');
                    }
                }

                // Removes only the trailing comma of the group just written, so the semicolon
                // follows the last handler directly.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '，') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append('；');
            }
        }
        
        // With no open tasks the result is an empty string, not "-", so the caller shows nothing
        // for that node.
        if (sb.length() < 1){
            return "";
        }
        //去除最后一个分号
        return sb.charAt(sb.length()-1)=='；'?sb.deleteCharAt(sb.length() - 1).toString():sb.toString();

    }

    /**
     * For each object it reads the first row of evalflowentry and returns that row's flow
     * updatestatustime as the evaluation end time. An object with no rows makes get(0) throw, so
     * every object passed in needs at least one flow row.
     */
    public Map<Long,Date> queryEvaluatedFlowRuEndTimeByObjIds(List<Long> actObjIds){

        QFilter objFilter = new QFilter("id","in",actObjIds);
        DynamicObject[] evaluationObjects = new ActivityEvaluationObjectEntityService().query("id, evalflowentry.evalflowru",new QFilter[]{objFilter});
        return Arrays.stream(evaluationObjects).collect(Collectors.toMap(x->x.getLong("id"),y-> y.getDynamicObjectCollection("evalflowentry").get(0).getDynamicObject("evalflowru").getDate("updatestatustime")));
    }


    /**
     * 根据录入结果生成考核对象
     *
     * @param view    表单视图
     * @param joinInAssess 参与人员数据
     * @param activity 活动
     */
    public void addEvaluationObjectsWithInput(IFormView view, DynamicObjectCollection joinInAssess,
                                              DynamicObject activity) {

        // Objects are collected first and saved in one batch after the loop.
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);

        IPageCache pageCache = view.getPageCache();
        FormShowParameter parameter = view.getFormShowParameter();
        // The node index comes from the form's custom parameters; when it is absent, the last-node
        // test below treats it as 2.
        Integer nodeIndex = (Integer) parameter.getCustomParam("nodeindex");

        // The form id must be in the page cache under assessFormId, or parseLong fails. The map
        // turns the entered level key into the value stored on the object.
        Map<String, String> pkAndSeq = new AssessFormDomainService().requireLevelMap(Long.parseLong(pageCache.get("assessFormId")));
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activity);

        for (DynamicObject join : joinInAssess) {
            DynamicObject activityEvaluationObject = generateEmptyDynamicObject();
            // The participant's fields are copied first, so the explicit sets below override any
            // copied values with the same name.
            HRDynamicObjectUtils.copy(join, activityEvaluationObject);
            activityEvaluationObject.set("assgroup", join.get("group"));
            activityEvaluationObject.set("affiliateadminorg", join.get("perffile.affiliateadminorg"));

            // 业绩档案起始日期
            Date perfStart = join.getDate("perffile.startdate");
            Date perfEnd = join.getDate("perffile.enddate");
            // The effective period is the overlap of the performance file and the assessment
            // period: the later start and the earlier end. For example, a file running from month
            // 3 to month 12 against a period of month 1 to month 6 gives month 3 to month 6. If
            // either file date is null, no dates are set.
            if (perfStart != null && perfEnd != null) {
                // 生效日期=业绩档案起始日期>考核期间起始日期，取业绩档案起始日期；业绩档案起始日期<考核期间起始日期，取考核期间起始日期;
                activityEvaluationObject.set("startdate", perfStart.compareTo(activity.getDate("periodstartdate")) < 0
                        ? activity.getDate("periodstartdate") : perfStart);
                activityEvaluationObject.set("enddate", perfEnd.compareTo(activity.getDate("periodenddate")) > 0
                        ? activity.getDate("periodenddate") : perfEnd);
            }
            activityEvaluationObject.set("activity", activity.getLong("id"));
            activityEvaluationObject.set("assessperiod", activity.get("period"));
            // The assessment year is only set when the activity has a year, and is taken as the
            // year part of that date.
            if (!HRObjectUtils.isEmpty(activity.get("year"))) {
                activityEvaluationObject.set("assessyear", HRDateTimeUtils.getYear((Date) activity.get("year")));
            }
            activityEvaluationObject.set("ressyncstatus", "10");
            // This status is overwritten below, so the saved status is HAVE_IN_HAND or COMPLETED.
            activityEvaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            activityEvaluationObject.set("createtime", new Date());
            activityEvaluationObject.set("modifytime", new Date());
            activityEvaluationObject.set("modifytime", RequestContext.get().getCurrUserId());
            activityEvaluationObject.set("creator", RequestContext.get().getCurrUserId());

            activityEvaluationObject.set("perforg", join.get("perffile.pmdorg"));
            activityEvaluationObject.set("empposrel", join.get("perffile.empposrel"));

            // The one entered score and level are written to every score tier. Each tier's source
            // field points to the tier below, so the chain reads SATC to SOAT, SOAC to SOP, SOP to
            // FSOP. The level is an empty string when there is no key or no map, and null when the
            // key is not in the map.
            BigDecimal score = join.getBigDecimal("scorefield");
            String levelPk = join.getString("levelfield");
            String level = null == pkAndSeq || StringUtils.isEmpty(levelPk)
                    ? "" : pkAndSeq.get(levelPk);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCS.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAT.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
            activityEvaluationObject.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());

            activityEvaluationObject.set(AssessScoreAbbrEnum.SOAC.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOAC.getCode(), level);
            activityEvaluationObject.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            activityEvaluationObject.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());

            activityEvaluationObject.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            activityEvaluationObject.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
            activityEvaluationObject.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());

            // The final score system and level come from the activity's form settings, not from
            // the entered row.
            activityEvaluationObject.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
            activityEvaluationObject.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));
            //当前节点是否为时间计划中的最后节点
            DynamicObjectCollection timeplanEntry = activity.getDynamicObjectCollection("timeplanentry");
            // The node counts as last when the time plan has exactly as many rows as the node
            // index (2 by default). For example, two plan rows with no index parameter means the
            // object is finished at once.
            boolean isLastNode = timeplanEntry.size() == (null == nodeIndex ? 2 : nodeIndex);
            UserServiceHelper.getCurrentUserId();

            activityEvaluationObject.set("evalfinishtype", EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            activityEvaluationObject.set("perffilev", join.get("perffile.sourcevid"));
            // A last-node object gets no node status; otherwise it is marked EVALUATED while it
            // waits at the evaluation node.
            activityEvaluationObject.set("nodestatus", isLastNode?null:AssessNodeStatusEnum.EVALUATED.getStatus());
            activityEvaluationObject.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            // Objects that are not finished are placed at the evaluation process node with index 2
            // and marked as current-period records.
            activityEvaluationObject.set("assessnode", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            activityEvaluationObject.set("nodeindex", 2);
            activityEvaluationObject.set("iscurperiod", Boolean.TRUE);
            // A finished object leaves the flow: node and index are cleared, and the status and
            // completion time are set.
            if (isLastNode) {
                activityEvaluationObject.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                activityEvaluationObject.set("assessnode", null);
                activityEvaluationObject.set("nodeindex", null);
                activityEvaluationObject.set("completetime", new Date());
            }
            dynamicObjects.add(activityEvaluationObject);

        }

        // Only entries that come back from the save as DynamicObject get status records, so they
        // carry the saved state and ids.
        Object[] dyArray = saveEvaluationObject(dynamicObjects.toArray(new DynamicObject[0]));


        if (null != dyArray && dyArray.length > 0) {
            // The user id is read once and shared by every record in this batch.
            final long userId = RequestContext.get().getCurrUserId();

            DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();

            for (Object obj : dyArray) {
                if (obj instanceof DynamicObject) {
                    DynamicObject dy = (DynamicObject) obj;
                    // Each record is built from the saved object's own node index, so finished and
                    // in-progress objects get records for different nodes.
                    DynamicObject recodeDy = EvalObjUtils.addActivityRecord(dy.getInt("nodeindex"), dy, new Date(), userId);
                    recodeDyColl.add(recodeDy);
                }
            }

            // All records are saved together after the loop.
            EvalObjUtils.saveRecordEntityColl(recodeDyColl);
        }

    }


    /**
     * Loads the complete object with its entries by primary key.
     */
    public DynamicObject queryEvaluatedObj(Long id){
        return new ActivityEvaluationObjectEntityService().loadSingle(id);
    }

    /**
     * Sums the indicator weight field per object by passing the field name to getSumScoreMap.
     */
    public Map<Long,BigDecimal> getSumWeightScoreMap(DynamicObject[] evalObjs){

        return getSumScoreMap(evalObjs,"weight");
    }

    /**
     * Per object id, sums the target field over all indicator rows of its regular-indicator areas,
     * looking instances up in areaInstanceMap. An empty map returns an empty result without
     * reading any object.
     */
    public Map<Long,BigDecimal> getNormalAreaSumMap(DynamicObject[] evalObjs,Map<Long,DynamicObject> areaInstanceMap,String target){
        Map<Long, BigDecimal> sumScoreMap = new HashMap<>(16);
        if (ObjectUtils.isEmpty(areaInstanceMap)){
            return sumScoreMap;
        }
        for (DynamicObject evalObj : evalObjs) {

            DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
            // 获取对象中常规指标区域
            Set<Long> areaInstIds = areaEntity.stream().filter(area -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(area.getLong("areareg.id"))).map(area ->area.getLong("areains")).collect(Collectors.toSet());
            // 常规指标区域实例
            List<DynamicObject> areaInstList = new ArrayList<>();
            areaInstIds.forEach(areaInstId -> areaInstList.add(areaInstanceMap.get(areaInstId)));

            List<DynamicObject> allNormIndicator =
                    areaInstList.stream().flatMap(areaInst -> areaInst.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toList());
            // Null rows are skipped, and the zero seed makes an object with no regular areas map
            // to 0.
            BigDecimal reduce = allNormIndicator.stream().filter(Objects::nonNull).map(indicator -> indicator.getBigDecimal(target))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            sumScoreMap.put(evalObj.getLong("id"), reduce);

        }

        return sumScoreMap;

    }

    // 这里只校验评估对象的 常规指标区域 它下面的子项权重之和是否超过100
    public StringBuilder validateAreaIndWeightLeq(Map<Long,DynamicObject> areaInstanceMap,DynamicObject evalObj){

        // Returns the custom names of regular-indicator areas whose indicator weights add up to
        // more than 100, joined with "、"; an empty builder means every area passes. For example,
        // 60 + 50 = 110 is listed, while exactly 100 passes.
        DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
        StringBuilder failArea = new StringBuilder();
        for (DynamicObject areaInfo : areaEntity) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))){
                // Each regular area's instance must be present in areaInstanceMap under the id
                // stored in the area entry.
                DynamicObject areaIns = areaInstanceMap.get(areaInfo.getLong("areains"));
                // 获取该常规指标区域下的所有指标权重之和
                BigDecimal count =
                        areaIns.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                                .map(indicator -> indicator.getBigDecimal("weight"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                if (count.compareTo(new BigDecimal(100)) > 0){
                    failArea.append(failArea.length() == 0 ? "":"、").
                            append(areaIns.getString("areaconf.areacustname"));
                }
            }
        }
        return failArea;
    }
    // 这里只校验评估对象的 常规指标区域 它下面的子项权重之和是否等于100（区域权重为0时不校验）
    public StringBuilder validateAreaIndWeightEq(Map<Long,DynamicObject> areaInstanceMap,DynamicObject evalObj){

        // Same scan as the check above, but the weights must add up to exactly 100, unless the
        // area's own weight is zero. For example, a sum of 90 with area weight 20 is listed, while
        // 90 with area weight 0 passes.
        DynamicObjectCollection areaEntity = evalObj.getDynamicObjectCollection("areaentry");
        StringBuilder failArea = new StringBuilder();
        for (DynamicObject areaInfo : areaEntity) {
            if (AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo.getLong("areareg.id"))){
                DynamicObject areaIns = areaInstanceMap.get(areaInfo.getLong("areains"));
                // 获取该常规指标区域下的所有指标权重之和
                BigDecimal areaWeight = areaIns.getBigDecimal("areaweight");
                BigDecimal count =
                        areaIns.getDynamicObjectCollection("entryentity").stream().filter(Objects::nonNull)
                                .map(indicator -> indicator.getBigDecimal("weight"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                // The comparison uses compareTo, so a sum of 100.00 counts as equal to 100 even
                // though its scale is different.
                if (count.compareTo(new BigDecimal(100)) != 0 && areaWeight.compareTo(new BigDecimal(0)) != 0){
                    failArea.append(failArea.length() == 0 ? "":"、").
                            append(areaIns.getString("areaconf.areacustname"));
                }
            }
        }
        return failArea;
    }


}
