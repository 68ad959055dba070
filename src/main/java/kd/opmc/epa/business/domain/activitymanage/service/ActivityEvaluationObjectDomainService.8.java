/*
 * Validates the areas of evaluation objects: it sums the score or weight of every area whose type
 * is the normal indicator area and compares that sum with the score system's maxscore, with 100,
 * or with a range from 100 up to a form-specific maximum ratio. Each check returns a list of
 * localized messages that name the person by name and number, and an empty list means the object
 * passed. The private batch methods build the area-instance map, and usually the
 * area-configuration map, once for a whole array of objects. They then call the public per-object
 * validators in array order and join their messages. Every per-object validator except
 * validateOutWeightEvalObjEqual first asks AssessActivityEntityService whether the object's
 * activity has a normal area configuration, and it compares nothing when the answer is false.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

public class ActivityEvaluationObjectDomainService {

    /**
     * 校验区域分数之和
     *
     * @param areaInstanceMap 区域实例
     * @param areaEntry       区域录入
     * @param scoreSystemDy   评估表单指定评分体系
     * @return 核验分数
     */
    private BigDecimal checkAreaScore(Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry, DynamicObject scoreSystemDy) {


        // Running total of the normal-area scores; starts at zero, so an entry list with no normal
        // areas yields 0 rather than null.
        BigDecimal sumAreaScore = new BigDecimal(0);
        BigDecimal zeroScore = new BigDecimal(0);

        // Stays true only while every counted area has a non-zero score; a single zero area
        // switches the result from the real sum to the score system's maxscore.
        boolean isModify = true;

        // 校验区域分数之和
        for (DynamicObject areaInfo : areaEntry) {

            // 区域类型
            long areaReg = areaInfo.getLong("areareg.id");
            // Entries of any other area type add nothing to the sum and cannot clear isModify.
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }

            // 区域实例
            long areaInstId = areaInfo.getLong("areains");
            // The entry holds only the instance id; the score itself is read from the preloaded
            // instance map keyed by that id.
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);

            // 区域分数
            BigDecimal areaScore = areaInst.getBigDecimal("areascore");

            sumAreaScore = sumAreaScore.add(areaScore);
            // compareTo ignores scale, so a score stored as 0.00 also counts as zero here.
            if (zeroScore.compareTo(areaScore) == 0) {
                isModify = false;
            }

        }

        // Example: scores 40 and 60 return 100. Scores 40 and 0 return maxscore itself, so the
        // equality test in validateSumEvalObjEqual always passes for that object.
        if (isModify) {
            return sumAreaScore;
        } else {
            return scoreSystemDy.getBigDecimal("maxscore");
        }

    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj  评估对象
     * @param scoreSystemDy  评估表单指定评分体系
     * @param areaInstanceMap 区域实例
     * @return 提示消息
     */
    public List<String> validateSumEvalObjEqual(DynamicObject evaluationObj, DynamicObject scoreSystemDy, Map<Long, DynamicObject> areaInstanceMap) {

        List<String> msgList = new ArrayList<>(10);

        // Only the rows of areaentry are examined; all other fields of the evaluation object are
        // used only for the activity id and the person shown in messages.
        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // The sum comes from checkAreaScore, which may already have been replaced by maxscore when
        // some area scored zero.
        BigDecimal sumAreaScore = this.checkAreaScore(areaInstanceMap, areaEntry, scoreSystemDy);

        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        // This looks up the activity once for every evaluation object validated, so a batch of n
        // objects makes n lookups.
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        if (isExistNomalAreaConf){
            // The sum must equal maxscore exactly, compared ignoring scale, so 100 and 100.00
            // match. Example: maxscore 100 with scores 30 and 50 gives 80 and adds one message.
            if (maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
                msgList.add(
                        ResManager.loadKDString("{0}（{1}）：区域“分值”之和须等于评分分制“基准最高分”。", "ActivityEvaluationObjectDomainService_50",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
            }
        }

        return msgList;

    }

    /**
     * 校验所有评估对象的提交指标
     *
     * @param dynamicObjects 评估对象
     * @param scoreSystem    评估表单指定评分体系
     * @param isEqual        是否等于
     * @return 提示消息
     */
    private List<String> checkSumSubmitIndicator(DynamicObject[] dynamicObjects, DynamicObject scoreSystem, boolean isEqual) {

        // Both maps are built once for the whole array and shared by every per-object call in the
        // loop, so each object's area instances must be contained in them.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // Messages are appended in array order, and each object contributes zero or more
            // lines.
            validateMsg.addAll(validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, false));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标
     *
     * @param dynamicObjects 评估对象
     * @param scoreSystem    评估表单指定评分体系
     * @param isEqual        是否等于
     * @return 提示消息
     */
    private List<String> checkSurpassSumSubmitIndicator(DynamicObject[] dynamicObjects, DynamicObject scoreSystem, boolean isEqual) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // This differs from checkSumSubmitIndicator only in the last flag passed to
            // validateSumEvalObj.
            validateMsg.addAll(validateSumEvalObj(evaluationObj, scoreSystem, areaInstanceMap, areaConfMap, isEqual, true));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // This calls validateWeightEvalObj with isEqual true and isSurpass false, so any total
            // other than exactly 100 is reported with the plain "must equal 100%" text.
            validateMsg.addAll(validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, true, false, isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isEqual         是否等于
     * @param limitMaxRatio   评估表单指定权重限制最高比例
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkOutWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isEqual, BigDecimal limitMaxRatio, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // The caller's isEqual picks between the two-sided range check and the
            // upper-bound-only check, and isSurpass is fixed to false.
            validateMsg.addAll(validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual, false, limitMaxRatio,isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkSurpassWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // With isEqual false, validateWeightEvalObj tests only that the total does not exceed
            // 100, and isSurpass matters only in the isEqual branch, so passing true here leaves
            // the message unchanged.
            validateMsg.addAll(validateWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, false, true, isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的提交指标的权重
     *
     * @param dynamicObjects  评估对象
     * @param isEqual         是否等于
     * @param limitMaxRatio   评估表单指定权重限制最高比例
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    private List<String> checkSurpassOutWeightSubmitIndicator(DynamicObject[] dynamicObjects, boolean isEqual, BigDecimal limitMaxRatio, boolean isIndWeightCtrl) {

        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);
        Map<Long, Long> areaConfMap = queryEvaluationGenAreaConfId(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            // This is the same as checkOutWeightSubmitIndicator, except that isSurpass is true,
            // which selects the message variant that mentions all area weights being greater than
            // zero.
            validateMsg.addAll(validateOutWeightEvalObj(evaluationObj, areaInstanceMap, areaConfMap, isEqual, true, limitMaxRatio, isIndWeightCtrl));
        }

        return validateMsg;

    }

    /**
     * 校验所有评估对象的指标权重问题
     *
     * @param dynamicObjects 评估对象
     * @return 提示消息
     */
    private List<String> checkWeightEqual(DynamicObject[] dynamicObjects) {

        // No area-configuration map is built here, because validateWeightEvalObjEqual only needs
        // the instances.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateWeightEvalObjEqual(evaluationObj, areaInstanceMap));
        }

        return validateMsg;

    }


    /**
     * 校验所有评估对象的指标权重问题
     *
     * @param dynamicObjects 评估对象
     * @param limitMaxRatio  评估表单指定权重限制最高比例
     * @return 提示消息
     */
    private List<String> checkOutWeightEqual(DynamicObject[] dynamicObjects, BigDecimal limitMaxRatio) {

        // limitMaxRatio is passed unchanged to every object and is also printed in each message,
        // so it must not be null.
        Map<Long, DynamicObject> areaInstanceMap = queryEvaluationAreaInstance(dynamicObjects);

        List<String> validateMsg = new ArrayList<>(16);
        for (DynamicObject evaluationObj : dynamicObjects) {
            validateMsg.addAll(validateOutWeightEvalObjEqual(evaluationObj, areaInstanceMap, limitMaxRatio));
        }

        return validateMsg;

    }


    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @return 提示消息
     */
    public List<String> validateWeightEvalObjEqual(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap) {

        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // The returned total is forced to 100 whenever a counted area has zero weight, so such an
        // object always passes the test below.
        BigDecimal sumAreaScore = this.checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));


        if (isExistNomalAreaConf){
            // The total must be exactly 100. Example: weights 30 and 50 give 80, which adds a
            // message; weights 60 and 40 give 100, which passes.
            if (bigDecimal.compareTo(sumAreaScore) != 0 ) {
                msgList.add(
                        ResManager.loadKDString("{0}（{1}）：表单中所有区域“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_2",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
            }
        }
        return msgList;

    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @return 提示消息
     */
    public List<String> validateOutWeightEvalObjEqual(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap, BigDecimal limitMaxRatio) {

        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        BigDecimal sumAreaScore = this.checkAreaWeightScoreEqual(areaInstanceMap, areaEntry);

        // Valid totals lie in the closed range from 100 to limitMaxRatio. Example with
        // limitMaxRatio 120: a total of 110 passes, 95 fails the lower bound and 130 fails the
        // upper one. No activity check is made here, so the range is applied to every object.
        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        // 1、区域累计权重之和小于100%
        // 2、区域累计权重之和 > “评估表单指定权重限制最高比例”
        if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {
            // When limitMaxRatio is below 100 the range is empty, so every total fails except the
            // forced 100 when limitMaxRatio is also exactly 100.
            msgList.add(
                    ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                            "opmc-epa-business",
                            new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
        }

        return msgList;

    }

    /**
     * 校验区域权重之和
     *
     * @param areaInstanceMap 区域实例
     * @param areaEntry       区域录入
     * @return 核验权重
     */
    private BigDecimal checkAreaWeightScoreEqual(Map<Long, DynamicObject> areaInstanceMap, DynamicObjectCollection areaEntry) {


        // Running total of the normal-area weights, which the callers read as percentages compared
        // against 100 and limitMaxRatio.
        BigDecimal sumAreaWeight = new BigDecimal(0);

        BigDecimal zero = new BigDecimal(0);
        BigDecimal oneHundred = new BigDecimal(100);

        // Cleared when a counted area has zero weight, which switches the result to a fixed 100.
        boolean isModify = true;

        // 校验区域权重之和
        for (DynamicObject areaInfo : areaEntry) {

            // 区域类型
            long areaReg = areaInfo.getLong("areareg.id");
            if (!AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaReg)) {
                continue;
            }

            // 区域实例
            long areaInstId = areaInfo.getLong("areains");
            DynamicObject areaInst = areaInstanceMap.get(areaInstId);

            // Entries with no loaded instance are skipped, so they neither add weight nor clear
            // isModify.
            if (HRObjectUtils.isEmpty(areaInst)) {
                continue;
            }

            // 权重
            BigDecimal areaWeight = areaInst.getBigDecimal("areaweight");

            sumAreaWeight = sumAreaWeight.add(areaWeight);
            // compareTo treats 0 and 0.00 alike, so either scale counts as a zero weight.
            if (zero.compareTo(areaWeight) == 0) {
                isModify = false;
            }

        }

        // Example: weights 30, 30 and 40 return 100, and weights 50 and 0 also return 100, because
        // the zero forces that value, even though the real sum is 50.
        if (isModify) {
            return sumAreaWeight;
        } else {
            return oneHundred;
        }

    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param scoreSystemDy   评估表单指定评分体系
     * @param areaInstanceMap 区域实例
     * @param areaConfMap     评估表单指定区域
     * @param isEqual         是否等于
     * @param isSurPass       超额校验标识（此处未使用）
     * @return 提示消息
     */
    public List<String> validateSumEvalObj(DynamicObject evaluationObj, DynamicObject scoreSystemDy, Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurPass) {

        List<String> msgList = new ArrayList<>(10);

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // msgList is passed into checkAndAddAreaScore, so anything that method appends comes
        // before the sum message added below.
        BigDecimal sumAreaScore = this.checkAndAddAreaScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual);


        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        // maxscore is read even when the activity has no normal area configuration, so
        // scoreSystemDy must be non-null for every call.
        BigDecimal maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore");

        // isEqual chooses between an exact match with maxscore and an upper limit only.
        if (isEqual) {
            if (isExistNomalAreaConf){
                if (maxScoreOfSystem.compareTo(sumAreaScore) != 0) {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域“分值”之和须等于评分分制“基准最高分”。", "ActivityEvaluationObjectDomainService_53",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                }
            }


        } else {
            if (isExistNomalAreaConf){
                // A negative result means the sum is greater than maxscore. Example: maxscore 100
                // with a sum of 105 adds a message, and a sum of 90 passes.
                if (maxScoreOfSystem.compareTo(sumAreaScore) < 0) {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域“分值”之和应小于或等于评分分制“基准最高分”。", "ActivityEvaluationObjectDomainService_54",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                }
            }

        }

        return msgList;
    }

    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @param areaConfMap     评估表单指定区域
     * @param isEqual         是否等于
     * @param isSurpass       是否使用“区域权重全部大于0时”的提示
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    public List<String> validateWeightEvalObj(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurpass, boolean isIndWeightCtrl) {

        List<String> msgList = new ArrayList<>(10);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        // When the activity has no normal area configuration, the method returns before the area
        // entries are read, and checkAreaWeightScore is not called.
        if (!isExistNomalAreaConf){
            return msgList;
        }

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        // The shared msgList is handed to checkAreaWeightScore together with isEqual and
        // isIndWeightCtrl, so any messages it adds come before the total check.
        BigDecimal sumAreaScore = this.checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual, isIndWeightCtrl);


        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        // With isEqual the total must be exactly 100; otherwise only totals above 100 are
        // reported, so 80 passes and 110 fails.
        if (isEqual) {
            if (bigDecimal.compareTo(sumAreaScore) != 0) {
                // isSurpass changes only which text is reported; the condition being tested is the
                // same in both cases.
                if (!isSurpass) {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_55",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                } else {
                    msgList.add(
                            ResManager.loadKDString("{0}（{1}）：区域权重全部大于0时，表单中所有区域“权重”之和须等于100%。", "ActivityEvaluationObjectDomainService_56",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
                }
            }
        } else {
            if (bigDecimal.compareTo(sumAreaScore) < 0) {
                msgList.add(
                        ResManager.loadKDString("{0}（{1}）：区域“权重”之和应小于或等于100%。", "ActivityEvaluationObjectDomainService_57",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number")}));
            }
        }

        return msgList;
    }


    /**
     * 校验评估对象
     *
     * @param evaluationObj   评估对象
     * @param areaInstanceMap 区域实例
     * @param areaConfMap     评估表单指定区域
     * @param isEqual         是否等于
     * @param isSurpass       是否使用“区域权重全部大于0时”的提示
     * @param limitMaxRatio   评估表单指定权重限制最高比例
     * @param isIndWeightCtrl 指标权重控制标识
     * @return 提示消息
     */
    public List<String> validateOutWeightEvalObj(DynamicObject evaluationObj, Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap, boolean isEqual, boolean isSurpass, BigDecimal limitMaxRatio, boolean isIndWeightCtrl) {

        List<String> msgList = new ArrayList<>(10);

        AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
        boolean isExistNomalAreaConf = assessActivityEntityService.judgeIsExistNormalAreaConf(evaluationObj.getLong("activity.id"));

        // Same early exit as validateWeightEvalObj: no normal area configuration means an empty
        // list and no further lookups.
        if (!isExistNomalAreaConf){
            return msgList;
        }

        DynamicObjectCollection areaEntry = evaluationObj.getDynamicObjectCollection("areaentry");

        BigDecimal sumAreaScore = this.checkAreaWeightScore(evaluationObj, areaInstanceMap, areaConfMap, msgList, areaEntry, isEqual, isIndWeightCtrl);

        BigDecimal bigDecimal = BigDecimal.valueOf(100);

        // In the isEqual branch the total must lie between 100 and limitMaxRatio inclusive; in the
        // other branch only the upper bound applies. Example with limitMaxRatio 150: a total of 90
        // fails here but passes in the else branch, and 160 fails in both.
        if (isEqual) {

            // 区域累计权重之和小于100%，或大于“评估表单指定权重限制最高比例”
            if (bigDecimal.compareTo(sumAreaScore) > 0 || limitMaxRatio.compareTo(sumAreaScore) < 0) {

                // Both texts report the same range and include limitMaxRatio; isSurpass chooses
                // the one that adds the condition about all area weights being greater than zero.
                if (!isSurpass) {
                    msgList.add(
                            ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_52",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
                } else {
                    msgList.add(
                            ResManager.loadKDString("{0} {1}:区域权重全部大于0时，“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%，大于等于100%。", "ActivityEvaluationObjectDomainService_58",
                                    "opmc-epa-business",
                                    new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
                }

            }

        } else {
            // 区域累计权重之和大于“评估表单指定权重限制最高比例”
            if (limitMaxRatio.compareTo(sumAreaScore) < 0) {
                // This text omits the 100% lower bound, because that bound is not tested in this
                // branch.
                msgList.add(
                        ResManager.loadKDString("{0} {1}:“区域累计权重”需小于等于“评估表单指定权重限制最高比例”：{2}%。", "ActivityEvaluationObjectDomainService_59",
                                "opmc-epa-business",
                                new Object[]{evaluationObj.getString("person.name"), evaluationObj.getString("person.number"), limitMaxRatio}));
            }

        }

        return msgList;
    }

}
