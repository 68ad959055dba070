/*
 * Manages assessment-object records for a scheme. Most methods are thin wrappers that pass
 * queries, saves, counts and deletes to a new AssessObjectEntityService created for each call.
 * Perffile reads go to PerffileDomainService, and org subtrees come from the HAOS batch admin-org
 * query. The two join paths both load the scheme's cycle info and index the scheme's existing
 * objects by perffile id. They then split the incoming entries into existing objects, which are
 * reused and have an empty startcycle back-filled, and new objects, which are built from
 * generateEmpty and filled in. Apart from the select-field constant, no state is kept between
 * calls.
 */
package kd.opmc.epa.business.domain.scheme.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessGroupEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.pbs.business.external.haos.IHAOSBatchAdminOrgInfoQueryService;
import kd.opmc.pbs.business.external.haos.impl.HAOSBatchAdminOrgInfoQueryServiceImpl;
import kd.opmc.pmd.business.domain.perffile.entityservice.PerffileEntityService;
import kd.opmc.pmd.business.domain.perffile.service.PerffileDomainService;

/* 考核对象 domain 服务
 */
public class AssessObjectDomainService {


    /**
     * Field list shared by the scheme and group queries below, so both return the same shape of
     * record, including the perfile sub-fields, cycle range, audit fields and data-source columns.
     */
    private static final String ACTIVITY_SELECT_FIELDS =
            "id,perfile,perfile.empposrel,perfile.sourcevid,assgroup,startcycle,endcycle,creator,createtime,modifier," +
            "modifytime,scheme,lastjoindate,datasource,datasourcetype,person,empposorgrel,employee";


    /**
     * Callers get the instance from ServiceFactory instead of calling new, so they use whatever
     * instance that factory supplies.
     */
    public static AssessObjectDomainService getInstance() {
        return ServiceFactory.getService(AssessObjectDomainService.class);
    }

    /**
     * 批量保存考核对象
     */
    public void save(DynamicObject[] dataEntities) {
        // Delegates straight to the entity service; nothing is validated or defaulted here, so
        // callers must fill every required field first.
        new AssessObjectEntityService().save(dataEntities);
    }
    /**
     * 根据ID获取绩效档案
     */
    public DynamicObject[] getPerffileListByIds(List<Long> ids) {
       // Reads only the person, assignment, employee and affiliated-org columns, so records
       // returned from here have no other perffile fields loaded.
       String  selectFields = "id,person,empposorgrel,employee, affiliateadminorg";
       return new PerffileDomainService().getPerffileListByIds(selectFields, ids);
    }
    /*
     * 创建一个空的考核对象
     */
    public DynamicObject generateEmpty() {
        // The join paths call this once per new entry, so each new object starts from the entity's
        // defaults before its fields are set.
        return new AssessObjectEntityService().generateEmptyDynamicObject();
    }
    /**
     * 批量更新考核对象信息
     */
    public void update(DynamicObject[] dataEntities) {
        // Unlike save, this goes through updateDatas, so it is meant for records that already
        // exist.
        new AssessObjectEntityService().updateDatas(dataEntities);

    }
    /**
     * 根据ID批量获取动态对象
     */
    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        // Loads by primary key from the epa_assessobject entity, using the entity name given here
        // explicitly.
        return new AssessObjectEntityService().loadDynamicObjectArray("epa_assessobject", ids);
    }

    /**
     * 根据考核方案获取方案下头指定字段的考核对象
     * @param schemeId  方案id
     * @return DynamicObject[] 返回结果集DO
     */
    public DynamicObject[] queryListBySchemeId(Long schemeId) {
        // Returns every object of the scheme with the full ACTIVITY_SELECT_FIELDS set.
        return new AssessObjectEntityService().queryListBySchemeId(ACTIVITY_SELECT_FIELDS, schemeId);
    }

    /**
     * 根据考核组ID集合获取指定字段的考核对象
     * @param assessGroupIdList  考核组id
     * @return DynamicObject[] 返回结果集DO
     */
    public DynamicObject[] queryListByAssessGroupIdList(List<Long> assessGroupIdList) {
        // Same field set as the scheme query, but filtered by a list of group ids, so results from
        // both queries can be handled by the same code.
        return new AssessObjectEntityService().queryListByAssessGroupIdList(ACTIVITY_SELECT_FIELDS, assessGroupIdList);
    }

    /**
     * 获取  行政组织及其所有的子组织ID
     * @param orgIdList  组织的ID的集合
     * @param dateTime 查询的日期
     * @return List<Map<String,Object>> 组织信息
     */
    public List<Map<String,Object>> batchGetAllSubOrg(List<Long> orgIdList, Date dateTime){
        // A new HAOS implementation is built on each call, and the date is passed through, so the
        // subtree is resolved as of that date.
        IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService =
                new HAOSBatchAdminOrgInfoQueryServiceImpl();
        return adminOrgInfoQueryService.batchGetAllSubOrg(orgIdList, dateTime);
    }

    /**
     * Only id, perfile and startcycle are read. That is all the join paths need to match existing
     * objects and decide whether startcycle must be back-filled.
     */
    public DynamicObject[] queryPerffileBySchemeId(Long schemeId) {
        return new AssessObjectEntityService().queryListBySchemeId("id,perfile,startcycle", schemeId);
    }

    /**
     * 从考核对象集合中保存新的考核对象
     * @param schemeId 考核方案Id
     * @param assessObjectColl 从各种渠道选择的考核对象集合
     */
    public DynamicObject[] saveAssessObject(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        // An empty updateFlag means new objects get both startcycle and endcycle filled in.
        return saveAssessObjectDetail(schemeId, assessObjectColl, activity, "");
    }

    /**
     * Flag "1" makes saveAssessObjectDetail leave startcycle and endcycle unset on new objects.
     * Existing objects with an empty startcycle are still back-filled.
     */
    public DynamicObject[] saveAssessObjectWithInput(Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity) {
        return saveAssessObjectDetail(schemeId, assessObjectColl, activity, "1");
    }

    /**
     * Returns null if the scheme cannot be found. Otherwise it returns the existing matched
     * objects, reloaded in full, followed by the newly saved ones. With activity null the cycle
     * comes from the scheme's start and end year tags and datasource is "10". With an activity,
     * the cycle is derived from the activity and datasource is "20".
     */
    private DynamicObject[] saveAssessObjectDetail(
            Long schemeId, DynamicObjectCollection assessObjectColl, DynamicObject activity, String updateFlag) {
        //查询考核方案
        DynamicObject scheme = new SchemeBaseInfoDomainService().queryCycleInfoById(schemeId);
        // A missing scheme returns null, not an empty array, so callers must check for null.
        if (HRObjectUtils.isEmpty(scheme)) {
            return null;
        }
        //查询方案下考核对象
        DynamicObject[] savedAssessObject = queryPerffileBySchemeId(schemeId);
        // Keys existing objects by their perfile id. Collectors.toMap throws IllegalStateException
        // if two objects in the scheme share a perffile.
        Map<Long, DynamicObject> assessObjectIdDynObjMap =
                Arrays.stream(savedAssessObject).collect(
                        Collectors.toMap(pf -> pf.getLong("perfile_id"), pf -> pf));
        //新增的考核对象集合
        List<DynamicObject> tempList = new ArrayList<>(10);
        //需要修改的考核对象集合
        List<DynamicObject> updatateCycleList = new ArrayList<>(10);
        //已存在的考核对象id集合
        List<Long> savedAssessObjectIdList = new ArrayList<>(10);
        //考核对象开始考核期间
        String startCycle = activity == null ?
                HRDateTimeUtils.format(scheme.getDate("startyear"), "yyyy")
                        + scheme.getDynamicObject("starttimetag").getString("name") : getStartYearByActivity(scheme, activity);
        // startCycle is computed once before the loop and reused for every entry. With no activity
        // it is the scheme's four-digit start year plus the name of starttimetag, so that tag must
        // be set. Otherwise it comes from getStartYearByActivity.
        for (DynamicObject assessDynObj : assessObjectColl) {
            // Incoming entries carry the perffile id in perffile_id, which is matched against the
            // saved objects' perfile id. An entry with no match is treated as new.
            DynamicObject savedAssessObjectDynObj = assessObjectIdDynObjMap.get(assessDynObj.getLong("perffile_id"));
            //已存在该考核对象时
            if(savedAssessObjectDynObj != null){
                // The id of an existing object is collected so the full record can be reloaded
                // later for the return value, even when nothing about it changes.
                savedAssessObjectIdList.add(savedAssessObjectDynObj.getLong("id"));
                // Only an empty startcycle is back-filled. A stored value is never overwritten,
                // even if the scheme or activity now gives a different cycle.
                if(HRStringUtils.isEmpty(savedAssessObjectDynObj.getString("startcycle"))){
                    savedAssessObjectDynObj.set("startcycle", startCycle);
                    updatateCycleList.add(savedAssessObjectDynObj);
                }
                // Existing objects skip all the new-object field filling below.
                continue;
            }
            //新增考核对象时
            DynamicObject tmpAssessObject = generateEmpty();
            //方案id
            tmpAssessObject.set("scheme", schemeId);
            //绩效档案
            tmpAssessObject.set("perfile", assessDynObj.get("perffile"));
            //考核组
            tmpAssessObject.set("assgroup", assessDynObj.get("group"));
            // Only the input path passes "1". For all other callers, new objects get start and end
            // cycles.
            if(!HRStringUtils.equals(updateFlag, "1")){
                //开始考核期间
                tmpAssessObject.set("startcycle", startCycle);
                //结束考核期间
                String endCycle = "";
                // With no endyear on the scheme, endcycle stays an empty string and
                // getEndYearByActivity is never called, which matters because formatEndPeriodYear
                // formats endyear.
                if (scheme.getDate("endyear") != null) {
                    endCycle = activity == null ?
                            HRDateTimeUtils.format(scheme.getDate("endyear"), "yyyy") +
                                    scheme.getDynamicObject("endtimetag").getString("name") : getEndYearByActivity(scheme, activity);
                }
                // endcycle is always set on this branch, to an empty string when the scheme has no
                // end year.
                tmpAssessObject.set("endcycle", endCycle);
            }
            // Only new objects are stamped with the current time. Existing objects keep their
            // lastjoindate.
            tmpAssessObject.set("lastjoindate", new Date());
            //人员
            tmpAssessObject.set("person", assessDynObj.get("person"));
            //人员任职经历
            tmpAssessObject.set("empposorgrel", assessDynObj.get("empposorgrel"));
            //员工主表
            tmpAssessObject.set("employee", assessDynObj.get("employee"));
            //数据来源
            String source = activity == null ? "10" : "20";
            // The source code depends only on whether an activity was passed in, not on the
            // updateFlag.
            tmpAssessObject.set("datasource", source);
            //数据来源类型
            tmpAssessObject.set("datasourcetype", "10");
            // Only new objects are gathered here for the save below. Back-filled existing objects
            // go into the separate update list.
            tempList.add(tmpAssessObject);
        }
        // The return order is fixed: existing objects come first, then the newly saved ones.
        List<DynamicObject> returnDataList = new ArrayList<>(10);
        //已经存在的考核对象需要加入返回数据集合
        if(!savedAssessObjectIdList.isEmpty()){
            // Existing objects are reloaded by id instead of reusing the three-field query rows,
            // so the caller gets complete records. The reload happens before the back-fill save,
            // so it shows the startcycle as it was before that save.
            DynamicObject[] savedAssessObjectArr =
                    new AssessObjectEntityService().loadDynamicObjectArray(savedAssessObjectIdList.toArray());
            returnDataList.addAll(Arrays.asList(savedAssessObjectArr));
        }
        // An empty array is passed here when every entry already existed.
        DynamicObject[] saveData = tempList.toArray(new DynamicObject[0]);
        // New objects are saved first, and the saved array is what is returned for them.
        DynamicObject[] save = (DynamicObject[]) new AssessObjectEntityService().save(saveData);
        // Back-filled existing objects are saved in a separate call after the new ones.
        new AssessObjectEntityService().save(updatateCycleList.toArray(new DynamicObject[0]));
        // The saved new objects are appended after the existing ones.
        returnDataList.addAll(Arrays.asList(save));
        // The result can be empty but is never null once the scheme has been found.
        return returnDataList.toArray(new DynamicObject[0]);
    }



    /**
     * 从绩效档案加入新的考核对象
     * @param perFileIds 绩效档案
     * @param schemeId 考核方案Id
     */
    public DynamicObject[] saveJoinSchemeAssessObject(List<Long> perFileIds, Long schemeId) {
        //查询考核方案
        DynamicObject scheme = new SchemeBaseInfoDomainService().queryCycleInfoById(schemeId);
        // As in saveAssessObjectDetail, a missing scheme gives null instead of an empty array.
        if (HRObjectUtils.isEmpty(scheme)) {
            return null;
        }
        //查询方案默认考核组
        DynamicObject defaultAssessGroup = new AssessGroupEntityService().queryDefaultGroup(schemeId);
        //查询方案下考核对象
        DynamicObject[] savedAssessObject = queryPerffileBySchemeId(schemeId);
        // The existing objects are keyed through the perfile.id path here, and toMap throws if two
        // of them share a perffile. The scheme's default group, loaded just above, is given to
        // every new object on this path.
        Map<Long, DynamicObject> assessObjectIdDynObjMap =
                Arrays.stream(savedAssessObject).collect(Collectors.toMap(pf -> pf.getLong("perfile.id"), pf -> pf));
        //新增的考核对象集合
        List<DynamicObject> tempList = new ArrayList<>(10);
        //需要修改的考核对象集合
        List<DynamicObject> updatateCycleList = new ArrayList<>(10);
        //已存在的考核对象id集合
        List<Long> savedAssessObjectIdList = new ArrayList<>(10);
        //考核对象开始考核期间
        String startCycle = HRDateTimeUtils.format(scheme.getDate("startyear"), "yyyy")
                + scheme.getDynamicObject("starttimetag").getString("name");
        //查询考核对象绩效档案信息
        String  selectors = "person,empposrel,empentryentity.empposorgrel,employee,affiliateadminorg," +
                "startdate,enddate,pmdorg";
        // Perffiles are loaded by the given ids, and each record's id is the perffile id matched
        // against the map. Ids that match no perffile are dropped without notice.
        DynamicObject[] assessObjectJoinInCol =
                new PerffileDomainService().getPerffileListByIds(selectors, perFileIds);
        // The array is copied into a DynamicObjectCollection so the loop matches the shape used by
        // saveAssessObjectDetail.
        DynamicObjectCollection assessObjectColl = new DynamicObjectCollection();
        assessObjectColl.addAll(Arrays.asList(assessObjectJoinInCol));
        // Start and end cycles always come from the scheme here, because this path takes no
        // activity and no update flag.
        for (DynamicObject assessDynObj : assessObjectColl) {
            // The match uses the perffile's own id, so an id already joined to the scheme only
            // gets its startcycle back-filled.
            DynamicObject savedAssessObjectDynObj = assessObjectIdDynObjMap.get(assessDynObj.getLong("id"));
            //已存在该考核对象时
            if(savedAssessObjectDynObj != null){
                // As in the other join path, the id is kept so the full existing record can be
                // reloaded and returned.
                savedAssessObjectIdList.add(savedAssessObjectDynObj.getLong("id"));
                // Only an empty startcycle is filled in, using the scheme-derived start cycle.
                if(HRStringUtils.isEmpty(savedAssessObjectDynObj.getString("startcycle"))){
                    savedAssessObjectDynObj.set("startcycle", startCycle);
                    updatateCycleList.add(savedAssessObjectDynObj);
                }
                // Existing objects skip creation and are not given the default group.
                continue;
            }
            //新增考核对象时
            DynamicObject tmpAssessObject = generateEmpty();
            //方案id
            tmpAssessObject.set("scheme", schemeId);
            //绩效档案
            tmpAssessObject.set("perfile", assessDynObj.getLong("id"));
            //考核组
            tmpAssessObject.set("assgroup", defaultAssessGroup);
            //开始考核期间
            tmpAssessObject.set("startcycle", startCycle);
            //结束考核期间
            String endCycle = "";
            // Without an endyear, endcycle is an empty string. With one, endtimetag must be set,
            // because its name is appended to the year.
            if (scheme.getDate("endyear") != null) {
                endCycle = HRDateTimeUtils.format(scheme.getDate("endyear"), "yyyy") +
                        scheme.getDynamicObject("endtimetag").getString("name");
            }
            // endcycle is set on every new object, even when it is an empty string.
            tmpAssessObject.set("endcycle", endCycle);
            // Only new objects are stamped with the join time.
            tmpAssessObject.set("lastjoindate", new Date());
            //人员
            tmpAssessObject.set("person", assessDynObj.get("person"));
            //员工主表
            tmpAssessObject.set("employee", assessDynObj.get("employee"));
            //数据来源
            tmpAssessObject.set("datasource", "10");
            //数据来源类型
            tmpAssessObject.set("datasourcetype", "10");
            //人员任职经历
            DynamicObjectCollection empEntryEntity = assessDynObj.getDynamicObjectCollection("empentryentity");
            // Only the first row of empentryentity is used. If the perffile has no rows,
            // empposorgrel stays at its generateEmpty default.
            if(CollectionUtils.isNotEmpty(empEntryEntity)){
                tmpAssessObject.set("empposorgrel",
                        empEntryEntity.get(0).getDynamicObject("empposorgrel"));
            }
            // Every entry that reaches this point is a new object, and all of them are saved
            // together below.
            tempList.add(tmpAssessObject);
        }
        // Existing objects come first in the result, then the newly saved ones, as in
        // saveAssessObjectDetail.
        List<DynamicObject> returnDataList = new ArrayList<>(10);
        //已经存在的考核对象需要加入返回数据集合
        if(!savedAssessObjectIdList.isEmpty()){
            // Existing objects are reloaded in full before the back-fill save runs.
            DynamicObject[] savedAssessObjectArr =
                    new AssessObjectEntityService().loadDynamicObjectArray(savedAssessObjectIdList.toArray());
            returnDataList.addAll(Arrays.asList(savedAssessObjectArr));
        }
        // When every perffile already belongs to the scheme, an empty array is passed here.
        DynamicObject[] saveData = tempList.toArray(new DynamicObject[0]);
        // Only the new objects are saved here, and the saved array is returned for them.
        DynamicObject[] save = (DynamicObject[]) new AssessObjectEntityService().save(saveData);
        // Back-filled existing objects are saved separately, after the new ones.
        new AssessObjectEntityService().save(updatateCycleList.toArray(new DynamicObject[0]));
        // The saved new objects are appended after the existing records.
        returnDataList.addAll(Arrays.asList(save));
        // Returns an array, never null, once the scheme exists.
        return returnDataList.toArray(new DynamicObject[0]);
    }


    /**
     * Builds the end cycle from the scheme's endyear and a period code. The code depends on the
     * prefix of the activity's execute-scheme time tag name and on the scheme's cycle type. The
     * cycle type is read from the first periodconfentity row when isperiodassess is set, otherwise
     * from cycletype, so that entry must be present. For example, a tag starting with "Q" and the
     * second checked id gives the endyear followed by "H2". An unmatched id under "Q" gives "Q4".
     */
    private String getEndYearByActivity(DynamicObject schemeDynObj, DynamicObject activityDynObj) {
        //任务子方案
        String executeSchemeTimeTagName = activityDynObj.getString("executescheme.timetag.name");
        // When isperiodassess is true, periodconfentity must hold at least one row, or get(0)
        // fails.
        DynamicObject cycleTypeDynObj;
        if(schemeDynObj.getBoolean("isperiodassess")){
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = periodConfEntry.get(0).getDynamicObject("pcycletype");
        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");
        }

        // The tag name must not be null. Anything not starting with M, Q or H falls through to the
        // yearly "Y" code.
        if(executeSchemeTimeTagName.startsWith("M")){
            // Under "M", an id that matches none of the three checked ids returns the last-month
            // code "M12".
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if(1363179570613844992L == cycleTypeId){ // 年度
                return formatEndPeriodYear(schemeDynObj, "Y");
            } else if(1363179723043240960L == cycleTypeId ){ // 半年
                return formatEndPeriodYear(schemeDynObj, "H2");
            } else if(1363180109330260992L == cycleTypeId) {// 季度
                return formatEndPeriodYear(schemeDynObj, "Q4");
            } else { // 月度
                return formatEndPeriodYear(schemeDynObj, "M12");
            }
        } else if (executeSchemeTimeTagName.startsWith("Q")) { // 执行子方案为季度
            // Under "Q", only the first two ids are told apart. Every other id returns "Q4".
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if(1363179570613844992L == cycleTypeId){
                return formatEndPeriodYear(schemeDynObj, "Y");
            } else if(1363179723043240960L == cycleTypeId ){ // 半年
                return formatEndPeriodYear(schemeDynObj, "H2");
            }  else { // 季度
                return formatEndPeriodYear(schemeDynObj, "Q4");
            }
        } else if(executeSchemeTimeTagName.startsWith("H")) { // 执行子方案为半年
            // Under "H", only the second id keeps the half-year end code "H2". Every other id is
            // given "Y".
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if(cycleTypeId == 1363179723043240960L){
                return formatEndPeriodYear(schemeDynObj, "H2");
            } else {
                return formatEndPeriodYear(schemeDynObj, "Y");
            }
        } else {
            // A tag with any other prefix always ends with the yearly code.
            return formatEndPeriodYear(schemeDynObj, "Y");
        }
    }

    /**
     * Builds the start cycle from the activity's year, not the scheme's, using the same cycle-type
     * lookup as getEndYearByActivity. The period code for the start of the cycle is found from the
     * number in the tag. For example, tag "M8" parses to 8. Under the second id, 8 > 6 gives "H2".
     * Under the third id, 8 falls in the 7–9 range and gives "Q3".
     */
    private String getStartYearByActivity(DynamicObject schemeDynObj, DynamicObject activityDynObj) {
        //任务子方案
        String executeSchemeTimeTagName = activityDynObj.getString("executescheme.timetag.name");
        // The cycle type comes from the first period-config row for period schemes, and from
        // cycletype otherwise.
        DynamicObject cycleTypeDynObj;
        if(schemeDynObj.getBoolean("isperiodassess")){
            DynamicObjectCollection periodConfEntry = schemeDynObj.getDynamicObjectCollection("periodconfentity");
            cycleTypeDynObj = periodConfEntry.get(0).getDynamicObject("pcycletype");
        } else {
            cycleTypeDynObj = schemeDynObj.getDynamicObject("cycletype");
        }

        // For "M" tags, the text after the prefix must be an integer, or parseInt throws
        // NumberFormatException.
        if(executeSchemeTimeTagName.startsWith("M")){// 执行子方案为月度
            // For example, "M12".substring(1) is "12", so month is 12.
            int month = Integer.parseInt(executeSchemeTimeTagName.substring(1, executeSchemeTimeTagName.length()));
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if(1363179570613844992L == cycleTypeId){ // 年度
                // Under the first id the month is ignored and the whole year is used.
                return formatStartPeriodYear(activityDynObj, "Y");
            } else if(1363179723043240960L == cycleTypeId ){ // 半年
                // Months 7 to 12 map to the second half. Anything lower, including 0 or negative
                // values, maps to "H1".
                if(month > 6){
                    return formatStartPeriodYear(activityDynObj, "H2");
                } else {
                    return formatStartPeriodYear(activityDynObj, "H1");
                }

            } else if(1363180109330260992L == cycleTypeId) {// 季度
                // The quarter is chosen by the thresholds 3, 6 and 9. Month 12, or any value above
                // 9, gives "Q4".
                if(month <= 3){
                    return formatStartPeriodYear(activityDynObj, "Q1");
                } else if (month <= 6) {
                    return formatStartPeriodYear(activityDynObj, "Q2");
                } else if (month <= 9) {
                    return formatStartPeriodYear(activityDynObj, "Q3");
                } else {
                    return formatStartPeriodYear(activityDynObj, "Q4");
                }

            } else { // 月度
                // For any other cycle type, the tag itself is used, so "M8" becomes the activity
                // year followed by "M8".
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            }
        } else if (executeSchemeTimeTagName.startsWith("Q")) { // 执行子方案为季度
            // For "Q" tags the suffix must also be an integer. For example, "Q3" gives 3.
            int quarter =
                    Integer.parseInt(executeSchemeTimeTagName.substring(1, executeSchemeTimeTagName.length()));
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            if(1363179570613844992L == cycleTypeId){ // 年度
                return formatStartPeriodYear(activityDynObj, "Y");
            } else if(1363179723043240960L == cycleTypeId ){ // 半年
                // Quarters 3 and above map to "H2", and 1 or 2 map to "H1".
                if(quarter > 2){
                    return formatStartPeriodYear(activityDynObj, "H2");
                } else {
                    return formatStartPeriodYear(activityDynObj, "H1");
                }
            }  else { // 季度
                // For other ids the tag is used unchanged, for example the activity year followed
                // by "Q3".
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);
            }
        } else if(executeSchemeTimeTagName.startsWith("H")) { // 执行子方案为半年
            long cycleTypeId = cycleTypeDynObj.getLong("id");
            // Only the second id keeps the tag, for example "H1". Every other cycle type becomes
            // yearly.
            if(cycleTypeId == 1363179723043240960L){
                return formatStartPeriodYear(activityDynObj, executeSchemeTimeTagName);

            } else {
                return formatStartPeriodYear(activityDynObj, "Y");

            }
        } else { // 其他

            // A tag with any other prefix gives the activity year followed by "Y".
            return formatStartPeriodYear(activityDynObj, "Y");
        }
    }

    /**
     * Result is the four-digit endyear followed by the code. Callers reach it only after checking
     * that endyear is not null.
     */
    private String formatEndPeriodYear(DynamicObject schemeDynObj, String period) {
        return HRDateTimeUtils.format(schemeDynObj.getDate("endyear"), "yyyy") + period;
    }

    /**
     * Result is the four-digit activity year followed by the code, so the activity must have a
     * year value.
     */
    private String formatStartPeriodYear(DynamicObject activityDynObj, String period) {
        return HRDateTimeUtils.format(activityDynObj.getDate("year"), "yyyy") + period;
    }

    /**
     * Delegates to the entity service's own id query, which chooses the fields.
     */
    public DynamicObject[] queryListByIds(List<Long> ids) {
        return new AssessObjectEntityService().queryListByIds(ids);
    }

    /**
     * Deletes the scheme's objects whose org is in the given set. An entry mapped to true stands
     * for that org's subtree. Those keys go to batchGetAllSubOrg as of the current time, and only
     * the orgId values it returns are added to the delete list. Keys mapped to false are used as
     * they are. Each orgId must be a Long, or the cast throws ClassCastException.
     */
    public void deleteAssObjByOrgNSchemeId(long schemeId, Map<Long, Boolean> delOrg){
        // The map's Boolean values are unboxed, so a null value throws NullPointerException.
        List<Long> delOrgIds = new ArrayList<>(delOrg.size());
        List<Long> containLowerOrgIds = new ArrayList<>(delOrg.size());
        for(Map.Entry<Long, Boolean> org : delOrg.entrySet()){
            if(org.getValue()){
                containLowerOrgIds.add(org.getKey());
            } else {
                delOrgIds.add(org.getKey());
            }
        }
        IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService =
                new HAOSBatchAdminOrgInfoQueryServiceImpl();
        // The subtree is resolved as of now, not as of the scheme's period.
        List<Map<String, Object>> resultList = adminOrgInfoQueryService
                .batchGetAllSubOrg(containLowerOrgIds, new Date());
        delOrgIds.addAll(resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toList()));
        DynamicObject[] assObj = new AssessObjectEntityService().queryListBySchemeIdNOrg(schemeId, delOrgIds);
        // Deletion is by the primary keys of the matched objects.
        new AssessObjectEntityService().delete(Arrays.stream(assObj).map(DataEntityBase::getPkValue).toArray());
    }

    /**
     * Delegates unchanged to queryAllObjByIds in the entity service.
     */
    public DynamicObject[] queryAllObjByIds(List<Long> ids) {
        return new AssessObjectEntityService().queryAllObjByIds(ids);
    }

    /**
     * 根据组织和考核方案ID，删除方案下不属于指定组织（及其下级组织）的考核对象
     * @param schemeId  方案id
     * @param orgMap    组织id到是否包含下级组织的映射
     */
    public void deleteOrgLowerAssObjByOrgNSchemeId(Long schemeId, Map<Long, Boolean> orgMap) {
        // The keys are split the same way as in deleteAssObjByOrgNSchemeId. Here, though, the
        // combined list holds the orgs to keep, and queryListNotContainOrg finds the objects
        // outside it to delete.
        List<Long> notContainLowerOrgIds = new ArrayList<>(orgMap.size());
        List<Long> containLowerOrgIds = new ArrayList<>(orgMap.size());
        for(Map.Entry<Long, Boolean> org : orgMap.entrySet()){
            if(org.getValue()){
                containLowerOrgIds.add(org.getKey());
            } else {
                notContainLowerOrgIds.add(org.getKey());
            }
        }
        IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQueryService =
                new HAOSBatchAdminOrgInfoQueryServiceImpl();
        // Orgs marked true are passed through batchGetAllSubOrg as of now, and only the orgId
        // values returned are kept.
        List<Map<String, Object>> resultList = adminOrgInfoQueryService
                .batchGetAllSubOrg(containLowerOrgIds, new Date());
        notContainLowerOrgIds.addAll(resultList.stream().map(map -> (Long) map.get("orgId")).collect(Collectors.toList()));
        // Everything in the scheme that is not under the kept orgs is selected and then deleted by
        // primary key.
        DynamicObject[] assObj = new AssessObjectEntityService()
                .queryListNotContainOrg(schemeId, notContainLowerOrgIds);
        new AssessObjectEntityService()
                .delete(Arrays.stream(assObj).map(DataEntityBase::getPkValue).toArray());
    }


    /**
     * Counts records in pmd_perffile, not in assessment objects, so the filters must be built for
     * perffile fields.
     */
    public int countNoJoinObj(List<QFilter> dataFilters) {
        return new PerffileEntityService().count("pmd_perffile", dataFilters.toArray(new QFilter[0]));
    }

    /**
     * Counts records in epa_assessobject. Same pattern as countNoJoinObj, but against the other
     * entity.
     */
    public int countJoinObj(List<QFilter> dataFilters) {
        return new AssessObjectEntityService().count("epa_assessobject", dataFilters.toArray(new QFilter[0]));
    }


    /**
     * Deletes only the objects that belong to both the given scheme and one of the given perffile
     * ids.
     */
    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perfFileIdList) {
        QFilter qFilter = new QFilter("perfile", "in", perfFileIdList);
        qFilter.and("scheme", "=", schemeId);
        new AssessObjectEntityService().deleteByFilter(qFilter.toArray());
    }

    public DynamicObject[] queryByFilters(QFilter[] qFilters) {
        // Reads perffile status and date fields through the perfile path along with the object's
        // own cycle, group and person fields.
        String selectProperties = "perfile,perfile.bsed,perfile.bsled,perfile.archivesstatus,perfile" +
                ".affiliateadminorg,perfile.startdate,perfile.enddate,pmdorg,person,resperson,assgroup,employee," +
                "startcycle,endcycle";
        return new AssessObjectEntityService().query(selectProperties, qFilters);
    }
}
