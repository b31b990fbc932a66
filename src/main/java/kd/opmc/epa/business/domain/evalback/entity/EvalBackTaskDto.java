/*
 * One task to roll back to within an evaluation object's rollback request, with the indicators of
 * that task to send back (null means none are named).
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.util.List;

public class EvalBackTaskDto {

    private Long taskId;

    private List<Long> indicatorIdList;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getIndicatorIdList() {
        return indicatorIdList;
    }

    public void setIndicatorIdList(List<Long> indicatorIdList) {
        this.indicatorIdList = indicatorIdList;
    }
}
