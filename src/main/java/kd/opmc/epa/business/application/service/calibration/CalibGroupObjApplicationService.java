/*
 * Offers calibration group member operations by creating a new CalibGroupObjDomainService or
 * CalibGroupDomainService on each call and returning its result. No state is shared between calls.
 * loadCalibGroup and queryGroupByCalibActivityId reach the same CalibGroupDomainService methods
 * that CalibGroupApplicationService uses, so both classes return the same data for them.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.calibration.entity.CalibNorDisRuleBO;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;

public class CalibGroupObjApplicationService {

    public static CalibGroupObjApplicationService getInstance(){
        return ServiceFactory.getService(CalibGroupObjApplicationService.class);
    }

    public DynamicObject loadCalibGroup(Long calibGroupId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        // Same call as CalibGroupApplicationService.loadCalibGroup: a fresh
        // CalibGroupDomainService loads the group by id.
        return CALIB_GROUP_DOMAIN_SERVICE.loadCalibGroup(calibGroupId);
    }

    /**
     * 根据校准活动ID获取校准组
     */
    public DynamicObject[] queryGroupByCalibActivityId(Long calibActivityId) {
        final CalibGroupDomainService CALIB_GROUP_DOMAIN_SERVICE = new CalibGroupDomainService();
        return CALIB_GROUP_DOMAIN_SERVICE.queryGroupByCalibActivityId(calibActivityId);
    }

    /**
     * 根据校准组ID批量查询校准组人员
     */
    public DynamicObject[] queryCalibGroupObjById(Long calibGroupId) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Despite the singular id, this returns an array of member records for one group.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.queryCalibGroupObjById(calibGroupId);
    }
    
    /**
     * 保存校准组人员
     * @param obj
     */
    public void saveCalibGroupObj(DynamicObject obj) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Returns nothing, so a failed save reaches the caller only as an exception from the
        // domain service.
        CALIB_GROUP_OBJ_DOMAIN_SERVICE.saveCalibGroupObj(obj);
    }

    public List<CalibNorDisRuleBO> queryNorDisRuleEntryData(Long norDisRuleId) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Returns the rule's entry rows as CalibNorDisRuleBO objects for the given rule id.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.queryNorDisRuleEntryData(norDisRuleId);
    }

    public List<ComboItem> queryPerfLevelItem(Long perfLevelId) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Returns ComboItem objects from the form library, so the result can fill a combo field's
        // options directly.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.queryPerfLevelItem(perfLevelId);
    }

    public Map<Long, EvalObjCalibrateDataBO> getEvalObjCalibRecordData(List<Long> evalObjIdList){
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Returns a map of Long id to EvalObjCalibrateDataBO, one per evaluation object the domain
        // service finds.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.getEvalObjCalibRecordData(evalObjIdList);
    }

    public DynamicObject[] queryAllNodeByProcIds(Long[] ruProcIds) {
        final CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // Takes a Long array rather than a list, and it is forwarded unchanged, so callers convert
        // collections before calling.
        return CALIB_GROUP_OBJ_DOMAIN_SERVICE.queryAllNodeByProcIds(ruProcIds);
    }
}
