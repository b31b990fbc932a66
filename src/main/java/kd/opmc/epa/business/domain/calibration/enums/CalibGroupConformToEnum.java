/*
 * Gives the three options a calibration group's conformity can take, each with its string code.
 */
package kd.opmc.epa.business.domain.calibration.enums;

import java.util.Arrays;

/**
 * 校准组符合选项枚举
 */
public enum CalibGroupConformToEnum {
    //无：1，符合：2，不符合：3
    NONE("1"),
    YES("2"),
    NO("3");

    private final String value;


    CalibGroupConformToEnum(String value){this.value = value;}

    public String getValue(){

        return value;
    }

    /**
     * Returns the constant whose code equals the argument, or null for any other code, such as "4"
     * or null.
     */
    public static CalibGroupConformToEnum getCalibGroupConformTo(String value){
        return Arrays.stream(values()).filter(typeEnum -> typeEnum.getValue().equals(value)).findFirst().orElse(null);
    }
}
