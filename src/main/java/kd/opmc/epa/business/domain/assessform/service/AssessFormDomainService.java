/*
 * Builds, copies and looks up the area configurations attached to an assessment form (normal
 * indicator, plus/minus, attachment, summary and custom areas), and converts a score into a
 * performance level. Each default-config builder creates an empty record from its entity service
 * and stamps the area name and the current user as creator. It then fills the "entryentity" rows
 * from default area fields, numbering seq from 1, saves the record and returns the new primary
 * key. The copy methods follow a load, copy into a fresh record, save pattern, and most query
 * methods delegate straight to an entity service. The score-to-level methods share one lookup
 * path: load the form, find the mapping row for its score system inside its summary performance
 * level, then scan the range rows in order and take the first one that contains the score.
 */
package kd.opmc.epa.business.domain.assessform.service;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaFieldEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AreaRegEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.AttachConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.CustomConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.NormalConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.business.domain.assessrule.entityservice.SumConfigEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

public class AssessFormDomainService {

    private static final Log LOG = LogFactory.getLog(AssessFormDomainService.class);

    /**
     * Instances come from ServiceFactory rather than the constructor, so callers should use this
     * accessor to get the registered service.
     */
    public static AssessFormDomainService getInstance(){ return ServiceFactory.getService(AssessFormDomainService.class);}


    // 查找默认正常指标区代码
    public Long  getDefaultNormalConf(DynamicObject assessFormDynObj, Object areaName, ScoreCalcWayEnum scoreCalcWayEnum, EvalWayEnum evalWayEnum){
        DynamicObject normalConf = new NormalConfigEntityService().generateEmptyDynamicObject();
        normalConf.set("areacustname", areaName);
        normalConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultNormalFields(scoreCalcWayEnum, evalWayEnum);

        DynamicObjectCollection entryEntity = normalConf.getDynamicObjectCollection("entryentity");
        // 处理区域字段
        initAreaField(areaFields, entryEntity);
        // 加入打分体系
        String scoreCalcWay = assessFormDynObj.getString("scorecalcway");
        if (!ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
        } else {
            normalConf.set("scoresystem", assessFormDynObj.get("scoresystem"));
        }
        // The key is read only after saveOne, so the value returned is the one the saved record
        // carries.
        new NormalConfigEntityService().saveOne(normalConf);
        return (Long) normalConf.getPkValue();
    }

    // 查找默认加减分指标区代码
    public Long  getDefaultPlusMinusConf(Object areaName){
        DynamicObject plusMinusConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        plusMinusConf.set("areacustname", areaName);
        plusMinusConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultPlusMinusFields();
        DynamicObjectCollection entryEntity = plusMinusConf.getDynamicObjectCollection("entryentity");
        // 处理区域字段
        initAreaField(areaFields, entryEntity);
        new PlusMinusConfigEntityService().saveOne(plusMinusConf);
        return (Long) plusMinusConf.getPkValue();
    }

    // 查找默认附件区域配置
    public Long  getDefaultAttachConf(Object areaName){
        DynamicObject attachConf = new AttachConfigEntityService().generateEmptyDynamicObject();
        attachConf.set("areacustname", areaName);
        attachConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultAttachFields();

        DynamicObjectCollection entryEntity = attachConf.getDynamicObjectCollection("entryentity");
        // 处理区域字段
        initAreaField(areaFields, entryEntity);
        new AttachConfigEntityService().saveOne(attachConf);
        return (Long) attachConf.getPkValue();
    }

	// 查找默认汇总配置
    public Long getDefaultSumConf(boolean isSetSumPerfLevel, EvalWayEnum evalWayEnum) {
        DynamicObject sumConf = new SumConfigEntityService().generateEmptyDynamicObject();
        // The register record is dereferenced without a null check, so the summary area record
        // must exist.
        DynamicObject sumArea = queryAreaRegByPk(AssessRuleConstants.SUM_AREA_PK);
        sumConf.set("areacustname", sumArea.get("name"));
        sumConf.set("creator", RequestContext.get().getCurrUserId());
        DynamicObject[] areaFields = new AreaFieldEntityService().queryDefaultSumFields(isSetSumPerfLevel, evalWayEnum);
        DynamicObjectCollection  entryEntity = sumConf.getDynamicObjectCollection("entryentity");
        // Numbered like initAreaField: with three default fields, the rows get seq 1, 2 and 3 in
        // the order the query returned them.
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq ++);
        }
        new SumConfigEntityService().saveOne(sumConf);
        return (Long) sumConf.getPkValue();
    }

    // 查找默认自定义指标区代码
    public Long  getDefaultCustomConf(Object areaName){
        DynamicObject[] defaultCustomConfFields = new AreaFieldEntityService().queryDefaultCustomConfFields();
        DynamicObject emptyDynamicObject = new CustomConfigEntityService().generateEmptyDynamicObject();
        emptyDynamicObject.set("areacustname", areaName);
        emptyDynamicObject.set("creator", RequestContext.get().getCurrUserId());

        DynamicObjectCollection collection = emptyDynamicObject.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for (DynamicObject customConfField : defaultCustomConfFields) {
            DynamicObject newEntry = collection.addNew();
            newEntry.set("areafield", customConfField);
            newEntry.set("fieldcustname", getCustomFieldName(customConfField));
            // Fields whose "proptype" maps to FieldTypeEnum.Attachment get fieldtype "0"; every
            // other type, including one getFieldPropEnum does not match to Attachment, gets "1".
            if(FieldTypeEnum.Attachment.equals(FieldTypeEnum.getFieldPropEnum(customConfField.getString("proptype")))){
                newEntry.set("fieldtype", "0");
            }else{
                newEntry.set("fieldtype", "1");
            }
            newEntry.set("seq", seq++);
        }
        new CustomConfigEntityService().saveOne(emptyDynamicObject);
        // The key is read through the "id" property after saving, in place of getPkValue as the
        // other builders use.
        return emptyDynamicObject.getLong("id");
    }
    // 根据字段id获取字段显示名称
    private String getCustomFieldName(DynamicObject customConfField) {
        long customFieldId = customConfField.getLong("id");
        if (customFieldId == AssessRuleConstants.CUSTOM_SELF_ASSESSMENT_PK.longValue()) {
            return ResManager.loadKDString("自我评价", "AssessFormDomainService_0", "opmc-epa-business");
        } else if(customFieldId == AssessRuleConstants.CUSTOM_SUPERIOR_ASSESSMENT_PK.longValue()){
            return ResManager.loadKDString("上级评价", "AssessFormDomainService_1", "opmc-epa-business");
        } else if(customFieldId == AssessRuleConstants.CUSTOM_IMPROVEMENT_SUGGEST_PK.longValue()){
            return ResManager.loadKDString("绩效改进建议", "AssessFormDomainService_2", "opmc-epa-business");
        } else if(customFieldId == AssessRuleConstants.CUSTOM_WORK_SUMMARY_PK.longValue()){
            return ResManager.loadKDString("工作总结", "AssessFormDomainService_3", "opmc-epa-business");
        } else if(customFieldId == AssessRuleConstants.CUSTOM_DESCRIPTION_PK.longValue()){
            return ResManager.loadKDString("备注", "AssessFormDomainService_4", "opmc-epa-business");
        } else {
            return customConfField.getString("name");
        }
    }

    // 根据传入的默认字段集合，配置到分录中
    private void initAreaField(DynamicObject[] areaFields, DynamicObjectCollection entryEntity) {
        int seq = 1;
        for (DynamicObject areaField : areaFields) {
            DynamicObject fieldInfo = entryEntity.addNew();
            fieldInfo.set("areafield", areaField);
            fieldInfo.set("fieldcustname", areaField.get("name"));
            fieldInfo.set("seq", seq ++);
        }
    }
	
	// 根据id查询区域
    public DynamicObject queryAreaRegByPk(Long pk) {
        return new AreaRegEntityService().queryOne(pk);
    }

    // 正常指标配置查询
    public DynamicObject queryNormalConfigByPk(Long pk) {
        return new NormalConfigEntityService().queryOne(pk);
    }

    // 正常指标配置查询
    public DynamicObject[] queryNormalConfigByPk(Object[] pk) {
        return new NormalConfigEntityService().loadDynamicObjectArray(pk);
    }
    // 自定义指标配置查询
    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new CustomConfigEntityService().queryOne(pk);
    }

	// 根据id集合查询正常指标配置
    public DynamicObject[] queryNormalConfigByIds(Collection<Long> idColl) {
        // Only id, area score, weight, score system and the two flags are selected, so no other
        // property is loaded on the returned records.
        return new NormalConfigEntityService().query("id,areascore,weight,scoresystem,isalloweval,isforcedcontrol",new QFilter("id", "in", idColl).toArray());
    }
	
	
    // 更新
    public void updateNormalConfig(DynamicObject[] normalConfigArr) {
        new NormalConfigEntityService().update(normalConfigArr);
    }
    // 查询出所有自定义区域字段
    public DynamicObject[] queryCustomAreaAllFields() {
        // Restricts the query to fields of the custom area whose "enable" equals "1", and selects
        // only "number".
        QFilter qFilter = new QFilter("area", "=", AssessRuleConstants.CUSTOM_AREA_PK);
        qFilter.and("enable", "=", "1");
        return new AreaFieldEntityService().query("number", qFilter.toArray());
    }
	
	// 根据配置主键查询是否参与
    public Map<Long, Boolean> getIsPartInMap(List<Long> confIdList, Long areaTypeId) {
        DynamicObject[] configs = null;
        // 判断是正常指标区还是加减分指标区
        if (AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaTypeId)) {
            configs = new NormalConfigEntityService().queryOriginalConfByPks(confIdList);
        } else {
            configs = new PlusMinusConfigEntityService().queryOriginalConfByPks(confIdList);
        }
        // Sized from the number of configs found, since each contributes one entry.
        Map<Long, Boolean> retMap = Maps.newHashMapWithExpectedSize(configs.length);
        for (DynamicObject config : configs) {
            retMap.put(config.getLong("id"), config.getBoolean("ispartin"));
        }
        return retMap;
    }
    // 复制一个新的正常指标
    public Long copyNormalConfigByPk(Long pk) {
        DynamicObject conf = new NormalConfigEntityService().queryOne(pk);
        DynamicObject newConf = new NormalConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new NormalConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }
    // 加减分指标配置查询
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new PlusMinusConfigEntityService().queryOne(pk);
    }

    // 加减分指标配置查询
    public DynamicObject[] queryPlusMinusConfigsByPk(Object[] pk) {
        return new PlusMinusConfigEntityService().loadDynamicObjectArray(pk);
    }

    // 复制一个新的加减分指标
    public Long copyPlusMinusConfigByPk(Long pk) {
        DynamicObject conf = new PlusMinusConfigEntityService().queryOne(pk);
        DynamicObject newConf = new PlusMinusConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new PlusMinusConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }
	
	// 附加量化值查询
    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new AttachConfigEntityService().queryOne(pk);
    }

    // 附件量化值查询
    public DynamicObject[] queryAttachConfigByPk(Object[] pk) {
        return new AttachConfigEntityService().loadDynamicObjectArray(pk);
    }

    // 复制一个新的附加量化值
    public Long copyAttachConfigByPk(Long pk) {
        DynamicObject conf = new AttachConfigEntityService().queryOne(pk);
        DynamicObject newConf = new AttachConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new AttachConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    // 通过主键查询计算结果汇总信息
    public DynamicObject querySumConfigByPk(Long pk) {
        return new SumConfigEntityService().queryOne(pk);
    }

    // 复制一个新的计算结果汇总信息
    public Long copySumConfigByPk(Long pk) {
        DynamicObject conf = new SumConfigEntityService().queryOne(pk);
        DynamicObject newConf = new SumConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new SumConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }

    // 复制一个新的自定义指标信息
    public Long copyCustomConfigByPk(Long pk) {
        DynamicObject conf = new CustomConfigEntityService().queryOne(pk);
        DynamicObject newConf = new CustomConfigEntityService().generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(conf, newConf);
        new CustomConfigEntityService().saveOne(newConf);
        return (Long) newConf.getPkValue();
    }
	
	// 区域编码和字段编码集合查询
    public DynamicObject[] queryRelatedFields(Long areaPk, List<String> numberList) {
        return new AreaFieldEntityService().queryRelatedFields(areaPk, numberList);
    }

    // 查询单个考核方案包含的打分体系
    public DynamicObject queryScoreSystemByAssessForm(Long assessFormId) {
        return new AssessFormEntityService().queryScoreSystemByAssessForm(assessFormId);
}

	// 查询单个考核方案包含的流程id信息
    public DynamicObjectCollection queryAssFlowByAssessForm(Long assessFormId) {
        // Returns an empty collection when the form has no flow record, so callers can iterate
        // without a null check.
        DynamicObject assRule = new AssessFormEntityService().queryAssFlowByAssessForm(assessFormId);
        if (assRule == null) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection flowEntry = assRule.getDynamicObjectCollection("flowentry");
        // 过滤出启用的流程id
        List<Long> flowVid = flowEntry.stream()
                .filter(entry -> entry.getBoolean("isenable"))
                .map(flow -> flow.getLong("flowvid"))
                .collect(Collectors.toList());
        // 过滤出已发布的流程id
        QFilter flowFilter = new QFilter("id", "in", flowVid).and("publishstatus", "=", "20");
        DynamicObject[] workFlow = new WorkFlowEntityService().query("id", new QFilter[]{flowFilter});
        Set<Long> flowIds = Arrays.stream(workFlow).map(flow -> flow.getLong("id")).collect(Collectors.toSet());

        // The result keeps the original entries in their stored order and selects them by whether
        // their flowvid is in the published id set. The test keys on flowvid alone, and the set
        // lookup keeps the pass linear in the number of entries.
        return flowEntry.stream()
                .filter(flow -> flowIds.contains(flow.getLong("flowvid")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    // 根据考核方案id查询考核方案信息
    public DynamicObject queryAssessForm(long assessFormId) {
        return new AssessFormEntityService().queryAssessForm(assessFormId);
    }

    // 根据考核方案id查询考核方案信息
    public DynamicObject queryAssessFormByPKId(Object pk) {
        return new AssessFormEntityService().queryOne(pk);
    }
	
	// 根据考核方案id查询考核方案信息, 用于计算考核单结果时候
    public DynamicObject queryAssessFormForCalcResult(long assessFormId) {
        return new AssessFormEntityService().queryAssessFormForCalcResult(assessFormId);
    }

    /**
     * Converts a score into the level name of the form's summary performance level. It returns ""
     * when the form lacks a score system or summary level, when the mapping is the default kind,
     * or when no range contains the score. It returns null when the level has no mapping row for
     * the form's score system, so callers must handle both results.
     */
    public String calculateLevelName(Long assessFormId, BigDecimal score) {
        DynamicObject assessFormDy = this.queryAssessForm(assessFormId);
        // The form record is dereferenced directly, so assessFormId must refer to an existing
        // form.
        if(assessFormDy.getDynamicObject("scoresystem")==null || assessFormDy.getDynamicObject("sumperflevel")==null){
            return "";
        }

        Long scoreSystemId =  (Long)assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long)assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        // getLong yields a primitive, so == unboxes scoreSystemId and compares by value. Only the
        // first mapping row for that score system is used.
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
                .findFirst().orElse(null);
        if(Objects.isNull(scoreMapDy)){
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return null;
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 打分体系是否默认映射
        if(HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        // Range rows are tested in stored order and the first match wins, so overlapping ranges
        // resolve to the earlier row.
        for(DynamicObject scoreLevelMap : scoreLevelMapEntry){
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

            // A missing or zero upper bound leaves the upper side open. Operation "10" makes the
            // bound strict and "20" makes it inclusive; any other value leaves it open too.
            // Example: with max 90, "20" accepts a score of 90, while "10" rejects 90 but accepts
            // 89.99.
            boolean maxCompare = true;
            if(Objects.nonNull(maxScore) && maxScore.compareTo(BigDecimal.ZERO) != 0){
                if(HRStringUtils.equals(scoreMaxOperation, "10")){
                    maxCompare = maxScore.compareTo(score) > 0;
                }else if(HRStringUtils.equals(scoreMaxOperation, "20")){
                    maxCompare = maxScore.compareTo(score) >= 0;
                }
            }

            // The lower bound follows the same rules. Example: for a row with min 80 under "10"
            // and max 90 under "20", a score of 85 matches, 80 does not, and 90 does. Because zero
            // counts as no bound, a row with min 0 also accepts negative scores.
            boolean minCompare = true;
            if(Objects.nonNull(minScore) && minScore.compareTo(BigDecimal.ZERO) != 0){
                if(HRStringUtils.equals(scoreMinOperation, "10")){
                    minCompare = score.compareTo(minScore) > 0;
                }else if(HRStringUtils.equals(scoreMinOperation, "20")){
                    minCompare = score.compareTo(minScore) >= 0;
                }
            }
            if(maxCompare && minCompare){
                DynamicObjectCollection perfLevelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
                // The row's seq is used as a 1-based index into the level's own "entryentity", so
                // the two lists must line up and seq must lie between 1 and that list's size. For
                // example, seq 3 reads the third level entry.
                return String.valueOf(perfLevelEntry.get(scoreLevelMap.getInt("seq") - 1).getString("levelname"));
            }
        }
        return "";
    }

    /**
     * Same lookup and range scan as calculateLevelName, but returns the matching range row's seq
     * as text instead of resolving it to a level entry. The "" and null outcomes are the same.
     */
    public String calculateLevel(Long assessFormId, BigDecimal score) {
        DynamicObject assessFormDy = this.queryAssessForm(assessFormId);
        if(assessFormDy.getDynamicObject("scoresystem")==null || assessFormDy.getDynamicObject("sumperflevel")==null){
            return "";
        }

        Long scoreSystemId =  (Long)assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long)assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
                .findFirst().orElse(null);
        if(Objects.isNull(scoreMapDy)){
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return null;
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 打分体系是否默认映射
        if(HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return "";
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for(DynamicObject scoreLevelMap : scoreLevelMapEntry){
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

            boolean maxCompare = true;
            if(Objects.nonNull(maxScore) && maxScore.compareTo(BigDecimal.ZERO) != 0){
                if(HRStringUtils.equals(scoreMaxOperation, "10")){
                    maxCompare = maxScore.compareTo(score) > 0;
                }else if(HRStringUtils.equals(scoreMaxOperation, "20")){
                    maxCompare = maxScore.compareTo(score) >= 0;
                }
            }

            boolean minCompare = true;
            if(Objects.nonNull(minScore) && minScore.compareTo(BigDecimal.ZERO) != 0){
                if(HRStringUtils.equals(scoreMinOperation, "10")){
                    minCompare = score.compareTo(minScore) > 0;
                }else if(HRStringUtils.equals(scoreMinOperation, "20")){
                    minCompare = score.compareTo(minScore) >= 0;
                }
            }
            if(maxCompare && minCompare){
                return scoreLevelMap.getString("seq");
            }
        }
        return "";
    }

    /**
     * True only when the form has both a score system and a summary performance level, and that
     * level contains a mapping row for the score system. It does not check the mapping kind, so it
     * can return true where the calculate methods then return "" for a default mapping.
     */
    public boolean isScoreMappingLeval(Long assessFormId) {
        DynamicObject assessFormDy = this.queryAssessForm(assessFormId);
        if(assessFormDy.getDynamicObject("scoresystem")==null || assessFormDy.getDynamicObject("sumperflevel")==null){
            return false;
        }

        Long scoreSystemId = (Long) assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long) assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
                .findFirst().orElse(null);
        if(Objects.isNull(scoreMapDy)){
            return false;
        }
        return true;
    }
	
	// 根据分数计算对应绩效等级的主键
    public String requireLevelPk(Long assessFormId, BigDecimal score) {
        DynamicObject assessFormDy = this.queryAssessForm(assessFormId);
        if(assessFormDy.getDynamicObject("scoresystem")==null || assessFormDy.getDynamicObject("sumperflevel")==null){
            return "";
        }

        Long scoreSystemId =  (Long)assessFormDy.getDynamicObject("scoresystem").getPkValue();
        Long sumPerfLevelId = (Long)assessFormDy.getDynamicObject("sumperflevel").getPkValue();
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumPerfLevelId);
        DynamicObjectCollection scoreMapEntry = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
        DynamicObject scoreMapDy = scoreMapEntry.stream()
                .filter(scoreMap -> scoreMap.getLong("scoresystem.id") == scoreSystemId)
                .findFirst().orElse(null);
        if(Objects.isNull(scoreMapDy)){
            LOG.error("Unable to find score system mapping for performance level, scoreSystemId[{}], sumPerfLevelId[{}]", scoreSystemId, sumPerfLevelId);
            return "";
        }

        String levelScoreMap = scoreMapDy.getString("levelscoremap");
        // 打分体系是否默认映射
        if(HRStringUtils.equals(levelScoreMap, "20")) {
            LOG.error("Mapping by default is not supported");
            return null;
        }
        DynamicObjectCollection scoreLevelMapEntry = scoreMapDy.getDynamicObjectCollection("scoresubentryentity");
        for(DynamicObject scoreLevelMap : scoreLevelMapEntry){
            BigDecimal maxScore = scoreLevelMap.getBigDecimal("maxscore");
            String scoreMaxOperation = scoreLevelMap.getString("scoremaxoperation");
            String scoreMinOperation = scoreLevelMap.getString("scoreminoperation");
            BigDecimal minScore = scoreLevelMap.getBigDecimal("minscore");

            boolean maxCompare = true;
            if(Objects.nonNull(maxScore) && maxScore.compareTo(BigDecimal.ZERO) != 0){
                if(HRStringUtils.equals(scoreMaxOperation, "10")){
                    maxCompare = maxScore.compareTo(score) > 0;
                }else if(HRStringUtils.equals(scoreMaxOperation, "20")){
                    maxCompare = maxScore.compareTo(score) >= 0;
                }
            }

            boolean minCompare = true;
            if(Objects.nonNull(minScore) && minScore.compareTo(BigDecimal.ZERO) != 0){
                if(HRStringUtils.equals(scoreMinOperation, "10")){
                    minCompare = score.compareTo(minScore) > 0;
                }else if(HRStringUtils.equals(scoreMinOperation, "20")){
                    minCompare = score.compareTo(minScore) >= 0;
                }
            }
            if(maxCompare && minCompare){
                DynamicObjectCollection perfLevelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");
                // The same seq-to-index rule as in calculateLevelName applies: seq 2 returns the
                // key of the second level entry.
                return String.valueOf(perfLevelEntry.get(scoreLevelMap.getInt("seq")-1).getPkValue());
            }
        }
        return "";
    }

    /**
     * Maps every level entry of the form's summary performance level from its key to its seq, both
     * as text, the reverse direction of requireLevelPk's seq-to-key lookup. Returns null, not an
     * empty map, when the form has no summary level or the level has no entries. The form is
     * loaded through queryAssessFormByPk instead of queryAssessForm.
     */
    public Map<String, String> requireLevelMap(Long assessFormId) {
        DynamicObject assessForm = new AssessFormEntityService().queryAssessFormByPk(assessFormId);
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        if(Objects.isNull(sumperflevel)){
            return null;
        }
        DynamicObject sumPerfLevel = new PerfLevelEntityService().loadSingle(sumperflevel.getPkValue());
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if( CollectionUtils.isEmpty(entryentity)){
            return null;
        }
        // The capacity hint is fixed at 16 regardless of how many level entries there are.
        Map<String, String> pkAndSeq = Maps.newHashMapWithExpectedSize(16);
                for(DynamicObject entry : entryentity){
                    String entryPk = String.valueOf(entry.getPkValue());
                    String seq = entry.getString("seq");
                    pkAndSeq.put(entryPk, seq);
                }
        return pkAndSeq;
    }

    /**
     * Builds a map from each "areaconfentry.source" to its "areaconfentry.areaconf" over all
     * assessment forms, skipping rows whose source is 0.
     */
    public Map<Long, Long> queryAllAssessForm() {
        QFilter qFilter = new QFilter("areaconfentry.source", "!=", 0);
        DynamicObject[] assessForm = new AssessFormEntityService().queryOriginalArray("id, areaconfentry.areaconf, areaconfentry.source", new QFilter[]{qFilter});
        // The merge function keeps the first value when two rows share a source, so duplicate keys
        // do not make Collectors.toMap throw.
        return Arrays.stream(assessForm).collect(Collectors.toMap(form -> form.getLong("areaconfentry.source"), form -> form.getLong("areaconfentry.areaconf"), (form1, form2) -> form1));
    }

    /**
     * Runs the same query and builds the same source-to-areaconf map as queryAllAssessForm.
     */
    public Map<Long, Long> queryAssessFormByActIds(List<Long> activitySubDynGroupIds) {
        QFilter qFilter = new QFilter("areaconfentry.source", "!=", 0);
        DynamicObject[] assessForm = new AssessFormEntityService().queryOriginalArray("id, areaconfentry.areaconf, areaconfentry.source", new QFilter[]{qFilter});
        // The same first-value-wins merge applies to duplicate sources here.
        return Arrays.stream(assessForm).collect(Collectors.toMap(form -> form.getLong("areaconfentry.source"), form -> form.getLong("areaconfentry.areaconf"), (form1, form2) -> form1));
    }

    public DynamicObject queryScoreSystem(Long assessFormId) {
        return new AssessFormEntityService().queryScoreSystem(assessFormId);
    }
}
