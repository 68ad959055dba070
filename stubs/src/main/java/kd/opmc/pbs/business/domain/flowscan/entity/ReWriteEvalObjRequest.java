/*
 * Stand-in for the performance-base module's request to write the process instances of a batch
 * back onto their business objects: the workflow type ("1" formulation, "2" evaluation,
 * "3" interview), how many objects the batch had and how many failed, and the instances created.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.util.List;

public class ReWriteEvalObjRequest {
    private final String taskType;
    private final int totalCount;
    private final int failureCount;
    private final List<ReWriteEvalObjInfo> reWriteEvalObjInfoList;

    public ReWriteEvalObjRequest(String taskType, int totalCount, int failureCount,
            List<ReWriteEvalObjInfo> reWriteEvalObjInfoList) {
        this.taskType = taskType;
        this.totalCount = totalCount;
        this.failureCount = failureCount;
        this.reWriteEvalObjInfoList = reWriteEvalObjInfoList;
    }

    public String getTaskType() {
        return taskType;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public List<ReWriteEvalObjInfo> getReWriteEvalObjInfoList() {
        return reWriteEvalObjInfoList;
    }
}
