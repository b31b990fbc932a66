// Small working replacement of a sibling module: one change of the handlers of a flow task.
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

public class AssignHandlerParamDTO {

    private Long taskId;
    private Long roleId;
    private Long actevaObj;
    private List<Long> handlerIds;
    private short handType;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public void setActevaObj(Long actevaObj) {
        this.actevaObj = actevaObj;
    }

    public List<Long> getHandlerIds() {
        return handlerIds;
    }

    public void setHandlerIds(List<Long> handlerIds) {
        this.handlerIds = handlerIds;
    }

    public void setHandType(short handType) {
        this.handType = handType;
    }
}
