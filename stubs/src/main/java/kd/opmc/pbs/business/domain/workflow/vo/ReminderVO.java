/*
 * Stand-in for the performance-base module's result of reminding one task's handler: success,
 * or the error type (1: the task is not open, 2: the handler's user is disabled and the task is
 * pending).
 */
package kd.opmc.pbs.business.domain.workflow.vo;

public class ReminderVO {
    private final boolean sucess;
    private final int errorType;

    public ReminderVO(boolean sucess, int errorType) {
        this.sucess = sucess;
        this.errorType = errorType;
    }

    public boolean isSucess() {
        return sucess;
    }

    public int getErrorType() {
        return errorType;
    }
}
