/*
 * Stand-in for the performance-base module's request to send the merged start messages of one
 * batch of processes (FlowHandlerBatchDomainService.sendMessageMerge).
 */
package kd.opmc.pbs.business.domain.workflow.dto;

import kd.opmc.pbs.business.domain.workflow.entity.FlowMsgMergeEnumBO;

public class SendMessageDTO {
    private final String batchNo;
    private final FlowMsgMergeEnumBO msgMerge;

    public SendMessageDTO(String batchNo, FlowMsgMergeEnumBO msgMerge) {
        this.batchNo = batchNo;
        this.msgMerge = msgMerge;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public FlowMsgMergeEnumBO getMsgMerge() {
        return msgMerge;
    }
}
