/*
 * Rollback request for one evaluation object: the object and its activity, the runtime process and
 * node to go back to, the reason, and optionally the tasks to go back to. Without tasks the object
 * goes back to the node.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.util.List;

public class EvalBatchBackDto {

    private Long evalObjId;

    private Long activityId;

    private Long ruProcId;

    private Long ruNodeId;

    /**
     * 退回原因
     */
    private String backReason;

    private List<EvalBackTaskDto> taskList;

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }

    public List<EvalBackTaskDto> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<EvalBackTaskDto> taskList) {
        this.taskList = taskList;
    }
}
