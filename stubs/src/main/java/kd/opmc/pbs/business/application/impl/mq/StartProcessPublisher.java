/*
 * Stand-in for the performance-base module's publisher of batch flow tasks: it sends the batch
 * tasks (pbs_batchstarteval ids) and their type as one message to the module's start-process
 * queue (kd.bos.mq.MQFactory); StartProcessConsumer works them off when the message is
 * delivered, that is after the publishing job has finished (the task host delivers the pending
 * messages after a task).
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class StartProcessPublisher {
    static final String REGION = "opmc";
    static final String QUEUE = "kd.opmc.pbs.startprocess_queue";
    static final String BATCH_TASK_IDS = "batchTaskIds";
    static final String TASK_TYPE = "taskType";

    private StartProcessPublisher() {
    }

    /** Publishes the batch tasks of the type (the batch's own type when none is given); none, no message. */
    public static void publish(List<Long> batchTaskIds, String taskType) {
        if (batchTaskIds == null || batchTaskIds.isEmpty()) {
            return;
        }
        Map<String, Object> message = new HashMap<>(4);
        message.put(BATCH_TASK_IDS, new ArrayList<>(batchTaskIds));
        message.put(TASK_TYPE, taskType);
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(REGION, QUEUE);
        try {
            publisher.publish(message);
        } finally {
            publisher.close();
        }
    }
}
