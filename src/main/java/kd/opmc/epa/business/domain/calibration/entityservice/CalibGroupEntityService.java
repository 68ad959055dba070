/*
 * Data access for calibration groups in the epa_calibgroup entity, obtained through
 * ServiceFactory. Groups are found by owning calibration activity or by id, returned as arrays or
 * as a map keyed by group id, checked for existence by activity and status, and deleted by id
 * list. Null id lists are handled per method: one returns early, one swaps in an empty list, and
 * one skips the delete.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CalibGroupEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibgroup");

    public static CalibGroupEntityService getInstance(){
        return ServiceFactory.getService( CalibGroupEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据校准活动id 查询校准分组
     * @param calibActivityId 校准活动id
     */
    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId) {
        QFilter qFilter = new QFilter("calibactivity", QCP.equals, calibActivityId);
        return HELPER.queryOriginalArray("id,calibactivity.id,name", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByGroupids(Long[] groupids) {
        DynamicObject[] objs = HELPER.query("id,ruproc", new QFilter[]{new QFilter("id", QCP.in, groupids)});
        return objs;

    }

    public boolean isExistGroup(Object pkValue,List<String> dataStatus) {
        QFilter qFilter = new QFilter("calibactivity", QCP.equals, pkValue);
        QFilter statusFilter = new QFilter("datastatus", QCP.in, dataStatus);
        // Both filters are passed together, so a group counts only if it belongs to the activity
        // and its datastatus is in the given list.
        return HELPER.isExists(new QFilter[] {qFilter,statusFilter});
    }

    /**
     * 根据id获取校准分组
     * @param groupIds 校准分组id列表
     */
    public Map<Long,DynamicObject> queryCalibGroupMapById(List<Long> groupIds){
        Map<Long,DynamicObject> calibGroupDyMap = new HashMap<>(16);
        // Null or empty input returns the empty map without querying, so callers always get a
        // non-null map.
        if(groupIds == null || groupIds.isEmpty()){
            return calibGroupDyMap;
        }
        QFilter filter = new QFilter("id",QCP.in,groupIds);
        DynamicObject[] dynamicObjects = this.queryOriginalArray("id,number,name,datastatus,calibactivity",new QFilter[]{filter});
        if(dynamicObjects != null){
            for (DynamicObject group: dynamicObjects) {
                if(group == null){
                    continue;
                }
                // Keys are group ids; a requested id with no matching group is simply absent, so a
                // lookup on the map may return null.
                calibGroupDyMap.put(group.getLong("id"),group);
            }
        }
        return calibGroupDyMap;
    }

    /**
     * 根据id获取校准分组信息
     * @param groupIds 校准分组id列表
     */
    public DynamicObject[] queryCalibGroupById(List<Long> groupIds){
        if (groupIds == null){
            // A null list becomes an empty list, so the IN filter is built with no ids instead of
            // with null.
            groupIds = new ArrayList<>();
        }
        QFilter filter = new QFilter("id",QCP.in,groupIds);
        return this.queryOriginalArray("id,number,name,datastatus,workflow," +
                " calibway, perflevel, scoresystem",new QFilter[]{filter});
    }

    public void deleteGroupByIds(List<Long> groupIds) {
        if(groupIds != null){
            QFilter filter = new QFilter("id",QCP.in,groupIds);
            this.deleteByFilter(new QFilter[]{filter});
        }
    }


}
