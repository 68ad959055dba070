/*
 * Assigns handlers to evaluation objects that join an assessment activity, runs read queries over
 * evaluation objects, checks indicator requirements and copies assessment-table areas from one
 * evaluation object to others. changeJoinActivity preloads person-to-user maps once, chosen by the
 * rule's target-person setting. It then resolves each object's "assignuser" through
 * setTargetPerson, whose fallbacks are setTargetPersonNull and then the default user. The query
 * methods differ only in the fields they select and in their filters. copyAssessTableInfo loads
 * the source object's area instances through the static per-registration entity services. It then
 * deletes, rebuilds and saves the target objects' areas inside one transaction.
 */
package kd.opmc.epa.business.domain.activitymanage.service;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjAreaIndicatorReqEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetModelEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonEnum;
import kd.opmc.epa.business.domain.assessrule.enums.TargetPersonNullEnum;
import kd.opmc.epa.business.domain.todomessage.service.ToDoMessageDomainService;
import kd.opmc.epa.common.constants.ActivityEvaluationObjectConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActivityEvaluationObjectDomainService {

    /**
     * Used only to record the failure caught in copyAssessTableInfo, which is logged here and not
     * rethrown.
     */
    private static final Log LOG = LogFactory.getLog(ActivityEvaluationObjectDomainService.class);

    /**
     * Static map, shared by every instance, from an area registration id ("areaentry.areareg.id")
     * to the entity service that loads that registration's area instances. copyAssessTableInfo
     * reads it once per registration found on the source object.
     */
    private static final Map<Long, OpmcEntityService> AREA_INS_ENTITY_MAP = new HashMap<>(16);

    /**
     * Resolves the handler from the rule's "targetpersion" in three stages: primary rule, then the
     * rule's "targetpersionnull" fallback, then DEFAULT_USER. Example: with the direct-superior
     * rule, person 1001 and map {1001: [501, 502]}, assignuser becomes 501. If 1001 has no entry,
     * the fallback applies; if that also yields nothing or 0, DEFAULT_USER is used.
     */
    private void setTargetPerson(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {

        String targetPerson = assessActivity.getDynamicObject("rule")
                .getString("targetpersion");

        // Only direct superior and person in charge are handled here; other rule values leave
        // assignuser as it was before the final default check.
        switch (TargetPersonEnum.getTargetPerson(targetPerson)) {
            case DIRECT_SUPERIOR:
                //个人上级
                Object directSuperior = setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                // A result of null, empty or the Long 0 counts as no handler, so only then does
                // the second-level fallback run.
                if (ObjectUtils.isEmpty(directSuperior) ||
                        (directSuperior instanceof Long && HRObjectUtils.equals(directSuperior, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            case PERSON_IN_CHARGE:
                //组织负责人
                Object personCharge = setPersonCharge(activityEvaluation);
                if (ObjectUtils.isEmpty(personCharge) ||
                        (personCharge instanceof Long && HRObjectUtils.equals(personCharge, 0L))) {
                    setTargetPersonNull(assessActivity, activityEvaluation, superiorUserIdsPersonIdMap);
                }
                break;
            default:
                break;
        }

        //如果经过上面的逻辑，都没有处理人或处理人为未知用户，则处理人为默认用户
        if (HRObjectUtils.isEmpty(activityEvaluation.get("assignuser")) ||
                HRObjectUtils.equals(activityEvaluation.get("assignuser"), 0L)) {
            activityEvaluation.set("assignuser", ActivityEvaluationObjectConstants.DEFAULT_USER);
        }
    }

    /**
     * 获取人员任职主管
     */
    private Object setPersonCharge(DynamicObject activityEvaluation) {
        // Uses the object's affiliated admin org, asks for its main-charge records and takes the
        // person of the first record. That person is then turned into a system user id.
        List<Map<String, Object>> mainChargeInfo = ActivityEvaluationObjectApplicationService.getInstance().getMainChargeInfoByOrg(activityEvaluation.getLong("affiliateadminorg.id"));
        if (!ObjectUtils.isEmpty(mainChargeInfo) && !ObjectUtils.isEmpty(mainChargeInfo.get(0).get("person"))) {
            Long sysId = AssessSchemeApplicationService.getInstance().getUserIdByPersonInfo((Long) mainChargeInfo.get(0).get("person"));
            activityEvaluation.set("assignuser", sysId);
            // Returns the value read back from the object, so the caller tests what was actually
            // stored.
            return activityEvaluation.get("assignuser");
        } else {
            return null;
        }
    }

    /**
     * 获取直接上级
     */
    private Object setDirectSuperior(DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        // The superior map is filled by changeJoinActivity only when the rule's primary target is
        // direct superior. Otherwise it is empty and this returns null without touching
        // assignuser.
        if (ObjectUtils.isEmpty(superiorUserIdsPersonIdMap)) { //上级用户映射为空
            return null;
        }
        List<Long> superiorUsers = superiorUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id"));
        if (!ObjectUtils.isEmpty(superiorUsers)) {
            // Only the first listed superior user is taken as the handler when a person has
            // several.
            activityEvaluation.set("assignuser", superiorUsers.get(0));
            return activityEvaluation.get("assignuser");
        } else {
            return null;
        }
    }

    /**
     * 都没有处理人或处理人为未知用户
     */
    private void setTargetPersonNull(DynamicObject assessActivity, DynamicObject activityEvaluation, Map<Long, List<Long>> superiorUserIdsPersonIdMap) {
        // Applies the rule's secondary setting. Its branches overwrite assignuser or leave it
        // unchanged, and setTargetPerson checks the result afterwards.
        String targetPerson = assessActivity.getDynamicObject("rule")
                .getString("targetpersionnull");
        switch (TargetPersonNullEnum.getTargetPerson(targetPerson)) {
            case SCHEME_CREATOR:
                //测评方案创建人
                activityEvaluation.set("assignuser",
                        assessActivity.getDynamicObject("scheme")
                                .getLong("creator.id"));
                break;
            case DIRECT_SUPERIOR:
                //直接上级
                setDirectSuperior(activityEvaluation, superiorUserIdsPersonIdMap);
                break;
            case DEPARTMENT_HEAD:
                //人员主管
                setPersonCharge(activityEvaluation);

                break;
            default:
                break;
        }
    }

    /**
     * Moves the joining evaluation objects to the in-progress state at the first node and resolves
     * each one's handler. It collects the self-filling objects that had no node yet and sends them
     * one to-do message batch at the end.
     */
    public void changeJoinActivity(DynamicObject assessActivity, List<DynamicObject> joinActivityEvaluation) {
        List<DynamicObject> waitToSend = new ArrayList<>(16);
        String targetPerson = assessActivity.getDynamicObject("rule")
                .getString("targetpersion");
        // Person ids are gathered once so that the user lookups below run as one batch query each,
        // not once per object.
        List<Long> personIds = joinActivityEvaluation.stream().map(actEval -> actEval.getLong("person.id")).collect(Collectors.toList());
        Map<Long, List<Long>> superiorUserIdsPersonIdMap = new HashMap<>(16);
        // The superior map is loaded only for the direct-superior rule. With any other rule it
        // stays empty, so direct-superior fallbacks later find no user.
        if (HRStringUtils.equals(TargetPersonEnum.DIRECT_SUPERIOR.getPerson(), targetPerson)) {
            //个人上级
            superiorUserIdsPersonIdMap = this.getSuperiorUserIdsByPersonIds(personIds);
        }
        Map<Long, Long> userIdsPersonIdMap = new HashMap<>(16);
        if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson)) {
            //员工本人
            userIdsPersonIdMap = this.getUserIdsByPersonIds(personIds);
        }
        // Effectively final copies are needed because the lambda below cannot capture the
        // reassigned locals.
        Map<Long, List<Long>> finalSuperiorUserIdsPersonIdMap = superiorUserIdsPersonIdMap;
        Map<Long, Long> finalUserIdsPersonIdMap = userIdsPersonIdMap;
        joinActivityEvaluation.forEach(activityEvaluation -> {
            activityEvaluation.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());

            //处理人为员工本人
            if (HRStringUtils.equals(TargetPersonEnum.EMPLOYEE_HIMSELF.getPerson(), targetPerson) &&
                    !ObjectUtils.isEmpty(finalUserIdsPersonIdMap)) {
                activityEvaluation.set("assignuser", finalUserIdsPersonIdMap.get(activityEvaluation.getLong("person.id")));
            } else {
                setTargetPerson(assessActivity, activityEvaluation, finalSuperiorUserIdsPersonIdMap);
            }
            // This must be evaluated before assessnode is overwritten below. An empty assessnode
            // marks an object entering its first node, so only those self-filling objects get a
            // to-do. Checking after the assignment would never send.
            boolean isNeedSend = HRObjectUtils.equals(activityEvaluation.get("targetmodel"), TargetModelEnum.SELF_FILLING.getModel())
                    && HRObjectUtils.isEmpty(activityEvaluation.get("assessnode"));
            if (isNeedSend) {
                waitToSend.add(activityEvaluation);
            }
            // Every joining object is put at the target-formulating node with node index 1,
            // whatever node it had before.
            activityEvaluation.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            activityEvaluation.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
            activityEvaluation.set("nodeindex", 1);
        });
        // Messages go out only after all handlers are resolved, so each queued object already
        // carries its final assignuser.
        new ToDoMessageDomainService().sendToDoMessage(waitToSend, assessActivity);
    }

    /**
     * Returns a localized message when an indicator requirement for the same indicator type
     * already exists on the area instance, and null when none exists. Types are compared by id
     * against "indicatortype.id" of each stored requirement.
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        // The name is used only to fill the {0} placeholder of the message.
        String indicatorTypeName = ObjectUtils.isEmpty(indicatorType) ? "" : indicatorType.getString("name");
        DynamicObject[] indicatorReqs = new ObjAreaIndicatorReqEntityService().queryByInstanceId(instanceId);
        boolean indicatorTypeRepeat = Arrays.stream(indicatorReqs).anyMatch(indicatorReq ->
                indicatorReq.getLong("indicatortype.id") == indicatorType.getLong("id"));
        if (indicatorTypeRepeat) {
            return ResManager.loadKDString("区域中已设置了{0}的要求，无需重复设置", "ActivityEvaluationObjectDomainService_0", "opmc-epa-business", indicatorTypeName);
        }
        return null;
    }

    /**
     * 根据id查询评估对象
     */
    public DynamicObject[] queryEvaluationObjectByIdAndAssignUser(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        //查询当前用户为处理人
        long userId = RequestContext.get().getCurrUserId();
        QFilter assignUserFilter = new QFilter("assignuser", "=", userId);
        return new ActivityEvaluationObjectEntityService().query("person, perffile.pmdperson, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime", new QFilter[]{idFilter, assignUserFilter}, "modifytime desc");
    }

    /**
     * 根据id查询评估对象
     */
    public DynamicObject[] queryEvaluationObjectById(List<Long> evalObjectIdList) {
        // Loads the broadest field set: flow, level, calibration, area-entry, mp and launcher
        // fields, newest modification first. Callers that need few fields can use the narrower
        // queries below.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        return new ActivityEvaluationObjectEntityService().query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear," +
                "sop, " + //初始等级
                "lop, " +
                "sopsource," +
                "fsop," +
                "fsopisnull," +
                "flop, " + //最终等级
                "fsopsource, " +
                "cfsop," +
                "cfsopisnull, " +
                "cflop, " +
                "cfsopsource," +
                "assessperiod, " +
                "empposrel, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "evalflowentry, nodeindex, evalflowentry.evalflowru, " +
                "assessstaus, "
                + "activity.activitystatus, " +
                "activity.perfworkflow," +
                "activity.period," +
                "activity.year,evalflowins,formulateflowins," +
                "evalflowentry.evalflowdef, " +
                "evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.id,"
                + "indigroup, "
                + "assweight, "
                + "assscore, " +
                "areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                "startstatus," + //是否已启动
                "isincalc," + //是否参加绩效计算
                "ressyncstatus," +
                "completetime," +
                "perffilev," +
                "mpsopendway," +
                "mpsopgenway," +
                "iscurperiod," +
                "ismpcalc," +
                "mprsource," +
                "mpsop," +
                "mplop," +
                "mpsopflag,mpcalcerrmsg, " +
                "ismprmodify," +
                "mpgroup," +
                "mprule," +
                "mprealrule," +
                "mpsopsource," +
                "csop," +
                "clop," +
                "csopsource,"
                + "floplevel,"
                + "fsopscoresystem,"  +
                "cfloplevel," +
                "cfsopscoresystem,"+
                "indlauncher," +
                "evallauncher," +
                "reslauncher"
                , new QFilter[]{idFilter}, "modifytime desc");
    }

    /**
     * 根据id查询评估对象
     */
    public DynamicObject[] queryEvalObjWithCalibratById(List<Long> evalObjectIdList) {
        // Selects the fields needed for calibration work: original and calibrated levels, their
        // sources and null flags, plus the calibration activity and group ids.
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);

        return new ActivityEvaluationObjectEntityService().query("person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, "
                + "assgroup, "
                + "perffile.sourcevid,"
                + "perffilev.id,"
                + "employee.id,"
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear," +
                "fsop," +
                "flop, " +
                "fsopsource," +
                "assessperiod, " +
                "empposrel, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "nodeindex, "
                + "assessstaus, "
                + "activity.activitystatus, " +
                "activity.perfworkflow," +
                "startstatus," + //是否已启动
                "isincalc," + //是否参加绩效计算
                "ressyncstatus," +
                "completetime,"
                + "floplevel,"
                + "fsopscoresystem , "
                + "iscurperiod, "
                + "iscalibadd , "
                + "ocsop , "
                + "oclop,"
                + "ocsopsource , "
                + "csop , "
                + "clop , "
                + "csopsource , "
                + "csoplevel,"
                + "ocsoplevel,"
                + "ocsopscoresystem,"
                + "csopscoresystem,"
                + "calibtype,"
                + "incalib,"
                + "calibactivity.id,"
                + "calibgroup.id,"
                + "ocsopisnull,"
                + "csopisnull,"
                + "fsopisnull,"
                + "calibstatus"
                , new QFilter[]{idFilter}, "modifytime desc");
    }

    /**
     * 根据过滤条件查询多条记录
     */
    public DynamicObject[] queryEvaluationObjectByFilter(QFilter qFilter) {
        // Same field set as queryEvaluationObjectById minus the calibration, mp and launcher
        // fields. The caller supplies the whole filter, and a null filter is passed straight
        // through to the query.
        return new ActivityEvaluationObjectEntityService().query("evalflow,evalflow.boid,person, perffile.pmdperson,perffile.billno,perffile.name,perffile.number,perffile.position.name,perffile.job.name, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear," +
                "sop, " + //初始等级
                "lop, " +
                "sopsource," +
                "fsop," + //最终等级
                "flop, " +
                "fsopsource, " +
                "cfsop, " +
                "cflop, " +
                "cfsopsource," +
                "assessperiod, " +
                "empposrel, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "evalflowentry, nodeindex, evalflowentry.evalflowru, " +
                "assessstaus, "
                + "activity.activitystatus," +
                "activity.period," +
                "activity.year,evalflowins,formulateflowins," +
                "evalflowentry.evalflowdef, " +
                "evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,formulateflow.boid,"
                + "indigroup, "
                + "assweight, "
                + "assscore, " +
                "areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                "startstatus," + //是否已启动
                "isincalc," +
                "mpsopsource"
                , new QFilter[]{qFilter}, "modifytime desc");
    }

    /**
     * 查询评估任务开始状态
     */
    public DynamicObject[] queryEvalObjStatusById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // Only the start and assessment status fields are selected, and no sort order is given, so
        // row order is not defined.
        return new ActivityEvaluationObjectEntityService().query("startstatus,assessstaus", new QFilter[]{idFilter});
    }

    /**
     * 查询, 初始与最终绩效等级
     */
    public DynamicObject[] queryEvalObjFsopById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // Only id and the final level fields are selected, unsorted.
        return new ActivityEvaluationObjectEntityService().query("id, fsop, flop", new QFilter[]{idFilter});
    }

    /**
     * 根据评估对象id查询
     */
    public DynamicObject[] queryEvalObjWithScoreById(List<Long> evalObjectIdList) {
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        // Adds score fields (the satcs, soat and soac groups and their sources) and the activity's
        // execute scheme and assess form ids to the usual object and level fields.
        return new ActivityEvaluationObjectEntityService().query("evalflow,"
                + "person, perffile.pmdperson,perffile.name,perffile.billno, "
                + "assgroup, "
                + "indicatortype, "
                + "assignuser, "
                + "activity, "
                + "affiliateadminorg, "
                + "perforg, "
                + "empposrel.position, "
                + "modifytime, " +
                "assessyear, " +
                "assessperiod, " +
                "empposrel,employee, "
                + "assessnode, "
                + "nodestatus, "
                + "creator, createtime, modifier, modifytime, " +
                "evalflowentry, nodeindex, evalflowentry.evalflowru, " +
                "assessstaus,ressyncstatus ,"
                + "activity.activitystatus," +
                "activity.period," +
                "activity.year," +
                "activity.executescheme.id," +
                "activity.assessform.id," +
                "person.name," +
                "person.number," +
                "evalflowentry.evalflowdef, " +
                "evalflowentry.evalflowinfo, evalflowentry.evalevalarea, formulateflow,evalflowins,"
                + "indigroup, "
                + "assweight, "
                + "assscore, " +
                "areaentry.areareg, areaentry.areains, areaentry.areaconf," +
                "mpsopendway," +
                "iscurperiod," +
                "satcs , " +
                "satcl  , " +
                "soat," +
                "leveloat ," +
                "soatsource  , " +
                "soac ," +
                "loac," +
                "soacsource ," +
                "msoac," +
                "mloac , " +
                "sop  ," + //初始等级
                "lop , " +
                "sopsource ," +
                "cfsop," +
                "cfsopisnull," +
                "cflop," +
                "cfsopsource, " +
                "fsop,fsopisnull ," + //最终等级
                "flop , " +
                "fsopsource," +
                "floplevel,"
                + "fsopscoresystem," +
                "cfloplevel," +
                "cfsopscoresystem ,"+
                "completetime," +
                "evalfinishtype,perffile.sourcevid,perffilev.id,calibtype,iscalibadd,"+
                "reslauncher"
                , new QFilter[]{idFilter}, "modifytime desc");
    }


    /**
     * 根据评估对象id查询
     *
     * @return Map<评估对象id, 评估对象>
     */
    public Map<Long, DynamicObject> queryEvalObjWithIdList(String selectProperty, List<Long> evalObjectIdList) {
        // The map stays empty when the query returns nothing, so callers never get null.
        // selectProperty must include "id", since the map is keyed by it.
        Map<Long, DynamicObject> evalObjMap = Maps.newHashMapWithExpectedSize(16);
        QFilter idFilter = new QFilter("id", "in", evalObjectIdList);
        DynamicObject[] evalObjArr = new ActivityEvaluationObjectEntityService().query(selectProperty, new QFilter[]{idFilter}, "modifytime desc");
        if (null != evalObjArr && evalObjArr.length > 0) {
            // toMap would fail on a repeated key, but rows come from an id filter, so each id
            // occurs once. The descending modifytime sort is lost in the HashMap.
            evalObjMap = Arrays.asList(evalObjArr).stream().collect(Collectors.toMap(evalObj -> evalObj.getLong("id"), evalObj -> evalObj));
            return evalObjMap;
        }
        return evalObjMap;
    }


    /**
     * 复制通用指标
     */
    public void copyAssessTableInfoOfCommon(long currentPkId, List<Long> copyObjIdList) {
        // Delegates with the fixed indicator-type code "10" written into every target.
        this.copyAssessTableInfo(currentPkId, copyObjIdList, "10");
    }

    /**
     * 复制评估表相关信息
     *
     * @param currentPkId   当前评估对象pk
     * @param copyObjIdList 要复制评估表信息的评估对象id集合
     * @param indicatorType 指标类型
     */
    public void copyAssessTableInfo(long currentPkId, List<Long> copyObjIdList, String indicatorType) {
        // A null or empty target list returns before anything is loaded or opened.
        if (ObjectUtils.isEmpty(copyObjIdList)) {
            return;
        }
        // A copy is made so that adding the source id does not change the caller's list.
        List<Long> allObjIdList = new ArrayList<>(copyObjIdList);
        allObjIdList.add(currentPkId);
        QFilter idFilter = new QFilter("id", "in", allObjIdList);
        // Source and targets are loaded together in one query. An id that matches no row is simply
        // absent from the result.
        DynamicObject[] allObjDy = new ActivityEvaluationObjectEntityService().loadDynamicObjectArray(new QFilter[]{idFilter});
        Map<Long, DynamicObject> objMap = Arrays.stream(allObjDy).collect(Collectors.toMap(objDy -> objDy.getLong("id"), Function.identity()));
        // Removing the source leaves only targets in objMap. If the source id was also in the
        // target list, it is not copied onto itself.
        DynamicObject currentObj = objMap.remove(currentPkId);
        DynamicObjectCollection areaEntry = currentObj.getDynamicObjectCollection("areaentry");
        //按区域注册分组，加载当前评估对象的区域实例
        Map<Long, List<DynamicObject>> areaInsOfRegMap = areaEntry.stream()
                .collect(Collectors.groupingBy(area -> area.getLong("areareg.id")));
        Map<Long, DynamicObject> sourceAreaInsMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> areaInsInfoOfReg : areaInsOfRegMap.entrySet()) {
            Long areaReg = areaInsInfoOfReg.getKey();
            Long[] areaInsIds = areaInsInfoOfReg.getValue().stream()
                    .map(areaInsInfo -> areaInsInfo.getLong("areains"))
                    .toArray(Long[]::new);
            OpmcEntityService areaInsEntity = AREA_INS_ENTITY_MAP.get(areaReg);
            // One batch load per registration. Example: entries (reg 7, ins 11), (reg 7, ins 12),
            // (reg 9, ins 20) give two loads: [11, 12] for 7 and [20] for 9.
            DynamicObject[] areaInsDys = areaInsEntity.loadDynamicObjectArray(areaInsIds);
            Map<Long, DynamicObject> areaInsMap = Arrays.stream(areaInsDys)
                    .collect(Collectors.toMap(areaInsDy -> areaInsDy.getLong("id"), Function.identity()));
            // Instance ids from different registrations go into one map, which
            // copyPreIndicatorToEvalObj reads by instance id.
            sourceAreaInsMap.putAll(areaInsMap);
        }
        List<DynamicObject> targetEvalObjs = new ArrayList<>(objMap.values());
        Map<Long, List<DynamicObject>> copyAreaInstanceColl = new HashMap<>(16);

        // The deletes and the save share this transaction. Any exception marks it for rollback, so
        // targets are not left with their old areas deleted and nothing saved.
        TXHandle txhandle = TX.required();
        try {
            //先删除目标评估对象的评估表区域及指标实例
            deleteTargetObjAreaInstance(targetEvalObjs);
            for (DynamicObject targetEvalObj : targetEvalObjs) {
                // Targets take the source's modifier and modification time rather than the current
                // time, and the given indicator type.
                targetEvalObj.set("modifier", currentObj.get("modifier"));
                targetEvalObj.set("modifytime", currentObj.get("modifytime"));
                targetEvalObj.set("indicatortype", indicatorType);
                // Copies the source's area entries and their instances onto this target. The new
                // instances are gathered in copyAreaInstanceColl so they are saved in the single
                // call below.
                this.putAreaInstance(copyAreaInstanceColl, this.copyPreIndicatorToEvalObj(sourceAreaInsMap, areaEntry, targetEvalObj, false));
            }
            // The source is added only after the loop, so it is saved with the targets but never
            // deleted or overwritten as a target.
            targetEvalObjs.add(currentObj);
            this.saveEvalObject(targetEvalObjs, copyAreaInstanceColl);
        } catch (Exception exc) {
            // The exception is logged and swallowed, so callers get no signal that the copy failed
            // and was rolled back.
            LOG.error("copyAssessTableInfo fail:", exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
    }
}
