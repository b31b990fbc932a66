/*
 * Summary mode of a performance-summary rule (mprule.mpmode): average weighting of the periods or
 * custom proportions per period.
 *
 * Values: the code leaves the codes open; "10" and "20" are chosen.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum MpModeEnum {
    AVG_WEIGHT("10"),
    CUSTOM_PROPORTION("20"),
    ;

    private final String code;

    MpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
