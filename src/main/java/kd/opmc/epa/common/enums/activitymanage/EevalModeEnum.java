/*
 * Evaluation mode of an indicator area configuration (its evalmode) as the indicator domain reads
 * it: INTERVAL is the interval evaluation, under which a new indicator takes the configuration's
 * evaluation option as its default interval score.
 *
 * Values: the code draws a drop-down column for evalmode "20" (EvaluteDrawEntryEntityUtils), and
 * the import asks for the interval score scheme under the OPTION mode of the same field
 * (kd.opmc.epa.common.enums.assessrule.EvalModeEnum): option and interval scoring are one mode,
 * so INTERVAL is "20" as well.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum EevalModeEnum {
    INTERVAL("20"),
    ;

    private final String code;

    EevalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
