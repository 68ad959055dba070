/*
 * Exposes calibration activity operations (load, start, activate, delete, finish, update modify
 * records) by creating a new CalibActivityDomainService for each call and returning its result.
 * The class itself holds no state.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.calibration.service.CalibActivityDomainService;

public class CalibActivityApplicationService {

    public static CalibActivityApplicationService getInstance(){
        return ServiceFactory.getService(CalibActivityApplicationService.class);
    }

    public DynamicObject queryCalibActivityByPkValue(Object pkValue) {
        final CalibActivityDomainService CALIB_ACTIVITY_DOMAIN_SERVICE = new CalibActivityDomainService();
        // pkValue is typed Object and is forwarded as given. The loaded DynamicObject is returned
        // without checks.
        return CALIB_ACTIVITY_DOMAIN_SERVICE.queryCalibActivityByPkValue(pkValue);
    }

    /**
     * 启动校准活动
     * @param pkValues
     */
    public void startCalibActivity(List<Object> pkValues) {
        final CalibActivityDomainService CALIB_ACTIVITY_DOMAIN_SERVICE = new CalibActivityDomainService();
        // Returns nothing. Callers learn about a failure only through an exception raised by the
        // domain service.
        CALIB_ACTIVITY_DOMAIN_SERVICE.startCalibActivity(pkValues);
    }

    /**
     * 删除校准活动
     * @param activitys
     */
    public Map<Object,String> deleteCalibActivity(List<DynamicObject> activitys) {
        final CalibActivityDomainService CALIB_ACTIVITY_DOMAIN_SERVICE = new CalibActivityDomainService();
        // The result is the domain service's map of Object keys to String values, returned
        // unchanged for the caller to read per activity.
        return CALIB_ACTIVITY_DOMAIN_SERVICE.deleteCalibActivity(activitys);
    }

    /**
     * 启用校准活动
     * @param calibActivityId
     */
    public void activateCalibActivity(Long calibActivityId) {
        final CalibActivityDomainService CALIB_ACTIVITY_DOMAIN_SERVICE = new CalibActivityDomainService();
        // Takes a single Long id, unlike startCalibActivity, which takes a list of Object keys.
        CALIB_ACTIVITY_DOMAIN_SERVICE.activateCalibActivity(calibActivityId);
    }

    /**
     * 结束校准活动
     * @param activityDyo
     */
    public  Map<Object,String> finishCalibActivity(List<DynamicObject> activityDyo) {
        final CalibActivityDomainService CALIB_ACTIVITY_DOMAIN_SERVICE = new CalibActivityDomainService();
        // Takes the activity objects themselves rather than ids. It returns the same
        // Object-to-String map shape as deleteCalibActivity.
        return CALIB_ACTIVITY_DOMAIN_SERVICE.finishCalibActivity(activityDyo);
    }

    /**
     * 根据校准活动ID的列表,批量修改校准活动修改记录
     * @param calibActivityIdList
     */
    public void updateCalibActModifyInfo(List<Long> calibActivityIdList) {
        final CalibActivityDomainService CALIB_ACTIVITY_DOMAIN_SERVICE = new CalibActivityDomainService();
        CALIB_ACTIVITY_DOMAIN_SERVICE.updateCalibActModifyInfo(calibActivityIdList);
    }
}
