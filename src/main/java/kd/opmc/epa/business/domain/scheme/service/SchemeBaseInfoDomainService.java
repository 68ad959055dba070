/*
 * Queries and maintains scheme base information, and links schemes to outside HR services. It maps
 * persons to users through the HRPI service, reads operation tips from the HRCS service, and
 * expands an admin org into its sub-orgs through the HAOS service. Most methods build a fresh
 * SchemeBaseInfoEntityService with a fixed field list and delegate to it.
 * queryOrgIsExistEvalObjInAct chains several steps: it loads the scheme's activities, turns the
 * org into a set (with or without its sub-orgs), and asks whether any activity evaluation object
 * matches both sets. deleteSchemeInfoById removes a scheme's child data across four entities
 * through one shared filter.
 */
package kd.opmc.epa.business.domain.scheme.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssignManagerEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.ObjectScopeEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.SchemeBaseInfoEntityService;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;
import kd.opmc.pbs.business.external.haos.impl.HAOSBatchAdminOrgInfoQueryServiceImpl;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;
import kd.opmc.pbs.business.external.hrpi.IHRPIPersonService;
import kd.opmc.pbs.business.external.hrpi.impl.HRPIPersonService;

public class SchemeBaseInfoDomainService {

    public static SchemeBaseInfoDomainService getInstance() {
        return ServiceFactory.getService(SchemeBaseInfoDomainService.class);
    }

    public DynamicObject[] queryListBySchemeId(String fields, Long schemeId) {
        return new SchemeBaseInfoEntityService().queryListBySchemeId(fields, schemeId);
    }

    public void save(DynamicObject[] dataEntities) {
        new SchemeBaseInfoEntityService().save(dataEntities);
    }

    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        return new SchemeBaseInfoEntityService().queryListBySchemeId(schemeId);
    }

    /**
     * Wraps the single person id in the {"person": [id]} request shape the HRPI service takes. It
     * then reads data[mainPersonId]["user"] from the reply. Returns 0 when the reply has no data
     * or no entry for that person.
     */
    public Long getUserIdByPersonInfo(Long mainPersonId) {
        List<Long> inputPersonIds = new ArrayList<>(10);
        Map<String, List<Long>> inputParam = new HashMap<>(16);
        inputPersonIds.add(mainPersonId);
        inputParam.put("person", inputPersonIds);
        /*
         * 获取人员对应的用户信息
         */
        IHRPIPersonService hrpiPersonService = new HRPIPersonService();
        Map<String, Object> object = hrpiPersonService.getUserIdByPersonInfo(inputParam);
        // The data map is keyed by person id as a Long. The lookup below therefore uses
        // mainPersonId itself, not its string form.
        Map<Long, Object> data = (Map<Long, Object>) object.get("data");
        long mainAssigner = 0;
        if (data != null) {
            Map<String, Long> mainPersonMap = (Map<String, Long>) data.get(mainPersonId);
            mainAssigner = mainPersonMap == null ? 0 : mainPersonMap.get("user");
        }
        return mainAssigner;
    }

    public DynamicObject queryOneById(Long id) {
        // Narrow field list: id, creating org, admin org and scheme status only. Other properties
        // on the returned object are not loaded.
        String selectField = "id, createorg, adminorg,schstatus";
        return new SchemeBaseInfoEntityService().queryOneById(selectField, id);
    }

    public DynamicObject[] querySchemeByIds(List<Long> idArr) {
        String selectField = "id, createorg, adminorg,schstatus";
        return new SchemeBaseInfoEntityService().queryByIds(selectField, idArr);
    }

    /**
     * Asks the HRCS tip service for tips on the epa_scheme form for this operation. Returns only
     * the first tip, or an empty string when there are none.
     */
    public String getTips(String operateKey, DynamicObject dynamicObject) {
        IHRCSTipService ihrcsTipService = new HRCSTipServiceImpl();
        List<String> tips = ihrcsTipService.getTips("epa_scheme", operateKey, dynamicObject);
        if (!ObjectUtils.isEmpty(tips)) {
            return tips.get(0);
        } else {
            return "";
        }
    }

    /**
     * Returns whatever org ids batchGetAllSubOrg reports for this one org as of the current date,
     * in the service's order. Any entry without an orgId value shows up as null.
     */
    public List<Long> getAllOrgIds(long parentOrgId) {
        List<Long> orgIds = Collections.singletonList(parentOrgId);
        IHAOSBatchAdminOrgInfoQueryService ihaosBatchAdminOrgInfoQueryService =
            new HAOSBatchAdminOrgInfoQueryServiceImpl();
        List<Map<String, Object>> allSubOrgByPerson =
            ihaosBatchAdminOrgInfoQueryService.batchGetAllSubOrg(orgIds, new Date());
        return allSubOrgByPerson.stream().map(p -> (Long)p.get("orgId")).collect(Collectors.toList());
    }

    public DynamicObject queryOrgEntryById(Long pkValue) {
        return new SchemeBaseInfoEntityService().queryOneById("id,orgbasedata,iscontainlower", pkValue);
    }

    /**
     * Loads only the cycle-related fields, including the period cycle type from the
     * periodconfentity entry. Other fields stay unloaded.
     */
    public DynamicObject queryCycleInfoById(Long pkValue) {
        return new SchemeBaseInfoEntityService()
            .queryOneById("id,cycletype,cyclescheme,startyear,endyear,starttimetag,endtimetag,isperiodassess,"
                + "periodconfentity.pcycletype", pkValue);
    }

    /**
     * Gathers the ids of every activity under the scheme, then checks for evaluation objects under
     * those activities in the chosen orgs. With isChild false, only orgId itself is checked and
     * isSelf is ignored. For example, isChild true and isSelf false checks only the sub-orgs that
     * HAOS returns, without orgId.
     */
    public boolean queryOrgIsExistEvalObjInAct(Long schemeId, Long orgId, boolean isSelf, boolean isChild) {
        DynamicObject[] assessActivities =
            new AssessActivityDomainService().queryActivityBySchemeId(schemeId);
        Set<Long> actIds =
            Arrays.stream(assessActivities).map(p -> p.getLong("id")).collect(Collectors.toSet());
        // Repeats the lookup done by getAllOrgIds but gathers a Set. That allows orgId to be
        // removed below and passes duplicates only once.
        if (isChild) {
            List<Long> orgIds = Collections.singletonList(orgId);
            IHAOSBatchAdminOrgInfoQueryService ihaosBatchAdminOrgInfoQueryService =
                new HAOSBatchAdminOrgInfoQueryServiceImpl();
            List<Map<String, Object>> allSubOrgByPerson =
                ihaosBatchAdminOrgInfoQueryService.batchGetAllSubOrg(orgIds, new Date());
            Set<Long> orgIdList =
                allSubOrgByPerson.stream().map(p -> (Long)p.get("orgId")).collect(Collectors.toSet());
            // remove does nothing if HAOS did not return the parent org, so the result is the same
            // either way.
            if (!isSelf) {
                orgIdList.remove(orgId);
            }
            return new ActivityEvaluationObjectEntityService()
                .queryExistsByActAndOrg(actIds, orgIdList);
        } else {
            return new ActivityEvaluationObjectEntityService()
                .queryExistsByActAndOrg(actIds, Sets.newHashSet(orgId));
        }

    }

    /**
     * Loads only pcycletype for the given scheme ids. An empty list gives an "in" filter with no
     * values.
     */
    public DynamicObject[] querySchemePeriodCycle(List<Long> schemeIds) {
        QFilter idFilter = new QFilter("id", "in", schemeIds);
        return new SchemeBaseInfoEntityService().query(
            "pcycletype", new QFilter[] {idFilter});
    }

    /**
     * One filter on the scheme field serves all four deletes: scopes, groups, manager assignments
     * and plan assess objects. The scheme records themselves are left in place.
     */
    public void deleteSchemeInfoById(List<Long> schemeIds) {
        QFilter filter = new QFilter("scheme", "in", schemeIds);
        // 删除范围
        new ObjectScopeEntityService().deleteByFilter(new QFilter[] {filter});
        // 删除分组
        new AssessGroupEntityService().deleteByFilter(new QFilter[] {filter});
        // 删除分配
        new AssignManagerEntityService().deleteByFilter(new QFilter[] {filter});
        // 删除评估对象_计划
        new AssessObjectEntityService().deleteByFilter(new QFilter[] {filter});
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filter, String orderb) {
        return new SchemeBaseInfoEntityService().query(selectProperties, filter, orderb);
    }

    public DynamicObject queryOne(String selectProperties, Long fkValue) {
        return new SchemeBaseInfoEntityService().queryOne(selectProperties, fkValue);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new SchemeBaseInfoEntityService().generateEmptyEntryDynamicObject(entryName);
    }

    /**
     * Loads the fields needed to describe each scheme's status and cycle, including the period
     * cycle scheme from the period entry, for every id in the list.
     */
    public DynamicObject[] getSchemeArrBySchemeIdList(List<Long> activitySchemeIdList) {
        return new SchemeBaseInfoEntityService()
            .query("id,name,schstatus,cyclescheme,isperiodassess,periodconfentity.pcyclescheme",
                new QFilter("id", "in", activitySchemeIdList).toArray());
    }
}
