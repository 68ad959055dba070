/*
 * Data access for calibration activity objects in the epa_calibactobj entity, reached as a shared
 * instance through ServiceFactory. Every query filters by calibration activity or by evaluated
 * person. All but one optional case drop rows whose status equals the RETURNED enum value, so
 * counts and lookups cover only objects still taking part.
 */
package kd.opmc.epa.business.domain.calibration.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CalibActObjEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_calibactobj");

    public static CalibActObjEntityService getInstance(){
        return ServiceFactory.getService(CalibActObjEntityService.class);
    }


    /**
     * Supplies the inherited count, query and exists helpers with the epa_calibactobj helper, so
     * those calls run against that entity.
     */
    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    public int countCalibActivityObj(Long calibActivityId){
        QFilter filter = new QFilter("calibactivity", QCP.in, calibActivityId);
        filter.and(new QFilter("status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));
        return count("epa_calibactobj", new QFilter[]{filter});
    }

    /**
     * 根据校准活动ID获取校准活动对象
     * @param calibActivityId 校准活动ID
     * @param exited 为true时排除已退回的对象
     */
    public DynamicObject[] queryByActivityId(List<Object> calibActivityId, boolean exited){
        // With exited false the RETURNED rows are kept, so the result lists every object ever
        // added to the given activities.
        QFilter filter = new QFilter("calibactivity", QCP.in, calibActivityId);
        if (exited) {
        	 filter.and(new QFilter("status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));
		}
        return this.queryOriginalArray("calibactivity, actevalobj, incalibgroup", new QFilter[] { filter });
    }

    /**
     * 根据被校准人获取校准活动对象，条件：中途退出的,不创建
     */
    public DynamicObject[] queryCalibActivityObj(List<Long> evalObjIdList){
        QFilter filter = new QFilter("actevalobj", QCP.in, evalObjIdList);
        filter.and(new QFilter("status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue()));
        return queryOriginalArray("actevalobj.id , calibactivity.id ,calibactivity.name, status , incalibgroup ", new QFilter[]{filter});
    }

    public boolean isExistNotInGroupObj(Object calibActivityId) {
        QFilter filter = new QFilter("calibactivity", QCP.equals, calibActivityId);
        // Chains two extra conditions onto the activity filter; incalibgroup is compared with the
        // string "0", so the result is true when at least one non-returned object of the activity
        // has that flag at 0.
        filter.and(new QFilter("status", QCP.not_equals, CalibActObjStatusEnum.RETURNED.getValue())).and(
                new QFilter("incalibgroup", QCP.equals, "0"));
        return isExists(filter);

    }

}
