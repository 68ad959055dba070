/*
 * Gives pages and tasks one entry point for assessment-activity work: looking up schemes, forms,
 * score systems, workflows and groups, and creating, saving, starting, ending and archiving
 * activities. Almost every method builds a new domain or entity service and passes its arguments
 * through unchanged. The class therefore keeps no state between calls and needs no call order of
 * its own. The few methods with logic of their own chain two lookups, such as activity to execute
 * scheme or activity to assessment form to score system. They turn a missing form into an empty
 * string or null.
 */
package kd.opmc.epa.business.application.service.activity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.task.StartActivitySelfFillingTask;
import kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 考评方案管理-应用服务层
 */
public class AssessActivityApplicationService {
    /**
     * Shared helper for the epa_passessnode entity; used only by queryNode.
     */
    private static final HRBaseServiceHelper PASS_NODE_SERVICE = new HRBaseServiceHelper("epa_passessnode");

    /**
     * Marked with SdkDeprecated; the instance comes from ServiceFactory rather than a constructor.
     */
    @SdkDeprecated
    public static AssessActivityApplicationService getInstance() {
        return ServiceFactory.getService(AssessActivityApplicationService.class);
    }

    /**
     * 查询指定考评方案
     * @param cycleSchemeId
     * @return 指定考评方案
     */
    public DynamicObject queryCycleScheme(long cycleSchemeId) {
        // Each call builds a new AssessActivityDomainService, as do the other domain-backed
        // methods below.
        return new AssessActivityDomainService().queryCycleScheme(cycleSchemeId);
    }

    /**
     * 查询考核表单配置一般指标页签参数
     *
     * @param pk
     * @return Object
     */
    public DynamicObject queryNormalConfigByPk(Long pk) {
        // The normal, plus-minus and attachment lookups below each read one tab's configuration of
        // an assessment form by its primary key through AssessFormDomainService.
        return new AssessFormDomainService().queryNormalConfigByPk(pk);
    }

    /**
     * 查询考核表单配置加减分指标页签参数
     *
     * @param pk
     * @return Object
     */
    public DynamicObject queryPlusMinusConfigByPk(Long pk) {
        return new AssessFormDomainService().queryPlusMinusConfigByPk(pk);
    }

    /**
     * 查询考核表单配置附加项页签参数
     *
     * @param pk
     * @return Object
     */
    public DynamicObject queryAttachConfigByPk(Long pk) {
        return new AssessFormDomainService().queryAttachConfigByPk(pk);
    }

    /**
     * 查询结果区间参数
     *
     * @param scoreSystemId
     * @return Object
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        // Score-system and performance-level lookups are keyed by their own ids, not by activity
        // id; see queryScoreSystemByActId for the activity-based route.
        return new AssessActivityDomainService().queryScoreSystemById(scoreSystemId);
    }

    /**
     * 查询业绩等级参数
     *
     * @param perfLevelById
     * @return Object
     */
    public DynamicObject queryPerfLevelById(Long perfLevelById) {
        return new AssessActivityDomainService().queryPerfLevelById(perfLevelById);
    }

    /**
     * 考评表数据填写服务
     *
     * @param instanceId
     * @param indicatorType
     * @return String
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        // Returns the domain service's String result as it is; callers decide how to read it.
        return new AssessActivityDomainService().validateAssessTableIndicatorReq(instanceId, indicatorType);
    }

    /**
     * 获取考评活动信息
     *
     * @param pk
     * @return Object
     */
    public DynamicObject queryOne(Object pk) {
        return new AssessActivityDomainService().queryOne(pk);
    }

    /**
     * 读取考核表单信息
     *
     * @param pk
     * @return Object
     */
    public DynamicObject loadAssessFrom(Object pk) {
        // Single-key form lookup; getAssessFromByActivityIds below is the batch form, returning
        // the domain service's map for a list of activity ids.
        return new AssessActivityDomainService().loadAssessFrom(pk);
    }

    public Map<Long, DynamicObject> getAssessFromByActivityIds(List<Long> ids) {
        return new AssessActivityDomainService().getAssessFromByActivityIds(ids);
    }

    /**
     * 考评活动数据行暂存服务
     *
     * @param activityDynObj
     * @return Object
     */
    public Object updateActivityDynObj(DynamicObject activityDynObj) {
        // Returns the domain service's result as a plain Object without casting it.
        return new AssessActivityDomainService().updateActivityDynObj(activityDynObj);
    }

    /**
     * 考评活动查询服务
     *
     * @param ids
     * @return Object
     */
    public DynamicObject[] queryByIds(List<Long> ids) {
        return new AssessActivityDomainService().queryByIds(ids);
    }

    /**
     * 获取批次号
     * @param executeNum
     * @return String[]
     */
    public String[] getBatchNumber (int executeNum) {
        // executeNum is forwarded as the count for the batch numbers the domain service produces.
        return new AssessActivityDomainService().getBatchNumber(executeNum);
    }

    public OperationResult initActivity(DynamicObjectCollection entryentity, Date startDate, DynamicObject lastYearTag) {
        // Returns the domain service's OperationResult, so callers check its success state rather
        // than catching exceptions.
        return new AssessActivityDomainService().initActivity(entryentity, startDate, lastYearTag);
    }

    public void saveActivity(DynamicObject[] arrNewDynamicObject) {
        new AssessActivityDomainService().saveActivity(arrNewDynamicObject);
    }

    public List<Long> queryAssessGroupId(long executeSchemeId) {
        // Returns group ids for an execute scheme; queryListByScopeIdList below goes straight to
        // AssessGroupEntityService with a list of ids.
        return new AssessActivityDomainService().queryAssessGroupId(executeSchemeId);
    }

    public DynamicObject[] queryListByScopeIdList(List<Long> assessGroupId) {
        return new AssessGroupEntityService().queryListByScopeIdList(assessGroupId);
    }

    /**
     * 提示信息
     */
    public String getTips(String widgetId, String srcmkt, DynamicObject config) {
        // widgetId, srcmkt and config are passed through together; the tip text is built by the
        // domain service.
        return new AssessActivityDomainService().getTips(widgetId, srcmkt, config);
    }

    /**
     * 考核活动删除服务
     *
     * @param arrPkId
     */
    public void deleteActivity(List<Object> arrPkId) {
        // Deletes by a list of primary keys typed as Object.
        new AssessActivityDomainService().deleteActivity(arrPkId);
    }

    public void deleteAssessTable(DynamicObject instanceDyn, long customConfigId) {
        // Takes the instance object and a custom configuration id; the matching configuration can
        // be read with queryCustomConfigByPk.
        new AssessActivityDomainService().deleteAssessTable(instanceDyn, customConfigId);
    }

    /**
     * 考核活动创建服务: 基础信息表单查询服务
     *
     * @param pkId
     * @return Object
     */
    public DynamicObject queryTimmTag (long pkId) {
        // Single time-tag lookup by id; queryTimeTagArr below is the batch form.
        return new AssessActivityDomainService().queryTimmTag(pkId);
    }

    /**
     * 批量查询时间标签
     * @param timeTagIdList
     * @return DynamicObject[]
     */
    public DynamicObject[] queryTimeTagArr(List<Long> timeTagIdList) {
        return new AssessActivityDomainService().queryTimeTagArr(timeTagIdList);
    }

    public DynamicObject[] queryActivityBySchemeId(Long cycleSchemeId) {
        return new AssessActivityDomainService().queryActivityBySchemeId(cycleSchemeId);
    }

    public DynamicObject[] queryActivityArrBySchemeId(long cycleSchemeId, long objectScopeId) {
        // Narrows the scheme's activities to one object scope, unlike queryActivityBySchemeId
        // above.
        return new AssessActivityDomainService().queryActivityArrBySchemeId(cycleSchemeId, objectScopeId);
    }

    /**
     * 查询考核表生效实例
     * @param areaInstanceIds
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        // queryGenInstance and queryObjGenInstance are separate domain methods over a set of
        // instance ids, so duplicate ids are dropped before the call.
        return new AssessActivityDomainService().queryGenInstance(areaInstanceIds);
    }

    public DynamicObject[] queryObjGenInstance(Set<Long> instanceIdSet) {
        return new AssessActivityDomainService().queryObjGenInstance(instanceIdSet);
    }

    /**
     * 启动统一发放
     * @param cycleSchemeId
     * @param assessObjectInfoDy
     * @param task
     * @return Tuple<String, String>
     */
    public Tuple<String, String> startActivityUnifiedRelease(Long cycleSchemeId, List<DynamicObject> assessObjectInfoDy, StartActivityUnifiedReleaseTask task) {
        // The running task object is passed in alongside the scheme id and the assessment-object
        // rows, and the domain service returns a pair of strings.
        return new AssessActivityDomainService().startActivityUnifiedRelease(cycleSchemeId, assessObjectInfoDy, task);
    }

    /**
     * 启动员工自填
     * @param cycleSchemeDynamicObject
     * @param activity
     * @param task
     */
    public boolean startActivitySelfFilling(DynamicObject cycleSchemeDynamicObject, List<DynamicObject> activity, StartActivitySelfFillingTask task) {
        // The running task object is passed in with the scheme and activities; the boolean result
        // comes from the domain service.
        return new AssessActivityDomainService().startActivitySelfFilling(cycleSchemeDynamicObject, activity, task);
    }

    /**
     * 校验考评状态是否可结束
     *
     * @param cycleSchemeId
     */
    public boolean checkEndAssessStatus(Long cycleSchemeId) {
        // Nothing here links this check to endActivity, so a caller that must check first has to
        // call this before endActivity.
        return new AssessActivityDomainService().checkEndAssessStatus(cycleSchemeId);
    }

    /**
     * 结束考评服务
     *
     * @param cycleSchemeId
     */
    public void endActivity(Long cycleSchemeId) {
        new AssessActivityDomainService().endActivity(cycleSchemeId);
    }

    /**
     * 结束考评服务: 归档服务
     *
     * @param arrCycleScheme
     * @param cycleSchemeId
     * @return void
     */
    public void fileActivity(DynamicObject[] arrCycleScheme, Long cycleSchemeId) {
        // One of two archive overloads; this one also receives already-loaded scheme objects, the
        // other at the end of the class takes only the id.
        new AssessActivityDomainService().fileActivity(arrCycleScheme, cycleSchemeId);
    }

    /**
     * 查询执行方案列表
     *
     * @param period
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String period) {
        // period is a plain string matched by the domain service.
        return new AssessActivityDomainService().queryExecuteSchemeByPeriod(period);
    }

    /**
     * 根据ID获取目标考评方案
     * @param cycleSchemeId
     * @return Object
     */
    public DynamicObject getExecuteSchemeById(Long cycleSchemeId) {
        // getExecuteSchemeById and querySchemeById below call different domain methods
        // (getExecuteSchemeById and getSchemeById), so they are not interchangeable.
        return new AssessActivityDomainService().getExecuteSchemeById(cycleSchemeId);
    }

    public DynamicObject querySchemeById(long cycleSchemeId) {
        return new AssessActivityDomainService().getSchemeById(cycleSchemeId);
    }

    public DynamicObject loadSingleWorkFlow(long pkId) {
        // Workflow configuration is read straight from PerfWorkFlowEntityService rather than
        // through the domain service.
        return new PerfWorkFlowEntityService().loadSingle(pkId);
    }

    public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIdList) {
        // Loads only the entry collection with each entry's node and isshow flag, for all ids in
        // the list in one query.
        return new PerfWorkFlowEntityService().query("entryentity,entryentity.node,entryentity.isshow",
                new QFilter("id", "in", workFlowIdList).toArray());
    }

    /**
     * 查询默认考评组配置信息动态对象
     * @param cycleSchemeId
     * @return DynamicObject
     */
    public DynamicObject queryDefaultGroup(Long cycleSchemeId) {
        // Goes to AssessGroupEntityService directly, as does queryAssessGroupArr below, which
        // filters by scheme and assessment scope.
        return new AssessGroupEntityService().queryDefaultGroup(cycleSchemeId);
    }

    /**
     * 查询考评组数组
     * @param cycleSchemeId
     * @param assessscope
     * @return DynamicObject[]
     */
    public DynamicObject[] queryAssessGroupArr(long cycleSchemeId, long assessscope) {
        return new AssessGroupEntityService().queryAssessGroupArr(cycleSchemeId, assessscope);
    }

    /**
     * 根据考评活动ID查询考评方案
     * @param activityId
     * @return DynamicObject
     */
    public DynamicObject queryExecuteSchemeById(Long activityId) {
        // Despite the method name, the argument is an activity id: the activity is loaded first
        // and its executescheme.id then selects the scheme. A missing activity is not handled
        // here.
        DynamicObject cycleSchemeDy = new AssessActivityDomainService().queryActivity(activityId);
        return new ExecuteSchemeEntityService().queryExecuteSchemeById(cycleSchemeDy.getLong("executescheme.id"));
    }

    /**
     * 创建空的考评活动单据实例
     * @return DynamicObject
     */
    public DynamicObject genEmptyAssessActivityDynObj() {
        // Builds a new, unsaved activity object; saveActivity persists such objects.
        return new AssessActivityDomainService().genEmptyAssessActivityDynObj();
    }

    /**
     * 查询流程配置
     * @param activityDyId
     * @return DynamicObject
     */
    public DynamicObject queryPerfWorkFlow(Long activityDyId) {
        return new AssessActivityDomainService().queryPerfWorkFlow(activityDyId);
    }

    public DynamicObject queryCustomConfigByPk(Long pk) {
        return new AssessFormDomainService().queryCustomConfigByPk(pk);
    }

    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date assessYear, long scopeschemeid) {
        // Takes the assessment year as a Date along with the execute-scheme and scope-scheme ids
        // and reports whether a matching activity exists.
        return new AssessActivityDomainService().isExistActivityByExecuteSchemeId(executeSchemeId, assessYear, scopeschemeid);
    }

    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> cycleSchemeIdList, Date assessYear) {
        return new AssessActivityDomainService().queryActivityByExecuteSchemeIdList(cycleSchemeIdList, assessYear);
    }

    public DynamicObject[] queryAssessSchemeArr(List<Long> cycleSchemeIdList) {
        // Batch scheme lookup through ExecuteSchemeEntityService, not the domain service.
        return new ExecuteSchemeEntityService().queryAssessSchemeArr(cycleSchemeIdList);
    }

    /**
     * Reads only node.id from epa_passessnode rows whose id is in pkValue, so the returned objects
     * carry just that field.
     */
    public DynamicObject[] queryNode(List<Long> pkValue) {
        String selectProperties = "node.id";
        return PASS_NODE_SERVICE.query(selectProperties, new QFilter[]{new QFilter("id", "in", pkValue)});
    }

    public DynamicObject queryAssessFormByActId(Long pkValue) {
        return new AssessActivityDomainService().queryAssessFormByActId(pkValue);
    }

    /**
     * Returns the form's scorecalcway, or an empty string when the activity has no assessment
     * form.
     */
    public String queryAssFormatByActId(Long activityId) {
        DynamicObject assessFormDy = new AssessActivityDomainService().queryAssessFormByActId(activityId);
        if (ObjectUtils.isEmpty(assessFormDy)) {
            return "";
        }
        return assessFormDy.getString("scorecalcway");
    }

    /**
     * Chains activity to form to score system; returns null when no form is found, so callers must
     * check for it.
     */
    public DynamicObject queryScoreSystemByActId(long activityId) {
        DynamicObject assessFormDy = new AssessActivityDomainService().queryAssessFormByActId(activityId);
        if (ObjectUtils.isEmpty(assessFormDy)) {
            return null;
        }
        return new ScoreSystemEntityService().queryOne(assessFormDy.getLong("scoresystem.id"));
    }

    public boolean checkSumRecord(Long activityId) {
        // Returns the domain service's boolean result for the activity id.
        return new AssessActivityDomainService().checkSumRecord(activityId);
    }

    public DynamicObject queryAssessFormByActivityId(Long activityId) {
        // Calls queryAssessFormByActivityId, a different domain method from queryAssessFormByActId
        // used above.
        return new AssessActivityDomainService().queryAssessFormByActivityId(activityId);
    }

    public void fileActivity(Long cycleSchemeId) {
        // Archive overload that needs only the scheme id.
        new AssessActivityDomainService().fileActivity(cycleSchemeId);
    }

    /**
     * Checks an indicator score against a score interval in the sum mode; queryScoreSystemById and
     * isInterValValidOfWeight below use the score system id.
     */
    public boolean isInterValValidOfSUM(BigDecimal indCtrScore, Long interValScoreId) {
        return new AssessActivityDomainService().isInterValValidOfSUM(indCtrScore, interValScoreId);
    }

    public boolean isInterValValidOfWeight(Long interValScoreId, long scoreSystemId) {
        // Weight-mode interval check; takes the score system id in addition to the interval id.
        return new AssessActivityDomainService().isInterValValidOfWeight(interValScoreId, scoreSystemId);
    }


}
