/*
 * Serializable per-group holder that pairs a calibration group's id and name with counts of
 * employees added, failed, repeated and invalid. Instances are collected in
 * AddFromAnotherGroupTipsBO.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;

public class AddFromGroupInnerTipsBO implements Serializable {

    /**
     * The fixed serial id keeps serialized forms compatible as long as the field layout stays the
     * same.
     */
    private static final long serialVersionUID = 2705168058658863929L;
    /**
     * 所选择校准组ID
     */
    private Long calibGroupId;

    /**
     * 校准组名称
     */
    private String calibGroupName;

    /**
     * 成功加入人数
     */
    private Integer successCount;

    /**
     * 失败总人数
     */
    private Integer totalFailCount;

    /**
     * 重复加人的人数
     */
    private Integer repeatCount;

    /**
     * 无效的人数
     */
    private Integer invalidCount;

    /**
     * Ids and counts are boxed, so any field read before its setter runs is null.
     */
    public Long getCalibGroupId() {
        return calibGroupId;
    }

    public void setCalibGroupId(Long calibGroupId) {
        this.calibGroupId = calibGroupId;
    }

    public String getCalibGroupName() {
        return calibGroupName;
    }

    public void setCalibGroupName(String calibGroupName) {
        this.calibGroupName = calibGroupName;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    /**
     * Each count is set on its own. The class neither derives totalFailCount from repeatCount and
     * invalidCount nor checks that they agree.
     */
    public Integer getTotalFailCount() {
        return totalFailCount;
    }

    public void setTotalFailCount(Integer totalFailCount) {
        this.totalFailCount = totalFailCount;
    }

    public Integer getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(Integer repeatCount) {
        this.repeatCount = repeatCount;
    }

    public Integer getInvalidCount() {
        return invalidCount;
    }

    public void setInvalidCount(Integer invalidCount) {
        this.invalidCount = invalidCount;
    }
}
