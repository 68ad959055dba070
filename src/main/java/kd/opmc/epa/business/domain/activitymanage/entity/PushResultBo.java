/*
 * Outcome of reminding the handlers of evaluation objects: how many objects were asked for, how
 * many open tasks were found, how many reminders were sent or failed, and the failure reasons.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 催办结果
 */
public class PushResultBo {

    private String message;

    private int objCount;

    private int taskCount;

    private int successCount;

    private int failCount;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getObjCount() {
        return objCount;
    }

    public void setObjCount(int objCount) {
        this.objCount = objCount;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
