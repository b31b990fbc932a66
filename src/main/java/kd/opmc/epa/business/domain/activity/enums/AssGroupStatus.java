/*
 * Status of an assessment group entry of an activity (its assgroupstatus field). Only the started
 * state is set anywhere: starting an activity marks each group entry that has a started object.
 * The code fixes no value; "20" is chosen, after the "10" to-be-started / "20" started pattern of
 * the module's other status enums.
 */
package kd.opmc.epa.business.domain.activity.enums;

public enum AssGroupStatus {

    /**
     * 已启动
     */
    STARTED("20");

    private final String status;

    AssGroupStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
