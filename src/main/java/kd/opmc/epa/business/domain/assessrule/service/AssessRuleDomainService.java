/*
 * Builds and saves default per-area configuration records for assessment rules, and also loads,
 * copies and updates them by key. Each default builder follows the same sequence: it creates an
 * empty record from its entity service, sets the name and creator, adds one entry row per default
 * area field, saves the record and returns the new key. The normal config orders its rows through
 * NormalAreaFieldSeqEnum, while the other kinds number rows in load order. calculateLevel
 * separately turns a total score into a level row's seq through the score-level mapping of the
 * form's performance level. The class keeps no per-call state, and every entity service is created
 * fresh for each use.
 */
package kd.opmc.epa.business.domain.assessrule.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.EmpInfoConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.enums.NormalAreaFieldSeqEnum;
import kd.opmc.epa.common.constants.AreaConfigConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalModeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreOrLevelEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * 考核规则-领域服务
 *
 */
public class AssessRuleDomainService {

    /**
     * Used only by calculateLevel to log why it gave up and returned an empty level.
     */
    private static final Log LOG = LogFactory.getLog(AssessRuleDomainService.class);

    /**
     * 默认员工信息配置中不启用的字段
     */

    private static final Set<String> DEFAULT_EMP_INFO_CONF_CLOSED = Collections
                    .unmodifiableSet(Sets.newHashSet("joblevel", "superior", "jobseq", "finishdate"));

    /**
     * Callers get the service from ServiceFactory. Since the class has only static constant
     * fields, any instance behaves the same.
     */
    public static AssessRuleDomainService getInstance() {
        return ServiceFactory.getService(AssessRuleDomainService.class);
    }

    /**
     * 获取默认正常类型配置
     *
     * @param assessFormDynObj 考核方案对象
     * @param areaName         名称
     * @param scoreCalcWayEnum 评分计算方式
     * @param evalWayEnum      考核维度
     * @return 新配置主键
     */
    public Long getDefaultNormalConf(DynamicObject assessFormDynObj, Object areaName, ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        // Builds one normal config and saves it at once. Each call inserts a new record, even if
        // the same area name already has one.
        DynamicObject normalConf = new NormalConfigEntityService().generateEmptyDynamicObject();
        normalConf.set("areacustname", areaName);
        normalConf.set("creator", RequestContext.get().getCurrUserId());
        // The default field set depends on both the score calculation way and the evaluation way,
        // so different combinations give different entry rows.
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);
        DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
        // Row order here comes from the field-number enum, not from load order (see
        // initNormalAreaField).
        initNormalAreaField(areaFields, entryEntity);
        String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
        // The score system is copied from the form only when the form's calculation way is WEIGHT.
        // For any other way the field is left as the empty object created it.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            normalConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
        }
        // Result mode is always score and evaluation mode is always FULL_IN in this single-record
        // builder. The batch variant below does not set either field.
        normalConf.set("scoreorlevel", ScoreOrLevelEnum.SCORE.getValue());
        normalConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());
        new NormalConfigEntityService().saveOne(normalConf);
        // The key is read back from the object after saveOne, so the returned value depends on the
        // save having filled in the primary key.
        return (Long) normalConf.getPkValue();
    }

    /**
     * 获取默认正常类型配置
     */
    public Object[] getDefaultNormalConfArr(DynamicObject assessFormDynObj, Map<Long, Object> normalAreaNameAndNewIdMap, ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum) {
        // Batch form of getDefaultNormalConf. Each map key becomes the record id and each value
        // becomes its area name, so the array has exactly one slot per map entry.
        DynamicObject[] dynObjArr = new DynamicObject[normalAreaNameAndNewIdMap.size()];
        // The default fields are loaded once and shared by every record built in the loop, which
        // avoids one query per area.
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);
        int i = 0;
        for (Map.Entry<Long, Object> entry : normalAreaNameAndNewIdMap.entrySet()) {
            DynamicObject normalConf = new NormalConfigEntityService().generateEmptyDynamicObject();
            normalConf.set("areacustname", entry.getValue());
            // The id is set explicitly here, so callers pick the keys ahead of time instead of
            // reading them back after the save.
            normalConf.set("id", entry.getKey());
            normalConf.set("creator", RequestContext.get().getCurrUserId());
            DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
            initNormalAreaField(areaFields, entryEntity);
            String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
            // Same WEIGHT-only rule for the score system as the single-record builder. Unlike that
            // builder, scoreorlevel and evalmode are not set here.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                normalConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
            }
            dynObjArr[i] = normalConf;
            i++;
        }
        // All records are saved in one call, and the save result is returned unchanged to the
        // caller.
        return new NormalConfigEntityService().save(dynObjArr);
    }

    /**
     * 获取默认加减法类型配置
     *
     * @param areaName 名称
     * @return 新配置主键
     */
    public Long getDefaultPlusMinusConf(Object areaName) {
        // Plus-minus default without a score system. It uses initAreaField, so rows are numbered
        // 1..n in load order and evaluation mode is FULL_IN.
        DynamicObject plusMinusConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        plusMinusConf.set("areacustname", areaName);
        plusMinusConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultPlusMinusFields();
        DynamicObjectCollection entryEntity = plusMinusConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        plusMinusConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());
        new PlusMinusConfigEntityService().saveOne(plusMinusConf);
        return (Long) plusMinusConf.getPkValue();
    }

    /**
     * 获取默认加减法类型配置
     *
     * @param assessFormDynObj 考核方案对象
     * @param areaName         名称
     * @return 新配置主键
     */
    public Long getDefaultPlusMinusConf(DynamicObject assessFormDynObj, Object areaName) {
        // Same as the single-argument overload, but this one also copies the form's score system
        // unconditionally, whatever the form's calculation way.
        DynamicObject plusMinusConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        plusMinusConf.set("areacustname", areaName);
        plusMinusConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultPlusMinusFields();
        DynamicObjectCollection entryEntity = plusMinusConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        plusMinusConf.set("evalmode", EvalModeEnum.FULL_IN.getValue());
        plusMinusConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
        new PlusMinusConfigEntityService().saveOne(plusMinusConf);
        return (Long) plusMinusConf.getPkValue();
    }

    /**
     * 获取默认附件配置
     *
     * @param areaName 名称
     * @return 新配置主键
     */
    public Long getDefaultAttachConf(Object areaName) {
        // Attachment config gets the default attachment fields with sequential seq and the
        // showarea rule. No evaluation mode or score system is set.
        DynamicObject attachConf = new AttachConfigEntityService().generateEmptyDynamicObject();
        attachConf.set("areacustname", areaName);
        attachConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultAttachFields();
        DynamicObjectCollection entryEntity = attachConf.getDynamicObjectCollection("entryentity");
        initAreaField(areaFields, entryEntity);
        new AttachConfigEntityService().saveOne(attachConf);
        return (Long) attachConf.getPkValue();
    }

    /**
     * 获取默认总览类型配置
     */
    public Long getDefaultSumConf(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        DynamicObject sumConf = new SumConfigEntityService().generateEmptyDynamicObject();
        // The summary config takes its display name from the registered summary area record, not
        // from a caller argument.
        DynamicObject sumArea = queryAreaRegByPk(AssessRuleConstants.SUM_AREA_PK);
        sumConf.set("areacustname", sumArea.get("name"));
        sumConf.set("creator", RequestContext.get().getCurrUserId());
        // The field set depends on whether a summary performance level is configured. Rows get
        // only a field, a name and a running seq; showarea is never set here.
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultSumFields(isSetSumPerfLevel, evalWayEnum);
        DynamicObjectCollection entryEntity = sumConf.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq++);
        }
        new SumConfigEntityService().saveOne(sumConf);
        return (Long) sumConf.getPkValue();
    }

    /**
     * 获取默认员工信息类型配置
     */
    public Long getDefaultEmpInfoConf() {
        // Employee info config sets no area name and no creator, only entry rows.
        DynamicObject empInfoConf = new EmpInfoConfigEntityService().generateEmptyDynamicObject();
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultEmpInfoFields();
        DynamicObjectCollection entryEntity = empInfoConf.getDynamicObjectCollection("entryentity");
        // seq counts only the rows actually added. For example, fields A, stdposition, B become
        // rows A=1 and B=2, so there are no gaps.
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            // The stdposition field and the four default-closed fields are left out entirely,
            // rather than being added as disabled rows.
            if (HRStringUtils.equals("stdposition", areaField.getString("number"))
                    || DEFAULT_EMP_INFO_CONF_CLOSED.contains(areaField.getString("number"))) {
                continue;
            }
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("seq", seq++);
        }
        new EmpInfoConfigEntityService().saveOne(empInfoConf);
        return (Long) empInfoConf.getPkValue();
    }

    /**
     * 获取默认定制化类型
     *
     * @return 新配置主键
     */
    public Long getDefaultCustomConf(Object areaName) {
        // Custom config gets one row per default custom field, numbered in load order.
        DynamicObject[] defaultCustomConfFields = new AreaFieldEntityService().queryDefaultCustomConfFields();

        DynamicObject emptyDynamicObject = new CustomConfigEntityService().generateEmptyDynamicObject();
        emptyDynamicObject.set("areacustname", areaName);
        emptyDynamicObject.set("creator", RequestContext.get().getCurrUserId());

        DynamicObjectCollection collection = emptyDynamicObject.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject customConfField : defaultCustomConfFields) {
            DynamicObject newEntry = collection.addNew();
            newEntry.set("areafield", customConfField);
            newEntry.set("fieldcustname", customConfField.getString("name"));
            /* 附件类型详情默认隐藏 */
            if (FieldTypeEnum.Attachment.equals(FieldTypeEnum.getFieldPropEnum(customConfField.getString("proptype")))) {
                newEntry.set("fieldtype", "0");
            } else {
                newEntry.set("fieldtype", "1");
            }
            newEntry.set("seq", seq++);
        }
        new CustomConfigEntityService().saveOne(emptyDynamicObject);
        return emptyDynamicObject.getLong("id");
    }


    /**
     * Shared row builder for the plus-minus and attachment configs. seq runs 1..n in array order,
     * so three fields give seq 1, 2 and 3.
     */
    private void initAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq++);
            // showarea is only written when the target entry type has that property, so the same
            // helper works for config types without it. Fields listed in LIST_FIELDS get "1" and
            // all others get "2".
            if (fieldInfo.containsProperty("showarea")) {
                if (AreaConfigConstants.LIST_FIELDS.contains(areaField.getString("number"))) {
                    fieldInfo.set("showarea", "1");
                } else {
                    fieldInfo.set("showarea", "2");
                }
            }
        }
    }

    /**
     * 考核维度-单条
     *
     * @param pk 考核维度-主键
     * @return 考核维度
     */
    public DynamicObject queryAreaRegByPk(Long pk) {
        return new AreaRegEntityService().queryOne(pk);
    }

    /**
     * 通过主键查询指标类型
     *
     * @param pk 主键
     * @return 指标类型配置
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        return new NormalConfigEntityService().queryOne(pk);
    }

    /**
     * 通过主键查询定制化类型配置
     *
     * @param pk 主键
     * @return 定制化类型配置
     */
    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new CustomConfigEntityService().queryOne(pk);
    }

    /**
     * Loads only the listed properties. Callers that later read or update other properties of
     * these objects will not find them loaded.
     */
    public DynamicObject[] queryNormalConfigByIds(Collection<Long> idColl) {
        return new NormalConfigEntityService().query("areascore,weight,scoresystem," +
                "entryentity.areafield,entryentity.fieldcustname,entryentity.seq, " +
                "entryentity.showarea, areacustname,scoreorlevel,evalmode,evaloption", new QFilter("id", "in", idColl).toArray());
    }

    public void updateNormalConfig(DynamicObject[] normalConfigArr) {
        new NormalConfigEntityService().update(normalConfigArr);
    }

    public void updatePlusMinusConfig(DynamicObject plusMinusConfig) {
        new PlusMinusConfigEntityService().updateOne(plusMinusConfig);
    }

    /**
     * Returns only the number property of the enabled fields in the custom area.
     */
    public DynamicObject[] queryCustomAreaAllFields() {
        QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.CUSTOM_AREA_PK);
        qFilter.and("enable", "=", "1");
        return new AreaFieldEntityService().query("number", qFilter.toArray());
    }

    /**
     * 从配置方案主表获取是否参与映射
     */
    public Map<Long, Boolean> getIsPartInMap(List<Long> confIdList, Long areaTypeId) {
        // Any area type other than the normal-indicator area is treated as plus-minus. A key from
        // another area type is looked up in the plus-minus table.
        DynamicObject[] configs;
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            configs = new NormalConfigEntityService().queryOriginalConfByPks(confIdList);
        }else {
            configs = new PlusMinusConfigEntityService().queryOriginalConfByPks(confIdList);
        }
        // Keys with no matching record are simply missing from the map, so callers should expect
        // possible null lookups rather than false.
        Map<Long, Boolean> retMap = Maps.newHashMapWithExpectedSize(configs.length);
        for (DynamicObject config : configs) {
            retMap.put(config.getLong("id"), config.getBoolean("ispartin"));
        }
        return retMap;
    }

    /**
     * Copy pattern shared by every copy method: load the source, copy its properties into a fresh
     * empty record, save, and return the key read from the saved copy.
     */
    public Long copyNormalConfigByPk(Long pk) {
        DynamicObject conf = new NormalConfigEntityService().queryOne(pk);
        DynamicObject newConf = new NormalConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new NormalConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new PlusMinusConfigEntityService().queryOne(pk);
    }

    public Long copyPlusMinusConfigByPk(Long pk) {
        DynamicObject conf = new PlusMinusConfigEntityService().queryOne(pk);
        DynamicObject newConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new PlusMinusConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new AttachConfigEntityService().queryOne(pk);
    }

    public Long copyAttachConfigByPk(Long pk) {
        DynamicObject conf = new AttachConfigEntityService().queryOne(pk);
        DynamicObject newConf = new AttachConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new AttachConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    public DynamicObject querySumConfigByPk(Long pk) {
        return new SumConfigEntityService().queryOne(pk);
    }

    public Long copySumConfigByPk(Long pk) {
        DynamicObject conf = new SumConfigEntityService().queryOne(pk);
        DynamicObject newConf = new SumConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new SumConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    public Long copyCustomConfigByPk(Long pk) {
        DynamicObject conf = new CustomConfigEntityService().queryOne(pk);
        DynamicObject newConf = new CustomConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new CustomConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }


    public DynamicObject queryEmpInfoConfigByPk(Long pk) {
        return new EmpInfoConfigEntityService().queryOne(pk);
    }

    public Long copyEmpInfoConfigByPk(Long pk) {
        DynamicObject conf = new EmpInfoConfigEntityService().queryOne(pk);
        DynamicObject newConf = new EmpInfoConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new EmpInfoConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {
        return new AreaFieldEntityService().queryRelatedFields(areaPk, numberList);
    }

    public DynamicObjectCollection queryAssFlowByRule(Long ruleId) {
        return new DynamicObjectCollection();
    }

    /**
     * 计算绩效等级
     *
     * @param assessForm 考核方案记录
     * @param score      总积分
     * @return 对应绩效等级序号
     */
    public String calculateLevel(DynamicObject assessForm, BigDecimal score) {
        // An empty string means no level can be found. It is returned when either the score system
        // or the summary performance level is missing on the form.
        if(assessForm.getDynamicObject("scoresystem")==null || assessForm.getDynamicObject("sumperflevel")==null)return "";
        final long scoreSystemId = assessForm.getLong("scoresystem.id");
        final long sumPerfLevelId = assessForm.getLong("sumperflevel.id");
        // The full performance level is loaded because its nested mapping entries are needed, not
        // just the reference held on the form.
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        //在考评主体记录的考核体系, 映射详情中找出考评主体基本信息的考核体系匹配的映射详情记录
        DynamicObject scoreMapDy = scoreMapEntry.stream().filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId).findFirst().orElse(null);
        // If no mapping entry exists for the form's score system, the method logs the problem and
        // returns an empty string instead of throwing.
        if (scoreMapDy == null) {
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return "";
        }
        //取映射方式
        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // Only mapping by score ranges is handled. Mapping mode "20" logs an error and gives an
        // empty string.
        if (HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Rows are checked in stored order and the first row whose bounds both hold wins, so any
        // overlapping ranges are resolved by row order.
        for (DynamicObject scoreLevelMap : scoreLevelMapEntry) {
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");
            boolean maxCompare = true;
            // A null or zero maximum counts as no upper bound and leaves maxCompare true. A real
            // bound of exactly 0 is therefore ignored, and an unknown operator code also passes.
            if (maxScore != null && maxScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMaxOperation, "10")) {//`<`
                    maxCompare = maxScore.compareTo(score) > 0;
                } else if (HRStringUtils.equals(scoreMaxOperation, "20")) {//`≤`
                    maxCompare = maxScore.compareTo(score) >= 0;
                }
            }

            boolean minCompare = true;
            // The lower bound follows the same rule as the upper bound. For example, with max 90
            // "10" and min 80 "20", a score of 80 matches because 90>80 and 80≥80, but 90 does not
            // because 90>90 is false.
            if (minScore != null && minScore.compareTo(BigDecimal.ZERO) != 0) {
                if (HRStringUtils.equals(scoreMinOperation, "10")) {//`<`
                    minCompare = score.compareTo(minScore) > 0;
                } else if (HRStringUtils.equals(scoreMinOperation, "20")) {//`≤`
                    minCompare = score.compareTo(minScore) >= 0;
                }
            }
            if (maxCompare && minCompare) {
                // The matching row's seq is returned as a string, which makes it the level's
                // position rather than a level key.
                return scoreLevelMap.getString("seq");
            }
        }
        // Also reached when the mapping has no rows, or when the score falls outside every range.
        return "";
    }

    /**
     * 根据ID查询考核维度字段
     */
    public DynamicObject getAreaRegFieldBy(long areaRegFieldId) {
        // Only the name and index properties are loaded.
        return new AreaFieldEntityService().queryOne("name, index", areaRegFieldId);
    }

    /**
     * Same shape as initAreaField, but each row's seq is looked up from NormalAreaFieldSeqEnum by
     * field number, so order comes from the enum rather than the query. The initial value 1 is
     * always overwritten before use.
     */
    private void initNormalAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            seq = NormalAreaFieldSeqEnum.getSeqByFieldNumber(areaField.getString("number"));
            fieldInfo.set("seq", seq);
            // Same showarea rule as initAreaField: "1" for list fields and "2" otherwise, and only
            // when the entry type has the property.
            if (fieldInfo.containsProperty("showarea")) {
                if (AreaConfigConstants.LIST_FIELDS.contains(areaField.getString("number"))) {
                    fieldInfo.set("showarea", "1");
                } else {
                    fieldInfo.set("showarea", "2");
                }
            }
        }
    }
}
