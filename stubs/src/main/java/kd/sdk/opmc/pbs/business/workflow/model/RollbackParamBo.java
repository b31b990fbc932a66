// Small working replacement of a sibling module: one rollback request, to a node or a task.
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.List;

public class RollbackParamBo {

    private Long actevalobjId;
    private Long activityId;
    private String reason;
    private Long ruProcId;
    private Long ruNodeId;
    private Long ruTaskId;
    private List<Long> indicatorIds;
    private String rollbackType;

    public Long getActevalobjId() {
        return actevalobjId;
    }

    public void setActevalobjId(Long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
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

    public Long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public void setIndicatorIds(List<Long> indicatorIds) {
        this.indicatorIds = indicatorIds;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }
}
