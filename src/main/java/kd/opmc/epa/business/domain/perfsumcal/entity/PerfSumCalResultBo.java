/*
 * Result of a performance-summary calculation run: the number of evaluation objects submitted,
 * the operation that was run, and one error entry per object whose summary failed.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PerfSumCalResultBo implements Serializable {

    private static final long serialVersionUID = -8846106474155357217L;

    /** 计算总数 */
    private int totalCount;
    /** 操作类型 */
    private String operationType;
    /** 操作结果 */
    private String operationResult;
    /** 错误信息 */
    private final List<PerfSumCalErrorInfo> errorInfoList = new ArrayList<>(10);

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setOperation(String operationType, String operationResult) {
        this.operationType = operationType;
        this.operationResult = operationResult;
    }

    /**
     * 记录评估对象的计算错误
     *
     * @param evalObjId 评估对象id
     * @param errorMsg  错误信息
     */
    public void setErrorInfo(long evalObjId, String errorMsg) {
        errorInfoList.add(new PerfSumCalErrorInfo(evalObjId, errorMsg));
    }

    public List<PerfSumCalErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }
}
