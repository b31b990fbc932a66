/*
 * How a calibration group's distribution rule is expressed (dividetype): as percentages, the
 * default of a new group, or as employee counts.
 *
 * Values: the code leaves the codes open; "10" (percent) and "20" (employee count) are chosen.
 */
package kd.opmc.epa.common.enums.calibration;

public enum CalibDivideTypeEnum {
    PERCENT("10"),
    EMPLOYEECOUNT("20"),
    ;

    private final String value;

    CalibDivideTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
