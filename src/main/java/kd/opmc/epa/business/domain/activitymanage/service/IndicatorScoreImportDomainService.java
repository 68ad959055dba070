/*
 * Imports indicator scores and editable indicator fields into the evaluation objects of an
 * assessment activity. processScoreOfIndicator takes staged import rows, copies their iecs into
 * the matching indicators, and can then trigger a score refresh. updateEvalInfo takes a request
 * map, checks it, and resolves each perf file number to an evaluation object id within the
 * activity. It keys every incoming indicator by perffilenumber+areaname+indctrname and sends the
 * request to the plus-minus area path or the normal indicator area path. Both paths overwrite only
 * editable properties, save the matched indicators, and report matched keys against leftover keys.
 * Small query helpers supply import rows, the form, normal configs and the previous time plan
 * node.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.IndicatorScoreImportEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.evaluating.service.EvalResultCalcDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;

/**
 * 指标成绩导入领域服务
 */

public class IndicatorScoreImportDomainService {

    private static final Log LOG = LogFactory.getLog(IndicatorScoreImportDomainService.class);

    /**
     * Property names that the incoming map may never overwrite, even when the caller supplies
     * them. Both processing paths subtract this set from the indicator entity's property names.
     * This keeps sequence, instance, scope and flow fields fixed.
     */
    private static final Set<String> ignoreFields;

    static {
        ignoreFields = new HashSet<>(Arrays.asList(
                "entryseq", "instanceid", "indctrname", "modifytime", "initdatasource",
                "assessyear", "assessperiod", "activity", "perforg", "actevalobj",
                "flowruproc", "flowrunode", "flowrurole", "flowrutask", "from", "addnodeindex"
        ));
    }

    /**
     * Obtains the instance through ServiceFactory, so callers share whatever instance the factory
     * hands out instead of constructing one.
     */
    public static IndicatorScoreImportDomainService getInstance() {
        return ServiceFactory.getService(IndicatorScoreImportDomainService.class);
    }

    /**
     * Loads the import rows of one activity, limited to the given evaluation objects by an "in"
     * filter. processGenIndicator reads indicator.id, perffilenumber, areaname and indicatorname
     * from these rows.
     */
    public DynamicObject[] queryIndicator(Long activityId, List<Long> objIds) {
        QFilter actFilter = new QFilter("activity", QCP.equals, activityId);
        QFilter objFilter = new QFilter("actevalobj", QCP.in, objIds);
        return new IndicatorScoreImportEntityService().loadDynamicObjectArray(new QFilter[]{actFilter, objFilter});
    }

    /**
     * Uses two lookups: it reads only assessform.id from the activity, then loads the full form by
     * that primary key.
     */
    public DynamicObject queryFormByActivity(Long activityId) {
        DynamicObject dynamicObject = new AssessActivityEntityService().queryOriginalOne("assessform.id", activityId);
        long formId = dynamicObject.getLong("assessform.id");
        return new AssessFormEntityService().queryAssessFormByPk(formId);
    }

    /**
     * Selects only areascore, weight, scoresystem and reversepoints for the given config ids.
     */
    public DynamicObject[] queryNormalConfById(Collection<Long> areaConfIdSet) {
        return new NormalConfigEntityService().query(
                "areascore,weight,scoresystem,reversepoints",
                new QFilter("id", QCP.in, areaConfIdSet).toArray());
    }

    public void processScoreOfIndicator(DynamicObject[] dataEntities) {
        // Collectors.toMap throws IllegalStateException when two rows share an indicator.id, so a
        // batch must hold at most one row per indicator.
        Map<Long, DynamicObject> indicatorImportDataMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(dy -> dy.getLong("indicator.id"), Function.identity()));
        // Only indicators whose ids came from the import rows are loaded, so every loaded
        // indicator has a matching row in the map.
        DynamicObject[] indicatorDys = new ObjGenAreaIndicatorEntityService().queryIndicatorByIds(indicatorImportDataMap.keySet());
        for (DynamicObject indicatorDy : indicatorDys) {
            DynamicObject importData = indicatorImportDataMap.get(indicatorDy.getLong("id"));
            BigDecimal iecs = importData.getBigDecimal("iecs");
            // The imported value is written to both iecs and ies, so the two fields match after
            // the import.
            indicatorDy.set("iecs", iecs);
            indicatorDy.set("ies", iecs);
        }
        // The indicators are saved before the refresh decision, so the new scores persist even
        // when no refresh follows.
        new ObjGenAreaIndicatorEntityService().save(indicatorDys);
        // Refresh runs only when no row's evaluation object is in TO_BE_EVALUATED status for its
        // assess node. A single such object in the batch skips the refresh for the whole batch.
        boolean isRefreshScore = Arrays.stream(dataEntities).allMatch(dy -> {
            String nodeStatus = dy.getString("actevalobj.nodestatus");
            Long assessNode = dy.getLong("actevalobj.assessnode.id");
            AssessNodeStatusEnum nodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(assessNode, nodeStatus);
            return nodeStatusEnum != AssessNodeStatusEnum.TO_BE_EVALUATED;
        });
        // Each evaluation object is refreshed once, even when several of its indicators were
        // imported.
        List<Long> objIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("actevalobj.id")).distinct().collect(Collectors.toList());
        if (!isRefreshScore) {
            return;
        }
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(objIds);
        // Objects whose evalfinishtype is NOPART_EVAL or FINISH_EVAL are excluded from the
        // refresh. So are objects whose sopsource equals the MSOAC code.
        List<Long> refObjIds = Arrays.stream(objects)
                .filter(dy -> !HRStringUtils.equals(dy.getString("evalfinishtype"), EvalfinishtypeEnum.NOPART_EVAL.getType()))
                .filter(dy -> !HRStringUtils.equals(dy.getString("evalfinishtype"), EvalfinishtypeEnum.FINISH_EVAL.getType()))
                .filter(dy -> !HRStringUtils.equals(dy.getString("sopsource"), AssessScoreAbbrEnum.MSOAC.getCode()))
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        new EvalResultCalcDomainService().refreshScoreOnImportInd(refObjIds);
    }

    /**
     * Returns the activity.id of the time plan entry just before the entry whose activity.id
     * equals nodeId. For entries [A, B, C] and nodeId C, the loop stops at i=2 and B is returned.
     */
    public Long queryLastActNode(Long activityId, Long nodeId) {
        DynamicObject activity = new AssessActivityEntityService().queryActivityPAssessNode(activityId);
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        int i;
        for (i = 0; i < timePlanEntry.size(); i++) {
            if (nodeId.equals(timePlanEntry.get(i).getLong("activity.id"))) {
                break;
            }
        }
        // When nodeId is the first entry, or the collection is empty, i stays 0 and 0L is returned
        // to mean there is no previous node.
        if (i > 0) {
            return timePlanEntry.get(i - 1).getLong("activity.id");
        }
        return 0L;
    }

    /**
     * 导入指定指标分数
     *
     * @param param 参数
     * @return 处理结果
     */
    public Map<String, Object> updateEvalInfo(Map<String, Object> param) {
        // Logs the whole request as JSON, so the incoming indicator fields are visible in the log.
        LOG.info("IndicatorScoreImportDomainService.updateEvalInfo:{}", JSONObject.toJSONString(param));
        // The checks run in a fixed order and each failure returns a fail map at once: activity
        // number, activity existence, arearegid, indicator list, then required item fields.
        String activityNumber = (String) param.get("activitynumber");
        if (HRStringUtils.isEmpty(activityNumber)) {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("请填写参数“{0}”。",
                    "IndicatorScoreImportDomainService_0", "opmc-epa-business", "activitynumber")));
        }
        DynamicObject activityDy = new AssessActivityEntityService().queryOne("id", new QFilter("number", QCP.equals, activityNumber));
        if (activityDy == null) {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("未找到编码为“{0}”的考核活动。",
                    "IndicatorScoreImportDomainService_1", "opmc-epa-business", activityNumber)));
        }
        Long areaRegId = (Long) param.get("arearegid");
        // Zero is treated the same as a missing arearegid.
        if (areaRegId == null || areaRegId == 0) {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("请填写参数“{0}”。",
                    "IndicatorScoreImportDomainService_0", "opmc-epa-business", "arearegid")));
        }
        List<Map<String, Object>> indicatorList = (List<Map<String, Object>>) param.get("indicatorList");
        if (ObjectUtils.isEmpty(indicatorList)) {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("指标数据为空。",
                    "IndicatorScoreImportDomainService_2", "opmc-epa-business", "perffilenumber,areaname,indctrname")));
        }
        // One item with a blank perffilenumber, areaname or indctrname fails the whole request,
        // and no indicator is updated.
        boolean existNullField = indicatorList.stream().anyMatch(indInfo ->
                HRStringUtils.isEmpty((String) indInfo.get("perffilenumber")) ||
                        HRStringUtils.isEmpty((String) indInfo.get("areaname")) ||
                        HRStringUtils.isEmpty((String) indInfo.get("indctrname")));
        if (existNullField) {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("请填写参数“{0}”。",
                    "IndicatorScoreImportDomainService_0", "opmc-epa-business", "perffilenumber,areaname,indctrname")));
        }
        List<String> fileNumberList = indicatorList.stream().map(indInfo -> (String) indInfo.get("perffilenumber")).collect(Collectors.toList());
        QFilter activityFilter = new QFilter("activity", QCP.equals, activityDy.getLong("id"));
        QFilter fileNumberFilter = new QFilter("perffile.number", QCP.in, fileNumberList);
        // Only evaluation objects of this activity whose perf file number was sent are found.
        // Numbers that match no object simply produce no keys in fileNumberObjMap.
        DynamicObject[] objDys = new ActivityEvaluationObjectEntityService().query("perffile.number", new QFilter[]{activityFilter, fileNumberFilter});
        // Maps object id to perf file number; the merge function keeps the first value if an id
        // repeats.
        Map<Long, String> fileNumberObjMap = Arrays.stream(objDys)
                .collect(Collectors.toMap(objDy -> objDy.getLong("id"), objDy -> objDy.getString("perffile.number"), (v1, v2) -> v1));
        // The key joins the three fields with no separator. For example, "P001", "Sales" and
        // "Revenue" give "P001SalesRevenue". Duplicate keys in the request make toMap throw
        // IllegalStateException.
        Map<String, Map<String, Object>> indParamMap = indicatorList.stream().collect(Collectors.toMap(
                indInfo -> (String) indInfo.get("perffilenumber") + indInfo.get("areaname") + indInfo.get("indctrname"),
                Function.identity()));
        // The area registration id picks the path. Any area other than plus-minus or normal
        // indicator returns a fail result.
        if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            return processAddSubIndicator(fileNumberObjMap, indParamMap);
        } else if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            return processGenIndicator(activityDy, fileNumberObjMap, indParamMap);
        } else {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("其他区域暂不支持导入",
                    "IndicatorScoreImportDomainService_3", "opmc-epa-business")));
        }
    }

    /**
     * 处理一般指标
     */
    private Map<String, Object> processGenIndicator(DynamicObject activityDy, Map<Long, String> fileNumberObjMap,
                                                   Map<String, Map<String, Object>> indParamMap) {
        // Only objects resolved from the request's perf file numbers are searched, so indicators
        // of other objects in the activity are untouched.
        List<Long> objIds = new ArrayList<>(fileNumberObjMap.keySet());
        DynamicObject[] importInds = queryIndicator(activityDy.getLong("id"), objIds);
        // An empty match fails the whole call, rather than returning every request key as failed
        // data.
        if (ObjectUtils.isEmpty(importInds)) {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("未匹配到对应指标，请传入正确的字段“{0}”进行匹配，或检查指标是否为后台录入指标。",
                    "IndicatorScoreImportDomainService_4", "opmc-epa-business", "perffilenumber,areaname,indctrname")));
        }
        // Loads the general-area indicator entities by the primary keys referenced from the import
        // rows.
        DynamicObject[] indDys = new ObjGenAreaIndicatorEntityService().loadDynamicObjectArray(
                (Object[]) Arrays.stream(importInds).map(importInd -> importInd.getLong("indicator.id")).toArray(Long[]::new));
        Map<Long, DynamicObject> indDyMap = Arrays.stream(indDys).collect(Collectors.toMap(
                indDy -> indDy.getLong("id"), Function.identity()));
        HashMap<String, DynamicObject> successData = new HashMap<>(16);
        // 获取指标实体可编辑字段列表
        DataEntityPropertyCollection properties = indDys[0].getDataEntityType().getProperties();
        Set<String> fields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
        fields.removeAll(ignoreFields);
        // 更新指标数据
        for (DynamicObject importInd : importInds) {
            // The import row's key must be built the same way as the request key. remove ensures
            // each request item is used at most once, and whatever stays in indParamMap counts as
            // failed.
            String key = importInd.getString("perffilenumber") + importInd.getString("areaname") + importInd.getString("indicatorname");
            DynamicObject indDy = indDyMap.get(importInd.getLong("indicator.id"));
            Map<String, Object> indParam = indParamMap.remove(key);
            // Entries whose name is not an editable property are skipped without error. This
            // includes the matching fields themselves unless the entity has properties of those
            // names.
            if (!ObjectUtils.isEmpty(indParam)) {
                for (Map.Entry<String, Object> fieldInfo : indParam.entrySet()) {
                    if (fields.contains(fieldInfo.getKey())) {
                        indDy.set(fieldInfo.getKey(), fieldInfo.getValue());
                    }
                }
                successData.put(key, indDy);
            }
        }
        // 保存指标数据
        new ObjGenAreaIndicatorEntityService().save(successData.values().toArray(new DynamicObject[0]));
        // 处理结果
        Map<String, Object> map = new HashMap<>(16);
        // success_data holds the matched keys and failed_data holds the request keys left
        // unmatched. The result is a success even when some items failed; failed_msg is added only
        // then.
        map.put("success_data", successData.keySet());
        map.put("failed_data", indParamMap.keySet());
        if (!ObjectUtils.isEmpty(indParamMap)) {
            map.put("failed_msg", ResManager.loadKDString("未匹配到对应指标，请传入正确的字段“{0}”进行匹配，或检查指标是否为后台录入指标。",
                    "IndicatorScoreImportDomainService_4", "opmc-epa-business", "perffilenumber,areaname,indctrname"));
        }
        return ApiResult.toMap(ApiResult.success(map));
    }

    /**
     * 处理加减分指标
     */
    private Map<String, Object> processAddSubIndicator(Map<Long, String> fileNumberObjMap,
            Map<String, Map<String, Object>> indParamMap) {
        Collection<Long> objIds = fileNumberObjMap.keySet();
        // Maps area instance id to evaluation object id, so each area instance can later be traced
        // back to its perf file number.
        Map<Long, Long> areaInsIdMap = new HashMap<>(objIds.size());
        DynamicObject[] objects = new ActivityEvaluationObjectEntityService().queryActEvalObjByIds(new ArrayList<>(objIds));
        for (DynamicObject object : objects) {
            DynamicObjectCollection areaEntry = object.getDynamicObjectCollection("areaentry");
            for (DynamicObject area : areaEntry) {
                // Only area rows registered to the plus-minus area are taken; instances of other
                // areas of the same object are ignored.
                if (area.getLong("areareg.id") == AssessRuleConstants.PLUS_MINUS_AREA_PK) {
                    areaInsIdMap.put(area.getLong("areains"), object.getLong("id"));
                }
            }
        }
        QFilter insIdFilter = new QFilter("id", QCP.in, areaInsIdMap.keySet());
        // The custom area name from the area config supplies the key's middle part. In this path
        // the request's areaname must equal areacustname.
        DynamicObject[] areaInsDys = new ObjAddSubAreaInsEntityService().query("areaactevalobj,areaconf.areacustname", new QFilter[]{insIdFilter});
        // k:areainsId,v: perffile number + areacustname
        Map<Long, String> areaInsMap = new HashMap<>(areaInsDys.length);
        for (DynamicObject areaInsDy : areaInsDys) {
            // Every loaded instance id was a key of areaInsIdMap, so the lookup finds its object
            // id.
            long objId = areaInsIdMap.get(areaInsDy.getLong("id"));
            // The prefix is perf file number plus custom area name. For example, "P001" and
            // "Bonus" give "P001Bonus".
            areaInsMap.put(areaInsDy.getLong("id"), fileNumberObjMap.get(objId) + areaInsDy.getString("areaconf.areacustname"));
        }
        List<Long> areaInsIds = Arrays.stream(areaInsDys).map(areaInsDy -> areaInsDy.getLong("id")).collect(Collectors.toList());
        QFilter areaInsFilter = new QFilter("instanceid", QCP.in, areaInsIds);
        // Loads every plus-minus indicator belonging to the collected area instances, whether or
        // not the request names it.
        DynamicObject[] indicatorDys = new ObjAddSubAreaIndicatorEntityService().loadDynamicObjectArray(new QFilter[]{areaInsFilter});
        // No indicator under those instances fails the whole call.
        if (ObjectUtils.isEmpty(indicatorDys)) {
            return ApiResult.toMap(ApiResult.fail(ResManager.loadKDString("字段“{0}”未匹配到对应指标，请传入正确的字段。",
                    "IndicatorScoreImportDomainService_5", "opmc-epa-business", "perffilenumber,areaname,indctrname")));
        }
        // 获取指标实体可编辑字段列表
        DataEntityPropertyCollection properties = indicatorDys[0].getDataEntityType().getProperties();
        Set<String> fields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
        fields.removeAll(ignoreFields);
        Map<String, DynamicObject> successData = new HashMap<>(16);
        for (DynamicObject indicatorDy : indicatorDys) {
            long instanceId = indicatorDy.getLong("instanceid");
            // Appends the indicator name to the instance prefix. For example, "P001Bonus" and
            // "Attendance" give "P001BonusAttendance", which must equal the request key.
            String key = areaInsMap.get(instanceId) + indicatorDy.getString("indctrname");
            // Removing the matched entry leaves only unmatched request items in indParamMap for
            // failed_data.
            Map<String, Object> indInfoMap = indParamMap.remove(key);
            if (!ObjectUtils.isEmpty(indInfoMap)) {
                for (Map.Entry<String, Object> indFieldInfo : indInfoMap.entrySet()) {
                    String field = indFieldInfo.getKey();
                    if (fields.contains(field)) {
                        indicatorDy.set(field, indFieldInfo.getValue());
                    }
                }
                successData.put(key, indicatorDy);
            }
        }
        // 保存指标数据
        new ObjAddSubAreaIndicatorEntityService().save(successData.values().toArray(new DynamicObject[0]));
        // 处理结果
        Map<String, Object> map = new HashMap<>(16);
        map.put("success_data", successData.keySet());
        // As in the normal path, a partial match still returns success, with leftover keys listed
        // as failed.
        map.put("failed_data", indParamMap.keySet());
        if (!ObjectUtils.isEmpty(indParamMap)) {
            map.put("failed_msg", ResManager.loadKDString("字段“{0}”未匹配到对应指标，请传入正确的字段。",
                    "IndicatorScoreImportDomainService_5", "opmc-epa-business", "perffilenumber,areaname,indctrname"));
        }
        return ApiResult.toMap(ApiResult.success(map));
    }
}
