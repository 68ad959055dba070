/*
 * Reads rows of the "epa_evalsumareains" entity through the query helpers of the OpmcEntityService
 * base class, which get their helper from getServiceHelper. Two lookups return the stored "ole"
 * text: one by task ids, taking the newest non-empty value, and one by proc id among processed
 * tasks, taking the highest id. A third loads the "flowrurole" and "ose" columns for a node,
 * restricted to processed tasks whose "iscotask" flag is "0".
 */
package kd.opmc.epa.business.domain.evaluating.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class ObjSumAreaRecordEntityService extends OpmcEntityService {

    /**
     * One helper bound to the entity name, shared by every instance; returning it from
     * getServiceHelper points the inherited query methods at this entity.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_evalsumareains");

    public static ObjSumAreaRecordEntityService getInstance() {
        return ServiceFactory.getService(ObjSumAreaRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * @param taskIdList
     * @return java.lang.String
     * @Description 按照任务ids查询获取上次手工基本法填报内容
     */
    public String queryLastRecordByTaskId(List<Long> taskIdList) {
        // 筛选条件：任务ids
        QFilter qFilter = new QFilter("flowrutask", "in", taskIdList);
        // 排序：最近修改时间
        DynamicObject[] records = this.queryOriginalArray("ole", new QFilter[]{qFilter}, "modifytime desc");
        // Rows come ordered by modifytime descending, so the first non-empty value is the most
        // recent one. For example, if the newest row has a blank "ole" and the next holds text,
        // the text is returned.
        for (DynamicObject record : records) {
            // 返回第一个不为空的OLE对象
            String ole = record.getString("ole");
            if (StringUtils.isNotEmpty(ole)) {
                return ole;
            }
        }
        // Null is returned when no row matches or every "ole" is empty. This differs from
        // queryLastRecordByProc, which returns "" in that case.
        return null;
    }

    /**
     * @param ruNodeId
     * @return kd.bos.dataentity.entity.DynamicObject[]
     * @Description 根据节点ID获取本身选择基本法节点的分数层级信息
     */
    public DynamicObject[] queryRecordsByRuNodeId(Long ruNodeId) {
        QFilter qFilter = new QFilter("flowrunode", "=", ruNodeId);
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // 过滤：CO任务数据
        QFilter iscoFilter = new QFilter("flowrutask.iscotask", "=", "0");
        // Only rows matching the node, the processed status and a "0" value for "iscotask" are
        // read, and only the role and "ose" columns are selected.
        return this.queryOriginalArray("flowrurole, ose", new QFilter[]{qFilter, taskStatusFilter, iscoFilter});
    }

    /**
     * 按照请求节点查询之前的手工基本法填报内容
     *
     * @param ruProcId 请求节点
     * @return 手工基本法填报内容
     */
    public String queryLastRecordByProc(Long ruProcId) {
        QFilter qFilter = new QFilter("flowruproc", "=", ruProcId);
        // 只看已处理的任务
        QFilter taskStatusFilter = new QFilter("flowrutask.taskstatus", "=", FlowRuTaskStatusEnum.PROCESSED.getCode());
        // Sorting by id descending makes the single row returned the one with the highest id among
        // processed tasks of the proc.
        DynamicObject object = this.queryOriginalOne("id, ole", new QFilter[]{qFilter, taskStatusFilter}, "id desc");
        if (object != null) {
            return object.getString("ole");
        }
        // An empty string rather than null signals that no processed record exists for this proc.
        return "";
    }
}
