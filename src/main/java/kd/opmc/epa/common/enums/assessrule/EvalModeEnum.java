/*
 * Evaluation mode of an indicator area configuration (normal and plus/minus conf evalmode): full
 * input of the score, or choice from an option (interval score scheme). This is the configuration
 * field, not the evaluation mode of an indicator row
 * (kd.opmc.epa.business.domain.activitymanage.enums.EvalModeEnum).
 *
 * Values: the code draws the option drop-down for evalmode "20" (EvaluteDrawEntryEntityUtils), so
 * OPTION is "20"; the code leaves full input open and it takes "10".
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvalModeEnum {
    FULL_IN("10"),
    OPTION("20"),
    ;

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
