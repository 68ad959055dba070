/*
 * Sends a batch of sum calculation task ids to the opmc queue as JSON, together with the send
 * time. The tasks are marked PUSHED first and are reverted to UNPROCESS if anything fails. The
 * consumer reads the same batchTaskIdList key.
 */
package kd.opmc.epa.business.application.service.mqmanage.prefsumcal.publisher;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskStatusEnum;

import org.apache.commons.collections.CollectionUtils;

public class PerfSumCalPublisher {

    private static final Log LOGGER = LogFactory.getLog(PerfSumCalPublisher.class);

    public static void publish(List<Long> batchTaskIdList) {
        // A null or empty list returns before any publisher is created, so no status changes and
        // no message is sent.
        if (CollectionUtils.isEmpty(batchTaskIdList)) {
            return;
        }

        LOGGER.info("【OPMC】-begin PerfSumCal publish");
        MessagePublisher pub = MQFactory.get().createSimplePublisher("opmc", "kd.opmc.epa.opmc_epa_perfsumcal_queue");
        try {
            JSONObject paramJsonObject = new JSONObject();
            paramJsonObject.put("batchTaskIdList", batchTaskIdList);
            paramJsonObject.put("pushTime", Long.valueOf(System.currentTimeMillis()));
            // The status is set before publishing; if either the update or the publish throws, the
            // catch resets the whole batch to UNPROCESS.
            new PerfSumCalDomainService().updateBatchTaskStatus(batchTaskIdList, TaskStatusEnum.PUSHED);
            pub.publish(HRJSONUtils.toString(paramJsonObject));
        } catch (Exception e) {
            new PerfSumCalDomainService().updateBatchTaskStatus(batchTaskIdList, TaskStatusEnum.UNPROCESS);
            LOGGER.error("【OPMC】-PerfSumCalPublisher publish error,message : {0}", e.getMessage());
        } finally {
            // The publisher is closed in finally, on success and on failure alike.
            pub.close();
            LOGGER.info("PerfSumCalPublisher.close");
        }
        LOGGER.info("【OPMC】-end PerfSumCal publish");
    }

}
