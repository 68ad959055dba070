/*
 * Result of a batch roll-back or reset: the total, success and failure counts and the outcome of
 * each evaluation object. Counts and outcome lists are kept apart, because some callers count a
 * request once per task while they report it once per object.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EvalBatchBackResult implements Serializable {

    private static final long serialVersionUID = 1450906338871462302L;

    /** 总数 */
    private int totalCount;
    /** 成功数 */
    private int successCount;
    /** 失败数 */
    private int failureCount;
    /** 成功信息 */
    private List<EvalBackInfoResult> successBackInfoList = new ArrayList<>(10);
    /** 失败信息 */
    private List<EvalBackInfoResult> failureBackInfoList = new ArrayList<>(10);

    /**
     * 创建指定总数的结果
     *
     * @param totalCount 总数
     * @return 结果
     */
    public static EvalBatchBackResult createResultWithTotalCount(int totalCount) {
        EvalBatchBackResult result = new EvalBatchBackResult();
        result.setTotalCount(totalCount);
        return result;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void addSuccessCount(int count) {
        this.successCount += count;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public void addFailureCount(int count) {
        this.failureCount += count;
    }

    /**
     * The live list: callers add outcomes to it directly.
     */
    public List<EvalBackInfoResult> getSucessBackInfoList() {
        return successBackInfoList;
    }

    public void setSuccessBackInfoList(List<EvalBackInfoResult> successBackInfoList) {
        this.successBackInfoList = successBackInfoList;
    }

    /**
     * The live list: callers add outcomes to it directly.
     */
    public List<EvalBackInfoResult> getFailureBackInfoList() {
        return failureBackInfoList;
    }

    public void setFailureBackInfoList(List<EvalBackInfoResult> failureBackInfoList) {
        this.failureBackInfoList = failureBackInfoList;
    }

    public void addSuccessBackInfoList(Long evalObjId, String message) {
        successBackInfoList.add(new EvalBackInfoResult(evalObjId, message));
    }

    public void addFailureBackInfoList(Long evalObjId, String message) {
        failureBackInfoList.add(new EvalBackInfoResult(evalObjId, message));
    }

    /**
     * 每个退回对象记一条成功信息
     */
    public void addAllSuccessBackInfoList(List<EvalBatchBackDto> backDtoList, String message) {
        for (EvalBatchBackDto backDto : backDtoList) {
            addSuccessBackInfoList(backDto.getEvalObjId(), message);
        }
    }

    /**
     * 每个退回对象记一条失败信息
     */
    public void addAllFailureBackInfoList(List<EvalBatchBackDto> backDtoList, String message) {
        for (EvalBatchBackDto backDto : backDtoList) {
            addFailureBackInfoList(backDto.getEvalObjId(), message);
        }
    }
}
