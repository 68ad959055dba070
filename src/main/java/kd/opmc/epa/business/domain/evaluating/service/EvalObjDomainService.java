/*
 * Validates a parameter map and writes its values onto the evaluated-object record named by "id".
 * It returns a map with msg, data, success and errorCode entries. A score key or level key from
 * fixed sets must come with its companion system field, and the chosen key's value is also copied
 * to "fsop" or "flop". Any key that names a property of the loaded record and has a non-null value
 * is set on it before a single save. A save exception is logged and reported as failure rather
 * than thrown.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;

/**
 * @description 被考核得分更新接口
 */
public class EvalObjDomainService {
    private static final Log LOG = LogFactory.getLog(EvalObjDomainService.class);

    private static final String MSG = "msg";

    private static final String DATA = "data";

    private static final String SUCCESS = "success";

    private static final String ERROR_CODE = "errorCode";

    /**
     * Parameter keys accepted as a score. A matching key requires "fsopscoresystem" and is
     * mirrored into "fsop".
     */
    private static final Set<String> SCORES = new HashSet<>(16);

    /**
     * Parameter keys accepted as a level. A matching key requires "floplevel" and is mirrored into
     * "flop".
     */
    private static final Set<String> LEVELS;

    static {
        SCORES.add("sop");
        SCORES.add("mpsop");
        SCORES.add("cfsop");
        SCORES.add("csop");

        LEVELS = new HashSet<>(16);
        LEVELS.add("lop");
        LEVELS.add("mplop");
        LEVELS.add("cflop");
        LEVELS.add("clop");
    }

    /**
     * @param param 待更新数据
     * @return 更新结果数据
     */
    public Map<String, Object> writeEvalResult(Map<String, Object> param) {
        LOG.info("===========================param:{}============================", param);
        // The result starts with failure defaults, so the early returns for an empty map or a
        // missing id report a validation failure. The data list stays empty on every path.
        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put(MSG, "validate request param failed。");
        resultMap.put(DATA, data);
        resultMap.put(SUCCESS, false);
        resultMap.put(ERROR_CODE, "failed");
        if (CollectionUtils.isEmpty(param)) {
            return resultMap;
        }

        if (param.get("id") == null) {
            return resultMap;
        }

        // 更新分数
        Set<String> stringSet = param.keySet();
        boolean isUpdateScore = false;
        String scoreKey = "";
        // The loop stops at the first score key found. If several are present, which one is used
        // depends on the map's key iteration order.
        for (String key : stringSet) {
            if (SCORES.contains(key)) {
                isUpdateScore = true;
                scoreKey = key;
                break;
            }
        }

        // 更新层级
        boolean isUpdateLevel = false;
        String levelKey = "";
        for (String key : stringSet) {
            if (LEVELS.contains(key)) {
                isUpdateLevel = true;
                levelKey = key;
                break;
            }
        }

        // For example, {id: 1, mpsop: 85} without "fsopscoresystem" fails with "mpsop and
        // fsopscoresystem is must input." before any record is loaded.
        if (isUpdateScore) {
            Object scoreObj = param.get(scoreKey);
            Object fSopScoreSystem = param.get("fsopscoresystem");
            if (scoreObj == null || fSopScoreSystem == null) {
                resultMap.put(MSG, MessageFormat.format("{0} and fsopscoresystem is must input.", scoreKey));
                resultMap.put(DATA, data);
                resultMap.put(SUCCESS, false);
                resultMap.put(ERROR_CODE, "failed");
                return resultMap;
            }
        }

        if (isUpdateLevel) {
            Object levelObj = param.get(levelKey);
            Object fLopLevel = param.get("floplevel");
            if (levelObj == null || fLopLevel == null) {
                resultMap.put(MSG, MessageFormat.format("{0} and floplevel is must input.", levelKey));
                resultMap.put(DATA, data);
                resultMap.put(SUCCESS, false);
                resultMap.put(ERROR_CODE, "failed");
                return resultMap;
            }
        }

        ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject dynamicObject = activityEvaluationObjectEntityService.loadSingle(param.get("id"));
        // An id that loads no record ends the call with a failure message that echoes the id.
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            resultMap.put(MSG, MessageFormat.format("id:{0} is not exist evalobj.", param.get("id")));
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
            return resultMap;
        }

        // Keys that are not properties of the record are skipped, and so are null values, which
        // leaves existing fields unchanged.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            if (properties.containsKey(entry.getKey())) {
                if (entry.getValue() != null) {
                    dynamicObject.set(entry.getKey(), entry.getValue());
                }
            }
        }

        // This runs after the general copy, so the chosen score value overrides any "fsop" passed
        // directly. The same holds for "flop" below.
        if (isUpdateScore) {
            dynamicObject.set("fsop", param.get(scoreKey));
        }

        if (isUpdateLevel) {
            dynamicObject.set("flop", param.get(levelKey));
        }

        // Only the saveOne call is inside the try. Its exception turns into a "save data failed"
        // result, and the final log line still runs.
        try {
            activityEvaluationObjectEntityService.saveOne(dynamicObject);
            resultMap.put(MSG, "success");
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, true);
            resultMap.put(ERROR_CODE, "success");
        } catch (Exception exception) {
            LOG.error(exception);
            resultMap.put(MSG, "save data failed。");
            resultMap.put(DATA, data);
            resultMap.put(SUCCESS, false);
            resultMap.put(ERROR_CODE, "failed");
        }

        LOG.info("===========================resultMap:{}============================", resultMap);
        return resultMap;
    }
}
