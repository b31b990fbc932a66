/*
 * Exception rule of a performance-summary rule (mprule.erdealrule), applied when some periods to
 * sum have no result: give no summary result, or share the missing periods' weight among the
 * others.
 *
 * Values: the code leaves the codes open; "10" and "20" are chosen.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum ErDealRuleEnum {
    DEFAULT_NO_SUM_RESULT("10"),
    SHARE_WEIGHT("20"),
    ;

    private final String code;

    ErDealRuleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
