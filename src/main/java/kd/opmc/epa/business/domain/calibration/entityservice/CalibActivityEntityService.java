/*
 * Data access for calibration activities in the epa_calibactivity entity, obtained through
 * ServiceFactory. It loads one activity by id with its configuration fields, and loads several by
 * id with only their status and modify fields. It also stamps the current user and time as last
 * modifier on a list of activities and saves them in one call.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CalibActivityEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibactivity");

    public static CalibActivityEntityService getInstance(){
        return ServiceFactory.getService( CalibActivityEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据校准活动id查询校准活动dy
     * @param pkValue 校准活动id
     */
    public DynamicObject queryCalibActivityByPkValue(Object pkValue) {
        QFilter qFilter = new QFilter("id", QCP.equals, pkValue);
        // queryOne with an id equality filter yields a single DynamicObject carrying only the
        // listed fields; properties outside this selection are not loaded by this call.
        return HELPER.queryOne("id,number,org.number,calibitem,calibway,perflevel,scoresystem,nordisrule,datastatus,scaletype,org,adminorg,calibway,year", new QFilter[]{qFilter});
    }

    public DynamicObject[] queryCalibActivityByPkValues(List<Object> pkValues) {
        QFilter qFilter = new QFilter("id", QCP.in, pkValues);
        return HELPER.query("datastatus, modifier, modifytime", new QFilter[]{qFilter});
    }

    /**
     * 更新校准活动修改信息
     * @param calibActivityIdList 校准活动id列表
     */
    public void updateCalibActModifyInfo(List<Long> calibActivityIdList){
        // A null list is a no-op, so no query or save is made.
        if(calibActivityIdList == null){
            return;
        }
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter filter = new QFilter("id",QCP.in,calibActivityIdList);
        DynamicObject[] calibActivitys = this.query("id,modifier,modifytime",new QFilter[]{filter});
        if(calibActivitys != null && calibActivitys.length > 0){
            for (DynamicObject calibActivity: calibActivitys) {
                if(calibActivity == null){
                    continue;
                }
                calibActivity.set("modifier",currentUserId);
                // A new Date is built for each row, so rows saved together may carry timestamps a
                // few milliseconds apart.
                calibActivity.set("modifytime",new Date());
            }
            this.save(calibActivitys);
        }

    }
}
