/*
 * Manages indicator groups for assessment activities. It creates and deletes the area instances a
 * group points to, and copies groups into an activity in two ways: one group at a time with
 * per-area configuration checks, or in bulk by cloning area instances under new ids. It picks
 * unique copy names with full-width parenthesised counters and pushes indicator entries from a
 * group's area instances into the evaluation-object instances linked to them through "areafrom"
 * and "from". Every branch picks the area type by comparing a registration id with the
 * AssessRuleConstants keys, and each type has its own entity service. Evaluation-object totals are
 * recomputed using the assess form's precision and scale type.
 */
package kd.opmc.epa.business.domain.indicator.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.CustomAreaGroupEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaIndicatorEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.ActEvalObjIndicatorServiceImpl;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.assessrule.service.AssessRuleDomainService;
import kd.opmc.epa.business.domain.indicator.entity.AreaNameMappingBo;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.indicator.ext.IIndicatorGroupCopyGenAreaField;
import kd.opmc.epa.business.domain.indicator.ext.IndicatorGroupAreaCopy;
import kd.opmc.epa.business.domain.indicator.ext.impl.DefaultIndicatorGroupCopyGenAreaField;
import kd.opmc.epa.business.domain.indicator.ext.impl.IndicatorGroupAreaCopyImpl;
import kd.opmc.epa.business.domain.scheme.service.ExecuteSchemeDomainService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.common.utils.CodeRuleUtil;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 指标分组
 */
public class IndicatorGroupDomainService{
	/**
	 * Used only to trace the source and target area configurations while a single group is copied.
	 */
	private static final Log LOG = LogFactory.getLog(IndicatorGroupDomainService.class);

	/**
	 * Plain fields of a custom area instance, copied value for value from source to target during
	 * a single-group copy; the collection-valued custom fields are kept out of this list and
	 * handled separately.
	 */
	private static final String[] CUSTOM_AREA_FIELDS = new String []{"customfield1", "customfield2", "customfield3" , "customfield5",
					"customfield6", "customfield7" , "customfield8"};
	/**
	 * Collection-valued fields of a custom area instance; during a copy each element is duplicated
	 * into a new collection owned by the target rather than the source collection being assigned.
	 */
	private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = new String[]{"customfield4", "customfield9", "customfield10"};

    /**
     * Returns the instance held by ServiceFactory; several methods here create instances with the
     * constructor instead, which behaves the same because the class has no instance fields.
     */
    public static IndicatorGroupDomainService getInstance() {
        return ServiceFactory.getService(IndicatorGroupDomainService.class);
    }

	/**
	 * Creates and saves an empty area instance of the type named by the registration id, seeded
	 * from that area's rule configuration, and returns the new instance id. An empty registration,
	 * or an id matching none of the four known area types, returns 0 and saves nothing;
	 * deleteFailAreaIndicators later skips entries whose instance id is 0.
	 */
	public Long initIndicatorArea(DynamicObject areaReg, long confId) {
		if(ObjectUtils.isEmpty(areaReg)){
			return 0L;
		}
		Long areaRegId = areaReg.getLong("id");
		Long assessTableId = 0L;
		// Normal indicator area: area score, weight and score system are taken from the normal
		// configuration identified by confId.
		if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			DynamicObject conf = new AssessRuleDomainService().queryNormalConfigByPk(confId);
			DynamicObject dy = new GenAreaInstanceEntityService().generateEmptyDynamicObject();
			BigDecimal weight = conf.getBigDecimal("weight");
			DynamicObject scoreSystem = conf.getDynamicObject("scoresystem");
			dy.set("areascore", conf.get("areascore"));
			dy.set("areaweight", weight);
			dy.set("scoresystem", scoreSystem);
			// Every new normal area instance gets the same fixed forced-type code.
			dy.set("forcedtype", "10");
			assessTableId = createAssessTableInstance(new GenAreaInstanceEntityService(), dy);
			
		}else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
			DynamicObject conf = new AssessRuleDomainService().queryPlusMinusConfigByPk(confId);
			BigDecimal minusLimit = conf.getBigDecimal("minuslimit");
			BigDecimal plusLimit = conf.getBigDecimal("pluslimit");
			boolean isPartIn = conf.getBoolean("ispartin");
			DynamicObject dy = new AddSubAreaInsEntityService().generateEmptyDynamicObject();
			dy.set("minareascore", minusLimit);
			dy.set("maxareascore", plusLimit);
			dy.set("ispartin", isPartIn);
			assessTableId = createAssessTableInstance(new AddSubAreaInsEntityService(), dy);
			
		}else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
			DynamicObject dy = new AttachAreaInsEntityService().generateEmptyDynamicObject();
			assessTableId = createAssessTableInstance(new AttachAreaInsEntityService(), dy);
		}else if (areaRegId.equals(AssessRuleConstants.CUSTOM_AREA_PK)) {
			DynamicObject dy = new CustomAreaGroupEntityService().generateEmptyDynamicObject();
			assessTableId = createAssessTableInstance(new CustomAreaGroupEntityService(), dy);
		}
		return assessTableId;
	}


	/**
	 * Stamps creation time and the current user onto the unsaved object, persists it through the
	 * given entity service, and reads the id from the object that saveOne returns.
	 */
	private Long createAssessTableInstance(OpmcEntityService entityService, DynamicObject dynamicObject) {
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
		DynamicObject assessTableDy = (DynamicObject)entityService.saveOne(dynamicObject);
		return assessTableDy.getLong("id");
	}
	
	/**
	 * Loads a full assess form by primary key; queryAssessFormByActivityId uses it after resolving
	 * an activity's form reference.
	 */
	public DynamicObject queryAssessForm(Object pk) {
		return new AssessFormEntityService().queryOne(pk);
    }

	public DynamicObject[] queryIndicatorGroups(String selectProperties, QFilter[] filters, String orderBys) {
		return new IndicatorGroupEntityService().query(selectProperties, filters, orderBys);
	}

	/**
	 * Deletes a group together with the area instances its "indareaconfentry" rows point to. The
	 * group is reloaded by id so the entries are complete whatever fields the caller's object
	 * carries, and the instances are deleted before the group row.
	 */
	public void deleteIndicatorGroup(DynamicObject dy) {
		DynamicObject dynamicObject = new IndicatorGroupEntityService().queryOne(dy.getLong("id"));
		DynamicObjectCollection areaConfEntry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
		for (int i = 0; i < areaConfEntry.size(); i++) {
			Long areaInstanceId = ((DynamicObject)areaConfEntry.get(i)).getLong("areainstance");
			DynamicObject areaReg = ((DynamicObject)areaConfEntry.get(i)).getDynamicObject("area");
			Long areaRegId = areaReg.getLong("id");
			// Normal, plus-minus, attach and custom instances are removed here.
			deleteIndicatorArea(areaRegId, areaInstanceId);
		}
		new IndicatorGroupEntityService().deleteOne(dy.getLong("id"));
	}
	
	/**
	 * Deletes one instance through the entity service matching the registration id; any other id
	 * is ignored without error.
	 */
	private void deleteIndicatorArea(Long areaRegId, Long areaId) {
		if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			new GenAreaInstanceEntityService().deleteOne(areaId);
		}else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
			new AddSubAreaInsEntityService().deleteOne(areaId);
		}else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
			new AttachAreaInsEntityService().deleteOne(areaId);
		}else if (areaRegId.equals(AssessRuleConstants.CUSTOM_AREA_PK)) {
			new CustomAreaGroupEntityService().deleteOne(areaId);
		}
	}
	
	/**
	 * Reads the activity's form reference and loads the whole form; returns null when no activity
	 * has the given id.
	 */
	public DynamicObject queryAssessFormByActivityId(Long ActivityId) {
		String ass = "assessform, perfworkflow, scoresystem";
		DynamicObject[] activitys = new AssessActivityEntityService().query(ass, new QFilter[] {new QFilter("id", "=",ActivityId)});
		if(activitys.length == 0){
			return null;
		}
		return  queryAssessForm(activitys[0].getDynamicObject("assessform").getLong("id"));
	}

	public DynamicObject queryOne(Object pkId){
		return new IndicatorGroupEntityService().queryOne(pkId);
	}

	/**
	 * Loads the listed groups with the area-entry fields that the copy methods read, ordered by
	 * the activity's period.
	 */
	public DynamicObject[] queryIndicatorGroups(List<Object> pkIds){
		QFilter qFilter =  new QFilter("id", "in", pkIds);
		return new IndicatorGroupEntityService().query("id,name,description,activity,indareaconfentry.area,indareaconfentry.areainstance,indareaconfentry.areaconf", new QFilter[]{qFilter}, "activity.period");
	}

	/**
	 * True only when both forms have a numaccuracy and the target's is smaller, which means copied
	 * decimals must be rounded down to the target precision. Example: source "4", target "2" gives
	 * true; equal precision, or a larger target precision, gives false and values are copied
	 * unchanged. A non-numeric accuracy string makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean changeNumAccuracy(DynamicObject copyFromAssessFormDy, DynamicObject copyToAssessFormDy){
		String fromNumAccuracy = copyFromAssessFormDy.getString("numaccuracy");
		String toNumAccuracy = copyToAssessFormDy.getString("numaccuracy");
		return HRStringUtils.isNotEmpty(fromNumAccuracy) && HRStringUtils.isNotEmpty(toNumAccuracy)
				&& Integer.parseInt(toNumAccuracy) < Integer.parseInt(fromNumAccuracy);
	}

	/**
	 * Copies one group into the given activity. It builds a new group with a unique name and fresh
	 * area instances that follow the target form's areas. Then, for each target area, it finds the
	 * source area with the same custom name, checks that the two configurations agree, and copies
	 * the indicators. Returns (new group id, (error rows, messages)). The id is 0 when the target
	 * form is missing, the source group is empty, or no area passed; messages pile up for every
	 * failing area even when the copy as a whole succeeds.
	 */
	public Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> copyIndicatorGroup(DynamicObject selectIndicatorGroup, Set<String> isExistNames, Long activityId) {
		List<String> msgList = new ArrayList<>(16);
		List<Map<String, Object>> errorList = new ArrayList<>(16);
		// The target form comes from the activity being copied into, the source form from the
		// group's own activity; both are needed for the precision and calculation-way comparisons.
		DynamicObject assessForm = new IndicatorGroupDomainService().queryAssessFormByActivityId(activityId);
		// Nothing has been created yet, so this early return leaves no records behind.
		if(assessForm == null){
			msgList.add(ResManager.loadKDString("当前评估表单区域的配置已被删除，复制失败。",  "IndicatorGroupDomainService_0", "opmc-epa-business"));
			return new Tuple<>(0L, new Tuple<>(errorList, msgList));
		}
		// An empty source group ends the copy with id 0 before any id is allocated or instance
		// created.
		if (HRObjectUtils.isEmpty(selectIndicatorGroup)) {
			msgList.add(ResManager.loadKDString("所选分组已被删除，复制失败。",  "IndicatorGroupDomainService_1", "opmc-epa-business"));
			return new Tuple<>(0L, new Tuple<>(errorList, msgList));
		}
		DynamicObject copyFromAssessFormDy = new IndicatorGroupDomainService().queryAssessFormByActivityId(selectIndicatorGroup.getLong("activity.id"));
		// copyToAreaMap holds target areas keyed by their configuration's custom area name;
		// copyToAreaRegIdMap maps each target configuration id to that same name so the loop can
		// go from an entry to its name. initAreaIndicators fills both.
		Map<String, AreaNameMappingBo> copyToAreaMap = new HashMap<>(16);
		Map<Long, String> copyToAreaRegIdMap = new HashMap<>(16);
		boolean changeNumAccuracy = changeNumAccuracy(copyFromAssessFormDy, assessForm);
		// Built once from the names already present, so the name chosen below continues the
		// highest counter already used for the same base name.
		Map<String, Integer> isExistNameMap = getExistNameMap(isExistNames);
		// The group gets its id now, but it is saved only if at least one area copies
		// successfully.
		long[] indicatorGroupLongIds = DBServiceHelper.genLongIds("epa_indicatorgroup", 1);
		DynamicObject newIndicatorGroup = new IndicatorGroupEntityService().generateEmptyDynamicObject();
		newIndicatorGroup.set("id", indicatorGroupLongIds[0]);
		String oldName = selectIndicatorGroup.getString("name");
		// getNewName also adds the chosen name to the caller's isExistNames, so the set grows even
		// if the copy later fails.
		String newName = getNewName(oldName, isExistNameMap, isExistNames);
		String userId = RequestContext.get().getUserId();
		Date date = new Date();
		newIndicatorGroup.set("number", CodeRuleUtil.getNumber("epa_indicatorgroup_base", newIndicatorGroup));
		newIndicatorGroup.set("name", newName);
		newIndicatorGroup.set("activity", activityId);
		newIndicatorGroup.set("creator", userId);
		newIndicatorGroup.set("createtime", date);
		newIndicatorGroup.set("modifytime", date);
		newIndicatorGroup.set("modifier", userId);
		DynamicObjectCollection assTableConfOfRule = assessForm.getDynamicObjectCollection("areaconfentry");
		DynamicObjectCollection newIndAreaConfEntry = newIndicatorGroup.getDynamicObjectCollection("indareaconfentry");
		// Creates and saves one empty instance per supported area of the target form and appends
		// an entry for it to the new group. These instances are in the database before any check
		// runs, which is why the failure path must call deleteFailAreaIndicators.
		initAreaIndicators(copyToAreaMap, copyToAreaRegIdMap, assTableConfOfRule, newIndAreaConfEntry);
		DynamicObjectCollection copyFromAreaEntry = selectIndicatorGroup.getDynamicObjectCollection("indareaconfentry");
		Map<String, AreaNameMappingBo> copyFromAreaMap = new HashMap<>(16);
        // Indexes source areas by their configuration's custom area name, so areas are matched by
        // name, not by position or configuration id; two source areas with the same name overwrite
        // each other and the last one wins.
        getCopyFromMap(copyFromAreaEntry, copyFromAreaMap);
		// Becomes true as soon as any area passes its checks; the group is then saved even if
		// other areas failed.
		boolean allFlag = false;
		for (DynamicObject copyToArea : newIndAreaConfEntry) {
			Long areaRegId = copyToArea.getLong("area");
			Long confId = copyToArea.getLong("areaconf");
			// Target area name, found through its configuration id.
			String areaName = copyToAreaRegIdMap.get(confId);
			boolean checkFlag = true;
			// No source area has this name: the area is reported and skipped, and the continue
			// also skips the allFlag update, so this area never counts as copied; its empty
			// instance stays attached to the new group.
			if (copyFromAreaMap.get(areaName) == null){
				String msg = ResManager.loadKDString("分组“{0}”：评估表单区域与当前评估表单区“{1}”的类型不一致，不支持复制。", "IndicatorGroupDomainService_7", "opmc-epa-business", oldName, areaName);
				msgList.add(msg);
				Map<String, Object> error = new HashMap<>(16);
				error.put("name", oldName);
				error.put("reason", ResManager.loadKDString("评估表单区域名称与当前评估表单区域名称“{0}”不一致，无法复制。", "IndicatorGroupDomainService_12", "opmc-epa-business", areaName));
				errorList.add(error);
				continue;
			}
			AreaNameMappingBo fromAreaNameMappingBo = copyFromAreaMap.get(areaName);
			// Same name but a different area type: reported and skipped, so this area never
			// counts as copied; its empty instance stays attached to the new group.
			if (!HRObjectUtils.equals(areaRegId, fromAreaNameMappingBo.getAreaEntry().getLong("area.id"))) {
				String msg = ResManager.loadKDString("分组“{0}”：评估表单区域与当前评估表单区“{1}”的类型不一致，不支持复制。", "IndicatorGroupDomainService_8", "opmc-epa-business", oldName, areaName);
				msgList.add(msg);
				Map<String, Object> error = new HashMap<>(16);
				error.put("name", oldName);
				error.put("reason", ResManager.loadKDString("评估表单区域与当前评估表单区“{0}”的类型不一致，无法复制。", "IndicatorGroupDomainService_13", "opmc-epa-business", areaName));
				errorList.add(error);
				checkFlag = false;
				continue;
			}
			AreaNameMappingBo toAreaNameMappingBo = copyToAreaMap.get(areaName);
			DynamicObject fromArea = fromAreaNameMappingBo.getAreaEntry();
			// The target area's assign page id selects the copy branch for this area.
			String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
			DynamicObject fromAreaConfig = fromAreaNameMappingBo.getAreaConfig();
			DynamicObject toAreaConfig = toAreaNameMappingBo.getAreaConfig();
			// Both configurations are serialized to maps and logged so the comparisons below can
			// be traced.
			LOG.info("=============fromAreaConfig:{}==============", DynamicObjectUtil.serializeToMap(fromAreaConfig));
			LOG.info("===============toAreaConfig:{}===============", DynamicObjectUtil.serializeToMap(toAreaConfig));
			switch (formId) {
				case "epa_genareains_assign":
					// Normal area: both forms must use the same score calculation way. On a
					// mismatch the error is reported and checkFlag is cleared, so the checkFlag
					// guards below add no second message for the same area.
					String scoreCalcWayStr = assessForm.getString("scorecalcway");
					String scoreCalc = copyFromAssessFormDy.getString("scorecalcway");
					if(!HRStringUtils.equals(scoreCalcWayStr, scoreCalc)){
						checkFlag = false;
						String msg = ResManager.loadKDString("分组“{0}”：评估表单区域与当前评估表单区“{1}”的类型不一致，不支持复制。", "IndicatorGroupDomainService_9", "opmc-epa-business", oldName, areaName);
						msgList.add(msg);
						Map<String, Object> error = new HashMap<>(16);
						error.put("name", oldName);
						error.put("reason", ResManager.loadKDString("评估表单区域的配置与当前评估表单区域“{0}”的配置不一致，无法复制。", "IndicatorGroupDomainService_14", "opmc-epa-business", areaName));
						errorList.add(error);
					}

					ScoreCalcWayEnum scoreCalcWay = ScoreCalcWayEnum.getScoreCalcWay(scoreCalcWayStr);
					// Summing way: evaluation, participation and forced-control flags, area score
					// and reversepoints must all be equal in source and target configuration.
					if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.SUM)) {
						// 累加
						if (checkFlag && (!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("areascore"), toAreaConfig.get("areascore")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")))) {

							checkFlag = false;
							String msg = ResManager.loadKDString("分组“{0}”：评估表单区域与当前评估表单区“{1}”的类型不一致，不支持复制。", "IndicatorGroupDomainService_9", "opmc-epa-business", oldName, areaName);
							msgList.add(msg);
							Map<String, Object> error = new HashMap<>(16);
							error.put("name", oldName);
							error.put("reason", ResManager.loadKDString("评估表单区域的配置与当前评估表单区域“{0}”的配置不一致，无法复制。", "IndicatorGroupDomainService_17", "opmc-epa-business", areaName));
							errorList.add(error);
						}

						// Reached only when the checks above passed; with reverse points on in the
						// source, the adjustment type and the upper and lower scores must also
						// match.
						if (checkFlag && fromAreaConfig.getBoolean("reversepoints")) {
							if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
									!HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
									!HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
									!HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))) {

								checkFlag = false;
								String msg = ResManager.loadKDString("分组“{0}”：评估表单区域与当前制定对象评估表单区域“{1}”的配置与不一致，不支持复制。", "IndicatorGroupDomainService_10", "opmc-epa-business", oldName, areaName);
								Map<String, Object> error = new HashMap<>(16);
								error.put("name", oldName);
								error.put("reason", ResManager.loadKDString("评估表单区域的配置与当前评估表单区域“{0}”的配置不一致，无法复制。", "IndicatorGroupDomainService_18", "opmc-epa-business", areaName));
								errorList.add(error);
								msgList.add(msg);
							}
						}
						
					} else if (HRObjectUtils.equals(scoreCalcWay, ScoreCalcWayEnum.WEIGHT)) {
						if (checkFlag && (!HRObjectUtils.equals(fromAreaConfig.get("isalloweval"), toAreaConfig.get("isalloweval")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("isforcedcontrol"), toAreaConfig.get("isforcedcontrol")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("weight"), toAreaConfig.get("weight")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("scoresystem.id"), toAreaConfig.get("scoresystem.id")) ||
								!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")))) {

							checkFlag = false;
							String msg = ResManager.loadKDString("分组“{0}”：评估表单区域与当前评估表单区“{1}”的类型不一致，不支持复制。", "IndicatorGroupDomainService_9", "opmc-epa-business", oldName, areaName);
                            Map<String, Object> error = new HashMap<>(16);
                            error.put("name", oldName);
                            error.put("reason", ResManager.loadKDString("评估表单区域的配置与当前评估表单区域“{0}”的配置不一致，无法复制。", "IndicatorGroupDomainService_19", "opmc-epa-business", areaName));
							errorList.add(error);
							msgList.add(msg);
						}

						// As in the summing branch, with reverse points on the adjustment type and
						// the score bounds must match too.
						if (checkFlag && fromAreaConfig.getBoolean("reversepoints")) {
							if (!HRObjectUtils.equals(fromAreaConfig.get("reversepoints"), toAreaConfig.get("reversepoints")) ||
									!HRObjectUtils.equals(fromAreaConfig.get("adjusttype"), toAreaConfig.get("adjusttype")) ||
									!HRObjectUtils.equals(fromAreaConfig.get("upperscore"), toAreaConfig.get("upperscore")) ||
									!HRObjectUtils.equals(fromAreaConfig.get("lowerscore"), toAreaConfig.get("lowerscore"))) {

								checkFlag = false;
								String msg = ResManager.loadKDString("{0}：评估表单区域的配置与当前评估表单区域“{1}”的配置与不一致，无法复制。", "IndicatorGroupDomainService_20", "opmc-epa-business", oldName, areaName);
								msgList.add(msg);
                                Map<String, Object> error = new HashMap<>(16);
                                error.put("name", oldName);
                                error.put("reason", ResManager.loadKDString("评估表单区域的配置与当前评估表单区域“{0}”的配置不一致，无法复制。", "IndicatorGroupDomainService_21", "opmc-epa-business", areaName));
								errorList.add(error);
							}
						}
					}
					// The source instance is loaded with its entries; a source area with no
					// indicators fails even when its configuration matched.
					DynamicObject copyFromAreaObj = new GenAreaInstanceEntityService().loadSingle(fromArea.getLong("areainstance"));
					DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
					if(fromEntryEntity == null || fromEntryEntity.isEmpty()){
						checkFlag = false;
						String msg = ResManager.loadKDString("分组“{0}”：评估表单区域“{1}”没有指标，不支持复制。", "IndicatorGroupDomainService_11", "opmc-epa-business", oldName, areaName);
						msgList.add(msg);
						Map<String, Object> error = new HashMap<>(16);
						error.put("name", oldName);
						error.put("reason", ResManager.loadKDString("评估表单区域“{0}”不存在指标，无法复制。", "IndicatorGroupDomainService_22", "opmc-epa-business", areaName));
						errorList.add(error);
					}
					// Only an area that passed every check gets its indicators written into the
					// target instance created earlier; a failed area keeps its empty instance.
					if(checkFlag) {
						saveGenAreaInstance(changeNumAccuracy, assessForm, copyToArea, copyFromAreaObj, toAreaConfig);
					}
					break;
				// Plus-minus area: plus and minus limits, ispartin and iscrossscore must match.
				case "epa_addsubareains_assign":
					if (checkFlag && (!HRObjectUtils.equals(fromAreaConfig.get("pluslimit"), toAreaConfig.get("pluslimit")) || !HRObjectUtils.equals(fromAreaConfig.get("minuslimit"), toAreaConfig.get("minuslimit")) || !HRObjectUtils.equals(fromAreaConfig.get("ispartin"), toAreaConfig.get("ispartin"))
							|| !HRObjectUtils.equals(fromAreaConfig.get("iscrossscore"), toAreaConfig.get("iscrossscore")))) {
						String msg = ResManager.loadKDString("分组“{0}”：评估表单区域与当前制定对象评估表单区域“{1}”的配置与不一致，不支持复制。", "IndicatorGroupDomainService_10", "opmc-epa-business", oldName, areaName);
						msgList.add(msg);
						Map<String, Object> error = new HashMap<>(16);
						error.put("name", oldName);
						error.put("reason", ResManager.loadKDString("评估表单区域的配置与当前评估表单区域“{0}”的配置不一致，无法复制。", "IndicatorGroupDomainService_23", "opmc-epa-business", areaName));
						errorList.add(error);
						checkFlag = false;
					}
					// As for normal areas, a source instance without indicator entries fails this
					// area.
					DynamicObject copyFromAddSubAreaObj = new AddSubAreaInsEntityService().loadSingle(fromArea.getLong("areainstance"));
					DynamicObjectCollection fromAddSubEntryEntity = copyFromAddSubAreaObj.getDynamicObjectCollection("entryentity");
					if(fromAddSubEntryEntity == null || fromAddSubEntryEntity.isEmpty()){
						checkFlag = false;
						String msg = ResManager.loadKDString("分组“{0}”：评估表单区域“{1}”没有指标，不支持复制。", "IndicatorGroupDomainService_11", "opmc-epa-business", oldName, areaName);
						msgList.add(msg);
						Map<String, Object> error = new HashMap<>(16);
						error.put("name", oldName);
						error.put("reason", ResManager.loadKDString("评估表单区域“{0}”不存在指标，无法复制。", "IndicatorGroupDomainService_16", "opmc-epa-business", areaName));
						errorList.add(error);
					}
					if(checkFlag) {
						saveAddSubAreaIns(changeNumAccuracy, assessForm, copyToArea, copyFromAddSubAreaObj, toAreaConfig);
					}
					break;
				// Attach areas are not compared by configuration; only a non-empty source is
				// required.
				case "epa_attachareains_assign":
					DynamicObject copyFromAttachAreaObj = new AttachAreaInsEntityService().loadSingle(fromArea.getLong("areainstance"));
					DynamicObjectCollection fromAttachEntryEntity = copyFromAttachAreaObj.getDynamicObjectCollection("entryentity");
					if(fromAttachEntryEntity == null || fromAttachEntryEntity.isEmpty()){
						checkFlag = false;
						String msg = ResManager.loadKDString("分组“{0}”：评估表单区域“{1}”没有指标，不支持复制。", "IndicatorGroupDomainService_11", "opmc-epa-business", oldName, areaName);
						msgList.add(msg);
						Map<String, Object> error = new HashMap<>(16);
						error.put("name", oldName);
						error.put("reason", ResManager.loadKDString("评估表单区域“{0}”不存在指标，无法复制。", "IndicatorGroupDomainService_16", "opmc-epa-business", areaName));
						errorList.add(error);
					}
					if(checkFlag) {
						saveAttachAreaIns(changeNumAccuracy, assessForm, copyToArea, copyFromAttachAreaObj, toAreaConfig);
					}
					break;
				// Custom area: plain fields and duplicated attachment collections are written into
				// the target instance and saved, without consulting checkFlag and without
				// requiring entries.
				case "epa_objcustomarea":
					DynamicObject copyFromCustomAreaObj = new CustomAreaGroupEntityService().loadSingle(fromArea.getLong("areainstance"));
					DynamicObject copyToAreaObj = new CustomAreaGroupEntityService().loadSingle(copyToArea.getLong("areainstance"));
					for (String field : CUSTOM_AREA_FIELDS){
						copyToAreaObj.set(field, copyFromCustomAreaObj.get(field));
					}
					for (String fieldKey : CUSTOM_AREA_ATTACHMENT_FIELDS){
						DynamicObjectCollection attachColl = copyFromCustomAreaObj.getDynamicObjectCollection(fieldKey);
						DynamicObjectType objectType = attachColl.getDynamicObjectType();
						 // The new collection is created with the target object as owner, so the
						 // copied elements belong to the target.
						 MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(objectType, copyToAreaObj);
						 if(attachColl != null){
							 for (DynamicObject attach : attachColl){
							 	if(attach == null){
							 		continue;
								}
								 // Each element is copied into a new object of the same type, so
								 // target and source share no element objects; null elements are
								 // dropped.
								 DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
								 DynamicObjectUtils.copy(attach, copedDy);
								 collection.add(copedDy);
							 }
						 }
						 // An empty or all-null source collection leaves the target field as it
						 // was.
						 if(collection.size() > 0){
							 copyToAreaObj.set(fieldKey, collection);
						 }
					}
					new CustomAreaGroupEntityService().saveOne(copyToAreaObj);
					break;
			}
			// Works as an OR across areas. Example: area A fails and area B passes, so allFlag
			// ends true and the group is saved, with A's empty instance still attached.
			if(!allFlag){
				allFlag = checkFlag;
			}

		}
		// The group is saved only after all of its instances have been filled.
		if(allFlag) {
			new IndicatorGroupEntityService().saveOne(newIndicatorGroup);
			return new Tuple<>(newIndicatorGroup.getLong("id"), new Tuple<>(errorList, msgList));
		}
		// No area passed: every instance initAreaIndicators created is deleted and 0 is returned;
		// the group itself was never saved.
		deleteFailAreaIndicators(newIndAreaConfEntry);
		return new Tuple<>(0L, new Tuple<>(errorList, msgList));
	}

	/**
	 * Replaces the target attach instance's entries with copies of the source entries.
	 * getCopyFieldList gives no usable names for attach areas, so values reach the new entries
	 * only through the loop over the target configuration's area fields, where decimal fields are
	 * rounded when changeNumAccuracy is set. The instance is saved only if the extension point
	 * returns true.
	 */
	private void saveAttachAreaIns(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject copyToArea, DynamicObject copyFromAreaObj, DynamicObject toAreaConfig) {
		DynamicObject copyToAreaObj = new AttachAreaInsEntityService().loadSingle(copyToArea.getLong("areainstance"));
		DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
		// Cleared so the target ends up with exactly the source's entries, in source order.
		toEntryEntity.clear();
		String fields = getCopyFieldList(AssessRuleConstants.ATTACH_AREA_PK);
		// For attach areas the list holds a single empty name, since splitting "" yields one empty
		// element.
		List<String> filedList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
		for (String filed : filedList) {
			// Header fields are names without the entryentity prefix, other than id, that exist on
			// both instance types.
			if (!filed.startsWith("entryentity") && !filed.equals("id") && copyToAreaObj.getDataEntityType().getProperties().containsKey(filed) &&
					copyFromAreaObj.getDataEntityType().getProperties().containsKey(filed)) {
				copyToAreaObj.set(filed, copyFromAreaObj.get(filed));
			}
		}
		int index = 0;
		for (DynamicObject dynamicObject : fromEntryEntity) {
			DynamicObject addNew = toEntryEntity.addNew();
			// Sequence numbers restart at 0 and follow the source order.
			addNew.set("seq", index);
			index++;
			// Each row of the target configuration's entryentity names an area field by number and
			// gives its property type; those rows drive which entry values are copied.
			DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
			for (String filed : filedList) {
				// A name of the form "entryentity.x" copies x from the source entry to the new
				// one; names with any other number of dots are skipped.
				if (filed.startsWith("entryentity")) {
					String[] split = filed.split("\\.");
					if (split.length == 2 && addNew.getDataEntityType().getProperties().containsKey(split[1]) &&
							dynamicObject.getDataEntityType().getProperties().containsKey(split[1])) {
						addNew.set(split[1], dynamicObject.get(split[1]));
					}
				}
			}
			for(DynamicObject config : configEntryEntity){
				String number = config.getString("areafield.number");
				String propType = config.getString("areafield.proptype");
				// Configured fields that the entry type lacks are skipped, so a configuration can
				// list fields this instance type does not store.
				if(!addNew.getDynamicObjectType().getProperties().containsKey(number)){
					continue;
				}
				// When the target precision is lower, decimal fields are rounded with the target
				// form's numaccuracy and scale type and stored as plain strings without trailing
				// zeros. Example: accuracy 1 turns 10.50 into "10.5", and 20.00 into "20".
				if(FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy){
					String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
					String scaleType = toActivityAssessFrom.getString("scaletype");
					BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
					String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy),
							ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
					addNew.set(number, score);
				}else {
					addNew.set(number, dynamicObject.get(number));
				}
			}
		}
		// The extension point may replace the copy logic; its boolean decides whether the target
		// instance is saved.
		boolean result = copyExtPointArea(toActivityAssessFrom, copyToAreaObj, copyFromAreaObj, "epa_attachareains");
		if(result) {
			new AttachAreaInsEntityService().saveOne(copyToAreaObj);
		}
	}

	/**
	 * Same flow as saveAttachAreaIns, but the minimum and maximum area scores are re-rounded onto
	 * the target, a fixed header and entry field list is copied, and each entry's iseditable flag
	 * is carried over.
	 */
	private void saveAddSubAreaIns(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject copyToArea, DynamicObject copyFromAreaObj, DynamicObject toAreaConfig) {
		DynamicObject copyToAreaObj = new AddSubAreaInsEntityService().loadSingle(copyToArea.getLong("areainstance"));
		// Area score bounds go through getChangeNum, so they are rounded only when the target
		// precision is lower.
		copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("minareascore")));
		copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("maxareascore")));
		DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
		// Cleared so the target holds only the copied entries.
		toEntryEntity.clear();
		String fields = getCopyFieldList(AssessRuleConstants.PLUS_MINUS_AREA_PK);
		List<String> filedList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
		for (String filed : filedList) {
			if (!filed.startsWith("entryentity") && !filed.equals("id") && copyToAreaObj.getDataEntityType().getProperties().containsKey(filed) &&
					copyFromAreaObj.getDataEntityType().getProperties().containsKey(filed)) {
				copyToAreaObj.set(filed, copyFromAreaObj.get(filed));
			}
		}
		int index = 0;
		for (DynamicObject dynamicObject : fromEntryEntity) {
			DynamicObject addNew = toEntryEntity.addNew();
			addNew.set("seq", index);
			index++;
			DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
			for (String filed : filedList) {
				if (filed.startsWith("entryentity")) {
					String[] split = filed.split("\\.");
					if (split.length == 2 && addNew.getDataEntityType().getProperties().containsKey(split[1]) &&
                            dynamicObject.getDataEntityType().getProperties().containsKey(split[1])) {
						addNew.set(split[1], dynamicObject.get(split[1]));
					}
				}
			}
			for(DynamicObject config : configEntryEntity){
				String number = config.getString("areafield.number");
				String propType = config.getString("areafield.proptype");
				if(!addNew.getDynamicObjectType().getProperties().containsKey(number)){
					continue;
				}
				if(FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy){
					String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
					String scaleType = toActivityAssessFrom.getString("scaletype");
					BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
					String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy),
							ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
					addNew.set(number, score);
				}else {
					addNew.set(number, dynamicObject.get(number));
				}
			}
			// iseditable is copied for every entry, whatever the configured field lists contain.
			addNew.set("iseditable", dynamicObject.get("iseditable"));
		}
		boolean result = copyExtPointArea(toActivityAssessFrom, copyToAreaObj, copyFromAreaObj, "epa_addsubareains");
		if (result) {
			new AddSubAreaInsEntityService().saveOne(copyToAreaObj);
		}
	}

    /**
     * Returns data rounded to the target form's numaccuracy with its scale type and with trailing
     * zeros stripped, but only when changeNumAccuracy is set and data is non-null; otherwise data
     * is returned unchanged. Example: 85.50 at accuracy 1 gives 85.5. The result can carry a
     * negative scale, since 100.0 strips to 1E+2, which is equal in value.
     */
    private BigDecimal getChangeNum(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, BigDecimal data) {
		if(changeNumAccuracy && data != null){
			String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
			String scaleType = toActivityAssessFrom.getString("scaletype");
			return data.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
		}
		return data;
    }

    /**
     * Replaces the target normal instance's area values and entries with the source's. Weight,
     * area score and score bounds are re-rounded when precision drops, the header and entry field
     * list comes from getCopyFieldList (which an extension can change), and the reverse-points
     * settings of the target configuration can override each entry's evaluation score range. The
     * instance is saved only if the extension point agrees.
     */
    private void saveGenAreaInstance(boolean changeNumAccuracy, DynamicObject toActivityAssessFrom, DynamicObject copyToArea, DynamicObject copyFromAreaObj, DynamicObject toAreaConfig) {
		DynamicObject copyToAreaObj = new GenAreaInstanceEntityService().loadSingle(copyToArea.getLong("areainstance"));
		copyToAreaObj.set("areaweight", getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("areaweight")));
		copyToAreaObj.set("areascore", getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("areascore")));
		copyToAreaObj.set("minareascore", getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("minareascore")));
		copyToAreaObj.set("maxareascore", getChangeNum(changeNumAccuracy, toActivityAssessFrom, copyFromAreaObj.getBigDecimal("maxareascore")));
		DynamicObjectCollection toEntryEntity = copyToAreaObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection fromEntryEntity = copyFromAreaObj.getDynamicObjectCollection("entryentity");
		toEntryEntity.clear();
		String fields = getCopyFieldList(AssessRuleConstants.NORM_INDCTR_AREA_PK);
		List<String> filedList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
		// The primary key's name is excluded from the header copy so the target keeps its own id;
		// if the type has no primary key, the empty name is excluded instead.
		ISimpleProperty primaryKeyObj = copyToAreaObj.getDataEntityType().getPrimaryKey();
		String primaryKey = "";
		if (primaryKeyObj != null){
			primaryKey = primaryKeyObj.getName();
		}
		for (String filed : filedList) {
			if (!filed.startsWith("entryentity") && !filed.equals(primaryKey) && copyToAreaObj.getDataEntityType().getProperties().containsKey(filed) &&
					copyFromAreaObj.getDataEntityType().getProperties().containsKey(filed)) {
				copyToAreaObj.set(filed, copyFromAreaObj.get(filed));
			}
		}
		int index = 0;
		for (DynamicObject dynamicObject : fromEntryEntity) {
			DynamicObject addNew = toEntryEntity.addNew();
			addNew.set("seq", index);
			index++;
			DynamicObjectCollection configEntryEntity = toAreaConfig.getDynamicObjectCollection("entryentity");
			for (String filed : filedList) {
				if (filed.startsWith("entryentity")) {
					String[] split = filed.split("\\.");
					if (split.length == 2 && addNew.getDataEntityType().getProperties().containsKey(split[1]) &&
							dynamicObject.getDataEntityType().getProperties().containsKey(split[1])) {
						addNew.set(split[1], dynamicObject.get(split[1]));
					}
				}
			}
			for(DynamicObject config : configEntryEntity){
				String number = config.getString("areafield.number");
				String propType = config.getString("areafield.proptype");
				if(!addNew.getDynamicObjectType().getProperties().containsKey(number)){
					continue;
				}
				if(FieldTypeEnum.Decimal.getValue().equals(propType) && changeNumAccuracy){
					String numAccuracy = toActivityAssessFrom.getString("numaccuracy");
					String scaleType = toActivityAssessFrom.getString("scaletype");
					BigDecimal sumIndctrScore = dynamicObject.getBigDecimal(number);
					// Unlike the attach and plus-minus copies, the rounded value is stored here as
					// a BigDecimal rather than a string.
					BigDecimal score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy),
							ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros();
					addNew.set(number, score);
				}else {
					addNew.set(number, dynamicObject.get(number));
				}
			}
			// iseditable is carried over for every entry regardless of the field list.
			addNew.set("iseditable", dynamicObject.get("iseditable"));
			// With reverse points on in the target configuration, the NORMAL adjustment type
			// forces every entry's evaluation range to the configuration's lower and upper score;
			// any other type keeps the source entry's range, re-rounded when precision drops.
			if(toAreaConfig.getBoolean("reversepoints")){
				if(HRStringUtils.equals(toAreaConfig.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())){
					addNew.set("minevalscore", toAreaConfig.getBigDecimal("lowerscore"));
					addNew.set("maxevalscore", toAreaConfig.getBigDecimal("upperscore"));
				}else{
					addNew.set("minevalscore", getChangeNum(changeNumAccuracy, toActivityAssessFrom, dynamicObject.getBigDecimal("minevalscore")));
					addNew.set("maxevalscore", getChangeNum(changeNumAccuracy, toActivityAssessFrom, dynamicObject.getBigDecimal("maxevalscore")));
				}
			}
		}
		// The extension point decides whether the filled normal instance is saved.
		boolean result = copyExtPointArea(toActivityAssessFrom, copyToAreaObj, copyFromAreaObj, "epa_genareainstance");
		if(result) {
			new GenAreaInstanceEntityService().saveOne(copyToAreaObj);
		}
	}

    /**
     * Calls copyArea through an HRPluginProxy, with IndicatorGroupAreaCopyImpl passed as the
     * default implementation, and uses the first result. A null first result yields false and no
     * results yield true, and the callers save the target instance only on true.
     */
    private boolean copyExtPointArea(DynamicObject toAssessForm, DynamicObject toArea, DynamicObject fromArea, String entityName) {
		IndicatorGroupAreaCopy indicatorGroupAreaCopy = new IndicatorGroupAreaCopyImpl();
		HRPluginProxy<IndicatorGroupAreaCopy> pluginProxy = HRPlugInProxyFactory.create(indicatorGroupAreaCopy, IndicatorGroupAreaCopy.class,
						"kd.opmc.epa.business.domain.indicator.ext.IndicatorGroupAreaCopy#copyArea", null);
		List<Boolean> results = pluginProxy.callReplaceIfPresent(copy -> copy.copyArea(toAssessForm, toArea, fromArea, entityName));
		if(results != null && !results.isEmpty()){
			return results.get(0) != null && results.get(0);
		}
		return true;
	}

    /**
     * Deletes, through the matching entity service, every area instance that initAreaIndicators
     * created for a group whose copy failed, custom areas included. Entries with no instance id or
     * id 0 are skipped, which covers areas whose instance was never created.
     */
    private void deleteFailAreaIndicators(DynamicObjectCollection newIndAreaConfEntry) {
		for (DynamicObject copyToArea : newIndAreaConfEntry) {
			Long toAreaLong = copyToArea.getLong("areainstance");
			if(HRObjectUtils.isEmpty(toAreaLong) || toAreaLong == 0){
				continue;
			}
			Long areaRegId = copyToArea.getLong("area");
			String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
			switch (formId) {
				case "epa_genareains_assign":
					new GenAreaInstanceEntityService().deleteOne(toAreaLong);
					break;
				case "epa_addsubareains_assign":
					new AddSubAreaInsEntityService().deleteOne(toAreaLong);
					break;
				case "epa_attachareains_assign":
					new AttachAreaInsEntityService().deleteOne(toAreaLong);
					break;
				case "epa_objcustomarea":
					new CustomAreaGroupEntityService().deleteOne(toAreaLong);
			}
		}
	}

	/**
	 * Fills copyFromAreaMap from the source group's entries, keyed by the custom area name of each
	 * entry's configuration, which is loaded from the configuration entity of its type. Entries of
	 * other area types are not added, so the target loop reports their names as missing.
	 */
	private void getCopyFromMap(DynamicObjectCollection copyFromAreaEntry, Map<String, AreaNameMappingBo> copyFromAreaMap) {
        for (DynamicObject dynamicObject : copyFromAreaEntry) {
			Long areaRegId = dynamicObject.getLong("area.id");
			Long confId = dynamicObject.getLong("areaconf");
            String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
            switch (formId) {
                case "epa_genareains_assign":
                	DynamicObject normalConfig = new AssessFormDomainService().queryNormalConfigByPk(confId);
                    copyFromAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, dynamicObject));
                    break;
                case "epa_addsubareains_assign":
					DynamicObject plusMinusConfig = new AssessFormDomainService().queryPlusMinusConfigByPk(confId);
                    copyFromAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, dynamicObject));
                    break;
                case "epa_attachareains_assign":
					DynamicObject attachConfig = new AssessFormDomainService().queryAttachConfigByPk(confId);
                    copyFromAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, dynamicObject));
                    break;
				case "epa_objcustomarea":
					DynamicObject customConfig = new AssessFormDomainService().queryCustomConfigByPk(confId);
					copyFromAreaMap.put(customConfig.getString("areacustname"), new AreaNameMappingBo(customConfig, dynamicObject));
					break;
            }
        }
    }

    /**
     * For each row of the target form's area configuration entry that has one of the four
     * supported types, it creates an instance, appends a group entry holding area, instance,
     * configuration id and the form's seq, and registers the configuration under its custom area
     * name in both maps. Rows of any other type get no entry.
     */
    private void initAreaIndicators(Map<String, AreaNameMappingBo> copyToAreaMap, Map<Long, String> copyToAreaRegIdMap, DynamicObjectCollection assTableConfOfRule, DynamicObjectCollection newIndAreaConfEntry) {
        for (int i = 0; i < assTableConfOfRule.size(); i++) {
			DynamicObject assTableConf = (DynamicObject) assTableConfOfRule.get(i);
			DynamicObject areaReg = assTableConf.getDynamicObject("areareg");
			Long areaRegId = areaReg.getLong("id");
			if (!(AssessRuleConstants.NORM_INDCTR_AREA_PK.equals(areaRegId) || AssessRuleConstants.PLUS_MINUS_AREA_PK.equals(areaRegId) ||
					AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId) || AssessRuleConstants.CUSTOM_AREA_PK.equals(areaRegId))) {
				continue;
			}
			// Saves an empty instance right away; this is why copyIndicatorGroup must delete these
			// instances when the whole copy fails.
			Long areaInstanceId = new IndicatorGroupDomainService().initIndicatorArea(areaReg, assTableConf.getLong("areaconf"));
			DynamicObject addNew = newIndAreaConfEntry.addNew();
			addNew.set("area", areaRegId);
			addNew.set("areainstance", areaInstanceId);
			addNew.set("areaconf", assTableConf.getLong("areaconf"));
			// The entry takes the form row's seq, so the new group's areas follow the form's
			// order.
			addNew.set("seq", assTableConf.getInt("seq"));
			Long confId = assTableConf.getLong("areaconf");
			String formId = AreaRegEnum.get(areaRegId).getEvalObjAreaPageIdOfAssign();
			switch (formId) {
				case "epa_genareains_assign":
					DynamicObject normalConfig = new AssessFormDomainService().queryNormalConfigByPk(confId);
					copyToAreaMap.put(normalConfig.getString("areacustname"), new AreaNameMappingBo(normalConfig, addNew));
					copyToAreaRegIdMap.put(confId, normalConfig.getString("areacustname"));
					break;
				case "epa_addsubareains_assign":
					DynamicObject plusMinusConfig = new AssessFormDomainService().queryPlusMinusConfigByPk(confId);
					copyToAreaMap.put(plusMinusConfig.getString("areacustname"), new AreaNameMappingBo(plusMinusConfig, addNew));
					copyToAreaRegIdMap.put(confId, plusMinusConfig.getString("areacustname"));
					break;
				case "epa_attachareains_assign":
					DynamicObject attachConfig = new AssessFormDomainService().queryAttachConfigByPk(confId);
					copyToAreaMap.put(attachConfig.getString("areacustname"), new AreaNameMappingBo(attachConfig, addNew));
					copyToAreaRegIdMap.put(confId, attachConfig.getString("areacustname"));
					break;
				case "epa_objcustomarea":
					DynamicObject customConfig = new AssessFormDomainService().queryCustomConfigByPk(confId);
					copyToAreaMap.put(customConfig.getString("areacustname"), new AreaNameMappingBo(customConfig, addNew));
					copyToAreaRegIdMap.put(confId, customConfig.getString("areacustname"));
					break;
			}
		}
    }

    /**
     * Returns the comma-separated fields to copy for an area type. The normal area's default list
     * goes through an extension point that may change it, plus-minus uses a fixed list, and attach
     * areas and any other type get an empty string.
     */
    private String getCopyFieldList(Long type) {
			String fields = "";
			if(type.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
				String defaultField = "areascore,areaweight,scoresystem,forcedtype,entryentity.intervalscore";
				IIndicatorGroupCopyGenAreaField indicatorGroupCopyGenAreaField = new DefaultIndicatorGroupCopyGenAreaField();
				HRPluginProxy<IIndicatorGroupCopyGenAreaField> pluginProxy = HRPlugInProxyFactory.create(indicatorGroupCopyGenAreaField, IIndicatorGroupCopyGenAreaField.class,
								"kd.opmc.epa.business.domain.indicator.ext.impl.DefaultIndicatorGroupCopyGenAreaField#setCustomField", null);
				List<String> proxyResult = pluginProxy.callReplaceIfPresent(copyField -> copyField.setCustomField(defaultField));
				// The first proxy result replaces the default list.
				fields = proxyResult.get(0);
			}else if(type.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
				fields = "minareascore,maxareascore,ispartin,entryentity.intervalscore";
			}else if(type.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
				fields = "";
			}
			return fields;
    }

    /**
     * Bulk copy without configuration checks. It loads the normal, plus-minus and attach instances
     * of all selected groups, clones each under a new id, copies each group under a new id and
     * unique name into the activity, and repoints the copied group entries to the cloned instance
     * ids. Instances are saved before groups, and the new group ids come back in input order.
     */
    public List<Long> copyIndicatorGroups(DynamicObject[] selectIndicatorGroups, Set<String> isExistNames, Long activityId) {
		// Entry property names of a normal instance, without id, used to build the select string
		// for the query below.
		List<String> genFieldList = areaListField(AssessRuleConstants.NORM_INDCTR_AREA_PK);
		String defaultField = "id,areascore,areaweight,scoresystem,forcedtype";
		IIndicatorGroupCopyGenAreaField groupCopyGenAreaField = new DefaultIndicatorGroupCopyGenAreaField();
		HRPluginProxy<IIndicatorGroupCopyGenAreaField> pluginProxy = HRPlugInProxyFactory.create(groupCopyGenAreaField, IIndicatorGroupCopyGenAreaField.class,
						"kd.opmc.epa.business.domain.indicator.ext.impl.DefaultIndicatorGroupCopyGenAreaField#setCustomField", null);
		List<String> proxyResult = pluginProxy.callReplaceIfPresent(copyField -> copyField.setCustomField(defaultField));
		// Joins the header fields with the prefixed entry fields. Example: header "id,areascore"
		// and entry fields [a, b] give "id,areascore,entryentity.a,entryentity.b".
		String genAreaInstanceFields = getEntryField(genFieldList, proxyResult.get(0));
		List<String> addSubFieldList = areaListField(AssessRuleConstants.PLUS_MINUS_AREA_PK);
		String addSubAreaInstanceFields = getEntryField(addSubFieldList, "id,minareascore,maxareascore,ispartin");
		List<String> attachFieldList = areaListField(AssessRuleConstants.ATTACH_AREA_PK);
		String attachAreaInstanceFields = getEntryField(attachFieldList, "id");
		// A single map serves all three area types, keyed by old instance id, so each copied group
		// entry can find its clone whatever its type.
		Map<Long, Long> oldAndNewIds = new HashMap<>(16);
		List<Long> genAreaInstanceIds = new ArrayList<>(10);
		List<Long> addSubAreaInstanceIds = new ArrayList<>(10);
		List<Long> attachAreaInstanceIds = new ArrayList<>(10);
		// Collects instance ids by area type across every selected group so each type is loaded
		// with a single query.
		for (DynamicObject dynamicObject : selectIndicatorGroups) {
			DynamicObjectCollection indareaconfentry = dynamicObject.getDynamicObjectCollection("indareaconfentry");
			for (DynamicObject object : indareaconfentry) {
				Long areaId = object.getLong("area.id");
				Long areaInstance = object.getLong("areainstance");
				if (areaId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
					genAreaInstanceIds.add(areaInstance);
				}else if (areaId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
					addSubAreaInstanceIds.add(areaInstance);
				}else if (areaId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
					attachAreaInstanceIds.add(areaInstance);
				}
			}
		}
		// Each type is loaded with the field string built for it, so only those header and entry
		// fields are carried into the clones.
		DynamicObject[] genAreaInstances = new GenAreaInstanceEntityService().query(genAreaInstanceFields, new QFilter[]{new QFilter("id", "in", genAreaInstanceIds)});
		DynamicObject[] addSubAreaInstances = new AddSubAreaInsEntityService().query(addSubAreaInstanceFields,  new QFilter[]{new QFilter("id", "in", addSubAreaInstanceIds)});
		DynamicObject[] attachAreaInstances = new AttachAreaInsEntityService().query(attachAreaInstanceFields,  new QFilter[]{new QFilter("id", "in", attachAreaInstanceIds)});
		List<DynamicObject> copyGenAreaInstances = new ArrayList<>(genAreaInstances.length);
		List<DynamicObject> copyAddSubAreaInstances = new ArrayList<>(addSubAreaInstances.length);
		List<DynamicObject> copyAttachAreaInstances = new ArrayList<>(attachAreaInstances.length);
		List<DynamicObject> copyIndicatorGroups = new ArrayList<>(selectIndicatorGroups.length);
		// One new id per loaded instance, kept in step with the query result by index.
		long[] genLongIds = DBServiceHelper.genLongIds("epa_genareainstance", genAreaInstances.length);
		for(int i = 0; i < genAreaInstances.length; i ++){
			DynamicObject newGenDynamicObject = new GenAreaInstanceEntityService().generateEmptyDynamicObject();
			// Copies first and then overwrites the id, so each clone is saved as a new record
			// rather than replacing the source.
			HRDynamicObjectUtils.copy(genAreaInstances[i], newGenDynamicObject);
			newGenDynamicObject.set("id", genLongIds[i]);
			copyGenAreaInstances.add(newGenDynamicObject);
			oldAndNewIds.put(genAreaInstances[i].getLong("id"), genLongIds[i]);
		}
		long[] addSubLongIds = DBServiceHelper.genLongIds("epa_addsubareains", addSubAreaInstances.length);
		for(int i = 0; i < addSubAreaInstances.length; i ++){
			DynamicObject newAddSubDynamicObject = new AddSubAreaInsEntityService().generateEmptyDynamicObject();
			HRDynamicObjectUtils.copy(addSubAreaInstances[i], newAddSubDynamicObject);
			newAddSubDynamicObject.set("id", addSubLongIds[i]);
			copyAddSubAreaInstances.add(newAddSubDynamicObject);
			oldAndNewIds.put(addSubAreaInstances[i].getLong("id"), addSubLongIds[i]);
		}

		long[] attachLongIds = DBServiceHelper.genLongIds("epa_attachareains", attachAreaInstances.length);
		for(int i = 0; i < attachAreaInstances.length; i ++){
			DynamicObject newAttachDynamicObject = new AttachAreaInsEntityService().generateEmptyDynamicObject();
			HRDynamicObjectUtils.copy(attachAreaInstances[i], newAttachDynamicObject);
			newAttachDynamicObject.set("id", attachLongIds[i]);
			copyAttachAreaInstances.add(newAttachDynamicObject);
			oldAndNewIds.put(attachAreaInstances[i].getLong("id"), attachLongIds[i]);
		}


		// One new id per selected group, in the same order; the result list reports them in that
		// order.
		long[] indicatorGroupLongIds = DBServiceHelper.genLongIds("epa_indicatorgroup", selectIndicatorGroups.length);
		List<Long> result = new ArrayList<>(indicatorGroupLongIds.length);
		// The activity reference is an empty object that carries only the target id.
		DynamicObject activity = new AssessActivityEntityService().generateEmptyDynamicObject();
		activity.set("id", activityId);
		Map<String, Integer> isExistNameMap = getExistNameMap(isExistNames);
		for(int i = 0; i < selectIndicatorGroups.length; i ++){
			DynamicObject newIndicatorGroup = new IndicatorGroupEntityService().generateEmptyDynamicObject();
			// The group is copied together with its area entries, whose instance ids are then
			// swapped for the clones' ids.
			HRDynamicObjectUtils.copy(selectIndicatorGroups[i], newIndicatorGroup);
			newIndicatorGroup.set("id", indicatorGroupLongIds[i]);
			String oldName = selectIndicatorGroups[i].getString("name");
			String newName = getNewName(oldName, isExistNameMap, isExistNames);
			String userId = RequestContext.get().getUserId();
			Date date = new Date();
			newIndicatorGroup.set("name", newName);
			newIndicatorGroup.set("activity", activity);
			newIndicatorGroup.set("creator", userId);
			newIndicatorGroup.set("createtime", date);
			newIndicatorGroup.set("modifytime", date);
			newIndicatorGroup.set("modifier", userId);
			DynamicObjectCollection newIndAreaConfEntry = newIndicatorGroup.getDynamicObjectCollection("indareaconfentry");
			for (DynamicObject dynamicObject : newIndAreaConfEntry) {
				Long areaInstance = dynamicObject.getLong("areainstance");
				Long newId = oldAndNewIds.get(areaInstance);
				if (newId == null && AssessRuleConstants.CUSTOM_AREA_PK.equals(dynamicObject.getLong("area.id"))) {
					newId = copyCustomAreaInstance(areaInstance);
				}
				dynamicObject.set("areainstance", newId);
			}
			copyIndicatorGroups.add(newIndicatorGroup);
			result.add(indicatorGroupLongIds[i]);
		}
		// Nothing is saved until every clone has been built; instances are saved before the groups
		// that refer to them.
		if(copyGenAreaInstances.size() > 0) {
			new GenAreaInstanceEntityService().save(copyGenAreaInstances.toArray(new DynamicObject[0]));
		}
		if(copyAddSubAreaInstances.size() > 0) {
			new AddSubAreaInsEntityService().save(copyAddSubAreaInstances.toArray(new DynamicObject[0]));
		}
		if(copyAttachAreaInstances.size() > 0) {
			new AttachAreaInsEntityService().save(copyAttachAreaInstances.toArray(new DynamicObject[0]));
		}
		if(copyIndicatorGroups.size() > 0) {
			new IndicatorGroupEntityService().save(copyIndicatorGroups.toArray(new DynamicObject[0]));
		}
		return result;
    }

	/**
	 * Saves a new custom area instance holding the plain and collection fields of the given one
	 * and returns its id.
	 */
	private Long copyCustomAreaInstance(Long fromAreaInstanceId) {
		DynamicObject copyFromCustomAreaObj = new CustomAreaGroupEntityService().loadSingle(fromAreaInstanceId);
		DynamicObject copyToAreaObj = new CustomAreaGroupEntityService().generateEmptyDynamicObject();
		for (String field : CUSTOM_AREA_FIELDS){
			copyToAreaObj.set(field, copyFromCustomAreaObj.get(field));
		}
		for (String fieldKey : CUSTOM_AREA_ATTACHMENT_FIELDS){
			DynamicObjectCollection attachColl = copyFromCustomAreaObj.getDynamicObjectCollection(fieldKey);
			MulBasedataDynamicObjectCollection collection = new MulBasedataDynamicObjectCollection(attachColl.getDynamicObjectType(), copyToAreaObj);
			for (DynamicObject attach : attachColl){
				if(attach == null){
					continue;
				}
				DynamicObject copedDy = new DynamicObject(attach.getDynamicObjectType());
				DynamicObjectUtils.copy(attach, copedDy);
				collection.add(copedDy);
			}
			if(collection.size() > 0){
				copyToAreaObj.set(fieldKey, collection);
			}
		}
		return createAssessTableInstance(new CustomAreaGroupEntityService(), copyToAreaObj);
	}

	/**
	 * Maps each base name to the highest counter already in use, with -1 meaning that only the
	 * name without a counter exists. Example: {"A", "A（2）", "A（5）", "B"} gives A→5 and B→-1
	 * whatever order the set is iterated in, because a plain name never overwrites an existing key
	 * and numbered names keep the maximum.
	 */
	@NotNull
	private Map<String, Integer> getExistNameMap(Set<String> isExistNames) {
		Map<String, Integer> isExistNameMap = new HashMap<>(16);
		for (String isExistName : isExistNames) {
			if (!isNumberIndex(isExistName)) {
				if (!isExistNameMap.containsKey(isExistName)) {
					isExistNameMap.put(isExistName, -1);
				}
				continue;
			}
			// The counter lies between the last full-width opening and closing parentheses, and
			// everything before the last opening one is the base name.
			int i = isExistName.lastIndexOf("（");
			int j = isExistName.lastIndexOf("）");
			String index = isExistName.substring(i + 1, j);
			int curIndex = Integer.parseInt(index);
			String subName = isExistName.substring(0, i);
			if (!isExistNameMap.containsKey(subName)) {
				isExistNameMap.put(subName, Integer.parseInt(index));
			} else {
				Integer integer = isExistNameMap.get(subName);
				int max = Math.max(curIndex, integer);
				isExistNameMap.put(subName, max);
			}
		}
		return isExistNameMap;
	}

	/**
	 * True when the name ends with "）", contains "（", and the text between the last "（" and the
	 * last "）" is a non-negative integer without leading zeros. Example: "X（3）" is true, while
	 * "X（03）" and "X（）" are false. A counter beyond int range still passes here but makes the
	 * callers' Integer.parseInt throw.
	 */
	private boolean isNumberIndex(String name) {
		if(!name.endsWith("）")){
			return false;
		}
		if(!name.contains("（")){
			return false;
		}
		int i = name.lastIndexOf("（");
		int j = name.lastIndexOf("）");
		String index = name.substring(i + 1, j);
		String pattern = "^(0|[1-9][0-9]*)$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(index);
		if(m.matches()){
			return true;
		}
		return false;
	}

	/**
	 * Picks a copy name and records it. A name not yet taken is recorded through addExistNameMap
	 * and returned unchanged. A taken name with a counter gets one more than the highest counter
	 * for its base. A taken plain name gets the next counter, starting at 1 when only the plain
	 * name exists. Example: with {"A"} and map A→-1, copying "A" gives "A（1）" and copying it again
	 * gives "A（2）"; with {"A（1）","A（4）"}, copying "A（1）" gives "A（5）".
	 */
	private String getNewName(String oldName, Map<String, Integer> isExistNameMap, Set<String> isExistNames) {
		if(!isExistNames.contains(oldName)){
			addExistNameMap(oldName, isExistNameMap, isExistNames);
			return oldName;
		}
		boolean flag = isNumberIndex(oldName);
		String newName = "";
		if(flag){
			int i = oldName.lastIndexOf("（");
			int j = oldName.lastIndexOf("）");
			String index = oldName.substring(i + 1, j);
			int curIndex = Integer.parseInt(index);
			String subName = oldName.substring(0, i);
			if(isExistNameMap.containsKey(subName)){
				Integer integer = isExistNameMap.get(subName);
				int max = Math.max(curIndex, integer);
				// The counter is raised above both the copied name's own counter and the highest
				// recorded one.
				max ++;
				isExistNameMap.put(subName, max);
				newName = subName + "（" + max + "）";
			}else{
				isExistNameMap.put(subName, curIndex);
				newName = oldName;
			}
		}else{
			if(isExistNameMap.containsKey(oldName)){
				Integer integer = isExistNameMap.get(oldName);
				// -1 means only the plain name exists, so numbering starts at 1.
				int index = integer < 0 ? 1 : ++integer;
				isExistNameMap.put(oldName, index);
				newName = oldName + "（" + index + "）";
			} else{
				isExistNameMap.put(oldName, -1);
				newName = oldName;
			}
		}
		// The chosen name joins the set, so later copies in the same call see it as taken.
		isExistNames.add(newName);
		return newName;
	}

	/**
	 * Records a name that is used as it stands, raising its base's recorded counter when the
	 * name's counter is higher, or registering a plain name with -1, and adds it to the taken set.
	 */
	private void addExistNameMap(String name, Map<String, Integer> isExistNameMap, Set<String> isExistNames) {
		boolean flag = isNumberIndex(name);
		if(flag){
			int i = name.lastIndexOf("（");
			int j = name.lastIndexOf("）");
			String index = name.substring(i + 1, j);
			int curIndex = Integer.parseInt(index);
			String subName = name.substring(0, i);
			if(isExistNameMap.containsKey(subName)){
				Integer integer = isExistNameMap.get(subName);
				int max = Math.max(curIndex, integer);
				isExistNameMap.put(subName, max);
			}else{
				isExistNameMap.put(subName, curIndex);
			}
		}else{
			if(!isExistNameMap.containsKey(name)) {
				isExistNameMap.put(name, -1);
			}
		}
		isExistNames.add(name);
	}

	/**
	 * True when any evaluation object whose assess status is not Exited refers to the group.
	 */
	public boolean isRefActevalObj(Object pkId) {
		QFilter indigroup = new QFilter("indigroup", "=", pkId);
		indigroup.and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
		return new ActivityEvaluationObjectEntityService().isExists(indigroup);
	}
	

	/**
	 * True when the group is used by an evaluation object that has not exited and has a record at
	 * the target-formulating node in either the formulating or the formulated status. A null id or
	 * a Long 0 returns false without querying.
	 */
	public boolean isProcessOrDistrActevalObj(Object pkId) {
		if(pkId == null) {
			return false;
		}
		if(pkId instanceof Long) {
			Long pkIdLong = (Long)pkId;
			if(pkIdLong == 0) {
				return false;
			}
		}
		QFilter indigroup = new QFilter("indigroup", "=", pkId);
		indigroup.and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
		DynamicObject[] actevalObjs = new ActivityEvaluationObjectEntityService().query(new QFilter[] {indigroup});
		if(actevalObjs.length == 0) {
			return false;
		}
		// The ids of the active evaluation objects limit the record lookup to objects that use
		// this group.
		List<Long> actevalObjIds = Arrays.stream(actevalObjs).map(item -> item.getLong("id")).collect(Collectors.toList());
		QFilter qFilter = new QFilter("actevalobj", "in", actevalObjIds);
		qFilter.and("assessnode", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
		qFilter.and("nodestatus", "in", Arrays.asList(AssessNodeStatusEnum.TARGET_FORMULATING.getStatus(),
			AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()));
		
		return new ActivityObjRecordEntityService().isExists(qFilter);
	}

    /**
     * Appends a copy of a group area entry to every evaluation-object instance derived from area
     * instance areaId (matched on "areafrom") and saves them. For normal areas, every entry's
     * realweight is then reset to its weight. Nothing is saved when no derived instance exists or
     * the type is not one of the three handled ones.
     */
    public void addObjIndicatorAreaEntry(Long areaRegId, Long areaId, DynamicObject IndicatorAreaEntry) {
		
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			// The select string becomes "id" plus the entry fields of the area type, with from,
			// ispreinstall and realweight also loaded as entry fields through getObjEntryField.
			DynamicObject[] objIndicatorAreas = new ObjGenAreaInsEntityService().query(getObjEntryField(areaField(areaRegId)+",from,ispreinstall,realweight"), 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			buildObjIndicatorArea(IndicatorAreaEntry, objIndicatorAreas);
			
			for (DynamicObject objIndicatorArea : objIndicatorAreas) {
				DynamicObjectCollection entryentity = objIndicatorArea.getDynamicObjectCollection("entryentity");
				for (DynamicObject dynamicObject : entryentity) {
					// realweight is reset for every entry of the instance, not only the one just
					// added.
					dynamicObject.set("realweight", dynamicObject.get("weight"));
				}
			}
			new ObjGenAreaInsEntityService().save(objIndicatorAreas);
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAddSubAreaInsEntityService().query(getObjEntryField(areaField(areaRegId)+",from,ispreinstall"), 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			buildObjIndicatorArea(IndicatorAreaEntry, objIndicatorAreas);
			new ObjAddSubAreaInsEntityService().save(objIndicatorAreas);
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAttachAreaInsEntityService().query(getObjEntryField(areaField(areaRegId)+",from,ispreinstall"), 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			buildObjIndicatorArea(IndicatorAreaEntry, objIndicatorAreas);
			new ObjAttachAreaInsEntityService().save(objIndicatorAreas);
		}
	}
    
    /**
     * Removes from every derived instance the entries whose "from" equals areaEntryId, renumbers
     * the remaining entries from 1, and saves; does nothing if no instance derives from areaId.
     */
    public void deleteAndUpdateSeqObjIndicatorAreaEntry(Long areaRegId, Long areaId, Long areaEntryId) {
		
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			DynamicObject[] objIndicatorAreas = new ObjGenAreaInsEntityService().query("id,entryentity.seq,entryentity.from", 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			removeObjIndicatorArea(areaEntryId, objIndicatorAreas);
			new ObjGenAreaInsEntityService().save(objIndicatorAreas);
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAddSubAreaInsEntityService().query("id,entryentity.seq,entryentity.from", 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			removeObjIndicatorArea(areaEntryId, objIndicatorAreas);
			new ObjAddSubAreaInsEntityService().save(objIndicatorAreas);
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAttachAreaInsEntityService().query("id,entryentity.seq,entryentity.from", 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			removeObjIndicatorArea(areaEntryId, objIndicatorAreas);
			new ObjAttachAreaInsEntityService().save(objIndicatorAreas);
		}
	}
    
    /**
     * Removes matching entries in place and renumbers the survivors per instance from 1. Example:
     * entries from [x, e, y] with areaEntryId e end as x with seq 1 and y with seq 2.
     */
    private void removeObjIndicatorArea(Long areaEntryId,DynamicObject[] objIndicatorAreas) {
		
		int index = 1;
		for (DynamicObject objIndicatorArea : objIndicatorAreas) {
			DynamicObjectCollection entryentity = objIndicatorArea.getDynamicObjectCollection("entryentity");
			for(int i=0;i< entryentity.size();i++) {
				DynamicObject dynamicObject = (DynamicObject)entryentity.get(i);
				if(areaEntryId.equals(dynamicObject.getLong("from"))) {
					entryentity.remove(i);
					// the next entry has moved into position i
					i--;
				}else {
					dynamicObject.set("seq", index++);
				}
			}
			// Numbering starts again for the next instance.
			index = 1;
		}
	}


	/**
	 * True when some evaluation-object indicator entry of the matching type has "from" equal to
	 * the given entry's primary key; for an area type other than the three handled ones it returns
	 * true without querying.
	 */
	public boolean queryObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {
		Object areaEntryId = IndicatorAreaEntry.getPkValue();
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			DynamicObject[] objIndicatorAreaEntrys = new ObjGenAreaIndicatorEntityService().query("id", 
				new QFilter[] { new QFilter("from","=",areaEntryId)});
			if(objIndicatorAreaEntrys.length == 0) {
				return false;
			}
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
			DynamicObject[] objIndicatorAreaEntrys = new ObjAddSubAreaIndicatorEntityService().query("id", 
				new QFilter[] { new QFilter("from","=",areaEntryId)});
			if(objIndicatorAreaEntrys.length == 0) {
				return false;
			}
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
			DynamicObject[] objIndicatorAreaEntrys = new ObjAttachAreaIndicatorEntityService().query("id", 
				new QFilter[] { new QFilter("from","=",areaEntryId)});
			if(objIndicatorAreaEntrys.length == 0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Loads evaluation-object normal and plus-minus indicator entries by id into one map keyed by
	 * entry id; a plus-minus entry overwrites a normal entry with the same id because it is added
	 * second.
	 */
	public Map<Long,DynamicObject> queryObjIndicatorAreaEntry(List<Long> objGenIndicatorIds,
			List<Long> objAddsubIndicatorIds) {
		Map<Long,DynamicObject> idMaps = new HashMap<Long,DynamicObject>(16);
		DynamicObject[] objGenIndicatorAreaEntrys = new ObjGenAreaIndicatorEntityService().query(areaField(AssessRuleConstants.NORM_INDCTR_AREA_PK), 
				new QFilter[] { new QFilter("id","in",objGenIndicatorIds)});
		
		Arrays.stream(objGenIndicatorAreaEntrys).forEach(item->idMaps.put(item.getLong("id"), item));
		
		DynamicObject[] objAddsubIndicatorAreaEntrys = new ObjAddSubAreaIndicatorEntityService().query(areaField(AssessRuleConstants.PLUS_MINUS_AREA_PK), 
				new QFilter[] { new QFilter("id","in",objAddsubIndicatorIds)});
		
		Arrays.stream(objAddsubIndicatorAreaEntrys).forEach(item->idMaps.put(item.getLong("id"), item));
		
		return idMaps;
	}
    

	/**
	 * Copies every field except id from the group area entry onto each evaluation-object entry
	 * whose "from" points to it and saves them. For normal areas, realweight is then reset to the
	 * weight just copied.
	 */
	public void updateObjIndicatorAreaEntry(Long areaRegId, DynamicObject IndicatorAreaEntry) {
		
		Object areaEntryId = IndicatorAreaEntry.getPkValue();
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			DynamicObject[] objIndicatorAreaEntrys = new ObjGenAreaIndicatorEntityService().query(areaField(areaRegId)+",realweight", 
				new QFilter[] { new QFilter("from","=",areaEntryId)});
			
			if(objIndicatorAreaEntrys.length == 0) {
				return;
			}
			
			for (DynamicObject objIndicatorAreaEntry : objIndicatorAreaEntrys) {
				HRDynamicObjectUtils.copy(IndicatorAreaEntry,objIndicatorAreaEntry,Sets.newHashSet("id"));
				objIndicatorAreaEntry.set("realweight", objIndicatorAreaEntry.get("weight"));
			}
			
			new ObjGenAreaIndicatorEntityService().save(objIndicatorAreaEntrys);
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
			DynamicObject[] objIndicatorAreaEntrys = new ObjAddSubAreaIndicatorEntityService().query(areaField(areaRegId), 
				new QFilter[] { new QFilter("from","=",areaEntryId)});
			
			if(objIndicatorAreaEntrys.length == 0) {
				return;
			}
			
			for (DynamicObject objIndicatorAreaEntry : objIndicatorAreaEntrys) {
				HRDynamicObjectUtils.copy(IndicatorAreaEntry,objIndicatorAreaEntry,Sets.newHashSet("id"));
			}
			new ObjAddSubAreaIndicatorEntityService().save(objIndicatorAreaEntrys);
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
			DynamicObject[] objIndicatorAreaEntrys = new ObjAttachAreaIndicatorEntityService().query(areaField(areaRegId), 
				new QFilter[] { new QFilter("from","=",areaEntryId)});
			
			if(objIndicatorAreaEntrys.length == 0) {
				return;
			}
			
			for (DynamicObject objIndicatorAreaEntry : objIndicatorAreaEntrys) {
				HRDynamicObjectUtils.copy(IndicatorAreaEntry,objIndicatorAreaEntry,Sets.newHashSet("id"));
			}
			new ObjAttachAreaIndicatorEntityService().save(objIndicatorAreaEntrys);
		}
	}
    
    /**
     * Deletes, by filter, every evaluation-object indicator entry of the matching type that was
     * created from the given group entry.
     */
    public void deleteObjIndicatorAreaEntry(Long areaRegId, Long areaEntryId) {
		
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			new ObjGenAreaIndicatorEntityService().deleteByFilter(new QFilter[] { new QFilter("from","=",areaEntryId)});
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
			new ObjAddSubAreaIndicatorEntityService().deleteByFilter(new QFilter[] { new QFilter("from","=",areaEntryId)});
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
			new ObjAttachAreaIndicatorEntityService().deleteByFilter(new QFilter[] { new QFilter("from","=",areaEntryId)});
		}
	}
    
    /**
     * Sets one property to the same value on every instance derived from areaId and saves them.
     * The name serves both as the select list and as the property set, so it must be a single
     * field of the instance.
     */
    public void updateObjIndicatorArea(Long areaRegId, Long areaId, String name, Object value) {
		
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			DynamicObject[] objIndicatorAreas = new ObjGenAreaInsEntityService().query(name, 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			for (DynamicObject indicatorArea : objIndicatorAreas) {
				indicatorArea.set(name, value);
			}
			
			new ObjGenAreaInsEntityService().save(objIndicatorAreas);
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAddSubAreaInsEntityService().query(name, 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			for (DynamicObject indicatorArea : objIndicatorAreas) {
				indicatorArea.set(name,value);
			}
			new ObjAddSubAreaInsEntityService().save(objIndicatorAreas);
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAttachAreaInsEntityService().query(name, 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return;
			}
			
			for (DynamicObject indicatorArea : objIndicatorAreas) {
				indicatorArea.set(name, value);
			}
			new ObjAttachAreaInsEntityService().save(objIndicatorAreas);
		}
	}
    
    /**
     * True when an entry that was not added from the group, that is one with ispreinstall false,
     * already has the given name in an instance derived from areaId. Attach areas compare
     * keyactname, the other two types compare indctrname, and unknown types or the absence of
     * derived instances give false.
     */
    public boolean checkNameIndicatorAreaEntry(Long areaRegId, Long areaId,String name) {
		// Entries that buildObjIndicatorArea appends have ispreinstall set to 1, so this filter
		// leaves them out of the name check.
		QFilter qFilter = new QFilter("ispreinstall","=",Boolean.FALSE);
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			DynamicObject[] objIndicatorAreas = new ObjGenAreaInsEntityService().query("id", 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return false;
			}
			
			List<Long> objIndicatorAreaIds = Arrays.stream(objIndicatorAreas).map(item->item.getLong("id")).collect(Collectors.toList());
			
			qFilter.and("indctrname", "=", name);
			qFilter.and("instanceid", "in", objIndicatorAreaIds);
			return new ObjGenAreaIndicatorEntityService().isExists(qFilter);
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAddSubAreaInsEntityService().query("id", 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return false;
			}
			
			List<Long> objIndicatorAreaIds = Arrays.stream(objIndicatorAreas).map(item->item.getLong("id")).collect(Collectors.toList());
			
			qFilter.and("indctrname", "=", name);
			qFilter.and("instanceid", "in", objIndicatorAreaIds);
			
			return new ObjAddSubAreaIndicatorEntityService().isExists(qFilter);
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)){
			DynamicObject[] objIndicatorAreas = new ObjAttachAreaInsEntityService().query("id", 
				new QFilter[] { new QFilter("areafrom","=",areaId)});
			if(objIndicatorAreas.length == 0) {
				return false;
			}
			List<Long> objIndicatorAreaIds = Arrays.stream(objIndicatorAreas).map(item->item.getLong("id")).collect(Collectors.toList());
			
			qFilter.and("keyactname", "=", name);
			qFilter.and("instanceid", "in", objIndicatorAreaIds);
			return new ObjAttachAreaIndicatorEntityService().isExists(qFilter);
		}
		return false;
	}
    
    /**
     * For each instance, renumbers the existing entries 1..n and appends a copy of the group entry
     * with "from" set to its primary key, seq n+1 and ispreinstall set to 1. Example: an instance
     * with 3 entries gets the new one at seq 4.
     */
    private void buildObjIndicatorArea(DynamicObject IndicatorAreaEntry,DynamicObject[] objIndicatorAreas) {
		
		DataEntityPropertyCollection properties = IndicatorAreaEntry.getDataEntityType().getProperties();
		
		List<String> collect = properties.stream().map(item->item.getName()).collect(Collectors.toList());
		
		boolean iseditable = collect.contains("iseditable");
		
		for (DynamicObject objIndicatorArea : objIndicatorAreas) {
			DynamicObjectCollection entryentity = objIndicatorArea.getDynamicObjectCollection("entryentity");
			
			for(int i = 0;i<entryentity.size();i++) {
				((DynamicObject)entryentity.get(i)).set("seq", i+1);
			}
			
			DynamicObject newEntry = new DynamicObject(entryentity.getDynamicObjectType());
			
			// iseditable is left out of the generic copy because it is written below as "1" or "0"
			// from the boolean, and only when the source entry type has that property.
			HRDynamicObjectUtils.copy(IndicatorAreaEntry, newEntry, Sets.newHashSet("iseditable"));
			
			newEntry.set("from", IndicatorAreaEntry.getPkValue());
			newEntry.set("seq", entryentity.size()+1);
			newEntry.set("ispreinstall", 1);
			if(iseditable) {
				newEntry.set("iseditable", IndicatorAreaEntry.getBoolean("iseditable")?"1":"0");
			}
			
			entryentity.add(newEntry);
		}
	}
    
    /**
     * Returns "id" followed by the entry property names of the area type. Example: entry
     * properties [a, b] give "id,a,b"; an unknown type gives just "id".
     */
    private String areaField(Long areaRegId) {
    	
    	String result ="id";
    	
    	StringBuilder stringBuilder = new StringBuilder("id");
    	
    	List<String> areaListFields = areaListField(areaRegId);
    	
    	if(CollectionUtils.isNotEmpty(areaListFields)) {
    		for (String areaListField : areaListFields) {
				stringBuilder.append(",").append(areaListField.trim());
			}
    	}
    	
    	if(StringUtils.isNotEmpty(stringBuilder.toString())) {
    		result = stringBuilder.toString();
    	}
    	
    	return result;
    }
	
	/**
	 * Reads the property names of the entryentity on an empty instance of the area type, without
	 * id; any other type gives an empty list.
	 */
	private List<String> areaListField(Long areaRegId){
		List<String> result = new ArrayList<String>(10);
		if(areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
			DynamicObject genDynamicObject = new GenAreaInstanceEntityService().generateEmptyDynamicObject();
			DynamicObjectCollection genEntryentity = genDynamicObject.getDynamicObjectCollection("entryentity");
			DataEntityPropertyCollection genProperties = genEntryentity.getDynamicObjectType().getProperties();
			List<String> genFieldList = genProperties.stream().filter(prop -> !"id".equals(prop.getName())).map(item -> item.getName()).collect(Collectors.toList());
			return genFieldList;
		}else if(areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
			DynamicObject addSubDynamicObject = new AddSubAreaInsEntityService().generateEmptyDynamicObject();
			DynamicObjectCollection addSubEntryentity = addSubDynamicObject.getDynamicObjectCollection("entryentity");
			DataEntityPropertyCollection addSubProperties = addSubEntryentity.getDynamicObjectType().getProperties();
			List<String> addSubFieldList = addSubProperties.stream().filter(prop -> !"id".equals(prop.getName())).map(item -> item.getName()).collect(Collectors.toList());
			return addSubFieldList;
		}else if(areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
			DynamicObject attachDynamicObject = new AttachAreaInsEntityService().generateEmptyDynamicObject();
			DynamicObjectCollection attachEntryentity = attachDynamicObject.getDynamicObjectCollection("entryentity");
			DataEntityPropertyCollection attachProperties = attachEntryentity.getDynamicObjectType().getProperties();
			List<String> attachFieldList = attachProperties.stream().filter(prop -> !"id".equals(prop.getName())).map(item -> item.getName()).collect(Collectors.toList());
			return attachFieldList;
		}
		return result;
	}

	 
	 /**
	  * Turns "id,a,b" into "id,entryentity.a,entryentity.b"; any "id" in the input is dropped
	  * because the leading one is always added.
	  */
	 private String getObjEntryField(String fields) {
		 String[] splitArr = fields.split(",");
		 StringBuilder stringBuilder = new StringBuilder("id");
		 
		 for (String spl : splitArr) {
			 if(!"id".equals(spl)) {
				 stringBuilder.append(",entryentity.").append(spl);
			 }
		}
		 
		 return stringBuilder.toString();
	 }
	 
	 /**
	  * Starts with the given header field list, or "id" when it is empty, and appends each entry
	  * field with the "entryentity." prefix.
	  */
	 private String getEntryField(List<String> entryFields, String field) {
		 String str = StringUtils.isEmpty(field) ? "id" : field;
		 StringBuilder stringBuilder = new StringBuilder(str);
		 for (String entryField : entryFields) {
			 stringBuilder.append(",entryentity.").append(entryField);
		 }
		
		 return stringBuilder.toString();
	 }
	 
	 /**
	  * Recomputes the weight and score summaries of every evaluation object that uses the group;
	  * does nothing when there are none.
	  */
	 public void updateEvalObjByIndicGroupId(long indicGroupId) {
			
			DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvalObjsByIndicGroupId(indicGroupId);
			if(ObjectUtils.isEmpty(evalObjs)) {
				return;
			}
			
			updateEvalScore(evalObjs);
			
		}


	/**
	 * Recomputes assweight and the "score/max" text for each evaluation object and saves them all.
	 * The first object's activity decides the form, precision and score system for the whole
	 * array, so the array must be non-empty and should belong to one activity. Objects missing
	 * from either sum map count as 0.
	 */
	public void updateEvalScore(DynamicObject[] evalObjs) {
		
		Map<Long, BigDecimal> sumWeightScoreMap = new ActivityEvaluationObjectApplicationService().getSumWeightScoreMap(evalObjs);
		
		Map<Long, BigDecimal> sumIndctrScoreMap = new ActivityEvaluationObjectApplicationService().getSumIndctrScoreMap(evalObjs);
		
		DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");
		
		DynamicObject assessFormDy = new AssessActivityApplicationService().queryAssessFormByActId(activityDy.getLong("id"));
		DynamicObject scoreSystemDy = new ExecuteSchemeDomainService().queryScoreSystemByScoreSystemId(assessFormDy.getLong("scoresystem.id"));
		
		String numAccuracy = assessFormDy.getString("numaccuracy");
		
		String scaleType = assessFormDy.getString("scaletype");
		
		for (DynamicObject evalObj : evalObjs) {
			
			long evalObjId = evalObj.getLong("id");
			
			BigDecimal sumWeightScore = sumWeightScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumWeightScoreMap.get(evalObjId);
			// Sum of weights divided by 100 and truncated to 2 decimals. Example: 87.5 becomes
			// 0.87.
			evalObj.set("assweight", sumWeightScore.divide(new BigDecimal(100), 2, BigDecimal.ROUND_DOWN));
			
			BigDecimal sumIndctrScore = sumIndctrScoreMap.get(evalObjId) == null ? new BigDecimal(0) : sumIndctrScoreMap.get(evalObjId);
			// Score and score-system maximum are rounded to the form's precision and joined as
			// text. Example: accuracy 2, sum 85.5 and maximum 100 give "85.5/100", since stripped
			// 100.00 prints as "100".
			String score = sumIndctrScore.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
			String maxScoreOfSystem = scoreSystemDy.getBigDecimal("maxscore").setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType()).stripTrailingZeros().toPlainString();
			evalObj.set("assscore", score + "/" + maxScoreOfSystem);
		}
		new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
	}

	/**
	 * Loads only the guide text and locale fields of the group's indicator guide.
	 */
	public DynamicObject queryIndicatorGuide(Long pkId) {
		return new IndicatorGroupEntityService().queryOne("indicatorguide.indguide, indicatorguide.locale", pkId);
	}

	/**
	 * Runs updateIndicatorGroupAvgWeight through the extension point, with
	 * ActEvalObjIndicatorServiceImpl passed as the default implementation.
	 */
	public void updateIndicatorGroupAvgWeight(Long indicatorGroupId) {
		IActEvalObjIndicatorService iActEvalObjIndicatorService = new ActEvalObjIndicatorServiceImpl();
        HRPluginProxy<IActEvalObjIndicatorService> proxy = HRPlugInProxyFactory.create(iActEvalObjIndicatorService, IActEvalObjIndicatorService.class, "kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService", null);
        proxy.callReplaceIfPresent(service -> service.updateIndicatorGroupAvgWeight(indicatorGroupId));
	}

	/**
	 * Same extension-point call pattern, for updateObjAvgWeightByGroup.
	 */
	public void updateObjAvgWeightByGroup(Long indicatorGroupId) {
		IActEvalObjIndicatorService iActEvalObjIndicatorService = new ActEvalObjIndicatorServiceImpl();
        HRPluginProxy<IActEvalObjIndicatorService> proxy = HRPlugInProxyFactory.create(iActEvalObjIndicatorService, IActEvalObjIndicatorService.class, "kd.opmc.epa.business.domain.activitymanage.extpoint.IActEvalObjIndicatorService", null);
        proxy.callReplaceIfPresent(service -> service.updateObjAvgWeightByGroup(indicatorGroupId));
	}

}
