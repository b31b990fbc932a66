/*
 * Serializable display values for one calibration group. They record whether the group conforms,
 * as a CalibGroupConformToEnum, and hold its planned and real distributions as preformatted
 * strings.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;

import kd.opmc.epa.business.domain.calibration.enums.CalibGroupConformToEnum;

public class CalibNorDisRuleColValBO implements Serializable {

    private static final long serialVersionUID = 1650431619950409817L;
    // 校准组是否符合规则
    private CalibGroupConformToEnum groupConformToEnum;

    // 计划分布
    private String planPercent;

    // 实际分布
    private String realPercent;

    /**
     * Links these values back to their group; it is a boxed Long and is null until set.
     */
    private Long calibGroupId;

    public CalibGroupConformToEnum getGroupConformToEnum() {
        return groupConformToEnum;
    }

    public void setGroupConformToEnum(CalibGroupConformToEnum groupConformToEnum) {
        this.groupConformToEnum = groupConformToEnum;
    }

    /**
     * The percentages are held as strings, so no arithmetic or range check happens here, and
     * whatever text callers set is returned unchanged.
     */
    public String getPlanPercent() {
        return planPercent;
    }

    public void setPlanPercent(String planPercent) {
        this.planPercent = planPercent;
    }

    public String getRealPercent() {
        return realPercent;
    }

    public void setRealPercent(String realPercent) {
        this.realPercent = realPercent;
    }

    public Long getCalibGroupId() {
        return calibGroupId;
    }

    public void setCalibGroupId(Long calibGroupId) {
        this.calibGroupId = calibGroupId;
    }
}
