/*
 * Queries the epa_cooporganizer entity, whose rows link an activity and an authorized user to a
 * business type (thisbusiness) and a coorganizer. One lookup reports which business types are
 * already assigned. Another returns coorganizers that are enabled and whose period covers the
 * current day. A third counts the rows of an activity.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class CoorganizerEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_cooporganizer");

    public static CoorganizerEntityService getInstance() {
        return ServiceFactory.getService(CoorganizerEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Lists which of the given business types already exist for this activity and authorized user.
     * A null or zero id skips the extra id condition; otherwise that row is excluded from the
     * match.
     */
    public DynamicObject[] queryCoopByObjIds(Long activityId, Long authorizedId, List<String> bussinessList,Long id) {
        String selectProperties = "thisbusiness";
        QFilter qFilter = new QFilter("activity", QCP.equals, activityId).and("authorized", QCP.equals, authorizedId)
                .and("thisbusiness", QCP.in, bussinessList);
        if (id!=null&&id!=0){
            qFilter.and("id",QCP.not_equals,id);
        }
        return query(selectProperties, new QFilter[]{qFilter});
    }

    public DynamicObject[] queryByActivityIdAndBusiness(Long activityId,List<Long> authorizedIdList,String businessType ) {
        String selectProperties = "authorized,coorganizer";
        // Only rows whose enable flag equals 1 are considered.
        QFilter qFilter = new QFilter("activity", QCP.equals, activityId).and("authorized", QCP.in, authorizedIdList).and("thisbusiness",QCP.equals,businessType).and("enable",QCP.equals,"1");
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();//使用日历类
        cal.setTime(new Date());
        cal.add(Calendar.DATE, -1);
        Date yesterday = cal.getTime();
        // The end date must be later than this moment minus one day, and the start no later than
        // now. With now at 10:00 on day D, a period ending at 09:00 on D-1 fails, while one ending
        // at 00:00 on D passes.
        QFilter timeFilter = new QFilter("period_enddate",QCP.large_than,yesterday).and("period_startdate","<=",currentDate);
        // Rows missing either date pass through this OR branch regardless of the window.
        QFilter timeNullFilter = new QFilter("period_enddate", QCP.is_null, null).or("period_startdate",QCP.is_null, null);
        timeFilter = timeFilter.or(timeNullFilter);
        qFilter = qFilter.and(timeFilter);
        return query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * Counts all rows of the activity, enabled or not, naming the entity explicitly.
     */
    public int countByActivityId(Long activityId) {
        QFilter qFilter = new QFilter("activity", QCP.equals, activityId);
        return count("epa_cooporganizer",new QFilter[]{qFilter});
    }
}
