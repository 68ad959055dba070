/*
 * Data access for calibration group membership rows in epa_calibgroupobj, each linking an
 * evaluated person (actevalobj) to a calibration group and its calibration activity object.
 * Lookups take an activity and a list of people, optionally narrowed to one group, and return the
 * group ids per person. Other methods count the members of a group, with or without rows whose
 * activity object status equals RETURNED, or list the rows for a group. A group-id argument of 0
 * means no narrowing by group.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CalibGroupObjEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibgroupobj");

    public static CalibGroupObjEntityService getInstance(){
        return ServiceFactory.getService( CalibGroupObjEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 校准组对象,与分组不相关的都不要,
     * @param calibObjIds 被校准人id
     * @param calibActivityId 与分组相关的校准活动id,
     * @param calibGroupId 校准分组id，为0时不按分组过滤
     */
    public  Map<Long, Set<Long>> getActEvalCaliObjGroupIds(List<Long> calibObjIds, Long calibActivityId, Long calibGroupId) {
        QFilter qFilter = new QFilter("calibgroup.calibactivity", QCP.equals, calibActivityId);
        qFilter.and(new QFilter("actevalobj", QCP.in, calibObjIds));
        qFilter.and(new QFilter("actevalobj", QCP.in, calibObjIds));
        qFilter.and(new QFilter("calibactobj.status", QCP.not_equals, "90"));
        //指定分组时只查该分组
        if (calibGroupId != 0) {
            // calibGroupId is unboxed for the comparison with 0, so it must not be null; any
            // non-zero id restricts rows to that single group.
            qFilter.and(new QFilter("calibgroup", QCP.in, calibGroupId));
        }
        DynamicObject[] caliObjDys = HELPER.query("actevalobj.id,calibgroup.id,calibgroup.name", new QFilter[]{qFilter});
        Map<Long, Set<Long>> returnMap = new HashMap<>(16);
        for (DynamicObject caliObjDy : caliObjDys) {
            if(caliObjDy == null){
                continue;
            }
            long actEvalObjId = caliObjDy.getLong("actevalobj.id");
            long groupId = caliObjDy.getLong("calibgroup.id");
            // Builds each person's set of groups, and because it is a Set, a group that appears
            // twice for a person is kept once. Example: rows (7,g1), (7,g2) and (8,g1) give
            // {7=[g1,g2], 8=[g1]}.
            Set<Long> groupIdSet = returnMap.get(actEvalObjId) == null ? new HashSet<>(16) : returnMap.get(actEvalObjId);
            groupIdSet.add(groupId);
            returnMap.put(actEvalObjId, groupIdSet);
        }
        return returnMap;
    }

    /**
     *获取被校准人所有分组
     * @param calibObjIds 被校准人id
     * @param calibActivityId 校准活动id
     * @param calibGroupId 校准分组id，为0时不按分组过滤
     */
    public  Map<Long, List<Long>> getActObjCaliObjGroups(List<Long> calibObjIds, Long calibActivityId, Long calibGroupId) {
    	Map<Long, List<Long>> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("calibgroup.calibactivity", QCP.equals, calibActivityId);
        qFilter.and(new QFilter("actevalobj", QCP.in, calibObjIds));
        qFilter.and(new QFilter("calibactobj.status", QCP.not_equals, "90"));
        //指定分组时只查该分组
        if (calibGroupId != 0) {
            // The same zero rule applies: a null calibGroupId fails on unboxing, and 0 keeps all
            // groups of the activity.
            qFilter.and(new QFilter("calibgroup", QCP.in, calibGroupId));
        }
        DynamicObject[] caliObjDyns = HELPER.query("actevalobj,calibgroup.id", new QFilter[]{qFilter});
        Map<Long,List<DynamicObject>> mapActgroups = Arrays.stream(caliObjDyns).collect(Collectors.groupingBy(data ->data.getDynamicObject("actevalobj").getLong("id")));
        // Each person key occurs once in the grouped map, so computeIfAbsent always inserts, and
        // unlike the Set variant the list can repeat a group id. Example: rows (7,g1) and (7,g2)
        // give {7=[g1,g2]}.
        mapActgroups.entrySet().forEach(entry -> result.computeIfAbsent(entry.getKey(), key -> {
        	 return entry.getValue().stream().map(e -> (Long) e.getLong("calibgroup.id")).collect(Collectors.toList());
        }));
        return result;
    }

    /**
     * 根据校准组获取校准对象数
     * @param calibGroupId 校准分组id
     */
    public int getObjCountByGroup(Long calibGroupId){
        QFilter qFilter = new QFilter("calibgroup.id", QCP.equals, calibGroupId);
        // Counts every membership row of the group regardless of status, so returned objects are
        // included; getObjCountWithoutQuit excludes them.
        return count("epa_calibgroupobj", new QFilter[]{qFilter});
    }

    /**
     * 获取除已退回的人外的其他人数
     * @param calibGroupId 校准分组id
     */
    public int getObjCountWithoutQuit(Long calibGroupId){
        QFilter qFilter = new QFilter("calibgroup.id", QCP.equals, calibGroupId);
        qFilter.and(new QFilter("calibactobj.status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));
        return count("epa_calibgroupobj", new QFilter[]{qFilter});
    }

    /**
     * 根据groupid获取group组的人数
     * @param groupIdList 校准分组id列表
     */
    public Map<Long,Integer> countGroupObjByGroup(List<Long> groupIdList) {
        // Copies the input into a fresh list, so a null or empty input still gives the IN filter a
        // non-null id list.
        List<Long> queryGroupIds = new ArrayList<>(10);
        if(groupIdList != null && !groupIdList.isEmpty()){
            queryGroupIds.addAll(groupIdList);
        }
        QFilter groupFilter = new QFilter("calibgroup.id", QCP.in, queryGroupIds);
        groupFilter.and(new QFilter("calibactobj.status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));

        DynamicObject[] groupObjs = this.queryOriginalArray("id,calibgroup.id",new QFilter[]{groupFilter});
        Map<Long,Integer> groupObjCountMap = new HashMap<>(16);
        if(groupObjs != null){
            for (DynamicObject groupObj: groupObjs) {
                if(groupObj == null){
                    continue;
                }
                // Tallies rows per group id. Example: rows for g1, g1 and g2 give {g1=2, g2=1}; a
                // requested group with no remaining members is absent rather than mapped to 0.
                long groupId = groupObj.getLong("calibgroup.id");
                Integer count = groupObjCountMap.get(groupId) == null ? 0 : groupObjCountMap.get(groupId);
                count ++;
                groupObjCountMap.put(groupId,count);
            }
        }
        return groupObjCountMap;
    }

	public DynamicObject[] queryByGroupids(Long[] groupids) {
		// Unlike the group service's method of the same name, this filters on the membership row's
		// calibgroup.id and so returns one row per member of the given groups.
		DynamicObject[] objs = HELPER.query("id,ruproc", new QFilter[]{new QFilter("calibgroup.id", QCP.in, groupids)});
		return objs;

	}

	/**
	 * 根据分组和校准对象查询关联的被校准人
	 * @param calibGroupId 校准分组id
	 * @param pkValues 被校准人id
	 */
	public DynamicObject[] queryByGroupAndactObJ(String calibGroupId, List<Object> pkValues) {
		// calibGroupId arrives as text and is parsed with Long.parseLong, which throws
		// NumberFormatException for null or non-numeric input.
		QFilter groupFilter = new QFilter("calibgroup", QCP.equals, Long.parseLong(calibGroupId));
		QFilter objFilter = new QFilter("actevalobj", QCP.in, pkValues);
		DynamicObject[] objs = query("calibactobj.status, actevalobj", new QFilter[] {groupFilter, objFilter});
		return objs;
	}

	public DynamicObject[] getCalibActByGroupId(Long calibObjId) {
		// The parameter is matched against calibgroup, so it must be a group id whatever its name;
		// all rows of that group are returned with no status filter.
		QFilter groupFilter = new QFilter("calibgroup", QCP.equals, calibObjId);
		DynamicObject[] objs = query("actevalobj, calibactivity, calibactobj,calibgroup", new QFilter[] { groupFilter });
		return objs;
	}
}
