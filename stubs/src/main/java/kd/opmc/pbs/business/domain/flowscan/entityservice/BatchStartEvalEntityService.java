/*
 * Stand-in for the performance-base module's data service of batch flow tasks
 * (pbs_batchstarteval: batch number, task type, status and one entry row per object with the
 * request to create or start its process, the process made and the row's status), over the
 * store. StartProcessPublisher works the batches off.
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.OpmcEntityService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

public class BatchStartEvalEntityService extends OpmcEntityService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("pbs_batchstarteval");

    @Override
    protected HRBaseServiceHelper getServiceHelper() {
        return HELPER;
    }

    /**
     * Records one batch task of the type with a row per request (not executed yet); the result
     * names the batch task and its type. No requests, no batch task.
     */
    public BatchFlowTaskResultBo generateBatchFlowTaskData(List<FlowRuProcBo> flowRuProcBos, String taskType) {
        BatchFlowTaskResultBo result = new BatchFlowTaskResultBo();
        result.setTaskType(taskType);
        if (flowRuProcBos == null || flowRuProcBos.isEmpty()) {
            return result;
        }
        Date now = new Date();
        DynamicObject batch = HELPER.generateEmptyDynamicObject();
        String batchNo = flowRuProcBos.get(0).getBatchNo();
        TaskTypeEnum type = TaskTypeEnum.getByValue(taskType);
        batch.set("batchno", batchNo != null || type == null ? batchNo : new BatchFlowTaskService().requireBatchNoByBatchTask(type));
        batch.set("tasktype", taskType);
        batch.set("taskstatus", TaskStatusEnum.UNPROCESS.getValue());
        batch.set("creator", RequestContext.get().getCurrUserId());
        batch.set("createtime", now);
        batch.set("modifytime", now);
        DynamicObjectCollection rows = batch.getDynamicObjectCollection("entryentity");
        for (FlowRuProcBo bo : flowRuProcBos) {
            DynamicObject row = rows.addNew();
            row.set("actevaobj", bo.getActEvalObjId());
            row.set("flowvid", bo.getFlowVid());
            row.set("workflowtype", bo.getWorkflowType());
            row.set("person", bo.getPerson() == null ? null : bo.getPerson().getPkValue());
            row.set("perforg", bo.getPerfOrgId());
            row.set("adminorg", bo.getAdminOrgId());
            row.set("assessyear", bo.getAssessYear());
            row.set("assessperiod", bo.getAssessPeriod());
            row.set("activity", bo.getActivityId());
            row.set("empposrel", bo.getEmpPosRelId());
            row.set("settingmode", bo.getSettingMode());
            row.set("batchno", bo.getBatchNo());
            row.set("entrytaskstatus", EntryTaskStatusEnum.UNEXECUTE.getValue());
            row.set("excutecount", 0);
        }
        HELPER.saveOne(batch);
        List<Long> ids = new ArrayList<>(1);
        ids.add(batch.getLong("id"));
        result.setBatchTaskIdList(ids);
        return result;
    }

    /** The objects among the ids that have a row not executed yet in a batch task of the type. */
    public List<Long> getActevaobjUnCompletedTask(List<Long> objIds, String taskType) {
        Set<Long> pending = new LinkedHashSet<>(16);
        for (DynamicObject batch : HELPER.query(new QFilter[]{new QFilter("tasktype", "=", taskType)})) {
            for (DynamicObject row : batch.getDynamicObjectCollection("entryentity")) {
                long objId = row.getLong("actevaobj");
                if (objIds.contains(objId) && EntryTaskStatusEnum.UNEXECUTE.getValue().equals(row.getString("entrytaskstatus"))) {
                    pending.add(objId);
                }
            }
        }
        return new ArrayList<>(pending);
    }

    /** The request of an entry row, as it was recorded. */
    public FlowRuProcBo toFlowRuProcBo(DynamicObject row) {
        return FlowRuProcBo.builder().flowVid(row.getLong("flowvid")).person(row.getDynamicObject("person"))
                .perfOrgId(row.getLong("perforg")).adminOrgId(row.getLong("adminorg")).assessYear(row.getInt("assessyear"))
                .assessPeriod(row.getString("assessperiod")).actEvalObjId(row.getLong("actevaobj"))
                .activityId(row.getLong("activity")).empPosRelId(row.getLong("empposrel"))
                .settingMode(row.getString("settingmode")).workflowType(row.getString("workflowtype"))
                .batchNo(row.getString("batchno")).build();
    }
}
