/*
 * Whether a normal area configuration is evaluated by score or by level (scoreorlevel). Only the
 * score is used; its code "10" is the literal the rule service writes into the same field.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum ScoreOrLevelEnum {
    SCORE("10"),
    ;

    private final String value;

    ScoreOrLevelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
