/*
 * Reads and deletes rows of the epa_actobjrecord entity, each tying an evaluated object
 * (actevalobj) in an activity to an assessment node, a node status and a node index. Most methods
 * build a QFilter on actevalobj or activity plus the assessnode/nodestatus pair taken from one
 * AssessNodeStatusEnum constant. Each then runs one inherited query and returns the rows as they
 * are, grouped by actevalobj, or reduced to object ids. The single-record lookups throw when
 * nothing matches, so callers get an exception rather than null.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.ServiceFactory;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.OpmcEntityService;

public class ActivityObjRecordEntityService extends OpmcEntityService {
    /**
     * Static helper bound to epa_actobjrecord and returned by getServiceHelper; every instance of
     * the class shares it.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actobjrecord");

    /**
     * Obtains the instance from ServiceFactory; marked deprecated.
     */
    @Deprecated
    public static ActivityObjRecordEntityService getInstance() {
        return ServiceFactory.getService(ActivityObjRecordEntityService.class);
    }

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Finds the record for one object at the EVALUATING node with the EVALUATING status and loads
     * only end time, status and last-modified data. If none matches, it throws a KDException with
     * error code completeEvaluate instead of returning null.
     */
    public DynamicObject queryEvalRecord(Long evalObjId) {
        String selectPro = "endtime, nodestatus, modifier, modifytime";
        QFilter evalObjIdFilter = new QFilter("actevalobj", QCP.equals, evalObjId)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.EVALUATING.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.EVALUATING.getStatus());
        DynamicObject activityRecord = queryOne(selectPro, evalObjIdFilter);
        if(ObjectUtils.isEmpty(activityRecord)){
            throw new KDException(new ErrorCode("completeEvaluate", ResManager.loadKDString("活动记录表中不存在状态为“评估中”的绩效评估活动记录。","ActivityObjRecordEntityService_0", "opmc-epa-business", new Object[0])), new Object[0]);
        }
        return activityRecord;
    }

    /**
     * Returns every record of the given objects across all nodes and statuses, with no ordering
     * requested, so one object can contribute several rows.
     */
    public DynamicObject[] queryActRecordByObjIds(List<Long> actObjIds) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype";
        return query(selectProperties, new QFilter[]{new QFilter("actevalobj", "in", actObjIds)});
    }

    /**
     * Uses the same columns as queryActRecordByObjIds, narrowed to one assessment node by a second
     * filter; both filters in the array must hold.
     */
    public DynamicObject[] queryActRecordByObjIdsAndNodeId(List<Long> actObjIds,Long nodeId) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype";
        QFilter objFilter = new QFilter("actevalobj", "in", actObjIds);
        QFilter nodeFilter = new QFilter("assessnode", "in", nodeId);
        return query(selectProperties, new QFilter[]{objFilter,nodeFilter});
    }

    public Map<Long, List<DynamicObject>> queryActRecordByActObjIds(List<Long> actObjIds) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype";
        DynamicObject[] actRecords = query(selectProperties, new QFilter[]{new QFilter("actevalobj", "in", actObjIds)});
        // Groups rows by actevalobj, so an object with records at three nodes maps to a list of
        // three, and objects with no records get no key.
        return Arrays.stream(actRecords).collect(Collectors.groupingBy(actRecord -> actRecord.getLong("actevalobj")));
    }

    /**
     * Restricts the lookup to one activity and to records currently at the EVALUATING node and
     * status, and also loads modifier and modifytime. A list longer than one means several
     * matching rows exist for that object.
     */
    public Map<Long, List<DynamicObject>> queryRecordByActObjsAndActId(List<Long> actObjIds,Long activityId) {
        String selectProperties = "actevalobj, assessnode, nodestatus, nodeindex, endtime, activity, createtime, starttype,modifier,modifytime";

        QFilter evalObjIdFilter = new QFilter("actevalobj", QCP.in, actObjIds).and("activity",QCP.equals,activityId)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.EVALUATING.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.EVALUATING.getStatus());
        DynamicObject[] actRecords = query(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).collect(Collectors.groupingBy(actRecord -> actRecord.getLong("actevalobj")));
    }


    /**
     * Collects the ids of objects in an activity that have a record at the EVALUATED node and
     * status. The list is not deduplicated, so an object with two such records appears twice.
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.EVALUATED.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.EVALUATED.getStatus());
        DynamicObject[] actRecords = query(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
    }



    public DynamicObject queryLastestRecord(String selectProperties,Long evalObjId, AssessNodeStatusEnum assessNodeStatusEnum){
        QFilter evalObjIdFilter = new QFilter("actevalobj", QCP.equals, evalObjId)
                .and("assessnode",QCP.equals,assessNodeStatusEnum.getNodeId())
                .and("nodestatus", QCP.equals, assessNodeStatusEnum.getStatus());
        // Sorting by createtime descending and taking element 0 returns the newest match: records
        // created at t1 < t2 return the t2 one. The caller chooses the columns, and a KDException
        // is thrown when nothing matches.
        DynamicObject[] activityRecord = query(selectProperties, new QFilter[]{evalObjIdFilter},"createtime desc");
        if(ObjectUtils.isEmpty(activityRecord)){
            throw new KDException(new ErrorCode("not found tobeconfirm user", ResManager.loadKDString("活动记录表中不存在“确认中”的活动记录。", "ActivityObjRecordEntityService_1", "opmc-epa-business", new Object[0])), new Object[0]);
        }
        return activityRecord[0];
    }


    /**
     * Sorts by createtime ascending, so element 0 is the oldest matching record; the empty case
     * throws KDBizException rather than KDException.
     */
    public DynamicObject queryFirstRecord(String selectProperties,Long evalObjId, AssessNodeStatusEnum assessNodeStatusEnum){
        QFilter evalObjIdFilter = new QFilter("actevalobj", QCP.equals, evalObjId)
                .and("assessnode",QCP.equals,assessNodeStatusEnum.getNodeId())
                .and("nodestatus", QCP.equals, assessNodeStatusEnum.getStatus());
        DynamicObject[] activityRecord = query(selectProperties, new QFilter[]{evalObjIdFilter},"createtime");
        if(ObjectUtils.isEmpty(activityRecord)){
            throw new KDBizException(new ErrorCode("not found tobeconfirm user", ResManager.loadKDString("未找到“结果确认”的业务活动记录。", "ActivityObjRecordEntityService_3", "opmc-epa-business", new Object[0])), new Object[0]);
        }
        return activityRecord[0];
    }

    /**
     * Returns all records of one object at one node in any status, oldest first, with a fixed
     * column set. It throws when there are none, so a returned array is never empty.
     */
    public DynamicObject[] queryRecordsByEvalIdAndNodeId(Long evalObjId,Long nodeId){
        QFilter evalObjIdFilter = new QFilter("actevalobj", QCP.equals, evalObjId)
                .and("assessnode",QCP.equals,nodeId);
        DynamicObject[] activityRecords = query("ose,oseisnull,ole,nodestatus,nodeindex,endtime,description",
                new QFilter[]{evalObjIdFilter},"createtime");
        if(ObjectUtils.isEmpty(activityRecords)){
            throw new KDException(new ErrorCode("not found confirm record", ResManager.loadKDString("活动记录表中不存在结果确认记录", "ActivityObjRecordEntityService_2", "opmc-epa-business", new Object[0])), new Object[0]);
        }
        return activityRecords;
    }


    /**
     * The generic form of the per-node id lookups: the passed enum constant supplies both the node
     * id and the status to match. Duplicates are kept.
     */
    public List<Long> queryEvalObjIdByActivityIdAndNode(Long activityId,AssessNodeStatusEnum assessNodeStatusEnum) {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode",QCP.equals,assessNodeStatusEnum.getNodeId())
                .and("nodestatus", QCP.equals, assessNodeStatusEnum.getStatus());
        DynamicObject[] actRecords = query(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
    }

    /**
     * Returns object ids at the TARGET_FORMULATED node and status, read through
     * queryOriginalArray.
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
        DynamicObject[] actRecords = queryOriginalArray(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
    }

    /**
     * Returns object ids at the MPED node and status for one activity.
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.MPED.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.MPED.getStatus());
        DynamicObject[] actRecords = queryOriginalArray(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
    }

    /**
     * Returns object ids at the CALIBRATED node and status for one activity.
     */
    public List<Long> queryPerfCalibratedObjIdByActivityId(Long activityId) {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.CALIBRATED.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.CALIBRATED.getStatus());
        DynamicObject[] actRecords = queryOriginalArray(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
    }

    /**
     * Deletes every record of the listed objects at one node, whatever its status, and returns the
     * int result of deleteByFilter.
     */
    public int deleteRecordByEvalObjIdsAndNodeId(List<Long> evalObjIds,Long nodeId){
        QFilter evalObjIdFilter = new QFilter("assessnode",QCP.equals,nodeId).and("actevalobj",QCP.in,evalObjIds);
        return deleteByFilter(new QFilter[]{evalObjIdFilter});
    }

    /**
     * Matches only the EVALUATING node and not the status, so an object with a record there in any
     * status is returned, possibly more than once.
     */
    public List<Long> queryEvaluatedObj(Long activityId) {
        QFilter evalObjIdFilter = new QFilter("activity", QCP.equals, activityId)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.EVALUATING.getNodeId());
        DynamicObject[] actRecords = queryOriginalArray("actevalobj", new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
    }

    /**
     * Has no activity filter: it scans all activities for records at the TARGET_FORMULATED node
     * and status whose nodeindex equals the TARGET_FORMULATING node id.
     */
    public List<Long> queryUnifiedDistEvalObj() {
        String selectProperties = "actevalobj";
        QFilter evalObjIdFilter = new QFilter("assessnode", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .and("nodestatus",QCP.in,  AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("nodeindex",QCP.equals,AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        DynamicObject[] actRecords = queryOriginalArray(selectProperties, new QFilter[]{evalObjIdFilter});
        return Arrays.stream(actRecords).map(item -> item.getLong("actevalobj")).collect(Collectors.toList());
    }

    /**
     * Returns only the ids of records at the CALIBRATED node and status; an object with several
     * such records yields several rows.
     */
    public DynamicObject[] queryFinishCalibObjByEvalObjIds(List<Long> actObjIds) {
        String selectProperties = "id";
        QFilter evalObjIdFilter = new QFilter("actevalobj", QCP.in, actObjIds)
                .and("assessnode",QCP.equals,AssessNodeStatusEnum.CALIBRATED.getNodeId())
                .and("nodestatus", QCP.equals, AssessNodeStatusEnum.CALIBRATED.getStatus());
        return query("id", new QFilter[]{evalObjIdFilter});
    }

}
