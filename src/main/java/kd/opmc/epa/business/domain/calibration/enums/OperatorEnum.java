/*
 * Comparison operators of the distribution-rule entries (their opeone/opetwo fields), with the
 * codes of the commented switch in CalibGroupNordisRuleHelper.validateRealEmployeeCount:
 * "0" <, "1" <=, "2" ==, "3" >, "4" >=.
 */
package kd.opmc.epa.business.domain.calibration.enums;

import java.util.Arrays;

public enum OperatorEnum {

    /**
     * 小于
     */
    LT("0"),
    /**
     * 小于等于
     */
    LTEQ("1"),
    /**
     * 等于
     */
    EQ("2"),
    /**
     * 大于
     */
    GT("3"),
    /**
     * 大于等于
     */
    GTEQ("4");

    private final String value;

    OperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the constant of the code, or null when the code is unknown or null, like the other
     * lookups of this package.
     */
    public static OperatorEnum getOperatorEnum(String value) {
        return Arrays.stream(values()).filter(operatorEnum -> operatorEnum.getValue().equals(value)).findFirst().orElse(null);
    }
}
