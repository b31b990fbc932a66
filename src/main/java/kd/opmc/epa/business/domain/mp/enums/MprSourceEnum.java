/*
 * Where the summary rule of an evaluation object comes from (its mprsource field). Only the rule
 * taken from the activity is used. Its code is "2": resetting an object to the default rule writes
 * 2 (ActEvalObjManageDomainService.resetDefaultRule), and the recalculation that follows gives
 * every object without a rule of its own the activity's rule with this source.
 */
package kd.opmc.epa.business.domain.mp.enums;

public enum MprSourceEnum {

    /**
     * 来源于考核活动
     */
    FORM_ACTIVITY("2");

    private final String code;

    MprSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
