/*
 * Copies indicator-area data from a historical assessment activity's evaluation objects onto the
 * objects being set up now, checking each area for compatibility before copying it. The one method
 * walks every target object and finds its historical source by perffile id. For each area entry it
 * matches the source area by configured area name and then by area registration type, dispatches
 * on that type's assignment page id, and rebuilds the target area instance from the source before
 * saving it. Failures are gathered both as localized messages and as name/number/reason maps, and
 * each object id ends up in a success set, a partial-failure set or both. At the end the
 * successful ids are merged into the caller's list, passed to deleteGroup, and split into fully
 * and partly successful lists for the returned CopyHisIndicatorTaskVo.
 */
package kd.opmc.epa.business.domain.activitymanage.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskBo;
import kd.opmc.epa.business.domain.activitymanage.entity.CopyHisIndicatorTaskVo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjCustomAreaEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;

public class ActivityEvaluationObjectDomainService {

    /**
     * Used only to log the serialized source and target area configurations before they are
     * compared.
     */
    private final static Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);
    /**
     * Field names copied value by value from the source to the target custom-area instance in the
     * epa_objcustomarea branch; an empty array copies nothing.
     */
    private static final String[] CUSTOM_AREA_FIELDS;
    /**
     * Attachment collection names on custom-area instances; each is rebuilt in the target as a new
     * collection of copied rows instead of reusing the source rows.
     */
    private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS;

    /**
     * 指标领域复制以及校验是否可复制
     *
     * @param copyHisIndicatorTaskBo
     */
    public CopyHisIndicatorTaskVo copyIndicatorArea(CopyHisIndicatorTaskBo copyHisIndicatorTaskBo) {
        //错误原因
        List<Map<String, Object>> errorReason = new ArrayList<>(16);
        // Objects receiving the copy; the perffile, activity, person and areaentry properties are
        // read from each one below.
        DynamicObject[] copyToDynamicObjects = copyHisIndicatorTaskBo.getCopyToDynamicObjects();
        // Keyed by perffile id, so a target object and its historical source are paired through
        // the same performance file, not through the object id.
        Map<Long, DynamicObject> copyFromDycMaps = copyHisIndicatorTaskBo.getCopyFromDycMaps();
        // Keyed by activity id; an empty map, or no entry for the target's activity, fails that
        // object before any area is touched.
        Map<Long, DynamicObject> toActivityAssessFromMaps = copyHisIndicatorTaskBo.getToActivityAssessFromMaps();
        // Per perffile id, the source object's areas keyed by area name; target areas find their
        // counterparts through this name.
        Map<Long, Map<String, AreaNameMappingBo>> copyFromObjAreaMap = copyHisIndicatorTaskBo.getCopyFromObjAreaMap();
        // Target areas keyed by the same names, used only to fetch the target area configuration.
        Map<String, AreaNameMappingBo> copyToAreaMap = copyHisIndicatorTaskBo.getCopyToAreaMap();
        // Maps an area configuration id (the areaconf value of an area entry) to its area name,
        // linking target entries to the name-keyed maps.
        Map<Long, String> copyToAreaRegIdMap = copyHisIndicatorTaskBo.getCopyToAreaRegIdMap();
        //成功对象的id列表
        List<Long> successObjList = copyHisIndicatorTaskBo.getSuccessObjList();
        // Each message is prefixed with person name and number; errorReason carries the same
        // failures split into name, number and reason keys.
        List<String> msgList = new ArrayList<>(16);
        //成功集合
        Set<Long> successObjSet = new HashSet<>(16);
        //半成功对象集合
        Set<Long> haveFailObjSet = new HashSet<>(16);
        //待复制的考核活动评估表单
        DynamicObject copyFromAssessFormDy = copyHisIndicatorTaskBo.getCopyFromAssessFormDy();
        // Source and target forms are shared by every object, so if either is empty every object
        // fails with the same message.
        DynamicObject copyToAssessFormDy = copyHisIndicatorTaskBo.getCopyToAssessFormDy();
        //遍历复制对象，复制历史活动评估数据
        for (DynamicObject copyToDynamicObject : copyToDynamicObjects) {
            // The perffile id is the key into both copyFromDycMaps and copyFromObjAreaMap.
            Long perffileId = copyToDynamicObject.getLong("perffile.id");
            //复制来源的历史对象
            DynamicObject copyFromDynamicObject = copyFromDycMaps.get(copyToDynamicObject.getLong("perffile.id"));
            // Guard clause: an object cannot be processed without a form configuration for its
            // activity and both assessment forms.
            if (HRObjectUtils.isEmpty(toActivityAssessFromMaps)
                    || HRObjectUtils.isEmpty(toActivityAssessFromMaps.get(copyToDynamicObject.getLong("activity.id")))
                    || HRObjectUtils.isEmpty(copyFromAssessFormDy)
                    || HRObjectUtils.isEmpty(copyToAssessFormDy)) {
                String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_17", "opmc-epa-business",
                        new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number")});
                msgList.add(msg);
                // The id goes only into the partial-failure set; because it never reaches
                // successObjSet, it appears in neither returned list unless the caller's
                // successObjList already held it.
                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_70", "opmc-epa-business", new Object[0]));
                errorReason.add(error);
                // Skips every area of this object.
                continue;
            }
            //校验是否调整数字精度
            boolean changeNumAccuracy = changeNumAccuracy(copyFromAssessFormDy, copyToAssessFormDy);
            //复制指标领域map
            Map<String, AreaNameMappingBo> copyFromAreaMap = copyFromObjAreaMap.get(perffileId);
            // Either the source object or its area map being empty means the person was not found
            // in the historical activity, so the whole object is skipped.
            if (HRObjectUtils.isEmpty(copyFromDynamicObject) || HRObjectUtils.isEmpty(copyFromAreaMap)) {
                String msg = ResManager.loadKDString("{0}（{1}）：所选历史考核活动未找到当前制定对象。", "ActivityEvaluationObjectDomainService_18", "opmc-epa-business",
                        new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number")});
                msgList.add(msg);
                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象的评估表单配置为空。", "ActivityEvaluationObjectDomainService_78", "opmc-epa-business", new Object[0]));
                errorReason.add(error);
                continue;
            }
            //遍历指标区域
            DynamicObjectCollection copyToAreas = copyToDynamicObject.getDynamicObjectCollection("areaentry");
            // Areas are handled independently: a failure in one marks the object partly failed
            // while other areas still copy, so one id can end up in both sets.
            for (DynamicObject copyToArea : copyToAreas) {
                // The area type id is compared with the source area's type and then used to look
                // up the assignment page id.
                Long areaRegId = copyToArea.getLong("areareg.id");
                //指定区域的名称
                Long confId = copyToArea.getLong("areaconf");
                // A confId with no name in the map gives a null name, which is then looked up as
                // it is.
                String areaName = copyToAreaRegIdMap.get(confId);
                //若未找到区域名称，则该区域名称不存在，输出日志，不复制；
                AreaNameMappingBo fromAreaNameMappingBo;
                //若存在，则存在同名称的区域，再进行其他比较；若原活动类型与现活动类型不同，输出日志，不复制；
                if (copyFromAreaMap.get(areaName) == null) {
                    // No source area with this name: record the failure and skip only this area.
                    String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象评估表单区域“{2}”的类型与历史考核活动评估表单区域的“名称”不一致，不支持复制。", "ActivityEvaluationObjectDomainService_45", "opmc-epa-business",
                            new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName});
                    msgList.add(msg);
                    Map<String, Object> error = new HashMap<>(16);
                    error.put("name", copyToDynamicObject.getString("person.name"));
                    error.put("number", copyToDynamicObject.getString("person.number"));
                    error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域名称“{0}”与历史考核活动评估表单区域名称不一致，不支持复制。", "ActivityEvaluationObjectDomainService_72", "opmc-epa-business", new Object[]{areaName}));
                    errorReason.add(error);
                    haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                    continue;
                } else {
                    fromAreaNameMappingBo = copyFromAreaMap.get(areaName);
                    // Same name but a different type is rejected because the type decides which
                    // instance entity and fields apply; for example, target type 1 against source
                    // type 2 skips the area.
                    if (!HRObjectUtils.equals(areaRegId, Long.valueOf(fromAreaNameMappingBo.getAreaEntry().getLong("areareg.id")))) {
                        String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象评估表单区域“{2}”的类型与历史考核活动评估表单区域的类型不一致，不支持复制。", "ActivityEvaluationObjectDomainService_46", "opmc-epa-business",
                                new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName});
                        msgList.add(msg);
                        Map<String, Object> error = new HashMap<>(16);
                        error.put("name", copyToDynamicObject.getString("person.name"));
                        error.put("number", copyToDynamicObject.getString("person.number"));
                        error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域“{0}”的类型与历史考核活动评估表单区域的类型不一致，不支持复制。", "ActivityEvaluationObjectDomainService_74", "opmc-epa-business", new Object[]{areaName}));
                        errorReason.add(error);
                        haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                        continue;
                    }
                }
                //目标区域
                AreaNameMappingBo toAreaNameMappingBo = copyToAreaMap.get(areaName);
                //若名称和类型都一致，则校验是否满足条件可复制
                DynamicObject fromArea = fromAreaNameMappingBo.getAreaEntry();
                //根据区域类型查询页面id
                String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
                DynamicObject fromAreaConfig = fromAreaNameMappingBo.getAreaConfig();
                DynamicObject toAreaConfig = toAreaNameMappingBo.getAreaConfig();
                // Both configurations are logged in serialized form so that mismatches found by
                // the checks below can be traced.
                LOG.info("=============fromAreaConfig:{}==============", DynamicObjectUtil.serializeToMap(fromAreaConfig));
                LOG.info("===============toAreaConfig:{}===============", DynamicObjectUtil.serializeToMap(toAreaConfig));
                //校验标示
                boolean checkFlag = true;
                // Only the four listed page ids are handled; any other type falls to default and
                // leaves the area untouched, with no success or failure recorded.
                switch (formId) {
                    // General area: checkGenArea compares the two configurations and records its
                    // own messages; a false result stops the copy.
                    case "epa_genareains_assign":
                        //比较源区域配置是否一致
                        //若源区域配置不一致，则不可复制
                        checkFlag = checkGenArea(errorReason, msgList, copyToDynamicObject, copyToAssessFormDy, copyFromAssessFormDy, areaName, fromAreaConfig, toAreaConfig);
                        //加载历史区域实例
                        DynamicObject copyFromGenAreaObj = new ObjGenAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                        // Entry rows are checked only after the configuration check passes; a true
                        // result from checkIndicatorAreaData is treated as a mismatch, hence the
                        // negation.
                        if (checkFlag) {
                            DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                            checkFlag = !checkIndicatorAreaData(errorReason, msgList, copyToDynamicObject, areaName, fromEntryEntity);
                        }
                        if (checkFlag) {
                            //子指标项若存在不一致的项，则不可复制
                            //子指标项均一致，则可复制
                            //取新建区域的区域实例并赋值，子指标项的entryEntity复制源区域的指标项的entryEntity的部分属性；保存；
                            DynamicObject copyToAreaObj = new ObjGenAreaInsEntityService().loadSingle(copyToArea.getLong("areains"));
                            // The area-level weight and score bounds are passed through
                            // getChangeNum with the target form and this object's precision flag
                            // before being set on the target.
                            DynamicObject copyFromAreaObj = new ObjGenAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                            copyToAreaObj.set("areaweight", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areaweight")));
                            copyToAreaObj.set("areascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("areascore")));
                            copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                            copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));
                            //指标项部分属性赋值
                            DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                            // Rows come from the instance loaded for the check, so the rows copied
                            // are the same rows that were validated.
                            DynamicObjectCollection fromEntryEntity = copyFromGenAreaObj.getDynamicObjectCollection("entryentity");
                            // Existing target rows are discarded, so the target ends up with
                            // exactly the source rows in source order.
                            toEntryEntity.clear();
                            int index = 0;
                            for (DynamicObject dynamicObject : fromEntryEntity) {
                                DynamicObject addNew = toEntryEntity.addNew();
                                // seq restarts at 0 and rises by one per row: three source rows
                                // get 0, 1 and 2.
                                addNew.set("seq", index);
                                index++;
                                //指标项可配置项赋值
                                DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                // setIndicatorEntryField is called once per row of the target area
                                // configuration's entryentity, for every copied row.
                                for (DynamicObject config : configEntryEntity) {
                                    setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                }
                                //实得权重=权重
                                addNew.set("realweight", addNew.get("weight"));
                                //是否可编辑
                                addNew.set("iseditable", dynamicObject.get("iseditable"));
                                // With reversepoints set and NORMAL adjust type, the row bounds
                                // come unscaled from the target config's lowerscore/upperscore;
                                // otherwise they come from the source row through getChangeNum.
                                // Without reversepoints the bounds are not set here.
                                if (toAreaConfig.getBoolean("reversepoints")) {
                                    //调整类型为常规时取目标区域配置的区间，否则取历史复制对象的区间
                                    if (HRStringUtils.equals(toAreaConfig.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                                        addNew.set("minevalscore", toAreaConfig.getBigDecimal("lowerscore"));
                                        addNew.set("maxevalscore", toAreaConfig.getBigDecimal("upperscore"));
                                    } else {
                                        addNew.set("minevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("minevalscore")));
                                        addNew.set("maxevalscore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, dynamicObject.getBigDecimal("maxevalscore")));
                                    }
                                }
                            }
                            // Each area is saved on its own, so earlier areas of an object stay
                            // saved even if a later area fails.
                            new ObjGenAreaInsEntityService().saveOne(copyToAreaObj);
                            successObjSet.add(copyToDynamicObject.getLong("id"));
                        } else {
                            // Reached when either the configuration or the row check failed; the
                            // failure message was already recorded by the check.
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                        }
                        break;
                    // Add/subtract area: pluslimit, minuslimit, ispartin and iscrossscore must all
                    // be equal; for example a pluslimit of 10 against 20 blocks the copy.
                    case "epa_addsubareains_assign":
                        //比较源区域配置是否一致
                        if (!HRObjectUtils.equals(fromAreaConfig.get("pluslimit"), toAreaConfig.get("pluslimit")) || !HRObjectUtils.equals(fromAreaConfig.get("minuslimit"), toAreaConfig.get("minuslimit"))
                                || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) || !HRObjectUtils.equals(fromAreaConfig.get("iscrossscore"), toAreaConfig.get("iscrossscore"))) {
                            String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business",
                                    new Object[]{copyToDynamicObject.getString("person.name"), copyToDynamicObject.getString("person.number"), areaName});
                            msgList.add(msg);
                            Map<String, Object> error = new HashMap<>(16);
                            error.put("name", copyToDynamicObject.getString("person.name"));
                            error.put("number", copyToDynamicObject.getString("person.number"));
                            error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_75", "opmc-epa-business", new Object[]{areaName}));
                            errorReason.add(error);
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            checkFlag = false;
                        }
                        // Only when all four settings match are the instances loaded and the rows
                        // compared.
                        if (checkFlag) {
                            //若源区域配置与目标区域配置一致，则比较子指标项
                            DynamicObject copyToAreaObj = new ObjAddSubAreaInsEntityService().loadSingle(copyToArea.getLong("areains"));
                            DynamicObject copyFromAreaObj = new ObjAddSubAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                            //区域得分上下限
                            copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("minareascore")));
                            copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, copyToAssessFormDy, copyFromAreaObj.getBigDecimal("maxareascore")));
                            //指标项部分属性赋值
                            DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                            DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                            // Rows are checked after both instances are loaded; on a mismatch the
                            // break leaves only the switch, so later areas of the object still
                            // run.
                            if (checkIndicatorAreaData(errorReason, msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                                //子指标项若存在不一致的项，则不可复制
                                haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                                break;
                            }
                            // Target rows are rebuilt from the source in source order, with the
                            // same seq numbering from 0 as the general area.
                            toEntryEntity.clear();
                            int index = 0;
                            for (DynamicObject dynamicObject : fromEntryEntity) {
                                DynamicObject addNew = toEntryEntity.addNew();
                                addNew.set("seq", index);
                                index++;
                                //指标项可配置项赋值
                                DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                                for (DynamicObject config : configEntryEntity) {
                                    setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                                }
                                // Unlike the general area, no realweight or evaluation score
                                // bounds are set for these rows.
                                addNew.set("iseditable", dynamicObject.get("iseditable"));
                            }
                            // Saved through the add/subtract entity service, the same service the
                            // instances were loaded from.
                            new ObjAddSubAreaInsEntityService().saveOne(copyToAreaObj);
                            successObjSet.add(copyToDynamicObject.getLong("id"));
                        } else {
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                        }
                        break;
                    // Attachment area: there is no configuration comparison, only the row check.
                    case "epa_attachareains_assign":
                        //比较子指标项
                        DynamicObject copyToAreaObj = new ObjAttachAreaInsEntityService().loadSingle(copyToArea.getLong("areains"));
                        DynamicObject copyFromAreaObj = new ObjAttachAreaInsEntityService().loadSingle(fromArea.getLong("areains"));
                        //指标项部分属性赋值
                        DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
                        DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
                        // A true result is treated as a row mismatch, as in the other branches.
                        if (checkIndicatorAreaData(errorReason, msgList, copyToDynamicObject, areaName, fromEntryEntity)) {
                            //子指标项若存在不一致的项，则不可复制
                            haveFailObjSet.add(copyToDynamicObject.getLong("id"));
                            break;
                        }
                        // Target rows are cleared and rebuilt from the source rows, numbered from
                        // 0.
                        toEntryEntity.clear();
                        int index = 0;
                        for (DynamicObject dynamicObject : fromEntryEntity) {
                            DynamicObject addNew = toEntryEntity.addNew();
                            addNew.set("seq", index);
                            index++;
                            //指标项可配置项赋值
                            DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
                            for (DynamicObject config : configEntryEntity) {
                                setIndicatorEntryField(changeNumAccuracy, copyToAssessFormDy, dynamicObject, addNew, config);
                            }
                        }
                        // Success is recorded once the save returns, just as in the general and
                        // add/subtract branches.
                        new ObjAttachAreaInsEntityService().saveOne(copyToAreaObj);
                        successObjSet.add(copyToDynamicObject.getLong("id"));
                        break;
                    // Custom area: no checks at all; the listed fields are copied wholesale and
                    // the area always counts as a success.
                    case "epa_objcustomarea":
                        //直接复制自定义区域数据
                        copyToAreaObj = new ObjCustomAreaEntityService().loadSingle(copyToArea.getLong("areains"));
                        //复制数据
                        copyFromAreaObj = new ObjCustomAreaEntityService().loadSingle(fromArea.getLong("areains"));
                        for (String field : CUSTOM_AREA_FIELDS) {
                            // Each value is moved with a plain get and set, so whatever the source
                            // holds, null included, overwrites the target.
                            copyToAreaObj.set(field, copyFromAreaObj.get(field));
                        }
                        for (String field : CUSTOM_AREA_ATTACHMENT_FIELDS) {
                            DynamicObjectCollection attachColl = copyFromAreaObj.getDynamicObjectCollection(field);
                            DynamicObjectType objectType = attachColl.getDynamicObjectType();
                            // The new collection is created with the target instance as its
                            // parent, and each non-null source row is copied into a new
                            // DynamicObject of the same type, so target rows are distinct objects.
                            MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, copyToAreaObj);
                            if (attachColl != null) {
                                for (DynamicObject attach : attachColl) {
                                    if (attach == null) {
                                        continue;
                                    }
                                    DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
                                    DynamicObjectUtils.copy(attach, copedDy);
                                    collection.add(copedDy);
                                }
                            }
                            // If the source gives no rows, the target keeps its existing
                            // attachments instead of being emptied.
                            if (!collection.isEmpty()) {
                                copyToAreaObj.set(field, collection);
                            }
                        }
                        // The target custom-area instance is saved once all fields and attachment
                        // collections are set.
                        new ObjCustomAreaEntityService().saveOne(copyToAreaObj);
                        successObjSet.add(copyToDynamicObject.getLong("id"));
                        break;
                    default:
                        break;
                }
            }
        }
        // The caller's list is changed in place: ids from this run are appended to whatever it
        // already held, and that combined list is what deleteGroup receives and what is split
        // below.
        successObjList.addAll(successObjSet);
        // Called with all successful ids, before they are split into full and partial success.
        deleteGroup(successObjList);
        List<Long> success = new ArrayList<>(16);
        List<Long> halfSuccess = new ArrayList<>(16);
        //遍历成功的对象，若不存在于半成功的对象，则添加到成功列表，否则为半成功列表
        for (Long aLong : successObjList) {
            if (haveFailObjSet.contains(aLong)) {
                halfSuccess.add(aLong);
            } else {
                success.add(aLong);
            }
        }
        // The returned object carries the two id lists together with every message and error map
        // collected across all objects.
        return new CopyHisIndicatorTaskVo(success, halfSuccess, msgList, errorReason);
    }
}
