/*
 * Creates evaluation-object rows for an assessment activity from a set of assess objects, and
 * fills in assess-table details for evaluation objects that already exist. addEvaluationObjects
 * first reads the activity's performance workflow entries and reduces them to one default flow
 * version per workflow type. That map must exist before any row is built, because each row copies
 * its evaluation flow and formulation flow from it. saveAreaInstanceAndSetAreaInstanceId then
 * builds one row per assess object, links area instances to it per area configuration row, and
 * saves those instances in batches through the shared static AREA_INS_ENTITY_MAP. Process
 * instances are pre-created only after the transactional save block has closed.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.extplugin.PluginFilter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.impl.BuildActivityEvaluationDynObjServiceImpl;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.external.hrpi.IHRPIWorkRoleService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIWorkRoleServiceImpl;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

public class ActivityEvaluationObjectDomainService {

    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    /**
     * Shared by every instance and keyed by area registration id. Area instances whose
     * registration has no entity service here are only logged and never saved.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    /**
	 * 判断流程是否是默认拟定、评估流程
	 * 
	 * @param workFlowDynObjTemp
	 */
	private boolean checkDefaultEvalAndFormulateFlow(DynamicObject workFlowDynObjTemp) {

		// A flow entry qualifies only if it is both default and enabled, and its pass node is
		// either the indicator-setting node or the performance-evaluation node. A default, enabled
		// entry on any other node is rejected.
		return workFlowDynObjTemp.getBoolean("isdefaultflow") && workFlowDynObjTemp.getBoolean("isenable")
				&& (workFlowDynObjTemp.getLong("passnode") == PassNodeConstants.SET_INDICATOR
						|| workFlowDynObjTemp.getLong("passnode") == PassNodeConstants.EVALUATE_PERF);
	}

	/**
	 * 保存考核表实例
	 * 
	 * @param assessObjectDynObjArr
	 * @param activityDynObj
	 */
    private void saveAreaInstanceAndSetAreaInstanceId(DynamicObject[] assessObjectDynObjArr, DynamicObject activityDynObj, Map<String, Long> defaultWorkFlow, List<DynamicObject> needSaveEvaluationObjectList, DynamicObject assessFormDynObj) {
        // Lets initAreaInstance reuse the configuration it looked up for a configuration id across
        // all assess objects in this call.
        Map<Long, DynamicObject> areaConfCache = new HashMap<>(16);
        // Gathers the area instances created for every assess object by registration id, so each
        // registration is saved in one batch after the loop.
        Map<Long, List<DynamicObject>> areaInstanceListOfAreaRegMap = new HashMap<>(16);
        // With no assess form, the collection is empty and the rows get no area entries at all.
        DynamicObjectCollection areaConfColl = !ObjectUtils.isEmpty(assessFormDynObj) ? assessFormDynObj.getDynamicObjectCollection("areaconfentry") : new DynamicObjectCollection();
        // Computed once, so every row built in this call shares the same "0/max" score string and
        // the same default group.
        String assScore = getAssScore(assessFormDynObj);
        DynamicObject defaultAssessGroup = getDefaultAssessGroup(activityDynObj);
        for(DynamicObject assessObjectDynObj : assessObjectDynObjArr) {
            DynamicObject activityEvaluationObject = buildActivityEvaluationDynObj(activityDynObj, defaultWorkFlow, assScore, assessObjectDynObj, defaultAssessGroup);
            DynamicObjectCollection areaEntry = activityEvaluationObject.getDynamicObjectCollection("areaentry");
            if (!ObjectUtils.isEmpty(areaConfColl)) {
                for (DynamicObject assTableConf : areaConfColl) {
                    DynamicObject areaInstanceEntryRow = new DynamicObject(areaEntry.getDynamicObjectType());
                    // Every area entry row carries both the registration id and the configuration
                    // id, even when no instance can be made for it.
                    long areaRegId = assTableConf.getDynamicObject("areareg").getLong("id");
                    long confId = assTableConf.getLong("areaconf");
                    areaInstanceEntryRow.set("areareg", areaRegId);
                    areaInstanceEntryRow.set("areaconf", confId);
                    DynamicObject areaInstance = initAreaInstance(areaConfCache, areaRegId, confId);
                    // A null instance skips the row before it is added, so the evaluation object
                    // simply lacks an area entry for that configuration.
                    if (areaInstance == null) {
                        continue;
                    }
                    List<DynamicObject> areaInstanceDys = areaInstanceListOfAreaRegMap.get(areaRegId);
                    if (ObjectUtils.isEmpty(areaInstanceDys)) {
                        areaInstanceDys = new ArrayList<>(10);
                        areaInstanceListOfAreaRegMap.put(areaRegId, areaInstanceDys);
                    }
                    areaInstanceDys.add(areaInstance);
                    // The instance's primary key is read here, before the batch save below, so it
                    // must already be assigned at creation time.
                    areaInstanceEntryRow.set("areains", areaInstance.getPkValue());
                    areaEntry.add(areaInstanceEntryRow);
                }
            }
            // Rows are only collected here; the caller assigns ids and saves them.
            needSaveEvaluationObjectList.add(activityEvaluationObject);
        }
        for (Map.Entry<Long, List<DynamicObject>> areaInstance : areaInstanceListOfAreaRegMap.entrySet()) {
            long areaRegId = areaInstance.getKey();
            // The registration id selects the entity service, so instances of different
            // registrations can go to different entities.
            OpmcEntityService entity = AREA_INS_ENTITY_MAP.get(areaRegId);
			if (!ObjectUtils.isEmpty(entity)) {
				entity.save(areaInstance.getValue().toArray(new DynamicObject[0]));
			} else {
                LOG.info("Excluded areaReg {}", areaRegId);
            }
		}
	}

    private DynamicObject getDefaultAssessGroup(DynamicObject activityDynObj) {
        // Chooses the group a row falls back to when its synced group is not one of the activity's
        // groups.
        long schemeId = activityDynObj.getLong("scheme.id");
        DynamicObjectCollection assgroupentry = activityDynObj.getDynamicObjectCollection("assgroupentry");
        // These are the groups actually attached to the activity; a queried group counts only if
        // its id is in this list.
        List<Long> activityAssgroups = assgroupentry.stream().map(data -> {
            return data.getLong("assgroup.id");
        }).collect(Collectors.toList());
        long executeSchemeAssessScopeId = activityDynObj.getLong("executescheme.assessscope.id");
        DynamicObject[] assessGroupArr = new AssessActivityApplicationService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        // The first group that is marked default and is also attached to the activity wins.
        for(DynamicObject tempAssessGroup : assessGroupArr) {
            if(tempAssessGroup.getBoolean("isdefault") && activityAssgroups.contains(tempAssessGroup.getLong("id"))) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        // Otherwise the first queried group that is attached to the activity is used. When the
        // query returns nothing, the result stays null.
        if(assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0 ) {
            DynamicObject[] activityAassessGroupArr = Arrays.stream(assessGroupArr).filter(data -> activityAssgroups.contains(data.getLong("id"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            assessGroup = activityAassessGroupArr[0];
        }
        return assessGroup;
    }

    private DynamicObject buildActivityEvaluationDynObj(DynamicObject activityDynObj, Map<String, Long> defaultWorkFlow, String assScore, DynamicObject assessObjectDynObj, DynamicObject defaultAssessGroup) {
        long schemeId = activityDynObj.getLong("scheme.id");
        long executeSchemeAssessScopeId = activityDynObj.getLong("executescheme.assessscope.id");
        // This query runs once per assess object, and its ids decide whether a synced group is
        // kept.
        DynamicObject[] assessGroupArr = new AssessActivityApplicationService().queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        List<Long> assessGroupArrs = Arrays.stream(assessGroupArr).map(data -> {
            return data.getLong("id");
        }).collect(Collectors.toList());

        // 构建评估活动考核对象评估实体行
        DynamicObject activityEvaluationObject = generateEmptyDynamicObject();
        // All matching properties are copied first, so the explicit sets below override whatever
        // the copy brought in.
        HRDynamicObjectUtils.copy(assessObjectDynObj, activityEvaluationObject);
        // The source field is "perfile" and the target is "perffile"; the names differ between the
        // two entities.
        activityEvaluationObject.set("perffile", (Object) assessObjectDynObj.get("perfile"));
        activityEvaluationObject.set("affiliateadminorg", assessObjectDynObj.get("perfile.affiliateadminorg"));
        DataEntityPropertyCollection properties = assessObjectDynObj.getDataEntityType().getProperties();
        Date perfStart = null;
        Date perfEnd = null;
        // Dates are read straight from the assess object when it carries the perf file's start and
        // end fields. Otherwise the perf file is loaded by id.
        if(properties.containsKey("perfile.bsed") && properties.containsKey("perfile.bsled")) {
            perfStart = assessObjectDynObj.getDate("perfile.bsed");
            perfEnd = assessObjectDynObj.getDate("perfile.bsled");
        } else {
            Object perfFileObj = assessObjectDynObj.get("perfile");
            Long perfFlieId;
            // The perf file may appear as a bare id or as a nested object, so both shapes are
            // handled.
            if(perfFileObj instanceof Long) {
                perfFlieId = (Long)perfFileObj;
            } else {
                perfFlieId = assessObjectDynObj.getLong("perfile.id");
            }
            PerffileDomainService perffileDomainService = new PerffileDomainService();
            DynamicObject[] perffileLists = perffileDomainService.getPerffileListByIds("bsled,bsed", Collections.singletonList(perfFlieId));
            if(HRArrayUtils.isNotEmpty(perffileLists)) {
                perfStart = perffileLists[0].getDate("bsed");
                perfEnd = perffileLists[0].getDate("bsled");
            }
        }
        // Dates are set only if both ends are known, so a perf file missing either date leaves the
        // row without a start and end date.
        if(perfStart != null && perfEnd != null) {
            // The row covers the overlap of the perf file's range and the activity period. For
            // example, a file that starts before the period and ends inside it gets the period
            // start and the file end.
            activityEvaluationObject.set("startdate", perfStart.compareTo(activityDynObj.getDate("periodstartdate")) < 0 ? activityDynObj.getDate("periodstartdate") : perfStart);
            activityEvaluationObject.set("enddate", perfEnd.compareTo(activityDynObj.getDate("periodenddate")) > 0 ? activityDynObj.getDate("periodenddate") : perfEnd);
        }
        activityEvaluationObject.set("activity", (Object) activityDynObj);
        activityEvaluationObject.set("assessperiod", (Object) activityDynObj.get("period"));
        if (!HRObjectUtils.isEmpty((Object) activityDynObj.get("year"))) {
            activityEvaluationObject.set("assessyear", HRDateTimeUtils.getYear((Date) activityDynObj.get("year")));
        }
        // Keys are workflow type strings from getDefaultWorkFlowMap. A missing type leaves the
        // flow field null.
        Long evaluatorWorkFlowId = (Long) defaultWorkFlow.get("2");
        activityEvaluationObject.set("evalflow", (Object) evaluatorWorkFlowId);// 评估流程
        Long indicatorWorkFlowId = (Long) defaultWorkFlow.get("1");
        activityEvaluationObject.set("formulateflow", (Object) indicatorWorkFlowId);// 拟定流程
        activityEvaluationObject.set("assscore", assScore);// 考评成绩： 评分/满分
        // Every new row starts with the joined status, start status 10, resync status "10" and the
        // current-period flag.
        activityEvaluationObject.set("assessstaus", AssessStausEnum.JOINED.getStatus());// 评估状态
        activityEvaluationObject.set("createtime", new Date());
        activityEvaluationObject.set("modifytime", new Date());
        activityEvaluationObject.set("modifier", RequestContext.get().getCurrUserId());
        activityEvaluationObject.set("creator", RequestContext.get().getCurrUserId());
        activityEvaluationObject.set("person", (Object) assessObjectDynObj.get("person"));// 人员
        activityEvaluationObject.set("perforg", (Object) assessObjectDynObj.get("perfile.pmdorg"));// 绩效组织
        // A synced group outside the activity's group list is replaced by the default group, which
        // may itself be null.
        if(activityEvaluationObject.get("assgroup") != null) {
            Long groupId = activityEvaluationObject.get("assgroup") instanceof Long ? activityEvaluationObject.getLong("assgroup") : activityEvaluationObject.getDynamicObject("assgroup").getLong("id");
            if(!assessGroupArrs.contains(groupId)) {
                activityEvaluationObject.set("assgroup",defaultAssessGroup);// 考核组可能同步过来的不在活动的考核组列表中，取默认考核组
            }
        }
        activityEvaluationObject.set("startstatus", 10);// 启动状态
        activityEvaluationObject.set("empposrel", (Object) assessObjectDynObj.get("perfile.empposrel"));// 人员任职记录
        activityEvaluationObject.set("ressyncstatus", "10");
        activityEvaluationObject.set("iscurperiod", "true");// 生成考核对象 ，为当前考核期间
        // The built-in implementation is wrapped in a plugin proxy, so extensions registered for
        // afterBuildActivityEvaluationDynObj run after the row is fully built.
        IBuildActivityEvaluationDynObjService evaluationDynObjService = (IBuildActivityEvaluationDynObjService)new BuildActivityEvaluationDynObjServiceImpl();
        HRPluginProxy<IBuildActivityEvaluationDynObjService> pluginProxy = HRPlugInProxyFactory.create(evaluationDynObjService, IBuildActivityEvaluationDynObjService.class,
        		"kd.opmc.epa.business.domain.activitymanage.extpoint.IBuildActivityEvaluationDynObjService#afterBuildActivityEvaluationDynObj", (PluginFilter) null);
        // 调用扩展插件，对构建好的考核对象做后续处理
        pluginProxy.callAfter(service -> {
            // An exception from an extension is logged and swallowed, so a failing extension never
            // stops row creation. The proxy's return value is discarded, so any effect must come
            // from changes made to the passed row.
            try {
                return ((IBuildActivityEvaluationDynObjService) service).afterBuildActivityEvaluationDynObj(activityEvaluationObject);
            } catch (Exception exp) {
                LOG.error("IBuildActivityEvaluationDynObjService#afterBuildActivityEvaluationDynObj 扩展实现异常", exp);
            }
            return null;
        });
        return activityEvaluationObject;
    }

	/**
	 * Builds the initial score text as "0/" plus the form's maximum score. For example, a maximum
	 * of 95.50 becomes "0/95.5", and 100.00 becomes "0/100".
	 */
	private String getAssScore(DynamicObject assessFormDynObj) {
		if (ObjectUtils.isEmpty(assessFormDynObj)) {
			return "0/0";
		}

		BigDecimal maxScore = assessFormDynObj.getBigDecimal("scoresystem.maxscore");
		// toPlainString keeps the result free of exponent notation after trailing zeros are
		// stripped.
		String stripZeroVal = maxScore.stripTrailingZeros().toPlainString();
		return "0/" + stripZeroVal;
	}

	/**
	 * 获取考核流程
	 * 
	 * @param flowEntryColl
	 */
	public Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
		// Holds flow version ids, not flow entry ids, gathered from the qualifying entries.
		Set<Long> defaultWorkFlowIdSet = new HashSet<>(16);
		for (DynamicObject tempDynObj : flowEntryColl) {
			if (checkDefaultEvalAndFormulateFlow(tempDynObj)) {
				defaultWorkFlowIdSet.add(tempDynObj.getLong("flowvid"));// 流程版本id
			}
		}

		// 获取流程版本
		WorkFlowEntityService workFlowEntityService = new WorkFlowEntityService();
		DynamicObjectCollection workFlowDynObjColl = workFlowEntityService.queryOriginalCollection("id,workflowtype",
				new QFilter("id", "in", defaultWorkFlowIdSet).toArray());

		// Maps each workflow type to a version id. When two versions share a type, the first one
		// returned is kept.
		return workFlowDynObjColl.stream()
				.collect(Collectors.toMap(dynObj -> dynObj.getString("workflowtype"), dynObj -> dynObj.getLong("id"),
						(key1, key2) -> key1));
	}

	/**
	 * 获取绩效流程
	 * 
	 * @param activityDynObj
	 */
	public DynamicObjectCollection getPerfWorkFlowEntryColl(DynamicObject activityDynObj) {
		long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
		PerfWorkFlowDomainService perfWorkFlowDomainService = new PerfWorkFlowDomainService();
		DynamicObject workFlowDynObj = perfWorkFlowDomainService.loadSingleWorkFlow(perfWorkFlowId);

		// Returns the flow entries of the workflow referenced by the activity's "perfworkflow"
		// field.
		return workFlowDynObj.getDynamicObjectCollection("flowentry");
	}

	/**
	 * Creates and persists evaluation objects for the given assess objects under one activity,
	 * then starts or queues their flow processes.
	 */
	public void addEvaluationObjects(DynamicObject[] assessObjectArr, DynamicObject activityDynObj) {
		// Sized to the input only as a placeholder; it is replaced by the reloaded rows before it
		// is used.
		DynamicObject[] evaluationObjectSavedArr = new DynamicObject[assessObjectArr.length];
		Map<String, Long> defaultWorkFlow = new HashMap<>(16);
		List<BatchFlowTaskResultBo> batchFlowTaskResultBoList = new ArrayList<>(10);
		// Workflow lookup, row building, area instance saves and the row save all share one
		// required transaction. Any failure marks it for rollback and is rethrown to the caller.
		try (TXHandle txHandle = TX.required()) {
			try {
				DynamicObjectCollection flowEntryColl = getPerfWorkFlowEntryColl(activityDynObj);
				defaultWorkFlow = getDefaultWorkFlowMap(flowEntryColl);
				long assessFormId = activityDynObj.getLong("assessform.id");
				// An assess form id of 0 means the activity has none. Rows then get "0/0" as score
				// and no area entries.
				DynamicObject assessFormDynObj = assessFormId == 0 ? null : new AssessFormEntityService().loadSingle(assessFormId);

				List<DynamicObject> needSaveEvaluationObjectList = new ArrayList<>(16);
				saveAreaInstanceAndSetAreaInstanceId(assessObjectArr, activityDynObj, defaultWorkFlow,
						needSaveEvaluationObjectList, assessFormDynObj);
				// Ids are assigned before saving, in the order of needSaveEvaluationObjectList.
				setEvaluationObjectId(needSaveEvaluationObjectList);
				DynamicObject[] evaluationObjectArr = (DynamicObject[]) saveEvaluationObject(needSaveEvaluationObjectList.toArray(new DynamicObject[0]));
	            List<Long> evaluationObjIdList = Arrays.stream(evaluationObjectArr).map(evaluationObject -> {return evaluationObject.getLong("id");}).collect(Collectors.toList());
				// The saved rows are reloaded by id, so the process step below works on the
				// persisted state.
				evaluationObjectSavedArr = getEvaluationObjectByIdList(evaluationObjIdList);
			} catch (Exception ex) {
				LOG.error(ex);
				txHandle.markRollback();
				throw ex;
			}
		}
		// Runs outside the try-with-resources block, after the handle has closed.
		batchFlowTaskResultBoList = preCreateEvaluationObjectProcessInstance(evaluationObjectSavedArr, defaultWorkFlow);

		// Batches of at most 20 rows are saved again here. Larger batches instead publish each
		// batch task id list with its task type through StartProcessPublisher.
		if (evaluationObjectSavedArr.length <= 20) {
			saveEvaluationObject(evaluationObjectSavedArr);
		}
		if (evaluationObjectSavedArr.length > 20) {
			for (BatchFlowTaskResultBo formulateResultBo : batchFlowTaskResultBoList) {
				StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
			}
		}
	}

	/**
	 * Loads complete evaluation-object rows for the given ids.
	 */
	private DynamicObject[] getEvaluationObjectByIdList(List<Long> evaluationObjIdList) {
		ActivityEvaluationObjectEntityService activityEvaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return activityEvaluationObjectEntityService.loadDynamicObjectArray(evaluationObjIdList.toArray());
	}

	/**
	 *  根据活动id查询考核对象
	 * @param selectFields
	 * @param activityId
	 */
	public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields,Long activityId) {
		// Passes the selected fields and activity id through to the entity service.
		ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return evaluationObjectEntityService.queryActivityEvaluationObjectActivityId(selectFields, activityId);
	}

	/**
	 *  根据ids查询考核对象
	 * @param selectFields
	 * @param ids
	 */
	public DynamicObject[] queryActivityEvaluationObjectById(String selectFields,
			List<Long> ids) {
		ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return evaluationObjectEntityService.queryActivityEvaluationObjectById(selectFields, ids);
	}

	/**
	 * 生成空动态对象
	 */
	public DynamicObject generateEmptyDynamicObject() {
		// Returns a new, unsaved row of the evaluation-object entity.
		// buildActivityEvaluationDynObj fills it by copying.
		ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
		return evaluationObjectEntityService.generateEmptyDynamicObject();
	}

	/**
	 * 查询组织的主管
	 * @param adminOrgId 组织id
	 * @return 组织的主管信息
	 */
	public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
		// Wraps the single org id in a list for the batch lookup and logs whatever comes back.
		IHRPIWorkRoleService workRoleService = new HRPIWorkRoleServiceImpl();
		List<Map<String, Object>> mainChargeInfoByOrg = workRoleService.getMainChargeInfoByOrg(Collections.singletonList(adminOrgId));
        LOG.info("getMainChargeInfoByOrg：{}", mainChargeInfoByOrg);
        return mainChargeInfoByOrg;
	}

	/**
	 * 初始化考核对象的考核表详细信息-批量
	 * @param evalObjIds
	 */
    public void initEvalObjAssessTableInfo(Long[] evalObjIds) {
        // Fills in assess-table details for evaluation objects, splitting the activity's groups
        // into those that require an assess table and the rest.
        ActivityEvaluationObjectEntityService evaluationObjectEntityService = new ActivityEvaluationObjectEntityService();
        DynamicObject[] evalObjDys = evaluationObjectEntityService.loadDynamicObjectArray(evalObjIds);
        // Groups rows by activity so the next check can insist on exactly one activity.
        Map<Long, List<DynamicObject>> groupByActivity =
                Arrays.stream(evalObjDys).collect(Collectors.groupingBy(evalObjDy -> evalObjDy.getLong("activity.id")));
        // Empty input gives zero groups and mixed activities give more than one. In both cases the
        // method only logs and returns.
        if (groupByActivity.size() != 1) {
            LOG.error("The assess activity of evaluation objects must be the same");
            return;
        }

        AssessActivityDomainService assessActivityDomainService = new AssessActivityDomainService();
        // The activity is read from the first row, which the check above guarantees matches all
        // the others.
        DynamicObject activityDy = assessActivityDomainService.queryActivity(evalObjDys[0].getLong("activity.id"));
        // 单独处理关注考核表为必填的考核组
        DynamicObjectCollection assGroupDys = activityDy.getDynamicObjectCollection("assgroupentry");
        // Groups flagged as requiring an assess table are handled per activity. All remaining
        // groups are handled through the activity's rule.
        List<DynamicObject> assGroupsOfTableRequire = assGroupDys.stream().filter(assGroup -> assGroup.getBoolean("isasstablerequire")).collect(Collectors.toList());
        // This removes the flagged groups from the loaded activity's own entry collection, leaving
        // only the rule-handled groups in assGroupDys.
        assGroupDys.removeAll(assGroupsOfTableRequire);

        TXHandle txhandle = TX.required();
        try {
            if (!assGroupsOfTableRequire.isEmpty()) {
                initEvalObjAssessTableInfoForActivity(assGroupsOfTableRequire, evalObjDys);
            }
            if (!assGroupDys.isEmpty()) {
                // The rule is read only when rule-handled groups exist.
                long ruleId = activityDy.getDynamicObject("rule").getLong("id");
                initEvalObjAssessTableInfoForRule(assGroupDys, evalObjDys, ruleId);
            }
        } catch (Exception exc) {
            LOG.error("initEvalObjAssessTableInfoForActivity fail:" , exc);
            // The error is logged and the transaction rolled back, but nothing is rethrown, so the
            // caller sees a normal return.
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
	}
}
