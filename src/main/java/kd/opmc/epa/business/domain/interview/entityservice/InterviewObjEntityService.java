/*
 * Entity service of the interview objects (epa_interobj): one record per evaluation object taking
 * part in an interview activity, with its interview flow, flow instance and interview status.
 * Queries select the objects of one interview activity (field interact) or by id.
 */
package kd.opmc.epa.business.domain.interview.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class InterviewObjEntityService extends OpmcEntityService {

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_interobj");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * 查询面谈活动下的面谈对象及其面谈流程模板
     *
     * @param activityId 面谈活动id
     * @return 面谈对象
     */
    public DynamicObject[] queryInterviewFlowsMap(Long activityId) {
        QFilter filter = new QFilter("interact", QCP.equals, activityId);
        return query("id,interflow", new QFilter[]{filter});
    }

    /**
     * 查询面谈活动下的所有面谈对象
     *
     * @param activityId 面谈活动id
     * @return 面谈对象
     */
    public DynamicObject[] queryInterObj(Long activityId) {
        QFilter filter = new QFilter("interact", QCP.equals, activityId);
        return query(new QFilter[]{filter});
    }

    /**
     * 查询面谈活动下已不在待面谈状态的面谈对象
     *
     * @param activityId 面谈活动id
     * @return 面谈对象(含面谈流程模板)
     */
    public DynamicObject[] queryInterObjNoTOBe(Long activityId) {
        QFilter filter = new QFilter("interact", QCP.equals, activityId);
        filter.and(new QFilter("interstatus", QCP.not_equals, InterStatusEnum.JOINED.getStatus()));
        return query("id,interflow,interstatus", new QFilter[]{filter});
    }

    /**
     * 根据id查询面谈对象
     *
     * @param interobjIds 面谈对象ids
     * @return 面谈对象
     */
    public DynamicObject[] queryInterViewObjectsByIds(Long[] interobjIds) {
        return loadDynamicObjectArray(interobjIds);
    }

    /**
     * 根据id查询面谈对象
     *
     * @param interviewobjId 面谈对象id
     * @return 面谈对象，不存在时为null
     */
    public DynamicObject queryInterViewObjectById(Long interviewobjId) {
        return loadSingle(interviewobjId);
    }

    /**
     * 查询面谈活动下面谈对象的面谈状态
     *
     * @param activityId 面谈活动id
     * @return 面谈对象(id、面谈状态)
     */
    public DynamicObject[] queryInterviewObjCountByActId(Long activityId) {
        QFilter filter = new QFilter("interact", QCP.equals, activityId);
        return queryOriginalArray("id,interstatus", new QFilter[]{filter});
    }

    /**
     * 根据id查询面谈对象的指定字段
     *
     * @param selectFields 查询字段
     * @param interObjIds  面谈对象ids
     * @return 面谈对象
     */
    public DynamicObject[] queryInterviewobjsById(String selectFields, List<Long> interObjIds) {
        QFilter filter = new QFilter("id", QCP.in, interObjIds);
        return query(selectFields, new QFilter[]{filter});
    }

    /**
     * 查询属于面谈活动的指定面谈对象
     *
     * @param activityId  面谈活动id
     * @param interObjIds 面谈对象ids
     * @return 面谈对象(绩效档案、面谈流程实例、状态、时间)
     */
    public DynamicObject[] queryInterObjByIdsAndIntAct(Long activityId, List<Long> interObjIds) {
        QFilter filter = new QFilter("id", QCP.in, interObjIds);
        filter.and(new QFilter("interact", QCP.equals, activityId));
        return query("id,perffile,perffile.name,perffile.billno,interflowins,interflowins.procstatus,interstatus,"
                + "endtime,modifytime", new QFilter[]{filter});
    }

    /**
     * 面谈活动下是否存在待面谈的面谈对象
     *
     * @param activityId 面谈活动id
     * @return 存在时为true
     */
    public boolean isExistsTobeInterObjByActId(Long activityId) {
        QFilter filter = new QFilter("interact", QCP.equals, activityId);
        filter.and(new QFilter("interstatus", QCP.equals, InterStatusEnum.JOINED.getStatus()));
        return isExists(new QFilter[]{filter});
    }

    /**
     * 统计面谈活动下的面谈对象数
     *
     * @param intActivityId 面谈活动id
     * @return 面谈对象数
     */
    public int countByIntActivityId(Long intActivityId) {
        QFilter filter = new QFilter("interact", QCP.equals, intActivityId);
        return count(getServiceHelper().getEntityName(), new QFilter[]{filter});
    }

    /**
     * 查询面谈活动下面谈状态不在指定状态中的面谈对象
     *
     * @param selectFields 查询字段
     * @param activityId   面谈活动id
     * @param interstatus  排除的面谈状态
     * @return 面谈对象
     */
    public DynamicObject[] queryByActAndNotEqualInterstatus(String selectFields, Long activityId, String[] interstatus) {
        QFilter filter = new QFilter("interact", QCP.equals, activityId);
        filter.and(new QFilter("interstatus", "not in", interstatus));
        return query(selectFields, new QFilter[]{filter});
    }
}
