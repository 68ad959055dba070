/*
 * Queries final performance results in the epa_performanceresult entity through one shared static
 * helper. There are three lookups: by file id and activity id, by file business id with version
 * and status filters, and by a list of file ids. They differ in what they return when there is no
 * key: an empty object in the first case and null in the other two.
 */
package kd.opmc.epa.business.domain.perfresult.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;

/**
 * 绩效最终结果实体服务
 *
 */
public class PerfResultEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_performanceresult");

    public static PerfResultEntityService getInstance() {
        return ServiceFactory.getService(PerfResultEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 根据perffileId、activityId确定绩效结果
     */
    public DynamicObject queryByPerfIdAndActivityId(long perffileId, long activityId) {
        // Both primitive arguments are boxed before the emptiness check. In this branch the caller
        // gets a new DynamicObject with no entity type, not null.
        if (ObjectUtils.isEmpty(perffileId) || ObjectUtils.isEmpty(activityId)) {
            return new DynamicObject();
        }
        QFilter perFilter = new QFilter("perffilef7", "=", perffileId);
        QFilter activityFilter = new QFilter("activity", "=", activityId);

        // A record must match both the file and the activity filter.
        DynamicObject dyn = HELPER.queryOne(new QFilter[]{perFilter, activityFilter});
        return dyn;
    }

    /**
     * 根据perffileBoId查询 绩效考核结果
     */
    public DynamicObject[] queryByPerfBoId(long perfFileBoId) {
        if (ObjectUtils.isEmpty(perfFileBoId)) {
            // Returns null here, unlike queryByPerfIdAndActivityId, so callers must check for
            // null.
            return null;
        }
        QFilter perFilter = new QFilter("perffilef7.boid", "=", perfFileBoId);
        // Rows are kept only when they are the current version with status C. Rows with datastatus
        // -1 or datasource 40 are excluded.
        QFilter versionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter dataStatusFilter = new QFilter("datastatus", "!=", "-1");
        QFilter dataSourceFilter = new QFilter("datasource", "!=", "40");
        // Only the listed fields are loaded, so other properties of the returned objects are not
        // filled in.
        DynamicObject[] dynamicObjects = HELPER.query(
                "id,score,activity,activity.id,perffilef7.boid,iscurrentversion,hisversion,datastatus,datasource",
                new QFilter[]{perFilter, versionFilter, statusFilter, dataStatusFilter, dataSourceFilter});
        return dynamicObjects;
    }

    /**
     * 根据档案id获取绩效结果
     */
    public DynamicObject[] queryByPerfIds(List<Long> perffileIds) {
        // A null or empty id list returns null without running a query.
        if (HRObjectUtils.isEmpty(perffileIds) || perffileIds.size() == 0) {
            return null;
        }
        QFilter qFilter = new QFilter("perffilef7", "in", perffileIds);
        // Matches any listed file id through an in filter and returns raw objects with only the
        // named fields.
        return HELPER.queryOriginalArray("id,perffilef7,perffilef7.id,score,assesslevel,assessleveltext,activity,activityname,modifytime", new QFilter[]{qFilter});
    }


}
