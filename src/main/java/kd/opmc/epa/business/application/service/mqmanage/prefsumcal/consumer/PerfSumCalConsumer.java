/*
 * Consumes messages from the performance sum calculation queue. The JSON body is parsed into a
 * map, and its batchTaskIdList is handed to the domain service for calculation together with a new
 * result object. The message is acknowledged afterwards.
 */
package kd.opmc.epa.business.application.service.mqmanage.prefsumcal.consumer;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;

public class PerfSumCalConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(PerfSumCalConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean b, MessageAcker messageAcker) {
        String msg = (String) body;
        try {
            // 获取批量计算id
            Map<String, List<Long>> taskMap = (Map) SerializationUtils.fromJsonString(msg, Map.class);
            LOGGER.info("StartProcessConsumer.onMessage messageId:{},batchStartIds is {}", messageId, taskMap.get("batchTaskIdList"));

            // 执行考核结果计算
            PerfSumCalResultBo perfSumCalResultBo = new PerfSumCalResultBo();
            new PerfSumCalDomainService().dealBatchSumCalTask(taskMap.get("batchTaskIdList"), perfSumCalResultBo);
        } catch (Exception e) {
            LOGGER.error("【OPMC】-StartProcessConsumer onMessage error,message : {}", e.getMessage());
        }
        // The ack runs after the try block, so the message is acknowledged even when parsing or
        // calculation throws, and such failures show up only in the error log.
        messageAcker.ack(messageId);
    }


}
