/*
 * Assessment format of a form, read from the form's scorecalcway: weighting (indicator weights,
 * checked against 100) or adding (indicator scores added up).
 *
 * Values: the code leaves the codes open. They are the codes of the same field in
 * ScoreCalcWayEnum: WEIGHTING is its WEIGHT code "20" and ADD_NEWER its SUM code "10".
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum AssFormatEnum {
    ADD_NEWER("10"),
    WEIGHTING("20"),
    ;

    private final String code;

    AssFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
