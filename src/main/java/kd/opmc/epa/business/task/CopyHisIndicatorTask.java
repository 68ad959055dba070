/*
 * Copies indicator areas from evaluation objects of one assessment activity onto matching
 * evaluation objects of another, as a scheduled task that reports progress and a result summary.
 * It decodes three Base64 parameters and keeps only target objects that belong to the activity in
 * fromActId and are in JOINED status. It then finds source objects in the copyActId activity that
 * have the same perffile id. For both sides it builds maps from custom area name to
 * AreaNameMappingBo and loads each activity's assessment form, then passes everything in a
 * CopyHisIndicatorTaskBo to copyIndicatorArea. The returned messages, errors and success ids are
 * merged into resultMap, which goes out through feedbackProgress and finally feedbackCustomdata.
 */
package kd.opmc.epa.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * Holds no fields, so all state lives in the locals of one execute call, and each service is
 * created fresh where it is used.
 */
public class CopyHisIndicatorTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The filtering steps fill msgList, errorReason and successObjList, which are later merged
        // with the results of copyIndicatorArea. msgList and errorReason are also put into
        // resultMap by reference, so entries added before a feedback call appear in it.
        List<String> msgList = new ArrayList<>(16);
        List<Map<String, Object>> errorReason = new ArrayList<>(16);
        List<Long> successObjList = new ArrayList<>(16);

        // Each parameter arrives as a Base64-serialised string. A missing key makes toString throw
        // NullPointerException before any check runs.
        Object[] evalObjectIds = (Object[]) SerializationUtils.deSerializeFromBase64(map.get("evalObjectIds").toString());
        Object copyActId = SerializationUtils.deSerializeFromBase64(map.get("copyActId").toString());
        Object fromActId = SerializationUtils.deSerializeFromBase64(map.get("fromActId").toString());

        // Any empty parameter ends the task silently, with no progress or custom data sent.
        if (HRArrayUtils.isEmpty(evalObjectIds) || HRObjectUtils.isEmpty(copyActId) || HRObjectUtils.isEmpty(fromActId)) {
            return;
        }

        //根据要复制指标的考核对象id查询出要复制指标的考核对象
        Long[] evalObjectIdList = Arrays.stream(evalObjectIds).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        // The ids are parsed from their string form, so each element must print as a decimal long.
        // The loaded objects are both the candidates for copying and the base for
        // toActivityAssessFromMaps.
        DynamicObject[] allCopyToDynamicObjects = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
        // If none of the ids resolves to an object, the task also returns without any feedback.
        if (HRArrayUtils.isEmpty(allCopyToDynamicObjects)) {
            return;
        }
        //要复制指标的考核活动id
        List<Long> copyToActIds = Arrays.stream(allCopyToDynamicObjects)
                .map(dyc -> dyc.getLong("activity.id")).collect(Collectors.toList());
        //要复制指标的考核对象所包含的考核表
        Map<Long, DynamicObject> toActivityAssessFromMaps = new AssessActivityApplicationService().getAssessFromByActivityIds(copyToActIds);

        //初始化总数
        int allSize = allCopyToDynamicObjects.length;
        // Localised hint that is sent with every progress update.
        String desc = ResManager.loadKDString("提交过程中请勿退出页面，或执行保存等操作。", "CopyHisIndicatorTask_0", "opmc-epa-business");


        // Counters start as if nothing has succeeded: fail equals total and success is zero, so an
        // early exit reports every object as failed. For example, 5 objects report fail 5 until
        // the final counts overwrite it.
        HashMap<String, Object> resultMap = new HashMap<>(16);
        {
            //准备一些基础数据

            resultMap.put("valTotalNum", allSize);
            resultMap.put("valDealNum", 0);
            resultMap.put("startTotalNum", allSize);
            resultMap.put("startDealNum", 0);
            resultMap.put("success", 0);
            resultMap.put("fail", allSize);
            resultMap.put("total", allSize);
            resultMap.put("msgList", msgList);
            resultMap.put("errorReason", errorReason);
            // First progress report, at 10 percent, carrying the initial counters.
            feedbackProgress(10, desc, resultMap);
        }

        //要复制指标的考核对象信息
        List<DynamicObject> copyToDynamicObjectList = new ArrayList<>(16);
        for (DynamicObject allCopyToDynamicObject : allCopyToDynamicObjects) {
            // A target is kept only when its activity id equals fromActId and its assessstaus
            // equals the JOINED status. The cast requires fromActId to have deserialised to a
            // Long. Every other object gets one message and one errorReason entry with person name
            // and number.
            if (HRObjectUtils.equals(allCopyToDynamicObject.getLong("activity.id"), (Long) fromActId)
                    && HRObjectUtils.equals(allCopyToDynamicObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                copyToDynamicObjectList.add(allCopyToDynamicObject);
            } else {
                String msg = ResManager.loadKDString("{0}（{1}）：“指标制定>待制定”列表找不到该数据，请检查后再执行。", "CopyHisIndicatorTask_1", "opmc-epa-business", allCopyToDynamicObject.getString("person.name"), allCopyToDynamicObject.getString("person.number"));
                msgList.add(msg);
                //保存错误原因
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", allCopyToDynamicObject.getString("person.name"));
                error.put("number", allCopyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象已不在待制定环节，不支持复制历史指标。", "CopyHisIndicatorTask_3", "opmc-epa-business"));
                errorReason.add(error);
            }
        }
        //处理完后的要复制指标的考核对象信息
        if (copyToDynamicObjectList.isEmpty()) {
            // With no eligible target, the validation counter is marked complete and progress
            // jumps to 80. The result map is then sent and the task ends.
            resultMap.put("valDealNum", allSize);
            feedbackProgress(80, desc, resultMap);
            feedbackCustomdata(resultMap);
            return;
        }
        DynamicObject[] copyToDynamicObjects = copyToDynamicObjectList.toArray(new DynamicObject[0]);


        //查询出需要被复制指标的考核对象信息
        List<Long> perfFileIds = Arrays.stream(copyToDynamicObjects).map(dyc -> dyc.getLong("perffile.id")).collect(Collectors.toList());
        // Source objects are looked up in the copyActId activity by the perffile ids of the kept
        // targets. A target whose perffile has no object in that activity gets no source.
        QFilter qFilter = new QFilter("activity", "=", copyActId);
        qFilter.and("perffile", "in", perfFileIds);
        DynamicObject[] copyFromDynamicObjects = new ActivityEvaluationObjectDomainService().queryEvaluationObjectByFilter(qFilter);

        // When no source object exists at all, every kept target is reported as missing from the
        // historical activity. The task then ends the same way as the empty-target case.
        if (HRArrayUtils.isEmpty(copyFromDynamicObjects)) {
            for (DynamicObject copyToDynamicObject : copyToDynamicObjects) {
                String msg = ResManager.loadKDString("{0}（{1}）：所选历史考核活动未找到当前制定对象。", "CopyHisIndicatorTask_2", "opmc-epa-business", copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"));
                msgList.add(msg);
                //保存错误原因
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象不在所选历史考核活动中，无法复制历史指标。", "CopyHisIndicatorTask_4", "opmc-epa-business"));
                errorReason.add(error);
            }
            resultMap.put("valDealNum", allSize);
            feedbackProgress(80, desc, resultMap);
            feedbackCustomdata(resultMap);
            return;
        }

        //要复制的考核活动id
        List<Long> copyFromActIds = Arrays.stream(copyFromDynamicObjects)
                .map(dyc -> dyc.getLong("activity.id")).collect(Collectors.toList());
        //要复制的考核对象所包含的考核表
        Map<Long, DynamicObject> fromActivityAssessFromMaps = new AssessActivityApplicationService().getAssessFromByActivityIds(copyFromActIds);


        // From here, validation counts as finished for all objects, including those already
        // rejected.
        resultMap.put("valDealNum", allSize);
        // Progress 20. The following map keys each source object by perffile id, and
        // Collectors.toMap throws IllegalStateException if two sources share one.
        feedbackProgress(20, desc, resultMap);
        //被复制方考核对象信息，按考核档案id分组
        Map<Long, DynamicObject> copyFromDycMaps = Arrays.stream(copyFromDynamicObjects)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("perffile.id"), a -> a));
        //要复制指标的考核对象的生效（被复制方）的区域指标关系表
        Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap = new HashMap<>(16);
        // For each source object, every area entry maps its areareg id to a form id, and the form
        // id picks the config query that loads the areaconf record. The key is that config's
        // areacustname, so when two entries share a custom name only the last one is kept. Entries
        // whose form id matches none of the four cases are skipped.
        for (DynamicObject copyFromDynamicObject : copyFromDynamicObjects) {
            Map<String, AreaNameMappingBo> copyFromAreaMap = new HashMap<>(16);
            DynamicObjectCollection copyFromAreaEntry = copyFromDynamicObject.getDynamicObjectCollection("areaentry");
            for (DynamicObject dynamicObject : copyFromAreaEntry) {
                Long areaRegId = dynamicObject.getLong("areareg.id");
                Long confId = dynamicObject.getLong("areaconf");
                String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                switch (formId) {
                    case "epa_genareains_assign":
                        DynamicObject normalConfig = new AssessActivityApplicationService().queryNormalConfigByPk(confId);
                        copyFromAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, dynamicObject));
                        break;
                    case "epa_addsubareains_assign":
                        DynamicObject plusMinusConfig = new AssessActivityApplicationService().queryPlusMinusConfigByPk(confId);
                        copyFromAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, dynamicObject));
                        break;
                    case "epa_attachareains_assign":
                        DynamicObject attachConfig = new AssessActivityApplicationService().queryAttachConfigByPk(confId);
                        copyFromAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, dynamicObject));
                        break;
                    case "epa_objcustomarea":
                        DynamicObject customConfig = new AssessActivityApplicationService().queryCustomConfigByPk(confId);
                        copyFromAreaMap.put(customConfig.getString("areacustname"), new AreaNameMappingBo(customConfig, dynamicObject));
                        break;
                    default:
                        break;
                }
            }
            // The outer map is keyed by perffile id, like copyFromDycMaps, so a target's perffile
            // id finds both its source object and its source areas.
            copyFromObjAreaMap.put(copyFromDynamicObject.getLong("perffile.id"), copyFromAreaMap);
        }
        // Progress 30, once all source areas are mapped.
        feedbackProgress(30, desc, resultMap);

        //复制方的区域关系表，取第一个考核对象的区域分录
        DynamicObjectCollection copyToAreaEntry = copyToDynamicObjects[0].getDynamicObjectCollection("areaentry");
        // The target-side area maps are built from the first kept target only and are shared by
        // all targets. The array cannot be empty because of the earlier empty check.
        Map<String, AreaNameMappingBo> copyToAreaMap = new HashMap<>(16);
        // Keyed by the areaconf id, not the areareg id, with the custom area name as value. An
        // area config id can therefore lead to its entry in copyToAreaMap.
        Map<Long, String> copyToAreaRegIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : copyToAreaEntry) {
            Long areaRegId = dynamicObject.getLong("areareg.id");
            Long confId = dynamicObject.getLong("areaconf");
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            // Same four-way dispatch as on the source side, except that it also fills
            // copyToAreaRegIdMap.
            switch (formId) {
                case "epa_genareains_assign":
                    DynamicObject normalConfig = new AssessActivityApplicationService().queryNormalConfigByPk(confId);
                    copyToAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, dynamicObject));
                    copyToAreaRegIdMap.put(confId, normalConfig.getString("areacustname"));
                    break;
                case "epa_addsubareains_assign":
                    DynamicObject plusMinusConfig = new AssessActivityApplicationService().queryPlusMinusConfigByPk(confId);
                    copyToAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, dynamicObject));
                    copyToAreaRegIdMap.put(confId, plusMinusConfig.getString("areacustname"));
                    break;
                case "epa_attachareains_assign":
                    DynamicObject attachConfig = new AssessActivityApplicationService().queryAttachConfigByPk(confId);
                    copyToAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, dynamicObject));
                    copyToAreaRegIdMap.put(confId, attachConfig.getString("areacustname"));
                    break;
                case "epa_objcustomarea":
                    DynamicObject customConfig = new AssessActivityApplicationService().queryCustomConfigByPk(confId);
                    copyToAreaMap.put(customConfig.getString("areacustname"), new AreaNameMappingBo(customConfig, dynamicObject));
                    copyToAreaRegIdMap.put(confId, customConfig.getString("areacustname"));
                    break;
                default:
                    break;
            }
        }
        // Progress 40, once the target-side maps are built.
        feedbackProgress(40, desc, resultMap);

        //要复制的活动
        DynamicObject fromActObj = new AssessActivityApplicationService().queryOne(copyActId);
        //要复制到的活动
        DynamicObject toActObj = new AssessActivityApplicationService().queryOne(fromActId);

        //要复制的考核表
        DynamicObject copyFromAssessFormDy = new ActivityEvaluationObjectDomainService().loadAssessForm(fromActObj.getLong("assessform.id"));
        //要复制到的考核表
        DynamicObject copyToAssessFormDy = new ActivityEvaluationObjectDomainService().loadAssessForm(toActObj.getLong("assessform.id"));


        // fromActObj is loaded from copyActId and toActObj from fromActId, matching the filters
        // above: sources come from copyActId and targets from fromActId. Each activity's
        // assessform id selects the form loaded for its side.
        CopyHisIndicatorTaskBo copyHisIndicatorTaskBo = new CopyHisIndicatorTaskBo();
        //要复制指标的考核对象
        copyHisIndicatorTaskBo.setCopyToDynamicObjects(copyToDynamicObjects);
        //被复制方考核对象的信息
        copyHisIndicatorTaskBo.setCopyFromDycMaps(copyFromDycMaps);
        //要复制指标的考核对象的生效（被复制方）的区域指标关系表
        copyHisIndicatorTaskBo.setCopyFromObjAreaMap(copyFromObjAreaMap);
        //要复制指标的考核对象的生效（复制方）的区域指标关系表
        copyHisIndicatorTaskBo.setCopyToAreaMap(copyToAreaMap);
        // Lookup from target area config id to custom area name, built alongside copyToAreaMap.
        copyHisIndicatorTaskBo.setCopyToAreaRegIdMap(copyToAreaRegIdMap);
        //要复制的考核对象所包含的考核表
        copyHisIndicatorTaskBo.setFromActivityAssessFromMaps(fromActivityAssessFromMaps);
        //要复制指标的考核对象所包含的考核表
        copyHisIndicatorTaskBo.setToActivityAssessFromMaps(toActivityAssessFromMaps);
        //成功的考核对象id（部分指标或完全复制成功）
        copyHisIndicatorTaskBo.setSuccessObjList(successObjList);

        //要复制的考核表
        copyHisIndicatorTaskBo.setCopyFromAssessFormDy(copyFromAssessFormDy);
        //要复制到的考核表
        copyHisIndicatorTaskBo.setCopyToAssessFormDy(copyToAssessFormDy);

        // Progress 50, just before the copy itself.
        feedbackProgress(50, desc, resultMap);
        // All copying happens in this one call. The Bo carries successObjList, the same list that
        // is later extended with the returned ids.
        CopyHisIndicatorTaskVo copyHisIndicatorTaskVo = new ActivityEvaluationObjectDomainService().copyIndicatorArea(copyHisIndicatorTaskBo);

        List<String> msgs = copyHisIndicatorTaskVo.getMsgList();
        // Full and partial success ids come back as separate lists and are counted separately as
        // success and halfsuccess.
        List<Long> objList = copyHisIndicatorTaskVo.getSuccessObjList();
        //部分复制成功的考核对象id
        List<Long> haIfSuccessObjList = copyHisIndicatorTaskVo.getHaIfSuccessObjList();
        List<Map<String, Object>> reason = copyHisIndicatorTaskVo.getErrorReason();

        // Returned messages and reasons are appended after those from the status filter, so both
        // kinds reach the final result.
        msgList.addAll(msgs);
        errorReason.addAll(reason);
        successObjList.addAll(objList);
        successObjList.addAll(haIfSuccessObjList);
        // Deduplication creates new list objects, so the resultMap entries are put again below.
        // Without that, the map would still hold the lists registered at the start.
        msgList = msgList.stream().distinct().collect(Collectors.toList());
        successObjList = successObjList.stream().distinct().collect(Collectors.toList());

        resultMap.put("errorReason", errorReason);
        resultMap.put("msgList", msgList);
        // fail is what remains after both kinds of success, computed from the returned lists
        // before deduplication. For example, 5 objects with 2 full and 1 partial success give fail
        // 2, success 2 and halfsuccess 1.
        resultMap.put("fail", allSize - objList.size() - haIfSuccessObjList.size());
        resultMap.put("success", objList.size());
        resultMap.put("halfsuccess", haIfSuccessObjList.size());
        // The start counter is marked complete together with the final counts.
        resultMap.put("startDealNum", allSize);
        feedbackProgress(80, desc, resultMap);
        // Both full and partial successes get weight and indctrscore recalculated in one batch,
        // and only when there is at least one success.
        if (!successObjList.isEmpty()) {
            //批量更新复制成功的考核对象的weight、indctrscore
            new ActivityEvaluationObjectDomainService().batchUpdateWeightAndIndctrScore(successObjList);
        }
        // The result map is sent as custom data only after the batch update has run.
        feedbackCustomdata(resultMap);
    }

}
