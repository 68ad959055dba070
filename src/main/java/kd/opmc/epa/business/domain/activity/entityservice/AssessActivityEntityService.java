/*
 * Reads epa_activity records through one shared HRBaseServiceHelper, each query naming its own
 * field list and a QFilter on id, number, executescheme or period. The node checks load an
 * activity's timeplanentry rows via queryActivityPAssessNode and compare each row's activity.id
 * with the requested node ids. judgeIsExistNormalAreaConf loads the activity's assessform via
 * queryAssessFormByActivity and hands the area test to AssessFormEntityService. The queries by
 * execution scheme and year leave out activities whose status is COMPLETED.
 */
package kd.opmc.epa.business.domain.activity.entityservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 考核日程EntityService
 **/
public class AssessActivityEntityService extends OpmcEntityService {

    /**
     * The only helper in this class, bound to epa_activity; every query uses it, and
     * getServiceHelper hands it to the OpmcEntityService base.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_activity");

    public static AssessActivityEntityService getInstance() {
        return ServiceFactory.getService(AssessActivityEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    @Override
    public DynamicObject queryOne(Object id) {
        // Delegates straight to the helper without a field list, unlike the other lookups here.
        return HELPER.queryOne(id);
    }

    /**
     * 功能：根据id列表查询考核日程
     * @param ids 考核日程id列表
     * @return 考核日程DynamicObject[]
     */
    public DynamicObject[] queryByIds(List<Long> ids){
        // Only these fields are requested, so callers should read nothing else from the returned
        // objects.
        String selectFields = "executescheme,activitystatus, timeplanentry.activity";
        QFilter filter = new QFilter("id", "in", ids);
        return HELPER.query(selectFields, new QFilter[] { filter });
    }

    /**
     * 功能：查询指定日程的目标卡模板，需要查询的字段为assessform,perfworkflow
     * @param id 日程id
     * @return 日程
     **/
    public DynamicObject queryActivityPAssessNode(Long id) {
        String selectFields = "id, activitystatus, timeplanentry, activity.index, assessform.id, perfworkflow.id";
        QFilter filter = new QFilter("id", "=", id);
        return HELPER.queryOne(selectFields, new QFilter[] { filter });
    }

    /**
     *表头字段activity分录timeplanentry
     * 功能：判断绩效日程关联的考核流程分录中是否存在指定节点
     * @param activityId 指定绩效日程
     * @param nodeId 指定流程节点（）
     * @return boolean
     */
    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        // activityId must name an existing activity, because the result is used without a null
        // check.
        DynamicObject activityDyn = queryActivityPAssessNode(activityId);
        DynamicObjectCollection entryColl = activityDyn.getDynamicObjectCollection("timeplanentry");
        if (null != entryColl && entryColl.size() > 0) {
            for (DynamicObject entry : entryColl) {
                // Values are compared, not references: entries with activity.id 5 and 7 and nodeId
                // 7 give true on the second entry. An empty or missing entry collection gives
                // false.
                if (nodeId.equals(entry.getLong("activity.id"))) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 表头字段activity分录timeplanentry
     * 功能：判断绩效日程关联的考核流程分录中是否存在指定节点，返回存在的节点
     * @param activityId 指定绩效日程
     * @param nodeIdList 指定流程节点（）
     * @return 存在的节点id列表
     */
    public List<Long> judgeIsExistSpecifiedActivitys(Long activityId, List<Long> nodeIdList) {
        // The result follows timeplanentry order, not nodeIdList order. An id appears again for
        // every entry that carries it, so entries 7, 3, 7 with nodeIdList [3, 7] give [7, 3, 7].
        List<Long> existNodeIdList=new ArrayList<>(nodeIdList.size());
        DynamicObject activityDyn = queryActivityPAssessNode(activityId);
        DynamicObjectCollection entryColl = activityDyn.getDynamicObjectCollection("timeplanentry");
        if (null != entryColl && entryColl.size() > 0) {
            for (DynamicObject entry : entryColl) {
                if (nodeIdList.contains(entry.getLong("activity.id"))){
                    existNodeIdList.add(entry.getLong("activity.id"));
                }
            }
        }
        return existNodeIdList;
    }

    /**
     * 功能：根据activity引用assessform，判断activity关联的考核方案中是否存在普通指标配置区域
     * @param activityId 指定绩效日程
     * @return boolean
     */
    public boolean judgeIsExistNormalAreaConf(Long activityId){
        // An unknown activity yields false here instead of failing, because the lookup result is
        // null-checked.
        DynamicObject activityDyn = queryAssessFormByActivity(activityId);
        if(null != activityDyn){
            Long assessformId = activityDyn.getLong("assessform.id");
            AssessFormEntityService assessFormEntityService = new AssessFormEntityService();
            // The check always targets the normal-indicator area key; other configuration areas
            // are not considered.
            return assessFormEntityService.judgeIsExistSpecifiedAreaConf(assessformId, AssessRuleConstants.NORM_INDCTR_AREA_PK);
        }
        return false;

    }

    public DynamicObject[] queryByExecuteScheme(Object executeSchemeId){
        // Returns every activity of the scheme with only its id and period.
        String selectFields = "id, period";
        QFilter filter = new QFilter("executescheme", "=", executeSchemeId);
        return HELPER.query(selectFields, new QFilter[] { filter });
    }


    public DynamicObjectCollection queryExecuteSchemeByPeriod(String assessYear) {
        // This is a text prefix match: any period that begins with assessYear qualifies. Only
        // executescheme.id comes back, one row per matching activity, so a scheme can repeat.
        QFilter periodFilter = new QFilter("period", "like", assessYear+"%");
        return HELPER.queryOriginalCollection("executescheme.id", periodFilter.toArray());
    }

    public DynamicObject queryAssessFormByActivity(Long activityId) {
        String selectFields = "id, activitystatus, assessform.id,executescheme.id";
        QFilter filter = new QFilter("id", "=", activityId);
        return HELPER.queryOne(selectFields, new QFilter[] { filter });
    }

    /**
     * This list overload returns the assessform reference itself rather than assessform.id, and it
     * omits status and scheme.
     */
    public DynamicObject[] queryAssessFormByActivity(List<Long> activityList) {
        String selectFields = "id,assessform";
        QFilter filter = new QFilter("id", "in", activityList);
        return HELPER.query(selectFields, new QFilter[] { filter });
    }
      public DynamicObject queryScoreAndLevelConfigByActivity(Long activityId) {  //取得得分等级规则方案   查询这几个字段：id,activitystatus,assessform.id,timeplanentry.activity,perfworkflow.id
        String selectFields = "id, activitystatus, assessform.id, timeplanentry.activity, perfworkflow.id";
        QFilter filter = new QFilter("id", "=", activityId);
        return HELPER.queryOne(selectFields, new QFilter[] { filter });
    }

    /**
     * Same fields as the id lookup, but the activity is found by its number.
     */
    public DynamicObject queryAssessFormByActivityNumber(String number) {
        String selectFields = "id, activitystatus, assessform.id,executescheme.id";
        QFilter filter = new QFilter("number", "=", number);
        return HELPER.queryOne(selectFields, new QFilter[] { filter });
    }

    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId,Date year,long activityId){
        QFilter executeSchemeFilter=new QFilter("executescheme","=",executeSchemeId);
        executeSchemeFilter.and("year","=",year);
        // Completed activities are ignored, so only activities still open in that year count.
        executeSchemeFilter.and("activitystatus","!=",ActivityStatusEnum.COMPLETED.getValue());
        // A non-zero activityId removes that activity from the check; 0 turns the exclusion off.
        if(0!=activityId){
            executeSchemeFilter.and("id","!=",activityId);
        }
        return HELPER.isExists(executeSchemeFilter);
    }

    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIdList, Date year){
        QFilter executeSchemeFilter=new QFilter("executescheme","in",executeSchemeIdList);
        executeSchemeFilter.and("year","=",year);
        executeSchemeFilter.and("activitystatus","!=",ActivityStatusEnum.COMPLETED.getValue());
        // Only the executescheme field is loaded. Callers can use it to see which of the given
        // schemes already have an open activity in that year.
        return HELPER.query("executescheme",executeSchemeFilter.toArray());
    }


    public DynamicObject[] queryActivityByIdList(List<Long> activityIdList){
        QFilter filter=new QFilter("id","in",activityIdList);
        // Dotted paths pull the scheme id and the execution scheme's assessscope id in the same
        // query.
        return HELPER.query("id,scheme.id,executescheme.assessscope.id",filter.toArray());
    }
}
