/*
 * Domain operations on evaluation objects for an assessment activity. These include adding objects
 * and marking the activity as executing, writing workflow instance ids back, and looking up person
 * names. Other operations rebuild imported-score indicator rows, reset flow node fields on area
 * indicators, and move completed objects when the activity's workflow node list grows or shrinks.
 * Each method creates its own entity or application service instances and keeps no state between
 * calls. Most methods load rows with a QFilter, change fields on the loaded DynamicObjects in
 * memory, and save them in one batch.
 */
package kd.opmc.epa.business.domain.activitymanage.service;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjImportScoreIndEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;

public class ActivityEvaluationObjectDomainService {

    /**
     * 添加考核对象：生成区域实例、设置考核对象ID并保存，随后将考核活动状态改为执行中
     *
     * @param assessObjectDynObjArr 考核对象动态对象数组
     * @param activityDynObj      考核活动动态对象
     * @return 保存后的考核对象数组
     */
    public DynamicObject[] addEvaluationObjectsNoTX(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, AbstractTask task) {

        // The activity's workflow entries are reduced to a default workflow map before any area
        // instance is built, because that map is passed into area instance creation.
        DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
        Map<String, Long> defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);

        long assessFormId = activityDynObj.getLong("assessform.id");
        // An activity with no assessment form (id 0) skips the load, so area instance creation
        // receives a null form and must cope with it.
        DynamicObject assessFormDynObj = assessFormId == 0
                ? null
                : new AssessFormEntityService().loadSingle(assessFormId);

        // This list starts empty and is filled by the area instance step; only the objects added
        // there are given ids and saved.
        List<DynamicObject> needSaveEvaluationObjectList = new ArrayList<>(16);
        //传递区域实例并设置区域实例ID
        saveAreaInstanceAndSetAreaInstanceId(assessObjectDynObjArr,activityDynObj, defaultWorkFlow, needSaveEvaluationObjectList, assessFormDynObj);
        //设置考核对象ID后保存需要保存的考核对象
        setEvaluationObjectId(needSaveEvaluationObjectList);
        // The three steps run in a fixed order: area instances first, then object ids, then the
        // save. The cast assumes the save result is a DynamicObject array.
        DynamicObject[] evaluationObjectArr = (DynamicObject[]) saveEvaluationObject(needSaveEvaluationObjectList.toArray(new DynamicObject[0]));
        //修改考核活动状态为执行中
        activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
        // The activity is marked EXECUTING and saved only after the evaluation objects are saved,
        // so an exception in the earlier steps leaves the activity status unchanged.
        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        assessActivityDomainService.saveActivity(new DynamicObject[]{activityDynObj});
        return evaluationObjectArr;
    }
    /**
     * 查询评估对象
     * @param pkId
     * @return
     */
    public DynamicObject queryActevalObj(Object pkId) {
        // Loads one evaluation object by primary key through the entity service.
        return new ActivityEvaluationObjectEntityService().queryOne(pkId);
    }
    /**
     * 批量查询评估对象
     * @param pkIds
     * @return
     */
    public DynamicObject[] queryActevalObjs(Object[] pkIds) {
        // Batch variant of the single lookup, loading all given keys in one call.
        return new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(pkIds);
    }

    /***
     * 批量更新评估考核对象工作流
     * @param request
     * @return
     */
    public boolean batchUpdateEvaluationObject(ReWriteEvalObjRequest request) {
        Map<Long, Long> map = null;
        // When every task failed, the method returns false before querying anything. This also
        // happens when both counts are 0.
        if (request.getTotalCount() == request.getFailureCount()) {
            return false;
        }
        // Both the key and the value come from getEvalObjId. If two entries carry the same id, the
        // merge function keeps the later one.
        map = request.getReWriteEvalObjInfoList().stream().collect(Collectors.toMap(ReWriteEvalObjInfo1 -> ReWriteEvalObjInfo1.getEvalObjId(), ReWriteEvalObjInfo1 -> ReWriteEvalObjInfo1.getEvalObjId(), (key1, key2) -> key2));

        // Only the two flow instance fields are selected, so only those fields are changed and
        // saved below.
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().query("evalflowins,formulateflowins", new QFilter[]{new QFilter("id", "in", map.keySet())});

        String workFlowType = request.getTaskType();
        Long ruProcId = null;
        for (DynamicObject activityEvaluationObject : dynamicObjects) {
            ruProcId = map.get(activityEvaluationObject.getLong("id"));
            // Task type "2" writes evalflowins and "1" writes formulateflowins. With any other
            // type, the rows are still saved but no field changes.
            if ("2".equals(workFlowType)) {
                activityEvaluationObject.set("evalflowins", ruProcId);
            }
            if ("1".equals(workFlowType)) {
                activityEvaluationObject.set("formulateflowins", ruProcId);
            }
        }

        Object[] result = new ActivityEvaluationObjectEntityService().save(dynamicObjects);
        // Reports success whenever the save returns at least one element.
        return result.length > 0 ? true : false;
    }
    /**
     * 根据评估对象批量查询人员姓名和工号
     *
     * @param ids 评估对象id 组
     * @return Map 集合
     */
    public Map<Long, String> getPersonNameAndNumberByIds(List<Long> ids) {
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().queryPersonByObjIds(ids);
        // Collectors.toMap throws IllegalStateException if the query returns the same id twice.
        // The value joins name and number with one space, for example "Li 1001". A null name
        // becomes the text "null" through string concatenation.
        return Arrays.asList(dynamicObjects).stream()
                .collect(Collectors.toMap(dyc -> dyc.getLong("id"),
                        dyc -> dyc.getString("person.name") + " " + dyc.getString("person.number")));
    }

    /**
     * Uses the same person query as the method above, but returns a separate map with "name" and
     * "number" keys for each object. If an id repeats, the later row overwrites the earlier one
     * instead of throwing.
     */
    public Map<Long, Map<String, String>> getPersonMapByIds(List<Long> ids) {
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectEntityService().queryPersonByObjIds(ids);
        Map<Long, Map<String, String>> resultMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, String> personMap = new HashMap<>(16);
            personMap.put("name", dynamicObject.getString("person.name"));
            personMap.put("number", dynamicObject.getString("person.number"));
            resultMap.put(dynamicObject.getLong("id"), personMap);
        }
        return resultMap;
    }

    /**
     * 删除评估对象区域分录对应的区域指标
     *
     * @param evalObjArr 评估对象
     */
    public void deleteAreaIndicator(DynamicObject[] evalObjArr) {

        // Flattens the area entries of every passed object into one list, so a single call removes
        // indicators for all objects. An empty array passes an empty list.
        List<DynamicObject> areaEntry = Arrays.stream(evalObjArr)
                .flatMap(evalObj -> evalObj.getDynamicObjectCollection("areaentry").stream())
                .collect(Collectors.toList());

        new ActEvalObjDetailApplicationService().deleteAreaIndicator(areaEntry);

    }

    public DynamicObject getObjGenareaIns(Long id) {
        // Loads a general area instance by id.
        return new ObjGenAreaInsEntityService().loadSingle(id);
    }

    public DynamicObject getObjAddSubareaIns(Long id) {
        // Loads a plus/minus area instance by id.
        return new ObjAddSubAreaInsEntityService().loadSingle(id);
    }

    public DynamicObject getObjAttachareaIns(Long id) {
        // Loads an attachment area instance by id.
        return new ObjAttachAreaInsEntityService().loadSingle(id);
    }

    /**
     * 将通用指标领域中评估方式为系统录入的指标存入导入评分指标，并替换评估对象原有的导入评分指标
     *
     * @param evalObjs 评估对象
     */
    public void saveImportScoreInd(DynamicObject[] evalObjs) {
        // The current user and one Date are captured once, so every generated row shares the same
        // creator, modifier and timestamps.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        //区域指标实体
        List<DynamicObject> indicatorDyList = new ArrayList<>(10);
        // These four maps are filled by prepareIndData before the loop. Only normalConfsMap (area
        // config by id) and indicatorMap (indicators by area instance id) are read afterwards.
        Map<Long, DynamicObject> normalConfsMap = new HashMap<>(16);
        Map<Long, DynamicObject> pMConfsMap = new HashMap<>(16);
        Map<Long, DynamicObject> pluMinusConfMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> indicatorMap = new HashMap<>(16);

        //区域配置信息
        prepareIndData(evalObjs, normalConfsMap, pMConfsMap, pluMinusConfMap, indicatorMap);

        //获取上报指标实体
        for (DynamicObject evalObj : evalObjs) {
            // Objects without area entries produce no rows, but they are still in the delete
            // filter at the end, so their old rows are removed.
            DynamicObjectCollection areaEntry = evalObj.getDynamicObjectCollection("areaentry");
            if (ObjectUtils.isEmpty(areaEntry)) {
                continue;
            }
            //过滤出通用指标领域
            List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id"))).collect(Collectors.toList());

            if (ObjectUtils.isEmpty(areaList)) {
                continue;
            }
            // Config ids missing from normalConfsMap are skipped, so confNameMap only holds
            // configs that prepareIndData loaded.
            List<Long> normalConfIds = areaList.stream().map(ins -> ins.getLong("areaconf")).collect(Collectors.toList());
            List<DynamicObject> normalConfList = new ArrayList<>(10);
            for (Long confId : normalConfIds) {
                if (null != normalConfsMap.get(confId)) {
                    normalConfList.add(normalConfsMap.get(confId));
                }
            }
            DynamicObject[] normalConfs = normalConfList.toArray(new DynamicObject[0]);
            //领域配置ID与领域配置名称map
            Map<Long, ILocaleString> confNameMap = Arrays.stream(normalConfs).collect(Collectors.toMap(conf -> conf.getLong("id"), conf -> conf.getLocaleString("areacustname")));
            for (DynamicObject areaInfo : areaList) {
                long areaConfId = areaInfo.getLong("areaconf");
                long areaInstId = areaInfo.getLong("areains");
                // Indicators are looked up by area instance id. An instance with no list, or with
                // an empty list, is skipped.
                List<DynamicObject> indicatorList = indicatorMap.get(areaInstId);
                DynamicObject[] indicatorDys = new DynamicObject[0];
                if (!CollectionUtils.isEmpty(indicatorList)) {
                    indicatorDys = indicatorList.toArray(new DynamicObject[0]);
                }
                if (ObjectUtils.isEmpty(indicatorDys)) {
                    continue;
                }

                for (DynamicObject indicatorDy : indicatorDys) {
                    // Only indicators whose evalmode equals the SYS_INPUT code become import score
                    // rows. Other modes add nothing.
                    if (HRStringUtils.equals(EvalModeEnum.SYS_INPUT.getCode(), indicatorDy.getString("evalmode"))) {
                        DynamicObject importScoreInd = new ObjImportScoreIndEntityService().generateEmptyDynamicObject();
                        importScoreInd.set("createtime", date);
                        importScoreInd.set("modifytime", date);
                        importScoreInd.set("modifier", currUserId);
                        importScoreInd.set("creator", currUserId);
                        // Person, activity, period, org and performance file number are copied
                        // from the evaluation object. The indicator supplies iecs, id and name.
                        importScoreInd.set("person", evalObj.getLong("person.id"));
                        importScoreInd.set("activity", evalObj.getLong("activity.id"));
                        importScoreInd.set("assessyear", evalObj.getInt("assessyear"));
                        importScoreInd.set("assessperiod", evalObj.getString("assessperiod"));
                        importScoreInd.set("perforg", evalObj.getLong("perforg.id"));
                        importScoreInd.set("actevalobj", evalObj.getLong("id"));
                        importScoreInd.set("iecs", indicatorDy.getLong("iecs"));
                        importScoreInd.set("affiliateadminorg", evalObj.get("affiliateadminorg"));
                        importScoreInd.set("area", areaInstId);
                        importScoreInd.set("area", areaInstId);
                        importScoreInd.set("indicator", indicatorDy.getLong("id"));
                        // The area name comes from the area's config id. If that config was not
                        // loaded, the lookup yields null.
                        if (!ObjectUtils.isEmpty(confNameMap)) {
                            importScoreInd.set("areaname", confNameMap.get(areaConfId));
                        }
                        importScoreInd.set("indicatorname", indicatorDy.getString("indctrname"));
                        importScoreInd.set("perffilenumber", evalObj.getString("perffile.number"));
                        indicatorDyList.add(importScoreInd);
                    }

                }

            }


        }
        // The delete covers every passed object id, not only objects that produced rows. The old
        // rows are therefore replaced by exactly the rows built above, which may be none.
        QFilter qFilter = new QFilter("actevalobj", "in", Arrays.stream(evalObjs).map(evalObj -> evalObj.getLong("id")).toArray());
        new ObjImportScoreIndEntityService().deleteByFilter(new QFilter[]{qFilter});
        // The delete runs before the save, so rows from an earlier run never sit alongside the new
        // ones for the same object.
        new ObjImportScoreIndEntityService().save(indicatorDyList.toArray(new DynamicObject[0]));

    }


    /**
     * 根据评估对象id批量查询评估对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjectIdList) {
        // Returns a map from evaluation object id to a row holding only the listed fields.
        Map<Long, DynamicObject> evalMap = Maps.newHashMapWithExpectedSize(16);
        QFilter idFilter = new QFilter("id", QCP.in, evalObjectIdList);
        // The query orders by modifytime descending, but rows go into a hash map keyed by id, so
        // that order is not kept in the result.
        DynamicObject[] dyArr = new ActivityEvaluationObjectEntityService().queryOriginalArray(
                "id"
                        + " , activity.id"
                        + " , evalflowins"
                        + " , evalfinishtype"
                        + " ,assessnode.id"
                        + ",nodestatus "
                , new QFilter[]{idFilter}, "modifytime desc");
        for (DynamicObject dy : dyArr) {
            evalMap.put(dy.getLong("id"), dy);
        }
        return evalMap;
    }

    public DynamicObject[] queryActEvalObjPerffile(List<Long> evalObjIds) {
        // Selects only the performance file's bill number and name for the given object ids.
        return new ActivityEvaluationObjectEntityService().query(
                "perffile.billno, perffile.name",
                new QFilter[]{new QFilter("id", QCP.in, evalObjIds)}
        );
    }

    /**
     *
     * 联动更新节点指标后，更新节点指标的流程节点为初始状态
     * @param evalObjArr 评估对象
     * */
    public void updateNodeIndiToUnify(DynamicObject[] evalObjArr){

        // Collects area entries from all passed objects so the indicators of every object are
        // reset in one pass.
        List<DynamicObject> areaEntry = Arrays.stream(evalObjArr)
                .flatMap(evalObj -> evalObj.getDynamicObjectCollection("areaentry").stream())
                .collect(Collectors.toList());
        //过滤掉自定义领域
        List<DynamicObject> areaList = areaEntry.stream().filter(areaInfo1 -> !AreaRegEnum.CUSTOM_AREA.getAreaPkId().equals(areaInfo1.getLong("areareg.id")))
                .collect(Collectors.toList());

        // Returns early when only custom areas exist, because custom areas are never reset.
        if (ObjectUtils.isEmpty(areaList)) {return;}

        List<Long> normalAreaInstList = new ArrayList<>(10);
        List<Long> addSubAreaInstList = new ArrayList<>(10);
        List<Long> attachAreaInstList = new ArrayList<>(10);
        for (DynamicObject areaInfo : areaList) {
            Long areaRegId = areaInfo.getLong("areareg.id");
            Long areaInstId = areaInfo.getLong("areains");

            // Each area instance id goes into the list for its area type. Area types other than
            // these three are dropped.
            AreaRegEnum areaRegEnum = AreaRegEnum.get(areaRegId);

            if (areaRegEnum == AreaRegEnum.NORM_INDCTR_AREA) {
                normalAreaInstList.add(areaInstId);
            } else if(areaRegEnum == AreaRegEnum.PLUS_MINUS_AREA){
                addSubAreaInstList.add(areaInstId);
            } else if (areaRegEnum == AreaRegEnum.ATTACH_AREA) {
                attachAreaInstList.add(areaInstId);
            }
        }
        // Each query loads only the three flow fields, restricted to indicators whose flowrunode
        // is set and non-zero.
        DynamicObject[] genAreaInds = new ObjGenAreaIndicatorEntityService().query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(normalAreaInstList));
        DynamicObject[] addSubAreaInds = new ObjAddSubAreaIndicatorEntityService().query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(addSubAreaInstList));
        DynamicObject[] attachAreaInds = new ObjAttachAreaIndicatorEntityService().query("flowrunode,flowrutask,addnodeindex", getNodeIndFilter(attachAreaInstList));

        PerfParamConfigApplicationService perfParamConfAppService = new PerfParamConfigApplicationService();
        // When the customer parameter RESET_WORKFLOW_NOTREPREINS is "1", the fields are not reset.
        // The indicators found are still passed to update, with their values unchanged.
        String resetParam = perfParamConfAppService.getPerfCustomerParamConfig("RESET_WORKFLOW_NOTREPREINS");
        if(!"1".equals(resetParam)) {
            setUnifyValue(genAreaInds);
            setUnifyValue(addSubAreaInds);
            setUnifyValue(attachAreaInds);
        }

        // An update runs only when its query found rows, so an area type with no matching
        // indicators causes no write.
        if(genAreaInds != null && genAreaInds.length >0) {
            new ObjGenAreaIndicatorEntityService().update(genAreaInds);
        }

        if(addSubAreaInds != null && addSubAreaInds.length >0) {
            new ObjAddSubAreaIndicatorEntityService().update(addSubAreaInds);
        }

        if(attachAreaInds != null && attachAreaInds.length >0) {
            new ObjAttachAreaIndicatorEntityService().update(attachAreaInds);
        }
    }

    private QFilter[] getNodeIndFilter(List<Long>  areaInstList) {
        // Matches indicators whose flowrunode is neither 0 nor null, within the given area
        // instance ids.
        QFilter qFilter = new QFilter("flowrunode", QCP.not_equals,0l)
                .and("flowrunode", QCP.is_notnull, null);

        return new QFilter[]{qFilter.and("instanceid", QCP.in, areaInstList)};
    }

    /**
     * Clears the flow node, flow task and added node index on each indicator in memory. The caller
     * writes the changes. A null array is ignored.
     */
    private void setUnifyValue(DynamicObject[] areaInds) {
        if(areaInds == null) {
            return;
        }

        for(DynamicObject areaInd : areaInds) {
            areaInd.set("flowrunode", 0L);
            areaInd.set("flowrutask", 0L);
            areaInd.set("addnodeindex", 0);
        }
    }



    /**
     *
     * 已完成的评估对象如果更新当前节点重新提交，需要回退到提交的这个节点
     * @param activityId 评估活动id
     *
     *
     */
    public void backCompletedEvalObjStatus(Long activityId )
    {

        //1.查询出活动对应的评估流程最新状态
        //2.查询出最新计绩工作流 点
        //3.对比两边流程点，如果修改后的流程点与修改前的流程点不一致
        //4.修改已完成的人员对象，按以下顺序处理：
        //	a.如果修改后的流程点比修改前的流程点多，将已完成的人员修改成评估中，节点修改为最后一个节点
        //	b.如果修改后的流程点比修改前的少，将最后一个节点为修改后流程点最后一个节点的人员状态改成已完成



        DynamicObject activityObj   = new AssessActivityApplicationService().queryOne(activityId);
        // The activity's time plan entries are the old node list, and the performance workflow
        // entries are the new one. The two are compared only by size.
        DynamicObject perfWorkFlowDy = new AssessActivityApplicationService().queryPerfWorkFlow(activityId);
        DynamicObjectCollection perfWorkflowEntryEntity = perfWorkFlowDy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection oldNodes  =  activityObj.getDynamicObjectCollection("timeplanentry");

        // If either list is empty, nothing changes.
        if (!CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) || !CollectionUtils.isNotEmpty(oldNodes)){
            return;
        }

        // New nodes are only the entries marked isshow, sorted by seq, so hidden entries do not
        // count toward the size comparison.
        List<DynamicObject> newNodes   =   perfWorkflowEntryEntity.stream()
                .filter(obj -> obj.getBoolean("isshow"))
                .sorted(Comparator.comparing(obj->obj.getInt("seq")))
                .collect(Collectors.toList());


        //最大seq对应的节点
        DynamicObject oldMaxSeqNode = oldNodes.stream().max(Comparator.comparing(obj->obj.getInt("seq"))).orElseGet(()->(DynamicObject) oldNodes.get(oldNodes.size()-1)) ;

        //4、	如果修改后的流程点比修改前的流程点多，将已完成的评估对象修改成评估中，节点修改为最后一个节点
        if(newNodes.size() >  oldNodes.size())
        {
            // The reopened objects point at the "activity" sub-object of the old entry with the
            // largest seq. For example, with 3 old nodes and 4 visible new ones, completed objects
            // go back to that entry with nodeindex 3.
            long oldMaxNodeId = oldMaxSeqNode.getDynamicObject("activity").getLong("id");

            // Selects objects of this activity whose assessstaus is COMPLETED.
            QFilter assessstatusFilter=new QFilter("assessstaus","=", AssessStausEnum.COMPLETED.getStatus());//已完成状态
            QFilter activityFilter=new QFilter("activity","=", activityId);

            DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id,assessstaus,assessnode,nodeindex,nodestatus,completetime",new QFilter[]{assessstatusFilter,activityFilter});
            for (DynamicObject evalObj :evalObjs)
            {
                // Each object becomes HAVE_IN_HAND with node status "30", and its completion time
                // is cleared.
                evalObj.set("assessstaus",AssessStausEnum.HAVE_IN_HAND.getStatus());///进行中状态
                evalObj.set("assessnode",oldMaxNodeId);///节点
                evalObj.set("nodeindex",oldNodes.size());///节点
                evalObj.set("nodestatus","30");///节点状态
                evalObj.set("completetime",null);///完成时间
            }
            new ActivityEvaluationObjectEntityService().save(evalObjs);

        }

        //5、	如果修改后的流程点比修改前的少，
        //将最后一个节点为修改后流程点最后一个节点的人员状态改成已完成
        if(newNodes.size() <  oldNodes.size())
        {
            QFilter assessstatusFilter=new QFilter("nodestatus","=", AssessStausEnum.COMPLETED.getStatus());//节点状态->已完成
            // Uses the node of the last visible new entry (highest seq). The size check above
            // guarantees newNodes is shorter than oldNodes, but it does not guarantee that
            // newNodes is non-empty.
            QFilter assessnodeFilter = new QFilter("assessnode","=",newNodes.get(newNodes.size()-1).getDynamicObject("node").getLong("id"));//当前节点
            QFilter activityFilter=new QFilter("activity","=", activityId);

            // All three filters must match: the node status value, the node taken from the last
            // new entry, and the activity.
            DynamicObject[] evalObjs = new ActivityEvaluationObjectEntityService().query("id,assessstaus,assessnode,nodeindex,nodestatus,completetime",new QFilter[]{assessstatusFilter,assessnodeFilter,activityFilter});
            for (DynamicObject evalObj :evalObjs)
            {
                // Matched objects are set to COMPLETED, and their node, index, node status and
                // completion time are cleared.
                evalObj.set("assessstaus",AssessStausEnum.COMPLETED.getStatus());//已完成状态
                evalObj.set("assessnode",0);///节点清空
                evalObj.set("nodeindex",0);///节点清空
                evalObj.set("nodestatus","");///节点状态清空
                evalObj.set("completetime",null);///完成时间清空
            }
            new ActivityEvaluationObjectEntityService().save(evalObjs);
        }


    }


    /**
     * 判断是否要更改评估小数点精度
     */
    private boolean changeNumAccuracy(DynamicObject copyFromAssessFormDy, DynamicObject copyToAssessFormDy) {

        String fromNumAccuracy = copyFromAssessFormDy.getString("numaccuracy");
        String toNumAccuracy = copyToAssessFormDy.getString("numaccuracy");
        return HRStringUtils.isNotEmpty(fromNumAccuracy) && HRStringUtils.isNotEmpty(toNumAccuracy)
                && Integer.parseInt(toNumAccuracy) < Integer.parseInt(fromNumAccuracy);
    }
}
