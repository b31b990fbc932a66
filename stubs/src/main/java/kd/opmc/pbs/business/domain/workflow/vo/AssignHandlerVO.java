// Small working replacement of a sibling module: the outcome of one handler change of a flow task.
package kd.opmc.pbs.business.domain.workflow.vo;

public class AssignHandlerVO {

    private Long id;
    private Long taskId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
