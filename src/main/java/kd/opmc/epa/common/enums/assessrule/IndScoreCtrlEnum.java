/*
 * Indicator score control of a normal area configuration (indscorectrl) under the sum
 * calculation: the indicator scores of an area add up to the area score.
 *
 * Values: the code leaves the code open; "10" is chosen.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum IndScoreCtrlEnum {
    AREA_IND_SCORE_EQ_AREA_SCORE("10"),
    ;

    private final String value;

    IndScoreCtrlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
