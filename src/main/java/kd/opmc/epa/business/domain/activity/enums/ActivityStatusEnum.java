/*
 * Status of an assessment activity, kept in the activity's activitystatus field: to be executed,
 * executing and completed. The code fixes none of the three values; "10", "20" and "30" are chosen
 * here, in the same pattern as the module's other status enums (for example
 * CalibActivityDataStatusEnum), and must be used the same way wherever activitystatus is seeded.
 */
package kd.opmc.epa.business.domain.activity.enums;

public enum ActivityStatusEnum {

    /**
     * 待执行
     */
    TO_BE_EXECUTE("10"),
    /**
     * 执行中
     */
    EXECUTING("20"),
    /**
     * 已完成
     */
    COMPLETED("30");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
