/*
 * Forwards each call on calibration activity objects to a new CalibActObjDomainService built per
 * call and returns its result unchanged. No state is kept between calls.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.Pair;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.calibration.service.CalibActObjDomainService;

public class CalibActObjApplicationService {
    public static CalibActObjApplicationService getInstance(){
        return ServiceFactory.getService(CalibActObjApplicationService.class);
    }

    public List<Map<String, String>> deleteCalibActObj(List<Long> calibActObjIds) {
        final CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        // Returns the domain service's list of String maps, one map per entry that service
        // reports. The ids are passed through unchecked, so null or empty lists reach it as given.
        return CALIB_ACT_OBJ_DOMAIN_SERVICE.deleteCalibActObj(calibActObjIds);
    }

    public DynamicObject[] queryPersonName(List<Long> calibActObjIds) {
        final CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        return CALIB_ACT_OBJ_DOMAIN_SERVICE.queryPersonName(calibActObjIds);
    }

    public Map<Object, Long> getCountByActivityId(List<Object> calibActivityId) {
        final CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        // The ids are typed Object, and the returned map is keyed by Object with Long values as
        // the domain service builds it.
        return CALIB_ACT_OBJ_DOMAIN_SERVICE.getCountByActivityId(calibActivityId);
    }

    /**
     * 删除已生效工作流的校准活动中评估流程指定的人员（校准人员、组织树节点）
     * @param actEvalIdList
     */
    public void delActObjAndGroupObjByEvalObjId(List<Long> actEvalIdList) {
        final CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        // Returns nothing, so any outcome of the deletion reaches the caller only through an
        // exception from the domain service.
        CALIB_ACT_OBJ_DOMAIN_SERVICE.delActObjAndGroupObjByEvalObjId(actEvalIdList);
    }

    public Pair<Map<Long, Long>, Map<Long, Integer>> getLastNodeIdAndIndexMap(Set<Long> activitys, Long nodeId) {
        final CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        // The result is a Pair of two maps keyed by Long: one with Long values and one with
        // Integer values. Both are built by getLastNodeIdAndIndexMap for the given activities and
        // node.
        return CALIB_ACT_OBJ_DOMAIN_SERVICE.getLastNodeIdAndIndexMap(activitys,nodeId);
    }
}
