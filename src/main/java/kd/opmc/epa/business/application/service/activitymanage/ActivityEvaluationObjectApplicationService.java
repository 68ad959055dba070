/*
 * Exposes operations on activity evaluation objects as a thin facade over the domain layer. Every
 * public method builds a fresh ActivityEvaluationObjectDomainService and passes its arguments
 * straight through, returning the result unchanged; one area check uses an
 * IndicatorObjDomainService instead. The class holds no fields, so calls share no state here and
 * may be made in any order; anything that persists between calls lives behind the domain services.
 * Its only logic of its own is choosing which area field to compare by assessment format, and
 * turning an id list into an array before loading.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.service.IndicatorObjDomainService;
import kd.opmc.epa.business.task.StartUpActivityTask;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;

/**
 * @description: 评估对象应用层
 */
public class ActivityEvaluationObjectApplicationService {

    /**
     * Resolves the instance through ServiceFactory by this class. Because the class keeps no
     * state, a shared instance and a new one behave the same.
     */
    public static ActivityEvaluationObjectApplicationService getInstance() {
        return ServiceFactory.getService(ActivityEvaluationObjectApplicationService.class);
    }


    /**
     * Saves the given evaluation-object records through the domain service and hands back,
     * unchanged, the array of values that service returns.
     */
    public Object[] save(DynamicObject[] dynamicObjects) {
        return new ActivityEvaluationObjectDomainService().saveEvaluationObject(dynamicObjects);
    }

    /**
     * Takes the id as Object and calls getObjGenAreaIns. The getObjGenareaIns method further down
     * takes a Long, differs only in letter case and reaches a different domain method, so callers
     * must choose by exact name.
     */
    public DynamicObject getObjGenAreaIns(Object id) {
        return new ActivityEvaluationObjectDomainService().getObjGenAreaIns(id);
    }

    /**
     * Calls loadObjGenAreaIns, a separate domain method from getObjGenAreaIns above, even though
     * both take the same Object id.
     */
    public DynamicObject loadObjGenAreaIns(Object id) {
        return new ActivityEvaluationObjectDomainService().loadObjGenAreaIns(id);
    }

    /**
     * Returns the domain service's filtered array of join-in assessment objects, judged against
     * the given activity record.
     */
    public DynamicObject[] filterJoinAssess(DynamicObject[] joinInAssessObjectLists, DynamicObject activityDynObj) {
        return  new ActivityEvaluationObjectDomainService().filterJoinAssess(joinInAssessObjectLists,activityDynObj);
    }

    /**
     * Passes the StartUpActivityTask through with the objects and activity. Compare
     * saveAssessObject, which reaches a domain addEvaluationObjects that takes no task.
     */
    public void addEvaluationObjects(DynamicObject[] joinInAssess, DynamicObject dynamicObject, StartUpActivityTask task) {
        new ActivityEvaluationObjectDomainService().addEvaluationObjects(joinInAssess,dynamicObject,task);
    }

    /**
     * The argument order is reversed from this method's own parameters. The assessment objects go
     * first and the activity second, matching the domain's two-argument addEvaluationObjects, and
     * no task is passed.
     */
    public void saveAssessObject(DynamicObject activity, DynamicObject[] assessObjectArr) {
        new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr,activity);
    }

    /**
     * selectFields is handed through as the field list, so the returned records carry only the
     * properties the caller names for that activity id.
     */
    public DynamicObject[] queryActivityEvaluationObjectActivityId(String selectFields, Long activityId) {
        return new ActivityEvaluationObjectDomainService().queryActivityEvaluationObjectActivityId(selectFields,activityId);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new ActivityEvaluationObjectDomainService().generateEmptyDynamicObject();
    }

    /**
     * Runs the domain's assess-table initialisation for each evaluation-object id in the array.
     */
    public void initEvalObjAssessTableInfo(Long[] evalObjIds) {
        new ActivityEvaluationObjectDomainService().initEvalObjAssessTableInfo(evalObjIds);
    }

    /**
     * Returns one map per row for the given administrative org id. The key names are whatever the
     * domain service puts in those maps.
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(Long adminOrgId) {
        return new ActivityEvaluationObjectDomainService().getMainChargeInfoByOrg(adminOrgId);
    }

    /**
     * Single-id form. The list form below calls the domain overload that takes a List, so a batch
     * needs only one call.
     */
    public List<DynamicObject> getJoinActivityObjects(Long id) {
        return new ActivityEvaluationObjectDomainService().getJoinActivityObjects(id);
    }

    public List<DynamicObject> getJoinActivityObjects(List<Long> ids) {
        return new ActivityEvaluationObjectDomainService().getJoinActivityObjects(ids);
    }

    /**
     * Takes a primitive long, so a null activity id cannot reach this method.
     */
    public DynamicObject[] queryEvaluationObjectOfAssigner(long activityId) {
       return new ActivityEvaluationObjectDomainService().queryEvaluationObjectOfAssigner(activityId);
    }

    public DynamicObject queryAssessRule(long ruleId) {
        return new ActivityEvaluationObjectDomainService().queryAssessRule(ruleId);
    }

    public DynamicObject queryAssessForm(long formId) {
        return new ActivityEvaluationObjectDomainService().queryAssessForm(formId);
    }

    /**
     * Differs from queryAssessForm in both parameter type (Object instead of long) and the domain
     * method it reaches (loadAssessForm).
     */
    public DynamicObject loadAssessForm(Object formId) {
        return new ActivityEvaluationObjectDomainService().loadAssessForm(formId);
    }

    /**
     * Returns the domain service's String result for the instance and the indicator-type record.
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        return new ActivityEvaluationObjectDomainService().validateAssessTableIndicatorReq(instanceId,indicatorType);
    }

    /**
     * Delegates to queryEvaluationObjectByIdAndAssignUser, not a plain id query. The result is
     * whatever that domain method returns for the id list.
     */
    public DynamicObject[] queryEvaluationObjectById(List<Long> evalObjectIdList) {
        return new ActivityEvaluationObjectDomainService().queryEvaluationObjectByIdAndAssignUser(evalObjectIdList);
    }

    /**
     * Copies assess-table information from the object with currentPkId to every id in
     * copyObjIdList, using the domain's common variant. The custom variant follows.
     */
    public void copyAssessTableInfoOfCommon(long currentPkId, List<Long> copyObjIdList) {
        new ActivityEvaluationObjectDomainService().copyAssessTableInfoOfCommon(currentPkId,copyObjIdList);
    }

    /**
     * Same source-to-targets shape as copyAssessTableInfoOfCommon, but it reaches
     * copyAssessTableInfoOfCustom.
     */
    public void copyAssessTableInfoOfCustom(long currentPkId, List<Long> copyObjIdList) {

        new ActivityEvaluationObjectDomainService().copyAssessTableInfoOfCustom(currentPkId,copyObjIdList);
    }


    /**
     * First of three checkSubmitIndicator forms. The id-list form, the loaded-records form and the
     * single-object form with rule record each reach the matching domain overload. Each returns a
     * list of strings.
     */
    public List<String> checkSubmitIndicator(List<Long> objIds) {
        return new ActivityEvaluationObjectDomainService().checkSubmitIndicator(objIds);
    }

    public List<String> checkSubmitIndicator(DynamicObject[] dynamicObjects) {
        return new ActivityEvaluationObjectDomainService().checkSubmitIndicator(dynamicObjects);
    }

    public List<String> checkSubmitIndicator(Long objId,DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {
        return new ActivityEvaluationObjectDomainService().checkSubmitIndicator(objId,evalDynamicObjects, ruleDy);
    }

    /**
     * All six arguments go through in order. The boolean returned is the domain service's answer
     * for that object, node and type; isCanEdit is passed on without being read here.
     */
    public boolean checkMustInput(Long objId,DynamicObject[] evalDynamicObjects,Map<String,List<String>> indicatorMustInputMap,Long currentNode,Long typeId,boolean isCanEdit) {
        return new ActivityEvaluationObjectDomainService().checkMustInput(objId,evalDynamicObjects,indicatorMustInputMap,currentNode,typeId,isCanEdit);
    }

    /**
     * Single-object form with rule record. The id-list and record-array forms of checkAreaEqual
     * appear further down and reach their own domain overloads.
     */
    public List<String> checkAreaEqual(Long objId,DynamicObject[] evalDynamicObjects,DynamicObject ruleDy) {
        return new ActivityEvaluationObjectDomainService().checkAreaEqual(objId,evalDynamicObjects,ruleDy);
    }

    /**
     * checkSurpassSubmitIndicator has the same three forms as checkSubmitIndicator: one object
     * with rule, an id list, or loaded records.
     */
    public List<String> checkSurpassSubmitIndicator(Long objId, DynamicObject[] evalDynamicObjects, DynamicObject ruleDy) {
        return new ActivityEvaluationObjectDomainService().checkSurpassSubmitIndicator(objId,evalDynamicObjects, ruleDy);
    }

    public List<String> checkSurpassSubmitIndicator(List<Long> objIds) {
        return new ActivityEvaluationObjectDomainService().checkSurpassSubmitIndicator(objIds);
    }

    public List<String> checkSurpassSubmitIndicator(DynamicObject[] dynamicObjects) {
        return new ActivityEvaluationObjectDomainService().checkSurpassSubmitIndicator(dynamicObjects);
    }

    public List<String> checkAreaEqual(List<Long> objIds) {
        return new ActivityEvaluationObjectDomainService().checkAreaEqual(objIds);
    }

    public List<String> checkAreaEqual(DynamicObject[] dynamicObjects) {
        return new ActivityEvaluationObjectDomainService().checkAreaEqual(dynamicObjects);
    }

    /**
     * Applies the domain service's finishIndicator to every object id in the list, in a single
     * call.
     */
    public void finishIndicator(List<Long> objIds) {
        new ActivityEvaluationObjectDomainService().finishIndicator(objIds);
    }

    public DynamicObject queryActivityAbstractInfo(Long activityId) {
        return new ActivityEvaluationObjectDomainService().queryActivityAbstractInfo(activityId);
    }

    /**
     * Moves the listed objects to custom assignment. moveObjToCommonAssign below is its
     * counterpart for common assignment.
     */
    public void moveObjToCustomAssign(List<Long> objIdList) {
        new ActivityEvaluationObjectDomainService().moveObjToCustomAssign(objIdList);
    }

    public void moveObjToCommonAssign(List<Long> objIdList) {
        new ActivityEvaluationObjectDomainService().moveObjToCommonAssign(objIdList);
    }

    /**
     * The facade name mentions Gen, but the call goes to queryEvaluationAreaInstance. The map keys
     * and values are what that method produces from the given objects.
     */
    public Map<Long, DynamicObject> queryEvaluationGenAreaInstance(List<DynamicObject> evaluationObjList) {
       return new ActivityEvaluationObjectDomainService().queryEvaluationAreaInstance(evaluationObjList);
    }

    public DynamicObject queryScoreSystemByForm(Long formId) {
        return new ActivityEvaluationObjectDomainService().queryScoreSystemByForm(formId);
    }

    /**
     * The two maps have the same types as the results of queryEvaluationGenAreaInstance and
     * queryEvaluationGenAreaConfId, so those results can be passed here. The returned strings come
     * straight from the domain validation.
     */
    public List<String> validateEvalObj(DynamicObject evaluationObj, DynamicObject scoreSystemDy, DynamicObject activityDy, Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap) {
        return new ActivityEvaluationObjectDomainService().validateEvalObj(evaluationObj,scoreSystemDy,activityDy,areaInstanceMap,areaConfMap);

    }

    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evaluationObjList) {
       return new ActivityEvaluationObjectDomainService().queryEvaluationGenAreaConfId(evaluationObjList);
    }

    public DynamicObject[] queryAssessGroup(List<Long> assGroupIds) {
        return new ActivityEvaluationObjectDomainService().queryAssessGroup(assGroupIds);
    }

    public boolean queryAssGroupEvaObjExistsByActivityId(Long activityId, Long groupId) {
        return new ActivityEvaluationObjectDomainService().queryAssGroupEvaObjExistsByActivityId(activityId,groupId);
    }

    /**
     * nodeIndexs limits which node indexes are considered. The Integer result is passed back as is
     * and is not unboxed here.
     */
    public Integer queryMaxProgressNodeStatusByActId(Long activityId, List<Integer> nodeIndexs) {
        return new ActivityEvaluationObjectDomainService().queryMaxProgressNodeStatusByActId(activityId,nodeIndexs);
    }

    public boolean isExistsEvalObj(Long activityId) {
        return new ActivityEvaluationObjectDomainService().isExistsEvalObj(activityId);
    }

    public DynamicObject[] queryEvaluationObjectByActId(Long actId) {
        return new ActivityEvaluationObjectDomainService().queryEvaluationObjectByActId(actId);
    }

    /**
     * Hands perffile ids to queryExistEvalObjectByPersonId together with the activity period. The
     * method below returns the same kind of lookup as a map, through
     * queryExistEvalObjectByPerfIds.
     */
    public DynamicObject[] queryExistEvalObjectByPerffileIds(String activityPeriod,List<Long> perffileIds) {
        return new ActivityEvaluationObjectDomainService().queryExistEvalObjectByPersonId(activityPeriod,perffileIds);
    }

    public Map<Long,DynamicObject> queryExistEvalObjectByPerfIds(String activityPeriod,List<Long> perffileIds) {
        return new ActivityEvaluationObjectDomainService().queryExistEvalObjectByPerfIds(activityPeriod,perffileIds);
    }

    public void updateActivityRecordInfo(DynamicObject[] evalObjDy) {
        new ActivityEvaluationObjectDomainService().updateActivityRecordInfo(evalObjDy);
    }

    public Map<Long,List<DynamicObject>>  queryActRecordByActObjIds(List<Long> actObjIds){
       return new ActivityEvaluationObjectDomainService().queryActRecordByActObjIds(actObjIds);
    }

    /**
     * assessNode is a primitive long and goes through with the object ids. The result maps each
     * object id to a string map.
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> actObjIds,long assessNode){
        return new ActivityEvaluationObjectDomainService().queryEvaluatingCurNodeByObjIds(actObjIds,assessNode);
    }

    public Map<Long, Date> queryEvaluatedFlowRuEndTimeByObjIds(List<Long> actObjIds){
        return new ActivityEvaluationObjectDomainService().queryEvaluatedFlowRuEndTimeByObjIds(actObjIds);
    }

    public DynamicObject queryEvaluatedObj(Long id){
        return new ActivityEvaluationObjectDomainService().queryEvaluatedObj(id);
    }

    /**
     * getSumWeightScoreMap and getSumIndctrScoreMap both take the same record array. They differ
     * only in which domain sum they return per object.
     */
    public Map<Long, BigDecimal> getSumWeightScoreMap(DynamicObject[] evalObjs) {
        return new ActivityEvaluationObjectDomainService().getSumWeightScoreMap(evalObjs);
    }

    /**
     * target is passed through as the name of what to sum. Area instances come from the caller's
     * map, not from a lookup made here.
     */
    public Map<Long, BigDecimal> getNormalAreaSumMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap,String target) {
        return new ActivityEvaluationObjectDomainService().getNormalAreaSumMap(evalObjs, areaInstanceMap,target);
    }

    public Map<Long, BigDecimal> getNormalAreaWeightSumMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> areaInstanceMap) {
        return new ActivityEvaluationObjectDomainService().getNormalAreaWeightSumMap(evalObjs, areaInstanceMap);
    }

    /**
     * zoomLimit is handed to the domain check unchanged, and the Boolean map it returns is keyed
     * as that check keys it.
     */
    public Map<Long, Boolean> checkForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal zoomLimit ) {
        return new ActivityEvaluationObjectDomainService().checkForcedControlZeroMap(evalObjs, target ,zoomLimit);
    }

    public Map<Long, Boolean> checkOutWeightForcedControlZeroMap(DynamicObject[] evalObjs,String target,BigDecimal limitMaxRatioBD) {
        return new ActivityEvaluationObjectDomainService().checkOutWeightForcedControlZeroMap(evalObjs,target,limitMaxRatioBD);
    }

    public Map<Long, BigDecimal> getSumIndctrScoreMap(DynamicObject[] evalObjs) {
        return new ActivityEvaluationObjectDomainService().getSumIndctrScoreMap(evalObjs);
    }

    /**
     * Single-object form. batchUpdateWeightAndIndctrScore below takes a list and reaches a
     * separate batch method, so a loop over this method is not the same call.
     */
    public void updateWeightAndIndctrScore(Long objId) {
        new ActivityEvaluationObjectDomainService().updateWeightAndIndctrScore(objId);
    }

    public void batchUpdateWeightAndIndctrScore(List<Long> objIds) {
         new ActivityEvaluationObjectDomainService().batchUpdateWeightAndIndctrScore(objIds);
    }

    /**
     * properties names the fields to load for the given ids.
     */
    public DynamicObject[] queryById(String properties, List<Long> actEvaObjId) {
        return new ActivityEvaluationObjectDomainService().queryById(properties,actEvaObjId);
    }

    /**
     * assFormat is passed through as is. Unlike getAreaScoreNotEqMap, no field is chosen here.
     */
    public Map<Long, Long> getAreaSumNotEqMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> indMap, String assFormat) {

        return new ActivityEvaluationObjectDomainService().getAreaSumNotEqMap(evalObjs,indMap,assFormat);
    }

    public Map<Long, Long> getNormalAreaSumGtMap(DynamicObject[] evalObjs, Map<Long, DynamicObject> indMap, String assFormat) {
        return new ActivityEvaluationObjectDomainService().getNormalAreaSumGtMap(evalObjs,indMap,assFormat);
    }

    public Map<Long,BigDecimal> getAreaScoreNotEqMap(DynamicObject[] evalObjs, BigDecimal compareVal, Map<Long, DynamicObject> areaInstanceMap,String assFormat) {
        // Picks the compared area field from the assessment format. When assFormat equals the
        // WEIGHTING code, "areaweight" is compared against compareVal; any other value, including
        // an unmatched one, compares "areascore". For example, with compareVal 100, a
        // weighting-format call checks area weights against 100.
        if(HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())){
            return new ActivityEvaluationObjectDomainService().getAreaValNotEqMap(evalObjs,"areaweight",compareVal,areaInstanceMap);
        }else{
            return new ActivityEvaluationObjectDomainService().getAreaValNotEqMap(evalObjs,"areascore",compareVal,areaInstanceMap);
        }
    }

    /**
     * target names the field and limitMaxRatioBD the limit. Both go to getAreaValLargeMap with the
     * area instance map.
     */
    public Map<Long, BigDecimal> getAreaValLargeMap(DynamicObject[] evalObjs,String target, BigDecimal limitMaxRatioBD, Map<Long, DynamicObject> areaInstanceMap) {
        return new ActivityEvaluationObjectDomainService().getAreaValLargeMap(evalObjs,target,limitMaxRatioBD,areaInstanceMap);
    }

    /**
     * Returns the domain's int sequence for the entity name and primary key. The primitive return
     * means no null result can reach the caller.
     */
    public int getEntrySeq(String entity, Long pk) {
        return new ActivityEvaluationObjectDomainService().getEntrySeq(entity,pk);
    }

    public DynamicObject[] filterPerffileAssess(DynamicObject[] perffileAssessObjectLists, DynamicObject activityDynObj) {
        return new ActivityEvaluationObjectDomainService().filterPerffileAssess(perffileAssessObjectLists,activityDynObj);
    }

    /**
     * Same arguments as addEvaluationObjects above, but it reaches the domain's
     * addEvaluationObjectsNoTX, so a caller picks between the two by name.
     */
    public void addEvaluationObjectsNoTX(DynamicObject[] joinInAssess, DynamicObject dynamicObject,
                                         StartUpActivityTask startUpActivityTask) {
        new ActivityEvaluationObjectDomainService().addEvaluationObjectsNoTX(joinInAssess,dynamicObject,startUpActivityTask);
    }

    public DynamicObject queryActevalObj(Object pkId) {
        return new ActivityEvaluationObjectDomainService().queryActevalObj(pkId);
    }

    /**
     * The request object goes through whole, and the boolean comes back from the domain's batch
     * update.
     */
    public boolean batchUpdateEvaluationObject(ReWriteEvalObjRequest request) {
        return new ActivityEvaluationObjectDomainService().batchUpdateEvaluationObject(request);
    }


    /**
     * The result maps each given id to one String, as built by the domain service.
     */
    public Map<Long, String> getPersonNameAndNumberByIds(List<Long> ids) {
        return new ActivityEvaluationObjectDomainService().getPersonNameAndNumberByIds(ids);

    }

    public DynamicObject[] loadDynamicObjectArray(List<Long> objIds) {
        // Converts the list to a Long array before the call. An empty list becomes a zero-length
        // array, and a null list throws NullPointerException before the domain service is reached.
        return new ActivityEvaluationObjectDomainService().loadDynamicObjectArray(objIds.toArray(new Long[0]));
    }

    /**
     * Long-id method with lowercase area in its name. It is distinct from getObjGenAreaIns(Object)
     * above.
     */
    public DynamicObject getObjGenareaIns(Long id) {
       return new ActivityEvaluationObjectDomainService().getObjGenareaIns(id);
    }

    public DynamicObject getObjAddSubareaIns(Long id) {
        return new ActivityEvaluationObjectDomainService().getObjAddSubareaIns(id);
    }

    public DynamicObject getObjAttachareaIns(Long id) {
        return new ActivityEvaluationObjectDomainService().getObjAttachareaIns(id);
    }

    /**
     * The only method backed by IndicatorObjDomainService. It returns the set of object ids that
     * the service reports from the given list.
     */
    public Set<Long> checkHaveIndicatorArea(List<Long> evalObjList) {
        return new IndicatorObjDomainService().checkHaveIndicatorArea(evalObjList);
    }

    /**
     * The Eq and Leq variants take the same inputs. Each returns the domain's StringBuilder of
     * messages, which the caller may append to further.
     */
    public StringBuilder validateAreaIndWeightEq(Map<Long, DynamicObject> areaInstanceMap, DynamicObject evalObj) {
        return new ActivityEvaluationObjectDomainService().validateAreaIndWeightEq(areaInstanceMap,evalObj);
    }

    public StringBuilder validateAreaIndWeightLeq(Map<Long, DynamicObject> areaInstanceMap, DynamicObject evalObj) {
        return new ActivityEvaluationObjectDomainService().validateAreaIndWeightLeq(areaInstanceMap,evalObj);
    }

    /**
     * Two forms, by ids or by loaded records. Both return the list of object ids that the domain
     * reports.
     */
    public List<Long> hasNormalArea(List<Long> objIds) {
        return new ActivityEvaluationObjectDomainService().hasNormalArea(objIds);
    }

    public List<Long> hasNormalArea(DynamicObject[] objDyArr) {
        return new ActivityEvaluationObjectDomainService().hasNormalArea(objDyArr);
    }

    public void averageIndicatorWeight(Long objId) {
        // Keeps the domain service in a local variable before the call. The effect is the same as
        // the one-line delegations elsewhere.
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        activityEvaluationObjectDomainService.averageIndicatorWeight(objId);
    }

    /**
     * Checks all the listed ids in one call and returns the domain's result map as is.
     */
    public Map<String, Object> batchCheckIndicatorExist(List<Long> actEvalObjIdList) {
        return new ActivityEvaluationObjectDomainService().batchCheckIndicatorExist(actEvalObjIdList);
    }
}
