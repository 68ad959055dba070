/*
 * Stand-in for the performance-base module's batch flow task service: the batch number that ties
 * the processes started together (one per batch task), made of the task type, the time and a
 * running number.
 */
package kd.opmc.pbs.business.domain.flowscan.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

public class BatchFlowTaskService {
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    /** A new batch number, e.g. "BT21-20240101120000-0001". */
    public String requireBatchNoByBatchTask(TaskTypeEnum taskType) {
        return String.format("BT%s-%s-%04d", taskType.getValue(), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()),
                SEQUENCE.incrementAndGet() % 10000);
    }
}
