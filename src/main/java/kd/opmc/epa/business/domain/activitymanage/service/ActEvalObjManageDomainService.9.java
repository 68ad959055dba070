/*
 * Domain service for performance-activity evaluation objects and their coorganizers. It copies a
 * coorganizer and its attachments onto matching coorganizers in the same activity, resets manual
 * rule changes before recalculating summaries, and maps revised level codes to level names through
 * a workflow or assessment form. It also checks which nodes a workflow shows, and runs bulk
 * upgrade jobs that copy score systems or round stored scores to each assessment form's precision.
 * Every method builds its entity services fresh on each call and keeps no state between calls.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpCalcItemEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.common.utils.ListUtils;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;

public class ActEvalObjManageDomainService {

    /**
     * Runs once per source coorganizer. Setting sourceid to the coorganizer's own id marks it as
     * handled, so a later call on it, or on any copy stamped below, returns at the first check.
     */
    public void syncAttach(DynamicObject coorganizerDyV) {
        CoorganizerEntityService COORGANIZER_ENTITY_SERVICE = new CoorganizerEntityService();
        // 如果sourceid不为0，则表示为复制协同人，协同人的附件已经在复制前同步过
        if (coorganizerDyV.getLong("sourceid") != 0L) {
            return;
        }
        // 保存一份协同人
        coorganizerDyV.set("sourceid", coorganizerDyV.getLong("id"));
        COORGANIZER_ENTITY_SERVICE.saveOne(coorganizerDyV);
        // 查询当前协同人的附件信息
        HRBaseServiceHelper attachmentServiceHelper = new HRBaseServiceHelper("bos_attachment");
        // Finds attachments by their bill type and owner id. finterid is compared as a string, so
        // the long id is converted first.
        QFilter filter = new QFilter("fbilltype", "=", "epa_cooporganizer");
        filter.and("finterid", "=", Long.toString(coorganizerDyV.getLong("id")));
        DynamicObject[] attachs = attachmentServiceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        // 复制负责人相同，复制考核业务累加业务对象相同，被复制业务对象和当前业务对象相同的数据
        QFilter coorCopyFilter = new QFilter("authorized.id", "=", coorganizerDyV.getLong("authorized.id"));
        // Matches only coorganizers with the same authorized person and activity whose
        // thisbusiness is one of this coorganizer's other businesses.
        coorCopyFilter.and("thisbusiness", "in", getOtherBusinessList(coorganizerDyV));
        coorCopyFilter.and("activity", "=", coorganizerDyV.getLong("activity"));
        // A sourceid of 0 keeps out coorganizers already stamped by an earlier call, so none is
        // linked twice.
        coorCopyFilter.and("sourceid", "=", 0L);
        DynamicObject[] coorcopy = COORGANIZER_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{coorCopyFilter});
        if (coorcopy == null || coorcopy.length == 0) {
            return;
        }
        // Every match is stamped with this coorganizer's id before the attachment copies are made,
        // so all of them skip the copy step if passed in later.
        for (DynamicObject coorganizer : coorcopy) {
            coorganizer.set("sourceid", coorganizerDyV.getLong("id"));
        }
        COORGANIZER_ENTITY_SERVICE.save(coorcopy);
        // 如果有附件，则复制
        List<Long> coorIdList = Arrays.stream(coorcopy).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> attachments = new ArrayList<>(16);
        // Ids are requested in one block sized attachments × copies. For example, 2 attachments
        // and 3 copies give 6 ids, and index runs from 0 to 5 across the nested loops below.
        long[] ids = new long[0];
        int index = 0;
        // With no attachments, ids stays empty and the inner loop never runs, so an empty array is
        // saved.
        if (attachs.length > 0) {
            ids = ORM.create().genLongIds("bos_attachment", attachs.length * coorIdList.size());
        }
        for (int i = 0; i < coorIdList.size(); i++) {
            for (DynamicObject dynamicObject : attachs) {
                DynamicObject emptyDynamicObject = attachmentServiceHelper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(dynamicObject, emptyDynamicObject);
                // Each copy needs a new primary key, and finterid is repointed so that the
                // attachment belongs to the copied coorganizer.
                emptyDynamicObject.set("id", ids[index++]);
                emptyDynamicObject.set("finterid", coorIdList.get(i));
                emptyDynamicObject.set("fbilltype", "epa_cooporganizer");
                attachments.add(emptyDynamicObject);
            }
        }
        attachmentServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }

    /**
     * 除去以前累加过的，和当前所在业务，剩余的业务即为累加未做的业务
     *
     * @param coorganizerDyV 协同人动态
     */
    private List<String> getOtherBusinessList(DynamicObject coorganizerDyV) {
        String thisBusinessStr = coorganizerDyV.getString("thisbusiness");
        String bussinessStr = coorganizerDyV.getString("business");
        if (bussinessStr == null) {
            return new ArrayList<>(1);
        }
        // business holds a comma-separated list. For "A,,B,C" with thisbusiness "B", the empty
        // entry and "B" are dropped, giving [A, C]. A null business gives an empty list.
        String[] bussinessArr = bussinessStr.split(",");
        List<String> bussinessList = Arrays.stream(bussinessArr).filter(bussiness -> !HRStringUtils.isEmpty(bussiness) && !HRStringUtils.equals(bussiness, thisBusinessStr)).collect(Collectors.toList());
        return bussinessList;
    }

    /**
     * Clears the manual-adjustment flag and both rules on each evaluation object, sets mprsource
     * to 2, and then recalculates with the RESET_RULE task type. The result from the summary
     * calculation is returned unchanged.
     */
    public PerfSumCalResultBo resetDefaultRule(List<Long> objIds) {
        // 调用service层批量修改评估对象
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryMpByObjIds(objIds);
        for (DynamicObject obj : objects) {
            // 重置时，将手工调整标识和规则都修改
            obj.set("ismprmodify", false);
            obj.set("mprsource", 2);
            obj.set("mprule", null);
            obj.set("mprealrule", null);
        }
        // The recalculation is given only ids, so the cleared rules must be saved before it runs.
        new ActivityEvaluationObjectEntityService().save(objects);
        // 调用统一接口算主管评价表和绩效汇总结果
        PerfSumCalDomainService PERF_SUM_CAL_DOMAIN_SERVICE = new PerfSumCalDomainService();
        return PERF_SUM_CAL_DOMAIN_SERVICE.batchCalPerfSumData(objIds, PerfSumTaskTypeEnum.RESET_RULE);
    }

    public DynamicObject[] queryMpResultByObjId(Long objId) {
        return new MpCalcItemEntityService().queryMpResultByObjId(objId);
    }

    public DynamicObject queryMpRuleByPkValue(Object pkValue) {
        return new MpRuleEntityService().loadSingle(pkValue);
    }

    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
    }

    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        DynamicObject[] taskEntryDys = new FlowRuTaskIndEntryService().loadDynamicObjectArray(taskEntryIds);
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id")).collect(Collectors.toList());
        ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        return ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
    }

    public DynamicObject queryFlowById(Long perflowId) {
        return new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perflowId));
    }

    /**
     * Turns a revised level code into a level name. The level set comes from the assessment form
     * when the workflow's mplevelset is "1", and from the workflow itself otherwise.
     */
    public String mplopMapping(long flowId, long assessFormId, String mplop) {
        // 根据流程取修订水平设置
        DynamicObject perfworkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", flowId));
        String mplevelset = perfworkflow.getString("mplevelset");
        Long sumperflevelId;
        // 流程设置为考核表，取考核表绩效水平
        if ("1".equals(mplevelset)) {
            DynamicObject assessForm = new AssessFormEntityService().queryOne(assessFormId);
            sumperflevelId = assessForm.getLong("sumperflevel.id");
        } else {
            // 取流程绩效水平
            sumperflevelId = perfworkflow.getLong("sumperflevel.id");
        }
        // 根据修订水平id+修订后的水平序号（修订水平代码）查询水平
        return this.getMappingResultByMplop(sumperflevelId, mplop);
    }

    /**
     * 根据修订水平id+修订后的水平序号（修订水平代码）查询水平
     */
    public String getMappingResultByMplop(Long sumperflevelId, String mplop) {
        // A null or 0 level id, or a blank code, yields "" without any query.
        if (sumperflevelId == null || sumperflevelId == 0L || StringUtils.isBlank(mplop)) {
            return "";
        }
        PerfLevelEntityService perfLevelEntityService = new PerfLevelEntityService();
        DynamicObject sumperflevel = perfLevelEntityService.queryOne(sumperflevelId);
        DynamicObjectCollection cols = sumperflevel.getDynamicObjectCollection("entryentity");
        // Matches the entry whose seq equals the code as an integer. For mplop "3" this is the
        // entry with seq 3. If no entry matches, the result is "". A code that is not numeric
        // makes parseInt throw.
        return cols.stream()
                .filter(dy -> dy.getInt("seq") == Integer.parseInt(mplop))
                .map(dy -> dy.getString("levelname"))
                .findFirst().orElse("");
    }

    /**
     * 当前流程嵌套汇总和量化指标考核表/末梢(无量化目标制定节点和过程考核节点)
     */
    public boolean isDependentSummary(Long perfworkflowId) {
        // Reads the show flag of the summary, target-setting and process-evaluation nodes from the
        // workflow's entries.
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean haveSum = false;
        boolean haveTarget = false;
        boolean haveEval = false;
        // If a node appears more than once, its last entry decides. A node with no entry counts as
        // not shown.
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if(NodeTabMapEnum.PERF_SUM.getNodeId() == node){
                haveSum = dy.getBoolean("isshow");
            } else if(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() == node){
                haveTarget = dy.getBoolean("isshow");
            } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId() == node){
                haveEval = dy.getBoolean("isshow");
            }
        }
        // True only when the summary node is shown and neither the target-setting node nor the
        // process-evaluation node is shown.
        return haveSum && !haveEval && !haveTarget;
    }

    /**
     * Upgrade job that loads every object returned by queryUpgradeDatas and passes them to
     * ListUtils.excute with a size of 500, so that batchSynFsopAndCfsop works on groups rather
     * than on the whole set.
     */
    public void synFsopAndCfsop(){
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryUpgradeDatas();
        List<DynamicObject> list = Arrays.asList(objects);
        ListUtils.excute(list, 500, this::batchSynFsopAndCfsop);
    }

    /**
     * Resolves each object's assessment form through its activity's execute scheme, using one bulk
     * query per step instead of one query per object.
     */
    private void batchSynFsopAndCfsop(List<DynamicObject> objects){
        List<Long> executeSchemeIds = objects.stream().map(dy -> dy.getLong("activity.executescheme.id")).distinct().collect(Collectors.toList());
        DynamicObject[] executeSchemes = new ExecuteSchemeEntityService().queryListByIds(executeSchemeIds);
        // If the same id is returned twice, the merge function keeps the first entry, so building
        // the map does not throw on duplicates.
        Map<Long, Long> schemeToFormMap = Arrays.stream(executeSchemes).collect(Collectors.toMap(
                dy -> dy.getLong("id"),
                dy -> dy.getLong("assessform.id"),(k1,k2)->k1));
        List<Long> assessFormIds = Arrays.stream(executeSchemes).map(dy -> dy.getLong("assessform.id"))
                .distinct().collect(Collectors.toList());
        DynamicObject[] assessForms = new AssessFormEntityService().queryScoreAndLevel(assessFormIds);
        Map<Long, DynamicObject> formMap = Arrays.stream(assessForms).collect(Collectors.toMap(dy -> dy.getLong("id"),
                Function.identity(), (k1, k2) -> k1));
        // The form's score system is written to both fsopscoresystem and cfsopscoresystem, and its
        // summary level to both floplevel and cfloplevel.
        for (DynamicObject obj : objects) {
            long executeschemeId = obj.getLong("activity.executescheme.id");
            Long formId = schemeToFormMap.get(executeschemeId);
            DynamicObject assessForm = formMap.get(formId);
            // Objects whose scheme has no loaded form are left unchanged but are still part of the
            // save below.
            if(assessForm == null){
                continue;
            }
            DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
            DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
            obj.set("fsopscoresystem", scoresystem);
            obj.set("cfsopscoresystem", scoresystem);
            obj.set("floplevel", sumperflevel);
            obj.set("cfloplevel", sumperflevel);
        }
        new ActivityEvaluationObjectEntityService().save(objects.toArray(new DynamicObject[0]));
    }

    /**
     * Returns, for each evaluation object id, a map with the archive's depemp id under "depempId"
     * and its name under "name". When the archive cannot be found, both values are "".
     */
    public Map<Long, Map<String,Object>> getActevaobjPerfFileInfo(List<Long> evalObjIdList){
        Map<Long, Map<String,Object>> resultMap = new HashMap<>(16);
        // 根据评估对象ids，获取评估对象绩效档案id（员工id）
        DynamicObject[] actevalObjDyns = new ActivityEvaluationObjectEntityService().queryActivityEvaluationObjectById("id,perffile.id", evalObjIdList);
        // Archive ids are deduplicated, so objects that share an archive cost only one lookup.
        List<Long> perfFileIdList = Arrays.stream(actevalObjDyns).map(e -> (Long)e.getLong("perffile.id")).distinct().collect(Collectors.toList());
        // 根据绩效档案id（员工id），获取档案中的任职组织id
        DynamicObject[] perfFiles = new PerffileEntityService().getPerffileListByIds("id,name,depemp.id", perfFileIdList);
        Map<Long,DynamicObject> perFilesMap = Arrays.stream(perfFiles).collect(Collectors.toMap(k->k.getLong("id"), v -> v));
        Map<Long,DynamicObject> actevalObjMap = Arrays.stream(actevalObjDyns).collect(Collectors.toMap(k->k.getLong("id"), v -> v));
        for(Long evalObjId : evalObjIdList){
            // When an id has no loaded evaluation object, the function returns null, so
            // computeIfAbsent records no entry and that id is missing from the result. A repeated
            // id is computed only once.
            resultMap.computeIfAbsent(evalObjId, v -> {
                Map<String, Object> perfFileMap =new HashMap<>(16);
                if(actevalObjMap.get(evalObjId) != null){
                    Long perFileId = actevalObjMap.get(evalObjId).getLong("perffile.id");
                    DynamicObject perfFileDyn = perFilesMap.get(perFileId);
                    perfFileMap.put("depempId", perfFileDyn == null ? "" : perfFileDyn.getLong("depemp.id"));
                    perfFileMap.put("name", perfFileDyn == null ? "" : perfFileDyn.getString("name"));
                    return perfFileMap;
                }
                return null;
            });
        }
        return resultMap;
    }

    /**
     * Selects objects where any of presop, precfsop or prefsop is 0 or null, that is, objects with
     * at least one score not yet backed up, and rounds them in groups of 500.
     */
    public void updateScoreByForm(){
        QFilter filter = new QFilter("presop", "=", 0L).or("presop", "is null", null)
                .or(new QFilter("precfsop", "=", 0L).or("precfsop", "is null", null))
                .or(new QFilter("prefsop", "=", 0L).or("prefsop", "is null", null));
        DynamicObject[] dys = new ActivityEvaluationObjectEntityService().query("sop, cfsop, fsop, ,presop, precfsop, prefsop, activity.executescheme", new QFilter[]{filter});
        List<DynamicObject> list = Arrays.asList(dys);
        ListUtils.excute(list, 500, this::batchSynScore);
    }

    /**
     * Uses the same two-step lookup, from object to execute scheme to assessment form, reading
     * only numaccuracy and scaletype from each form.
     */
    private void batchSynScore(List<DynamicObject> objects){
        Set<Long> executeSchemeIds = objects.stream().map(dy -> dy.getLong("activity.executescheme.id")).collect(Collectors.toSet());
        QFilter executeSchemeIdFilter = new QFilter("id", "in", executeSchemeIds);
        DynamicObject[] executeSchemeDys = new ExecuteSchemeEntityService().queryOriginalArray("id,assessform", new QFilter[]{executeSchemeIdFilter});
        Set<Long> assessFormIds = Arrays.stream(executeSchemeDys).map(dy -> dy.getLong("assessform")).collect(Collectors.toSet());
        QFilter assessFormIdFilter = new QFilter("id", "in", assessFormIds);
        DynamicObject[] assessFormDys= new AssessFormEntityService().query("numaccuracy,scaletype", new QFilter[]{assessFormIdFilter});
        Map<Long, Long> schemeToFormMap = Arrays.stream(executeSchemeDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("assessform"), (k1, k2) -> k1));
        Map<Long, DynamicObject> formMap = Arrays.stream(assessFormDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (k1, k2) -> k1));
        List<DynamicObject> updateObjs = new ArrayList<>(10);
        for(DynamicObject dy : objects){
            long executeschemeId = dy.getLong("activity.executescheme.id");
            long assFormId = schemeToFormMap.get(executeschemeId);
            DynamicObject assForm = formMap.get(assFormId);
            // Objects with no form, or whose form has a blank precision or a blank rounding type,
            // are skipped and left out of the save.
            if(ObjectUtils.isEmpty(assForm)){
                continue;
            }
            String numAccuracy = assForm.getString("numaccuracy");
            String scaleType = assForm.getString("scaletype");
            if(StringUtils.isBlank(numAccuracy) || StringUtils.isBlank(scaleType)){
                continue;
            }
            BigDecimal sop = dy.getBigDecimal("sop");
            BigDecimal cfsop = dy.getBigDecimal("cfsop");
            BigDecimal fsop = dy.getBigDecimal("fsop");
            boolean ifSet = false;
            // Only non-zero scores are rounded, and the value before rounding is kept in the
            // matching pre field. For example, with numaccuracy "2", a sop of 12.3456 is set to
            // two decimals using the rounding type that ScalaTypeEnum gives for scaletype, and
            // 12.3456 is stored in presop.
            if(sop.compareTo(BigDecimal.ZERO)!=0){
                BigDecimal newSop = sop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                dy.set("presop", sop);
                dy.set("sop", newSop);
                ifSet = true;
            }
            if(cfsop.compareTo(BigDecimal.ZERO)!=0){
                BigDecimal newcfSop = cfsop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                dy.set("precfsop", cfsop);
                dy.set("cfsop", newcfSop);
                ifSet = true;
            }
            if(fsop.compareTo(BigDecimal.ZERO)!=0){
                BigDecimal newfSop = fsop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                dy.set("prefsop", fsop);
                dy.set("fsop", newfSop);
                ifSet = true;
            }
            // Only objects with at least one rounded score are saved. An object whose three scores
            // are all zero keeps its pre fields as they were.
            if(ifSet){
                updateObjs.add(dy);
            }
        }
        new ActivityEvaluationObjectEntityService().save(updateObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Reports whether the given node is shown in the workflow. The first entry for that node
     * decides, and false is returned when the node is not listed.
     */
    public boolean isHaveTargetNode(Long perfworkflowId, Long nodeId){
        DynamicObject perfWorkflow = new PerfWorkFlowEntityService().loadDynamicObject(new QFilter("id", "=", perfworkflowId));
        DynamicObjectCollection nodeCols = perfWorkflow.getDynamicObjectCollection("entryentity");
        boolean isHave = false;
        for (DynamicObject dy : nodeCols) {
            long node = dy.getDynamicObject("node").getLong("id");
            if(nodeId == node){
                isHave = dy.getBoolean("isshow");
                break;
            }
        }
        return isHave;
    }
}
