/*
 * Stand-in for the performance-base module's consumer of batch flow tasks: each message of
 * StartProcessPublisher names batch tasks (pbs_batchstarteval) and their type, and the consumer
 * works them off. Each row's process is pre-created (pre-instantiation types) or started (start
 * types: the object's pre-created process, else a new one); the row keeps the process and its
 * outcome, and the processes are written back onto their objects (formulation "1":
 * epa_actevalobj.formulateflowins, evaluation "2": epa_actevalobj.evalflowins, interview "3":
 * epa_interobj.interflowins).
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjInfo;
import kd.opmc.pbs.business.domain.flowscan.entity.ReWriteEvalObjRequest;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.EntryTaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuResultBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import standin.DataStore;

public class StartProcessConsumer implements MessageConsumer {
    private static final Log LOG = LogFactory.getLog(StartProcessConsumer.class);

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> message = (Map<String, Object>) body;
        workOff((List<Long>) message.get(StartProcessPublisher.BATCH_TASK_IDS), (String) message.get(StartProcessPublisher.TASK_TYPE));
        acker.ack(messageId);
    }

    /** Works off the batch tasks of the type (the batch's own type when none is given). */
    private static void workOff(List<Long> batchTaskIds, String taskType) {
        if (batchTaskIds == null || batchTaskIds.isEmpty()) {
            return;
        }
        BatchStartEvalEntityService batches = new BatchStartEvalEntityService();
        for (DynamicObject batch : batches.loadDynamicObjectArray(batchTaskIds)) {
            if (TaskStatusEnum.PROCESSED.getValue().equals(batch.getString("taskstatus"))) {
                continue;
            }
            TaskTypeEnum type = TaskTypeEnum.getByValue(taskType != null ? taskType : batch.getString("tasktype"));
            if (type == null) {
                LOG.error("StartProcessConsumer: unknown task type " + taskType + " of batch task " + batch.getPkValue());
                continue;
            }
            batch.set("taskstatus", TaskStatusEnum.PROCESSING.getValue());
            batches.saveOne(batch);
            List<ReWriteEvalObjInfo> created = new ArrayList<>(16);
            int total = 0;
            int failures = 0;
            for (DynamicObject row : batch.getDynamicObjectCollection("entryentity")) {
                if (!EntryTaskStatusEnum.UNEXECUTE.getValue().equals(row.getString("entrytaskstatus"))) {
                    continue;
                }
                total++;
                FlowRuProcBo bo = batches.toFlowRuProcBo(row);
                Long procId = run(bo, type);
                row.set("excutecount", row.getInt("excutecount") + 1);
                if (procId == null) {
                    failures++;
                    row.set("entrytaskstatus", EntryTaskStatusEnum.FAIL.getValue());
                } else {
                    row.set("ruproc", procId);
                    row.set("entrytaskstatus", EntryTaskStatusEnum.SUCCESS.getValue());
                    created.add(new ReWriteEvalObjInfo(bo.getActEvalObjId(), procId));
                }
            }
            batch.set("taskstatus", TaskStatusEnum.PROCESSED.getValue());
            batch.set("modifytime", new Date());
            batches.saveOne(batch);
            rewrite(new ReWriteEvalObjRequest(type.getWorkflowType(), total, failures, created));
        }
    }

    /** Pre-creates or starts the process of a request; its id, or null when that failed. */
    private static Long run(FlowRuProcBo bo, TaskTypeEnum type) {
        if (type.isStart()) {
            FlowRuResultBo started = new FlowRuProcDomainService().startProcess(bo);
            return started == null ? null : started.getRuProcId();
        }
        List<FlowRuProcBo> bos = new ArrayList<>(1);
        bos.add(bo);
        return new FlowRuProcBatchDomainService().preCreateProcessInstanceNoTx(bos, null).getResultMap().get(bo.getActEvalObjId());
    }

    /** Writes the processes of a batch onto their objects; nothing when every row failed. */
    private static void rewrite(ReWriteEvalObjRequest request) {
        if (request.getTotalCount() == request.getFailureCount()) {
            return;
        }
        String entity = "3".equals(request.getTaskType()) ? "epa_interobj" : "epa_actevalobj";
        String field = "1".equals(request.getTaskType()) ? "formulateflowins"
                : "2".equals(request.getTaskType()) ? "evalflowins" : "interflowins";
        Map<Long, Long> procs = new HashMap<>(16);
        for (ReWriteEvalObjInfo info : request.getReWriteEvalObjInfoList()) {
            procs.put(info.getEvalObjId(), info.getRuProcId());
        }
        DynamicObject[] objs = DataStore.get().loadByIds(entity, procs.keySet().toArray());
        for (DynamicObject obj : objs) {
            obj.set(field, procs.get(obj.getLong("id")));
        }
        DataStore.get().save(objs);
    }
}
