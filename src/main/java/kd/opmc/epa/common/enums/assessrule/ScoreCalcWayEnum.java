/*
 * Score calculation way of an assessment form and its normal area configuration (scorecalcway):
 * sum of the indicator scores, weighting by the indicator weights, or average weighting.
 * getScoreCalcWay looks a way up by its code and gives null for any other code.
 *
 * Values: the code leaves the codes open; "10" (sum), "20" (weighting) and "30" (average
 * weighting) are chosen. AssFormatEnum reads the same field with the same codes.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum ScoreCalcWayEnum {
    SUM("10"),
    WEIGHT("20"),
    AVG_WEIGHT("30"),
    ;

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Way of the given code, or null when the code is none of the three.
     */
    public static ScoreCalcWayEnum getScoreCalcWay(String value) {
        for (ScoreCalcWayEnum scoreCalcWay : values()) {
            if (scoreCalcWay.value.equals(value)) {
                return scoreCalcWay;
            }
        }
        return null;
    }
}
