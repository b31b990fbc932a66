/*
 * One cross-function scoring task of an indicator: the task-indicator relation row's id, the
 * indicator, its area and indicator names, the runtime task, and the status and turnover order of
 * the task's role. It only carries values.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class TaskCrossBo {

    /**
     * 任务指标关系表主键
     */
    private Long entryid;

    private Long indicator;

    private String areaName;

    private String indicatorName;

    /**
     * 运行时任务id
     */
    private Long rutask;

    private String roleStatus;

    private int roleTurnoverSort;

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getIndicator() {
        return indicator;
    }

    public void setIndicator(Long indicator) {
        this.indicator = indicator;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public Long getRutask() {
        return rutask;
    }

    public void setRutask(Long rutask) {
        this.rutask = rutask;
    }

    public String getRoleStatus() {
        return roleStatus;
    }

    public void setRoleStatus(String roleStatus) {
        this.roleStatus = roleStatus;
    }

    public int getRoleTurnoverSort() {
        return roleTurnoverSort;
    }

    public void setRoleTurnoverSort(int roleTurnoverSort) {
        this.roleTurnoverSort = roleTurnoverSort;
    }
}
