/*
 * Checks and copies evaluation-object data for assessment activities, working on platform
 * DynamicObject records. The validation helpers compare a target ("to") form against a historical
 * ("from") form, one area at a time. Each failure appends a localized message to msgList and a
 * name/number/reason map to errorReason, so callers collect per-person errors in two parallel
 * shapes. The value helpers copy indicator fields and rescale decimals using the target form's
 * numaccuracy and scaletype. deleteGroup is the only helper that saves changes, detaching
 * evaluation objects from their indicator group.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * Holds no fields, so its helpers share state only through the objects and lists passed in to
 * them.
 */
public class ActivityEvaluationObjectDomainService {
    /**
     * Detaches the given evaluation objects from their indicator group. A null or empty list does
     * nothing, so no load or save runs.
     */
    private void deleteGroup(List<Long> objIds) {
        if(objIds != null && !objIds.isEmpty()){
            DynamicObject[] evalDynamicObject = this.loadDynamicObjectArray(objIds.toArray(new Long[0]));
            // Runs on the freshly loaded objects while indigroup is still set on them, with the
            // false flag passed through unchanged.
            this.deletePreinstallIndicator(evalDynamicObject, false);
            for (DynamicObject dynamicObject : evalDynamicObject) {
                // Here 0L, not null, is the value written to mark an object as having no group.
                dynamicObject.set("indigroup", 0L);
            }
            // Saves the whole array once, after every object has been changed in memory.
            this.saveEvaluationObject(evalDynamicObject);
        }
    }

    /**
     * Copies one indicator field, named by the config's areafield.number, from the source entry to
     * the new entry. When changeNumAccuracy is set, Decimal fields are rescaled to the target
     * form's precision and stored as a plain string. All other values are copied as they are.
     */
    private void setIndicatorEntryField(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject dynamicObject, DynamicObject addNew, DynamicObject config) {
        String number = config.getString("areafield.number");
        String propType = config.getString("areafield.proptype");
        // Skips fields the new entry's type does not define, so a config naming a field missing
        // from the target silently copies nothing.
        if (!addNew.getDynamicObjectType().getProperties().containsKey(number)) {
            return;
        }
        // Both conditions must hold. Non-decimal fields, and copies without a precision change,
        // take the raw-value branch.
        if (FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");

            BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
            // numaccuracy must parse as an integer, or parseInt throws NumberFormatException.
            // Example: 1200.00 with accuracy 2 stays 1200.00, stripTrailingZeros turns it into
            // 1.2E+3, and toPlainString gives back "1200" rather than exponent form.
            String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
            addNew.set(number, score);
        } else {
            // Copies the stored value itself, with no rescaling.
            addNew.set(number,dynamicObject.get(number));
        }
    }

    /**
     * Does the same rescaling as the decimal branch of setIndicatorEntryField, but returns a
     * BigDecimal instead of a string.
     */
    private BigDecimal getChangeNum(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, BigDecimal data) {
        // A null value is returned unchanged even when changeNumAccuracy is true.
        if (changeNumAccuracy && data != null) {
            String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
            String scaleType = toActivityAssessFrom.getString("scaletype");
            // Example: 2.500 with accuracy 2 becomes 2.50 and then 2.5. By contrast, 100 becomes
            // 100.00 and then 1E+2 with scale -2, since no toPlainString is applied here.
            return data.setScale((Integer.parseInt(numAccuracy)), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
        } else {
            return data;
        }
    }

    /**
     * Returns true when the source area has no indicators, which means an error was recorded. This
     * is the opposite sense to checkGenArea, where true means the check passed.
     */
    private boolean checkIndicatorAreaData(List<Map<String, Object>> errorReason, List<String> msgList, DynamicObject copyToDynamicObject, String areaName, DynamicObjectCollection fromEntryEntity) {
        // Any non-empty entry collection passes without touching either error list.
        if (fromEntryEntity != null && !fromEntryEntity.isEmpty()) {
            return false;
        }
        String msg = ResManager.loadKDString("{0}（{1}）：当前制定对象评估表单区域“{2}”没有指标，不支持复制。", "ActivityEvaluationObjectDomainService_48", "opmc-epa-business", new Object[]{
                copyToDynamicObject.getString("person.name"),
                copyToDynamicObject.getString("person.number"),
                areaName
        });
        // The same person name and number go into both the message and the error map, so the two
        // lists stay one-to-one.
        msgList.add(msg);
        Map<String, Object> error = new HashMap<>(16);
        error.put("name", copyToDynamicObject.getString("person.name"));
        error.put("number", copyToDynamicObject.getString("person.number"));
        error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”不存在指标，不支持复制。", "ActivityEvaluationObjectDomainService_77", "opmc-epa-business", new Object[]{
                areaName
        }));
        // Exactly one error map is added per call that fails, matching the single message added
        // above.
        errorReason.add(error);
        return true;
    }

    /**
     * 考核区域配置校验
     */
    private boolean checkGenArea(List<Map<String, Object>> errorReason, List<String> msgList, DynamicObject copyToDynamicObject, DynamicObject toActivityAssessFrom, DynamicObject fromActivityAssessFrom, String areaName, DynamicObject fromAreaConfig, DynamicObject toAreaConfig) {
        // Returns true only when every compared setting matches. It stops at the first mismatch,
        // so one call adds at most one message and one error map.
        boolean checkFlag = true;
        // 考核方式
        String scoreCalcWayStr = toActivityAssessFrom.getString("scorecalcway");
        String fromScoreCalcWayStr = fromActivityAssessFrom.getString("scorecalcway");
        // The calculation methods must match first. Every later comparison assumes both forms
        // share the target's method, which is why only the target's value is parsed below.
        if (!HRStringUtils.equals(scoreCalcWayStr, fromScoreCalcWayStr)) {
            checkFlag = false;
            String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                    copyToDynamicObject.getString("person.name"),
                    copyToDynamicObject.getString("person.number"),
                    areaName
            });
            msgList.add(msg);
            Map<String, Object> error = new HashMap<>(16);
            error.put("name", copyToDynamicObject.getString("person.name"));
            error.put("number", copyToDynamicObject.getString("person.number"));
            error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                    areaName
            }));
            errorReason.add(error);
            return checkFlag;
        }
        // Calculation methods other than SUM, WEIGHT or AVG_WEIGHT skip all area comparisons and
        // fall through to return true.
        ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
        // 累加
        if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
            // 配置不一致
            if ((!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("areascore"), toAreaConfig.get("areascore")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))) {
                // Reached when any of the five summed-mode settings differ, including areascore,
                // which the weighted modes do not compare.
                checkFlag = false;
                String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                        copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"),
                        areaName
                });
                msgList.add(msg);
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                        areaName
                }));
                errorReason.add(error);
                return checkFlag;
            }
            // 需要调整分
            boolean isReversePoints = fromAreaConfig.getBoolean("reversepoints");
            // The adjustment settings (adjusttype, upperscore, lowerscore) are compared only when
            // the source area has reversepoints on. Otherwise, differences in them are ignored.
            if (checkFlag && isReversePoints) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))
                ) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                            copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"),
                            areaName});
                    msgList.add(msg);
                    Map<String, Object> error = new HashMap<>(16);
                    error.put("name", copyToDynamicObject.getString("person.name"));
                    error.put("number", copyToDynamicObject.getString("person.number"));
                    error.put("reason", ResManager.loadKDString("当前考核活动评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_75", "opmc-epa-business", new Object[]{
                            areaName
                    }));
                    errorReason.add(error);
                    return checkFlag;
                }
            }
        } else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT) || HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.AVG_WEIGHT)) {// 权重 || 平均加权平均
            // The weighted and average-weighted modes share one rule set, in which weight and
            // scoresystem.id take the place of areascore.
            if ((!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval"))) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("weight"), toAreaConfig.get("weight")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("scoresystem.id"), toAreaConfig.get("scoresystem.id")) ||
                    !HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints"))
            ) {
                checkFlag = false;
                String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                        copyToDynamicObject.getString("person.name"),
                        copyToDynamicObject.getString("person.number"),
                        areaName
                });
                msgList.add(msg);
                Map<String, Object> error = new HashMap<>(16);
                error.put("name", copyToDynamicObject.getString("person.name"));
                error.put("number", copyToDynamicObject.getString("person.number"));
                error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                        areaName
                }));
                errorReason.add(error);
                return checkFlag;
            }
            // 需要调整分
            boolean isReversePoints = fromAreaConfig.getBoolean("reversepoints");
            // Runs the same adjustment comparison as the summed branch, and only when the source
            // area has reversepoints on.
            if (checkFlag && isReversePoints) {
                if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
                        !HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))
                ) {
                    checkFlag = false;
                    String msg = ResManager.loadKDString("{0}（{1}）：当前考核活动评估表单区域“{2}”的配置与历史考核活动评估表单对应“区域”的配置不一致，不支持复制。", "ActivityEvaluationObjectDomainService_47", "opmc-epa-business", new Object[]{
                            copyToDynamicObject.getString("person.name"),
                            copyToDynamicObject.getString("person.number"),
                            areaName
                    });
                    msgList.add(msg);
                    Map<String, Object> error = new HashMap<>(16);
                    error.put("name", copyToDynamicObject.getString("person.name"));
                    error.put("number", copyToDynamicObject.getString("person.number"));
                    error.put("reason", ResManager.loadKDString("当前制定对象评估表单区域“{0}”的配置与历史考核活动评估表单区域的配置不一致，无法复制。", "ActivityEvaluationObjectDomainService_79", "opmc-epa-business", new Object[]{
                            areaName
                    }));
                    errorReason.add(error);
                    return checkFlag;
                }
            }
        }
        // Reached only when no mismatch was found, so checkFlag is still true here.
        return checkFlag;
    }
}
