/*
 * Evaluation way of an assessment form (evalway): by score or by level. The rule services take it
 * to pick default fields, and getEvalWay looks a way up by its code, giving null for any other
 * code.
 *
 * Values: the code leaves the codes open; "10" (score) and "20" (level) are chosen.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvalWayEnum {
    SCORE("10"),
    LEVEL("20"),
    ;

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    /**
     * Way of the given code, or null when the code is neither of the two.
     */
    public static EvalWayEnum getEvalWay(String value) {
        for (EvalWayEnum evalWay : values()) {
            if (evalWay.value.equals(value)) {
                return evalWay;
            }
        }
        return null;
    }
}
