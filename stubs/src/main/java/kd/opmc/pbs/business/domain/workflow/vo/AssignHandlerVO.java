/*
 * Stand-in for the performance-base module's result of one handler change: the request's cross
 * row (id) and task, whether it succeeded, and the reason when it did not.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

public class AssignHandlerVO {
    private final Long id;
    private final Long taskId;
    private final boolean success;
    private final String message;

    public AssignHandlerVO(Long id, Long taskId, boolean success, String message) {
        this.id = id;
        this.taskId = taskId;
        this.success = success;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
