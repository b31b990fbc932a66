// Plain stand-in of the host platform: the state of a background task (a "sch_task" row).
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final String status;

    public TaskInfo(String id, String status) {
        this.id = id;
        this.status = status;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }
}
