// Small working replacement of a sibling module: where a task takes its earlier results from (see FlowRunSupDomainService.getPreTask).
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.Map;

public class FlowPreTaskResultBo {

    private Boolean cross;
    private Long preTask;
    private Map<Long, Long> indicatorTaskMap;

    public Boolean getCross() {
        return cross;
    }

    public void setCross(Boolean cross) {
        this.cross = cross;
    }

    public Long getPreTask() {
        return preTask;
    }

    public void setPreTask(Long preTask) {
        this.preTask = preTask;
    }

    public Map<Long, Long> getIndicatorTaskMap() {
        return indicatorTaskMap;
    }

    public void setIndicatorTaskMap(Map<Long, Long> indicatorTaskMap) {
        this.indicatorTaskMap = indicatorTaskMap;
    }
}
