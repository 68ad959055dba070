/*
 * Result of ending interviews: how many objects and tasks were asked to end, how many ended and
 * how many failed, and the failure messages, one per line.
 */
package kd.opmc.epa.business.domain.interview.entity;

import java.io.Serializable;

public class EndInterResultBo implements Serializable {

    private static final long serialVersionUID = -2066823617395212306L;

    private int objCount;//面谈对象数
    private int taskCount;//任务数
    private int successCount;//成功数
    private int failCount;//失败数
    private String message;//失败信息

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getObjCount() {
        return objCount;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public String getMessage() {
        return message;
    }
}
