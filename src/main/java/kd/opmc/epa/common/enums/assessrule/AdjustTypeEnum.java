/*
 * Adjustment type of a normal area configuration with reverse scoring (adjusttype). Under the
 * normal type the configuration's lower and upper scores become each indicator's evaluation range.
 * Its code "1" is the literal the import template tests on the same field.
 */
package kd.opmc.epa.common.enums.assessrule;

public enum AdjustTypeEnum {
    NORMAL("1"),
    ;

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
