/*
 * Stand-in for the performance-base module's result of recording batch flow tasks: the ids of the
 * batch task records (pbs_batchstarteval), their task type (TaskTypeEnum value), and for
 * summaries an operation type and a result text.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.util.ArrayList;
import java.util.List;

public class BatchFlowTaskResultBo {
    private List<Long> batchTaskIdList = new ArrayList<>(10);
    private String taskType;
    private String operationType;
    private String resultDetial;

    public List<Long> getBatchTaskIdList() {
        return batchTaskIdList;
    }

    public void setBatchTaskIdList(List<Long> batchTaskIdList) {
        this.batchTaskIdList = batchTaskIdList;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public void setResultDetial(String resultDetial) {
        this.resultDetial = resultDetial;
    }
}
