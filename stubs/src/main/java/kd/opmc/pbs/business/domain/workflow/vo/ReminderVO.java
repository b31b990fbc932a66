// Small working replacement of a sibling module: the outcome of a reminder of a task (error type
// 1: the task cannot be reminded in its state, 2: its handler's user is disabled).
package kd.opmc.pbs.business.domain.workflow.vo;

public class ReminderVO {

    private final boolean success;
    private final int errorType;

    public ReminderVO(boolean success, int errorType) {
        this.success = success;
        this.errorType = errorType;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorType() {
        return errorType;
    }
}
