/*
 * How a calibration group treats its distribution rule (dealway): strict control, where a breach
 * stops the submit, or non-strict control, the default of a new group.
 *
 * Values: the code leaves the codes open; "10" (strict) and "20" (not strict) are chosen.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibDealWayEnum {
    STRICT_CONTROL("10"),
    NOT_STRICT_CONTROL("20"),
    ;

    private final String value;

    CalibDealWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
