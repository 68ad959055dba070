/*
 * Assessment-activity domain operations: delegating reads, creating an activity from an execute
 * plan, starting it by unified release or self filling, ending it, filing results, and copying its
 * workflow, assessment form and dynamic permission. Both start paths change evaluation objects in
 * memory and write flow records from those values. They then save the objects and the activity,
 * initialise assessment tables and append a version to each performance file. copyAssessForm and
 * copyWorkFlow produce what copyDynamicpermission consumes, and it depends on the source links
 * they store (areaconfentry.source, flow entry source ids). Only static constants and one static
 * helper are shared; each method builds its own entity services.
 */
package kd.opmc.epa.business.domain.activity.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.entityservice.AddSubAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessSchemeEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.AttachAreaInsEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.CustomAreaGroupEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaIndicatorReqEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.GenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activity.entityservice.ObjGenAreaInstanceEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activity.enums.AssGroupStatus;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.domain.scheme.service.AssessGroupDomainService;
import kd.opmc.epa.business.domain.scheme.service.SchemeBaseInfoDomainService;
import kd.opmc.epa.business.task.StartActivitySelfFillingTask;
import kd.opmc.epa.business.task.StartActivityUnifiedReleaseTask;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.CycleSchemeEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/**
 * Instances carry no fields, so every method works only from its arguments, the static members and
 * freshly created entity services.
 */
public class AssessActivityDomainService {
    /**
     * Bound to the epa_dynamicpermission entity; copyDynamicpermission reads the source permission
     * and creates the empty copy through it.
     */
    private static final HRBaseServiceHelper dynamixcPermitService = new HRBaseServiceHelper("epa_dynamicpermission");
    private static final Log LOGGER = LogFactory.getLog(AssessActivityDomainService.class);
    /**
     * Compared with the areapageId parsed from a permission row's mainconfiguration; when it
     * matches and the form area relation is non-empty, both areapageId and areapageInsId are
     * written as this same number instead of a mapped instance id.
     */
    private static final long MP_CONFAREA = 1960097310314606592L;
    /**
     * areapageId value whose areapageInsId is replaced with the copied form's empinfoconf id in
     * copyDynamicpermission.
     */
    private static final long EMP_CONFAREA = 1L;
    /**
     * areapageId value whose areapageInsId maps to the copied form's sumconf id, and the only area
     * page whose fields querySumFieldByActivity collects.
     */
    private static final long SUM_CONFAREA = 5L;

    public DynamicObject queryOne(Object pk) {
        return new AssessActivityEntityService().queryOne(pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return new AssessActivityEntityService().loadSingle(pk);
    }

    public Object updateActivityDynObj(DynamicObject activityDynObj) {
        return new AssessActivityEntityService().updateOne(activityDynObj);
    }

    public DynamicObject[] queryByIds(List<Long> ids) {
        return new AssessActivityEntityService().queryByIds(ids);
    }

    public static AssessActivityDomainService getInstance() {
        return ServiceFactory.getService(AssessActivityDomainService.class);
    }

    public DynamicObject queryCycleScheme(long cycleSchemeId) {
        return new CycleSchemeEntityService().loadSingle(cycleSchemeId);
    }

    /**
     * 查询分数体系
     *
     * @param scoreSystemId
     * @return
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new ScoreSystemEntityService().queryOne(scoreSystemId);
    }

    /**
     * 查询绩效等级
     *
     * @param perfLevelById
     * @return
     */
    public DynamicObject queryPerfLevelById(Long perfLevelById) {
        return new PerfLevelEntityService().queryOne(perfLevelById);
    }

    /**
     * 判断生成的实例中是否存在指标相同的值
     *
     * @param instanceId
     * @param indicatorType
     * @return
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        // The name only fills the message placeholder; an empty indicator type gives a blank
        // placeholder.
        String indicatorTypeName = ObjectUtils.isEmpty(indicatorType) ? "" : indicatorType.getString("name");
        DynamicObject[] indicatorReqs = new GenAreaIndicatorReqEntityService().queryByInstanceId(instanceId);
        // A repeat means an existing requirement row already has the same indicator type id. For
        // example, rows with types 10 and 20 and an argument of type 20 return the message, while
        // type 30 returns null, so callers read null as no duplicate.
        boolean indicatorTypeRepeat = Arrays.stream(indicatorReqs).anyMatch(indicatorReq -> {
            return indicatorReq.getLong("indicatortype.id") == indicatorType.getLong("id");
        });
        if (indicatorTypeRepeat) {
            return ResManager.loadKDString("区域中已设置了{0}的要求，无需重复设置", "AssessActivityDomainService_0",
                    "opmc-epa-business", new Object[]{indicatorTypeName});
        }
        return null;
    }

    /**
     * Reserves size numbers from the epa_activity coding rule, passing a blank activity as the
     * rule's data context; genAssessActivity asks for one and uses element 0.
     */
    public String[] getBatchNumber(int size) {
        return CodeRuleServiceHelper.getBatchNumber("epa_activity",
                new AssessActivityEntityService().generateEmptyDynamicObject(), null, size);
    }

    /**
     * 初始化考核活动
     *
     * @param activityEntry
     * @param year
     * @param timeTag
     * @return
     */
    public OperationResult initActivity(DynamicObjectCollection activityEntry, Date year, DynamicObject timeTag) {
        // One staging activity is built per entry row, in entry order, and all are saved together
        // in one operation.
        DynamicObject[] activityDys = new DynamicObject[activityEntry.size()];
        for (int i = 0; i < activityEntry.size(); i++) {
            DynamicObject activityInfo = activityEntry.get(i);
            DynamicObject activityDy = new AssessActivityEntityService().generateEmptyDynamicObject();
            activityDy.set("name", activityInfo.get("name"));
            activityDy.set("year", year);
            int yearInt = HRDateTimeUtils.getYear(year);
            // The period string is the numeric year followed directly by the time tag's name with
            // no separator, and the same text is stored as periodname.
            String period = yearInt + timeTag.getString("name");
            activityDy.set("period", period);
            activityDy.set("periodname", period);
            // Every entry must carry an executescheme, because the plan, its scheme and its
            // assessment rule are all read from it.
            DynamicObject executeScheme = activityInfo.getDynamicObject("executescheme");
            activityDy.set("executescheme", executeScheme);
            activityDy.set("scheme", executeScheme.getDynamicObject("scheme"));
            activityDy.set("activitystatus", ActivityStatusEnum.STAGING.getValue());
            activityDy.set("rule", executeScheme.getDynamicObject("assessrule"));
            activityDy.set("status", "C");
            activityDy.set("enable", "1");
            activityDy.set("creator", RequestContext.get().getCurrUserId());
            activityDy.set("createtime", new Date());
            // All four period and plan dates receive the moment of creation; nothing here derives
            // them from the time tag or the year.
            activityDy.set("periodstartdate", new Date());
            activityDy.set("periodenddate", new Date());
            activityDy.set("planstarttime", new Date());
            activityDy.set("planendtime", new Date());

            activityDys[i] = activityDy;

        }

        OperateOption option = OperateOption.create();

        // Saving goes through the save operation of epa_activity and returns its OperationResult,
        // whereas saveActivity writes straight through the entity service.
        return OperationServiceHelper.executeOperate("save", "epa_activity", activityDys, option);
    }

    /**
     * 保存考核活动
     *
     * @param dys
     */
    public void saveActivity(DynamicObject[] dys) {
        new AssessActivityEntityService().save(dys);
    }

    /**
     * 根据考核主体获取考核组
     *
     * @param scopeId
     * @return
     */
    public List<Long> queryAssessGroupId(long scopeId) {
        // Groups are looked up by scope with the first flag false; only their ids are kept, in the
        // order returned.
        DynamicObject[] scopeDys = new AssessGroupDomainService().queryListByScopeId(false, scopeId);
        return Arrays.stream(scopeDys).map(scopeDy -> {
            return scopeDy.getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * 获取提示语
     *
     * @param formId
     * @param key
     * @param dy
     * @return
     */
    public String getTips(String formId, String key, DynamicObject dy) {
        List<String> tips = new HRCSTipServiceImpl().getTips(formId, key, dy);
        // Only the first tip is returned; a null or empty list gives an empty string rather than
        // null.
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        }
        return "";
    }

    /**
     * 删除考核活动
     *
     * @param pkIds
     */
    public void deleteActivity(List<Object> pkIds) {
        new AssessActivityEntityService().delete(pkIds.toArray(new Object[0]));
    }

    /**
     * 查询绩效方案配置考核表区域分录数据
     *
     * @param areaRegId
     * @param instanceIds
     * @return
     */
    public DynamicObject[] queryAreaAssessTable(Long areaRegId, List<Long> instanceIds) {
        // A null or zero registration id short-circuits to an empty array without touching
        // instanceIds.
        if (areaRegId == null || areaRegId == 0L) {
            return new DynamicObject[0];
        } else {
            Long[] instanceId = instanceIds.toArray(new Long[0]);
            // The registration id selects which area-instance entity is loaded; an id matching
            // none of the four constants also yields an empty array, so callers cannot tell an
            // unknown area from an area with no instances.
            if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                return new GenAreaInstanceEntityService().loadDynamicObjectArray(instanceId);
            } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
                return new AddSubAreaInsEntityService().loadDynamicObjectArray(instanceId);
            } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
                return new AttachAreaInsEntityService().loadDynamicObjectArray(instanceId);
            } else if (areaRegId.equals(AssessRuleConstants.CUSTOM_AREA_PK)) {
                return new CustomAreaGroupEntityService().loadDynamicObjectArray(instanceId);
            } else {
                return new DynamicObject[0];
            }
        }
    }

    /**
     * 查询活动
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryActivity(long pkId) {
        return new AssessActivityEntityService().loadSingle(pkId);
    }

    /**
     * 查询时间标签
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryTimmTag(long pkId) {
        return new TimeTagEntityService().loadSingle(pkId);
    }

    /**
     * 根据时间标签ID数组获取时间标签DynamicObject数组
     *
     * @param timeTagIdList
     * @return
     */
    public DynamicObject[] queryTimeTagArr(List<Long> timeTagIdList) {
        return new TimeTagEntityService().query("number,name,cycletype", new QFilter("id", QCP.in, timeTagIdList).toArray());
    }

    /**
     * 获取考核方案id对应的考核活动
     *
     * @param schemeId
     * @return
     */
    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        QFilter[] filters = new QFilter[]{new QFilter("scheme", QCP.equals, schemeId)};
        // Returns id and executescheme of every activity on the scheme, across all years and
        // plans.
        return new AssessActivityEntityService().query("id,executescheme", filters);
    }

    public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
        QFilter schemeFilter = new QFilter("scheme", QCP.equals, schemeId);
        // Also narrows by the execute plan's assessment scope, so plans on one scheme with
        // different scopes do not see each other's periods.
        schemeFilter.and("executescheme.assessscope.id", QCP.equals, assessScopeId);
        return new AssessActivityEntityService().query("period,periodstartdate,periodenddate", schemeFilter.toArray());
    }

    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", QCP.in, areaInstanceIds);
        // Reads area score, area weight and forced type of standard indicator instances, plus each
        // entry's indicator score and weight.
        return new GenAreaInstanceEntityService().query("areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight", new QFilter[]{idFilter});
    }


    public DynamicObject[] queryObjGenInstance(Set<Long> areaInstanceIds) {
        QFilter idFilter = new QFilter("id", QCP.in, areaInstanceIds);
        // Same shape as queryGenInstance but from the objective-area instance entity, with each
        // entry's realweight added.
        return new ObjGenAreaInstanceEntityService().query("areascore, areaweight, forcedtype, entryentity.indctrscore, entryentity.weight, entryentity.realweight", new QFilter[]{idFilter});
    }

    /**
     * 根据绩效档案ID列表查询绩效档案DynamicObject数组
     *
     * @param ids
     * @return
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
        // The field list is fixed; callers get only these properties of each performance file.
        String selectFields = "id,person,empposrel,employee,org,affiliateadminorg,depemp";
        return new PerffileDomainService().getPerffileListByIds(selectFields, ids);
    }

    /**
     * 查询考核活动摘要信息
     *
     * @param activityId
     * @return
     */
    public DynamicObject queryActivityAbstractInfo(Long activityId) {
        // Fetches only summary fields, including every group row of the activity and the rule's
        // target model.
        return new AssessActivityEntityService().queryOne(
                "name, scheme.assesstype, periodname, assgroupentry.assgroup, rule.targetmodel", activityId);
    }

    public Map<Long, String> queryActivityNameByIds(List<Long> activityIds) {
        QFilter idFilter = new QFilter("id", QCP.in, activityIds);
        DynamicObject[] activity = new AssessActivityEntityService().query("id,name", new QFilter[]{idFilter});
        // Activity ids are unique, so no key collides here; ids not found are simply absent from
        // the map.
        return Arrays.stream(activity).collect(Collectors.toMap(x -> x.getLong("id"), y -> {
            return y.getString("name");
        }));
    }

    /**
     * 批量启动考核活动 前置校验:
     * 考核组绑定的区域配置的指标分值总和是否等于评分分制的基准最高分;
     * 考核组存在区域配置但是没有绑定指标;
     *
     * @param activityId
     * @param joinActivityEvaluation
     * @param task
     * @return
     */
    public Tuple<String, String> startActivityUnifiedRelease(Long activityId, List<DynamicObject> joinActivityEvaluation, StartActivityUnifiedReleaseTask task) {
        // 失败信息
        List<String> failMessage = new ArrayList<>(16);
        // The activity is loaded fresh, its group entries are split by whether the
        // assessment-table requirement is on, and only evaluation objects whose groups pass both
        // checks below are started.
        DynamicObject activityDy = queryActivity(activityId);
        String desc = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。", "AssessActivityDomainService_15",
                "opmc-epa-business", new Object[0]);
        // Progress is reported at the fixed points 50, 55, 60 and 80; the task is used for nothing
        // else.
        task.feedbackProgress(50, desc);
        DynamicObjectCollection assGroupDys = activityDy.getDynamicObjectCollection("assgroupentry");
        // 需要设置进行指标设置的
        List<DynamicObject> assGroupsOfTableRequire = assGroupDys.stream()
                .filter(assGroup -> assGroup.getBoolean("isasstablerequire"))
                .collect(Collectors.toList());
        // 不需要设置进行指标设置的
        List<DynamicObject> assGroupsOfTableClose = assGroupDys.stream()
                .filter(assGroup -> !assGroup.getBoolean("isasstablerequire"))
                .collect(Collectors.toList());
        // 查询分数体系
        DynamicObject dynamicObject = queryScoreSystemById(activityDy.getLong("rule.scoresystem.id"));
        // The benchmark top score comes from the score system referenced by the activity's rule;
        // every requiring group's indicator scores must add up to exactly this value.
        BigDecimal maxScore = dynamicObject.getBigDecimal("maxscore");
        // 校验指标评分总和不相等的 分组
        List<DynamicObject> checkIndctrScoreSumFail = checkIndctrScoreSum(maxScore, assGroupsOfTableRequire);
        // 参加了考核的考核组
        Set<Long> longSet = joinActivityEvaluation.stream().map(joinActivity -> joinActivity.getLong("assgroup.id")).collect(Collectors.toSet());
        task.feedbackProgress(55, desc);
        // 开启时不需要设置指标的前置校验
        for (DynamicObject closeObj : assGroupsOfTableClose) {
            // Messages are produced only for groups that have participating objects (longSet). A
            // group without the table requirement always fails under unified release because its
            // indicators were not set uniformly.
            if (longSet.contains(closeObj.getLong("assgroup.id"))) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}: 考核组没有统一设置指标", "AssessActivityDomainService_5",
                        "opmc-epa-business", new Object[]{}), closeObj.getString("assgroup.name")));
            }
        }
        // 开启时 全部指标分值之和 等于分数体系的最高分
        for (DynamicObject indctrScoreSum : checkIndctrScoreSumFail) {
            if (longSet.contains(indctrScoreSum.getLong("assgroup.id"))) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0}: 考核组评估表要求设置中指标分值之和没有达到评分分制的基准最高分", "AssessActivityDomainService_6",
                        "opmc-epa-business", new Object[]{}), indctrScoreSum.getString("assgroup.name")));
            }
        }
        // 失败的考核组(没有统一定义指标和出现分值之和不等于评分分制的基准最高分) 合并在一起
        assGroupsOfTableClose.addAll(checkIndctrScoreSumFail);
        // 提取出失败的考核组Id
        Set<Long> failGroupIds = assGroupsOfTableClose.stream().map(assGroupDy -> assGroupDy.getLong("assgroup.id")).collect(Collectors.toSet());
        List<DynamicObject> successActivityEvaluation = new ArrayList<>(16);
        for (DynamicObject joinActivity : joinActivityEvaluation) {
            // The failure list merged above is the stream-built list, not the activity's entry
            // collection, which stays untouched. An object starts only if its group is in neither
            // failure list; e.g. 10 objects with 3 in a group summing to 90 against 100 leaves 7
            // to start.
            if (!failGroupIds.contains(joinActivity.getLong("assgroup.id"))) {
                successActivityEvaluation.add(joinActivity);
            }
        }
        task.feedbackProgress(60, desc);
        // With no successes nothing is saved and the activity keeps its current status.
        if (successActivityEvaluation.size() > 0) {
            // 处理启动成功的数据
            changeStartUpActivityUnifiedRelease(activityDy, successActivityEvaluation);
        }
        task.feedbackProgress(80, desc);
        // MessageFormat inserts the counts, so values from 1000 up get locale grouping separators;
        // with 10 joined and 7 started the title shows 10, 7 and 3.
        String title = MessageFormat.format(ResManager.loadKDString("总数：{0}，启动成功：{1}，失败：{2}。", "AssessActivityDomainService_7",
                "opmc-epa-business", new Object[]{}), joinActivityEvaluation.size(), successActivityEvaluation.size(),
                joinActivityEvaluation.size() - successActivityEvaluation.size());
        // First element is the summary title, second the failure lines joined by newlines, empty
        // when every participating group passed.
        return Tuple.create(title, String.join("\n", failMessage));
    }

    /**
     * 处理统一设置指标启动的后续操作
     *
     * @param activityDy
     * @param successActivityEvaluation
     */
    private void changeStartUpActivityUnifiedRelease(DynamicObject activityDy, List<DynamicObject> successActivityEvaluation) {
        // 修改评价对象的执行状态为"开始填写"
        changeActivityEvaluation(successActivityEvaluation);

        // 记录评价对象的流转记录
        activityRecordObjects(activityDy, successActivityEvaluation, true);

        // 修改评价对象
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(successActivityEvaluation.toArray(new DynamicObject[0]));

        // 修改考核活动的状态为"进行中"
        activityDy.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
        // Groups that had at least one started evaluation object; only their activity entries are
        // marked started.
        Set<Long> startGroupIds = successActivityEvaluation.stream().map(assGroupDy -> assGroupDy.getLong("assgroup.id")).collect(Collectors.toSet());
        // 修改考核活动分录，启动成功的设置为"已启动"，用于返回给初始化考核表用
        List<DynamicObject> successAssGroupDys = new ArrayList<>(16);
        for (DynamicObject assGroupDy : activityDy.getDynamicObjectCollection("assgroupentry")) {
            if (startGroupIds.contains(assGroupDy.getLong("assgroup.id"))) {
                // Marked entries are also collected, because assessment-table initialisation below
                // needs exactly those group rows.
                assGroupDy.set("assgroupstatus", AssGroupStatus.STARTED.getStatus());
                successAssGroupDys.add(assGroupDy);
            }
        }

        // The activity is saved with EXECUTING and the started group statuses before tables are
        // initialised, so that step sees the started state.
        saveActivity(new DynamicObject[]{activityDy});

        // 初始化考核表信息
        Long[] evalObjIds = successActivityEvaluation.stream().map(joinActivity -> joinActivity.getLong("id")).toArray(Long[]::new);
        // Objects are reloaded by id after the save instead of reusing the in-memory list, so
        // table initialisation and the performance-file step work on stored data.
        DynamicObject[] evalObjDys = new ActivityEvaluationObjectDomainService().loadDynamicObjectArray(evalObjIds);
        new ActivityEvaluationObjectDomainService().initEvalObjAssessTableInfoForActivity(successAssGroupDys, evalObjDys);

        // 在绩效档案中记录参与的考核活动
        recordPerfActive(activityDy, evalObjDys);
    }

    /**
     * 修改评价对象的执行状态为"开始填写"
     *
     * @param assGroupsOfTable 评价对象数据
     */
    private void changeActivityEvaluation(List<DynamicObject> assGroupsOfTable) {
        // Must run before activityRecordObjects in the unified path, since the flow record copies
        // nodeindex from the object; after this call every record gets node index 1.
        assGroupsOfTable.forEach(activityEvaluation -> {
            // 修改评价对象的执行状态为"开始填写"
            activityEvaluation.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            activityEvaluation.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            activityEvaluation.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            activityEvaluation.set("nodeindex", 1);
        });
    }

    /**
     * 记录评价对象的流转记录
     *
     * @param activityDy       考核活动
     * @param assGroupsOfTable 评价对象数据
     * @param isUnified        是否统一设置指标启动
     */
    private void activityRecordObjects(DynamicObject activityDy, List<DynamicObject> assGroupsOfTable, boolean isUnified) {
        // One flow record per evaluation object, all saved in one batch at the end.
        List<DynamicObject> activityRecordList = new ArrayList<>(16);
        assGroupsOfTable.forEach(activityEvaluation -> {
            // 记录评价对象的流转记录
            DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
            activityRecord.set("actevalobj", activityEvaluation.getLong("id"));
            // Copies whatever node index the object holds at this moment, so the caller must have
            // set it first.
            activityRecord.set("nodeindex", activityEvaluation.get("nodeindex"));
            // 记录流转记录
            if (isUnified) {
                // Unified start records the target-formulated node and status as already finished
                // and stamps endtime; self filling records the target-formulating node still open,
                // with no endtime.
                activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
                activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
                activityRecord.set("endtime", new Date());
            } else {
                activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
                activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            }
            // starttype is always "20" for records written here, whichever start path calls it.
            activityRecord.set("starttype", "20");
            activityRecord.set("assessperiod", activityDy.get("period"));
            activityRecord.set("assessyear", activityEvaluation.get("assessyear"));
            activityRecord.set("activity", activityDy.get("id"));
            // perforg holds the evaluation object's assessment group id.
            activityRecord.set("perforg", activityEvaluation.get("assgroup.id"));
            // The current user is read per record; within one call all records get the same
            // creator.
            long currUserId = RequestContext.get().getCurrUserId();
            activityRecord.set("creator", currUserId);
            activityRecordList.add(activityRecord);
        });
        new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * 以自行填写方式启动考核活动
     *
     * @param assessActivity
     * @param joinActivityEvaluation
     * @param task
     * @return
     */
    public boolean startActivitySelfFilling(DynamicObject assessActivity, List<DynamicObject> joinActivityEvaluation, StartActivitySelfFillingTask task) {
        // Any Exception from the steps below is logged and turned into false, so the caller learns
        // of failure only through the return value.
        try {
            String desc = ResManager.loadKDString("正在初始化，请勿退出页面或执行保存等操作。", "AssessActivityDomainService_15",
                    "opmc-epa-business", new Object[0]);
            // 将导入中有效的考核对象转为参与考核活动明细
            new ActivityEvaluationObjectDomainService().changeJoinActivity(assessActivity, joinActivityEvaluation);
            // changeJoinActivity works on the objects before anything is saved; the save that
            // follows persists whatever it changed.
            task.feedbackProgress(50, desc);
            // 修改评价对象
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(joinActivityEvaluation.toArray(new DynamicObject[0]));
            // 记录评价对象的流转记录
            activityRecordObjects(assessActivity, joinActivityEvaluation, false);
            // 需要记录已启动状态的数据的考核组集合
            Set<Long> startAssGroup = joinActivityEvaluation.stream().map(
                    joinActivity -> joinActivity.getLong("assgroup.id"))
                    .collect(Collectors.toSet());
            // 修改考核活动的状态为"进行中"
            assessActivity.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
            // 修改考核组状态
            for (DynamicObject assGroupDy : assessActivity.getDynamicObjectCollection("assgroupentry")) {
                // Every group with at least one joining object is marked started; there is no
                // score validation here, so all joining groups start.
                if (startAssGroup.contains(assGroupDy.getLong("assgroup.id"))) {
                    assGroupDy.set("assgroupstatus", AssGroupStatus.STARTED.getStatus());
                }
            }
            // The activity is saved before tables are initialised, matching the order of the
            // unified path.
            saveActivity(new DynamicObject[]{assessActivity});
            task.feedbackProgress(60, desc);
            // 初始化考核表
            Long[] ids = joinActivityEvaluation.stream().map(
                    joinActivity -> joinActivity.getLong("id")).toArray(Long[]::new);
            // Table initialisation here takes only ids, while the unified path passes the started
            // group rows and reloaded objects.
            new ActivityEvaluationObjectDomainService().initEvalObjAssessTableInfo(ids);
            // The in-memory objects, not reloaded ones, supply the performance-file references for
            // the new versions.
            recordPerfActive(assessActivity, joinActivityEvaluation.toArray(new DynamicObject[0]));
            task.feedbackProgress(80, desc);
        } catch (Exception exception) {
            LOGGER.error("startActivityselfFilling", exception);
            return false;
        }
        return true;
    }

    /**
     * 在绩效档案中记录参与的考核活动
     *
     * @param activityDy   考核活动
     * @param evalObjDys   评价对象
     */
    private void recordPerfActive(DynamicObject activityDy, DynamicObject[] evalObjDys) {
        // File ids come from each object's perffile reference. In the map built next, when two
        // objects point at the same file the later wins; e.g. objects 7 then 9 on file 100 give
        // 100→9, so the new row references 9.
        List<Long> perFileSourceVIds = Arrays.stream(evalObjDys).map(evalObjDy -> evalObjDy.getLong("perffile.id")).collect(Collectors.toList());
        // 档案id-评价对象id
        Map<Long, Long> objectMap = Arrays.stream(evalObjDys).collect(Collectors.toMap(
                        evalObjDy -> evalObjDy.getLong("perffile.id"), evalObjDy -> evalObjDy.getLong("id"),
                        (key1, key2) -> key2));
        List<DynamicObject> batchDyc = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = new PerffileDomainService().loadDynamicObjectArray(perFileSourceVIds);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each loaded file is copied into a fresh empty object, which then gets one extra
            // activityentryentity row holding this activity and its evaluation object.
            DynamicObject generatePerf = new PerffileDomainService().generateEmpty();
            HRDynamicObjectUtils.copy(dynamicObject, generatePerf);
            DynamicObjectCollection resultentryentity = generatePerf.getDynamicObjectCollection("activityentryentity");
            DynamicObject addNew = resultentryentity.addNew();
            addNew.set("activity", activityDy.getLong("id"));
            addNew.set("actevalobj", objectMap.get(dynamicObject.getLong("id")));
            batchDyc.add(generatePerf);
        }
        DynamicObject[] dycs = batchDyc.toArray(new DynamicObject[0]);
        // When no files were found, no version change is requested.
        if (HRObjectUtils.isEmpty(dycs) || dycs.length == 0) {
            return;
        }

        // Written as a new history version of pmd_perffile, effective immediately and in one
        // atomic transaction, the same settings saveHis uses.
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setAtomicTrans(true);//是否原子事务
        hisVersionParamBo.setEntityNumber("pmd_perffile");
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(dycs);
        HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
    }

    /**
     * 校验指标分值之和是否等于绩效方案中基准最高分值
     *
     * @param maxScore                输入的最高分值
     * @param assGroupsOfTableRequire 启用评估表要求的考核组
     * @return
     */
    public List<DynamicObject> checkIndctrScoreSum(BigDecimal maxScore, List<DynamicObject> assGroupsOfTableRequire) {
        // Each requiring group is checked on its own; its sum covers every entry of every standard
        // indicator area instance the group configures.
        List<DynamicObject> failAssGroups = new ArrayList<>(16);
        for (DynamicObject assGroupsOfTable : assGroupsOfTableRequire) {
            // 用于做判断的指标分值总和
            BigDecimal scoreSum = BigDecimal.ZERO;
            DynamicObject[] normIndctrArea = querySingleGroupNormIndctrArea(assGroupsOfTable);
            for (DynamicObject dynamicObject : normIndctrArea) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    BigDecimal entryBigDecimal = entry.getBigDecimal("indctrscore");
                    scoreSum = scoreSum.add(entryBigDecimal);
                }
            }
            // compareTo treats 100 and 100.00 as equal. A group with no standard indicator area
            // sums to zero and fails unless maxScore is zero. Example: maxScore 100 with entries
            // 40, 30 and 20 sums to 90, so the group fails.
            if (maxScore.compareTo(scoreSum) != 0) {
                failAssGroups.add(assGroupsOfTable);
            }
        }
        return failAssGroups;
    }

    /**
     * 查询单个考核组的常规指标区域的数据
     *
     * @param assGroupsOfTable
     * @return
     */
    public DynamicObject[] querySingleGroupNormIndctrArea(DynamicObject assGroupsOfTable) {
        // 收集常规指标区域的实例ID
        List<Long> areaInsIds = new ArrayList<>(16);
        // Only table-config rows whose area is the standard indicator area contribute instance
        // ids; other areas are ignored.
        for (DynamicObject assTableConf : assGroupsOfTable.getDynamicObjectCollection("asstableconfentry")) {
            Long areaRegId = assTableConf.getDynamicObject("area").getLong("id");
            boolean isNormIndecrArea = AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId().equals(areaRegId);
            if (isNormIndecrArea) {
                areaInsIds.add(assTableConf.getLong("areainstance"));
            }
        }
        // Goes through queryAreaAssessTable, which returns data only when the enum's area id
        // equals AssessRuleConstants.NORM_INDCTR_AREA_PK; otherwise the result is empty and the
        // group sums to zero.
        return queryAreaAssessTable(AreaRegEnum.NORM_INDCTR_AREA.getAreaPkId(), areaInsIds);
    }

    /**
     * 校验是否可以结束考核
     *
     * @param activityId
     * @return
     */
    public boolean checkEndAssessStatus(Long activityId) {
        // Passes isExistsInProgress through unchanged, so the boolean carries that method's
        // meaning, not an inverted may-end flag.
        return new ActivityEvaluationObjectDomainService().isExistsInProgress(activityId);
    }

    /**
     * 结束考核
     *
     * @param activityId
     */
    public void endActivity(Long activityId) {
        DynamicObject activityDy = queryActivity(activityId);
        // Marks one activity completed with the current time as end date; finishActivity does the
        // same for a batch.
        activityDy.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        activityDy.set("enddate", new Date());
        saveActivity(new DynamicObject[]{activityDy});
    }

    /**
     * 归档指定的评价对象
     *
     * @param dynamicObjects
     * @param activityId
     * @see AssessActivityDomainService#fileActivity(Long activityId)
     */
    public void fileActivity(DynamicObject[] dynamicObjects, Long activityId) {
        // Object ids are gathered only for the log line.
        List<Object> objIds = Arrays.stream(dynamicObjects).map(DynamicObject::getPkValue).collect(Collectors.toList());
        LOGGER.info("AssessActivityDomainService.fileActivity,activityId:{},objIds:{}", activityId, objIds);
        // The work below runs under the handle from TX.required(); any exception marks it for
        // rollback and is rethrown, and the handle is closed in every case.
        TXHandle txHandle = TX.required();
        try {
            //has dataSave
            if (new ActivityEvaluationObjectDomainService().isExistsEvalObj(activityId)) {
                // Performance results are written only when isExistsEvalObj reports objects for
                // the activity; the sync status below is set either way.
                PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = new PerfResultDomainService();
                PERF_RESULT_DOMAIN_SERVICE.savePerfResult(dynamicObjects, activityId);
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                // "20" is the value both other filing methods check to refuse filing an object
                // twice.
                dynamicObject.set("ressyncstatus", "20");
            }
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(dynamicObjects);
        } catch (Exception exp) {
            txHandle.markRollback();
            throw exp;
        } finally {
            txHandle.close();
        }

    }

    /**
     * 生成考核活动
     *
     * @param year
     * @param start            记账起始日期
     * @param end              记账结束日期
     * @param executeSchemeId
     */
    public Map<String, Object> genAssessActivity(Date year, Date start, Date end, Long executeSchemeId) {
        // Result contract: success true, errorCode "success" and an empty data list. Each failure
        // branch replaces data with a message string, so callers must check success before reading
        // data's type.
        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put("data", data);
        resultMap.put("success", true);
        resultMap.put("errorCode", "success");
        if (year == null || start == null || end == null || executeSchemeId == null) {
            String errorMsg = ResManager.loadKDString("参数错误，生成考核活动失败。", "AssessActivityDomainService_8",
                    "opmc-epa-business", new Object[0]);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        // 开始日期晚于结束日期时参数错误
        if (start.compareTo(end) > 0) {
            // Equal start and end dates are accepted; only a start strictly after the end is
            // rejected.
            String errorMsg = ResManager.loadKDString("参数错误，生成考核活动失败。", "AssessActivityDomainService_8",
                    "opmc-epa-business", new Object[0]);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        //年限
        int yearInt = HRDateTimeUtils.getYear(year);
        //创建人
        long currUserId = RequestContext.get().getCurrUserId();
        // The plan is loaded before any existence check, and its scheme's status decides whether
        // generation may continue.
        DynamicObject executeSchemeDynObj = new ExecuteSchemeEntityService().loadSingle(executeSchemeId);
        DynamicObject[] schemeDynObjArr = new SchemeBaseInfoDomainService().getSchemeArrBySchemeIdList(
                Collections.singletonList(executeSchemeDynObj.getLong("scheme.id")));
        // A scheme whose schstatus is "20" blocks generation, and its name goes into the error
        // text.
        List<String> schemeStoppedNameList = Arrays.stream(schemeDynObjArr).filter(schemeDynObj -> HRStringUtils.equals(
                schemeDynObj.getString("schstatus"), "20")).map(schemeDynObj -> schemeDynObj.getString("name")).collect(Collectors.toList());
        if (!schemeStoppedNameList.isEmpty()) {
            String schemeStoppedName = String.join(",", schemeStoppedNameList);
            String errorMsg = String.format(ResManager.loadKDString("考核计划“%1$s”已禁用，不支持使用此考核计划生成考核活动。", "AssessActivityDomainService_9",
                    "opmc-epa-business", new Object[0]), schemeStoppedName);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        // Activities already created for this plan in the same year; any hit stops generation with
        // the duplicate message.
        DynamicObject[] activityDynObjArr = queryActivityByExecuteSchemeIdList(Collections.singletonList(executeSchemeId), year);
        Map<Long, DynamicObject> executeSchemeActivityMap = Arrays.stream(activityDynObjArr).collect(Collectors.toMap(activityDynObj -> activityDynObj.getLong("executescheme.id"), activityDynObj -> activityDynObj));
        List<String> existActivityExecuteSchemeList = new ArrayList<>(executeSchemeActivityMap.size());
        long executeId = executeSchemeDynObj.getLong("id");
        // Only one plan is checked, so the list holds at most one name and the join separator only
        // shapes the message.
        DynamicObject activityDynObj = executeSchemeActivityMap.get(executeId);
        if (activityDynObj != null) {
            existActivityExecuteSchemeList.add(executeSchemeDynObj.getString("name"));
        }
        if (!existActivityExecuteSchemeList.isEmpty()) {
            String joinStr = String.join("、", existActivityExecuteSchemeList);
            String errorMsg = String.format(ResManager.loadKDString("考核执行计划“%s”已生成当前“考核周期”的考核活动，请检查后重试。", "AssessActivityDomainService_10",
                    "opmc-epa-business", new Object[0]), joinStr);
            resultMap.put("data", errorMsg);
            resultMap.put("success", false);
            resultMap.put("errorCode", "failed");
            return resultMap;
        }
        // The activity number is reserved from the coding rule before the remaining lookups.
        String[] batchNumber = getBatchNumber(1);
        DynamicObject[] needSaveActivityDynObjArr = new DynamicObject[1];
        Map<Long, DynamicObject> timeTagIdDynObjMap = getTimeTagIdDynObjMap(
                Collections.singletonList(executeSchemeDynObj.getLong("timetag.id")));
        Map<Long, DynamicObject> workFlowIdDynObjMap = getWorkFlowDynObjMap(Collections.singletonList(executeSchemeDynObj.getLong(
                "perfworkflow.id")));
        Map<Long, List<DynamicObject>> assessGroupIdMap = getAssessGroupIdDynObjMap(
                Collections.singletonList(executeSchemeDynObj.getLong("assessscope.id")));
        // A plan without a current process-permission setting leaves processpermsetting null on
        // the new activity.
        Map<Long, Long> passNodeMap = getPassNodeSettingValue(Collections.singletonList(executeSchemeDynObj.getLong("id")));
        // Fields, time plan rows and group rows are filled on one blank activity in this order,
        // each step reading the lookup map built just above for the plan's own ids.
        DynamicObject emptyAssessActivityDynObj = setEmptyAssessActivityByExecuteScheme(year, start, end, yearInt,
                batchNumber[0], currUserId, timeTagIdDynObjMap, executeSchemeDynObj);
        setTimePlanEntry(workFlowIdDynObjMap, executeSchemeDynObj, emptyAssessActivityDynObj);
        setAssessGroupEntry(assessGroupIdMap, executeSchemeDynObj, emptyAssessActivityDynObj);
        emptyAssessActivityDynObj.set("processpermsetting", passNodeMap.get(executeSchemeDynObj.getLong("id")));
        needSaveActivityDynObjArr[0] = emptyAssessActivityDynObj;
        //重设流程权限
        ActivityPermissionUtils.setActivityAndCopyFlow(needSaveActivityDynObjArr);
        // setActivityAndCopyFlow ran on this array just before, so whatever it set on the activity
        // is persisted by this save.
        saveActivity(needSaveActivityDynObjArr);
        // On success data stays the empty list.
        return resultMap;
    }

    /**
     * 获取执行计划对应的流程权限设置
     *
     * @param excuteSchemeIds
     */
    private Map<Long, Long> getPassNodeSettingValue(List<Long> excuteSchemeIds) {
        // Only settings with iscurrentversion "0" for the given plans are read, newest createtime
        // first.
        QFilter filter = new QFilter("iscurrentversion", "=", "0");
        filter.and(new QFilter("excutescheme", "in", excuteSchemeIds));
        DynamicObject[] datas = BusinessDataServiceHelper.load("epa_processpermsetting", "id,excutescheme.id", new QFilter[]{filter}, "createtime desc");
        if (datas.length > 0) {
            // The merge keeps the first value, which under the descending sort is the newest; e.g.
            // settings 11 (older) and 12 (newer) on plan 5 give 5→12.
            return Arrays.stream(datas).collect(Collectors.toMap(
                    value -> value.getLong("excutescheme.id"),
                    value -> value.getLong("id"),
                    (key1, key2) -> key1,
                    HashMap::new));
        }
        // No rows gives an empty map, so every lookup returns null.
        return new HashMap<>();
    }

    /**
     * 根据流程ID数组查询流程定义DynamicObject数组
     *
     * @param workFlowIdList
     * @return
     */
    public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIdList) {
        // Loads each workflow's node rows with the node reference and its isshow flag, which
        // setTimePlanEntry filters on.
        return new PerfWorkFlowEntityService().query("entryentity,entryentity.node,entryentity.isshow", new QFilter("id", QCP.in, workFlowIdList).toArray());
    }

    /**
     * 获取流程ID和流程定义DynamicObject的键值对
     *
     * @param workFlowIdList
     * @return
     */
    private Map<Long, DynamicObject> getWorkFlowDynObjMap(List<Long> workFlowIdList) {
        DynamicObject[] workFlowArr = queryWorkFlowArr(workFlowIdList);
        return Arrays.stream(workFlowArr).collect(Collectors.toMap(workFlowDynObj -> workFlowDynObj.getLong("id"), workFlowDynObj -> workFlowDynObj));
    }

    /**
     * 获取时间标签ID和时间标签DynamicObject的键值对
     *
     * @param timeTagIdList
     * @return
     */
    private Map<Long, DynamicObject> getTimeTagIdDynObjMap(List<Long> timeTagIdList) {
        DynamicObject[] timeTagArr = queryTimeTagArr(timeTagIdList);
        return Arrays.stream(timeTagArr).collect(Collectors.toMap(timeTagDynObj -> timeTagDynObj.getLong("id"), timeTagDynObj -> timeTagDynObj));
    }

    /**
     * 根据考核执行计划设置考核活动字段，考核方案
     *
     * @param year
     * @param start               记账起始日期
     * @param end                 记账结束日期
     * @param yearInt
     * @param number
     * @param currUserId
     * @param timeTagIdDynObjMap
     * @param executeSchemeDynObj
     */
    private DynamicObject setEmptyAssessActivityByExecuteScheme(Date year, Date start, Date end, int yearInt,
                                                                String number, long currUserId,
                                                                Map<Long, DynamicObject> timeTagIdDynObjMap,
                                                                DynamicObject executeSchemeDynObj) {
        // Builds the activity from the plan: scheme set by id, period and name from year, time tag
        // and scope, status not yet executed, period dates from the caller.
        DynamicObject emptyAssessActivityDynObj = genEmptyAssessActivityDynObj();
        emptyAssessActivityDynObj.set("year", year);
        emptyAssessActivityDynObj.set("executescheme", executeSchemeDynObj);
        emptyAssessActivityDynObj.set("scheme", executeSchemeDynObj.getLong("scheme.id"));
        long timeTagId = executeSchemeDynObj.getLong("timetag.id");
        DynamicObject timeTag = timeTagIdDynObjMap.get(timeTagId);
        // The period is the numeric year followed directly by the time tag name, stored both as
        // period and periodname.
        String period = yearInt + timeTag.getString("name");
        // The year in the activity name is formatted separately from the year date with a yyyy
        // pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String activityName = MessageFormat.format(ResManager.loadKDString("{0}{1}{2}考核活动", "AssessActivityDomainService_14",
                "opmc-epa-business", new Object[0]), sdf.format(year),
                executeSchemeDynObj.getString("timetag.name"),
                executeSchemeDynObj.getString("assessscope.name"));
        emptyAssessActivityDynObj.set("period", period);
        emptyAssessActivityDynObj.set("periodname", period);
        emptyAssessActivityDynObj.set("name", activityName);
        emptyAssessActivityDynObj.set("number", number);
        //状态 - 未开始
        emptyAssessActivityDynObj.set("activitystatus", ActivityStatusEnum.TO_BE_EXECUTE.getValue());
        emptyAssessActivityDynObj.set("status", "C");
        emptyAssessActivityDynObj.set("enable", "1");
        emptyAssessActivityDynObj.set("creator", currUserId);
        emptyAssessActivityDynObj.set("periodstartdate", start);
        emptyAssessActivityDynObj.set("periodenddate", end);
        return emptyAssessActivityDynObj;
    }

    /**
     * 设置流程分录
     *
     * @param workFlowIdDynObjMap
     * @param executeSchemeDynObj
     * @param emptyAssessActivityDynObj
     */
    private void setTimePlanEntry(Map<Long, DynamicObject> workFlowIdDynObjMap,
                                  DynamicObject executeSchemeDynObj,
                                  DynamicObject emptyAssessActivityDynObj) {
        // The plan's workflow must be present in the map, since its node rows are read directly.
        long workFlowId = executeSchemeDynObj.getLong("perfworkflow.id");
        DynamicObject workFlowDynObj = workFlowIdDynObjMap.get(workFlowId);
        DynamicObjectCollection nodeSettingColl = workFlowDynObj.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection timePlanEntry = emptyAssessActivityDynObj.getDynamicObjectCollection("timeplanentry");
        for (int j = 0; j < nodeSettingColl.size(); j++) {
            DynamicObject nodeSetting = nodeSettingColl.get(j);
            // Only nodes marked isshow get a time plan row, and seq is the node's index in the
            // workflow, so hidden nodes leave gaps: rows 0, 1, 2 with row 1 hidden give seq 0 and
            // 2.
            if (nodeSetting.getBoolean("isshow")) {
                DynamicObject timePlan = timePlanEntry.addNew();
                timePlan.set("activity", nodeSetting.getLong("node.id"));
                timePlan.set("seq", j);
            }
        }
    }

    /**
     * 设置考核组分录
     *
     * @param assessGroupIdMap
     * @param executeSchemeDynObj
     * @param emptyAssessActivityDynObj
     */
    private void setAssessGroupEntry(Map<Long, List<DynamicObject>> assessGroupIdMap,
                                     DynamicObject executeSchemeDynObj,
                                     DynamicObject emptyAssessActivityDynObj) {
        // Adds one group row per assessment group of the plan's scope, seq following the list
        // order produced by groupingBy.
        DynamicObjectCollection assessGroupEntry = emptyAssessActivityDynObj.getDynamicObjectCollection("assgroupentry");
        long assessScopeId = executeSchemeDynObj.getLong("assessscope.id");
        List<DynamicObject> assessGroupList = assessGroupIdMap.get(assessScopeId);
        for (int j = 0; j < assessGroupList.size(); j++) {
            DynamicObject assessGroup = assessGroupList.get(j);
            DynamicObject newAssessGroup = assessGroupEntry.addNew();
            newAssessGroup.set("assgroup", assessGroup.getLong("id"));
            newAssessGroup.set("seq", j);
        }
    }

    /**
     * 根据考核范围ID获取考核范围ID和考核组DynamicObject列表的键值对
     *
     * @param executeSchemeAssessGroupIdList
     * @return
     */
    private Map<Long, List<DynamicObject>> getAssessGroupIdDynObjMap(List<Long> executeSchemeAssessGroupIdList) {
        // Groups are bucketed by objectscope.id, so the key is the scope id the plan stores as
        // assessscope.id.
        DynamicObject[] assessGroupArr = new AssessGroupEntityService().queryListByScopeIdList(executeSchemeAssessGroupIdList);
        return Arrays.stream(assessGroupArr).collect(Collectors.groupingBy(assessGroupDynObj -> assessGroupDynObj.getLong("objectscope.id")));
    }

    /**
     * 通过考核活动ID查询考核方案创建人
     *
     * @param activityId
     * @return
     */
    public Long queryActivitySchemeCreator(Long activityId) {
        // Reads only the scheme creator, taking creator.id from the nested scheme object.
        DynamicObject activity = new AssessActivityEntityService().queryOne("id, scheme.creator", activityId);
        return activity.getDynamicObject("scheme").getLong("creator.id");
    }

    /**
     * 通过考核期间查询考核活动
     *
     * @param activityPeriod
     * @return
     */
    public DynamicObject[] queryActivityByPeriod(String activityPeriod) {
        // Exact match on the period string, i.e. the year-plus-tag text set when activities are
        // created.
        return new AssessActivityEntityService().query("id", new QFilter[]{
                new QFilter("period", "=", activityPeriod)});
    }

    /**
     * 根据评价对象Id获取与之对应的考核流转记录(通过评价对象Id分组)
     *
     * @param actObjIds 评价对象Id
     * @return 考核节点以及流转记录(通过评价对象Id分组)
     */
    public Map<Long, List<DynamicObject>> queryActRecordByActId(List<Long> actObjIds) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime";
        DynamicObject[] actRecords = new ActivityObjRecordEntityService().query(selectProperties,
                new QFilter[]{new QFilter("actevalobj", "in", actObjIds)});
        // Records are grouped by evaluation object id; objects without any record are absent from
        // the map.
        return Arrays.stream(actRecords).collect(Collectors.groupingBy(actRecord -> actRecord.getLong("actevalobj")));
    }

    /**
     * 根据年份删选出当年的有效考核计划
     *
     * @param assessYear
     * @return
     */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear) {
        return new AssessActivityEntityService().queryExecuteSchemeByPeriod(assessYear);
    }

    /**
     * 根据考核活动ID查询考核执行计划
     *
     * @param id
     * @return
     */
    public DynamicObject getExecuteSchemeById(Long id) {
        // Loads the full activity only to read its plan id, then loads the plan by that id.
        DynamicObject dynamicObject = new AssessActivityEntityService().loadSingle(id);
        QFilter schemeFilter = new QFilter("id", QCP.equals, dynamicObject.getLong("executescheme.id"));
        return new ExecuteSchemeEntityService().loadDynamicObject(new QFilter[]{schemeFilter});
    }

    /**
     * 根据ID查询考核方案
     *
     * @param schemeId
     * @return
     */
    public DynamicObject getSchemeById(long schemeId) {
        return new AssessSchemeEntityService().loadSingle(schemeId);
    }

    /**
     * 获取空的考核活动实体DynamicObject
     *
     * @return 空的考核活动实体
     * @see DynamicObject
     */
    public DynamicObject genEmptyAssessActivityDynObj() {
        return new AssessActivityEntityService().generateEmptyDynamicObject();
    }

    /**
     * 通过考核活动ID查询相关流程
     *
     * @param activityId
     * @return
     */
    public DynamicObject queryPerfWorkFlow(Long activityId) {
        // The activity's own workflow wins and the plan's workflow is the fallback; null comes
        // back when the activity is missing or neither is set.
        DynamicObject activity = new AssessActivityEntityService().queryOne("perfworkflow, executescheme.perfworkflow", new QFilter[]{new QFilter(
                "id", "=", activityId)});
        if (activity == null) {
            return null;
        }
        DynamicObject perfWorkFlow = activity.getDynamicObject("perfworkflow");
        if (perfWorkFlow == null) {
            // 查询考核执行计划中的绩效流程作为活动流程
            perfWorkFlow = activity.getDynamicObject("executescheme.perfworkflow");
        }
        if (perfWorkFlow == null) {
            return null;
        }
        // The found reference is re-queried by primary key to return the full workflow.
        return new PerfWorkFlowEntityService().queryOne(perfWorkFlow.getPkValue());
    }

    /**
     * 根据考核执行计划id判断考核周期当前年度下的考核活动是否存在
     *
     * @param executeSchemeId 考核执行计划id
     * @param year            年份
     * @param activityId      考核活动id
     * @return 是否存在
     */
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
        return new AssessActivityEntityService().isExistActivityByExecuteSchemeId(executeSchemeId, year, activityId);
    }

    /**
     * 根据执行计划id集合和考核周期查询当前年度的考核活动
     *
     * @param executeSchemeIdList 执行计划id集合
     * @param year                考核周期当前年度
     * @return 考核活动数组
     */
    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year) {
        return new AssessActivityEntityService().queryActivityByExecuteSchemeIdList(executeSchemeIdList, year);
    }

    /**
     * 根据考核活动Id获取与之对应的考核表
     *
     * @param activityId 考核活动Id
     * @return 考核表
     */
    public DynamicObject queryAssessFormByActId(Long activityId) {
        QFilter[] qFilters = {new QFilter("id", "=", activityId)};
        // Null when the activity does not exist; otherwise its assessform, which may itself be
        // null.
        DynamicObject activityDy = new AssessActivityEntityService().queryOne(
                "id, assessform", qFilters);
        return ObjectUtils.isEmpty(activityDy) ? null : activityDy.getDynamicObject("assessform");
    }

    /**
     * 校验是否可以进行合计
     * 每个考核活动中，绩效合计节点必须没有正在进行中的数据
     *
     * @param activityId
     * @return
     */
    public boolean checkSumRecord(Long activityId) {
        // Collects evaluation objects that have any flow record at the sum node of this activity.
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        QFilter nodeFilter = new QFilter("assessnode", "=", NodeTabMapEnum.PERF_SUM.getNodeId());
        DynamicObject[] record = new ActivityObjRecordEntityService().query("actevalobj", new QFilter[]{
                activityFilter, nodeFilter});
        List<Long> actObjIds = Arrays.stream(record).map(dy -> {
            return dy.getLong("actevalobj");
        }).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", actObjIds);
        // True when at least one of those objects is in a status other than exited.
        QFilter statusFilter = new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        return new ActivityEvaluationObjectEntityService().isExists(new QFilter[]{idFilter, statusFilter});
    }

    /**
     * 根据考核活动ID获取考核活动所关联的考核表配置
     *
     * @param activityId
     * @return
     */
    public DynamicObject queryAssessFormByActivityId(Long activityId) {
        QFilter[] qFilters = {new QFilter("id", "=", activityId)};
        DynamicObject activityDy =
                new AssessActivityEntityService().queryOne("id, assessform.id", qFilters);

        return new AssessFormEntityService()
                .queryOne("id,evasumlimit,limitminratio,limitmaxratio,scorecalcway," +
                                "numaccuracy,areaweightctrl,indweightctrl",
                        activityDy.getLong("assessform.id"));
    }

    /**
     * 获取考核活动中配置的最大的节点ID
     * @param activityId 考核活动id
     * @return 最大考核节点id
     */
    public Long getMaxNodeIdByActivity(long activityId){
        // Zero is returned when the activity is missing or has no time plan rows.
        Long maxNodeId = 0L;
        DynamicObject activityObj = new AssessActivityEntityService().queryOne(
                "timeplanentry,timeplanentry.activity", activityId);

        if(activityObj!=null){
            DynamicObjectCollection timeplanentry = activityObj.getDynamicObjectCollection("timeplanentry");
            // Picks the largest node id, not the last row by sequence; e.g. rows for nodes 3, 8
            // and 5 give 8.
            maxNodeId = timeplanentry.stream().max(Comparator.comparing(obj -> obj.getDynamicObject("activity").getLong("id")))
                    .map(obj -> obj.getDynamicObject("activity").getLong("id")).orElse(0L);
        }
        return maxNodeId;
    }

    //考核节点重构适用，刷新活动的时间节点
    public void rebuildActivityTimeplanEntry(Long activityId){
        // Rebuilds time plan rows from the activity's current workflow; when the workflow has no
        // node rows the existing rows stay and nothing is saved.
        DynamicObject activityObj = new AssessActivityEntityService().queryOne(activityId);
        DynamicObjectCollection perfWorkflowEntryEntity = activityObj.getDynamicObjectCollection("perfworkflow.entryentity");
        if(CollectionUtils.isNotEmpty(perfWorkflowEntryEntity)){
            DynamicObjectCollection timeplanEntry = activityObj.getDynamicObjectCollection("timeplanentry");
            // Existing rows are cleared first so the result mirrors the workflow's shown nodes
            // exactly.
            timeplanEntry.clear();
            int i=0;
            for (DynamicObject entry : perfWorkflowEntryEntity) {
                if(entry.getBoolean("isshow")){
                    DynamicObject timeplanObj = timeplanEntry.addNew();
                    timeplanObj.set("activity",entry.get("node"));
                    // seq is a running counter over shown nodes, so it is contiguous, unlike the
                    // time plan genAssessActivity builds, which keeps the workflow index.
                    timeplanObj.set("seq",i++);
                }
            }
            activityObj.set("timeplanentry",timeplanEntry);
            new AssessActivityEntityService().saveOne(activityObj);
        }

    }

    /***
     * 复制流程
     * 复制考核流程，并复制其关联的已发布流程及流程定义
     * @param perfWorkFlowDyn
     * @param activityId
     * @return
     */
    public DynamicObject copyWorkFlow(DynamicObject perfWorkFlowDyn, Long activityId) {
        //复制流程，新建一个流程
        Long id = ORM.create().genLongId("epa_perfworkflow");
        // The pre-generated id becomes both id and boid, making the copy a separate business
        // object rather than another version of the source.
        DynamicObject newPerfWorkFlow = new PerfWorkFlowEntityService().generateEmptyDynamicObject();
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
        ignoreKeys.add("bsled");
        // Everything except id and bsled is copied, including flowentry rows, which are pruned
        // below.
        HRDynamicObjectUtils.copy(perfWorkFlowDyn, newPerfWorkFlow, ignoreKeys);
        newPerfWorkFlow.set("id", id);
        newPerfWorkFlow.set("boid", id);
        LocalDateTime currentTime = LocalDateTime.now();
        // 定义时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // 将时间格式化为字符串
        String currentTimeString = currentTime.format(formatter);
        // The yyyyMMddHHmmss stamp adds 14 characters; above 50 the base is cut to its first 30,
        // e.g. a 40-character number becomes 54 long and is rebuilt as 30 + 14 = 44.
        String number = newPerfWorkFlow.getString("number") + currentTimeString;
        if (number.length() > 50) {
            number = number.substring(0, 30) + currentTimeString;
        }
        newPerfWorkFlow.set("number", number);
        newPerfWorkFlow.set("activityid", activityId);
        newPerfWorkFlow.set("iscurrentversion", 1);

        // 未启用与未选择节点进行删除
        DynamicObjectCollection flowEntrys = newPerfWorkFlow.getDynamicObjectCollection("flowentry");
        DynamicObjectCollection showNodes = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
        // Node ids the source workflow marks isshow; a flow entry survives only if it is enabled
        // and its passnode is among them.
        List<Long> nodes = showNodes.stream().filter(data -> data.getBoolean("isshow")).map(data -> data.getLong("node.id")).collect(Collectors.toList());
        flowEntrys.removeIf(e -> !e.getBoolean("isenable") || !nodes.contains(e.getLong("passnode")));

        // 取出流程定义id用于复制流程定义
        Set<Long> workflowIds = flowEntrys.stream().map(p -> p.getLong("flowid")).collect(Collectors.toSet());
        // Linked workflows are found by boid from each entry's flowid, limited to iscurrentversion
        // "0" and publishstatus "20".
        QFilter qFilter = new QFilter("iscurrentversion", "=", "0").and("boid", "in", workflowIds).and(new QFilter("publishstatus", "=", "20"));
        DynamicObject[] oldWorkflows = new WorkFlowEntityService().loadDynamicObjectArray(new QFilter[]{qFilter});

        // 未发布过的不复制
        Set<Long> copyFlowIds = Arrays.stream(oldWorkflows).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Entries whose flowvid is not among the loaded ids are dropped, so only published flows
        // are carried into the copy.
        flowEntrys.removeIf(e -> !copyFlowIds.contains(e.getLong("flowvid")));

        //下面是拷贝流程具体操作类似
        savePerfWorkFlow(newPerfWorkFlow, flowEntrys, oldWorkflows);
        // The returned object already holds the rewritten flow entries and has been saved as a
        // history version.
        return newPerfWorkFlow;
    }

    /***
     * 复制流程
     * 复制考核活动的考核流程，并按流程版本id复制其关联的已发布流程及流程定义
     * @param perfWorkFlowDyn
     * @param activityId
     * @return
     */
    public DynamicObject copyActivityWorkFlow(DynamicObject perfWorkFlowDyn, Long activityId) {
        //复制流程，新建一个流程
        Long id = ORM.create().genLongId("epa_perfworkflow");
        // Same copying and numbering as copyWorkFlow; the difference lies in how the linked
        // workflows are found.
        DynamicObject newPerfWorkFlow = new PerfWorkFlowEntityService().generateEmptyDynamicObject();
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
        ignoreKeys.add("bsled");
        HRDynamicObjectUtils.copy(perfWorkFlowDyn, newPerfWorkFlow, ignoreKeys);
        newPerfWorkFlow.set("id", id);
        newPerfWorkFlow.set("boid", id);
        LocalDateTime currentTime = LocalDateTime.now();
        // 定义时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // 将时间格式化为字符串
        String currentTimeString = currentTime.format(formatter);
        String number = newPerfWorkFlow.getString("number") + currentTimeString;
        if (number.length() > 50) {
            number = number.substring(0, 30) + currentTimeString;
        }
        newPerfWorkFlow.set("number", number);
        newPerfWorkFlow.set("activityid", activityId);
        newPerfWorkFlow.set("iscurrentversion", 1);

        // 未启用与未选择节点进行删除
        DynamicObjectCollection flowEntrys = newPerfWorkFlow.getDynamicObjectCollection("flowentry");
        DynamicObjectCollection showNodes = perfWorkFlowDyn.getDynamicObjectCollection("entryentity");
        List<Long> nodes = showNodes.stream().filter(data -> data.getBoolean("isshow")).map(data -> data.getLong("node.id")).collect(Collectors.toList());
        flowEntrys.removeIf(e -> !e.getBoolean("isenable") || !nodes.contains(e.getLong("passnode")));

        // 取出流程定义id用于复制流程定义
        Set<Long> workflowIds = flowEntrys.stream().map(p -> p.getLong("flowvid")).collect(Collectors.toSet());
        // Linked workflows are loaded directly by id from each entry's flowvid, with only the
        // publishstatus "20" condition; unlike copyWorkFlow, entries whose flow was not loaded are
        // not removed.
        QFilter qFilter = new QFilter("id", "in", workflowIds).and(new QFilter("publishstatus", "=", "20"));
        DynamicObject[] oldWorkflows = new WorkFlowEntityService().loadDynamicObjectArray(new QFilter[]{qFilter});

        //下面是拷贝流程具体操作类似
        savePerfWorkFlow(newPerfWorkFlow, flowEntrys, oldWorkflows);
        return newPerfWorkFlow;
    }

    private void savePerfWorkFlow(DynamicObject newPerfWorkFlow, DynamicObjectCollection flowEntrys, DynamicObject[] oldWorkflows) {
        List<Long> procIds = new ArrayList<>(10);
        // With no linked workflows only the perf workflow itself is saved, its entries unchanged.
        if (oldWorkflows.length > 0) {
            //查询出关联的节点流程定义，id用于复制流程定义
            procIds = Arrays.stream(oldWorkflows)
                    .map(p -> p.getDynamicObjectCollection("entryentity").stream().map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
                    .reduce((a, b) -> {
                        // The reduce appends each later list onto the first, yielding the
                        // flowdefproc ids of all entries of all linked workflows.
                        a.addAll(b);
                        return a;
                    })
                    .get();
            // New definition ids are handed out by position: the k-th definition returned by
            // getFlowDefProc gets element k both in copyFlowDefs and in the map built below, so
            // both must walk oldFlowDefs in the same order.
            //开始复制流程定义，并保存
            DynamicObject[] oldFlowDefs = new FlowDefProcDomainService().getFlowDefProc(procIds);
            long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldFlowDefs.length);
            // Definition copies are saved first; oldNewDefIdMap then pairs each source definition
            // id with the id its copy received.
            new FlowDefProcEntityService().save(copyFlowDefs(oldFlowDefs, oldDefIds));

            Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
            int k = 0;
            for (DynamicObject oldFlowDef : oldFlowDefs) {
                oldNewDefIdMap.put(oldFlowDef.getLong("id"), oldDefIds[k++]);
            }

            //开始复制流程，使用新的id，并保存
            long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);
            // copyWorkFlows gives workflow i the id newFlowIds[i] and rewrites entry definitions
            // through oldNewDefIdMap before the copies are saved as versions.
            saveHis(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap), "pbs_workflow");

            // Pairs each source workflow id with its copy's id by the same positions copyWorkFlows
            // used; the perf workflow entries are then repointed through it, and the perf workflow
            // is saved only after that repointing.
            Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
            int i = 0;
            for (DynamicObject oldWorkFlow : oldWorkflows) {
                oldNewFlowIdMap.put(oldWorkFlow.getLong("id"), newFlowIds[i++]);
            }
            //更新考核流程，把复制的流程定义关联上
            updateWorkFlowEntryCache(flowEntrys, oldNewFlowIdMap);
        }
        //保存流程
        saveHis(new DynamicObject[]{newPerfWorkFlow}, "epa_perfworkflow");
    }

    /***
     * 复制流程定义等值
     * @param flowDefProc
     * @param defIds
     * @return
     */
    protected static  DynamicObject[] copyFlowDefs(DynamicObject[] flowDefProc, long[] defIds) {
        // Each definition is copied except its id and takes defIds at its own index, so defIds
        // must hold at least one id per definition.
        DynamicObject[] newFlowDefs = new DynamicObject[flowDefProc.length];
        int i = 0;
        for (DynamicObject oldFlowDef : flowDefProc) {
            DynamicObject newFlowDef = new FlowDefProcEntityService().generateEmptyDynamicObject();
            Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
            HRDynamicObjectUtils.copy(oldFlowDef, newFlowDef, ignoreKeys);
            long id = defIds[i];
            newFlowDef.set("id", id);
            newFlowDefs[i] = newFlowDef;
            i++;
        }
        return newFlowDefs;
    }

    public DynamicObject[] copyWorkFlows(DynamicObject[] workflows, long[] flowIds, Map<Long, Long> oldNewDefIdMap) {
        // One entry id is generated for every entry across all workflows.
        int flowEntrySize = Arrays.stream(workflows).mapToInt(p -> p.getDynamicObjectCollection("entryentity").size()).sum();
        long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        DynamicObject[] newWorkflows = new DynamicObject[workflows.length];
        int i = 0;
        for (DynamicObject oldWorkFlow : workflows) {
            DynamicObject newWorkflow = new WorkFlowEntityService().generateEmptyDynamicObject();
            // 复制除id、boid、masterid、entryboid、bsled、sourcevid以外的值
            Set<String> ignoreKeys = new HashSet<>(Arrays.asList("id", "boid", "masterid", "entryboid", "bsled", "sourcevid"));
            // Identity and source-link fields are skipped so the copy receives new identities
            // below; its entry rows are copied too and re-identified in the loop.
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            newWorkflows[i] = newWorkflow;

            long id = flowIds[i];
            newWorkflow.set("id", id);
            newWorkflow.set("boid", id);
            newWorkflow.set("iscurrentversion", "1");

            // sourceflowid keeps the link from the copy back to the workflow it came from.
            newWorkflow.set("sourceflowid", oldWorkFlow.getLong("id"));
            for (DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                // Entry ids are taken from the end of the array: with two workflows of 2 and 3
                // entries, the first gets indices 4 and 3, the second 2, 1 and 0, so each id is
                // used exactly once.
                flowEntrySize--;
                aFlowEntry.set("id", flowEntryIds[flowEntrySize]);
                // entryboid follows the new entry id; the definition reference is then swapped
                // through oldNewDefIdMap and becomes null for a definition that has no copy.
                aFlowEntry.set("entryboid", flowEntryIds[flowEntrySize]);
                // 更换流程定义
                aFlowEntry.set("flowdefproc", oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            i++;
        }
        return newWorkflows;
    }

    /***
     * 替代缓存数据等值
     * @param flowEntrys
     * @param oldNewFlowIdMap
     */
    protected static void updateWorkFlowEntryCache(DynamicObjectCollection flowEntrys,
                                                   Map<Long, Long> oldNewFlowIdMap) {
        int i = 0;
        // One new id per perf workflow entry, assigned in iteration order.
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", flowEntrys.size());
        for (DynamicObject entry : flowEntrys) {
            // 新流程boid
            Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowvid"));

            // The old flowvid must be stored in sourceentryid before flowid and flowvid are
            // overwritten; copyDynamicpermission keys the copied entries by this value.
            entry.set("sourceentryid",entry.getLong("flowvid"));
            // flowid and flowvid both take the new workflow id, because each copy's id equals its
            // boid.
            entry.set("flowid", newFlowId);
            entry.set("flowvid", newFlowId);

            long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            // entryboidflow and id share the fresh value so the entry is saved as a new row.
            entry.set("entryboidflow", newPerfFlowEntryId);
            entry.set("id", newPerfFlowEntryId);
        }
    }

    public void deleteAssessTable(DynamicObject areaReg, long instanceId) {
        // A missing area registration does nothing; only the three listed area types delete an
        // instance, and any other id leaves data untouched.
        if (ObjectUtils.isEmpty(areaReg)) {
            return;
        }
        Long areaRegId = areaReg.getLong("id");
        if (areaRegId.equals(AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            new GenAreaInstanceEntityService().deleteOne(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.PLUS_MINUS_AREA_PK)) {
            new AddSubAreaInsEntityService().deleteOne(instanceId);
        } else if (areaRegId.equals(AssessRuleConstants.ATTACH_AREA_PK)) {
            new AttachAreaInsEntityService().deleteOne(instanceId);
        }
    }

    /**
     * Shared writer for copied workflows, perf workflows and assessment forms: saves the objects
     * as a new version of the given entity, effective immediately and in one atomic transaction,
     * and returns the history response.
     */
    public static HisResponse<VersionChangeRespData> saveHis(DynamicObject[] hisDyns, String entityNumber) {
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEffImmediately(Boolean.TRUE);//是否立即生效
        hisVersionParamBo.setAtomicTrans(Boolean.TRUE);//是否原子事务
        hisVersionParamBo.setEntityNumber(entityNumber);
        hisVersionParamBo.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(hisDyns);
        return HisModelController.getInstance().hisVersionChange(hisVersionParamBo);
    }

    /**
     * 拷贝流程权限设置以及动态表单配置
     *
     * @param processpermsetting
     * @param copyWorkFlow
     * @param copyAssessForm
     * @param assessFormId
     */
    public Long copyDynamicpermission(Long processpermsetting, DynamicObject copyWorkFlow,
                                      DynamicObject copyAssessForm, Long assessFormId) {
        // The source permission is read by the processpermsetting id; the copy's pre-generated id
        // is set only just before saving.
        DynamicObject permDyn = dynamixcPermitService.queryOne(processpermsetting);
        Long id = ORM.create().genLongId("epa_dynamicpermission");
        DynamicObject activityPermDyn = dynamixcPermitService.generateEmptyDynamicObject();
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
        ignoreKeys.add("assessform");
        ignoreKeys.add("perfworkflow");
        // assessform and perfworkflow are excluded from the field copy and set to the copied form
        // and workflow just below.
        HRDynamicObjectUtils.copy(permDyn, activityPermDyn, ignoreKeys);
        DynamicObjectCollection flowentries = copyWorkFlow.getDynamicObjectCollection("flowentry");
        // Copied flow entries are keyed by their source entry id, which updateWorkFlowEntryCache
        // set to the source flow version id, so a permission row's old flowvid finds its copied
        // entry.
        Map<Long, DynamicObject> flowEntryMap =
                flowentries.stream().collect(Collectors.toMap(k -> k.getLong("sourceEntryId"), v -> v));

        DynamicObjectCollection perconfigentries = activityPermDyn.getDynamicObjectCollection("perconfigentry");
        //考核表这个字段转换
        activityPermDyn.set("assessform", copyAssessForm);
        activityPermDyn.set("perfworkflow", copyWorkFlow);
        // bindtype is fixed to "2" for every copy made here.
        activityPermDyn.set("bindtype", "2");
        Map<Long, Long> assessFormRelation = new HashMap<>();
        // The area relation is built only when a form was copied and the source form id is
        // non-zero; otherwise it stays empty and area instance ids are not remapped.
        if (copyAssessForm != null && assessFormId != 0) {
            //如果没有关联考核表，不需要进行考核表区域配置的替换
            DynamicObject oldassessForm = new AssessFormEntityService().loadSingle(assessFormId);
            //找到被复制的考核表的全部分录
            DynamicObjectCollection areaConfEntries = copyAssessForm.getDynamicObjectCollection("areaconfentry");
            DynamicObjectCollection oldAreaConfEnties = oldassessForm.getDynamicObjectCollection("areaconfentry");
            //原配置与新配置的对应关系
            for (DynamicObject oldAreaConfEntry : oldAreaConfEnties) {
                for (DynamicObject areaConfEntry : areaConfEntries) {
                    // A new area row whose source equals an old row's areaconf yields old→new;
                    // e.g. old areaconf 100 copied to 200 with source 100 gives 100→200.
                    if (oldAreaConfEntry.getLong("areaconf") == areaConfEntry.getLong("source")) {
                        assessFormRelation.put(oldAreaConfEntry.getLong("areaconf"), areaConfEntry.getLong("areaconf"));
                    }
                }
            }
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            //建立节点关联关系
            Map<Long, Long> nodeDefRelation = new HashMap<>();
            // The node-definition mapping is shared across all rows, so a definition mapped for
            // one row is reused for later ones.
            for (int i = 0; i < perconfigentries.size(); i++) {
                DynamicObject perconfigentry = perconfigentries.get(i);
                String mainconfiguration = perconfigentry.getString("mainconfiguration");
                // mainconfiguration is parsed with Jackson into a plain map; a parse failure ends
                // the loop, but the permission is still saved with the rows processed so far.
                Map<String, Object> mainconfigurationMap = mapper.readValue(mainconfiguration, Map.class);
                //配置节点ID，将其与copyWorkFlow中节点ID进行关联
                if (perconfigentry.getLong("passnodeid") == PassNodeConstants.SET_INDICATOR ||
                        perconfigentry.getLong("passnodeid") == PassNodeConstants.EVALUATE_PERF) {
                    DynamicObjectCollection nodeDefDyns = new FlowDefNodeEntityService().
                            getAllNodeDefByWorkflowId(perconfigentry.getLong("flowvid"));
                    // Indicator or evaluation node rows whose flow has no copied entry are
                    // removed, and i is decremented so the element shifting into this index is
                    // read next; e.g. removing index 2 of 5 moves the old index 3 to 2.
                    if (flowEntryMap.get(perconfigentry.getLong("flowvid")) == null) {
                        perconfigentries.remove(perconfigentry);
                        i--;
                        continue;
                    }
                    Long newFlowVid = flowEntryMap.get(perconfigentry.getLong("flowvid")).getLong("flowvid");
                    DynamicObjectCollection newnodeDefDyns = new FlowDefNodeEntityService().
                            getAllNodeDefByWorkflowId(newFlowVid);
                    // Definitions are matched by equal nodename between the old and the new
                    // workflow, and matching runs only while this row's definition is still
                    // unmapped.
                    if (nodeDefRelation.get(perconfigentry.getLong("flowdefnodeid")) == null) {
                        for (DynamicObject nodeDefDyn : nodeDefDyns) {
                            for (DynamicObject newnodeDefDyn : newnodeDefDyns) {
                                if (newnodeDefDyn.getString("nodename").equals(nodeDefDyn.getString("nodename"))) {
                                    nodeDefRelation.put(nodeDefDyn.getLong("id"), newnodeDefDyn.getLong("id"));
                                }
                            }
                        }
                    }

                    perconfigentry.set("flowvid", newFlowVid);
                    // flowdefnodeid becomes null when the copied workflow has no node of the same
                    // name.
                    perconfigentry.set("flowdefnodeid", nodeDefRelation.get(perconfigentry.getLong("flowdefnodeid")));
                }
                //替换页面ID
                if (mainconfigurationMap.get("areapageInsId") != null) {
                    //类型转化
                    Object value = mainconfigurationMap.get("areapageId");
                    // Jackson yields Integer for small whole numbers and Long for larger ones, so
                    // both forms are accepted.
                    long areapageId = value instanceof Integer ? ((Integer) value).longValue() : (Long) value;
                    // Person-info and sum areas take the copied form's own config ids; the
                    // remaining cases apply only when the area relation is non-empty.
                    if (areapageId == EMP_CONFAREA) {
                        mainconfigurationMap.put("areapageInsId", copyAssessForm.getLong("empinfoconf"));
                    } else if (areapageId == SUM_CONFAREA) {
                        mainconfigurationMap.put("areapageInsId", copyAssessForm.getLong("sumconf"));
                    } else if (!assessFormRelation.isEmpty()) {
                        if (areapageId == MP_CONFAREA) {
                            // 实例ID取页面ID
                            mainconfigurationMap.put("areapageInsId", 1960097310314606592L);
                            mainconfigurationMap.put("areapageId", 1960097310314606592L);
                        } else {
                            // Any other area has areapageInsId replaced by its entry in
                            // assessFormRelation.
                            mainconfigurationMap.put("areapageInsId",
                                    assessFormRelation.get(mainconfigurationMap.get("areapageInsId")));
                        }
                    }
                    // The map is written back with fastjson; rows without areapageInsId keep their
                    // text unchanged.
                    perconfigentry.set("mainconfiguration", JSON.toJSONString(mainconfigurationMap));
                }
            }
        } catch (JsonProcessingException e) {
            // Only JSON processing failures are caught here; any other exception propagates before
            // the save.
            LOGGER.error("update dynamicpermission failed " + e);
        }
        activityPermDyn.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{activityPermDyn});
        // Returns the id of the saved copy.
        return id;
    }

    /**
     * 复制考核表
     *
     * @param assessFormId
     * @param activityId
     */
    public DynamicObject copyAssessForm(Long assessFormId, Long activityId) {
        // A null or zero id means there is no form to copy, and null is returned.
        if (assessFormId == null || assessFormId == 0) {
            return null;
        }
        DynamicObject newAessessForm = new AssessFormEntityService().generateEmptyDynamicObject();
        Long id = ORM.create().genLongId("epa_assessform");
        DynamicObject oldassessForm = new AssessFormEntityService().loadSingle(assessFormId);
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
        ignoreKeys.add("bsled");
        // id and bsled are skipped; the copy keeps the source's sumconf and empinfoconf ids until
        // copySumConfArea and copyEmpConfArea replace them.
        HRDynamicObjectUtils.copy(oldassessForm, newAessessForm, ignoreKeys);
        newAessessForm.set("id", id);
        newAessessForm.set("boid", id);
        LocalDateTime currentTime = LocalDateTime.now();
        // 定义时间格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        // 将时间格式化为字符串
        String currentTimeString = currentTime.format(formatter);
        // Same numbering rule as the workflow copies: timestamp appended, base cut to 30
        // characters when the result exceeds 50.
        String number = newAessessForm.getString("number") + currentTimeString;
        if (number.length() > 50) {
            number = number.substring(0, 30) + currentTimeString;
        }
        newAessessForm.set("number", number);
        newAessessForm.set("activity", activityId);
        newAessessForm.set("iscurrentversion", 1);
        // Area rows are rebuilt from scratch instead of copied, so each one points at a newly
        // saved config row.
        DynamicObjectCollection areaConfEntryColl = new DynamicObjectCollection();
        DynamicObjectCollection oldareaConfEntryColl = oldassessForm.getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> normalAreaIdAndSeqMap = new HashMap<>(16);
        Map<Long, Integer> plusAreaIdAndSeqMap = new HashMap<>(16);
        Map<Long, Integer> customAreaIdAndSeqMap = new HashMap<>(16);
        Map<Long, Integer> attchAreaIdAndSeqMap = new HashMap<>(16);
        Map<Long, DynamicObject> arearegMap = new HashMap<>(16);

        // seq is each old row's index; it is stored later as seq + 1, so copied rows keep the
        // source order even though they are added grouped by type.
        for (int seq = 0; seq < oldareaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = oldareaConfEntryColl.get(seq);
            String areaRegNumber = areaConfDynObj.getString("areareg.number");
            // Rows whose registration number is none of the four known areas are not copied,
            // although their registration still enters arearegMap.
            if ("epa_normindctrarea".equals(areaRegNumber)) {
                normalAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            } else if ("epa_plusminusarea".equals(areaRegNumber)) {
                plusAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            } else if ("epa_customarea".equals(areaRegNumber)) {
                customAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            } else if ("epa_attacharea".equals(areaRegNumber)) {
                attchAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
            arearegMap.put(areaConfDynObj.getLong("areaconf"), areaConfDynObj.getDynamicObject("areareg"));
        }
        //分别进行一般指标表，加减法表，自定义表，附加表的复制
        copyNormalArea(areaConfEntryColl, normalAreaIdAndSeqMap, arearegMap, "epa_normalconf");
        // Each call copies one area type's config rows into the new collection; the call order
        // fixes the physical row order in areaconfentry.
        copyPlusArea(areaConfEntryColl, plusAreaIdAndSeqMap, arearegMap, "epa_plusminusconf");
        copyCustomArea(areaConfEntryColl, customAreaIdAndSeqMap, arearegMap, "epa_customareaconf");
        copyAttchArea(areaConfEntryColl, attchAreaIdAndSeqMap, arearegMap, "epa_attachconf");
        // The rebuilt collection replaces whatever area rows the field copy brought over.
        newAessessForm.set("areaconfentry", areaConfEntryColl);
        // Sum and person-info configs are copied after the areas, each starting from the id that
        // still points at the source config.
        copySumConfArea(newAessessForm);
        copyEmpConfArea(newAessessForm);
        // Saved as a new history version of epa_assessform.
        saveHis(new DynamicObject[]{newAessessForm}, "epa_assessform");
        return newAessessForm;
    }

    /**
     * The four copy wrappers differ only in the config entity number; each receives its own type's
     * id and registration maps despite the parameter names.
     */
    private void copyPlusArea(DynamicObjectCollection areaConfEntryColl,
                              Map<Long, Integer> normalAreaIdAndSeqMap,
                              Map<Long, DynamicObject> normalArearegMap,
                              String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void copyAttchArea(DynamicObjectCollection areaConfEntryColl,
                               Map<Long, Integer> normalAreaIdAndSeqMap,
                               Map<Long, DynamicObject> normalArearegMap,
                               String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void copyCustomArea(DynamicObjectCollection areaConfEntryColl,
                                Map<Long, Integer> normalAreaIdAndSeqMap,
                                Map<Long, DynamicObject> normalArearegMap,
                                String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void copyNormalArea(DynamicObjectCollection areaConfEntryColl,
                                Map<Long, Integer> normalAreaIdAndSeqMap,
                                Map<Long, DynamicObject> normalArearegMap,
                                String entryNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entryNumber);
        saveEntryData(areaConfEntryColl, normalAreaIdAndSeqMap, normalArearegMap, serviceHelper);
    }

    private void saveEntryData(DynamicObjectCollection areaConfEntryColl,
                               Map<Long, Integer> normalAreaIdAndSeqMap,
                               Map<Long, DynamicObject> normalArearegMap,
                               HRBaseServiceHelper serviceHelper) {
        // Loads every config row whose id is a key of the id→seq map; an empty map yields no rows
        // and adds nothing.
        DynamicObject[] areaFieldDynObjArr =
                serviceHelper.loadDynamicObjectArray(
                        new QFilter[]{new QFilter("id", QCP.in, normalAreaIdAndSeqMap.keySet())});

        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        // One new id per loaded row, applied by index.
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            Set<String> ignoreCopyFieldSet = new HashSet<>(4);
            ignoreCopyFieldSet.add("id");
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject, ignoreCopyFieldSet);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            // Two maps tie copies to their sources: new id→old id to read back after saving, old
            // id→copy as the save input.
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }
        // save returns the saved objects; each is traced back through its new id to the old config
        // id and its position.
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject entrydyn = new AssessFormEntityService().generateEmptyEntryDynamicObject("areaconfentry");
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = normalAreaIdAndSeqMap.get(oldAreaConfId);
            // source keeps the old config id; queryAssessFormByActIds and copyDynamicpermission
            // rely on it to map old area configs to their copies.
            entrydyn.set("source", oldAreaConfId);
            entrydyn.set("areaconf", dynObj.getLong("id"));
            // Example: a config that was the first area row (index 0) gets seq 1 in the copied
            // form.
            entrydyn.set("seq", seq + 1);
            entrydyn.set("areareg", normalArearegMap.get(oldAreaConfId));
            areaConfEntryColl.add(entrydyn);
        }

    }

    /**
     * 复制合计区
     *
     * @param newAessessForm
     */
    private void copySumConfArea(DynamicObject newAessessForm) {
        // Loads the sum config the new form still references, copies it into a blank object, saves
        // it and points the form at the saved id.
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        long sumConfId = newAessessForm.getLong("sumconf");
        DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
        DynamicObject emptySumConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sumConfDynObj, emptySumConfDynObj);
        Object sumPerfLevelObj = newAessessForm.get("sumperflevel");
        // Without a sum performance level, entry rows whose area field id equals the fixed id in
        // the next line are removed from the copy.
        if (sumPerfLevelObj == null) {
            // 未设置合计绩效等级时，去掉对应的合计字段
            DynamicObjectCollection entryColl = emptySumConfDynObj.getDynamicObjectCollection("entryentity");
            entryColl.removeIf(next -> next.getLong("areafield.id") == 1539882034862772224L);
        }
        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptySumConfDynObj);
        newAessessForm.set("sumconf", ((DynamicObject) savedSumConfDynObj).getLong("id"));
    }

    /**
     * 复制人员信息区
     *
     * @param newAessessForm
     */
    private void copyEmpConfArea(DynamicObject newAessessForm) {
        // Same copy-and-repoint step for the person-info config, with no rows removed.
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_empinfoconf");
        long empConfId = newAessessForm.getLong("empinfoconf");
        DynamicObject empConfDynObj = sumServiceHelper.loadSingle(empConfId);
        DynamicObject emptyEmpConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(empConfDynObj, emptyEmpConfDynObj);
        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptyEmpConfDynObj);
        newAessessForm.set("empinfoconf", ((DynamicObject) savedSumConfDynObj).getLong("id"));
    }

    /**
     * 根据考核表Id加载考核表
     *
     * @param pk 考核表主键Id
     * @return 考核表
     */
    public DynamicObject loadAssessFrom(Object pk) {
        return new AssessFormEntityService().loadSingle(pk);
    }


    /**
     * 根据考核活动Id获取与之对应的考核表
     *
     * @param ids 考核活动Id
     * @return 考核活动Id与考核表
     */
    public Map<Long, DynamicObject> getAssessFromByActivityIds(List<Long> ids) {
        DynamicObject[] dynamicObjects = new AssessActivityEntityService().queryAssessFormByActivity(ids);
        // Keyed by activity id, valued by the activity's assessform object.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dyx -> dyx.getLong("id"), dyx -> dyx.getDynamicObject("assessform")));
    }

    /**
     * 根据考核活动Id获取与之对应的考核表区域配置
     *
     * @param activitySubDynGroupIds 考核活动Id
     * @return 考核活动Id与(源区域配置Id与复制后区域配置Id)
     */
    public Map<Long, Map<Long, Long>> queryAssessFormByActIds(List<Long> activitySubDynGroupIds) {
        QFilter[] qFilters = {new QFilter("id", QCP.in, activitySubDynGroupIds)};
        // Raw queries return flat values, so assessform arrives as a plain id.
        DynamicObject[] activities = new AssessActivityEntityService().queryOriginalArray(
                "id,assessform", qFilters);
        List<Long> assessformIds = Arrays.stream(activities).map(dyx -> dyx.getLong("assessform")).collect(Collectors.toList());
        // Duplicate activity ids keep their first form id.
        Map<Long, Long> actFormMap = Arrays.stream(activities).collect(Collectors.toMap(act -> act.getLong("id"), act -> act.getLong("assessform"), (act1, act2) -> act1));
        // source != 0 keeps only area rows created by copying, which store their old config id in
        // source; each returned row is one such entry.
        QFilter qFilter = new QFilter("areaconfentry.source", QCP.not_equals, 0).and(new QFilter("id", QCP.in, assessformIds));
        DynamicObject[] assessForm = new AssessFormEntityService().queryOriginalArray(
                "id, areaconfentry.areaconf, areaconfentry.source", new QFilter[]{qFilter});
        // Rows are grouped by form id, each group holding one row per copied area entry.
        Map<Long, List<DynamicObject>> formAreaMap = Arrays.stream(assessForm).collect(Collectors.groupingBy(form -> form.getLong("id"), Collectors.toList()));
        Map<Long, Map<Long, Long>> ret = Maps.newHashMapWithExpectedSize(actFormMap.size());
        for (Map.Entry<Long, Long> entry : actFormMap.entrySet()) {
            List<DynamicObject> areaConfList = formAreaMap.getOrDefault(entry.getValue(), Collections.emptyList());
            Map<Long, Long> areaMap = Maps.newHashMapWithExpectedSize(areaConfList.size());
            for (DynamicObject area : areaConfList) {
                // Example: activity 1 with form 10 whose copied areas are 100→200 and 101→201
                // yields {1: {100: 200, 101: 201}}.
                areaMap.put(area.getLong("areaconfentry.source"), area.getLong("areaconfentry.areaconf"));
            }
            ret.put(entry.getKey(), areaMap);
        }
        return ret;
    }

    /**
     * 绩效归档(批量)
     *
     * @param evalObjIds
     * @param activityId
     * @return
     */
    public Map<String, Object> fileActivity(List<Long> evalObjIds, Long activityId) {
        // Same result keys as genAssessActivity, but data always stays a list of one-entry maps
        // from evaluation object id to message.
        Map<String, Object> resultMap = new HashMap<>(16);
        List<Map<Object, Object>> data = new ArrayList<>(16);
        resultMap.put("data", data);
        resultMap.put("success", true);
        resultMap.put("errorCode", "success");
        // 加载已选择的评价对象
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectDomainService()
                .loadDynamicObjectArray(evalObjIds.toArray(new Long[0]));
        List<DynamicObject> toFileList = new ArrayList<>(16);
        for (DynamicObject dynObj : dynamicObjects) {
            String assessStatus = dynObj.getString("assessstaus");
            String ressyncStatus = dynObj.getString("ressyncstatus");
            Map<Object, Object> errorMap = new HashMap<>(16);
            // Objects not in completed status are refused, already filed ones (ressyncstatus "20")
            // are refused too, and the rest are filed together.
            if (!AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
                errorMap.put(dynObj.getLong("id"),
                        ResManager.loadKDString("{0}（{1}）： “考核完成”列表中找不到该数据。",
                                "AssessActivityDomainService_12",
                                "opmc-epa-business",
                                new Object[]{dynObj.getString("person.name"),
                                        dynObj.getString("person.number")}));
                data.add(errorMap);
                // A refusal sets success false, yet valid objects in the same call are still
                // filed; e.g. 3 selected with one incomplete gives one error entry and files two.
                resultMap.put("success", false);
                resultMap.put("errorCode", "failed");
            } else if ("20".equals(ressyncStatus)) {
                errorMap.put(dynObj.getLong("id"),
                        ResManager.loadKDString("{0}（{1}）：结果已归档，不支持重复归档。",
                                "AssessActivityDomainService_13",
                                "opmc-epa-business",
                                new Object[]{
                                        dynObj.getString("person.name"),
                                        dynObj.getString("person.number")}));
                data.add(errorMap);
                resultMap.put("success", false);
                resultMap.put("errorCode", "failed");
            } else {
                toFileList.add(dynObj);
            }
        }
        if (!toFileList.isEmpty()) {
            // Delegates to the array overload, which works under TX.required().
            fileActivity(toFileList.toArray(new DynamicObject[0]), activityId);
        }
        return resultMap;
    }

    /**
     * 结束考核
     *
     * @param activityIds
     */
    public void finishActivity(List<Long> activityIds) {
        DynamicObject[] dynamicObjects = new AssessActivityEntityService()
                .loadDynamicObjectArray(activityIds.toArray(new Long[0]));
        // When no activities load, nothing is saved.
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 结束状态
            dynamicObject.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
            // 结束日期
            dynamicObject.set("enddate", new Date());
        }
        // All loaded activities are saved in one call with completed status and the current end
        // date.
        new AssessActivityEntityService().save(dynamicObjects);
    }

    /**
     * 绩效归档
     *
     * @param activityId
     */
    public void fileActivity(Long activityId) {
        //查询考核活动中，状态为考核完成且未归档的数据
        DynamicObject[] allObjs = new ActivityEvaluationObjectDomainService().
                queryActivityEvaluationObjectActivityId("id", activityId);
        // Only ids are queried first, then full objects are loaded by id so they can be changed
        // and saved.
        Long[] orbIds = Arrays.stream(allObjs).map(data -> (data.getLong("ID"))).collect(Collectors.toList()).toArray(new Long[0]);
        DynamicObject[] dynamicObjects = new ActivityEvaluationObjectDomainService()
                .loadDynamicObjectArray(orbIds);
        // Keeps completed objects not yet filed; the "20" comparison is case-insensitive here but
        // exact in the list overload.
        dynamicObjects = Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> AssessStausEnum.COMPLETED.getStatus().equals(dynamicObject.getString("assessstaus")) && !HRStringUtils.equalsIgnoreCase(dynamicObject.getString("ressyncstatus"), "20"))
                .collect(Collectors.toList()).toArray(new DynamicObject[0]);
        // This overload uses TX.requiresNew() where the array overload uses TX.required(); the
        // rollback-and-rethrow handling is the same.
        TXHandle txHandle = TX.requiresNew();
        try {
            //has dataSave
            if (new ActivityEvaluationObjectDomainService().isExistsEvalObj(activityId)) {
                // Results are saved only when isExistsEvalObj reports objects for the activity;
                // the sync status is set regardless.
                PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = new PerfResultDomainService();
                PERF_RESULT_DOMAIN_SERVICE.savePerfResult(dynamicObjects, activityId);
            }
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("ressyncstatus", "20");
            }
            new ActivityEvaluationObjectDomainService().saveEvaluationObject(dynamicObjects);
        } catch (Exception exp) {
            txHandle.markRollback();
            throw exp;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 根据考核活动查询合计页面对应合计权限的字段
     * @param activityIds
     * @param nodeId
     * @return actId => [number1, number2, number3]
     */
    public Map<Long, List<String>> querySumFieldByActivity(List<Long> activityIds, Long nodeId) {
        QFilter idFilter = new QFilter("id", "in", activityIds);
        // Raw query, so dynamicpermission comes back as a plain id.
        DynamicObject[] activitys = new AssessActivityEntityService().queryOriginalArray("id,dynamicpermission", new QFilter[]{idFilter});

        // actId => [number1, number2, number3]
        Map<Long, List<String>> result = new HashMap<>(16);
        // 查询所有的field id-number 映射关系
        Map<Long, String> fieldIdNumberMap = queryFieldIdNumberMap();

        // The field id→number map was read once above and is shared by all activities.
        for (DynamicObject activity : activitys) {

            List<String> fields = new ArrayList<>(10);
            long dynamicPermissionId = activity.getLong("dynamicpermission");
            // Permissions are fetched per activity for the single node passed in.
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();

            // 获取权限数据
            DynamicPermissionConfigVO dynamicPermissionConfigVO =
                    dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId,
                            Collections.singletonList(nodeId));
            // An activity without permission data, or without area entries for the node, still
            // gets an empty list in the result.
            if (!ObjectUtils.isEmpty(dynamicPermissionConfigVO)) {
                Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap =
                        dynamicPermissionConfigVO.getContentAreaEntriesMap();
                List<ContentAreaEntry> contentAreaEntries = contentAreaEntriesMap.get(nodeId);

                if (CollectionUtils.isNotEmpty(contentAreaEntries)) {
                    for (ContentAreaEntry contentAreaEntry : contentAreaEntries) {
                        Long areaPageId = contentAreaEntry.getAreapageId();
                        // Only the sum area page counts; a field is included when displayed and
                        // registered, e.g. displayed fields 1 and 2 where only 1 is registered
                        // give one number.
                        if (areaPageId == SUM_CONFAREA) {
                            List<ContentFieldEntry> fieldEntries = contentAreaEntry.getFieldEntries();
                            for (ContentFieldEntry fieldEntry : fieldEntries) {
                                Boolean fieldDisplay = fieldEntry.getFieldDisplay();
                                if (fieldDisplay != null && fieldDisplay && fieldIdNumberMap.get(
                                        fieldEntry.getAreaFieldId()) != null) {
                                    fields.add(fieldIdNumberMap.get(fieldEntry.getAreaFieldId()));
                                }
                            }
                        }

                    }
                }
            }
            result.put(activity.getLong("id"), fields);
        }
        return result;
    }

    /**
     * 获取绩效合计字段id-number映射
     */
    private static Map<Long, String> queryFieldIdNumberMap() {
        Map<Long, String> idNumberMap = new HashMap<>(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_areafieldreg");
        // Reads every area field registration with no filter.
        DynamicObjectCollection dyCollection = serviceHelper.queryOriginalCollection("id, number", new QFilter[0]);
        for (DynamicObject dy : dyCollection) {
            idNumberMap.put(dy.getLong("id"), dy.getString("number"));
        }
        return idNumberMap;
    }

    /**
     * 区间分数设置中，当方式选择绩效总分，区间的最大总分值不能大于绩效方案的分数体系分值设置中的基准最高分
     *
     * @param indCtrScore     分值
     * @param interValScoreId 区间分数id
     * @return true 可以，false不可以
     */
    public boolean isInterValValidOfSUM(BigDecimal indCtrScore, Long interValScoreId) {
        // A missing interval is reported as invalid.
        DynamicObject interValScore = new HRBaseServiceHelper("hbss_scoreinterval").queryOne("maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }
        // A null score or bound skips that check. Example with score 100: an interval max of 120
        // fails, max 100 with min 0 passes, and a min of -5 fails.
        BigDecimal interValMaxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal interValMinValue = interValScore.getBigDecimal("minvalue");
        // 区间最大值不能大于传入的分值
        if (indCtrScore != null && interValMaxValue != null && interValMaxValue.compareTo(indCtrScore) > 0) {
            return false;
        }
        // 区间最小值不能小于0
        if (interValMinValue != null && interValMinValue.compareTo(BigDecimal.ZERO) < 0) {
            return false;
        }
        return true;
    }

    /**
     * 区间分数设置中，当方式选择权重，权重的区间最大最小不能大于绩效方案的分数体系分值设置中的-基准最高分，-基准最低分
     *
     * @param interValScoreId id
     * @param scoreSystemId   scoreSystemId
     * @return true 可以，false不可以
     */
    public boolean isInterValValidOfWeight(Long interValScoreId, long scoreSystemId) {
        // Invalid when either the interval or the score system cannot be found.
        DynamicObject interValScore = new HRBaseServiceHelper("hbss_scoreinterval").queryOne("id,maxvalue,minvalue", interValScoreId);
        if (interValScore == null) {
            return false;
        }
        BigDecimal maxValue = interValScore.getBigDecimal("maxvalue");
        BigDecimal minValue = interValScore.getBigDecimal("minvalue");
        DynamicObject scoreSystem = queryScoreSystemById(scoreSystemId);
        if (scoreSystem == null) {
            return false;
        }
        BigDecimal maxScore = scoreSystem.getBigDecimal("maxscore");
        BigDecimal minScore = scoreSystem.getBigDecimal("minscore");

        // Both bounds must lie within the score system's range, ends included; e.g. a system of
        // 0..100 with interval -5..80 fails on the minimum while 0..100 passes. A null on either
        // side skips that bound.
        if (maxValue != null && maxScore != null && maxValue.compareTo(maxScore) > 0) {
            return false;
        }

        if (minValue != null && minScore != null && minValue.compareTo(minScore) < 0) {
            return false;
        }
        return true;
    }

}
