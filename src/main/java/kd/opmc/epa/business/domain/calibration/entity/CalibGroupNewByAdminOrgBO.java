/*
 * Serializable input for creating a calibration group from an administrative organization. It
 * bundles the group name with the organization, activity and handling user ids.
 */
package kd.opmc.epa.business.domain.calibration.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CalibGroupNewByAdminOrgBO implements Serializable {

    private static final long serialVersionUID = -3068421308009721190L;

    /**
     * 校准组名称
     */
    private LocaleString groupName;

    /**
     * 行政组织ID
     */
    private Long adminOrgId;

    /**
     * 活动ID
     */
    private Long calibActivityId;

    /**
     * 处理人ID
     */
    private Long dealUserId;

    /**
     * The name is a LocaleString, whereas the other group holders in this package keep names as
     * plain String.
     */
    public LocaleString getGroupName() {
        return groupName;
    }

    public void setGroupName(LocaleString groupName) {
        this.groupName = groupName;
    }

    /**
     * All ids are boxed Long and stay null until their setters run.
     */
    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(Long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public Long getCalibActivityId() {
        return calibActivityId;
    }

    public void setCalibActivityId(Long calibActivityId) {
        this.calibActivityId = calibActivityId;
    }

    public Long getDealUserId() {
        return dealUserId;
    }

    public void setDealUserId(Long dealUserId) {
        this.dealUserId = dealUserId;
    }
}
