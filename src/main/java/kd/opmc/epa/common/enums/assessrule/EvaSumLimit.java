/*
 * Limit on the summary score of an assessment form (evasumlimit): no limit, the score system's
 * limits, the form's own limits, or a limit on the weight ratio. getEvaSumLimit looks a limit up
 * by its code and gives null for any other code.
 *
 * Values: the code leaves the codes open; "10", "20", "30" and "40" are chosen in that order.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum EvaSumLimit {
    NOT_LIMIT("10"),
    SUM_LIMIT("20"),
    APPOINT_SUM_LIMIT("30"),
    WEIGHT_RATIO_LIMIT("40"),
    ;

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Limit of the given code, or null when the code is none of the four.
     */
    public static EvaSumLimit getEvaSumLimit(String value) {
        for (EvaSumLimit evaSumLimit : values()) {
            if (evaSumLimit.value.equals(value)) {
                return evaSumLimit;
            }
        }
        return null;
    }
}
