// Small working replacement of a sibling module: one change of the handlers of a flow task.
package kd.opmc.pbs.business.domain.workflow.dto;

import java.util.List;

public class AssignHandlerParamDTO {

    private Long id;
    private Long taskId;
    private long indicatorId;
    private String workFlowType;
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

    /** The id of the row the change is about (a cross-evaluation indicator row), handed back on the result. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(long indicatorId) {
        this.indicatorId = indicatorId;
    }

    public void setWorkFlowType(String workFlowType) {
        this.workFlowType = workFlowType;
    }

    public Long getRoleId() {
        return roleId;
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
